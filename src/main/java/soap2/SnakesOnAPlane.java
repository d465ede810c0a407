package soap2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.ActorStateMachine;

/**
 * The MIDlet: creates the game, shows its view and runs its frame loop.
 */
public class SnakesOnAPlane extends MIDlet {
	private ActorStateMachine game;

	protected void startApp() {
		if (game == null) {
			game = new ActorStateMachine(this);
			Display.getDisplay(this).setCurrent((Canvas) game.view);
			new Thread(game).start();
		}
	}

	protected void pauseApp() {
		if (game != null) {
			game.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.stop();
		}
	}

	/** Shows the newly loaded stage at once. */
	public void onStageLoaded() {
		game.view.prepareFrame();
		((Canvas) game.view).repaint();
	}
}
