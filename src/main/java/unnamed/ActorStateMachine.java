/*
 * Runs the game on one model: updateMenu turns the pending key into screen-state changes, and tick
 * advances timers and, in play state 15, updates the key-driven unit, the other units, animations,
 * scrolling and the level script. Shared static fields carry the data, chiefly currentLayer, one
 * byte row per unit (slots 1/2 cell, 3/4 offset in a 32-pixel cell, 12/13 current and requested
 * state, 20 health), and the occupancy grids, which hold unit index plus one. loadLevel,
 * loadEntityMap and loadStage build a level and pick its active stage. Progress and options
 * persist in two record stores.
 */
package unnamed;

import com.anino.framework.GameModel;
import com.anino.framework.GameView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import soap2.SnakesOnAPlane;

/**
 * Game model that owns the menu, pause and level-flow states and the shared static game data.
 * updateMenu reads the pending key code from pendingKey and moves between state ids with
 * setState.
 */
public final class ActorStateMachine extends GameModel {
	/**
	 * Wall-clock time of the previous tick. 0 means unset, and tick then seeds it before
	 * measuring, so the first interval is 0. loadStage also resets it, so the time spent loading a
	 * stage is not taken off timeLeft.
	 */
	public static long lastTickTime = 0L;
	/**
	 * Countdown in milliseconds shared by several screens. Splash and boot states set 3000 and
	 * advance when it goes negative, levels 2 to 4 set 301000 and end the game in state 2 once it
	 * drops below 0, and leaving a level sets 2000.
	 */
	public static long timeLeft = 0L;
	/**
	 * Milliseconds between the last two ticks. tick subtracts it from timeLeft (unless held) and
	 * from delayTimer.
	 */
	public static long tickMillis = 0L;
	/**
	 * Falls on every tick, whatever timerHeld says. In the last 10 seconds of a timed level a
	 * warning sound plays each time it goes negative, and it is then set to 1000, so the warning
	 * repeats about once a second.
	 */
	public static long delayTimer = 0L;
	public int selectedIndex = -1;
	/** 是否已进入当前菜单项的子画面 */
	public boolean inSubScreen = false;
	/**
	 * True until checkRMS finds a save or saveLevel writes one. While set, main-menu item 1 is
	 * skipped in both directions and item 0 starts a new game at once instead of opening its page.
	 */
	public boolean noSavedGame = true;
	/**
	 * Current level number. It picks the script and dialog files, whether the level timer runs (2
	 * to 4), which pickups count (3 and 4), and several AI branches; it is the second byte of the
	 * save record.
	 */
	public byte mode = 1;
	/**
	 * Level whose script, dialog and entity map are loaded. -1 forces loadLevel to reload
	 * everything. It is written as the first byte of the save record.
	 */
	public byte loadedLevel = -1;
	/**
	 * Stage within the level, 0 to 5. It indexes entityLayers, stagePickups and rowOffsets and
	 * picks the map file and tile patches in loadMap.
	 */
	public byte mapIndex = 0;
	/**
	 * Stage the player left on the last stage change, set by tryLeaveStage, and the fourth byte of
	 * the save record.
	 */
	public byte phase = 0;
	/**
	 * Set whenever the visible map must be drawn again: after every load and whenever scrollView
	 * moves the view into another cell.
	 */
	public static boolean needsRedraw = true;
	/**
	 * Offscreen image sized screen width + 32 by screen height + 64 in loadResources; its Graphics
	 * object is handed to ScreenView.offscreenGraphics.
	 */
	public static Image bufferImage;
	public static byte[][] levelMap = null; // a map of the ground we are walking on
	/**
	 * Cells at or above this value block movement, placement and detours. loadMap sets 2 for
	 * stages 0 to 3 and 6 for stages 4 and 5.
	 */
	public static byte heightLimit = 0; // a maximum allowed "heightmap value" on the map

	/**
	 * Unit rows of the active stage, the same array as entityLayers[mapIndex] after loadStage. Row
	 * 0 is moved by the keys in updatePlayer. Row 1 counts as a second target for enemies, and may
	 * follow the player through openings, when its slot 0 is 1.
	 */
	public static byte[][] currentLayer = null;
	/**
	 * addPiece grows a stage by copying it into a longer array, so anyone holding the old stage
	 * array no longer sees pieces added later.
	 */
	public static byte[][][] entityLayers = null; // flood pieces per layer
	/**
	 * The key-driven unit's energy, 0 to 40. A state-4 hit by sprite type 0 costs 7, and
	 * advanceAnimations refills one point every sixth call.
	 */
	public static byte power = 40;
	/**
	 * Becomes 1 when power reaches 0 and returns to 0 when power refills to 40. While it is 1, key
	 * 0 cannot request state 4.
	 */
	public static byte powerDrained = 0;
	/**
	 * One flag per tutorial hint, so each hint is shown at most once per run. The array exists
	 * only if hintsOn was true when loadResources ran.
	 */
	public static boolean[] dialogueSeen;
	/**
	 * Progress flags that script conditions test and script command 12 sets. The named byte
	 * constants below give the index of each flag.
	 */
	public static byte[] itemFlags = new byte[8];
	// Indices into itemFlags
	public static byte LEVEL_TWO_ITEM = 0;
	public static byte EXTRA_ITEM = 1;
	public static byte DVD = 2;
	public static byte DVD_HOLDER = 3;
	public static byte FLOPPY = 4;
	public static byte FLOPPY_HOLDER = 5;
	public static byte SERUM = 6;
	public static byte NEXT_LEVEL = 7;
	/**
	 * Title-screen positions. enterState(6) starts logoX and titleX just outside the screen edges
	 * and titleY at 0; confirm in updateMenu jumps all three to their end values.
	 */
	public int logoX = 0;
	public int titleX = 0;
	public int titleY = 0;
	public static int[] counters = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Selected main-menu entry, 0 to 5, wrapping in updateMenu.
	 */
	public byte menuItem = 0;
	/**
	 * Row on the options page: 0 toggles sound and 1 toggles hints. updateMenu clamps it to that
	 * range.
	 */
	public int cursor = 0;
	/**
	 * Reset to 0 each time menu items 2, 3 or 4 open their page, and when state 9 returns to item
	 * 4.
	 */
	public int pageRise = 0;
	/**
	 * Text-reveal progress shared by the text pages. revealEnd -1 means the end is not known yet.
	 * Confirm while revealed differs from a non-negative revealEnd jumps to the end; confirm once
	 * they match closes the page.
	 */
	public static int revealed = 0;
	public static int revealEnd = 0;
	/**
	 * Lines of the current level's dialog file. Script command 2 picks a line by a 1-based number.
	 */
	public static String[] dialogLines = null;
	public boolean needsLayout = true;
	/**
	 * Flipped by KEY_TOGGLE during play and set back to true when a game starts or resumes.
	 */
	public static boolean showStatus = true;
	/**
	 * Set in loadResources to the screen width minus 36.
	 */
	public static int viewLeft;


	public static Random random = new Random(System.currentTimeMillis()); // seeded with the current time
	/**
	 * Per script frame, the list of command byte arrays read by loadScript. Byte 0 of each command
	 * is the type that runScriptStep switches on.
	 */
	public static byte[][][] scriptCommands;
	/**
	 * Per-frame script state: 1 idle, 2 pending, 3 running, 4 finished. loadScript sets 2 for
	 * event frames whose conditions all hold at load time.
	 */
	public static byte[] scriptStates;
	/**
	 * Frames flagged as events in the script file; loadScript starts them as pending.
	 */
	public static boolean[] eventScripts;
	/**
	 * Frames started by the player reaching one of the cells listed in objectiveTriggers.
	 */
	public static boolean[] hasTriggers;
	/**
	 * Frames with a conditions list that checkObjectives and updateConditions test against
	 * itemFlags.
	 */
	public static boolean[] hasConditions;
	/**
	 * Column and row pairs per frame. checkObjectives compares the row with the player's row plus
	 * rowOffsets[mapIndex].
	 */
	public static byte[][] objectiveTriggers;
	/**
	 * itemFlags index and expected value pairs per frame, as laid out by loadScript.
	 */
	public static byte[][] conditions;
	/**
	 * Pickups of the active stage, the stagePickups entry loadStage selects: 1 marks a level-3
	 * pickup, 2 a level-4 pickup and 0 nothing. Collecting one writes 0 back.
	 */
	public static byte[][] pickupMap = null;
	/**
	 * Six 23 by 16 pickup grids, one per stage, created by loadEntityMap.
	 */
	public static byte[][][] stagePickups = null;

	/**
	 * Last pixel offset inside a 32-pixel cell. A unit or the view that leaves a cell through its
	 * low edge lands at this offset in the previous cell.
	 */
	public static byte lastOffset = 31;
	/**
	 * Size of bufferImage, set in loadResources from the screen size.
	 */
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * Cell the view follows. scrollView moves it one cell at a time, together with viewOffsetX and
	 * viewOffsetY, and clamps it to the 23 by 16 map.
	 */
	public static byte viewCol = 3;
	public static byte viewRow = 3;
	/**
	 * viewOffsetX and viewOffsetY are offsets 0..31 inside the view cell given by viewCol
	 * (column) and viewRow (row).
	 */
	public static byte viewOffsetX = 16;
	public static byte viewOffsetY = 16;
	/**
	 * True if the player moved on the previous frame. updateScrollStep only starts scrolling on
	 * such frames, and the first still frame after movement sets scrollCount to 8.
	 */
	public static boolean wasMoving = false;
	/**
	 * Ramp state for scrolling. updateScrollStep raises or decays scrollCount, maps it to
	 * scrollSpeed, and maps that to scrollStep, the pixels scrollView moves per tick.
	 */
	public static byte scrollCount = 0;
	public static byte scrollSpeed = 0;
	public static byte scrollStep = 1;
	/**
	 * Both grids hold unit + 1 per cell and 0 for empty. Cells equal to blockMarker are skipped by
	 * the neighbour checks.
	 */
	public static byte[][] occupancy = null;
	/**
	 * Parallel grid to occupancy. Some units mark only this grid, such as type-4 units whose slot
	 * 17 is not 1 and units in state 11 on odd slot-22 values. updateOccupancy checks it for units
	 * other than row 0 and type 1, while attack reads only occupancy.
	 */
	public static byte[][] mapCollision = null;
	/**
	 * Counts level-3 pickups, and finished state-10 units while itemFlags[LEVEL_TWO_ITEM] is 1,
	 * toward dvdTarget.
	 */
	public static int dvdCount = 0;
	public static byte dvdTarget = 9;
	/**
	 * Counts level-4 pickups toward floppyTarget; reaching it sets FLOPPY_HOLDER and the count
	 * restarts.
	 */
	public static byte floppyCount = 0;
	public static byte floppyTarget = 9;
	/**
	 * True while a hint or script text is on screen. It stops player input, unit updates and
	 * animation, and makes tick hold the timer.
	 */
	public static boolean hintShown = false;
	/**
	 * Set while a script is being run by runScriptStep; updateUnits is skipped during that time.
	 */
	public static boolean scriptRunning = false;
	/**
	 * Calls left before advanceAnimations refills one power point; it counts 5 down to 0.
	 */
	public static byte rechargeTimer = 0;

	/**
	 * Added to the player's row when matching objective triggers, indexed by mapIndex. The steps
	 * are multiples of 23, the row count of a stage, so trigger rows for all six stages share one
	 * range; for example row 4 on stage 1 is matched as 96.
	 */
	private int[] rowOffsets = {115, 92, 69, 46, 23, 0};
	/**
	 * Script frame being run, the command within it, and the command's stage as used by
	 * runScriptStep and updateMenu.
	 */
	public static byte scriptIndex = 0;
	public static byte commandIndex = 0;
	public static byte commandStage = 0;
	/**
	 * Text shown by the hint box, either a tutorial hint or a dialog line chosen by script command
	 * 2; null clears it.
	 */
	public static String currentHint = null;
	/**
	 * Tutorial hint strings loaded in loadResources when hints are on; checkObjectives picks
	 * entries by index.
	 */
	public String[] tutorialHints;
	/**
	 * When set, the next script to finish returns to idle (1) so it can fire again, and the flag
	 * clears.
	 */
	public static boolean repeatScript = false;
	/**
	 * An occupancy value equal to this marks the marker cell. After the usual minus one it reads
	 * as index 126, which attack maps to unit 2.
	 */
	public static byte blockMarker = 127;
	/**
	 * Zeroed by continueGame.
	 */
	public static int eventCounter = 0;
	public static byte levelCount = 9;
	public boolean loaded = false;
	/**
	 * Array sizes for images and fontImages. They are static, so the constructor sets them again
	 * before initGraphics allocates the arrays.
	 */
	public static byte imageCount = 2;
	public static byte fontColorCount = 5;
	/**
	 * Set when the level intro ends and a timed level (2 to 4) begins; loadLevel clears it.
	 */
	public boolean timerStarted = false;
	/**
	 * True while loadResources runs.
	 */
	public boolean loading;
	/**
	 * Random decoration image index per map cell, rebuilt by every loadMap call. Cells not picked
	 * stay 0, which is also a possible picked index.
	 */
	public byte[][] decorations = null;
	/**
	 * Size of one font character: height of a strip and one fifteenth of its width.
	 */
	public byte fontCharHeight;
	public byte fontCharWidth;
	/**
	 * Options saved by saveSettings and read by loadSettings; both default to on.
	 */
	public boolean soundOn = true;
	public boolean hintsOn = true;
	/**
	 * While true, tick does not take time off timeLeft. loadStage sets it for its whole run, the
	 * hint and pause states set it at the start of tick, and play ticks set it back to hintShown.
	 */
	public boolean timerHeld = false;

	/**
	 * Sets the base model's frame delay and margins, calls initialize before the view exists,
	 * builds the view, and only then loads graphics and fonts.
	 */
	public ActorStateMachine(SnakesOnAPlane plane) {
		super(plane);
		super.marginLeft = 10;
		super.marginTop = 12;
		imageCount = 2;
		fontColorCount = 5;
		super.frameDelay = 50L;
		super.paddingX = 10;
		super.paddingY = 10;
		super.lineGap = 10;
		initialize();
		view = new ScreenView(this);
		initGraphics();
	}

