package com.anino.framework;

import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import soap2.SnakesOnAPlane;

/**
 * The game's framework: the key, state and image fields the model shares with its view, the
 * frame loop, the sounds, and the readers of the framework's own image (.cpf) and sprite (.spr)
 * files.
 *
 * A .cpf file holds a palette and indexed images:
 * <pre>
 *   byte n                    palette entries (entry 0 is transparent)
 *   n x (byte r, g, b)
 *   byte m                    images
 *   m x (short w, short h, w*h bytes of palette indexes)
 * </pre>
 * A .spr file holds a sprite's animations over the images of its .cpf:
 * <pre>
 *   byte a                    animations
 *   a x (byte f, f bytes: the image of each frame)
 *   byte m                    images
 *   m x (byte dx, byte dy)    where each image is drawn, from the actor's point
 * </pre>
 */
public abstract class GameModel implements Runnable {
	/** Number of sprite slots: sprites 0..6, and the numbers strip in 7. */
	private static final int SPRITE_SLOTS = 8;

	/** The key held down now, 0 when none. */
	public int key = 0;
	/** A key pressed and not yet handled by updateMenu, 0 when none. */
	public int pendingKey = 0;
	/** The state id. */
	public int screenState = 0;
	/** The state that a pause (state -2) returns to. */
	public int previousState = 0;
	public boolean paused = false;
	/** tick does nothing before this is set. */
	public boolean initialized = false;

	/** byte[sprite][animation][frames]: the image shown on each frame. */
	public byte[][][] animations;
	public Image[][] imageSets;
	public Image[] images;
	public Image[][] fontImages;
	public Image[][] spriteImages;
	/** Per sprite, per image: where the image is drawn from the actor's point (dx, dy). */
	public byte[][][] spriteData;
	/** Per sprite, per animation: 1 where the animation is mirrored when facing right. */
	public byte[][] spriteLayouts;
	public int imageCount = 5;
	public int imageSetCount = 12;
	public int loadProgress = 0;
	public int selectedRow = 0;
	public String message = "";
	public GameView view;
	public SnakesOnAPlane plane;
	public int marginLeft;
	public int marginTop;
	public int paddingX;
	public int paddingY;
	public int lineGap;
	public long frameDelay = 50L;

	private final Sound[] sounds = new Sound[16];
	private volatile boolean running = false;

	public GameModel(SnakesOnAPlane plane) {
		this.plane = plane;
	}

	/** Called by setState before the new state id is set. */
	public abstract void enterState(int state);

	/** Handles the key in pendingKey. */
	public abstract void updateMenu();

	/** Advances the game by one frame. */
	public abstract void tick();

	/** Enters state; a key still waiting belongs to the state left, so it is dropped. */
	public void setState(int state) {
		enterState(state);
		screenState = state;
		pendingKey = 0;
	}

	/** Pauses the game (state -2) until updateMenu resumes the state it left. */
	public void pause() {
		if (screenState != -2) {
			previousState = screenState;
			setState(-2);
			paused = true;
		}
	}

