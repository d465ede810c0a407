/*
 * Checks that soft right at state 12 saves settings {0, 1}, and that a restart then turns sound
 * off, so state 11 prints no Sound line.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import org.junit.Test;

public class SoundOffTest extends GameHarness {
	@Test
	public void softRightSavesSoundOffAndTheNextStartSkipsThePromptSilently() throws Exception {
		assertTrue(waitForState(12, 5000));
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(3, 1000));
		assertArrayEquals(new byte[] {0, 1}, MenuTest.settings());
		// The start again: state 0 reads the saved setting and goes to the logos.
		game.soundOn = true;
		game.setState(0);
		assertTrue(waitForState(3, 1000));
		assertFalse(game.soundOn);
		game.setState(11);
		assertFalse(printed(), printed().contains("Sound:"));
	}
}
