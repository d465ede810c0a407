/*
 * The tests run in name order on one MIDlet, each carrying on from where the previous test left
 * the game: test1 starts a new game from the menu and test7 ends on About. Helpers pause the
 * model, write the player's actor bytes straight into the current layer, then hold a key so the
 * game's own step crosses the trigger. Counters are preset one short of nine, so a single forced
 * kill or pickup reaches each goal. savedLevel reads back the level byte that the end of a level
 * writes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From level 1 to the ending with hints on: the scripts, the hints, each level's goal as the code
 * counts it, the timer and the ending. Between goals the player is carried, not walked.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelsTest extends GameHarness {
	/**
	 * Row 0 of the current layer is the player and, on level 1, row 1 is the partner, as place
	 * writes them.
	 */
	static byte[] actor(int index) {
		return ActorStateMachine.currentLayer[index];
	}

	/** Puts the player in the middle of a cell (and the partner beside it in level 1). */
	static void place(int col, int row) throws InterruptedException {
		// Pausing and waiting two frames keeps the model's tick from moving the actor while its
		// cell and offsets are rewritten.
		game.paused = true;
		Thread.sleep(2 * game.frameDelay);
		actor(0)[1] = (byte) col;
		actor(0)[2] = (byte) row;
		// Offsets of 16 put the actor in the middle of its 32-pixel cell, so a short hold moves it
		// cleanly out across an edge.
		actor(0)[3] = 16;
		actor(0)[4] = 16;
		if (game.mode == 1) {
			actor(1)[1] = (byte) (col + 1);
			actor(1)[2] = (byte) row;
		}
		game.paused = false;
	}

	/** Out through the top aisle into the next stage. */
	static void exitUp() throws InterruptedException {
		int stage = game.mapIndex;
		dismissDialogs();
		// Column 4, row 2 lies just below the top aisle, so 400 ms of up carries the player
		// through the exit.
		place(4, 2);
		hold(GameView.KEY_UP, 400);
		assertEquals(stage + 1, game.mapIndex);
	}

	static byte savedLevel() throws Exception {
		RecordStore store = RecordStore.openRecordStore("soap_rms", false);
		// Byte 1 of record 1 is the level, in the layout ContinueTest.save writes.
		byte level = store.getRecord(1)[1];
		store.closeRecordStore();
		return level;
	}

	static void playIntro(int level) throws InterruptedException {
		assertTrue(waitForState(11, 5000));
		assertEquals(level, game.mode);
		assertTrue(playIntro());
	}

	@Test
	public void test1HintsShowOnceEachAndTheLevelsOpeningScriptRuns() throws Exception {
		toMenu();
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(13, 10000));
		press(GameView.KEY_FIRE);
		playIntro(1);
		Thread.sleep(4 * game.frameDelay);
		assertTrue(ActorStateMachine.hintShown);
		assertEquals("the opening script's line", ActorStateMachine.dialogLines[1], ActorStateMachine.currentHint);
		// Two presses close the script's line; two frames later the first tutorial hint should be
		// up.
		press(GameView.KEY_FIRE);
		press(GameView.KEY_FIRE);
		Thread.sleep(2 * game.frameDelay);
		assertEquals(game.tutorialHints[0], ActorStateMachine.currentHint);
		dismissDialogs();
		assertTrue(ActorStateMachine.dialogueSeen[0]);
		place(4, 20);
		hold(GameView.KEY_UP, 800);
		assertEquals(19, actor(0)[2]);
		assertEquals("row 19's hint", game.tutorialHints[1], ActorStateMachine.currentHint);
		dismissDialogs();
		// The player leaves row 19 and walks back onto it; its hint must not come up a second
		// time.
		hold(GameView.KEY_DOWN, 800);
		hold(GameView.KEY_UP, 800);
		assertFalse("shown once", ActorStateMachine.hintShown && ActorStateMachine.currentHint == game.tutorialHints[1]);
	}

	@Test
	public void test2TriggerCellsEndLevelOneAndSaveLevelTwo() throws Exception {
		game.hintsOn = false;
		exitUp();
		exitUp();
		exitUp();
		// On stage 3, after three exits from stage 0, a step up from row 13 crosses the cell that
		// ends level 1 and shows the closing script line.
		place(4, 13);
		hold(GameView.KEY_UP, 100);
		assertEquals(ActorStateMachine.dialogLines[2], ActorStateMachine.currentHint);
		dismissDialogs();
		playIntro(2);
		assertEquals(2, savedLevel());
		assertTrue(game.timerStarted);
	}

	@Test
	public void test3NineSnakesKilledEndLevelTwoThroughItsCondition() throws Exception {
		dismissDialogs();
		assertEquals("set by the opening script", 1, ActorStateMachine.itemFlags[ActorStateMachine.LEVEL_TWO_ITEM]);
		assertTrue(ActorStateMachine.timeLeft > 290000L);
		// Searches from index 2 for an actor whose byte 0 is 2 and byte 12 is 8; setting its byte
		// 13 to 9 must make it play animation 17.
		int hiding = 2;
		while (actor(hiding)[0] != 2 || actor(hiding)[12] != 8) {
			hiding++;
		}
		actor(hiding)[13] = 9;
		Thread.sleep(4 * game.frameDelay);
		assertEquals("a snake hit on its passenger plays its hurt animation", 17, actor(hiding)[6]);
		// On level 2, dvdCount counts snakes (ScreenViewTest shows 3 as "Snakes 3/9"), so 8 plus
		// the one kill forced below makes nine.
		ActorStateMachine.dvdCount = 8;
		for (int i = 2; i < ActorStateMachine.currentLayer.length; i++) {
			// The first snake with byte 20 above zero has it zeroed and byte 13 set to 10, which
			// kills it through the game's own step.
			if (actor(i)[0] == 2 && actor(i)[20] > 0) {
				actor(i)[20] = 0;
				actor(i)[13] = 10;
				break;
			}
		}
		// The kill is counted on the model's thread, so the test polls up to five seconds for
		// EXTRA_ITEM to be set.
		long end = System.currentTimeMillis() + 5000;
		while (ActorStateMachine.itemFlags[ActorStateMachine.EXTRA_ITEM] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(1, ActorStateMachine.itemFlags[ActorStateMachine.EXTRA_ITEM]);
		Thread.sleep(4 * game.frameDelay);
		assertEquals(ActorStateMachine.dialogLines[2], ActorStateMachine.currentHint);
		dismissDialogs();
		playIntro(3);
	}

	@Test
	public void test4NineDvdsThenTheHoldEndLevelThree() throws Exception {
		dismissDialogs();
		// As on level 2, the count starts one short, so picking up one pickup of kind 1 makes
		// nine.
		ActorStateMachine.dvdCount = 8;
		pickUp(1);
		assertEquals(1, ActorStateMachine.itemFlags[ActorStateMachine.DVD_HOLDER]);
		// The stage exits go on until map 4, where a step down from row 20 ends level 3.
		while (game.mapIndex < 4) {
			exitUp();
		}
		place(4, 20);
		hold(GameView.KEY_DOWN, 200);
		Thread.sleep(4 * game.frameDelay);
		assertEquals(ActorStateMachine.dialogLines[2], ActorStateMachine.currentHint);
		dismissDialogs();
		playIntro(4);
		assertEquals(5, game.mapIndex);
	}

	/** Steps onto a pickup of that kind lying on this stage. */
	static void pickUp(int kind) throws InterruptedException {
		// Scans rows 4 to 20 and columns 1 to 14, row by row; if no pickup of that kind lies
		// there, it returns without stepping or asserting.
		for (int row = 4; row < 21; row++) {
			for (int col = 1; col < 15; col++) {
				if (ActorStateMachine.pickupMap[row][col] == kind) {
					place(col, row);
					// A short step lets the game's own move take the pickup. It goes up when the
					// cell above is under heightLimit, the wall threshold PlayTest checks, and
					// otherwise goes down.
					hold(ActorStateMachine.levelMap[row - 1][col] < ActorStateMachine.heightLimit ? GameView.KEY_UP : GameView.KEY_DOWN, 100);
					assertEquals(0, ActorStateMachine.pickupMap[row][col]);
					return;
				}
			}
		}
	}

	@Test
	public void test5NineFloppiesSetTheHolderAndTheTimerEndsTheGame() throws Exception {
		dismissDialogs();
		ActorStateMachine.floppyCount = 8;
		pickUp(2);
		assertEquals(1, ActorStateMachine.itemFlags[ActorStateMachine.FLOPPY_HOLDER]);
		// timeLeft is in milliseconds (ScreenViewTest draws 9500 as 0:09), so 1500 runs out well
		// inside the three-second wait and gives game over, state 2.
		ActorStateMachine.timeLeft = 1500L;
		assertTrue(waitForState(2, 3000));
	}

	@Test
	public void test6TheBigSnakeDeadItsRoomEndsLevelFiveInTheEnding() throws Exception {
		// test5 left the game at game over. Writing a level 5 save first makes soft-left's retry
		// from the save start level 5.
		ContinueTest.save(5, 5);
		press(GameView.KEY_SOFT_LEFT);
		playIntro(5);
		dismissDialogs();
		place(4, 7);
		hold(GameView.KEY_UP, 100);
		Thread.sleep(4 * game.frameDelay);
		assertEquals("command 13 shuts row 8", ActorStateMachine.blockMarker, ActorStateMachine.occupancy[8][5]);
		dismissDialogs();
		// Every actor whose byte 0 is 5 gets the same byte 20 and 13 values that PlayTest writes
		// to the player to bring game over.
		for (int i = 1; i < ActorStateMachine.currentLayer.length; i++) {
			if (actor(i)[0] == 5) {
				actor(i)[20] = 0;
				actor(i)[13] = 6;
			}
		}
		// Three seconds let the deaths play out before the player is moved to row 4 and steps up
		// into the room.
		Thread.sleep(3000);
		place(4, 4);
		hold(GameView.KEY_UP, 100);
		Thread.sleep(4 * game.frameDelay);
		assertEquals(1, ActorStateMachine.itemFlags[ActorStateMachine.NEXT_LEVEL]);
		dismissDialogs();
		// State 9 is the ending screen, as ScreenViewTest names it.
		assertTrue(waitForState(9, 1000));
	}

	@Test
	public void test7TheEndingRevealsThenOpensAbout() throws Exception {
		Thread.sleep(4 * game.frameDelay);
		// The first press completes the ending's reveal; the second leaves it for the main menu
		// with About, item 4, open.
		press(GameView.KEY_FIRE);
		assertTrue(ActorStateMachine.revealEnd > 0);
		assertEquals(ActorStateMachine.revealEnd, ActorStateMachine.revealed);
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(6, 1000));
		assertEquals(4, game.menuItem);
		assertTrue(game.inSubScreen);
		assertFalse(printed(), printed().contains("Exception"));
	}
}
