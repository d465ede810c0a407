package unnamed;

import com.anino.framework.GameView;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless runner, once for each test class (each runs
 * in a JVM of its own), and plays it through the emulator's key events.
 */
public abstract class GameHarness {
	protected static ActorStateMachine game;
	protected static ScreenView view;
	/** Everything the program printed, standard output and errors. */
	protected static final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@BeforeClass
	public static void startMidlet() throws Exception {
		if (game != null) {
			return;
		}
		System.setOut(new PrintStream(new Tee(System.out), true));
		System.setErr(new PrintStream(new Tee(System.err), true));
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "soap2.SnakesOnAPlane"});
		long end = System.currentTimeMillis() + 10000;
		while (view == null && System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof ScreenView) {
				view = (ScreenView) Display.getDisplay(midlet).getCurrent();
			}
			Thread.sleep(20);
		}
		game = view.model;
	}

	/** Waits until the game is in state; false when it is not within ms. */
	protected static boolean waitForState(int state, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (game.screenState != state && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return game.screenState == state;
	}

	/** Presses and releases a key as the emulator does, a few frames apart. */
	protected static void press(int key) throws InterruptedException {
		hold(key, 3 * game.frameDelay);
	}

	/** The key held down for ms, as a player holds it. */
	protected static void hold(int key, long ms) throws InterruptedException {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(ms);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		Thread.sleep(2 * game.frameDelay);
	}

	/** From the start to the main menu: sound on, a key for each logo, the titles snapped. */
	protected static void toMenu() throws InterruptedException {
		waitForState(12, 5000);
		press(GameView.KEY_FIRE);
		for (int logo = 3; logo <= 5; logo++) {
			waitForState(logo, 1000);
			press(GameView.KEY_FIRE);
		}
		waitForState(6, 1000);
		press(GameView.KEY_FIRE);
	}

	/** Confirms the level's intro: the first key shows all its text, the second starts play. */
	protected static boolean playIntro() throws InterruptedException {
		press(GameView.KEY_FIRE);
		press(GameView.KEY_FIRE);
		return waitForState(15, 1000);
	}

	/** Confirms the lines a script or hint shows until none does. */
	protected static void dismissDialogs() throws InterruptedException {
		Thread.sleep(4 * game.frameDelay);
		while (ActorStateMachine.hintShown) {
			press(GameView.KEY_FIRE);
		}
	}

	protected static String printed() {
		synchronized (output) {
			return output.toString();
		}
	}

	private static final class Tee extends java.io.OutputStream {
		private final PrintStream original;

		Tee(PrintStream original) {
			this.original = original;
		}

		public void write(int b) {
			original.write(b);
			synchronized (output) {
				output.write(b);
			}
		}
	}
}
