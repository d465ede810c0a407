/*
 * The tests share one MIDlet and run in name order, each starting on the screen the previous test
 * left. settings reads the settings record, whose two bytes the assertions treat as sound then
 * hints. chooseItem presses right until the wanted item is under the cursor. The last test ends
 * the MIDlet, so it has to run last.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** From the sound prompt through the logos to the main menu and its screens, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameHarness {
	static byte[] settings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("soap_settings", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/**
	 * Right wraps from the last item back to the first (test3), so any item the menu offers is
	 * reached. Without a save, Continue (item 1) is stepped over.
	 */
	static void chooseItem(int item) throws InterruptedException {
		while (game.menuItem != item) {
			press(GameView.KEY_RIGHT);
		}
	}

	@Test
	public void test1ConfirmAtTheSoundPromptPlaysAndSavesSoundOn() throws Exception {
		assertTrue(waitForState(12, 5000));
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(3, 1000));
		assertTrue(printed(), printed().contains("Sound: tone of 87 bytes played 1 time(s)"));
		assertArrayEquals(new byte[] {1, 1}, settings());
	}

	@Test
	public void test2LogosEndOnAKeyOrAfterThreeSeconds() throws Exception {
		// '1' ends a logo like Fire does. The next logo then lasts about three seconds, so state 5
		// is absent after 2 s and present by 4 s.
		press('1');
		assertTrue(waitForState(4, 500));
		assertFalse(waitForState(5, 2000));
		assertTrue(waitForState(5, 2000));
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(6, 500));
	}

	@Test
	public void test3MenuSnapsTitlesAndWrapsPastContinueWithoutASave() throws Exception {
		// Fire finishes the menu's slide at once, snapping the logo and title to their end
		// positions.
		press(GameView.KEY_FIRE);
		assertEquals(14, game.logoX);
		assertEquals(ScreenView.screenWidth - 14, game.titleX);
		assertEquals(ScreenView.screenHeight / 2, game.titleY);
		assertTrue(game.noSavedGame);
		// With no save, right from New game (0) lands on Options (2). '4' then acts as left back
		// to 0, left wraps to Exit (5), and '6' acts as right, wrapping to 0.
		press(GameView.KEY_RIGHT);
		assertEquals(2, game.menuItem);
		press('4');
		assertEquals(0, game.menuItem);
		press(GameView.KEY_LEFT);
		assertEquals(5, game.menuItem);
		press('6');
		assertEquals(0, game.menuItem);
	}

	@Test
	public void test4OptionsToggleTheChosenSettingAndSaveIt() throws Exception {
		chooseItem(2);
		press(GameView.KEY_FIRE);
		assertTrue(game.inSubScreen);
		// The options cursor opens on sound, so down then Fire toggles hints, and each toggle
		// rewrites the record at once: {1, 0}.
		press(GameView.KEY_DOWN);
		press(GameView.KEY_FIRE);
		assertFalse(game.hintsOn);
		assertArrayEquals(new byte[] {1, 0}, settings());
		// '2' moves back up to sound and '5' confirms like Fire, turning sound off: {0, 0}.
		press('2');
		press('5');
		assertFalse(game.soundOn);
		assertArrayEquals(new byte[] {0, 0}, settings());
		// Fire turns sound back on, then down and Fire turns hints on, giving {1, 1}.
		press(GameView.KEY_FIRE);
		press(GameView.KEY_DOWN);
		press(GameView.KEY_FIRE);
		assertArrayEquals(new byte[] {1, 1}, settings());
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.inSubScreen);
	}

	@Test
	public void test5HelpRevealsItsTextAndConfirmCompletesIt() throws Exception {
		chooseItem(3);
		press(GameView.KEY_FIRE);
		assertTrue(game.inSubScreen);
		int shown = ActorStateMachine.revealed;
		// Over 300 ms the help text's reveal advances without any key.
		Thread.sleep(300);
		assertTrue(ActorStateMachine.revealEnd > 0);
		assertTrue(ActorStateMachine.revealed > shown);
		press(GameView.KEY_FIRE);
		assertEquals(ActorStateMachine.revealEnd, ActorStateMachine.revealed);
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.inSubScreen);
		chooseItem(4);
		// A pageRise of 99 that has dropped after Fire shows that opening About sets its own
		// value.
		game.pageRise = 99;
		press(GameView.KEY_FIRE);
		assertTrue(game.inSubScreen);
		assertTrue(game.pageRise < 99);
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.inSubScreen);
	}

	@Test
	public void test6ExitEndsTheProgram() throws Exception {
		chooseItem(5);
		press(GameView.KEY_FIRE);
		// Soft-right cancels the exit prompt. Fire reopens it and a second Fire confirms, ending
		// the MIDlet.
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.inSubScreen);
		press(GameView.KEY_FIRE);
		press(GameView.KEY_FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof soap2.SnakesOnAPlane);
	}
}
