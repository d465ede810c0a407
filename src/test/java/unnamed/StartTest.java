/*
 * Starts the game, waits up to five seconds for state 12, and fails if any printed output contains
 * Exception.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameHarness {
	@Test
	public void startReachesTheSoundPrompt() throws Exception {
		assertTrue("state " + game.screenState, waitForState(12, 5000));
		assertFalse(printed(), printed().contains("Exception"));
	}
}
