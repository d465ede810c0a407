package com.anino.framework;

/**
 * The model's view: the key codes it passes on, and the frame it prepares before each paint.
 */
public interface GameView {
	int KEY_SOFT_LEFT = -6;
	int KEY_SOFT_RIGHT = -7;
	int KEY_FIRE = -5;
	int KEY_UP = -1;
	int KEY_DOWN = -2;
	int KEY_LEFT = -3;
	int KEY_RIGHT = -4;
	/** The # key: flips showStatus. */
	int KEY_TOGGLE = 35;

	/** Brings what the view shows up to date with the model, before the next paint. */
	void prepareFrame();

	/** Forgets what was drawn of the previous level. */
	void reset();
}