	/**
	 * Allocates the image arrays, creates a 34 by 48 image whose Graphics becomes
	 * ScreenView.bufferGraphics, loads the decal image (a failure is only printed), and builds
	 * five coloured copies of every font strip.
	 */
	private void initGraphics() {
		super.images = new Image[imageCount];
		fontImages = new Image[fontColorCount][];
		super.images[0] = Image.createImage(34, 48);
		ScreenView.bufferGraphics = super.images[0].getGraphics();
		try {
			super.images[1] = Image.createImage("/decal.png");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Image[] fontStrips = loadImages("/font.cpf");
		fontImages = new Image[5][fontStrips.length];
		fontCharHeight = (byte) fontStrips[0].getHeight();
		// Each strip holds 15 characters side by side, so one character is a fifteenth of the
		// strip width.
		fontCharWidth = (byte) (fontStrips[0].getWidth() / 15);
		byte[][] palette = loadPalette("/font.cpf");
		// 为每种颜色生成一套字体图
		for (int strip = 0; strip < fontStrips.length; strip++) {
			// The palette array is edited in place between createImage calls, so each image must
			// be built before the next edit. Only entry 1 changes, and fontImages[0] to [4] each
			// get their own setting of it.
			byte[] data = loadImageData("/font.cpf", strip);
			palette[1][2] = -1;
			palette[1][1] = -1;
			palette[1][0] = -1;
			fontImages[0][strip] = createImage(data, palette);
			palette[1][0] = 36;
			palette[1][1] = 36;
			palette[1][2] = -86;
			fontImages[3][strip] = createImage(data, palette);
			palette[1][0] = 0;
			palette[1][1] = 127;
			palette[1][2] = 0;
			fontImages[2][strip] = createImage(data, palette);
			palette[1][0] = -56;
			palette[1][1] = -106;
			palette[1][2] = -106;
			fontImages[1][strip] = createImage(data, palette);
			palette[1][0] = 36;
			palette[1][1] = 36;
			palette[1][2] = 36;
			fontImages[4][strip] = createImage(data, palette);
		}
	}

	/**
	 * 按键处理
	 */
	public final void updateMenu() {
		// Without a pending key there is nothing to do. Most branches clear pendingKey after use
		// so a key acts once; branches that break without clearing leave it for the next call.
		if (super.pendingKey == 0) {
			return;
		}
		// Dispatch on the current screen state id.
		switch (screenState) {
			// Paused (-2): soft-left, fire or 5 resumes the state stored in previousState and
			// clears the key; any other key stays pending.
			case -2:
				if (super.pendingKey != GameView.KEY_SOFT_LEFT && super.pendingKey != GameView.KEY_FIRE && super.pendingKey != 53) {
					break;
				}
				super.key = 0;
				super.pendingKey = 0;
				super.paused = false;
				screenState = previousState;
				break;
			// Boot (0) and loading (14) ignore and drop every key.
			case 0:
			case 14:
				super.pendingKey = 0;
				return;
			// Game-over state 2: soft-left resumes from the save, soft-right returns to the main
			// menu with no page open.
			case 2:
				if (super.pendingKey == GameView.KEY_SOFT_LEFT) {
					continueGame();
					return;
				}
				if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
					setState(6);
					inSubScreen = false;
					return;
				}
				break;
			// Splash states 3 to 5: any key skips to the next one, the same step tick takes when
			// timeLeft runs out.
			case 3:
			case 4:
			case 5:
				if (super.pendingKey != 0) {
					setState(screenState + 1);
					return;
				}
				break;
			case 6:
				// 动画未结束时，按确认键直接跳到终点位置
				if (!inSubScreen && (logoX > 14 || titleX < ScreenView.screenWidth - 14 || titleY < ScreenView.screenHeight >> 1)) {
					// While the title is still sliding in, only confirm keys act; any other key
					// stays pending.
					if (super.pendingKey == 53 || super.pendingKey == GameView.KEY_FIRE || super.pendingKey == GameView.KEY_SOFT_LEFT) {
						logoX = 14;
						titleX = ScreenView.screenWidth - 14;
						titleY = ScreenView.screenHeight >> 1;
						super.pendingKey = 0;
					}
					return;
				}
				// Top level of the main menu: left or 4 and right or 6 change menuItem, and
				// confirm opens or runs the selected item.
				if (!inSubScreen) {
					if (super.pendingKey != GameView.KEY_LEFT && super.pendingKey != 52) {
						if (super.pendingKey != GameView.KEY_RIGHT && super.pendingKey != 54) {
							if (super.pendingKey == GameView.KEY_FIRE || super.pendingKey == 53 || super.pendingKey == GameView.KEY_SOFT_LEFT) {
								// Item 0 opens a confirmation page when a save exists and starts
								// at once when none does. Item 1 resumes the save, and items 2 to
								// 5 open their pages, with item 3 also resetting the text reveal.
								switch (menuItem) {
									case 0:
										if (!noSavedGame) {
											inSubScreen = true;
											break;
										}
										setState(14);
										newGame();
										break;
									case 1:
										setState(14);
										continueGame();
										break;
									case 2:
										inSubScreen = true;
										pageRise = 0;
										break;
									case 3:
										inSubScreen = true;
										pageRise = 0;
										revealed = 0;
										revealEnd = -1;
										break;
									case 4:
										inSubScreen = true;
										pageRise = 0;
										break;
									case 5:
										inSubScreen = true;
										break;
									default:
										break;
								}
							}
						} else {
							// Menu items run 0 to 5 and wrap around. While noSavedGame is true, item 1
							// is skipped in both directions: right from 0 lands on 2, left from 2
							// lands on 0.
							menuItem++;
							if (menuItem > 5) {
								menuItem = 0;
							}
							if (noSavedGame && menuItem == 1) {
								menuItem = 2;
							}
						}
					} else {
						menuItem--;
						if (menuItem < 0) {
							menuItem = 5;
						}
						if (noSavedGame && menuItem == 1) {
							menuItem = 0;
						}
					}
					// Every key on the top-level menu is consumed, including keys it does not use.
					super.pendingKey = 0;
					super.key = 0;
					return;
				}
				// Inside an item's page soft-right always closes it; other keys go to the page of
				// the selected item.
				if (super.pendingKey != GameView.KEY_SOFT_RIGHT) {
					// Options page: down or 8 and up or 2 move the cursor, confirm toggles the
					// option under it.
					if (menuItem == 2) {
						if (super.pendingKey != GameView.KEY_DOWN && super.pendingKey != 56) {
							if (super.pendingKey != GameView.KEY_UP && super.pendingKey != 50) {
								if (super.pendingKey == GameView.KEY_FIRE || super.pendingKey == GameView.KEY_SOFT_LEFT || super.pendingKey == 53) {
									// Only cursor values 0 and 1 exist, clamped below. Each toggle
									// is saved through saveSettings.
									if (cursor == 0) {
										soundOn = !soundOn;
										saveSettings();
									}
									if (cursor == 1) {
										hintsOn = !hintsOn;
										saveSettings();
									}
								}
							} else {
								cursor--;
								if (cursor < 0) {
									cursor = 0;
								}
							}
						} else {
							cursor++;
							if (cursor > 1) {
								cursor = 1;
							}
						}
					} else if (menuItem == 0) {
						// Confirmation page of item 0: confirm starts a new game through the
						// loading state 14.
						if (super.pendingKey == GameView.KEY_SOFT_LEFT || super.pendingKey == GameView.KEY_FIRE || super.pendingKey == 53) {
							setState(14);
							newGame();
						}
					} else if (menuItem == 3) {
						// Text page of item 3: the first confirm completes the reveal, the next
						// one closes the page.
						if (super.pendingKey == GameView.KEY_FIRE || super.pendingKey == 53 || super.pendingKey == GameView.KEY_SOFT_LEFT) {
							if (revealed != revealEnd && revealEnd >= 0) {
								revealed = revealEnd;
							} else {
								revealed = 0;
								revealEnd = -1;
								inSubScreen = false;
							}
						}
					} else if (menuItem == 5) {
						// Exit page: confirm leaves the application through exit.
						if (super.pendingKey == GameView.KEY_SOFT_LEFT || super.pendingKey == GameView.KEY_FIRE || super.pendingKey == 53) {
							exit();
						} else if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
							inSubScreen = false;
						}
					}
				} else {
					inSubScreen = false;
				}
				// Every key reaching this point is consumed, whether the page used it or not.
				super.pendingKey = 0;
				return;
			case 9:
				// State 9 shows text after a level; see the comment below for the key rules.
				if (super.pendingKey != GameView.KEY_FIRE && super.pendingKey != 53 && super.pendingKey != GameView.KEY_SOFT_LEFT) {
					// Confirm moves revealed up to revealEnd while they differ.
					// Confirm when they already match, or soft-right while they still differ,
					// resets both and reopens menu item 4. Any other key is dropped.
					if (super.pendingKey != GameView.KEY_SOFT_RIGHT || revealed == revealEnd || revealEnd < 0) {
						super.pendingKey = 0;
						return;
					}
				} else if (revealed != revealEnd && revealEnd >= 0) {
					revealed = revealEnd;
					super.pendingKey = 0;
					return;
				}
				// Leaving state 9 goes to the main menu with item 4's page open and a fresh
				// reveal.
				revealed = 0;
				revealEnd = -1;
				setState(6);
				menuItem = 4;
				pageRise = 0;
				inSubScreen = true;
				super.pendingKey = 0;
				return;
			case 10:
				// In-game pause menu (10): soft-left leaves to the main menu, soft-right returns
				// to play.
				if (super.pendingKey == GameView.KEY_SOFT_LEFT) {
					setState(6);
					inSubScreen = false;
					return;
				}
				if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
					setState(15);
					return;
				}
				break;
			case 11:
				// Level intro (11): confirm first completes the reveal and then starts play;
				// soft-right skips the text, but only while it is still revealing.
				if (super.pendingKey != GameView.KEY_SOFT_LEFT && super.pendingKey != GameView.KEY_FIRE && super.pendingKey != 53) {
					if (super.pendingKey == GameView.KEY_SOFT_RIGHT && revealed != revealEnd && revealEnd >= 0) {
						revealed = 0;
						revealEnd = -1;
						setState(15);
						// Only modes 2, 3 and 4 set the level timer and mark it as started.
						if (mode > 1 && mode < 5) {
							// A timed level gets 301000 ms, about five minutes, from the moment
							// play starts.
							timeLeft = 301000L;
							timerStarted = true;
						} else {
							timerStarted = false;
						}
					}
				} else if (revealed != revealEnd && revealEnd >= 0) {
					revealed = revealEnd;
				} else {
					revealed = 0;
					revealEnd = -1;
					setState(15);
					if (mode > 1 && mode < 5) {
						timeLeft = 301000L;
						timerStarted = true;
					} else {
						timerStarted = false;
					}
				}
				// Every key is consumed here, including keys that did nothing.
				super.pendingKey = 0;
				return;
			case 12:
				// Sound question (12): confirm turns sound on, loads and plays sound 0; soft-right
				// turns it off. Either answer is saved and leads to splash state 3, and other keys
				// are dropped.
				if (super.pendingKey != 0) {
					if (super.pendingKey != GameView.KEY_SOFT_LEFT && super.pendingKey != GameView.KEY_FIRE && super.pendingKey != 53) {
						if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
							soundOn = false;
							saveSettings();
							setState(3);
						}
					} else {
						loadSound(0);
						playSound(0);
						soundOn = true;
						saveSettings();
						setState(3);
					}
					super.pendingKey = 0;
					super.key = 0;
					return;
				}
				break;
			case 13:
				// Hints question (13): confirm turns hints on and soft-right off; either answer
				// saves and shows the level intro. Other keys stay pending.
				if (super.pendingKey != GameView.KEY_SOFT_LEFT && super.pendingKey != GameView.KEY_FIRE && super.pendingKey != 53) {
					if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
						hintsOn = false;
						setState(11);
						saveSettings();
						return;
					}
					break;
				}
				hintsOn = true;
				setState(11);
				saveSettings();
				return;
			case 15:
				// Play (15) with a hint on screen: confirm completes or closes the text, and
				// closing it lets a waiting script command continue by setting commandStage to 4.
				if (hintShown) {
					// This runs on every call while a hint is shown, even with no key pending.
					// Entry 13 of row 1 is cleared only when entry 0 of that row is 1.
					currentLayer[0][13] = 0;
					// Row 1 is only treated this way when its slot 0 is 1, the same test other
					// methods use for it.
					if (currentLayer[1][0] == 1) {
						currentLayer[1][13] = 0;
					}
					if (super.pendingKey == GameView.KEY_FIRE || super.pendingKey == 53 || super.pendingKey == GameView.KEY_SOFT_LEFT) {
						if (revealed != revealEnd && revealEnd >= 0) {
							revealed = revealEnd;
						} else {
							revealed = 0;
							revealEnd = -1;
							hintShown = false;
							// Stage 4 tells runScriptStep to move past the command that showed
							// this text.
							commandStage = 4;
							// The switch to state 9 happens only when itemFlags[NEXT_LEVEL]
							// is 1. Otherwise commandStage is 4 and the state stays 15.
							if (itemFlags[NEXT_LEVEL] == 1) {
								setState(9);
								timeLeft = 2000L;
							}
						}
						super.pendingKey = 0;
					}
					// Non-confirm keys stay in pendingKey here; only key is
					// cleared.
					super.key = 0;
					return;
				}
				// Without a hint, soft-right opens the pause menu (10); other keys stay pending
				// for updatePlayer.
				if (super.pendingKey == GameView.KEY_SOFT_RIGHT) {
					setState(10);
					return;
				}
				break;
			default:
				break;
		}
	}

  /**
   * Handles the key-driven unit, row 0. It moves the unit by its step size in slot 14, turns
   * action keys into a request in slot 13, keeps the unit off blocked neighbour cells, and
   * re-places it in the grids. It then settles slot 13 into slot 12 and runs per-state effects
   * such as hits and death. Input is skipped while a hint is shown or the unit is in state 6 or 7,
   * but the state handling still runs.
   */
  private void updatePlayer()
  {
    // Local copies of the cell and offset. The move is written back only through updateOccupancy
    // at the end, so any return before that drops this frame's offset change.
    byte col = currentLayer[0][1];
    byte row = currentLayer[0][2];
    byte x = currentLayer[0][3];
    byte y = currentLayer[0][4];
    // States 6 and 7, current or requested, block all input, as does an open hint.
    if (!hintShown && currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7)
    {
      // Kept to detect a turn, which restarts the walk speed ramp in slots 10 and 11.
      byte oldDirection = currentLayer[0][5];
      int moved = 0;
      // Movement: direction keys or 2/8/4/6
      if (super.key != GameView.KEY_UP && super.key != 50)
      {
        // Only one direction applies per frame, tested in the order up, down, left, right.
        if (super.key != GameView.KEY_DOWN && super.key != 56)
        {
          if (super.key != GameView.KEY_LEFT && super.key != 52)
          {
            if (super.key != GameView.KEY_RIGHT && super.key != 54)
            {
              // KEY_TOGGLE flips the status display and ends the frame without moving or changing
              // state.
              if (super.key == GameView.KEY_TOGGLE)
              {
                showStatus = !showStatus;
                super.key = 0;
                return;
              }
            }
            else
            {
              // x may leave the 0..31 range here; updateOccupancy later carries it into the
              // neighbouring cell or clamps it.
              x += currentLayer[0][14];
              // In states 21 and 6 the offset still changes, but the facing stays and the frame
              // does not count as movement.
              if (currentLayer[0][12] != 21 && currentLayer[0][12] != 6)
              {
                currentLayer[0][5] = 3;
                moved = 1;
              }
            }
          }
          else
          {
            x -= currentLayer[0][14];
            if (currentLayer[0][12] != 21 && currentLayer[0][12] != 6)
            {
              currentLayer[0][5] = 2;
              moved = 1;
            }
          }
        }
        else
        {
          y += currentLayer[0][14];
          if (currentLayer[0][12] != 21 && currentLayer[0][12] != 6)
          {
            currentLayer[0][5] = 1;
            moved = 1;
          }
        }
      }
      else
      {
        y -= currentLayer[0][14];
        if (currentLayer[0][12] != 21 && currentLayer[0][12] != 6)
        {
          currentLayer[0][5] = 0;
          moved = 1;
        }
      }
      boolean movedThisFrame;
      // A counted move refreshes animations, resets the speed ramp on a turn, collects a pickup
      // and checks triggers near the cell centre.
      if (moved != 0)
      {
        // Runs before the turn check so the new facing in slot 5 already picks the walking
        // animation.
        updateActorStates();
        if (oldDirection != currentLayer[0][5])
        {
          // A turn restarts the speed ramp: counter 11 goes to 0 and stage 10 to 1, the step-2
          // stage.
          currentLayer[0][11] = 0;
          currentLayer[0][10] = 1;
        }
        // Collect pickups lying on the player's tile
        if (mode == 3)
        {
          // The pickup test uses the cell stored in slots 1 and 2, which is the cell before this
          // frame's move is applied.
          if (itemFlags[DVD] == 1 && pickupMap[currentLayer[0][2]][currentLayer[0][1]] == 1)
          {
            dvdCount++;
            playSound(8);
            pickupMap[currentLayer[0][2]][currentLayer[0][1]] = 0;
            // Example: with dvdTarget 9, the ninth pickup sets DVD_HOLDER and the count starts
            // again at 0.
            if (dvdCount >= dvdTarget)
            {
              itemFlags[DVD_HOLDER] = 1;
              dvdCount = 0;
            }
          }
        }
        else if (mode == 4 && itemFlags[FLOPPY] == 1 && pickupMap[currentLayer[0][2]][currentLayer[0][1]] == 2)
        {
          floppyCount++;
          playSound(8);
          pickupMap[currentLayer[0][2]][currentLayer[0][1]] = 0;
          if (floppyCount >= floppyTarget)
          {
            itemFlags[FLOPPY_HOLDER] = 1;
            floppyCount = 0;
          }
        }
        // Triggers and hints are checked only near the cell centre, with an offset from 12 to 20
        // on either axis.
        if (Math.abs(currentLayer[0][3] - 16) < 5 || Math.abs(currentLayer[0][4] - 16) < 5)
        {
          checkObjectives();
        }
        movedThisFrame = true;
      }
      else
      {
        // scrollCount is armed only on the first still frame after movement.
        if (wasMoving)
        {
          scrollCount = 8;
        }
        // Standing still: a frame without a counted move.
        movedThisFrame = false;
      }
      // Holds this frame's result for the next call and for updateScrollStep.
      wasMoving = movedThisFrame;
      // Second pass over the key picks the request in slot 13. A direction requests 1, fire or 5
      // requests 5, 0 requests 4, and no key returns to 0 once any state-4 animation has ended.
      // States 6, 7 and 21 are never overridden here.
      if (super.key != GameView.KEY_UP && super.key != 50 && super.key != GameView.KEY_DOWN && super.key != 56)
      {
        if (super.key != GameView.KEY_LEFT && super.key != 52 && super.key != GameView.KEY_RIGHT && super.key != 54)
        {
          if (super.key != GameView.KEY_FIRE && super.key != 53)
          {
            // Key 0 requests 4 only while power is not drained and cool-down slot 21 is 0;
            // otherwise it forces 0.
            if (super.key == 48)
            {
              if (currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7
                  && currentLayer[0][13] != 21 && currentLayer[0][12] != 21)
              {
                if (powerDrained == 0 && currentLayer[0][21] == 0)
                {
                  currentLayer[0][13] = 4;
                }
                else
                {
                  currentLayer[0][13] = 0;
                }
              }
            }
            else if ((currentLayer[0][12] != 4
                || currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] >= currentLayer[0][8])
                && currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7
                && currentLayer[0][13] != 21 && currentLayer[0][12] != 21)
            {
              // No key: back to 0. A state-4 animation is allowed to reach its last frame and
              // delay tick first.
              currentLayer[0][13] = 0;
            }
          }
          else if (currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7
              && currentLayer[0][13] != 21 && currentLayer[0][12] != 21)
          {
            // Fire or 5 requests 5 only while cool-down slot 21 is 0; otherwise it forces 0.
            if (currentLayer[0][21] == 0)
            {
              currentLayer[0][13] = 5;
            }
            else
            {
              currentLayer[0][13] = 0;
            }
          }
        }
        else if (currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 21
            && currentLayer[0][12] != 21)
        {
          // Left or right requests walking (1).
          currentLayer[0][13] = 1;
        }
      }
      else
      {
        // If an interaction succeeds, this call ends here, so the clamp and updateOccupancy are skipped.
        if (currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7 && tryLeaveStage())
        {
          return;
        }
        // Up or down that did not change stage requests walking (1).
        if (currentLayer[0][12] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 6 && currentLayer[0][13] != 7 && currentLayer[0][13] != 21
            && currentLayer[0][12] != 21)
        {
          currentLayer[0][13] = 1;
        }
      }
      // Keep the player off solid neighbouring tiles
      if (row + 1 < 23 && levelMap[row + 1][col] >= heightLimit && y > 24)
      {
        // Offsets 8 and 24 keep the unit a quarter cell away from a blocked neighbour; 23 and 16
        // are the map's row and column counts.
        y = 24;
      }
      if (row - 1 >= 0 && levelMap[row - 1][col] >= heightLimit && y < 8)
      {
        y = 8;
      }
      if (col + 1 < 16 && levelMap[row][col + 1] >= heightLimit && x > 24)
      {
        x = 24;
      }
      if (col - 1 >= 0 && levelMap[row][col - 1] >= heightLimit && x < 8)
      {
        x = 8;
      }
      // In states 4, 5, 6, 7 and 21 the unit is not re-placed, so the offset changes made above
      // are dropped and it stays where it is.
      if (currentLayer[0][12] != 4 && currentLayer[0][12] != 5 && currentLayer[0][12] != 6 && currentLayer[0][12] != 7 && currentLayer[0][13] != 6
          && currentLayer[0][13] != 7 && currentLayer[0][12] != 21 && currentLayer[0][13] != 21)
      {
        updateOccupancy((byte)0, col, row, x, y, true);
      }
    }
    // Apply the requested state (index 13) to the current state (index 12)
    switch (currentLayer[0][13])
    {
    // Walking returns to 0 only once the walk animation is within two frames of its end.
    case 0:
      if (currentLayer[0][12] == 1 && currentLayer[0][13] == 0 && currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 3)
      {
        currentLayer[0][12] = currentLayer[0][13];
      }
      break;
    // Walking, 2 and recoil 21 take effect at once.
    case 1:
    case 2:
    case 21:
      currentLayer[0][12] = currentLayer[0][13];
      break;
    // A new state 4 starts from frame 0 unless state 5 is playing, in which case it waits for 5's
    // last frame. States 6, 7 and 11 refuse it, and 4 does not restart itself.
    case 4:
      if (currentLayer[0][12] != 7 && currentLayer[0][12] != 6 && currentLayer[0][12] != 11)
      {
        if (currentLayer[0][12] == 5)
        {
          if (currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == currentLayer[0][8])
          {
            currentLayer[0][12] = currentLayer[0][13];
          }
        }
        else if (currentLayer[0][12] != 4)
        {
          currentLayer[0][12] = currentLayer[0][13];
          currentLayer[0][7] = 0;
          currentLayer[0][9] = 0;
        }
      }
      break;
    // Mirror of the state-4 rule: state 5 waits for a playing 4 to end, or starts from frame 0.
    case 5:
      if (currentLayer[0][12] != 7 && currentLayer[0][12] != 6 && currentLayer[0][12] != 11)
      {
        if (currentLayer[0][12] == 4)
        {
          if (currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == currentLayer[0][8])
          {
            currentLayer[0][12] = currentLayer[0][13];
          }
        }
        else if (currentLayer[0][12] != 5)
        {
          currentLayer[0][12] = currentLayer[0][13];
          currentLayer[0][7] = 0;
          currentLayer[0][9] = 0;
        }
      }
      break;
    // Request 6 overrides anything except 6 and 7.
    case 6:
      if (currentLayer[0][12] != 6 && currentLayer[0][12] != 7)
      {
        currentLayer[0][12] = currentLayer[0][13];
      }
      break;
    default:
      break;
    }
    // Acts on the current state. Only a break reaches resetUnitState. Every return skips it, so
    // state 7 never finishes.
    switch (currentLayer[0][12])
    {
    case 4:
      // The hit lands on the third-to-last frame, once the hold counter [9] equals [8]. For sprite
      // 0 it costs 7 power, floored at 0: 10 becomes 3 and 5 becomes 0. The return skips
      // resetUnitState and leaves animation 5 to play out.
      if (currentLayer[0][7] == super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 3 && currentLayer[0][9] == currentLayer[0][8])
      {
        if (currentLayer[0][0] == 0)
        {
          playSound(6);
          power = power <= 7 ? (byte)0 : (byte)(power - 7);
          attack((byte)0, (byte)5);
          return;
        }
        playSound(7);
        attack((byte)0, (byte)5);
        return;
      }
      // Once the state-4 animation ends, the break falls through to resetUnitState.
      if (currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == currentLayer[0][8])
      {
        break;
      }
      return;
    // State 5 hits once on its last frame while delay counter 9 is 0, with power 3, and then
    // resets the unit.
    case 5:
      if (currentLayer[0][7] == super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == 0)
      {
        playSound(7);
        attack((byte)0, (byte)3);
        break;
      }
      return;
    // When the state-6 animation finishes, the unit becomes 7 and the game-over state 2 starts
    // with sound 2 played twice; later calls stay in 7.
    case 6:
      if (currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == currentLayer[0][8])
      {
        currentLayer[0][12] = 7;
        currentLayer[0][13] = 7;
        setState(2);
        playSound(2, 2);
        return;
      }
      return;
    case 7:
      return;
    // Recoil 21 resets when its animation finishes.
    case 21:
      if (currentLayer[0][7] >= super.animations[currentLayer[0][0]][currentLayer[0][6]].length - 1 && currentLayer[0][9] == currentLayer[0][8])
      {
        break;
      }
      return;
    default:
      return;
    }
    // Reached only from finished states 4, 5 and 21. For types 0 and 1 resetUnitState sets
    // cool-down 21 to 1.
    resetUnitState((byte)0);
  }

  /**
   * Starts a fresh run at level 1 stage 0: resets power and flags, then loads the level and asks
   * about hints or shows the intro.
   */
  private void newGame()
  {
    // Full power and no drain, the same start values continueGame uses.
    power = 40;
    powerDrained = 0;
    itemFlags[LEVEL_TWO_ITEM] = 0;
    itemFlags[EXTRA_ITEM] = 0;
    itemFlags[DVD] = 0;
    itemFlags[DVD_HOLDER] = 0;
    itemFlags[FLOPPY] = 0;
    itemFlags[FLOPPY_HOLDER] = 0;
    itemFlags[SERUM] = 0;
    itemFlags[NEXT_LEVEL] = 0;
    // -1 makes loadLevel reload script, dialog, map and entities even if level 1 was loaded
    // before.
    loadedLevel = -1;
    mode = 1;
    mapIndex = 0;
    phase = 0;
    showStatus = true;
    resetProgress();
    loadLevel(mode);
    // dialogueSeen exists only when hintsOn was set in loadResources, so it is touched
    // only under the same flag.
    if (hintsOn)
    {
      // With hints on, the hints question (13) comes first and then leads to the intro; otherwise
      // the intro (11) shows directly.
      setState(13);
      for (int index = 0; index < dialogueSeen.length; index++)
      {
        dialogueSeen[index] = false;
      }
      return;
    }
    setState(11);
  }

  /**
   * Record 1 holds four bytes: loadedLevel, mode, mapIndex, phase. Opening with create set
   * to true turns a missing store into an empty one, which returns false. Any exception returns
   * false, and fields already read keep their new values.
   */
  private boolean loadSavedGame()
  {
    try
    {
      RecordStore store;
      // "soap_rms" is the save store; getNumRecords of 0 means no save yet.
      if ((store = RecordStore.openRecordStore("soap_rms", true)).getNumRecords() <= 0)
      {
        store.closeRecordStore();
        return false;
      }
      // The stream wraps the buffer before getRecord fills it; it reads the array when readByte is
      // called, so the order is harmless.
      byte[] data = new byte[store.getRecordSize(1)];
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(stream);
      store.getRecord(1, data, 0);
      // Fields are read straight into the model, so an exception after the first read leaves a mix
      // of old and saved values.
      loadedLevel = dataStream.readByte();
      mode = dataStream.readByte();
      mapIndex = dataStream.readByte();
      phase = dataStream.readByte();
      dataStream.close();
      stream.close();
      store.closeRecordStore();
      return true;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Resumes the saved level: resets power, counters and flags, reads the save, reloads the level
   * and its stage, grants the level's starting item and timer, and shows the intro.
   */
  private void continueGame()
  {
    power = 40;
    powerDrained = 0;
    // A new 21-entry array replaces counters.
    counters = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    eventCounter = 0;
    floppyCount = 0;
    dvdCount = 0;
    // The old stage arrays are dropped before the level is rebuilt.
    currentLayer = null;
    levelMap = null;
    pickupMap = null;
    itemFlags[LEVEL_TWO_ITEM] = 0;
    itemFlags[EXTRA_ITEM] = 0;
    itemFlags[DVD] = 0;
    itemFlags[DVD_HOLDER] = 0;
    itemFlags[FLOPPY] = 0;
    itemFlags[FLOPPY_HOLDER] = 0;
    itemFlags[SERUM] = 0;
    itemFlags[NEXT_LEVEL] = 0;
    showStatus = true;
    // The result is ignored. With no save, mode keeps its current value.
    loadSavedGame();
    // Set after the load so that loadLevel reloads assets even for the saved level. The saved
    // phase is overridden.
    loadedLevel = -1;
    phase = -100;
    // Rebuilds the level. loadLevel reads the map for mapIndex, so the saved stage is used for the
    // map even before loadStage runs.
    loadLevel(mode);
    // A second entity read replaces entityLayers. loadStage below copies the player's row, and in
    // level 1 row 1, from the old currentLayer into the new stage, except in level 4 where keep
    // leaves the new row in place.
    loadEntityMap(mode);
    switch (mode)
    {
    // Level 4 always resumes at stage 5, whatever stage was saved.
    case 4:
      mapIndex = 5;
      break;
    default:
      break;
    }
    loadStage(mapIndex, true);
    // Each timed level grants its carried item flag and restarts the timer at 301000 ms.
    if (mode == 2)
    {
      itemFlags[LEVEL_TWO_ITEM] = 1;
      timeLeft = 301000L;
    }
    if (mode == 3)
    {
      itemFlags[DVD] = 1;
      timeLeft = 301000L;
    }
    if (mode == 4)
    {
      itemFlags[FLOPPY] = 1;
      timeLeft = 301000L;
    }
    setState(11);
    // Hints seen in an earlier run can show again after a resume.
    if (hintsOn)
    {
      for (int index = 0; index < dialogueSeen.length; index++)
      {
        dialogueSeen[index] = false;
      }
    }
  }

  /**
   * Switches to level newLevel. Assets are reloaded only if it differs from loadedLevel, while the
   * timer set-up for levels 2 to 4 runs on every call.
   */
  private void loadLevel(byte newLevel)
  {
    needsRedraw = true;
    needsLayout = true;
    this.mode = newLevel;
    if (this.mode != loadedLevel)
    {
      // For example level 3 reads /res/S3.sct.
      loadScript(new StringBuffer().append("/res/S").append(newLevel).append(".sct").toString());
      loadDialog(newLevel);
      // The map comes from mapIndex, so the caller sets mapIndex for the new level before this
      // call.
      loadMap(false, (byte)0);
      loadEntityMap(newLevel);
      // currentLayer is set before loadStage, which copies its row 0 into the stage it opens.
      currentLayer = entityLayers[mapIndex];
      // Recorded before loadStage, so a later call for the same level skips the reload.
      loadedLevel = this.mode;
      switch (newLevel)
      {
      // Level 4 always enters at section 5.
      case 4:
        mapIndex = 5;
        break;
      default:
        break;
      }
      loadStage(mapIndex, true);
    }
    // Only levels 2 to 4 run the timer. Each load restarts it and clears timerStarted.
    if (newLevel > 1 && newLevel < 5)
    {
      timeLeft = 301000L;
      timerStarted = false;
      // The digit images are loaded into sprite set 7 for the timer.
      spriteImages[7] = loadImages("/numbers.cpf");
    }
    needsRedraw = true;
    needsLayout = true;
  }

  /**
   * Advances the load progress and repaints the loading screen between loading steps; Thread.yield
   * lets other threads run first.
   */
  private void refreshLoading()
  {
    super.loadProgress++;
    Thread.yield();
    view.prepareFrame();
    ((Canvas)view).repaint();
  }

  /**
   * Fills fixed slots of imageSets. Slot 5 reuses the images already in slots 1, 2 and 11, so
   * those load first. Any failure stops loading at that point and is only printed.
   */
  private void loadImages()
  {
    try
    {
      imageSets[1] = new Image[1];
      imageSets[1][0] = Image.createImage("/tool.png");
      imageSets[2] = new Image[1];
      imageSets[2][0] = Image.createImage("/serum.png");
      imageSets[11] = new Image[1];
      imageSets[11][0] = Image.createImage("/passenger.png");
      imageSets[4] = loadImages("/hit.cpf");
      refreshLoading();
      // Slot 5 is an eight-image set built from single pictures and from the images of slots 1, 2
      // and 11.
      imageSets[5] = new Image[8];
      imageSets[5][0] = Image.createImage("/flynn_avatar.png");
      imageSets[5][1] = Image.createImage("/jones_avatar.png");
      imageSets[5][2] = Image.createImage("/taser_icon.png");
      imageSets[5][3] = imageSets[1][0];
      imageSets[5][4] = imageSets[2][0];
      imageSets[5][5] = Image.createImage("/game_over.png");
      imageSets[5][6] = Image.createImage("/stomp_fx.png");
      imageSets[5][7] = imageSets[11][0];
      refreshLoading();
      imageSets[6] = loadImages("/spit.cpf");
      imageSets[9] = loadImages("/chop.cpf");
      imageSets[8] = loadImages("/place.cpf");
      imageSets[3] = loadImages("/numbers.cpf");
      refreshLoading();
      imageSets[7] = new Image[1];
      imageSets[7][0] = Image.createImage("/exc.png");
      refreshLoading();
      return;
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return;
    }
  }

  private void loadSprites()
  {
    // Per-sprite byte lists handed to loadSprite; their meaning is defined by loadSprite.
    byte[] flynnFrames = { 2, 5, 8, 11, 14, 18, 21, 24, 27, 30 };
    loadSprite(0, "/flynn.cpf", "/flynn.spr", null, flynnFrames, false);
    System.out.println("Flynn loaded");
    // Sprite 1 shares sprite 0's images, data and layouts.
    spriteImages[1] = spriteImages[0];
    spriteData[1] = spriteData[0];
    spriteLayouts[1] = spriteLayouts[0];
    refreshLoading();
    // Sprite 1 shares sprite 0's images and uses its second set of 16 animations
    super.animations[1] = new byte[16][];
    // Animations 16 to 31 of sprite 0 become animations 0 to 15 of sprite 1.
    System.arraycopy(super.animations[0], 16, super.animations[1], 0, 16);
    byte[] snakeFrames = { 2, 5, 8, 11, 14, 15 };
    loadSprite(2, "/snake.cpf", "/snake.spr", null, snakeFrames, false);
    System.out.println("Snake Loaded");
    refreshLoading();
    loadSprite(3, "/snakeb.cpf", "/snakeb.spr", null, snakeFrames, false);
    refreshLoading();
    byte[] npcFrames = new byte[0];
    loadSprite(4, "/NPC.cpf", "/NPC.spr", null, npcFrames, false);
    System.out.println("NPC Loaded");
    refreshLoading();
    loadSpriteSheet(5, "/Kong.cpf", "/Kong.spr");
    refreshLoading();
    byte[] hiddenFrames = { 0, 1, 2, 3, 4, 5, 6 };
    loadSprite(6, "/hidden.cpf", "/hidden.spr", null, hiddenFrames, false);
    System.out.println("Hidden Loaded");
    refreshLoading();
  }

  /**
   * Loads everything play needs: images, sprites, the system dialog, the offscreen buffer sized
   * from the screen, and the tutorial hints when hints are on. refreshLoading repaints progress
   * between the steps.
   */
  private void loadResources()
  {
    loading = true;
    refreshLoading();
    loadImages();
    loadSprites();
    loadDialog(6);
    // Buffer sizes are the screen plus 32 pixels across and 64 down.
    viewLeft = ScreenView.screenWidth - 36;
    bufferWidth = ScreenView.screenWidth + 32;
    bufferHeight = ScreenView.screenHeight + 64;
    bufferImage = Image.createImage(bufferWidth, bufferHeight);
    ScreenView.offscreenGraphics = bufferImage.getGraphics();
    readStringTable("/res/S6.dlg");
    if (hintsOn)
    {
      // tutorialHints and dialogueSeen are built only here and only with hints on; newGame,
      // continueGame and tick touch dialogueSeen only under the same flag.
      tutorialHints = readStringTable("/res/tt1.dlg");
      dialogueSeen = new boolean[tutorialHints.length];
      for (int index = 0; index < dialogueSeen.length; index++)
      {
        dialogueSeen[index] = false;
      }
    }
    refreshLoading();
    loading = false;
  }

  /**
   * Drops all level and image data, then allocates fresh empty image arrays and calls resetImages,
   * so the model can be loaded again.
   */
  public final void release()
  {
    super.release();
    bufferImage = null;
    images = null;
    // imageSets may already be null, and the exception that raises is caught and ignored.
    try
    {
      imageSets[10] = null;
    }
    catch (Exception ignored) {}
    imageSets = null;
    scriptCommands = null;
    scriptStates = null;
    eventScripts = null;
    hasTriggers = null;
    hasConditions = null;
    objectiveTriggers = null;
    conditions = null;
    counters = null;
    occupancy = null;
    mapCollision = null;
    currentLayer = null;
    pickupMap = null;
    entityLayers = null;
    stagePickups = null;
    super.loadProgress = 0;
    levelMap = null;
    System.gc();
    // Fresh arrays sized from the base model's counts replace the ones cleared above.
    images = new Image[super.imageCount];
    imageSets = new Image[super.imageSetCount][];
    resetImages();
    loading = false;
  }

    /**
     * stage indexes entityLayers and stagePickups, so it must be 0..5. timerHeld stays true for the
     * whole call and is not reset if anything in it throws.
     */
    private void loadStage(byte stage, boolean keep) {
        timerHeld = true;
        // Stage 0 uses tile set 0, stages 1 to 3 tile set 1, stages 4 and 5 tile set 2.
        loadTileImages(stage <= 0 ? (byte) 0 : stage <= 3 ? (byte) 1 : (byte) 2);
        // loadMap reads mapIndex, so callers move mapIndex to the new stage before calling this.
        loadMap(false, (byte) 0);

        // The player's row from the previous stage replaces this stage's row 0, carrying position,
        // health and state across. In level 4 with keep true the stage keeps its own row.
        if (this.mode != 4 || !keep) {
            entityLayers[stage][0] = currentLayer[0];
        }

        // In level 1 row 1 is carried along too while its slot 0 is 1.
        if ((this.mode == 1) && (currentLayer[1][0] == 1)) {
            entityLayers[stage][1] = currentLayer[1];
        }

        currentLayer = entityLayers[stage];

        // Pickups already collected stay cleared, because each stage keeps its own grid.
        pickupMap = stagePickups[stage];

        // an entity standing at one edge is moved to the opposite edge
        if (currentLayer[0][2] <= 2
                && (currentLayer[0][1] == 4 || currentLayer[0][1] == 5
                || currentLayer[0][1] == 11 || currentLayer[0][1] == 10)) {

            // At a top opening (row 2 or less, columns 4, 5, 10 or 11) the player arrives at row
            // 22, offset 0. In level 1 row 1 arrives beside it: one column right from column 4 or
            // 10, one left from 5 or 11, centred at offset 16.
            if (this.mode == 1) {
                currentLayer[0][2] = 22;
                currentLayer[0][4] = 0;

                currentLayer[1][2] = 22;
                currentLayer[1][4] = 0;

                if (currentLayer[0][1] == 4 || currentLayer[0][1] == 10) {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] + 1);
                    currentLayer[1][3] = 16;
                } else {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] - 1);
                    currentLayer[1][3] = 16;
                }
            } else {
                currentLayer[0][2] = 22;
                currentLayer[0][4] = 0;
            }

        } else if (currentLayer[0][2] >= 22
                && (currentLayer[0][1] == 4 || currentLayer[0][1] == 5
                || currentLayer[0][1] == 11 || currentLayer[0][1] == 10)) {

            // The high edge ([2] >= 22) sends slot 0 to 3 and slot 1 to 1 in mode 1, or slot 0
            // alone to 1 otherwise. [4] becomes lastOffset instead of 0.
            if (this.mode == 1) {
                currentLayer[0][2] = 3;
                currentLayer[0][4] = lastOffset;

                currentLayer[1][2] = 1;
                currentLayer[1][4] = lastOffset;

                if (currentLayer[0][1] == 4 || currentLayer[0][1] == 10) {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] + 1);
                    currentLayer[1][3] = 16;
                } else {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] - 1);
                    currentLayer[1][3] = 16;
                }
            } else {
                currentLayer[0][2] = 1;
                currentLayer[0][4] = lastOffset;
            }
        }

        // Both grids start empty; units mark their cells again as they update.
        occupancy = new byte[23][16];

        mapCollision = new byte[23][16];

        // The marker cells are set only for stage 5 of level 5.
        if (stage == 5) {
            if (this.mode == 5) {
                occupancy[3][2] = blockMarker;
                occupancy[4][2] = blockMarker;
                occupancy[5][2] = blockMarker;
                occupancy[6][2] = blockMarker;
                occupancy[7][2] = blockMarker;
                occupancy[8][2] = blockMarker;
                occupancy[9][2] = blockMarker;
                occupancy[8][1] = blockMarker;
                occupancy[8][1] = blockMarker;
                occupancy[3][3] = blockMarker;
                occupancy[4][3] = blockMarker;
                occupancy[4][3] = blockMarker;
                occupancy[3][4] = blockMarker;
                occupancy[4][4] = blockMarker;
            }
        }

        // The view jumps straight to the player's cell without scrolling.
        viewCol = currentLayer[0][1];
        viewRow = currentLayer[0][2];
        needsRedraw = true;
        needsLayout = true;
        plane.onStageLoaded();
        // Time spent loading is not charged to the level timer.
        lastTickTime = System.currentTimeMillis();

        // Released only when the whole load succeeds.
        timerHeld = false;
    }

    /**
     * tileSet is a tile-set group from 0 to 2, not a stage number. Any other value leaves
     * imageSets[10] null, because it is cleared first.
     */
    private void loadTileImages(byte tileSet) {
        imageSets[10] = null;

        switch (tileSet) {
            // Set 0 is T1 as loaded.
            case 0:
                imageSets[10] = loadImages("/T1");
                break;
            case 1:
                imageSets[10] = loadImages("/T1");
                // Set 1 is T2's images 0 to 6, T1's 8 to 13 at the same positions, and T2's 8 and
                // 9 at 14 and 15; slot 7 stays null.
                javax.microedition.lcdui.Image[] t2 = loadImages("/T2");
                javax.microedition.lcdui.Image[] combined = new javax.microedition.lcdui.Image[16];
                System.arraycopy(t2, 0, combined, 0, 7);
                System.arraycopy(imageSets[10], 8, combined, 8, 6);
                combined[14] = t2[8];
                combined[15] = t2[9];
                imageSets[10] = combined;
                break;
            case 2: {
                imageSets[10] = loadImages("/T1");
                javax.microedition.lcdui.Image[] combined3 = new javax.microedition.lcdui.Image[20];
                // T1's tail must be copied before the next line overwrites imageSets[10] with T3.
                // Set 2 is T3's 0..13 followed by T1's 8..13 at 14..19.
                System.arraycopy(imageSets[10], 8, combined3, 14, 6);
                imageSets[10] = loadImages("/T3");
                System.arraycopy(imageSets[10], 0, combined3, 0, 14);
                imageSets[10] = combined3;
                break;
            }
        }
    }

    /**
     * Fills entityLayers and stagePickups for one level and then applies the level's random
     * placements. Any exception is only printed and leaves both arrays partly filled with the
     * stream open.
     */
    private void loadEntityMap(int levelNum) {
        try {
            // For example level 2 reads /res/entitymap2.ent.
            InputStream is = getClass().getResourceAsStream(new StringBuffer("/res/entitymap").append(levelNum).append(".ent").toString());
            DataInputStream dis = new DataInputStream(is);

            // There are always six layers. stagePickups starts all zero, which is what levels without
            // placements keep.
            entityLayers = new byte[6][][];
            stagePickups = new byte[6][23][16];

            // Each of the six layers starts with a unit count byte, followed by ten bytes per
            // unit.
            for (int layerIdx = 0; layerIdx <= 5; layerIdx++) {
                byte entityCount = dis.readByte();
                entityLayers[layerIdx] = new byte[entityCount][];

                for (int j = 0; j < entityCount; j++) {
                    // The file supplies type, cell, current and requested state, slots 15 to 17,
                    // health in 20, and 23. Everything else starts fixed: offset 16, 16 (the cell
                    // centre), frame delay 4 in slot 8, and step 2 in slot 14.
                    byte[] entity = new byte[]{
                            dis.readByte(),        // [0]
                            dis.readByte(),        // [1]
                            dis.readByte(),        // [2]
                            16,                    // [3]
                            16,                    // [4]
                            0,                     // [5]  filled below
                            0,                     // [6]  filled below for kind 4
                            0,                     // [7]  filled below
                            4,                     // [8]
                            0,                     // [9]  filled below
                            0,                     // [10]
                            0,                     // [11]
                            dis.readByte(),        // [12]
                            dis.readByte(),        // [13]
                            2,                     // [14]
                            dis.readByte(),        // [15]
                            dis.readByte(),        // [16]
                            dis.readByte(),        // [17]
                            0,                     // [18]
                            0,                     // [19]
                            dis.readByte(),        // [20]
                            0,                     // [21]
                            0,                     // [22]
                            dis.readByte(),        // [23]
                            0,                     // [24]
                            0,                     // [25]
                            0                      // [26]
                    };

                    // index 6: random animation for kind 4
                    if (entity[0] == 4) {
                        entity[6] = (byte)(Math.abs(random.nextInt()) % super.animations[entity[0]].length);
                    }

                    // index 7: random index into the entity's frame list
                    entity[7] = (byte)(Math.abs(random.nextInt()) % super.animations[entity[0]][entity[6]].length);

                    // index 9: random value below entity[8]
                    entity[9] = (byte)(Math.abs(random.nextInt()) % entity[8]);

                    // index 5: 1 for kind 5, otherwise random 0..3
                    entity[5] = (byte)(entity[0] == 5 ? 1 : (Math.abs(random.nextInt()) % 4));

                    // Kind 5 always faces 1; other units start with a random facing, frame and
                    // delay counter, so units of one kind do not animate in step.
                    entityLayers[layerIdx][j] = entity;
                }
            }

            // level-specific random placements
            switch (levelNum) {
                case 2: {
                    // Each layer's placements run after loadMap(true, layer) and before the next
                    // such call. The levelMap checks read the map as that call left it.
                    loadMap(true, (byte) 0);
                    boolean placed = false;
                    int col1 = 0;
                    while (!placed) {
                        // Columns 4 to 11 are tried at random until one is below heightLimit and
                        // free; the loop only ends once such a column turns up in that row.
                        col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            // Unit 8 gets slot 17 = 1 and slot 15 = 9. attack sends a hit on a
                            // type-4 unit with slot 17 = 1 to the unit in its slot 15. Unit 9 is
                            // put on the same cell with goal cell equal to its own, patrol value
                            // 2, and states 8.
                            placeEntity(8, 0, col1, 6, 1, 9);
                            placeUnit(9, 0, col1, 6, col1, 6, 2, 1);
                        }
                    }
                    placed = false;
                    int col2 = 0;
                    while (!placed) {
                        col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[12][col2] < heightLimit && isCellFree(0, col2, 12)) {
                            placed = true;
                            placeEntity(10, 0, col2, 12, 1, 11);
                            placeUnit(11, 0, col2, 12, col2, 12, 2, 1);
                        }
                    }
                    // Spreads pieces into the open four-way neighbours of both placed cells, on
                    // the same layer.
                    fillRegion((byte) 0, col1, 6);
                    fillRegion((byte) 0, col2, 12);
                    // Layer 1's map is loaded before its placements are checked.
                    loadMap(true, (byte) 1);
                    placed = false;
                    int col3 = 0;
                    while (!placed) {
                        col3 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[4][col3] < heightLimit && isCellFree(1, col3, 4)) {
                            placed = true;
                            placeEntity(9, 1, col3, 4, 1, 10);
                            placeUnit(10, 1, col3, 4, col3, 4, 2, 1);
                        }
                    }
                    placed = false;
                    int col4 = 0;
                    while (!placed) {
                        col4 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[16][col4] < heightLimit && isCellFree(1, col4, 16)) {
                            placed = true;
                            placeEntity(11, 1, col4, 16, 1, 12);
                            placeUnit(12, 1, col4, 16, col4, 16, 2, 1);
                        }
                    }
                    fillRegion((byte) 1, col3, 4);
                    fillRegion((byte) 1, col4, 16);
                    loadMap(true, (byte) 2);
                    placed = false;
                    int col5 = 0;
                    while (!placed) {
                        col5 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col5] < heightLimit && isCellFree(2, col5, 6)) {
                            placed = true;
                            placeEntity(10, 2, col5, 6, 1, 11);
                            placeUnit(11, 2, col5, 6, col5, 6, 2, 1);
                        }
                    }
                    placed = false;
                    int col6 = 0;
                    while (!placed) {
                        col6 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[18][col6] < heightLimit && isCellFree(2, col6, 18)) {
                            placed = true;
                            placeEntity(12, 2, col6, 18, 1, 13);
                            placeUnit(13, 2, col6, 18, col6, 18, 2, 1);
                        }
                    }
                    fillRegion((byte) 2, col5, 6);
                    fillRegion((byte) 2, col6, 18);
                    loadMap(true, (byte) 3);
                    placed = false;
                    int col7 = 0;
                    while (!placed) {
                        col7 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[4][col7] < heightLimit && isCellFree(3, col7, 4)) {
                            placed = true;
                            placeEntity(11, 3, col7, 4, 1, 12);
                            placeUnit(12, 3, col7, 4, col7, 4, 2, 1);
                        }
                    }
                    placed = false;
                    int col8 = 0;
                    while (!placed) {
                        col8 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[20][col8] < heightLimit && isCellFree(3, col8, 20)) {
                            placed = true;
                            placeEntity(13, 3, col8, 20, 1, 14);
                            placeUnit(14, 3, col8, 20, col8, 20, 2, 1);
                        }
                    }
                    fillRegion((byte) 3, col7, 4);
                    fillRegion((byte) 3, col8, 20);
                    loadMap(true, (byte) 4);
                    placed = false;
                    int col9 = 0;
                    while (!placed) {
                        col9 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[18][col9] < heightLimit && isCellFree(4, col9, 18)) {
                            placed = true;
                            placeEntity(5, 4, col9, 18, 1, 6);
                            placeUnit(6, 4, col9, 18, col9, 18, 2, 1);
                        }
                    }
                    fillRegion((byte) 4, col9, 18);
                    // Layer 5 gets no placements in this level, only the final loadMap(false,
                    // 5).
                    loadMap(false, (byte) 5);
                    dis.close();
                    return;
                }

                // This level makes no loadMap calls between layers. Every check reads the same
                // levelMap, and placed cells are marked with 1 in stagePickups[layer][row][col].
                case 3: {
                    // Level 3 places pickups on fixed rows; each chosen cell gets both a
                    // stagePickups mark and a unit moved onto it.
                    boolean placed = false;
                    while (!placed) {
                        int col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            stagePickups[0][6][col1] = 1;
                            moveEntity(6, 0, col1, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[10][col2] < heightLimit && isCellFree(0, col2, 10)) {
                            placed = true;
                            stagePickups[0][10][col2] = 1;
                            moveEntity(7, 0, col2, 10);
                        }
                    }
                    // These units get random columns 1 to 14 with no free-cell test, and their
                    // slot 17 is cleared.
                    placeEntity(9, 1, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    placeEntity(10, 1, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    placeEntity(11, 1, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        // From layer 1 on, random columns span 1 to 14 instead of 4 to 11.
                        int col3 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col3] < heightLimit && isCellFree(1, col3, 6)) {
                            placed = true;
                            stagePickups[1][6][col3] = 1;
                            moveEntity(12, 1, col3, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col4 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[14][col4] < heightLimit && isCellFree(1, col4, 14)) {
                            placed = true;
                            stagePickups[1][14][col4] = 1;
                            moveEntity(13, 1, col4, 14);
                        }
                    }
                    placeEntity(6, 2, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    placeEntity(7, 2, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    placeEntity(8, 2, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col5 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[10][col5] < heightLimit && isCellFree(2, col5, 10)) {
                            placed = true;
                            stagePickups[2][10][col5] = 1;
                            moveEntity(9, 2, col5, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col6 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col6] < heightLimit && isCellFree(2, col6, 18)) {
                            placed = true;
                            stagePickups[2][18][col6] = 1;
                            moveEntity(10, 2, col6, 18);
                        }
                    }
                    placeEntity(8, 3, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    placeEntity(9, 3, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    placeEntity(10, 3, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col7 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col7] < heightLimit && isCellFree(3, col7, 6)) {
                            placed = true;
                            stagePickups[3][6][col7] = 1;
                            moveEntity(11, 3, col7, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col8 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col8] < heightLimit && isCellFree(3, col8, 16)) {
                            placed = true;
                            stagePickups[3][16][col8] = 1;
                            moveEntity(12, 3, col8, 16);
                        }
                    }
                    placeEntity(9, 4, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    placeEntity(10, 4, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    placeEntity(11, 4, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col9 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[8][col9] < heightLimit && isCellFree(4, col9, 8)) {
                            placed = true;
                            stagePickups[4][8][col9] = 1;
                            moveEntity(12, 4, col9, 8);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col10 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col10] < heightLimit && isCellFree(4, col10, 16)) {
                            placed = true;
                            stagePickups[4][16][col10] = 1;
                            moveEntity(13, 4, col10, 16);
                        }
                    }
                    placeEntity(10, 5, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    placeEntity(11, 5, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    placeEntity(12, 5, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col11 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col11] < heightLimit && isCellFree(5, col11, 16)) {
                            placed = true;
                            stagePickups[5][16][col11] = 1;
                            moveEntity(13, 5, col11, 16);
                        }
                    }

                    placed = false;
                    while (!placed) {
                        int col12 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col12] < heightLimit && isCellFree(5, col12, 18)) {
                            placed = true;
                            stagePickups[5][18][col12] = 1;
                            moveEntity(14, 5, col12, 18);
                        }
                    }

                    // Level 3 ends here; only the default and level-4 branches remain.
                    dis.close();
                    return;
                }

                // Same pattern as level 3, but placed cells are marked with 2. Some layers use
                // fixed placeEntity positions instead of random ones.
                case 4: {
                    boolean placed = false;
                    while (!placed) {
                        int col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            // Level 4 marks its pickups with 2, the value updatePlayer collects in
                            // level 4.
                            stagePickups[0][6][col1] = 2;
                            moveEntity(12, 0, col1, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[10][col2] < heightLimit && isCellFree(0, col2, 10)) {
                            placed = true;
                            stagePickups[0][10][col2] = 2;
                            moveEntity(13, 0, col2, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col3 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col3] < heightLimit && isCellFree(1, col3, 6)) {
                            placed = true;
                            stagePickups[1][6][col3] = 2;
                            moveEntity(12, 1, col3, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col4 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[14][col4] < heightLimit && isCellFree(1, col4, 14)) {
                            placed = true;
                            stagePickups[1][14][col4] = 2;
                            moveEntity(13, 1, col4, 14);
                        }
                    }
                    // Fixed cells for these units, with slot 17 cleared.
                    placeEntity(10, 2, 8, 3, 0, 0);
                    placeEntity(11, 2, 14, 21, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col5 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[10][col5] < heightLimit && isCellFree(2, col5, 10)) {
                            placed = true;
                            stagePickups[2][10][col5] = 2;
                            moveEntity(12, 2, col5, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col6 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col6] < heightLimit && isCellFree(2, col6, 18)) {
                            placed = true;
                            stagePickups[2][18][col6] = 2;
                            moveEntity(13, 2, col6, 18);
                        }
                    }
                    placeEntity(9, 3, 12, 3, 0, 0);
                    placeEntity(10, 3, 1, 21, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col7 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col7] < heightLimit && isCellFree(3, col7, 6)) {
                            placed = true;
                            stagePickups[3][6][col7] = 2;
                            moveEntity(11, 3, col7, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col8 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col8] < heightLimit && isCellFree(3, col8, 16)) {
                            placed = true;
                            stagePickups[3][16][col8] = 2;
                            moveEntity(12, 3, col8, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col9 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[8][col9] < heightLimit && isCellFree(4, col9, 8)) {
                            placed = true;
                            stagePickups[4][8][col9] = 2;
                            moveEntity(11, 4, col9, 8);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col10 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col10] < heightLimit && isCellFree(4, col10, 16)) {
                            placed = true;
                            stagePickups[4][16][col10] = 2;
                            moveEntity(12, 4, col10, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col11 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col11] < heightLimit && isCellFree(5, col11, 16)) {
                            placed = true;
                            stagePickups[5][16][col11] = 2;
                            moveEntity(4, 5, col11, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col12 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col12] < heightLimit && isCellFree(5, col12, 18)) {
                            placed = true;
                            stagePickups[5][18][col12] = 2;
                            moveEntity(5, 5, col12, 18);
                        }
                    }
                    dis.close();
                    return;
                }

                // Other level numbers keep only the entity file data, so stagePickups stays all zero.
                default:
                    // Other level numbers keep only the data read from the file.
                    dis.close();
                    return;
            }
        } catch (Exception e) {
            // The exception is only printed; callers go on with whatever was filled.
            e.printStackTrace();
        }
    }

  /**
   * The cell must not lie on the map border, because all four neighbours are indexed without range
   * checks. Only neighbours below heightLimit and not already in this layer get a piece.
   */
  private void fillRegion(byte selected, int col, int row)
   {

       //spread flood in four directions
       if (levelMap[row][col-1] < heightLimit && isCellFree(selected, col-1, row)) addPiece(selected, (byte)(col-1), (byte)row);
       // The flood spreads right, then up, then down; each neighbour gets at most one piece, since
       // isCellFree sees pieces added a moment earlier.
       if (levelMap[row][col+1] < heightLimit && isCellFree(selected, col+1, row)) addPiece(selected, (byte)(col+1), (byte)row);
       if (levelMap[row-1][col] < heightLimit && isCellFree(selected, col, row-1)) addPiece(selected, (byte)col, (byte)(row-1));
       if (levelMap[row+1][col] < heightLimit && isCellFree(selected, col, row+1)) addPiece(selected, (byte)col, (byte)(row+1));
   }

   /** tells if given flood layer has no object in that X/Y */
   private static boolean isCellFree(int selected, int col, int row)
   {
           // Any unit row on the layer, whatever its type or state, makes the cell count as taken.
           byte [][] flds = entityLayers[selected];

           // check if there's no flood with same coordinates
           for ( int j = 0; j < flds.length; j++ )
           {
               if ( flds[j][1]==col && flds[j][2]==row ) return false;
           }

       // otherwise true
       return true;
   }

  

   
   private void addPiece(byte selected, byte col, byte row)
   {
       // A type-2 unit on the cell with frame delay 4, step 2, slot 20 = 5 and its own cell in
       // slots 15 and 16 as goal.
       byte[] flood = new byte[] { 2, col, row, 16,16, 0,0,0, 4,0,0,0,0,0, 2, col, row, 0,0,0, 5,0,0,0,0,0,0 };		
       
       // Index 6 is still 0 here, so the frame is picked from the sprite row at animations[2][0].
       flood[7] = (byte)(Math.abs
               (random.nextInt()) % super.animations[flood[0]][flood[6]].length); 
       // Random delay counter below 4 and random facing 0 to 3.
       flood[9] = (byte)(Math.abs(random.nextInt()) % flood[8]);
       flood[5] = (byte)(Math.abs(random.nextInt()) % 4);

       //here we add a new flood to a layer
       //first, we need a copy of exist floods
       byte[][] flds = entityLayers[selected];
       //then create a new layer with length+1
       entityLayers[selected] = new byte[flds.length+1][];
       //then put all old floods there
       System.arraycopy(flds, 0, entityLayers[selected], 0, flds.length);
       //finally, put our new flood as a last
       entityLayers[selected][flds.length] = flood;
   }

 
 /** loads per-frame flags, objectives, targets and data from the given resource */
 private void loadScript(String name)
 {
     byte nFrames, nLayers;
		
     //open stream with frame values
     InputStream is = getClass().getResourceAsStream(name);
     DataInputStream din = new DataInputStream(is);
     try {
		// The file starts with the frame count; each frame then has an event block, a trigger
		// block, a condition block and its command blocks, in that order.
		nFrames = din.readByte();
		 
		scriptCommands = new byte[nFrames][][]; 
		scriptStates = new byte[nFrames];
		eventScripts = new boolean[nFrames];
		hasTriggers = new boolean[nFrames];
		hasConditions = new boolean[nFrames];
		objectiveTriggers = new byte[nFrames][];
		conditions = new byte[nFrames][];

		for(int i=0; i<nFrames; i++)
		{
			// Every frame starts idle and becomes pending only through the event flag below,
			// checkObjectives or updateConditions.
			scriptStates[i] = 1;
			//1. read event param
			if (din.readByte() > 0)
			{       	
		        	eventScripts[i] = true;
			}
		        	
			if (eventScripts[i])
			{
				scriptStates[i] = 2;
		    }
					        	
		    //2. read objectives param
				
		    if (din.readByte() > 0)
		    {
		        hasTriggers[i] = true;
					        		
		        //if yes - read its values in pairs
		        nLayers = din.readByte();
					        	
		        // The trigger block is a pair count followed by column and row bytes for each
		        // pair.
		        objectiveTriggers[i] = new byte [nLayers << 1]; //x2
		        for(int j=0; j<nLayers; j++)
		        {
		                objectiveTriggers[i][j << 1] = din.readByte();
		                objectiveTriggers[i][(j << 1) +1] = din.readByte();
		        }
		    }
		    else 
		    {
		           // Without triggers the block still takes three bytes, which are read and thrown
		           // away.
		           din.readByte(); din.readByte(); din.readByte();
		    }
				
		    //3. read target params				        
			if (din.readByte() > 0)
		    {
				hasConditions[i] = true;
		        	
		        //if yes - read its values in pairs
		        nLayers = din.readByte();
					        	
		        // Each condition entry takes four positions; entry j's flag index and value go to
		        // positions 4j and 4j+1.
		        conditions[i] = new byte [nLayers << 2]; //x4
		        for(int j=0; j<nLayers; j++)
		        {
		               conditions[i][j << 2] = din.readByte();
		                conditions[i][(j << 2) +1] = din.readByte();
		        }
	        	
		        if (eventScripts[i])
		        {
					// With both flags set, the frame drops back to 1 unless every checked stat in
					// itemFlags equals its required value.
					scriptStates[i] = 1;

					// This check uses itemFlags as they stand at load time.
					int n = 0, reached = 0;
					// count the conditions whose stat matches the required value
					for(int k=0; k<conditions[i].length-2; k+=2)
					{
						n++;
						if (itemFlags[conditions[i][k]] == conditions[i][k+1]) reached++;
					}
		
					//if all are met - mark frame as "activated"
					if (n==reached) 
					{ 
						scriptStates[i] = 2;
					}	
		        }
		    }
		    else 
		    {
		           // Without conditions one byte is read and thrown away.
		           din.readByte();
		    }

		    //4. read data blocks
		    nLayers = din.readByte();
			// The command count, then per command a length byte and that many bytes.
			scriptCommands[i] = new byte[nLayers][];
		    for(int k=0; k<nLayers; k++)
			{
		        byte n = din.readByte();
				scriptCommands[i][k] = new byte[n];
				din.read(scriptCommands[i][k]);
		    }
		}
					
		// On any read error the catch below drops it silently, leaving the arrays partly filled.
		din.close();
		is.close();            	            	
	} catch(Exception e) { }		
 }

 
 /** loads stage dialog */
 private void loadDialog(int level)
 {
    InputStream is;
    DataInputStream din;

    short qtty;
    // For example, level 3 reads "/res/S3.dlg": a short count followed by that many UTF strings.
    String path = "/res/S" + level + ".dlg";

    is = getClass().getResourceAsStream(path);
    try
	{
		din = new DataInputStream(is);
		qtty = din.readShort();
		// A missing file leaves dialogLines as it was; an error midway leaves the remaining lines
		// null.
		dialogLines = new String[qtty];

		for(int i=0; i<qtty; i++)
			dialogLines[i] = din.readUTF();

		din.close();
		is.close();
	}
	catch(Exception e){}
	// Repaints the loading screen whether or not the read worked.
	this.refreshLoading();
 }

 
 /** loads the map of the selected stage and scatters decorations over it */
 private void loadMap(boolean given, byte stage)
 {
		
	// With given set, the stage passed in picks the map. Otherwise mapIndex picks it.
	switch (given ? stage : mapIndex)
	{
		case 0:
		 {
			// Stage 0 has its own map and blocks at height 2.
			this.heightLimit = 2;
			levelMap = readMap ("/res/maps/soap_firstclass.bin");
		 }
		break;
		case 1: case 2: case 3:
		{
			// Stages 1 to 3 share one map and differ only in the patched cells below.
			this.heightLimit = 2; 
			levelMap = readMap("/res/maps/soap_tourist.bin"); 
			// The tile patch depends on mapIndex, not on stage, even when one is given.
			if (mapIndex==1)
			{
				// Cells 14 and 15 are written side by side at two places, one pair per half of the
				// map, at rows that depend on the stage.
				levelMap[19][4] = 14;
				levelMap[19][5] = 15;
				
				levelMap[5][10] = 14;
				levelMap[5][11] = 15;
			}
			else
			if (mapIndex==2)
			{
				levelMap[11][4] = 14;
				levelMap[11][5] = 15;
				
				levelMap[19][10] = 14;
				levelMap[19][11] = 15;
			}
			else
			if (mapIndex==3)
			{
				levelMap[15][4] = 14;
				levelMap[15][5] = 15;
				
				levelMap[9][10] = 14;
				levelMap[9][11] = 15;
			}
		}
		break;		
		case 4:
		{
			// Stages 4 and 5 each have their own map and block at height 6.
			this.heightLimit = 6;
			levelMap = readMap ("/res/maps/soap_cargo1.bin");
		}
		break;

		case 5:
		{
			this.heightLimit = 6;
			levelMap = readMap ("/res/maps/soap_cargo2.bin");
		}
		break;
	 }
		
		// Rebuilt on every call, including the per-layer calls made by loadEntityMap.
		decorations = new byte[23][16];
		for(int i=0; i<23; i++)
			for(int j=0; j<16; j++)
			{
				decorations[i][j]=0;
			}

		// The first index goes up to 22 and the second up to 15, so the map needs at least 23 rows
		// of 16 columns. A cell is used only if its height is 0 or more and below heightLimit. Up
		// to 15 decorations are placed, and a cell may be picked twice.
		for(int i=0; i<15; i++)
		{
			byte row, col;

			do
			{
				row = (byte)(Math.abs(random.nextInt() % 23));
				col = (byte)(Math.abs(random.nextInt() % 16));
			}
			while (levelMap[row][col] >= heightLimit || levelMap[row][col] < 0);

			// The image index comes from the size of imageSets[8], which loadImages fills before
			// any map is loaded.
			decorations[row][col] = (byte)(Math.abs(random.nextInt() % imageSets[8].length));
		}
  }

 
 /**
  * Reads a column byte, a row byte, then the rows one byte per cell. Any error returns null or a
  * partly filled array.
  */
 private byte[][] readMap (String file)
 {
	InputStream is = getClass().getResourceAsStream(file);
	byte[][] result = null;
	
	try{
		DataInputStream din = new DataInputStream(is);
		
		byte cols = din.readByte();
		byte rows = din.readByte();
		result = new byte[rows][cols];
			
		//read the whole map at once
		for(int i=0; i<rows; i++)
		{
			for(int j=0; j<cols; j++)
				result[i][j] = din.readByte();        		
		}
		
		din.close();
		is.close();
	}
	catch(Exception e){}
	return result;
 }

 
 /**
  * Opens the save store, creating it if needed, and reports whether record 1 can be read.
  */
 private static boolean checkRMS()
 {
 	try{
 		//load rms
 		RecordStore rms = RecordStore.openRecordStore ("soap_rms", true);
 		if (rms.getNumRecords() <= 0)
 		{
 			rms.closeRecordStore();
 			return false;
 		}
 		else
 		{
 			rms.getRecord(1, new byte[rms.getRecordSize(1)], 0);
 			rms.closeRecordStore();
 			return true;
 		}	        
 	} catch (Exception e) {e.printStackTrace(); return false;}
 }

 
 /**
  * Writes the four progress bytes into record 1 of the save store, adding the record the first
  * time.
  */
 private boolean saveLevel()
 {
 	// Cleared before the write is tried, so continue is offered even if the write fails.
 	noSavedGame = false;
    //save progress parameters
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream das = new DataOutputStream(bas);
    RecordStore rms = null;
    byte[] data;
    
    try{
        rms = RecordStore.openRecordStore ("soap_rms", true);
        das.writeByte (loadedLevel);
        das.writeByte (mode);
        das.writeByte (mapIndex);
        das.writeByte (phase);
        das.flush();
        data = bas.toByteArray();
        // Record 1 always holds the four bytes loadedLevel, mode, mapIndex and phase, in that order.
        if (rms.getNumRecords() > 0) rms.setRecord (1, data, 0, data.length);
        else rms.addRecord (data, 0, data.length);
        
        // The store is closed only on the success path here; the catch below closes it on failure.
        bas.reset();
        das.close(); bas.close();
        //close
        rms.closeRecordStore();
        
        return true;
    } catch (Exception e) {
        e.printStackTrace();
        // A failed write still closes the store it opened.
        if (rms != null) {
            try { rms.closeRecordStore(); } catch (Exception notOpen) {}
        }
    }
    
    return false;
 }

    /**
     * Chooses each unit's animation (slot 6) from its type, state and facing, then restarts or
     * randomises its frame and sets its frame delay when the animation changed.
     */
    private void updateActorStates() {

        for (int i = 0; i < currentLayer.length; i++) {
            // Type 4 keeps the animation chosen at load.
            if (currentLayer[i] == null || currentLayer[i][0] == 4) {
                continue;
            }

            byte oldState = currentLayer[i][6];

            // the new value at index 6 depends on the entry type (index 0), the value at index 12
            // and, for most combinations, the value at index 5
            switch (currentLayer[i][0]) {
                case 0:
                case 1:
                    switch (currentLayer[i][12]) {
                        case 0:
                        case 22:
                            // Facing 0 gives animation 1 and facing 1 gives 0; facings 2 and 3
                            // share one animation.
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 5:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 6:
                        case 7:
                            // States 6 and 7 share animation 15.
                            currentLayer[i][6] = 15;
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (currentLayer[i][12]) {
                        case 0:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 5:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 6:
                        case 11:
                            currentLayer[i][6] = 15;
                            break;
                        // Type 2 in state 7 shows animation 18 instead of 15 when its request is
                        // 10.
                        case 7:
                            currentLayer[i][6] = 15;
                            if (currentLayer[i][13] == 10) {
                                currentLayer[i][6] = 18;
                            }
                            break;
                        case 8:
                            currentLayer[i][6] = 16;
                            break;
                        case 9:
                            currentLayer[i][6] = 17;
                            break;
                        case 10:
                            currentLayer[i][6] = 18;
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (currentLayer[i][12]) {
                        case 0:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 6:
                        case 7:
                        case 11:
                            currentLayer[i][6] = 15;
                            break;
                        case 20:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    // Every type 4 stays on animation 0 here.
                    currentLayer[i][6] = 0;
                    break;
                case 5:
                    switch (currentLayer[i][12]) {
                        case 0:
                            currentLayer[i][6] = 0;
                            break;
                        case 6:
                            currentLayer[i][6] = 4;
                            break;
                        case 12:
                            currentLayer[i][6] = 1;
                            break;
                        case 13:
                            currentLayer[i][6] = 2;
                            break;
                        case 14:
                            currentLayer[i][6] = 3;
                            break;
                    }
                    break;
                case 6:
                    switch (currentLayer[i][12]) {
                        case 0:
                            currentLayer[i][6] = 6;
                            break;
                        case 6:
                        case 7:
                        case 11:
                            currentLayer[i][6] = 5;
                            break;
                        case 15:
                            currentLayer[i][6] = 1;
                            break;
                        case 16:
                            currentLayer[i][6] = 2;
                            break;
                        case 17:
                            currentLayer[i][6] = 3;
                            break;
                        case 18:
                            currentLayer[i][6] = 4;
                            break;
                        case 19:
                            currentLayer[i][6] = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }

            // on a state change, restart or randomize the values at indices 7, 8 and 9
            if (oldState != currentLayer[i][6]) {
                // Action states restart at frame 0 and delay counter 0; other states start at a
                // random frame and counter.
                switch (currentLayer[i][12]) {
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                        currentLayer[i][7] = 0;
                        currentLayer[i][9] = 0;
                        break;
                    default:
                        currentLayer[i][7] = (byte) (Math.abs(random.nextInt()) % super.animations[currentLayer[i][0]][currentLayer[i][6]].length);
                        // The counter is drawn below the old slot 8 before slot 8 is set to 4; a
                        // slot 8 of 0 gives 0 rather than dividing by zero.
                        currentLayer[i][9] = currentLayer[i][8] == 0 ? 0 : (byte) (Math.abs(random.nextInt()) % currentLayer[i][8]);
                        currentLayer[i][8] = 4;
                        break;
                }

                // Frame delay per type and state; 0 means a new frame every call.
                switch (currentLayer[i][0]) {
                    case 0:
                        if (currentLayer[i][12] != 4 && currentLayer[i][12] != 5) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 0;
                        break;
                    case 1:
                        if (currentLayer[i][12] != 5 && currentLayer[i][12] != 4) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 0;
                        break;
                    case 2:
                        if (currentLayer[i][12] != 6 && currentLayer[i][12] != 9 && currentLayer[i][12] != 8
                                && currentLayer[i][12] != 10 && currentLayer[i][12] != 0 && currentLayer[i][12] != 21) {
                            currentLayer[i][8] = 1;
                            break;
                        }
                        currentLayer[i][8] = 4;
                        break;
                    case 3:
                        if (currentLayer[i][12] != 4 && currentLayer[i][12] != 21 && currentLayer[i][12] != 2
                                && currentLayer[i][12] != 1) {
                            if (currentLayer[i][12] == 0) {
                                currentLayer[i][8] = 2;
                                break;
                            }
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 1;
                        break;
                    case 5:
                        if (currentLayer[i][12] != 13 && currentLayer[i][12] != 14 && currentLayer[i][12] != 12) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 1;
                        break;
                    case 6:
                        if (currentLayer[i][12] != 15 && currentLayer[i][12] != 16 && currentLayer[i][12] != 17
                                && currentLayer[i][12] != 18) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 2;
                        break;
                    default:
                        break;
                }
            }

            // States 7 and 11 hold one fixed frame every call: 1 for most types, 2 for types 2 and
            // 3 when the request is 10, and 4 for type 5.
            if (currentLayer[i][12] == 7 || currentLayer[i][12] == 11) {
                switch (currentLayer[i][0]) {
                    case 0:
                    case 1:
                        currentLayer[i][7] = 1;
                        break;
                    case 2:
                    case 3:
                        currentLayer[i][7] = 1;
                        if (currentLayer[i][13] == 10) {
                            currentLayer[i][7] = 2;
                        }
                        break;
                    case 5:
                        currentLayer[i][7] = 4;
                        break;
                    case 6:
                        currentLayer[i][7] = 1;
                        break;
                    default:
                        break;
                }
                currentLayer[i][9] = 0;
            }
        }
    }

    /**
     * Steps each unit's hit effect, frame and cool-down once, refills power, then updates the
     * speed ramp of row 0 and, outside level 4, of row 1.
     */
    private void advanceAnimations() {
        for (int i = 0; i < currentLayer.length; i++) {
        	
        	if(currentLayer[i] != null){
        	
	        	// Slot 24 marks a running hit effect. Slot 25 steps through the images of
	        	// imageSets[4] every second call (slot 26 counts 0, 1), and the flag clears after
	        	// the last image.
	        	if(currentLayer[i][24] == 1){
	
	    			if(currentLayer[i][26] >= 1){    		
	    				currentLayer[i][26] = 0;
	    				currentLayer[i][25]++;
	    				
	    				if(currentLayer[i][25] >= imageSets[4].length){    		    
	    		    		currentLayer[i][24] = 0;
	    				}
	    			} else {
		    			currentLayer[i][26]++;
	    			}
	    		}
	        	
	        	
				// Type 4 frames never advance.
				if(currentLayer[i][0] != 4){
				    /**
					 * Only increment frames if frameDelay is 0
					 */
				    if(currentLayer[i][8] == 0){
				    	currentLayer[i][7]++;
				   		if(currentLayer[i][7] >= super.animations[currentLayer[i][0]][currentLayer[i][6]].length){
				   			currentLayer[i][7] = 0;
				   		}
				   		
				   		currentLayer[i][9] = 0;
				    }
				    
					else {
						/**
						 * Increase the delay counter until it reaches the frameDelay of the current animation
						 */
						
						if(currentLayer[i][9] < currentLayer[i][8]){
							currentLayer[i][9]++;
						} else {
							
							/**
							 * If frameDelay is reached, reset the delay counter
							 * 
							 * And increment nextFrame of current animation
							 */
					    	currentLayer[i][9] = 0;
					    	currentLayer[i][7]++;
					    	
					    	
					    	if(currentLayer[i][7] >= super.animations[currentLayer[i][0]][currentLayer[i][6]].length){
					    		currentLayer[i][7] = 0;
					    	}
						}
					}
					
					// Cool-down slot 21 drops one step each time slot 22 counts down to 0, and
					// slot 22 then starts again at 5. Example: 21 = 5 and 22 = 5 take 25 calls to
					// reach 0.
					if(currentLayer[i][21] > 0){
						currentLayer[i][22]--;
						if(currentLayer[i][22] <= 0){
							currentLayer[i][21]--;
							currentLayer[i][22] = 5;
						}
					}
				}
	        	}			
				
	        }

        // Power refill
        if (powerDrained == 0) {
            // At 0, once power drops to 0 or below, powerDrained flips to 1. Both values
            // refill power by 1 every 6 calls (rechargeTimer counts 5 down to 0) up to 40. Reaching
            // 40 at 1 returns powerDrained to 0.
            if (power > 0) {
                if (rechargeTimer > 0) {
                    rechargeTimer--;
                } else {
                    if (power < 0) {
                        power = 0;
                    }

                    if (power < 40) {
                        power += 1;
                    }

                    rechargeTimer = 5;
                }
            } else {
                power = 0;
                powerDrained = 1;
            }
        } else {
            if (power < 0) {
                power = 0;
            }

            if (power < 40) {
                if (rechargeTimer > 0) {
                    rechargeTimer--;
                } else {
                    if (power < 40) {
                        power += 1;
                    }

                    rechargeTimer = 5;
                }
            } else {
                powerDrained = 0;
            }
        }

        // Unlike the loop above, currentLayer[0] and currentLayer[1] must be non-null here.
        if (currentLayer[0][12] != 4 && currentLayer[0][12] != 5) {
        	// Attack states 4 and 5 freeze the speed ramp.
        	updateAnimation(0);
        }
        
		if(currentLayer[1][0] == 1 && mode != 4){
			updateAnimation(1);	
		}
	}

    
    /**
     * Speed ramp for walking units. Slot 11 counts walking calls up to 4 and slot 10 is the stage,
     * which sets the frame delay (slot 8) and the pixel step (slot 14). Stage 0 is delay 6 and
     * step 1, stage 1 delay 4 and step 2, stage 2 delay 1 and step 4, stage 3 delay 0 and step 8.
     */
    private static void updateAnimation(int unitIndex) {
    	/**
         * update Animation frames according to actor's movements
         * 
         */
        if (currentLayer[unitIndex][12] == 1 || currentLayer[unitIndex][12] == 3) {
            // Example from a turn (count 0, stage 1): counts 1, 2, 3, 4 give steps 2, 4, 4, 8, so
            // the unit reaches full speed on its fourth walking call.
            currentLayer[unitIndex][11]++;
            
            if(currentLayer[unitIndex][11] > 4){
            	currentLayer[unitIndex][11] = 4;
            }
            
            if (currentLayer[unitIndex][11] == 0) {
                currentLayer[unitIndex][10] = 1;
            }

            else if (currentLayer[unitIndex][11] == 2) {
            	currentLayer[unitIndex][10] = 2;
            }

            else if (currentLayer[unitIndex][11] == 4) {
            	currentLayer[unitIndex][10] = 3;
            } 
            
            else if (currentLayer[unitIndex][11] == 15) {
            	currentLayer[unitIndex][10] = 3;
            }
        }
        
        else if (currentLayer[unitIndex][12] == 0) {
        	
        	// Standing still resets the ramp to stage 0.
        	currentLayer[unitIndex][11] = 0;
        	currentLayer[unitIndex][10] = 0;
        }
        
        switch(currentLayer[unitIndex][10]){
        
        	case 0:
        		currentLayer[unitIndex][8] = 6;
        		currentLayer[unitIndex][14] = 1;
        	break;
        	
        	case 1:
        		currentLayer[unitIndex][8] = 4;
        		currentLayer[unitIndex][14] = 2;
        	break;
            
            case 2:
            	currentLayer[unitIndex][8] = 1;
            	currentLayer[unitIndex][14] = 4;
            break;

            case 3:
               	currentLayer[unitIndex][8] = 0;
            	currentLayer[unitIndex][14] = 8 ;      
            break;
        }
    }

    /**
     * Decides whether the view must chase the player and sets scrollStep. While moving, it scrolls
     * if the player is two or more cells from the view cell on an axis, or in the next cell and
     * more than 4 pixels past the view offset.
     */
    private static void updateScrollStep() {
        boolean scrolling = false;
        
        // Frames without player movement never scroll; the ramp then decays.
        if (wasMoving) {
        	/**
        	 * Screen scrolls horizontally
        	 */
            if (currentLayer[0][1] > viewCol) {
                if (currentLayer[0][1] - 1 != viewCol) {
                    scrolling = true;
                } 
                
                else if (currentLayer[0][3] - viewOffsetX > 4) {
                    scrolling = true;
                }
            } 
            
            else if (currentLayer[0][1] < viewCol) {
                if (currentLayer[0][1] + 1 != viewCol) {
                    scrolling = true;
                } 
                
                else if (viewOffsetX - currentLayer[0][3] > 4) {
                    scrolling = true;
                }
            }

            /**
        	 * Screen scrolls verticaly
        	 */
            if (currentLayer[0][2] > viewRow) {
                if (currentLayer[0][2] - 1 != viewRow) {
                    scrolling = true;
                } 
                
                else if (currentLayer[0][4] - viewOffsetY > 4) {
                    scrolling = true;
                }
            } 
            
            else if (currentLayer[0][2] < viewRow) {
                if (currentLayer[0][2] + 1 != viewRow) {
                    scrolling = true;
                }
                
                else if (viewOffsetY - currentLayer[0][4] > 4) {
                    scrolling = true;
                }
            }
        }

        if (scrolling) {
            // Scrolling: the count climbs to at most 3 and never sits at 0 after the increment.
            // From rest it becomes 1, scrollSpeed 2, so the step jumps straight to 8.
            scrollCount++;

            if (scrollCount > 3) {
                scrollCount = 3;
            }

            // scrollSpeed then sets the step: 1 gives 4, 2 and 3 give 8.
            if (scrollCount == 0) {
                scrollSpeed = 1;
            } 
            
            else if (scrollCount == 1) {
                scrollSpeed = 2;
            } 
            
            else if (scrollCount == 2 || scrollCount == 3) {
                scrollSpeed = 3;
            }

            switch (scrollSpeed) {
                case 0:
                    scrollStep = 2;
                    break;

                case 1:
                    scrollStep = 4;
                    break;

                case 2:
                    scrollStep = 8;
                    break;

                case 3:
                    scrollStep = 8;
                    break;
            }
            
            
        } else {
            // Not scrolling: the count decays by one per call, and scrollSpeed changes only at 0,
            // 2 and 4 (8 is never reached: the player's step sets the count to 8 when it stops,
            // and the decrement comes first, so scrollSpeed is kept until 4 sets it to 3). From 3 the
            // step goes 2, 2, 1: at 2 scrollSpeed becomes 2, at 1 it keeps 2, at 0 it becomes 1.
            scrollCount--;

            if (scrollCount < 0) {
                scrollCount = 0;
            }

            // While decaying, speeds 1 and 2 give steps 1 and 2, and 3 gives 4.
            if (scrollCount == 0) {
                scrollSpeed = 1;
            } 
            
            else if (scrollCount == 2) {
                scrollSpeed = 2;
            } 
            
            else if (scrollCount == 4 || scrollCount == 8) {
                scrollSpeed = 3;
            }

            switch (scrollSpeed) {
                case 0:
                    scrollStep = 1;
                    break;

                case 1:
                    scrollStep = 1;
                    break;

                case 2:
                    scrollStep = 2;
                    break;

                case 3:
                    scrollStep = 4;
                    break;
            }
            
            
        }
    }

    /**
     * Moves the view offset by scrollStep toward the target. Across cells it moves without limit;
     * within the target cell it stops exactly on offsetX or offsetY.
     */
    private static void scrollView(byte col, byte row, byte offsetX, byte offsetY) {
        /**
    	 * Scroll the map
    	 * 
    	 * col, row -> map cell to follow
    	 * viewCol, viewRow -> map column and row in view
    	 * 
    	 * offsetX, offsetY -> offset to follow inside that cell
    	 * viewOffsetX, viewOffsetY -> current offset inside the cell in view
    	 */

        if (col - viewCol > 0) {
            // Across cells the offset moves a full step with no limit; the cell-crossing code
            // below carries it over.
            viewOffsetX += scrollStep;
        } 
        
        else if (col - viewCol < 0) {
            viewOffsetX -= scrollStep;
        } 
        
        
        else {
            if (offsetX > viewOffsetX) {
                viewOffsetX += scrollStep;

                if (offsetX < viewOffsetX) {
                    viewOffsetX = offsetX;
                }
            } 
            
            else if (offsetX < viewOffsetX) {
                viewOffsetX -= scrollStep;

                if (offsetX > viewOffsetX) {
                    viewOffsetX = offsetX;
                }
            }
        }

        if (row - viewRow > 0) {
            viewOffsetY += scrollStep;
        } 
        
        else if (row - viewRow < 0) {
            viewOffsetY -= scrollStep;
        } 
        
        else {
            if (offsetY > viewOffsetY) {
                viewOffsetY += scrollStep;

                if (offsetY < viewOffsetY) {
                    viewOffsetY = offsetY;
                }
            } 
            
            else if (offsetY < viewOffsetY) {
                viewOffsetY -= scrollStep;

                if (offsetY > viewOffsetY) {
                    viewOffsetY = offsetY;
                }
            }
        }

        // Leaving a cell to the left puts the offset at lastOffset (31 unless changed), the last
        // offset of the previous cell. At column 0 it clamps to 0 instead.
        if (viewOffsetX < 0) {
            viewOffsetX = lastOffset;

            if (viewCol > 0) {
                viewCol -= 1;
                needsRedraw = true;
            } 
            
            else if (viewCol == 0) {
                // At column 0 the offset stops at 0 instead of moving to a previous cell.
                viewOffsetX = 0;
            } 
            
            else {
                viewCol -= 1;
                needsRedraw = true;
            }
        } 
        
        else if (viewOffsetX >= 32) {
        	// Crossing the right edge continues at offset 0 in the next cell; at column 15 the
        	// view stays at lastOffset.
        	viewOffsetX = 0;

            if (viewCol >= 15 && viewCol == 15) {
                viewOffsetX = lastOffset;
            } 
            
            else {
                viewCol += 1;
                needsRedraw = true;
            }
        }

        if (viewOffsetY < 0) {
            viewOffsetY = lastOffset;

            if (viewRow > 0) {
                viewRow -= 1;
                needsRedraw = true;
            } 
            
            else if (viewRow == 0) {
                viewOffsetY = 0;
            } 
            
            else {
                viewRow -= 1;
                needsRedraw = true;
            }
        } 
        
        else if (viewOffsetY >= 32) {
            viewOffsetY = 0;

            // At row 22 the view stays at lastOffset instead of moving past the map.
            if (viewRow >= 22 && viewRow == 22) {
                viewOffsetY = lastOffset;
            } 
            
            else {
                viewRow += 1;
                needsRedraw = true;
            }
        }

        // Final clamps keep the view cell inside the 23 by 16 map.
        if (viewRow < 0) {
            viewRow = 0;
            needsRedraw = true;
        } 
        
        else if (viewRow >= 23) {
            viewRow = 22;
            needsRedraw = true;
        }
        
        if (viewCol < 0) {
            viewCol = 0;
            needsRedraw = true;
        }
        
        else if (viewCol >= 16) {
            viewCol = 15;
            needsRedraw = true;
        }
    }

    
    /**
     * Per-frame driver: updates the timers from wall-clock time, then, unless paused, runs the
     * logic of the current state.
     */
    public final void tick() {
    	
        // Nothing runs until the base model reports it is initialised.
        if (!super.initialized) {
            return;
        }

        // timerHeld freezes timeLeft; during play it is reset each tick to hintShown.
        if(screenState == 10 || hintShown || screenState == -2){
        	timerHeld = true;
        }

        if (lastTickTime == 0) {
        	lastTickTime = System.currentTimeMillis();
        }

        // Timers run on wall-clock milliseconds since the previous tick. The first call sees 0
        // because lastTickTime is seeded here.
        tickMillis = System.currentTimeMillis() - lastTickTime;

        // This happens before the pause check, so timeLeft keeps falling while paused. Only
        // timerHeld holds it still; delayTimer always falls.
        if (!timerHeld) {
            timeLeft -= tickMillis;
        }

        // delayTimer only drives the final-seconds warning, so it is not held.
        delayTimer -= tickMillis;
        lastTickTime = System.currentTimeMillis();
        
        if (!super.paused) {
        	
        	switch (screenState) {
            // Boot: loads settings and looks for a save (which preselects continue), then asks
            // about sound if it is on or goes straight to the splash states.
            case 0:
                System.gc();
                loadSettings();
                
                noSavedGame = !checkRMS();
                
                if (!noSavedGame) {
                    menuItem = 1;
                }
                
                if (soundOn) {
                    setState(12);
                } 
                
                else {
                    setState(3);
                }
                return;

            case 3:
            case 4:
            case 5:
                // Each splash state advances after its 3000 ms; leaving 5 for the menu closes any
                // open page first.
                if (timeLeft < 0) {
                    if (screenState == 5) {
                        inSubScreen = false;
                    }
                    setState(screenState + 1);
                    return;
                }

                break;

            // Loading happens inside enterState(14), so the tick has nothing left to do.
            case 14:
                return;

            case 15:
            	
            	// Runs even while a hint is shown; input is skipped then, but state effects still
            	// play.
            	updatePlayer();
            	
            	
                if (!hintShown) {
                	// Other units freeze while a script runs, but their animation and the player's
                	// still advance.
                	if (!scriptRunning) {
                		updateUnits();
                	}
                	
                	updateActorStates();
                	advanceAnimations();
                }
                
                byte col, row, offsetX, offsetY;
                
                // With slot 23 set by script command 13 and the level not finished, the view
                // follows the player's column but a fixed row 6 at offset 16.
                if (currentLayer[0][23] != 0 && itemFlags[NEXT_LEVEL] != 1) {
                	updateScrollStep();
                    col = currentLayer[0][1];
                    row = 6;
                    offsetX = currentLayer[0][3];
                    offsetY = 16;
                } 
                
                else {
                	updateScrollStep();
                	col = currentLayer[0][1];
                	row = currentLayer[0][2];
                	offsetX = currentLayer[0][3];
                	offsetY = currentLayer[0][4];
                }

                scrollView(col, row, offsetX, offsetY);
                // A pending script is claimed before any script step runs in this tick.
                findPendingScript();

                // A state change during the update, such as game over, skips the rest of this
                // block.
                if (screenState == 15) {
                    if (scriptRunning) {
                        runScriptStep();
                    }

                    timerHeld = hintShown;

                    // The first tutorial hint shows at once on level 1 stage 0.
                    if (hintsOn && !hintShown && mode == 1 && mapIndex == 0 && !dialogueSeen[0]) {
                        dialogueSeen[0] = true;
                        currentHint = tutorialHints[0];
                        hintShown = true;
                    }

                    // In the last 10 seconds of a timed level a warning plays about every second,
                    // and time running out ends the game in state 2.
                    if (timeLeft < 10000 && (mode == 2 || mode == 3 || mode == 4)) {
                        if (delayTimer < 0) {
                            playSound(4);
                            delayTimer = 1000;
                        }

                        if (timeLeft < 0) {
                            setState(2);
                            playSound(2, 2);
                        }
                    }
                    
                }
                
                break;

            default:
                break;
        	}
        }
    
    }

    
    /**
     * scriptStates: 2 marks a pending script, 3 running, 4 finished. The lowest pending index is
     * claimed first.
     */
    private static void findPendingScript() {
        for (int i = 0; i < scriptStates.length; i++) {
            if (scriptStates[i] == 2) {
                scriptRunning = true;
                scriptStates[i] = 3;
                scriptIndex = (byte) i;
                commandIndex = 0;
                commandStage = 1;
                return;
            }
        }
    }

    /**
     * commandStage 1 runs the current command, 3 holds without advancing, 4 moves to the next
     * command, and 0 ends the script as finished.
     */
    private void runScriptStep() {
        // The command is read before the stage is checked, so scriptIndex and commandIndex must
        // name a valid command whenever this runs.
        byte[] command = scriptCommands[scriptIndex][commandIndex];
        byte type = command[0];

        switch (commandStage) {
            case 1:
            {
                switch (type) {
                    case 2:
                        // command[2] is a 1-based line number; 0 or a negative value clears the hint.
                        currentHint = command[2] > 0 ? dialogLines[command[2] - 1] : null;
                        hintShown = true;
                        // Stage 3 holds the script until updateMenu sets 4 when the text is
                        // closed.
                        commandStage = 3;
                        break;

                    // waits on this command
                    case 3:
                        break;

                    case 4:
                        // Command 4 restarts the level timer at 301000 ms.
                        timeLeft = 301000L;
                        commandStage = 4;
                        break;

                    // Command 11 moves to the level in command[1], sets full power, saves and
                    // shows the intro.
                    case 11:
                        playSound(5);
                        /** Initialize the correct Map */
                        setState(11);
                        mode = command[1];
                        view.reset();

                        // Types 0 and 1 get health 50 on the row in use before the level changes.
                        if (currentLayer[0][0] == 0 || currentLayer[0][0] == 1) {
                            currentLayer[0][20] = 50;
                        }

                        power = 40;
                        powerDrained = 0;
                        
                        // Level 5 starts at stage 0 with phase 1.
                        if (command[1] == 5) {
                            mapIndex = 0;
                            phase = 1;
                            currentLayer[0][20] = 50;
                        }

                        loadLevel(command[1]);

                        // After loadLevel, currentLayer is the new level's stage, and the level-5
                        // start values are set on it: type 0, health 50, cell 9, 20, with the view
                        // on that cell.
                        if (command[1] == 5) {
                            currentLayer[0][0] = 0;
                            currentLayer[0][20] = 50;
                            currentLayer[0][1] = 9;
                            currentLayer[0][2] = 20;
                            viewCol = 9;
                            viewRow = 20;
                        }

                        commandStage = 4;                        

                        // Returns before the end-of-script bookkeeping, so this script's scriptStates
                        // entry stays at 3 and no further script is chained this tick.
                        scriptRunning = false;
                        // The new level, mode and stage are saved as the resume point.
                        saveLevel();
                        return;
                    case 12:
        				// command[1] must be 0..7, the size of itemFlags.
        				itemFlags[command[1]] = command[2];
        				commandStage = 4;
        				break;
                    case 13:
                        // Command 13 blocks row 8, columns 1 to 6, with the marker value.
                        occupancy[8][1] = blockMarker;
                        occupancy[8][2] = blockMarker;
                        occupancy[8][3] = blockMarker;
                        occupancy[8][4] = blockMarker;
                        occupancy[8][5] = blockMarker;
                        occupancy[8][6] = blockMarker;
                        occupancy[8][6] = blockMarker;
                        
                        // Sets the flag that makes play track a fixed row (row 6, offset 16) when
                        // itemFlags[NEXT_LEVEL] is not 1.
                        currentLayer[0][23] = 1;
                        
                        commandStage = 4;
        				break;
                    // Command 16 holds the script in stage 3 without showing text.
                    case 16:
        				commandStage = 3;
        				break;
        				
        			// Unknown command types are skipped.
        			default:
        				commandStage = 4;
        				break;
                            
                }
               
                break;
            }
        }

        if (commandStage == 4) {
            // More commands remain: the next one runs on the next tick.
            if (commandIndex < scriptCommands[scriptIndex].length - 1) {
                commandIndex++;
                commandStage = 1;
                return;
            }

            // repeatScript affects only one finishing script: its entry goes back to 1 instead of 4,
            // and the flag is cleared.
            if (repeatScript) {
                scriptStates[scriptIndex] = 1;
                repeatScript = false;
            } else {
                scriptStates[scriptIndex] = 4;
            }

            scriptRunning = false;
        } 
        
        else if (commandStage == 0) {
            scriptStates[scriptIndex] = 4;
            scriptRunning = false;
        } else {
            return;
        }

        // After a script ends, the next pending one is claimed at once.
        findPendingScript();
    }

    // Runs one update step for every unit after the first and marks its tile in the grids.
    private void updateUnits()
    {
        // Starts at 1, since row 0 is handled by updatePlayer.
        for (byte unitId = 1; unitId < currentLayer.length; ++unitId)
            if (currentLayer[unitId] != null && currentLayer[unitId][0] == 4)
            {
                // Type 4 units only mark their cell: in occupancy when slot 17 is 1, otherwise in
                // mapCollision.
                if (currentLayer[unitId][17] == 1)
                {
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                }
                else
                {
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                }
            }
            else if (currentLayer[unitId] != null)
            {
            // tx, ty is the unit's cell and currentX, currentY its offset; the target defaults to
            // the player's cell and offset.
            byte tx = currentLayer[unitId][1];
            byte ty = currentLayer[unitId][2];
            byte currentX = currentLayer[unitId][3];
            byte currentY = currentLayer[unitId][4];
            byte targetX = currentLayer[0][1];
            byte targetY = currentLayer[0][2];
            byte currentTargetX = currentLayer[0][3];
            byte currentTargetY = currentLayer[0][4];

            // Follow unit 1 instead of unit 0 when it is at least as close.
            if (mode != 5 && mode != 4 && unitId != 1 && currentLayer[1][0] == 1 && Math.abs(currentLayer[0][1] - tx) + Math.abs(currentLayer[0][2] - ty) >= Math.abs(currentLayer[1][1] - tx) + Math.abs(currentLayer[1][2] - ty) && currentLayer[1][12] != 7)
            {
                // Example: unit at (5, 5), player at (8, 5) at distance 3, row 1 at (6, 5) at
                // distance 1, so row 1 becomes the target.
                targetX = currentLayer[1][1];
                targetY = currentLayer[1][2];
                currentTargetX = currentLayer[1][3];
                currentTargetY = currentLayer[1][4];
            }

            // Type 6 has its own full update; type 5 uses updateUnit and skips the shared state
            // handling below.
            if (currentLayer[unitId][0] == 6)
            {
                updateUnitState(unitId, targetX, targetY, tx, ty, currentTargetX, currentTargetY, currentY);
            }
            else
            {
                // Type 1 plans with planApproach; all other types use planStep.
                if (currentLayer[unitId][0] == 1)
                {
                    planApproach(unitId, targetX, targetY, tx, ty, currentTargetX, currentTargetY, currentX, currentY);
                }
                else if (currentLayer[unitId][0] == 5)
                {
                    updateUnit(unitId, targetX, targetY, tx, ty);

                    continue;
                }
                else
                {
                    planStep(unitId, targetX, targetY, tx, ty);
                }

                // Apply the requested state (index 13) to the current state (index 12).
                switch (currentLayer[unitId][13])
                {
                    // These requests take effect at once.
                    case 0: case 1: case 2: case 3: case 8: case 9: case 20: case 21:
                        currentLayer[unitId][12] = currentLayer[unitId][13];

                        break;
                    case 4:
                        // 4 and 5 restart from frame 0 only when newly entered.
                        if (currentLayer[unitId][12] != 4)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                            currentLayer[unitId][7] = 0;
                            currentLayer[unitId][9] = 0;
                        }

                        break;
                    case 5:
                        if (currentLayer[unitId][12] != 5)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                            currentLayer[unitId][7] = 0;
                            currentLayer[unitId][9] = 0;
                        }
                        break;
                    // A death request is refused while dying or dead.
                    case 6:
                        if (currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 7)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                    case 10:
                        if (currentLayer[unitId][12] != 10 && currentLayer[unitId][12] != 7)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                    // 22 is refused while dying, dead or recoiling.
                    case 22:
                        if (currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 7 && currentLayer[unitId][12] != 21)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                }

                // Movement states: 1 chases the target, 2 patrols between the goal cells in slots
                // 15 and 16, and 3 walks to the detour cell in slots 18 and 19.
                switch (currentLayer[unitId][12])
                {
                    case 1:
                        // A unit with slot 17 = 0, other than type 1, only turns toward the target
                        // and does not move.
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    case 2:
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            advancePatrol(unitId);
                            // Patrol moves toward the centre (offset 16, 16) of the goal cell in
                            // slots 15 and 16.
                            moveUnit((byte)16, ty, currentLayer[unitId][16], currentY, unitId, tx, currentX, currentLayer[unitId][15], (byte)16);
                        }

                        break;
                    case 3:
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            if (currentLayer[unitId][12] == 3)
                            {
                                moveUnit((byte)16, ty, currentLayer[unitId][19], currentY, unitId, tx, currentX, currentLayer[unitId][18], (byte)16);

                                // Arrival: within 2 pixels of the centre of the detour cell the
                                // unit requests 0.
                                if (currentLayer[unitId][19] == currentLayer[unitId][2] && currentLayer[unitId][18] == currentLayer[unitId][1] && Math.abs(currentLayer[unitId][3] - 16) < 3 && Math.abs(currentLayer[unitId][4] - 16) < 3)
                                {
                                    currentLayer[unitId][13] = 0;
                                }
                            }
                        }

                        break;
                    case 4:
                        switch (currentLayer[unitId][0])
                        {
                            case 2:
                                // The attack sound plays on frame 7 for type 2 and frame 3 for
                                // type 3, on the tick the frame changes.
                                if (currentLayer[unitId][7] == 7 && currentLayer[unitId][9] == currentLayer[unitId][8])
                                {
                                    playSound(3);
                                }

                                break;
                            case 3:
                                if (currentLayer[unitId][7] == 3 && currentLayer[unitId][9] == currentLayer[unitId][8])
                                {
                                    playSound(3);
                                }

                                break;
                        }

                        // An animation counts as finished only on its last frame (index 7 at
                        // length - 1 of animations[type][index 6]) and on the tick where
                        // index 9 equals index 8. The same test guards states 5, 6, 9, 10, 20 and
                        // 21.
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            // Only types 1, 2 and 3 deal damage (3, 5, 7); any other type deals
                            // 0.
                            int damage = 0;

                            switch (currentLayer[unitId][0])
                            {
                                case 1:
                                    damage = 3;

                                    break;
                                case 2:
                                    damage = 5;

                                    break;
                                case 3:
                                    damage = 7;

                                    break;
                            }

                            // The damage is handed to attack, which may halve it or send it to
                            // another unit.
                            attack(unitId, (byte)damage);
                            resetUnitState(unitId);
                        }

                        // An attacking unit keeps chasing or turning as in state 1.
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    case 5:
                        // The type-2 sound cue in state 5 uses frame 7, as in state 4.
                        if (currentLayer[unitId][0] == 2 && currentLayer[unitId][7] == 7 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            playSound(3);
                        }

                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            int damage = 0;

                            switch (currentLayer[unitId][0])
                            {
                                case 1:
                                    damage = 3;

                                    break;
                                case 2:
                                    damage = 5;

                                    break;
                                case 3:
                                    damage = 7;

                                    break;
                            }

                            attack(unitId, (byte)damage);
                            resetUnitState(unitId);
                        }

                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    // A finished state-6 animation becomes state 11 with cool-down 5 and slot 22
                    // at 6, and for type 1 it also ends the game.
                    case 6:
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 11;
                            currentLayer[unitId][21] = 5;
                            currentLayer[unitId][22] = 6;

                            if (currentLayer[unitId][0] == 1)
                            {
                                setState(2);
                                playSound(2, 2);

                                return;
                            }
                        }

                        break;
                    case 9:
                        // A finished state-9 animation requests 8, which the switch above applies
                        // on the next call.
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][13] = 8;
                        }

                        break;
                    case 10:
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            // A finished state-10 animation leaves the unit in 7.
                            currentLayer[unitId][12] = 7;

                            if (itemFlags[LEVEL_TWO_ITEM] == 1)
                            {
                                dvdCount++;
                                playSound(8);

                                // The counter only grows while itemFlags[LEVEL_TWO_ITEM] is 1. With
                                // dvdTarget 9, the ninth completed state-10 animation resets
                                // it to 0, sets the EXTRA_ITEM flag, clears the LEVEL_TWO_ITEM flag
                                // and re-evaluates conditions.
                                if (dvdCount >= dvdTarget)
                                {
                                    dvdCount = 0;
                                    itemFlags[EXTRA_ITEM] = 1;
                                    itemFlags[LEVEL_TWO_ITEM] = 0;
                                    updateConditions();

                                }
                            }

                            if (currentLayer[unitId][0] == 1)
                            {
                                setState(2);
                                playSound(2, 2);

                                return;
                            }
                        }

                        break;
                    // State 11 counts down through slot 21. Meanwhile the mark alternates with
                    // slot 22's parity between mapCollision and nothing; at 0 the unit becomes 7
                    // and both cells clear. If another unit took the cell, it becomes 7 at once.
                    case 11:
                        if (currentLayer[unitId][21] == 0)
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 7;
                            occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                            mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                        }
                        else if (occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] == 0 || occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] == unitId + 1)
                        {
                            if (currentLayer[unitId][22] % 2 == 0)
                            {
                                occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                                mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                            }
                            else
                            {
                                occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                                mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                            }
                        }
                        else
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 7;
                        }

                        break;
                    // State 20 resets once its animation ends.
                    case 20:
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            resetUnitState(unitId);
                        }

                        break;
                    // Recovery from 21 ends with cool-down 21 at 1 and a return to 0.
                    case 21:
                        if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 0;
                            currentLayer[unitId][22] = 5;
                            currentLayer[unitId][21] = 1;
                        }
                }

                // Units in states 7 to 11 leave occupancy unmarked.
                if (currentLayer[unitId][12] != 7 && currentLayer[unitId][12] != 11 && currentLayer[unitId][12] != 8 && currentLayer[unitId][12] != 9 && currentLayer[unitId][12] != 10)
                {
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                }
            }
        }
    }

    // Chooses the next requested state (index 13) from the tile distance to the target.
    private void planStep(byte unitId, byte targetX, byte targetY, byte tileX, byte tileY)
    {
        // Manhattan distance in cells. Example: unit at (3, 4), target at (5, 5) gives 3.
        int distance = Math.abs(targetX - tileX) + Math.abs(targetY - tileY);
        // Units without health keep their request, as do units in states 8, 9, 10 and 20; state 21
        // also waits.
        boolean depleted = currentLayer[unitId][20] <= 0;

        if (!depleted && currentLayer[unitId][12] != 8 && currentLayer[unitId][12] != 9 && currentLayer[unitId][12] != 10 && currentLayer[unitId][12] != 20)
        {
            if (currentLayer[unitId][12] == 21)
            {
                return;
            }

            // Adjacent with cool-down over: request attack 4. Type 2 switches to 5 if a tile at or
            // above heightLimit lies one or two cells in the facing direction.
            if (distance == 1 && currentLayer[unitId][21] == 0)
            {
                currentLayer[unitId][13] = 4;

                if (currentLayer[unitId][0] != 2)
                {
                    return;
                }

                // Switch to state 5 only if a high enough tile lies ahead in the facing direction.
                switch (currentLayer[unitId][5])
                {
                    case 0:
                        // Example: with tileY 21, the second test is skipped because tileY + 2
                        // would pass the last row 22.
                        if (levelMap[tileY + 1][tileX] < heightLimit && (tileY + 2 >= 23 || levelMap[tileY + 2][tileX] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 1:
                        if (levelMap[tileY - 1][tileX] < heightLimit && (tileY - 2 < 0 || levelMap[tileY - 2][tileX] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 2:
                        if (levelMap[tileY][tileX + 1] < heightLimit && (tileX + 2 >= 16 || levelMap[tileY][tileX + 2] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 3:
                        if (levelMap[tileY][tileX - 1] < heightLimit && (tileX - 2 < 0 || levelMap[tileY][tileX - 2] < heightLimit))
                        {
                            return;
                        }

                        break;
                    default:
                        return;
                }

                currentLayer[unitId][13] = 5;
            }
            else if (distance == 1 && currentLayer[unitId][21] != 0)
            {
                // Adjacent during cool-down: stand still.
                currentLayer[unitId][13] = 0;
            }
            else if (distance > 1 && distance <= 2)
            {
                // At exactly 2 tiles, request 3 if findDetour reports true, otherwise
                // request 1.
                if (findDetour(unitId, targetX, targetY))
                {
                    currentLayer[unitId][13] = 3;
                }
                else
                {
                    currentLayer[unitId][13] = 1;
                }
            }
            else
            {
                // Farther than 2 cells: request 2 unless following a detour in 3. Distance 0 also
                // ends here and keeps the request.
                if (distance <= 2 || currentLayer[unitId][12] == 3)
                {
                    return;
                }

                currentLayer[unitId][13] = 2;
            }
        }
    }

    /**
     * Plans type-1 units. Above level 1 they stand still. In level 1 they back off (22) when a
     * unit of a type other than 0 or 6 is adjacent, stop beside the target, step in front of it
     * when diagonal, and otherwise chase or detour.
     */
    private void planApproach(byte unitId, byte targetX, byte targetY, byte tileX, byte tileY, byte currentTargetX, byte currentTargetY, byte currentX, byte currentY)
    {
        if (mode > 1)
        {
            currentLayer[unitId][13] = 0;
        }
        else
        {
            int distance = Math.abs(targetX - tileX) + Math.abs(targetY - tileY);
            boolean depleted = currentLayer[unitId][20] <= 0;
            // Recoiling units keep their request.
            boolean recovering = currentLayer[unitId][12] == 21;

            if (!depleted && !recovering)
            {
                if (hasAdjacentEnemy(tileX, tileY))
                {
                    currentLayer[unitId][13] = 22;
                }
                else if (distance == 1 && (Math.abs(currentTargetX - currentX) < 3 || Math.abs(currentTargetY - currentY) < 3))
                {
                    // Adjacent and within 2 pixels of the target's offset on either axis: stop.
                    currentLayer[unitId][13] = 0;
                }
                else
                {
                    // Adjacent but farther off in pixels: the request stays unchanged.
                    if (distance <= 1)
                    {
                        return;
                    }

                    // Diagonal neighbour: aim for the tile ahead of unit 0 in its facing direction.
                    if (Math.abs(targetX - tileX) == 1 && Math.abs(targetY - tileY) == 1)
                    {
                        switch (currentLayer[0][5])
                        {
                            case 0:
                                // The step cell must be open and empty; it goes into the detour
                                // slots 18 and 19 and state 3 walks there.
                                if (levelMap[currentLayer[0][2] + 1][currentLayer[0][1]] < heightLimit && occupancy[currentLayer[0][2] + 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = currentLayer[0][1];
                                    currentLayer[unitId][19] = (byte)(currentLayer[0][2] + 1);
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 1:
                                if (levelMap[currentLayer[0][2] - 1][currentLayer[0][1]] < heightLimit && occupancy[currentLayer[0][2] - 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = currentLayer[0][1];
                                    currentLayer[unitId][19] = (byte)(currentLayer[0][2] - 1);
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 2:
                                if (levelMap[currentLayer[0][2]][currentLayer[0][1] + 1] < heightLimit && occupancy[currentLayer[0][2]][currentLayer[0][1] + 1] == 0)
                                {
                                    currentLayer[unitId][18] = (byte)(currentLayer[0][1] + 1);
                                    currentLayer[unitId][19] = currentLayer[0][2];
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 3:
                                if (levelMap[currentLayer[0][2]][currentLayer[0][1] - 1] < heightLimit && occupancy[currentLayer[0][2]][currentLayer[0][1] - 1] == 0)
                                {
                                    currentLayer[unitId][18] = (byte)(currentLayer[0][1] - 1);
                                    currentLayer[unitId][19] = currentLayer[0][2];
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                        }
                    }
                    else if (findDetour(unitId, targetX, targetY))
                    {
                        currentLayer[unitId][13] = 3;
                    }
                    else
                    {
                        // Already following a detour: keep going.
                        if (currentLayer[unitId][12] == 3)
                        {
                            return;
                        }

                        currentLayer[unitId][13] = 1;
                    }
                }
            }
        }
    }

    /**
     * Type-6 units: turn to an open side, pick an attack request from where the target stands,
     * settle the request, and apply its effects and the occupancy mark.
     */
    private void updateUnitState(byte unitId, byte targetX, byte targetY, byte tileX, byte tileY, byte targetPixelX, byte targetPixelY, byte pixelY) {
        // Differences are target minus unit. For example, targetX 5 and tileX 3 give xdiff 2.
        int xdiff = targetX - tileX;
        int ydiff = targetY - tileY;

        int yDistance = Math.abs(ydiff);

        // Pixel difference on y, used when both are in the same row.
        int pixelDiff = targetPixelY - pixelY;

        // face towards the open neighbouring cell
        if (levelMap[currentLayer[unitId][2]][currentLayer[unitId][1] + 1] < heightLimit) {
            // An open cell to the right is preferred; otherwise the unit faces an open left cell.
            currentLayer[unitId][5] = 3;
        } else {
            // If both neighbours are at or above heightLimit, the facing in [5] is kept.
            if (levelMap[currentLayer[unitId][2]][currentLayer[unitId][1] - 1] < heightLimit) {
                currentLayer[unitId][5] = 2;
            }
        }


        // A new request is chosen only with health left and cool-down 21 at 0.
        if (currentLayer[unitId][20] > 0 && currentLayer[unitId][21] == 0) {
            // Facing 3 (east): a target in the same row 1 or 2 columns east requests 15 or 16 at 1
            // column, 17 or 18 at 2. The lower number applies when the target's offset is at most
            // 16. A target 1 or 2 rows away and 1 or 2 columns east requests 19; anything else
            // requests 0, and other same-row columns keep the request.
            if (currentLayer[unitId][5] == 3) {
                if (!(yDistance == 0)) {
                    if ((yDistance == 1) || (yDistance == 2)) {

                        if (xdiff == 2 || xdiff == 1) {
                            currentLayer[unitId][13] = 19;
                        } else {

                            currentLayer[unitId][13] = 0;
                        }
                    }else {
                        currentLayer[unitId][13] = 0;
                    }
                } else {
                    if (xdiff != 2) {
                        if (xdiff != 1) {

                        } else {
                            if (targetPixelX <= 16) {
                                currentLayer[unitId][13] = 15;
                            } else {
                                currentLayer[unitId][13] = 16;
                            }
                        }
                    } else {
                        if (targetPixelX <= 16) {
                            currentLayer[unitId][13] = 17;
                        } else {
                            currentLayer[unitId][13] = 18;
                        }
                    }
                }
            } else {
                // Facing 2 (west) mirrors the east rules: columns -1 and -2, with the lower number
                // when the target's offset is at least 16.
                if (currentLayer[unitId][5] == 2) {
                    if (!(yDistance == 0)) {
                        if ((yDistance == 1) || (yDistance == 2)) {

                            if (xdiff == -2 || xdiff == -1) {

                                currentLayer[unitId][13] = 19;
                            } else {

                                currentLayer[unitId][13] = 0;
                            }
                        } else {
                            currentLayer[unitId][13] = 0;
                        }
                    } else {
                        if (xdiff != -2) {
                            if (xdiff != -1) {

                            } else {
                                if (targetPixelX >= 16) {
                                    currentLayer[unitId][13] = 15;
                                } else {
                                    currentLayer[unitId][13] = 16;
                                }
                            }
                        } else {
                            if (targetPixelX >= 16) {
                                currentLayer[unitId][13] = 17;
                            } else {
                                currentLayer[unitId][13] = 18;
                            }
                        }
                    }
                }
            }

        }


        // 0 and 19 wait for the current animation to end; 15 to 18 start at once from 0 or 19,
        // otherwise after the current animation.
        switch (currentLayer[unitId][13]) {
            case 0:
            case 19:
                if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8]) {
                    currentLayer[unitId][12] = currentLayer[unitId][13];
                }
                break;
            case 6:
                if (currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 7) {
                    currentLayer[unitId][12] = currentLayer[unitId][13];
                }
                break;
            case 7:
                currentLayer[unitId][12] = currentLayer[unitId][13];
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                if (currentLayer[unitId][12] != 19 && currentLayer[unitId][12] != 0) {
                    if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8]) {
                        currentLayer[unitId][12] = currentLayer[unitId][13];
                    }
                } else {
                    currentLayer[unitId][12] = currentLayer[unitId][13];
                    currentLayer[unitId][7] = 0;
                    currentLayer[unitId][9] = 0;
                }
                break;
            default:
                break;
        }

        switch (currentLayer[unitId][12]) {
            // As for other units, a finished state-6 animation becomes state 11 with cool-down 5.
            case 6:
                if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8]) {
                    currentLayer[unitId][12] = 11;
                    currentLayer[unitId][13] = 11;
                    currentLayer[unitId][21] = 5;
                    currentLayer[unitId][22] = 6;
                }
                break;
            case 11:
                if (currentLayer[unitId][21] == 0) {
                    currentLayer[unitId][12] = 7;
                    currentLayer[unitId][13] = 7;
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                    break;
                }
                // another unit holds this cell
                if (occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] != 0 && occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] != unitId + 1) {
                    // Another unit took the cell, so the fade ends at once.
                    currentLayer[unitId][12] = 7;
                    currentLayer[unitId][13] = 7;
                    break;
                }
                // The parity of [22] decides the marker: an even value clears it and an odd value
                // writes unitId + 1. Starting from 6, an even value is clear.
                if (currentLayer[unitId][22] % 2 == 0) {
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                    break;
                }
                occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte) (unitId + 1);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                // Frame 1 plays the attack sound; the last frame deals 5 and resets, starting
                // cool-down 10 and request 19.
                if (currentLayer[unitId][7] == 1 && currentLayer[unitId][9] == currentLayer[unitId][8]) {
                    playSound(3);
                    break;
                }
                if (currentLayer[unitId][7] >= super.animations[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8]) {
                    attack(unitId, (byte) 5);
                    resetUnitState(unitId);
                }
                break;
            case 19:
                // layer index is kept within 4..24
                if (ydiff > 0) {
                    // A vertical change takes precedence over a level difference. A positive ydiff
                    // means targetY was greater than tileY.
                    currentLayer[unitId][4]++;
                    if (currentLayer[unitId][4] > 24) {
                        currentLayer[unitId][4] = 24;
                    }
                } else if (ydiff < 0) {
                    currentLayer[unitId][4]--;
                    if (currentLayer[unitId][4] < 4) {
                        currentLayer[unitId][4] = 4;
                    }
                } else if (pixelDiff > 0) {
                    // In the same row the unit follows the target's pixel offset instead.
                    currentLayer[unitId][4]++;
                    if (currentLayer[unitId][4] > 24) {
                        currentLayer[unitId][4] = 24;
                    }
                } else if (pixelDiff < 0) {
                    currentLayer[unitId][4]--;
                    if (currentLayer[unitId][4] < 4) {
                        currentLayer[unitId][4] = 4;
                    }
                }
                break;
            default:
                break;
        }

        // A cell is stored as unitId + 1 so that 0 means empty. States 6, 7 and 11 do not claim
        // the unit's cell.
        if (currentLayer[unitId][12] != 7 && currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 11) {
            // States 6, 7 and 11 do not claim the cell.
            occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte) (unitId + 1);
        }
    }

	/**
	 * Type-5 units. They pick one of three attack states, 12, 13 or 14, from the distance to the
	 * target, settle the request, and apply hits and pushes straight to row 0. They then mark
	 * their cell and five neighbours.
	 */
	private void updateUnit(byte unit, byte targetX, byte targetY, byte unitX, byte unitY) {
	      int deltaX = Math.abs(targetX - unitX);
	      int deltaY = Math.abs(targetY - unitY);
	      // pick the next action from the distance to the target
	      if(this.currentLayer[unit][20] > 0 & this.currentLayer[unit][21] == 0) {
	         // Same column: 12 within 2 rows, 14 at 3 or 4 rows. One or two columns away within 2
	         // rows: 13. Anything else: 0.
	         if(deltaX == 0) {
	            if(deltaY <= 2) {
	               this.currentLayer[unit][13] = 12;
	            } else if(deltaY <= 4 && deltaY > 2) {
	               this.currentLayer[unit][13] = 14;
	            } else {
	               this.currentLayer[unit][13] = 0;
	            }
	         } else if(deltaX == 1 || deltaX == 2) {
	            if(deltaY <= 2) {
	               this.currentLayer[unit][13] = 13;
	            } else {
	               this.currentLayer[unit][13] = 0;
	            }
	         } else {
	            this.currentLayer[unit][13] = 0;
	         }
	      }

	      // 12, 13 and 14 can follow one another only once the current animation ends, and start
	      // at once from 0.
	      switch(this.currentLayer[unit][13]) {
	      case 0:
	    	 if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         }
	    	break;
	      case 6:
	    	 if(this.currentLayer[unit][12] != 6 && this.currentLayer[unit][12] != 7) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	    	}
	    	 break;
	      // A request of 7 also clears the player's slot 23, ending the fixed-row view.
	      case 7:
	    	 this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         this.currentLayer[0][23] = 0;
	    	break;
	      case 12:
	    	 if((this.currentLayer[unit][12] == 13 || this.currentLayer[unit][12] == 14 || this.currentLayer[unit][12] == 12) && this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         } else if(this.currentLayer[unit][12] == 0) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         }
	    	break;
	      case 13:
	    	 if((this.currentLayer[unit][12] == 12 || this.currentLayer[unit][12] == 14 || this.currentLayer[unit][12] == 13) && this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         } else if(this.currentLayer[unit][12] == 0) {
	            this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         }
	    	break;
	      case 14:
	    	 if((this.currentLayer[unit][12] == 13 || this.currentLayer[unit][12] == 12 || this.currentLayer[unit][12] == 14) && this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         } else if(this.currentLayer[unit][12] == 0) {
	            this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         }
	      }

	      switch(this.currentLayer[unit][12]) {
	      case 6:
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	            this.currentLayer[unit][12] = 11;
	            this.currentLayer[unit][13] = 11;
	            this.currentLayer[unit][21] = 5;
	            this.currentLayer[unit][22] = 6;
	         }
	         break;
	      case 11:
	         if(this.currentLayer[unit][21] == 0) {
	            this.currentLayer[unit][12] = 7;
	            this.currentLayer[unit][13] = 7;
	            this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	            this.mapCollision[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	         } else if(this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] == 0 || this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] == unit + 1) {
	            if(this.currentLayer[unit][22] % 2 == 0) {
	               this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	               this.mapCollision[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	            } else {
	               this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	               this.mapCollision[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = (byte)(unit + 1);
	            }
	         } else {
	            this.currentLayer[unit][12] = 7;
	            this.currentLayer[unit][13] = 7;
	         }
	         break;
	      case 12:
	         // State 12 hits on frame 2 when the target is straight ahead within 2 rows and row 0
	         // is not already being pushed. Row 0 loses 5 health, its hit effect starts, and it
	         // recoils (21) or, at 0 health, requests 6.
	         if(this.currentLayer[unit][7] == 2 && this.currentLayer[unit][9] == this.currentLayer[unit][8] && this.currentLayer[0][17] == 0 && deltaX == 0 && deltaY <= 2) {
	            this.currentLayer[0][17] = 1;
	            this.currentLayer[0][20] -= 5;
	            this.currentLayer[0][24] = 1;
	            this.currentLayer[0][25] = 0;
	            this.currentLayer[0][26] = 0;
	            if(this.currentLayer[0][20] <= 0) {
	               this.currentLayer[0][20] = 0;
	               this.currentLayer[0][13] = 6;
	            } else {
	               this.currentLayer[0][12] = 21;
	               this.currentLayer[0][13] = 21;
	            }
	         }

	         // The push moves row 0 down 12 pixels per call for 7 calls, 84 in total. Each call
	         // clears its old cells and re-places it without neighbour checks.
	         if(this.currentLayer[unit][7] >= 2 && this.currentLayer[0][17] == 1) {
	            if(this.currentLayer[0][15] < 7) {
	               wasMoving = true;
	               this.currentLayer[0][4] += 12;
	               this.currentLayer[0][15]++;
	               this.occupancy[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	               this.mapCollision[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	               this.updateOccupancy((byte)0, targetX, targetY, this.currentLayer[0][3], this.currentLayer[0][4], false);
	            } else {
	               this.currentLayer[0][15] = 0;
	               this.currentLayer[0][17] = 0;
	            }
	         }

	         // This state ends one delay tick earlier than the others (counter 9 equals slot 8
	         // minus 1), and the push is cleared then.
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            this.currentLayer[0][17] = 0;
	            this.currentLayer[0][15] = 0;
	         }
	         break;
	      case 13:
	         // The hit lands on frame 6 when the target is level or to the left, and on frame 8
	         // when it is to the right. It only lands while column 17 of unit 0 is 0, and the table
	         // below then sets that column.
	         if((this.currentLayer[unit][7] == 6 && unitX - targetX >= 0 || this.currentLayer[unit][7] == 8 && unitX - targetX < 0) && this.currentLayer[unit][9] == this.currentLayer[unit][8] && this.currentLayer[0][17] == 0) {
	            // Outside the 5x5 box around the unit nothing lands and the push state of unit 0
	            // is cleared. Example: target two tiles left and one down (unitX - targetX 2,
	            // unitY - targetY -1) gives code 1, which later moves unit 0 by +8 in column 3 and
	            // +16 in column 4 per step.
	            if(deltaX <= 2 && deltaY <= 2) {
	               // direction code from the offset between unit and target
	               if(unitX - targetX == 2 && unitY - targetY == -1) {
	                  this.currentLayer[0][17] = 1;
	               } else if(unitX - targetX == 2 && unitY - targetY == -2) {
	                  this.currentLayer[0][17] = 2;
	               } else if(unitX - targetX == 1 && unitY - targetY == -2) {
	                  this.currentLayer[0][17] = 3;
	               } else if(unitX - targetX == 0 && unitY - targetY == -2) {
	                  this.currentLayer[0][17] = 4;
	               } else if(unitX - targetX == 0 && unitY - targetY == -1) {
	                  this.currentLayer[0][17] = 4;
	               } else if(unitX - targetX == -1 && unitY - targetY == -2) {
	                  this.currentLayer[0][17] = 5;
	               } else if(unitX - targetX == -2 && unitY - targetY == -2) {
	            	  this.currentLayer[0][17] = 6;
	               } else if(unitX - targetX == -2 && unitY - targetY == -1) {
	                  this.currentLayer[0][17] = 7;
	               } else if(unitX - targetX == 1 && unitY - targetY == -1) {
	                  this.currentLayer[0][17] = 8;
	               } else if(unitX - targetX == -1 && unitY - targetY == -1) {
	                  this.currentLayer[0][17] = 9;
	               } else if(unitX - targetX == 2 && unitY - targetY == 1) {
	                  this.currentLayer[0][17] = 10;
	               } else if(unitX - targetX == 2 && unitY - targetY == 0) {
	                  this.currentLayer[0][17] = 11;
	               } else if(unitX - targetX == -2 && unitY - targetY == 1) {
	                  this.currentLayer[0][17] = 12;
	               } else if(unitX - targetX == -2 && unitY - targetY == 0) {
	                  this.currentLayer[0][17] = 13;
	               }

	               // A state-13 hit costs 10 health, against 5 for 12 and 3 for 14.
	               this.currentLayer[0][20] -= 10;
	               this.currentLayer[0][24] = 1;
	               this.currentLayer[0][25] = 0;
	               this.currentLayer[0][26] = 0;
	               if(this.currentLayer[0][20] <= 0) {
	                  this.currentLayer[0][20] = 0;
	                  this.currentLayer[0][13] = 6;
	               } else {
	                  this.currentLayer[0][12] = 21;
	                  this.currentLayer[0][13] = 21;
	               }
	            } else {
	               this.currentLayer[0][17] = 0;
	               this.currentLayer[0][15] = 0;
	            }
	         }

	         // From frame 7 on, the push moves row 0 by the stored code once per call, up to 7
	         // steps. Code 0 takes one off the step count and the shared increment adds it back,
	         // so nothing moves and the count stays.
	         if(this.currentLayer[unit][7] > 6) {
	            if(this.currentLayer[0][15] < 7) {
	               wasMoving = true;
	               // move unit 0 along the stored direction code
	               switch(this.currentLayer[0][17]) {
	               case 0:
	                  --this.currentLayer[0][15];
	                  break;
	               case 1:
	                  this.currentLayer[0][3] += 8;
	                  this.currentLayer[0][4] += 16;
	                  break;
	               case 2:
	                  this.currentLayer[0][3] += 12;
	                  this.currentLayer[0][4] += 12;
	                  break;
	               case 3:
	                  this.currentLayer[0][3] += 16;
	                  this.currentLayer[0][4] += 8;
	                  break;
	               case 4:
	                  this.currentLayer[0][3] += 16;
	                  break;
	               case 5:
	                  this.currentLayer[0][3] += 16;
	                  this.currentLayer[0][4] -= 8;
	                  break;
	               case 6:
	                  this.currentLayer[0][3] += 12;
	                  this.currentLayer[0][4] -= 12;
	                  break;
	               case 7:
	                  this.currentLayer[0][3] += 8;
	                  this.currentLayer[0][4] -= 16;
	                  break;
	               case 8:
	                  this.currentLayer[0][3] += 12;
	                  this.currentLayer[0][4] += 12;
	                  break;
	               case 9:
	                  this.currentLayer[0][3] += 12;
	                  this.currentLayer[0][4] -= 12;
	                  break;
	               case 10:
	                  this.currentLayer[0][3] -= 8;
	                  this.currentLayer[0][4] += 16;
	                  break;
	               case 11:
	                  this.currentLayer[0][4] += 12;
	                  break;
	               case 12:
	                  this.currentLayer[0][3] -= 8;
	                  this.currentLayer[0][4] -= 16;
	                  break;
	               case 13:
	                  this.currentLayer[0][4] -= 12;
	               }

	               this.currentLayer[0][15]++;
	            } else {
	               this.currentLayer[0][15] = 0;
	               this.currentLayer[0][17] = 0;
	            }

	            // Row 0 is cleared and re-placed from its offsets on every such call, even with
	            // code 0.
	            this.occupancy[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	            this.mapCollision[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	            this.updateOccupancy((byte)0, targetX, targetY, this.currentLayer[0][3], this.currentLayer[0][4], false);
	         }

	         // The end of state 13 also clears the push.
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            this.currentLayer[0][17] = 0;
	            this.currentLayer[0][15] = 0;
	         }
	         break;
	      case 14:
	         // State 14 hits only when its animation ends and the target is still 3 or 4 rows away
	         // in the same column, for 3 damage.
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            if(deltaX == 0 && deltaY <= 4 && deltaY > 2) {
	               this.currentLayer[0][20] -= 3;
	               this.currentLayer[0][24] = 1;
	               this.currentLayer[0][25] = 0;
	               this.currentLayer[0][26] = 0;
	               if(this.currentLayer[0][20] <= 0) {
	                  this.currentLayer[0][20] = 0;
	                  this.currentLayer[0][13] = 6;
	               } else {
	                  this.currentLayer[0][12] = 21;
	                  this.currentLayer[0][13] = 21;
	               }
	            }
	         }
	      }

	      // mark or clear the cells the unit covers
	      if(this.currentLayer[unit][12] == 11 || this.currentLayer[unit][12] == 7) {
	         // Only 7 clears the cells; 11 leaves them as they are.
	         if(this.currentLayer[unit][12] == 7) {
	            this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = 0;
	            this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] - 1] = 0;
	            this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1]] = 0;
	            this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] + 1] = 0;
	            this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] - 1] = 0;
	            this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] + 1] = 0;
	         }
	      } else {
	         // Cells store unit + 1 so that 0 stays free, which means unit 0 is written as 1. The
	         // five neighbours (three in the row above, one on each side) get blockMarker instead.
	         // Column 2 and column 1 must be at least 1, and column 1 must be below the last grid
	         // column, or these writes go out of bounds.
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = (byte)(unit + 1);
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] - 1] = blockMarker;
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1]] = blockMarker;
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] + 1] = blockMarker;
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] - 1] = blockMarker;
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] + 1] = blockMarker;
	      }

	   }

	 /**
	  * Runs the entry work for a new state id; asking for the current state does nothing.
	  */
	 public final void enterState(int stateCode) {
	      if (stateCode == this.screenState) return;
	      switch (stateCode) {
	      // Text and question states start with the reveal reset.
	      case -2: case 10: case 12: case 13:
	         revealed = 0;
	         revealEnd = -1;
	         break;
	      // Boot frees every resource and waits 3000 ms.
	      case 0:
	         timeLeft = 3000L;
	         this.unload();
	         this.clearResources();
	         System.gc();
	         break;
	      case 2:
	         // A new 21-entry array replaces counters, so code still holding the old array keeps its
	         // values.
	         counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	         try { this.images[1] = Image.createImage("/game_over.png"); }
	         catch (IOException e) { e.printStackTrace(); }
	         break;
	      // Splash states 3, 4 and 5 each load one image into slot 0 and show it for 3000 ms.
	      case 3:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_newline.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         timeLeft = 3000L;
	         break;
	      case 4:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_mindmatics.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         timeLeft = 3000L;
	         break;
	      case 5:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_anino.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         timeLeft = 3000L;
	         break;
	      // The main menu loads its title images into slots 1 to 4.
	      case 6:
	         this.unload();
	         try {
	            this.images[1] = Image.createImage("/logo_soap.png");
	            this.images[2] = Image.createImage("/title_snakes.png");
	            this.images[3] = Image.createImage("/title_onaplane.png");
	            this.images[4] = Image.createImage("/logo_copyright.png");
	            System.out.println(this.message);
	            // titles start just outside the left and right screen edges
	            this.logoX  = -(this.images[2].getWidth() + 14);
	            this.titleX = ScreenView.screenWidth + (this.images[3].getWidth() + 14);
	            this.titleY = 0;
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         timeLeft = 3000L;
	         break;
	      // Level end plays sound 9 twice.
	      case 9:
	         this.loadSound(9);
	         this.playSound(2, 9);
	         break;
	      // Level intro: counters are replaced with a new 21-entry array and sound 1 plays once.
	      case 11:
	         revealed = 0;
	         revealEnd = -1;
	         counters = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	         this.loadSound(1);
	         this.playSound(1);
	         break;
	      // Loading: loadResources runs here, repainting progress as it goes.
	      case 14:
	         this.unload();
	         timeLeft = 3000L;
	         super.selectedRow = 0;
	         this.loadResources();
	         break;
	      // Play loads the sound effects it uses.
	      case 15:
	         this.loadSound(3);
	         this.loadSound(4);
	         this.loadSound(6);
	         this.loadSound(7);
	         this.loadSound(8);
	         this.loadSound(2);
	         this.loadSound(5);
	         break;
	      }
	   }

	 private boolean loadSettings() {
	      try {
	         RecordStore store;
	         // An empty store is closed and false is returned, with soundOn and hintsOn left as
	         // they were.
	         if ((store = RecordStore.openRecordStore("soap_settings", true)).getNumRecords() <= 0) {
	            store.closeRecordStore();
	            return false;
	         }
	         byte[] data = new byte[store.getRecordSize(1)];
	         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	         DataInputStream dataStream = new DataInputStream(byteStream);
	         store.getRecord(1, data, 0);
	         // The read order must match saveSettings: soundOn, then hintsOn, one byte each.
	         this.soundOn = dataStream.readBoolean();
	         this.hintsOn = dataStream.readBoolean();
	         dataStream.close();
	         byteStream.close();
	         store.closeRecordStore();
	         return true;
	      }
	      catch (Exception e) {
	         // A read error turns both options back on.
	         this.soundOn = true;
	         this.hintsOn = true;
	         e.printStackTrace();
	         return false;
	      }
	   }

	 /**
	  * Writes soundOn and hintsOn as one boolean byte each into record 1 of the settings store,
	  * adding the record the first time.
	  */
	 private boolean saveSettings() {
	      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	      DataOutputStream dataStream = new DataOutputStream(byteStream);
	      RecordStore store = null;
	      try {
	         store = RecordStore.openRecordStore("soap_settings", true);
	         dataStream.writeBoolean(this.soundOn);
	         dataStream.writeBoolean(this.hintsOn);
	         dataStream.flush();
	         byte[] data = byteStream.toByteArray();
	         if (store.getNumRecords() > 0) {
	            store.setRecord(1, data, 0, data.length);
	         } else {
	            store.addRecord(data, 0, data.length);
	         }
	         byteStream.reset();
	         dataStream.close();
	         byteStream.close();
	         store.closeRecordStore();
	         return true;
	      }
	      catch (Exception e) {
	         e.printStackTrace();
	         // A failed write still closes the store it opened.
	         if (store != null) {
	            try { store.closeRecordStore(); } catch (Exception notOpen) {}
	         }
	         return false;
	      }
	   }

	 /**
	  * col and row are cast to byte, so 200 is stored as -56. carrying 1 stores 1 in column 17 and
	  * carried in column 15; any other carrying value clears column 17 and leaves column 15
	  * unchanged. These are the columns updateUnit uses as direction code and step counter.
	  */
	 private static void placeEntity(int entity, int layer, int col, int row, int carrying, int carried) {
	      // The cell is written as given, with no range check.
	      entityLayers[layer][entity][1] = (byte)col;
	      entityLayers[layer][entity][2] = (byte)row;
	      if (carrying == 1) {
	         entityLayers[layer][entity][17] = (byte)carrying;
	         entityLayers[layer][entity][15] = (byte)carried;
	      } else {
	         entityLayers[layer][entity][17] = 0;
	      }
	   }

    /**
     * Used only by level 2's random placements, which place an entity and then its partner on the
     * same cell.
     */
    private static void placeUnit(
            int entity,
            int layer,
            int col,
            int row,
            int goalCol,
            int goalRow,
            int patrol,
            int hidden) {

        // entityLayers is indexed [layer][entity], the reverse of the parameter order. hidden 1 also
        // sets slots 12 and 13 to 8; any other value leaves them as they were.
        entityLayers[layer][entity][1] = (byte) col;
        entityLayers[layer][entity][2] = (byte) row;
        entityLayers[layer][entity][15] = (byte) goalCol;
        entityLayers[layer][entity][16] = (byte) goalRow;
        entityLayers[layer][entity][17] = (byte) patrol;

        if (hidden == 1) {
            entityLayers[layer][entity][12] = 8;
            entityLayers[layer][entity][13] = 8;
        }
    }

    /**
     * This writes only slots 1 and 2, matching the first two writes of placeUnit.
     */
    private static void moveEntity(int entity, int layer, int col, int row) {

        // Used by levels 3 and 4 to put a unit on a chosen pickup cell.
        entityLayers[layer][entity][1] = (byte) col;
        entityLayers[layer][entity][2] = (byte) row;
    }

    /**
     * An entry in state 1 with conditions and no triggers becomes state 2 once every checked pair
     * (itemFlags index, expected value) matches, and scriptRunning is raised. Each index must lie within
     * itemFlags's 8 entries. A conditions row of two bytes or fewer checks no pair, so total and
     * matches are both 0 and the entry turns at once.
     */
    private static void updateConditions() {

        // Called when the ninth state-10 unit finishes while LEVEL_TWO_ITEM is set.
        for (int index = 0; index < hasConditions.length; index++) {
            if (hasConditions[index] && scriptStates[index] == 1 && !hasTriggers[index]) {

                int matches = 0;
                int total = 0;

                for (int k = 0; k < conditions[index].length - 2; k += 2) {
                    total++;

                    if (itemFlags[conditions[index][k]] == conditions[index][k + 1]) {
                        matches++;
                    }
                }

                if (total == matches) {
                    scriptStates[index] = 2;
                    scriptRunning = true;
                }
            }
        }
    }

    /**
     * Ends an action: requests 0 (type 6 requests 19), applies it at once, and starts cool-down
     * slot 21: 1 for types 0 and 1, 5 for 2, 3 and 5, 10 for 6, with slot 22 at 5. Example: a
     * type-2 unit waits 5 steps of 5 calls, 25 calls, before planStep lets it attack again.
     */
    private static void resetUnitState(
            byte unit) {

        currentLayer[unit][22] = 5;
        currentLayer[unit][13] = 0;

        switch (currentLayer[unit][0]) {

            case 0:
                currentLayer[unit][21] = 1;
                currentLayer[unit][22] = 5;
                break;

            case 1:
                currentLayer[unit][21] = 1;
                currentLayer[unit][22] = 5;
                break;

            case 2:
                currentLayer[unit][21] = 5;
                break;

            case 3:
                currentLayer[unit][21] = 5;
                break;

            case 5:
                currentLayer[unit][21] = 5;
                break;

            case 6:
                currentLayer[unit][21] = 10;
                currentLayer[unit][13] = 19;
                break;
        }

        // Applied directly, without the animation-end wait other transitions use.
        currentLayer[unit][12] = currentLayer[unit][13];
    }

    // Steps a unit's pixel offsets toward the target cell and offset, then re-places it in the grid.
    private void moveUnit(
            byte targetPixelY,
            byte currentRow,
            byte targetRow,
            byte currentPixelY,
            int unit,
            byte currentCol,
            byte currentPixelX,
            byte targetCol,
            byte targetPixelX) {

        // Across cells the offset moves a full step; updateOccupancy then carries it into the next
        // cell. Within the target cell it stops on the target offset.
        if (targetCol - currentCol > 0) {
            currentLayer[unit][3] = (byte) (currentLayer[unit][3] + currentLayer[unit][14]);
        } else if (targetCol - currentCol < 0) {
            currentLayer[unit][3] = (byte) (currentLayer[unit][3] - currentLayer[unit][14]);
        } else if (targetPixelX > currentPixelX) {
            currentLayer[unit][3] += currentLayer[unit][14];

            if (targetPixelX < currentLayer[unit][3]) {
                currentLayer[unit][3] = targetPixelX;
            }
        } else if (targetPixelX < currentPixelX) {
            currentLayer[unit][3] -= currentLayer[unit][14];

            if (targetPixelX > currentLayer[unit][3]) {
                currentLayer[unit][3] = targetPixelX;
            }
        }

        if (targetRow - currentRow > 0) {
            currentLayer[unit][4] = (byte) (currentLayer[unit][4] + currentLayer[unit][14]);
        } else if (targetRow - currentRow < 0) {
            currentLayer[unit][4] = (byte) (currentLayer[unit][4] - currentLayer[unit][14]);
        } else if (targetPixelY > currentPixelY) {
            // If the step did not reach past the target, the value stands and the unit is
            // re-placed; otherwise it is set to the target before re-placing.
            currentLayer[unit][4] += currentLayer[unit][14];

            if (targetPixelY >= currentLayer[unit][4]) {
                updateOccupancy((byte) unit, currentCol, currentRow, currentLayer[unit][3], currentLayer[unit][4], true);
                setFacing(unit, currentCol, currentRow, targetCol, targetRow);
                return;
            }

            currentLayer[unit][4] = targetPixelY;
        } else if (targetPixelY < currentLayer[unit][4]) {
            currentLayer[unit][4] -= currentLayer[unit][14];

            if (targetPixelY <= currentLayer[unit][4]) {
                updateOccupancy((byte) unit, currentCol, currentRow, currentLayer[unit][3], currentLayer[unit][4], true);
                setFacing(unit, currentCol, currentRow, targetCol, targetRow);
                return;
            }

            currentLayer[unit][4] = targetPixelY;
        }

        // Every path ends by re-placing the unit in the grids and turning it toward its target.
        updateOccupancy((byte) unit, currentCol, currentRow, currentLayer[unit][3], currentLayer[unit][4], true);
        setFacing(unit, currentCol, currentRow, targetCol, targetRow);
    }

    // Places a unit in the grid, moving it to a neighbouring cell when its pixel offset leaves the 32-pixel cell.
    private static void updateOccupancy(
            byte unit,
            byte col,
            byte row,
            byte pixelX,
            byte pixelY,
            boolean checkNeighbors) {

        if (checkNeighbors) {

            // The player is held behind the unit in the cell it faces: its offset cannot pass that
            // unit's offset. Example: facing 0 with the unit above at offset 20, an offset of 10
            // is raised to 20. Value 2 (row 1) and the marker are ignored.
            if (unit == 0) {

                switch (currentLayer[unit][5]) {

                    case 0:
                        if (row - 1 > 0
                                && occupancy[row - 1][col] != blockMarker
                                && occupancy[row - 1][col] != 2
                                && occupancy[row - 1][col] > 0
                                && pixelY < currentLayer[occupancy[row - 1][col] - 1][4]) {

                            pixelY = currentLayer[occupancy[row - 1][col] - 1][4];
                        }
                        break;

                    case 1:
                        if (row + 1 < 23
                                && occupancy[row + 1][col] != blockMarker
                                && occupancy[row + 1][col] != 2
                                && occupancy[row + 1][col] > 0
                                && pixelY > currentLayer[occupancy[row + 1][col] - 1][4]) {

                            pixelY = currentLayer[occupancy[row + 1][col] - 1][4];
                        }
                        break;

                    case 2:
                        if (col - 1 > 0
                                && occupancy[row][col - 1] > 0
                                && occupancy[row][col - 1] != blockMarker
                                && occupancy[row][col - 1] != 2
                                && pixelX < currentLayer[occupancy[row][col - 1] - 1][3]) {

                            pixelX = currentLayer[occupancy[row][col - 1] - 1][3];
                        }
                        break;

                    case 3:
                        if (col + 1 < 16
                                && occupancy[row][col + 1] > 0
                                && occupancy[row][col + 1] != blockMarker
                                && occupancy[row][col + 1] != 2
                                && pixelX > currentLayer[occupancy[row][col + 1] - 1][3]) {

                            pixelX = currentLayer[occupancy[row][col + 1] - 1][3];
                        }
                        break;

                    default:
                        break;
                }

            } else if (currentLayer[unit][0] != 1) {

                switch (currentLayer[unit][5]) {

                    case 0:
                        if (row - 1 > 0) {

                            if (occupancy[row - 1][col] != blockMarker
                                    && occupancy[row - 1][col] > 0
                                    && pixelY < currentLayer[occupancy[row - 1][col] - 1][4]) {

                                pixelY = currentLayer[occupancy[row - 1][col] - 1][4];
                            }

                            if (mapCollision[row - 1][col] != blockMarker
                                    && mapCollision[row - 1][col] > 0
                                    && pixelY < currentLayer[mapCollision[row - 1][col] - 1][4]) {

                                pixelY = currentLayer[mapCollision[row - 1][col] - 1][4];
                            }
                        }
                        break;

                    case 1:
                        if (row + 1 < 23) {

                            if (occupancy[row + 1][col] != blockMarker
                                    && occupancy[row + 1][col] > 0
                                    && pixelY > currentLayer[occupancy[row + 1][col] - 1][4]) {

                                pixelY = currentLayer[occupancy[row + 1][col] - 1][4];
                            }

                            if (mapCollision[row + 1][col] != blockMarker
                                    && mapCollision[row + 1][col] > 0
                                    && pixelY > currentLayer[mapCollision[row + 1][col] - 1][4]) {

                                pixelY = currentLayer[mapCollision[row + 1][col] - 1][4];
                            }
                        }
                        break;

                    case 2:
                        if (col - 1 > 0) {

                            if (occupancy[row][col - 1] > 0
                                    && occupancy[row][col - 1] != blockMarker
                                    && pixelX < currentLayer[occupancy[row][col - 1] - 1][3]) {

                                pixelX = currentLayer[occupancy[row][col - 1] - 1][3];
                            }

                            if (mapCollision[row][col - 1] > 0
                                    && mapCollision[row][col - 1] != blockMarker
                                    && pixelX < currentLayer[mapCollision[row][col - 1] - 1][3]) {

                                pixelX = currentLayer[mapCollision[row][col - 1] - 1][3];
                            }
                        }
                        break;

                    case 3:
                        if (col + 1 < 16) {

                            if (occupancy[row][col + 1] > 0
                                    && occupancy[row][col + 1] != blockMarker
                                    && pixelX > currentLayer[occupancy[row][col + 1] - 1][3]) {

                                pixelX = currentLayer[occupancy[row][col + 1] - 1][3];
                            }

                            if (mapCollision[row][col + 1] > 0
                                    && mapCollision[row][col + 1] != blockMarker
                                    && pixelX > currentLayer[mapCollision[row][col + 1] - 1][3]) {

                                pixelX = currentLayer[mapCollision[row][col + 1] - 1][3];
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // X is resolved before Y, so a diagonal step tests the vertical move in the column the
        // unit has just entered. Leaving through the low edge puts the unit at offset lastOffset in
        // the new cell. For example, offset -3 in column 5 becomes column 4 at offset 31 while
        // lastOffset keeps its initial value.
        if (pixelX < 0) {

            pixelX = lastOffset;

            // A blocked or taken cell, or column 0, keeps the unit at offset 0 in its own cell.
            // The player may also enter row 1's cell (value 2) while row 1 is active.
            if (col > 0) {

                if (levelMap[row][col - 1] < heightLimit && occupancy[row][col - 1] == 0) {
                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;

                    col = (byte) (col - 1);
                } else if (unit == 0
                        && occupancy[row][col - 1] == 2
                        && currentLayer[1][0] == 1) {

                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;
                    col = (byte) (col - 1);
                } else {
                    pixelX = 0;
                }
            } else if (col == 0) {
                pixelX = 0;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                col = (byte) (col - 1);
            }
        } else if (pixelX >= 32) {

            // Crossing the right edge follows the same rules, stopping at lastOffset when blocked
            // or at column 15.
            pixelX = 0;

            if (col < 15) {

                if ((levelMap[row][col + 1] < heightLimit && occupancy[row][col + 1] == 0)
                        || (unit == 0
                        && occupancy[row][col + 1] == 2
                        && currentLayer[1][0] == 1)) {

                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;
                    col = (byte) (col + 1);
                } else {
                    pixelX = lastOffset;
                }
            } else if (col == 15) {
                pixelX = lastOffset;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                col = (byte) (col + 1);
            }
        }

        if (pixelY < 0) {

            pixelY = lastOffset;

            if (row > 0) {

                if (levelMap[row - 1][col] < heightLimit && occupancy[row - 1][col] == 0) {
                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;

                    row = (byte) (row - 1);
                } else if (unit == 0
                        && occupancy[row - 1][col] == 2
                        && currentLayer[1][0] == 1) {

                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;
                    row = (byte) (row - 1);
                } else {
                    pixelY = 0;
                }
            } else if (row == 0) {
                pixelY = 0;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                row = (byte) (row - 1);
            }
        } else if (pixelY >= 32) {

            // Crossing the bottom edge stops at lastOffset when blocked or at row 22.
            pixelY = 0;

            if (row < 22) {

                if ((levelMap[row + 1][col] < heightLimit && occupancy[row + 1][col] == 0)
                        || (unit == 0
                        && occupancy[row + 1][col] == 2
                        && currentLayer[1][0] == 1)) {

                    occupancy[row][col] = 0;
                    mapCollision[row][col] = 0;
                    row = (byte) (row + 1);
                } else {
                    pixelY = lastOffset;
                }
            } else if (row == 22) {
                pixelY = lastOffset;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                row = (byte) (row + 1);
            }
        }

        // Clamps keep the cell inside the 23 by 16 map.
        if (row < 0) {
            row = 0;
        } else if (row >= 23) {
            row = 22;
        }

        if (col < 0) {
            col = 0;
        } else if (col >= 16) {
            col = 15;
        }

        // Cells store unit + 1 so that 0 means empty, and the neighbour lookups subtract 1 to get
        // back to the currentLayer row. The unit index must keep unit + 1 below blockMarker, or
        // the cell would read as the marker.
        occupancy[row][col] = (byte) (unit + 1);
        // Both grids get the unit. The old cell was cleared above only when the unit changed cell.
        mapCollision[row][col] = (byte) (unit + 1);

        currentLayer[unit][1] = col;
        currentLayer[unit][2] = row;
        currentLayer[unit][3] = pixelX;
        currentLayer[unit][4] = pixelY;
    }

	
	/**
	 * Resolves one attack by attacker against the cell it faces. damage is the attack power taken
	 * off the victim's slot 20, and it may be halved first. Every early return leaves all units
	 * untouched.
	 */
	private void attack( byte attacker, byte damage )
	{
		// victim is a currentLayer row, -1 for none; 126 stands for the marker cell.
		byte col, row = 0;
		int victim = -1;
		col = currentLayer[attacker][1];
		row = currentLayer[attacker][2];
		switch ( currentLayer[attacker][5] )
		{
			case 0: // NORTH
			
			// Types 0 and 1: a type-1 unit ahead is passed over for findNearbyUnit, which looks up
			// to two columns either side for the marker or a type-6 unit. An empty cell ahead also
			// tries findNearbyUnit, and a type 6 directly ahead cancels the attack.
			if ( (currentLayer[attacker][0] == 0) || (currentLayer[attacker][0] == 1) )
			{
				if ( row - 1 >= 0 )
				{
					if ( occupancy[row-1][col] > 0 )
					{
						victim = occupancy[row-1][col]-1;
						if ( victim !=blockMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
							if ( currentLayer[victim][0] == 1 )
							{
								// look for another target beside the unit
								victim = findNearbyUnit( col, row );
							}
						}
					}
					else
						victim = findNearbyUnit( col, row );
				}
			}
			else
			{
				// Other types hit only the cell ahead. A cell where the player stands counts as
				// victim 0 even if occupancy holds something else.
				if ( row - 1 >= 0 )
				{
					if ( row - 1 != currentLayer[0][2] || col != currentLayer[0][1] )
					{
						if ( occupancy[row-1][col] > 0 )
							victim = occupancy[row-1][col]-1;
					}
					else
						victim = 0;
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 1:	// SOUTH
			
			if ( (currentLayer[attacker][0] == 0) || (currentLayer[attacker][0] == 1) )
			{
				if ( row+1 < 23 )
				{
					if ( occupancy[row+1][col] > 0 )
					{
						victim = occupancy[row+1][col]-1;
						if ( victim !=blockMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
							if ( currentLayer[victim][0] == 1 )
							{
								// look for another target beside the unit
								victim = findNearbyUnit( col, row );
							}
						}
					}
					else
						victim = findNearbyUnit( col, row );
				}
			}
			else
			{
				if ( row+1 < 23 )
				{
					if ( row+1 != currentLayer[0][2] || col != currentLayer[0][1] )
					{
						if (occupancy[row+1][col] > 0 )
							victim = occupancy[row+1][col]-1;
					}
					else
						victim = 0;
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 2: // WEST
			
			// Type 6 reaches two cells: the adjacent cell, or the one beyond if the adjacent one
			// is empty.
			if ( (currentLayer[attacker][0] != 0) && (currentLayer[attacker][0] != 1) )
			{
				if ( currentLayer[attacker][0] == 6 )
				{
					if ( col - 1 >= 0 )
					{
						if ( occupancy[row][col-1] > 0 )
						{
							victim = occupancy[row][col-1]-1;

						}
						else
						{
							if ( col - 2 >= 0 )
							{
								if ( occupancy[row][col-2] > 0 )
								{
									victim = occupancy[row][col-2]-1;
								}
							}
						}
					}
				}
				else
				{
					if ( col-1 >= 0 )
					{
						if ( row != currentLayer[0][2] || col-1 != currentLayer[0][1] )
						{
							if ( occupancy[row][col-1] > 0 )
								victim = occupancy[row][col-1]-1;
						}
						else
							victim = 0;
					}
				}
			}
			else
			{
				// Types 0 and 1 facing west hit the adjacent cell, where a type 6 cancels the
				// attack. If it is empty, a cell two away counts only if it holds a type 6.
				if ( col - 1 >= 0 )
				{
					
					if ( occupancy[row][col-1] > 0 )
					{
						victim = occupancy[row][col-1]-1;
						if ( victim !=blockMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
						}
					}
					else
					{
						if ( col - 2 >= 0 && occupancy[row][col-2] > 0 )
						{
							if (occupancy[row][col-2] != blockMarker )
							{
								victim = occupancy[row][col-2]-1;
								if (currentLayer[victim][0] != 6 ) return;
							}
						}
					}
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 3: // EAST
			
			if ( (currentLayer[attacker][0] != 0) && (currentLayer[attacker][0] != 1) )
			{
				if ( currentLayer[attacker][0] == 6 )
				{
					if ( col+1 < 16 )
					{
						if ( occupancy[row][col+1] > 0 )
						{
							victim = occupancy[row][col+1]-1;
						}
						else
						{
							if ( col+2 < 16 )
							{
								if ( occupancy[row][col+2] > 0 )
									victim = occupancy[row][col+2]-1;
							}
						}
					}
				}
				else
				{
					if ( col+1 < 16 )
					{
						if ( row != currentLayer[0][2] || col+1 != currentLayer[0][1] )
						{
							if ( occupancy[row][col+1] > 0 )
								victim = occupancy[row][col+1]-1;
						}
						else
							victim = 0;
					}
				}
			}
			else
			{
				if ( col+1 < 16 )
				{
					if ( occupancy[row][col+1] > 0 )
					{
						victim = occupancy[row][col+1]-1;
						if ( victim !=blockMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
						}
					}
					else
					{
						if ( col+2 < 16 && occupancy[row][col+2] > 0 )
						{
							if ( occupancy[row][col+2] != blockMarker )
							{
								victim = occupancy[row][col+2]-1;
								if (currentLayer[victim][0] != 6 ) return;
							}
						}
					}
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
		}
		// Index 126 becomes unit 2, but only if unit 2 is type 5 and stands exactly one row above
		// the attacker's row (row minus its y equals 1). Otherwise nothing is hit.
		if ( victim == blockMarker -1 )
		{
			// the marker cell counts as unit 2, but only when that unit is of type 5 and one row above
			victim = 2;
			if ( currentLayer[2][0] != 5 )
				return;
			if ( row - currentLayer[2][2] != 1)
				return;
		}
		
		// A magical hit does not force the recoil state 21 on a surviving victim.
		boolean isMagical = false;
		// Type-based modifiers apply only when attacker 0 attacks.
		if ( attacker == 0 && victim != -1 && victim > -1 )
		{
			// A type-4 victim is immune to the player's state-5 attack.
			if ( currentLayer[victim][0] == 4 )
			{
				if ( currentLayer[attacker][12] == 5 )
					return;
			}
			else if ( currentLayer[victim][0] == 6 )
			{
				// A type-6 victim ignores state-4 attacks and can be hit only in its states 15 to
				// 18.
				if ( currentLayer[attacker][12] == 4 )
				return;
				if ( currentLayer[victim][12] == 15 || currentLayer[victim][12] == 16 || 
				currentLayer[victim][12] == 17 || currentLayer[victim][12] == 18 )
				{
					isMagical = true;
				}
				else
				return;
			}
			else if ( currentLayer[victim][0] == 1 )
			{
				// The player never hurts type 1.
				return;
			}
			else if ( currentLayer[victim][0] == 2 )
			{
				// A type 2 victim always takes half power (7 becomes 3, rounding down). The
				// exception is an attacker in state 4 against a victim in state 4 or 5 whose slot 7
				// is at least 5, which takes full power. The hit is magical either way.
				if ( currentLayer[attacker][12] == 4 )
				{
					if ( currentLayer[victim][12] != 4 && currentLayer[victim][12] != 5 )
						// halve the attack power
						damage = (byte) (damage >> 1);
					else
						if ( currentLayer[victim][7] < 5 )
							damage = (byte) (damage >> 1);
				}
				else
					damage = (byte) (damage >> 1);
					
				isMagical = true;
			}
			else if ( currentLayer[victim][0] == 3)
			{
				if ( currentLayer[attacker][12] == 4 )
				{
					if ( currentLayer[victim][12] == 4 )
					{
						// A state 4 victim of a state 4 attacker switches to state 20 in both slots
						// and takes full power.
						currentLayer[victim][12] = 20;
						currentLayer[victim][13] = 20;
						isMagical = true;
					}
					else
					{
						damage = (byte) (damage >> 1);
						if ( currentLayer[victim][12] == 20 )
							isMagical = true;
					}
				}
				else if ( currentLayer[attacker][12] == 5 )
				{
					if ( currentLayer[victim][12] == 4 )
					{
						damage = (byte) (damage >> 1);
						isMagical = true;
					}
					else if ( currentLayer[victim][12] != 20 )
					{
						damage = (byte) ( damage >> 1);
					}
					if ( currentLayer[victim][12] == 20 )
						isMagical = true;									
				}
			}
		}
		// Damage is applied for any victim found, whatever the attacker, including when no modifier
		// branch ran.
		if ( victim > -1 )
		{
			if ( currentLayer[victim][0] == 4 )
			{
				// Type 4 with slot 17 = 1 passes the hit to the unit in its slot 15. That unit
				// gets state 9, or 10 at 0 health, with no recoil, unless it is already in 7 or
				// 10.
				if ( currentLayer[victim][17] == 1 )
				{
					// the hit goes to the unit stored in slot 15
					victim = currentLayer[victim][15];
					if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 10 ) return;
					currentLayer[victim][20] -= damage;
					if ( currentLayer[victim][20] <= 0 )
					{
						currentLayer[victim][20] = 0;
						currentLayer[victim][13] = 10;
					}
					else
						currentLayer[victim][13] = 9;
						
					currentLayer[victim][24] = 1;
					currentLayer[victim][25] = 0;
					currentLayer[victim][26] = 0;
				}
				else
				{
					// A kill requests 6 unless the victim is already dying or dead; a surviving
					// non-magical hit forces recoil 21, except for type 5.
					currentLayer[victim][20] -= damage;
					if ( currentLayer[victim][20] <= 0 )
					{
						currentLayer[victim][20] = 0;
						
						if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 6
						|| currentLayer[victim][12] == 11 ) return;
						
						currentLayer[victim][13] = 6;
					}
					else
					{
						if ( !isMagical && currentLayer[victim][0] != 5 )
						{
							currentLayer[victim][12] = 21;
							currentLayer[victim][13] = 21;
						}
					}
					currentLayer[victim][24] = 1;
					currentLayer[victim][25] = 0;
					currentLayer[victim][26] = 0;
				}
			}
			else
			{
				// Example: health 12 hit by a type 3 for 7 drops to 5 and recoils. A second hit
				// gives -2, stored as 0, and requests 6.
				currentLayer[victim][20] -= damage; // attack power comes off Target Hit Points
				if ( currentLayer[victim][20] <= 0 )
				{
					currentLayer[victim][20] = 0;
					if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 6
					|| currentLayer[victim][12] == 11 ) return;
					currentLayer[victim][13] = 6;
				}
				else
				{
					if ( !isMagical && currentLayer[victim][0] != 5 )
					{
						currentLayer[victim][12] = 21;
						currentLayer[victim][13] = 21;
					}
				}
				// Every landed hit starts the hit effect in slots 24 to 26.
				currentLayer[victim][24] = 1;
				currentLayer[victim][25] = 0;
				currentLayer[victim][26] = 0;
			}
		}
	}

	/**
	 * Turns a moving or attacking unit (type above 0) toward the target along the axis with the
	 * larger distance, with ties going to the vertical axis. Example: dx 3 and dy 3 face north or
	 * south.
	 */
	private static void setFacing( int unit, byte unitTileX, byte unitTileY,
									byte targetX, byte targetY )
	{
		if ( currentLayer[unit][0] > 0 )
		{
			if ( currentLayer[unit][12] == 1
			|| currentLayer[unit][12] == 2
			|| currentLayer[unit][12] == 4
			|| currentLayer[unit][12] == 5
			|| currentLayer[unit][12] == 3 )
			{		
				if ( Math.abs(targetX - unitTileX) > Math.abs(targetY - unitTileY) )
				{
					// face along the axis with the larger distance
					if ( targetX > unitTileX )		currentLayer[unit][5] = 3;	// EAST		
					else if ( targetX < unitTileX )	currentLayer[unit][5] = 2;	// WEST
				}
				else
				{
					if ( targetY > unitTileY )		currentLayer[unit][5] = 1;	// SOUTH				
					else if ( targetY < unitTileY )	currentLayer[unit][5] = 0;	// NORTH
				}
			}
		}
	}

	/**
	 * Patrol for state 2. Slot 17 names the leg: 1 and 2 run between columns 4 and 11, 3 and 4
	 * between rows 18 and 4. Slots 15 and 16 hold the goal cell. Reaching the goal with x offset
	 * at least 16 flips the leg; on the way, a blocked or taken cell ahead flips it too, but only
	 * when the unit faces the way the leg heads.
	 */
	private static void advancePatrol( byte unit )
	{
		if (
		currentLayer[unit][15] == currentLayer[unit][1]
		&&  currentLayer[unit][16] == currentLayer[unit][2]
		&&  currentLayer[unit][3] >= 16
		&&  currentLayer[unit][3] >= 16
		)
		{
			if ( currentLayer[unit][17] == 1 )		{ currentLayer[unit][17] = 2; currentLayer[unit][15] = 11; }
			else if ( currentLayer[unit][17] == 2 ) { currentLayer[unit][17] = 1; currentLayer[unit][15] = 4; }
			else if (  currentLayer[unit][17] == 3) { currentLayer[unit][17] = 4; currentLayer[unit][16] = 4; }
			else if (  currentLayer[unit][17] == 4) { currentLayer[unit][17] = 3; currentLayer[unit][16] = 18; }
		}
		else if ( currentLayer[unit][15] == currentLayer[unit][1] ) // moving in Y
		{
			switch ( currentLayer[unit][5] )
			{
				// turn back only when the next tile is blocked or taken
				case 0: // NORTH
				// An open and empty cell ahead lets the unit go on.
				if (  (
					levelMap[ currentLayer[unit][2] - 1 ][ currentLayer[unit][1] ]
					< heightLimit	   )
					&& (
				occupancy[ currentLayer[unit][2] - 1 ][ currentLayer[unit][1] ] <= 0
					)
					)
					return;
				
				if ( currentLayer[unit][17] == 4 )
				{
					currentLayer[unit][17] = 3;
					currentLayer[unit][16] = 18;
				}
				else
					return;
				break;
				
				case 1: // SOUTH
				if (   (
					levelMap[ currentLayer[unit][2] + 1 ][ currentLayer[unit][1] ]
					< heightLimit	   )
					&& (
				occupancy[ currentLayer[unit][2] + 1 ][ currentLayer[unit][1] ] <= 0
					)
					)
					return;
				
				if ( currentLayer[unit][17] == 3 )
				{
					currentLayer[unit][17] = 4;
					currentLayer[unit][16] = 4;
				}
				else
					return;
				break;
				
				default: return;
			} // NORTH, SOUTH switch
		}
		else if ( currentLayer[unit][16] == currentLayer[unit][2] ) // moving in X
		{
			switch ( currentLayer[unit][5] )
			{
				// turn back only when the next tile is blocked or taken
				case 2: // WEST
				if (  (
					levelMap[ currentLayer[unit][2]     ][ currentLayer[unit][1] - 1 ]
					< heightLimit     )
					&& (
				occupancy[ currentLayer[unit][2]     ][ currentLayer[unit][1] - 1 ] <= 0
					)
					)
					return;
				
				if ( currentLayer[unit][17] == 1 )
				{
					currentLayer[unit][17] = 2;
					currentLayer[unit][15] = 11;
				}
				else
					return;
				break;
				
				case 3: // EAST
				if ( (
					levelMap[ currentLayer[unit][2]     ][ currentLayer[unit][1] + 1 ]
					< heightLimit     )
					&& (
				occupancy[ currentLayer[unit][2]     ][ currentLayer[unit][1] + 1 ] <= 0
					)
					)
					return;
				
				if ( currentLayer[unit][17] == 2 )
				{
					currentLayer[unit][17] = 1;
					currentLayer[unit][15] = 4;
				}
				else
					return;
				break;
				
				default: return;
			} // WEST, EAST switch
		}
	}

	/**
	 * Looks for a side step round a wall between the unit and a target straight ahead in the same
	 * row or column, more than one cell away. It writes the step cell to slots 18 and 19 and
	 * returns true, or returns false. Vertical cases try one column left, one right, two left, two
	 * right; horizontal cases try one row up, then one down.
	 */
	private static boolean findDetour( int unit, byte x, byte y )
	{
		byte dir = 0;
		if ( Math.abs(x - currentLayer[unit][1]) > Math.abs(y - currentLayer[unit][2]) )
		{
			// direction along the axis with the larger distance
			if ( x > currentLayer[unit][1] )		dir = 3;	// EAST		
			else if ( x < currentLayer[unit][1] )	dir = 2;	// WEST
		}
		else
		{
			if ( y > currentLayer[unit][2] )		dir = 1;	// SOUTH				
			else if ( y < currentLayer[unit][2] )	dir = 0;	// NORTH
		}
		switch ( dir )
		{
			case 0:
				// Example: unit at (5, 10) with the target at (5, 6) and (5, 9) blocked. If (4,
				// 10) and (4, 9) are open, the detour cell is (4, 9).
				if (
					x == currentLayer[unit][1]
					&&
					currentLayer[unit][2] - y > 1
					&&
					(levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1] ]  >= heightLimit)
					)
				{
					if (  (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]-1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 1);
						return true;
					} else if (  (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]+1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 1);
						return true;
					}
					else if ( currentLayer[unit][1]-2 >= 0
					&& (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]-2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-2 ][ currentLayer[unit][1]-2 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 2);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 2);
						return true;
					}
					else if ( currentLayer[unit][1]+2 < 16
					&& (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]+2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-2 ][ currentLayer[unit][1]+2 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 2);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 2);
						return true;
					}
				}
			break;
			
			case 1:
				if (
					x == currentLayer[unit][1]
					&&
					y - currentLayer[unit][2] > 1
					&&
					(levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1] ]  >= heightLimit)
					)
				{
					if (  (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]-1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 1);
						return true;
					} else if (  (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]+1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 1);
						return true;
					}
					else if ( currentLayer[unit][1]-2 >= 0
					&& (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]-2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+2 ][ currentLayer[unit][1]-2 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 2);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 2);
						return true;
					}
					else if ( currentLayer[unit][1]+2 < 16
					&& (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+1 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]+2 ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+2 ][ currentLayer[unit][1]+2 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 2);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 2);
						return true;
					}
				}
			break;
			
			case 2:
				if (
					y == currentLayer[unit][2]
					&&
					currentLayer[unit][1] - x > 1
					&&
					(levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]-1 ]  >= heightLimit)
					)
				{
					if (  (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1] ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]-1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 1);
						return true;
					} else if (  (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1] ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]-1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] - 1); // x low
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 1);
						return true;
					}
				}
			break;
			
			case 3:
				if (
					y == currentLayer[unit][2]
					&&
					x - currentLayer[unit][1] > 1
					&&
					(levelMap[ currentLayer[unit][2] ][ currentLayer[unit][1]+1 ]  >= heightLimit)
					)
				{
					if (  (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1] ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]-1 ][ currentLayer[unit][1]+1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 1);
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] - 1);
						return true;
					} else if (  (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1] ] < heightLimit
					) && (
					levelMap[ currentLayer[unit][2]+1 ][ currentLayer[unit][1]+1 ] < heightLimit
					)   )
					{
						currentLayer[unit][18] = (byte) (currentLayer[unit][1] + 1); // x hi
						currentLayer[unit][19] = (byte) (currentLayer[unit][2] + 1);
						return true;
					}
				}
			break;
		}
		// No direction, or no open side step, gives false and leaves slots 18 and 19 as they were.
		return false;
	}

	static private boolean hasAdjacentEnemy( byte unitTileX, byte unitTileY )
	{
	// is there a unit of a type other than 0 or 6 in one of the four neighbouring cells ?
		if ( unitTileX - 1 >= 0 && occupancy[unitTileY][unitTileX-1] > 0
			&& occupancy[unitTileY][unitTileX-1] != blockMarker &&
		currentLayer[occupancy[unitTileY][unitTileX-1]-1][0] !=0 && 
		currentLayer[occupancy[unitTileY][unitTileX-1]-1][0] !=6 )
		{
			// Left, right, up and down are checked in that order, and the first match returns.
			return true;
		}
		else if ( unitTileX + 1 < 16 && occupancy[unitTileY][unitTileX+1] > 0
			&& occupancy[unitTileY][unitTileX + 1] != blockMarker &&
		currentLayer[occupancy[unitTileY][unitTileX+1]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY][unitTileX+1]-1][0] !=6 )
		{
			return true;
		}
		else if ( unitTileY - 1 >= 0 && occupancy[unitTileY-1][unitTileX] > 0
			&& occupancy[unitTileY-1][unitTileX] != blockMarker &&
		currentLayer[occupancy[unitTileY-1][unitTileX]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY-1][unitTileX]-1][0] !=6 )
		{
			return true;
		}
		else if ( unitTileY + 1 < 23 && occupancy[unitTileY+1][unitTileX] > 0 &&
			occupancy[unitTileY+1][unitTileX] != blockMarker &&
		currentLayer[occupancy[unitTileY+1][unitTileX]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY+1][unitTileX]-1][0] !=6 )
		{
			return true;
		}
		return false;
	}

	static private int findNearbyUnit( byte unitTileX, byte unitTileY )
	{
	// looks up to two cells left and right for the marker cell or a unit of type 6
		int found = 0;
		if ( unitTileX - 1 >= 0 &&
			occupancy[unitTileY][unitTileX-1] > 0 )
		{
			found = occupancy[unitTileY][unitTileX-1]-1;
			// The marker cell is returned as index 126, which attack maps to unit 2.
			if ( found == blockMarker -1 ) return found;
			if ( currentLayer[found][0] == 6 ) return found;
		}
		if ( unitTileX + 1 < 16 &&
			occupancy[unitTileY][unitTileX+1] > 0 )
		{
			
			found = occupancy[unitTileY][unitTileX+1]-1;
			if ( found == blockMarker -1 ) return found;
			if ( currentLayer[found][0] == 6 ) return found;
		}
		if ( unitTileX - 2 >= 0 &&
			occupancy[unitTileY][unitTileX-2] > 0 &&
			occupancy[unitTileY][unitTileX-2] != blockMarker )
		{
			found = occupancy[unitTileY][unitTileX-2]-1;
			if ( found == blockMarker -1 ) return found;
			if ( currentLayer[found][0] == 6 ) return found;
		}
		if ( unitTileX + 2 < 16 &&
			occupancy[unitTileY][unitTileX+2] > 0 &&
			occupancy[unitTileY][unitTileX+2] != blockMarker )
		{
			found = occupancy[unitTileY][unitTileX+2]-1;
			if ( found == blockMarker -1 ) return found;
			if ( currentLayer[found][0] == 6 ) return found;
		}
		// Nothing of interest within two columns either side.
		return -1;
	}

   /**
    * Starts objective scripts whose trigger cell matches the player's cell, then shows tutorial
    * hints tied to rows on level 1 stages 0 to 2 and to level 4.
    */
   private void checkObjectives() {
      int objective;
      for(objective = 0; objective < this.hasTriggers.length; ++objective) {
         if(this.hasTriggers[objective] && this.scriptStates[objective] == 1) {
            for(int pos = 0; pos < this.objectiveTriggers[objective].length; pos += 2) {
               // Example: the player at column 7, row 4 on stage 1 matches a trigger pair (7, 96).
               if(this.currentLayer[0][1] == this.objectiveTriggers[objective][pos] && this.currentLayer[0][2] + this.rowOffsets[this.mapIndex] == this.objectiveTriggers[objective][pos + 1]) {
                  if(this.hasConditions[objective]) {
                     // Tests (itemFlags index, expected value) pairs. The bound leaves out the
                     // final pair, so a length of 6 checks only the pairs at 0 and 2.
                     for(int cond = 0; cond < this.conditions[objective].length - 2; cond += 2) {
                        // Any single matching pair is enough to mark the objective pending.
                        if(this.itemFlags[this.conditions[objective][cond]] == this.conditions[objective][cond + 1]) {
                           this.scriptStates[objective] = 2;
                           this.scriptRunning = true;
                        }
                     }
                     // An objective with conditions leaves the trigger scan after its first position
                     // match, whether or not a condition passed.
                     break;
                  }

                  // An objective without conditions completes on its first matching trigger.
                  this.scriptStates[objective] = 2;
                  this.scriptRunning = true;
                  break;
               }
            }
         }
      }

      // Hints show only while hintsOn is on and no other hint is pending. Each dialogueSeen slot
      // lets its hint fire once.
      if(this.hintsOn && !this.hintShown) {
         // Several hints can fire in one call; the last one set is shown, and the earlier ones are
         // still marked as seen.
         if(this.mode == 1) {
            if(this.mapIndex == 0) {
               if(!this.dialogueSeen[0]) {
                  this.dialogueSeen[0] = true;
                  this.currentHint = this.tutorialHints[0];
                  this.hintShown = true;
               }

               if(!this.dialogueSeen[1] && this.currentLayer[0][2] == 19) {
                  this.dialogueSeen[1] = true;
                  this.currentHint = this.tutorialHints[1];
                  this.hintShown = true;
               }

               if(!this.dialogueSeen[2] && this.currentLayer[0][2] == 17) {
                  this.dialogueSeen[2] = true;
                  this.currentHint = this.tutorialHints[2];
                  this.hintShown = true;
               }

               if(!this.dialogueSeen[3] && this.currentLayer[0][2] == 10) {
                  this.dialogueSeen[3] = true;
                  this.currentHint = this.tutorialHints[3];
                  this.hintShown = true;
               }

               if(!this.dialogueSeen[7] && this.currentLayer[0][2] == 15) {
                  this.dialogueSeen[7] = true;
                  this.currentHint = this.tutorialHints[7];
                  this.hintShown = true;
               }

               if(!this.dialogueSeen[8] && this.currentLayer[0][2] == 13) {
                  this.dialogueSeen[8] = true;
                  this.currentHint = this.tutorialHints[8];
                  this.hintShown = true;
               }
            } else if(this.mapIndex == 1 && !this.dialogueSeen[4] && this.currentLayer[0][2] == 19) {
               this.dialogueSeen[4] = true;
               this.currentHint = this.tutorialHints[4];
               this.hintShown = true;
            }

            if(this.mapIndex == 2 && !this.dialogueSeen[5] && this.currentLayer[0][2] == 16) {
               this.dialogueSeen[5] = true;
               this.currentHint = this.tutorialHints[5];
               this.hintShown = true;
            }
         } else if(this.mode == 4 && !this.dialogueSeen[6]) {
            this.dialogueSeen[6] = true;
            this.currentHint = this.tutorialHints[6];
            this.hintShown = true;
         }
      }

   }

   /**
    * Called only while up or down is held. At a top opening (row 2 or less, columns 4, 5, 10 or
    * 11, offset 8 or less) the player moves to the next stage; at a bottom opening (row 22 or
    * more, offset lastOffset) to the previous one. True means the frame is over, so updatePlayer
    * skips placing the player.
    */
   private boolean tryLeaveStage() {
	      if(this.currentLayer[0][2] <= 2 && (this.currentLayer[0][1] == 4 || this.currentLayer[0][1] == 5 || this.currentLayer[0][1] == 11 || this.currentLayer[0][1] == 10) && this.currentLayer[0][4] <= 8) {
	         if(super.key != 56 && super.key != GameView.KEY_DOWN && super.key != GameView.KEY_LEFT && super.key != GameView.KEY_RIGHT && super.key != 52 && super.key != 54) {
	            // In level 1 the player cannot leave while row 1 is more than one cell away, but
	            // true still ends the frame without moving.
	            if(this.mode == 1 && (Math.abs(this.currentLayer[0][1] - this.currentLayer[1][1]) + Math.abs(this.currentLayer[0][2] - this.currentLayer[1][2])) > 1) {
	               return true;
	            } else {
	               this.phase = this.mapIndex;
	               // At stage 5 the top opening leads nowhere; the call falls through to false.
	               if(this.mapIndex < 5) {
	            	   loadStage(++this.mapIndex, false);
	                  return true;
	               }
	            }
	         } else {
	            return false;
	         }
	      } else if(this.currentLayer[0][2] >= 22 && (this.currentLayer[0][1] == 4 || this.currentLayer[0][1] == 5 || this.currentLayer[0][1] == 11 || this.currentLayer[0][1] == 10) && this.currentLayer[0][4] == this.lastOffset) {
	         if(super.key == 50 || super.key == GameView.KEY_UP || super.key == GameView.KEY_LEFT || super.key == GameView.KEY_RIGHT || super.key == 52 || super.key == 54) {
	            return false;
	         }

	         if(this.mode == 1 && (Math.abs(this.currentLayer[0][1] - this.currentLayer[1][1]) + Math.abs(this.currentLayer[0][2] - this.currentLayer[1][2])) > 1) {
	            return true;
	         }

	         this.phase = this.mapIndex;
	         // At stage 0 the bottom opening leads nowhere and false is returned.
	         if(this.mapIndex > 0) {
	        	 loadStage(--this.mapIndex, false);
	            return true;
	         }
	      }

	      return false;
	   }

   /**
    * A short count, then that many UTF strings. It returns null if the resource cannot be opened
    * or the count cannot be read; entries not reached stay null.
    */
   private String[] readStringTable(String path) {
	      String[] strings = null;

	      try {
	         DataInputStream in;
	         short count = (in = new DataInputStream(this.getClass().getResourceAsStream(path))).readShort();
	         strings = new String[count];

	         for(int index = 0; index < count; ++index) {
	            strings[index] = in.readUTF();
	         }

	         in.close();
	      } catch (Exception ex) {
	         ;
	      }

	      return strings;
	   }

   /**
    * Drops the level data and image references, unloads the base model's assets, and asks for
    * garbage collection.
    */
   private void clearResources() {
	      loaded = false;
	      this.bufferImage = null;
	      entityLayers = null;
	      this.occupancy = null;
	      this.mapCollision = null;
	      this.currentLayer = null;
	      this.pickupMap = null;
	      this.levelMap = null;
	      this.unload();
	      System.gc();
	   }

   
   private void loadSound(int index) {
      byte[] data = null;
      // Indices 0 to 9 have tables. Any other index passes null to loadSound.
      switch (index) {
         case 0:
            data = new byte[]{2, 74, 58, 64, 4, 0, 109, 20, 70, 4, 24, 66, 4, 96, 65, -124, 32, -125, 100, 32, -60, -111, -127, 56, 16, 97, 72, 19, -127, 8, 19, -127, 6, 19, -127, 4, 16, -127, 24, 19, -127, 6, 20, -127, 56, 16, -127, 56, 16, 97, 56, 16, -127, 56, 16, 97, 8, 17, -127, 56, 16, 97, 72, 19, -127, 8, 19, -127, 6, 19, 65, 6, 17, -127, 56, 16, 97, 72, 19, -127, 8, 19, -127, 6, 19, 64, 0};
            break;
         case 1:
            data = new byte[]{2, 74, 58, 64, 4, 0, -107, 20, 74, 4, 32, -125, 48, 51, 2, 112, 33, 3, 48, 51, 3, 48, 35, 3, 48, 51, 2, 112, 33, 3, 112, 33, 3, 48, 33, 3, 48, 51, 2, 112, 33, 3, 48, 35, 3, 48, 35, 2, 48, 33, 2, 112, 35, 66, 52, 39, 2, -76, 43, 66, -76, 43, 67, 48, 33, 3, 48, 51, 2, 112, 33, 3, 48, 51, 3, 48, 35, 3, 48, 51, 2, 112, 33, 3, 52, 51, 67, 52, 51, 66, -48, 51, 2, 16, 51, 3, 48, 39, 2, 16, 51, 3, 48, 55, 2, 116, 39, 67, 48, 39, 66, 112, 35, 3, 48, 51, 0, 0};
            break;
         case 2:
            data = new byte[]{2, 74, 58, 64, 4, 0, 45, 22, 98, 4, 24, 66, 5, -96, 65, -124, 32, 81, -124, 96, 65, -124, 32, -125, 108, 73, 24, 16, 97, 8, 17, 98, 13, -79, 38, 8, 0};
            break;
         case 3:
            data = new byte[]{2, 74, 58, 64, 4, 0, 3, 16, 0};
            break;
         case 4:
            data = new byte[]{2, 74, 58, 64, 4, 0, 7, 16, -126, -48, 0};
            break;
         case 5:
            data = new byte[]{2, 74, 58, 64, 4, 0, 87, 28, -125, 108, 73, 24, 40, -115, 8, -48, -115, 8, -47, 6, -40, -110, 48, 81, 26, 17, -95, 26, 17, -95, 26, 17, -95, 26, -92, -35, 76, 84, -35, 76, 84, -75, 76, 84, -75, 74, 84, -75, 74, 84, -115, 77, -60, -36, 77, -59, 68, 98, 70, 36, 98, -110, 44, 0};
            break;
         case 6:
            data = new byte[]{2, 74, 58, 64, 4, 0, 9, 32, -126, -16, 51, 0, 0};
            break;
         case 7:
            data = new byte[]{2, 74, 58, 64, 4, 0, 3, 16, 0};
            break;
         case 8:
            data = new byte[]{2, 74, 58, 64, 4, 0, 15, 32, -126, 48, 49, 3, 112, 73, 24, 0, 0};
            break;
         case 9:
            data = new byte[]{2, 74, 58, 64, 4, 0, -87, 28, -125, 108, 73, 24, 16, -126, -120, -48, -115, 8, -47, 6, -40, -110, 48, 81, 26, 17, -95, 26, 17, -95, 26, 17, -94, 13, -79, 36, 96, 66, 10, 35, 66, 52, 35, 68, 27, 98, 72, -63, 68, 104, 70, -124, 96, -109, 112, 49, 2, -48, 65, -74, 36, -116, 20, 70, -124, 104, 70, -124, 104, -125, 108, 73, 24, 40, -115, 8, -48, -115, 8, -48, -115, 8, -48, -115, 82, 110, -90, 42, 110, -90, 42, 90, -90, 42, 90, -91, 42, 90, -91, 42, 70, -90, -30, 110, 38, -30, -94, 49, 35, 18, 49, 73, 22, 0, 0};
            break;
      }
	   // The table is passed on as it stands to the base loadSound under the same index.
	   this.loadSound(data, index);
   }

   
   /**
    * Sounds are dropped while the sound is off and are otherwise played once.
    */
   private void playSound(int index) {
	      if(!this.soundOn) {
	         return;
	      }

	      this.playSound(1, index);
	   }

   /**
    * Plays sound id times times through the base model, if sound is on.
    */
   public final void playSound(int times, int id) {
      if(!this.soundOn) {
         return;
      }

      // In state 15 these ids are ignored
      if(this.screenState == 15) {
         // During play, ids 3, 4, 6, 7 and 8 are dropped, while 2, 5 and 9 still play.
         try {
            switch(id) {
               case 3:
                  return;
               case 4:
                  return;
               case 6:
                  return;
               case 7:
                  return;
               case 8:
                  return;
               default:
                  break;
            }
         } catch (Exception ex) {
            ;
         }
      }
      super.playSound(times, id);
   }	
}
