package unnamed;

import com.anino.framework.GameView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen: passes keys to the model, pauses it when hidden and draws each state.
 */
public class ScreenView extends Canvas implements GameView {
	public static int screenWidth;
	public static int screenHeight;
	/** Draws into the model's images[0]. */
	public static Graphics bufferGraphics;
	/** Draws into the model's bufferImage, the map buffer. */
	public static Graphics offscreenGraphics;

	final ActorStateMachine model;

	public ScreenView(ActorStateMachine model) {
		this.model = model;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void keyPressed(int keyCode) {
		model.previousMenuIndex = keyCode;
		model.key = keyCode;
	}

	protected void keyReleased(int keyCode) {
		model.key = 0;
	}

	protected void hideNotify() {
		if (model.screenState != -2) {
			model.previousState = model.screenState;
			model.setState(-2);
			model.paused = true;
		}
	}

	public void prepareFrame() {
	}

	public void reset() {
	}

	protected void paint(Graphics g) {
	}
}
