/*
 * Plays level 1 from a new game in name order on one MIDlet, each test starting from where the
 * previous test left the player. player and partner are the first two rows of the current layer,
 * and x and y turn an actor's cell and in-cell offset into pixels at 32 per cell. Tests either
 * press keys through the emulator, or pause the model and write actor bytes and occupancy straight
 * in to set up a case.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.anino.framework.GameView;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Level 1 played from a new game, hints off. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
	static byte[] player() {
		return ActorStateMachine.currentLayer[0];
	}

	static byte[] partner() {
		return ActorStateMachine.currentLayer[1];
	}

	static int x(byte[] actor) {
		// Byte 1 is the column and byte 3 the offset within it: column 4 at offset 16 gives 4 * 32
		// + 16 = 144.
		return actor[1] * 32 + actor[3];
	}

	static int y(byte[] actor) {
		return actor[2] * 32 + actor[4];
	}

	@Test
	public void test1StartPlaying() throws Exception {
		toMenu();
		press(GameView.KEY_FIRE);
		assertTrue(waitForState(13, 10000));
		// Soft-right at the tutorial prompt turns hints off, so no hint interrupts the later
		// tests.
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(11, 1000));
		assertTrue(playIntro());
		dismissDialogs();
	}


	@Test
	public void test2ArrowsMoveThePlayerUntilAWallAndTheViewFollows() throws Exception {
		int startX = x(player());
		hold(GameView.KEY_RIGHT, 500);
		assertTrue(x(player()) > startX);
		Thread.sleep(500);
		// Half a second after moving, the view's pixel position must lie within 4 of the player's.
		assertTrue(Math.abs(ActorStateMachine.viewCol * 32 + ActorStateMachine.viewOffsetX - x(player())) <= 4);
		// '4' moves left like the arrow. Four seconds reach the wall, so a further left hold
		// leaves x unchanged.
		hold('4', 4000);
		int stopped = x(player());
		hold(GameView.KEY_LEFT, 500);
		assertEquals(stopped, x(player()));
		assertTrue(ActorStateMachine.levelMap[player()[2]][player()[1] - 1] >= ActorStateMachine.heightLimit);
	}

	@Test
	public void test3FireHitsAndZeroIsAStrongerHitThatCostsPower() throws Exception {
		// The keys are held rather than pressed so that byte 12 can be read mid-attack: Fire sets
		// it to 5, '0' to 4.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameView.KEY_FIRE);
		Thread.sleep(2 * game.frameDelay);
		assertEquals(5, player()[12]);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameView.KEY_FIRE);
		Thread.sleep(1000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
		Thread.sleep(2 * game.frameDelay);
		assertEquals(4, player()[12]);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('0');
		Thread.sleep(1500);
		// 1.5 s after the strong hit, power is below 40; a second later it has risen again.
		int spent = ActorStateMachine.power;
		assertTrue("power " + spent, spent < 40);
		Thread.sleep(1000);
		assertTrue(ActorStateMachine.power > spent);
	}

	@Test
	public void test4HashFlipsTheDisplay() throws Exception {
		boolean shown = ActorStateMachine.showStatus;
		press('#');
		assertEquals(!shown, ActorStateMachine.showStatus);
	}

	@Test
	public void test5ThePartnerFollows() throws Exception {
		// Two seconds of up move the player, and three more let the partner follow to within two
		// cells, columns plus rows.
		int startX = x(partner());
		int startY = y(partner());
		hold(GameView.KEY_UP, 2000);
		Thread.sleep(3000);
		assertTrue(x(partner()) != startX || y(partner()) != startY);
		assertTrue(Math.abs(player()[1] - partner()[1]) + Math.abs(player()[2] - partner()[2]) <= 2);
		// Diagonal to the player, the partner aims for the tile behind it, unless that tile is
		// taken: facing up, left and right on the cross aisles of rows 20 and 21.
		int[][] cases = {{0, 4, 20, 4, 21}, {2, 6, 20, 7, 20}, {3, 4, 20, 3, 20}};
		// Each case is {facing, player column, player row, blocked column, blocked row}; for
		// example, facing 0 at (4, 20) blocks (4, 21).
		for (int i = 0; i < cases.length; i++) {
			int[] c = cases[i];
			game.paused = true;
			Thread.sleep(2 * game.frameDelay);
			player()[1] = (byte) c[1];
			player()[2] = (byte) c[2];
			player()[5] = (byte) c[0];
			// The partner restarts each case mid-cell at (5, 21) with bytes 12 and 13 cleared, so
			// only the blocked tile decides its move.
			partner()[1] = 5;
			partner()[2] = 21;
			partner()[3] = partner()[4] = 16;
			partner()[12] = partner()[13] = 0;
			ActorStateMachine.occupancy[c[4]][c[3]] = ActorStateMachine.blockMarker;
			game.paused = false;
			Thread.sleep(800);
			// The marker is cleared after 800 ms so that later tests walk freely.
			ActorStateMachine.occupancy[c[4]][c[3]] = 0;
			assertEquals("facing " + c[0], 5, partner()[1]);
			// Still in column 5 and with byte 12 not 3, the partner has not moved toward the taken
			// tile.
			assertTrue("facing " + c[0], partner()[12] != 3);
		}
	}

	@Test
	public void test6TheTopAisleLeadsToTheNextStageOnlyWithThePartnerNear() throws Exception {
		game.paused = true;
		player()[1] = 4;
		player()[2] = 2;
		player()[3] = 16;
		player()[4] = 16;
		// With the player at column 4, row 2 and the partner far off at (11, 20), 300 ms of up
		// must not change the stage.
		partner()[1] = 11;
		partner()[2] = 20;
		game.paused = false;
		hold(GameView.KEY_UP, 300);
		assertEquals("the partner is far", 0, game.mapIndex);
		game.paused = true;
		// With the partner beside the player at (5, 2), the same move changes to stage 1, placing
		// the player at row 20 or below.
		partner()[1] = 5;
		partner()[2] = 2;
		game.paused = false;
		hold(GameView.KEY_UP, 300);
		assertEquals(1, game.mapIndex);
		assertTrue(player()[2] >= 20);
		hold(GameView.KEY_DOWN, 1000);
		assertEquals("back through the bottom aisle", 0, game.mapIndex);
		assertTrue(player()[2] < 8);
	}

	@Test
	public void test7SoftRightOpensTheGameMenuAndReturns() throws Exception {
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(10, 500));
		// Soft-right opened the game menu (10); pressing it again there returns to play (15).
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(15, 500));
	}

	@Test
	public void test8HidingTheGamePausesItUntilConfirm() throws Exception {
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another displayable hides the canvas and pauses the game in state -2. It stays
		// there after the canvas returns, until '5' confirms.
		display.setCurrent(new Form("Call"));
		assertTrue(waitForState(-2, 1000));
		assertTrue(game.paused);
		display.setCurrent(view);
		Thread.sleep(500);
		assertEquals(-2, game.screenState);
		press('5');
		assertTrue(waitForState(15, 500));
		assertFalse(game.paused);
	}

	@Test
	public void test9NoHitPointsIsGameOverThenTheMenu() throws Exception {
		// Byte 20 zeroed with byte 13 set to 6 brings game over (2) within five seconds. Soft-left
		// then retries from the save and soft-right goes to the menu.
		player()[20] = 0;
		player()[13] = 6;
		assertTrue(waitForState(2, 5000));
		press(GameView.KEY_SOFT_LEFT);
		assertTrue("retry from the save", waitForState(11, 5000));
		assertTrue(playIntro());
		dismissDialogs();
		player()[20] = 0;
		player()[13] = 6;
		assertTrue(waitForState(2, 5000));
		press(GameView.KEY_SOFT_RIGHT);
		assertTrue(waitForState(6, 1000));
		assertFalse(printed(), printed().contains("Exception"));
	}
}
