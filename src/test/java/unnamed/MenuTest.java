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

	static void chooseItem(int item) throws InterruptedException {
		while (game.gameState != item) {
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
		press('1');
		assertTrue(waitForState(4, 500));
		assertFalse(waitForState(5, 2000));
		assertTrue(waitForState(5, 2000));
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(6, 500));
	}

	@Test
	public void test3MenuSnapsTitlesAndWrapsPastContinueWithoutASave() throws Exception {
		press(GameView.KEY_FIRE);
		assertEquals(14, game.logoX);
		assertEquals(ScreenView.screenWidth - 14, game.titleX);
		assertEquals(ScreenView.screenHeight / 2, game.titleY);
		assertTrue(game.ready);
		press(GameView.KEY_RIGHT);
		assertEquals(2, game.gameState);
		press('4');
		assertEquals(0, game.gameState);
		press(GameView.KEY_LEFT);
		assertEquals(5, game.gameState);
		press('6');
		assertEquals(0, game.gameState);
	}

	@Test
	public void test4OptionsToggleTheChosenSettingAndSaveIt() throws Exception {
		chooseItem(2);
		press(GameView.KEY_FIRE);
		assertTrue(game.awaitingAction);
		press(GameView.KEY_DOWN);
		press(GameView.KEY_FIRE);
		assertFalse(game.hintsOn);
		assertArrayEquals(new byte[] {1, 0}, settings());
		press('2');
		press('5');
		assertFalse(game.soundOn);
		assertArrayEquals(new byte[] {0, 0}, settings());
		press(GameView.KEY_FIRE);
		press(GameView.KEY_DOWN);
		press(GameView.KEY_FIRE);
		assertArrayEquals(new byte[] {1, 1}, settings());
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.awaitingAction);
	}

	@Test
	public void test5HelpRevealsItsTextAndConfirmCompletesIt() throws Exception {
		chooseItem(3);
		press(GameView.KEY_FIRE);
		assertTrue(game.awaitingAction);
		int shown = ActorStateMachine.selectedIndex2;
		Thread.sleep(300);
		assertTrue(ActorStateMachine.horizontalOffset2 > 0);
		assertTrue(ActorStateMachine.selectedIndex2 > shown);
		press(GameView.KEY_FIRE);
		assertEquals(ActorStateMachine.horizontalOffset2, ActorStateMachine.selectedIndex2);
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.awaitingAction);
		chooseItem(4);
		game.moveCount = 99;
		press(GameView.KEY_FIRE);
		assertTrue(game.awaitingAction);
		assertTrue(game.moveCount < 99);
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.awaitingAction);
	}

	@Test
	public void test6ExitEndsTheProgram() throws Exception {
		chooseItem(5);
		press(GameView.KEY_FIRE);
		press(GameView.KEY_SOFT_RIGHT);
		assertFalse(game.awaitingAction);
		press(GameView.KEY_FIRE);
		press(GameView.KEY_FIRE);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof soap2.SnakesOnAPlane);
	}
}
