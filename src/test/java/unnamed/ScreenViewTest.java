/*
 * Drives the model through its states and, at each one, paints the real view into an off-screen
 * image through Recorder, which forwards drawing calls and keeps every string drawn. screen
 * returns those strings and keeps the image's pixels for pixel to read by coordinate. t1 reaches
 * the prompt, logos, menu screens and pause by key presses. t2 pauses the model and writes its
 * fields by hand; stage builds a small map with two actors and single-colour sprites, so that
 * exact pixel colours can be checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Paints the real view in each state the model reaches: the words it draws are read off a Graphics
 * that records them on the way to a real image, whose pixels are checked too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenViewTest extends GameHarness {
	/**
	 * Holds the pixels of the most recent screen call, row-major, screenWidth per row.
	 */
	private static int[] pixels;

	@Test
	public void t1_promptLogosMenuItsScreensAndPause() throws Exception {
		assertTrue("state " + game.screenState, waitForState(12, 5000));
		assertTrue(screen("12-sound").contains("Play with sound?"));
		// Soft-right declines sound, so the options screen later reads "Sound: off".
		press(GameView.KEY_SOFT_RIGHT);

		assertTrue(waitForState(3, 2000));
		screen("03-logo");
		assertEquals("the logo in the middle", 0x3C3CA0, pixel(ScreenView.screenWidth / 2, ScreenView.screenHeight / 2));
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(4, 1000));
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(5, 1000));
		press(GameView.KEY_FIRE);

		assertTrue(waitForState(6, 1000));
		// The titles slide in by themselves here; the loop waits up to three seconds for titleY to
		// reach the middle before their positions are checked.
		long end = System.currentTimeMillis() + 3000;
		while (game.titleY != ScreenView.screenHeight / 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(14, game.logoX);
		assertEquals(ScreenView.screenWidth - 14, game.titleX);
		String menu = screen("06-menu");
		assertTrue(menu, menu.contains("< New game >") && menu.contains("Options") && menu.contains("Exit"));
		assertFalse("no saved game, no Continue", menu.contains("Continue"));

		press(GameView.KEY_RIGHT);
		assertTrue(screen("06-menu-options").contains("< Options >"));
		press(GameView.KEY_FIRE);
		String options = screen("06-options");
		assertTrue(options, options.contains("> Sound: off") && options.contains("Tutorial hints: on"));
		press(GameView.KEY_DOWN);
		assertTrue(screen("06-options-hints").contains("> Tutorial hints: on"));
		press(GameView.KEY_SOFT_RIGHT);

		// Right from Options reaches Help. When painted, the reveal has begun but not finished, so
		// it is partly drawn.
		press(GameView.KEY_RIGHT);
		press(GameView.KEY_FIRE);
		assertEquals(ScreenView.HELP.length(), ActorStateMachine.revealEnd);
		assertTrue("the reveal under way", ActorStateMachine.revealed > 0 && ActorStateMachine.revealed < ScreenView.HELP.length());
		screen("06-help-revealing");
		press(GameView.KEY_FIRE);
		assertEquals("confirm shows it all", ScreenView.HELP.length(), ActorStateMachine.revealed);
		assertTrue(screen("06-help").contains("Lead Flynn through the plane"));
		press(GameView.KEY_SOFT_RIGHT);

		press(GameView.KEY_RIGHT);
		press(GameView.KEY_FIRE);
		// Forty frames give About's opening time to run before it is painted.
		Thread.sleep(40 * game.frameDelay);
		assertTrue(screen("06-about").contains("A game for Java ME phones."));
		press(GameView.KEY_SOFT_RIGHT);

		press(GameView.KEY_RIGHT);
		press(GameView.KEY_FIRE);
		assertTrue(screen("06-exit").contains("Leave the game?"));
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(screen("06-menu-exit").contains("< Exit >"));

		// hideNotify, which the platform calls when the canvas is hidden, sends the model to the
		// pause state -2; Fire returns to the menu.
		view.hideNotify();
		assertTrue(waitForState(-2, 1000));
		assertTrue(screen("pause").contains("Paused"));
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(6, 1000));
	}

	/** The states past the menu, each set up by hand while the model's tick is held (paused). */
	@Test
	public void t2_screensOfPlayAndAfter() throws Exception {
		// While paused, the model does not step, so the fields written below stay as set; show
		// only changes screenState and lets the view run.
		game.paused = true;
		game.pendingKey = 0;
		show(13);
		assertTrue(screen("13-tutorial").contains("Show hints while you play?"));

		// A loadProgress of 13 must be drawn as "100 %".
		game.loadProgress = 13;
		show(14);
		assertTrue(screen("14-loading").contains("100 %"));

		ActorStateMachine.dialogLines = new String[] {"Flynn must find Jones in first class."};
		game.mode = 1;
		// A revealEnd of -1 matches no length, so waitForReveal passes only once the view has set
		// it for this line and revealed all of it.
		ActorStateMachine.revealEnd = -1;
		show(11);
		assertTrue(waitForReveal(ActorStateMachine.dialogLines[0].length()));
		String intro = screen("11-intro");
		assertTrue(intro, intro.contains("Level 1") && intro.contains("class.") && intro.contains("Play"));

		stage();
		show(15);
		String play = screen("15-play");
		// The view is placed with viewCol 8 and offset 16, the player's own cell and offset, so
		// the player's point x = 8 * 32 + 16 = 272 falls at the screen's middle.
		int cx = ScreenView.screenWidth / 2;
		int cy = ScreenView.screenHeight / 2;
		assertEquals("the player at the middle", 0xE02020, pixel(cx, cy - 12));
		assertEquals("the floor tile", 0x507050, pixel(cx - 40, cy + 20));
		// The DVD in pickupMap[10][7] lies one cell, 32 pixels, left of the player's cell.
		assertEquals("the DVD left of the player", 0xD8D8E0, pixel(cx - 32 - 5, cy));
		// Mirrored, the 12-pixel snake sprite at offset -4 spans x - 8 to x + 4, with its yellow
		// right half on the left, so x - 6 reads yellow and x + 2 reads blue.
		assertEquals("the snake facing right, mirrored", 0xF0F000, pixel(cx + 32 - 6, cy - 4));
		assertEquals(0x2020F0, pixel(cx + 32 + 2, cy - 4));
		// timeLeft 9500 ms reads 0:09, and dvdCount 3 on level 2 with LEVEL_TWO_ITEM set reads
		// "Snakes 3/9".
		assertTrue(play, play.contains("0:09") && play.contains("Snakes 3/9") && play.contains("Menu"));

		// With showStatus off, the timer text must not be drawn at all.
		ActorStateMachine.showStatus = false;
		assertFalse(screen("15-play-no-status").contains("0:09"));

		ActorStateMachine.currentHint = "Mind the snakes.";
		ActorStateMachine.hintShown = true;
		assertTrue(waitForReveal(ActorStateMachine.currentHint.length()));
		String hint = screen("15-hint");
		assertTrue(hint, hint.contains("Mind the snakes.") && hint.contains("OK"));
		ActorStateMachine.hintShown = false;

		show(10);
		assertTrue(screen("10-game-menu").contains("Game menu"));

		show(2);
		assertTrue(screen("02-game-over").contains("Game over"));

		// Reset as for the intro, so that the ending's reveal is awaited afresh to its full
		// length.
		ActorStateMachine.revealEnd = -1;
		show(9);
		assertTrue(waitForReveal(ScreenView.ENDING.length()));
		assertTrue(screen("09-ending").contains("Thank you for playing!"));
	}

	/** A small stage: floor with walls round it, the player at the view's middle, a snake and a DVD. */
	private static void stage() {
		// A 23-row by 16-column map: border cells are 5, at or above the heightLimit of 2, and the
		// rest are floor, 0.
		byte[][] map = new byte[23][16];
		for (int row = 0; row < 23; row++) {
			for (int col = 0; col < 16; col++) {
				map[row][col] = (byte) (row == 0 || col == 0 || row == 22 || col == 15 ? 5 : 0);
			}
		}
		ActorStateMachine.heightLimit = 2;
		ActorStateMachine.levelMap = map;
		// Tile images are picked by map value: index 0 colours floor cells and index 5 the border
		// cells.
		game.imageSets[10] = new Image[] {plain(32, 32, 0x507050), null, null, null, null, plain(32, 32, 0x303040)};
		game.decorations = null;
		ActorStateMachine.pickupMap = new byte[23][16];
		ActorStateMachine.pickupMap[10][7] = 1;
		// Each actor is 27 bytes. The snake copies the player's bytes, then changes kind to 2,
		// column to 9 and byte 5 to 3, the value PlayTest's cases use for facing right.
		byte[] player = new byte[27];
		player[1] = 8;
		player[2] = 10;
		player[3] = 16;
		player[4] = 16;
		player[20] = 40;
		byte[] snake = player.clone();
		snake[0] = 2;
		snake[1] = 9;
		snake[5] = 3;
		ActorStateMachine.currentLayer = new byte[][] {player, snake};
		game.animations[0] = new byte[][] {{0}};
		game.spriteImages[0] = new Image[] {plain(16, 24, 0xE02020)};
		// Offsets are {dx, dy} from the actor's point: -8 and -24 put the 16 by 24 player sprite
		// centred above it, covering the middle minus 12 that is checked.
		game.spriteData[0] = new byte[][] {{-8, -24}};
		game.spriteLayouts[0] = new byte[] {0};
		// Left half blue, right half yellow, so the pixel checks can tell which way the snake's
		// sprite was drawn.
		Image halves = plain(12, 8, 0x2020F0);
		Graphics right = halves.getGraphics();
		right.setColor(0xF0F000);
		right.fillRect(6, 0, 6, 8);
		game.animations[2] = new byte[][] {{0}};
		game.spriteImages[2] = new Image[] {halves};
		game.spriteData[2] = new byte[][] {{-4, -8}};
		game.spriteLayouts[2] = new byte[] {1};
		ActorStateMachine.viewCol = 8;
		ActorStateMachine.viewRow = 10;
		ActorStateMachine.viewOffsetX = 16;
		ActorStateMachine.viewOffsetY = 16;
		ActorStateMachine.viewLeft = ScreenView.screenWidth - 36;
		// The buffer is one cell wider and two cells taller than the screen.
		ActorStateMachine.bufferImage = Image.createImage(ScreenView.screenWidth + 32, ScreenView.screenHeight + 64);
		ScreenView.offscreenGraphics = ActorStateMachine.bufferImage.getGraphics();
		ActorStateMachine.needsRedraw = true;
		ActorStateMachine.showStatus = true;
		game.mode = 2;
		ActorStateMachine.itemFlags[ActorStateMachine.LEVEL_TWO_ITEM] = 1;
		ActorStateMachine.dvdCount = 3;
		ActorStateMachine.timeLeft = 9500L;
		// The clock is held so that timeLeft stays at 9500 while the screens are painted.
		game.timerHeld = true;
	}

	private static Image plain(int width, int height, int colour) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		return image;
	}

	/** Puts the model in state, and waits a few frames for the view to prepare it. */
	private static void show(int state) throws InterruptedException {
		game.screenState = state;
		Thread.sleep(4 * game.frameDelay);
	}

	/**
	 * Polls up to five seconds for both revealEnd and revealed to equal length, then reports
	 * whether revealed reached it.
	 */
	private static boolean waitForReveal(int length) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!(ActorStateMachine.revealEnd == length && ActorStateMachine.revealed == length) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return ActorStateMachine.revealed == length;
	}

	/** Paints the view as it is now (named for the reader); returns the words drawn, a line each, and keeps the pixels. */
	private static String screen(String name) throws Exception {
		int width = ScreenView.screenWidth;
		int height = ScreenView.screenHeight;
		// A fresh image each call, so pixels reflect only this paint.
		Image image = Image.createImage(width, height);
		Recorder recorder = new Recorder(image.getGraphics());
		view.paint(recorder);
		pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		return recorder.words.toString();
	}

	private static int pixel(int x, int y) {
		// Row-major index, with alpha masked off: (x, y) = (1, 0) reads pixels[1] as 0xRRGGBB.
		return pixels[y * ScreenView.screenWidth + x] & 0xFFFFFF;
	}

	/** Passes each call the view makes on to a real Graphics, and keeps the words drawn. */
	private static final class Recorder extends Graphics {
		/**
		 * Each drawn string adds a line, so a contains check matches any one drawn piece, or text
		 * spanning pieces joined by a newline.
		 */
		final StringBuffer words = new StringBuffer();
		private final Graphics real;

		Recorder(Graphics real) {
			this.real = real;
		}

		/**
		 * Only the two string methods record anything; every override forwards its call unchanged
		 * to the real Graphics.
		 */
		public void drawString(String text, int x, int y, int anchor) {
			words.append(text).append('\n');
			real.drawString(text, x, y, anchor);
		}

		public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
			// Only the drawn part is recorded: offset 2 and length 3 of "Level 1" give "vel".
			words.append(text, offset, offset + length).append('\n');
			real.drawSubstring(text, offset, length, x, y, anchor);
		}

		public void setClip(int x, int y, int width, int height) {
			real.setClip(x, y, width, height);
		}

		public void setColor(int colour) {
			real.setColor(colour);
		}

		public void setFont(Font font) {
			real.setFont(font);
		}

		public void fillRect(int x, int y, int width, int height) {
			real.fillRect(x, y, width, height);
		}

		public void drawRect(int x, int y, int width, int height) {
			real.drawRect(x, y, width, height);
		}

		public void fillArc(int x, int y, int width, int height, int start, int arc) {
			real.fillArc(x, y, width, height, start, arc);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			real.drawImage(image, x, y, anchor);
		}

		public void drawRegion(Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
			real.drawRegion(image, sx, sy, width, height, transform, x, y, anchor);
		}
	}
}
