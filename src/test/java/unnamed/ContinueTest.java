/*
 * Checks that a save makes the main menu offer Continue, and that Continue resumes each of levels
 * 1 to 5 from its save. Before each pass, save writes the record into the emulator's in-memory
 * store. The loop then confirms Continue, waits for the intro (state 11), plays into the level,
 * and returns to the main menu (state 6) through the game menu (state 10).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ContinueTest extends GameHarness {
	/** A save as saveLevel writes it: loaded level, level, stage, previous stage. */
	static void save(int level, int stage) throws Exception {
		RecordStore store = RecordStore.openRecordStore("soap_rms", true);
		byte[] record = {(byte) level, (byte) level, (byte) stage, 0};
		// The first record added to the store gets id 1, so every later save overwrites that one
		// record instead of adding another.
		if (store.getNumRecords() > 0) {
			store.setRecord(1, record, 0, record.length);
		} else {
			store.addRecord(record, 0, record.length);
		}
		store.closeRecordStore();
	}

	@Test
	public void continueResumesEachLevelFromItsSave() throws Exception {
		save(1, 0);
		// The start again, now with a save.
		game.setState(0);
		toMenu();
		assertFalse("a save offers Continue", game.noSavedGame);
		for (int level = 1; level <= 5; level++) {
			save(level, 1);
			// Every pass starts at the main menu with the cursor on item 1, and Fire there leads
			// to the saved level's intro.
			assertEquals(1, game.menuItem);
			press(GameView.KEY_FIRE);
			assertTrue("level " + level, waitForState(11, 10000));
			assertEquals(level, game.mode);
			assertEquals(level == 4 ? 5 : 1, game.mapIndex);
			assertEquals(level > 1 && level < 5, ActorStateMachine.timeLeft > 300000L);
			assertTrue("level " + level, playIntro());
			dismissDialogs();
			press(GameView.KEY_SOFT_RIGHT);
			assertTrue(waitForState(10, 1000));
			press(GameView.KEY_SOFT_LEFT);
			assertTrue(waitForState(6, 1000));
			press(GameView.KEY_FIRE);
		}
		assertFalse(printed(), printed().contains("Exception"));
	}
}