	/** The frame loop: updateMenu and tick every frameDelay ms, then the view draws. */
	public void run() {
		running = true;
		while (running) {
			long start = System.currentTimeMillis();
			updateMenu();
			tick();
			view.prepareFrame();
			((Canvas) view).repaint();
			((Canvas) view).serviceRepaints();
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
				running = false;
			}
		}
	}

	public void stop() {
		running = false;
	}

	public void initialize() {
		images = new Image[imageCount];
		imageSets = new Image[imageSetCount][];
		resetImages();
		initialized = true;
	}

	/** Drops the screen images. */
	public void unload() {
		images = new Image[imageCount];
		System.gc();
	}

	/** Drops the sprites and sounds. */
	public void release() {
		animations = null;
		spriteImages = null;
		spriteData = null;
		spriteLayouts = null;
		for (int i = 0; i < sounds.length; i++) {
			sounds[i] = null;
		}
	}

	/** Fresh, empty sprite tables. */
	public void resetImages() {
		animations = new byte[SPRITE_SLOTS][][];
		spriteImages = new Image[SPRITE_SLOTS][];
		spriteData = new byte[SPRITE_SLOTS][][];
		spriteLayouts = new byte[SPRITE_SLOTS][];
	}

	/** Restarts the loading progress. */
	public void resetProgress() {
		loadProgress = 0;
	}

	/** Ends the program. */
	public void exit() {
		stop();
		plane.notifyDestroyed();
	}

	/** Keeps a sound (a ringing tone) under its id; null data is ignored. */
	public void loadSound(byte[] data, int id) {
		if (data != null) {
			sounds[id] = new Sound(data, Sound.FORMAT_TONE);
		}
	}

	/** Plays the sound of that id, times times. */
	public void playSound(int times, int id) {
		if (id >= 0 && id < sounds.length && sounds[id] != null) {
			sounds[id].play(times);
		}
	}

	private DataInputStream open(String path) throws IOException {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("missing resource " + path);
		}
		return new DataInputStream(in);
	}

	private static byte[][] readPalette(DataInputStream in) throws IOException {
		byte[][] palette = new byte[in.readUnsignedByte()][3];
		for (int i = 0; i < palette.length; i++) {
			in.readFully(palette[i]);
		}
		return palette;
	}

	private static byte[] readImageData(DataInputStream in) throws IOException {
		int width = in.readUnsignedShort();
		int height = in.readUnsignedShort();
		byte[] data = new byte[4 + width * height];
		data[0] = (byte) (width >> 8);
		data[1] = (byte) width;
		data[2] = (byte) (height >> 8);
		data[3] = (byte) height;
		in.readFully(data, 4, width * height);
		return data;
	}

	/** All images of a .cpf file, coloured by palette, or by the file's own when it is null. */
	private Image[] readImages(String path, byte[][] palette) throws IOException {
		DataInputStream in = open(path);
		byte[][] own = readPalette(in);
		Image[] result = new Image[in.readUnsignedByte()];
		for (int i = 0; i < result.length; i++) {
			result[i] = createImage(readImageData(in), palette != null ? palette : own);
		}
		in.close();
		return result;
	}

	/** All images of a .cpf file, or null when it can't be read. */
	public Image[] loadImages(String path) {
		try {
			return readImages(path, null);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[][] loadPalette(String path) {
		try {
			DataInputStream in = open(path);
			byte[][] palette = readPalette(in);
			in.close();
			return palette;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Image number index of a .cpf file: width, height (two bytes each), then the pixels. */
	public byte[] loadImageData(String path, int index) {
		try {
			DataInputStream in = open(path);
			readPalette(in);
			in.readUnsignedByte();
			byte[] data = null;
			for (int i = 0; i <= index; i++) {
				data = readImageData(in);
			}
			in.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** An image from data as loadImageData gives it, coloured by the palette. */
	public Image createImage(byte[] data, byte[][] palette) {
		int width = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
		int height = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			int index = data[4 + i] & 0xFF;
			if (index != 0) {
				byte[] colour = palette[index];
				argb[i] = 0xFF000000 | ((colour[0] & 0xFF) << 16) | ((colour[1] & 0xFF) << 8) | (colour[2] & 0xFF);
			}
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	/**
	 * Loads sprite id: its images from cpf (coloured by palette when one is given), its animations
	 * and image offsets from spr. The animations listed in mirrored (every one, with mirrorAll)
	 * are drawn mirrored when the actor faces right.
	 */
	public void loadSprite(int id, String cpf, String spr, byte[][] palette, byte[] mirrored, boolean mirrorAll) {
		try {
			spriteImages[id] = readImages(cpf, palette);
			DataInputStream in = open(spr);
			animations[id] = new byte[in.readUnsignedByte()][];
			spriteLayouts[id] = new byte[animations[id].length];
			for (int a = 0; a < animations[id].length; a++) {
				animations[id][a] = new byte[in.readUnsignedByte()];
				in.readFully(animations[id][a]);
				spriteLayouts[id][a] = (byte) (mirrorAll ? 1 : 0);
			}
			for (int i = 0; i < mirrored.length; i++) {
				spriteLayouts[id][mirrored[i]] = 1;
			}
			spriteData[id] = new byte[in.readUnsignedByte()][2];
			for (int i = 0; i < spriteData[id].length; i++) {
				in.readFully(spriteData[id][i]);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** A sprite with its own palette and no mirrored animations. */
	public void loadSpriteSheet(int id, String cpf, String spr) {
		loadSprite(id, cpf, spr, null, new byte[0], false);
	}
}
