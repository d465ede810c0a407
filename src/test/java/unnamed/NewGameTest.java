/*
 * The tests run in name order on one MIDlet: test1 starts a new game with no save, test2 answers
 * the tutorial prompt, and test3 plays through the intro into stage 0. A watcher thread samples
 * loadProgress while the model loads, since the harness's own polls could miss the steps in
 * between.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the menu: loading, the tutorial prompt, the level's intro, then play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameHarness {
	@Test
	public void test1NewGameWithNoSaveLoadsAtOnceShowingProgress() throws Exception {
		toMenu();
		// A one-element array lets the anonymous thread store its peak where the test reads it
		// after join.
		final int[] progress = {0};
		Thread watcher = new Thread() {
			public void run() {
				// The loop ends when the tutorial prompt, state 13, appears; join gives it ten
				// seconds.
				while (game.screenState != 13) {
					progress[0] = Math.max(progress[0], game.loadProgress);
					Thread.yield();
				}
			}
		};
		watcher.start();
		press(GameView.KEY_FIRE);
		watcher.join(10000);
		assertEquals(13, game.screenState);
		// The peak sampled value must exceed 3; ScreenViewTest draws a progress of 13 as 100 %.
		assertTrue("progress " + progress[0], progress[0] > 3);
		assertEquals(1, game.mode);
	}

	@Test
	public void test2SoftRightAtTheTutorialPromptTurnsHintsOffAndSavesIt() throws Exception {
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(11, 1000));
		assertFalse(game.hintsOn);
		assertArrayEquals(new byte[] {1, 0}, MenuTest.settings());
	}

	@Test
	public void test3IntroRevealsTheLevelsTextThenPlayStartsOnStageZero() throws Exception {
		assertEquals(ActorStateMachine.dialogLines[0].length(), ActorStateMachine.revealEnd);
		press(GameView.KEY_FIRE);
		assertEquals(ActorStateMachine.revealEnd, ActorStateMachine.revealed);
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(15, 1000));
		assertFalse(game.timerStarted);
		assertEquals(0, game.mapIndex);
		// Layer rows 0 and 1 hold kinds 0 and 1, the player and partner that PlayTest reads at
		// these rows.
		assertEquals(0, ActorStateMachine.currentLayer[0][0]);
		assertEquals(1, ActorStateMachine.currentLayer[1][0]);
		assertFalse(printed(), printed().contains("Exception"));
	}
}
