package unnamed;

import com.anino.framework.GameModel;
import com.anino.framework.GameView;
import java.util.Random;
import javax.microedition.lcdui.Image;

import soap2.SnakesOnAPlane;

/**
 * Game model that owns the menu, pause and level-flow states and the shared static game data.
 * updateMenu reads the pending key code from previousMenuIndex and moves between state ids with
 * setState.
 */
public final class ActorStateMachine extends GameModel {
	public static long startTime = 0L;
	public static long bonusTimer = 0L;
	public static long lastUpdateTime = 0L;
	public static long pauseStartTime = 0L;
	public int selectedIndex = -1;
	/** 是否已进入当前菜单项的子画面 */
	public boolean awaitingAction = false;
	public boolean ready = true;
	public byte mode = 1;
	public byte pendingSelection = -1;
	public byte subState = 0;
	public byte subStep = 0;
	public static boolean firstRun = true;
	public static Image backgroundImage;
	public static byte[][] mapData = (byte[][]) null;
	public static byte mapIndex = 0;
	public static byte[][] currentLayer = (byte[][]) null;
	public static byte[][][] layers = (byte[][][]) null;
	public static byte maxEntities = 40;
	public static byte entityCount = 0;
	public static boolean[] activeFlags;
	public static byte[] colorTable = new byte[8];
	public static byte colorSlot0 = 0;
	public static byte colorSlot1 = 1;
	public static byte colorSlot2 = 2;
	public static byte colorSlot3 = 3;
	public static byte colorSlot4 = 4;
	public static byte colorSlot5 = 5;
	public static byte colorSlot6 = 6;
	public static byte currentLevel = 7;
	public int logoX = 0;
	public int titleX = 0;
	public int titleY = 0;
	public static int[] scoreTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public byte gameState = 0;
	public int cursor = 0;
	public int moveCount = 0;
	public static int selectedIndex2 = 0;
	public static int horizontalOffset2 = 0;
	public static String[] textLines = null;
	public boolean needsRedraw = true;
	public static boolean showIntro = true;
	public static int frameCounter;
	public static Random random = new Random(System.currentTimeMillis());
	public static byte[][][] cellGroups;
	public static byte[] cellValues;
	public static boolean[] cellMarks;
	public static boolean[] cellVisited;
	public static boolean[] cellBlocked;
	public static byte[][] pathData;
	public static byte[][] pathBuffer;
	public static byte[][] tileGrid = (byte[][]) null;
	public static byte[][][] tileSets = (byte[][][]) null;
	public static byte tileMask = 31;
	public static int scrollX;
	public static int scrollY;
	public static byte gridColumns = 3;
	public static byte gridRows = 3;
	public static byte tileWidth = 16;
	public static byte tileHeight = 16;
	public static boolean scrolling = false;
	public static byte offsetX = 0;
	public static byte offsetY = 0;
	public static byte direction = 1;
	public static byte[][] spawnPoints = (byte[][]) null;
	public static byte[][] exitPoints = (byte[][]) null;
	public static int score = 0;
	public static byte maxSnakeLength = 9;
	public static byte snakeGrowth = 0;
	public static byte startSnakeLength = 9;
	public static boolean bonusActive = false;
	public static boolean bonusShown = false;
	public static byte bonusType = 0;
	private int[] rowOffsets = {115, 92, 69, 46, 23, 0};
	public static byte hitCount = 0;
	public static byte missCount = 0;
	public static byte bonusStage = 0;
	public static String statusText = null;
	public String[] menuLabels;
	public static boolean gameOver = false;
	public static byte maxValue = 127;
	public static int levelScore = 0;
	public static byte levelCount = 9;
	public boolean loaded = false;
	public static byte imageCount = 2;
	public static byte fontColorCount = 5;
	public boolean bonusEarned = false;
	public boolean timeUp;
	public byte[][] workGrid = (byte[][]) null;
	public byte fontCharHeight;
	public byte fontCharWidth;
	public boolean enabled = true;
	public boolean autoStart = true;
	public boolean exiting = false;

	public ActorStateMachine(SnakesOnAPlane plane) {
		super(plane);
		super.marginLeft = 10;
		super.marginTop = 12;
		// These are static, so they are reset here before initGraphics sizes the image and font
		// arrays from them. A value left over from an earlier instance would otherwise change the
		// array lengths.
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

	private void initGraphics() {
		super.images = new Image[imageCount];
		fontImages = new Image[fontColorCount][];
		// A 34x48 mutable image; bufferGraphics draws into it, so it must exist before the
		// graphics are fetched.
		super.images[0] = Image.createImage(34, 48);
		ScreenView.bufferGraphics = super.images[0].getGraphics();
		try {
			// If loading fails the exception is only printed and images[1] stays null.
			super.images[1] = Image.createImage("/decal.png");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Image[] fontStrips = loadImages("/font.cpf");
		// Replaces the array made above: 5 colour sets, each with one image per strip in the font
		// file.
		fontImages = new Image[5][fontStrips.length];
		fontCharHeight = (byte) fontStrips[0].getHeight();
		// The strip is divided into 15 equal cells, so a 150-pixel-wide strip gives width 10. The
		// byte cast keeps both sizes correct only up to 127 pixels.
		fontCharWidth = (byte) (fontStrips[0].getWidth() / 15);
		byte[][] palette = loadPalette("/font.cpf");
		// 为每种颜色生成一套字体图
		for (int i1 = 0; i1 < fontStrips.length; i1++) {
			byte[] data = loadImageData("/font.cpf", i1);
			// The one palette array is reused for every colour. All three values of entry 1 are
			// rewritten before each createImage, so each group must stay ahead of its call. The
			// slot order is 0, 3, 2, 1, 4, not the order of the writes.
			palette[1][2] = -1;
			palette[1][1] = -1;
			palette[1][0] = -1;
			fontImages[0][i1] = createImage(data, palette);
			palette[1][0] = 36;
			palette[1][1] = 36;
			palette[1][2] = -86;
			fontImages[3][i1] = createImage(data, palette);
			palette[1][0] = 0;
			palette[1][1] = 127;
			palette[1][2] = 0;
			fontImages[2][i1] = createImage(data, palette);
			palette[1][0] = -56;
			palette[1][1] = -106;
			palette[1][2] = -106;
			fontImages[1][i1] = createImage(data, palette);
			palette[1][0] = 36;
			palette[1][1] = 36;
			palette[1][2] = 36;
			fontImages[4][i1] = createImage(data, palette);
		}
	}

	/**
	 * 按键处理
	 */
	public final void updateMenu() {
		// Zero means no key is waiting. A case that ends in break leaves its key code here
		// unconsumed.
		if (super.previousMenuIndex == 0) {
			return;
		}
		switch (stateId) {
			case -2:
				// 53 is the MIDP key code for numeric key 5, used as a second fire key. Resuming
				// restores the state saved in previousState.
				if (super.previousMenuIndex != GameView.KEY_SOFT_LEFT && super.previousMenuIndex != GameView.KEY_FIRE && super.previousMenuIndex != 53) {
					break;
				}
				super.currentMenuIndex = 0;
				super.previousMenuIndex = 0;
				super.paused = false;
				stateId = previousState;
				break;
			case 0:
			case 14:
				super.previousMenuIndex = 0;
				return;
			case 2:
				if (super.previousMenuIndex == GameView.KEY_SOFT_LEFT) {
					startLevel();
					return;
				}
				if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
					setState(6);
					awaitingAction = false;
					return;
				}
				break;
			case 3:
			case 4:
			case 5:
				if (super.previousMenuIndex != 0) {
					// Any key steps 3 to 4 to 5 to 6.
					setState(stateId + 1);
					return;
				}
				break;
			case 6:
				// 动画未结束时，按确认键直接跳到终点位置
				if (!awaitingAction && (logoX > 14 || titleX < ScreenView.screenWidth - 14 || titleY < ScreenView.screenHeight >> 1)) {
					if (super.previousMenuIndex == 53 || super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == GameView.KEY_SOFT_LEFT) {
						logoX = 14;
						titleX = ScreenView.screenWidth - 14;
						titleY = ScreenView.screenHeight >> 1;
						super.previousMenuIndex = 0;
					}
					return;
				}
				if (!awaitingAction) {
					if (super.previousMenuIndex != GameView.KEY_LEFT && super.previousMenuIndex != 52) {
						if (super.previousMenuIndex != GameView.KEY_RIGHT && super.previousMenuIndex != 54) {
							if (super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == 53 || super.previousMenuIndex == GameView.KEY_SOFT_LEFT) {
								switch (gameState) {
									case 0:
										if (!ready) {
											awaitingAction = true;
											break;
										}
										setState(14);
										actionResetState();
										break;
									case 1:
										setState(14);
										startLevel();
										break;
									case 2:
										awaitingAction = true;
										moveCount = 0;
										break;
									case 3:
										awaitingAction = true;
										moveCount = 0;
										selectedIndex2 = 0;
										horizontalOffset2 = -1;
										break;
									case 4:
										awaitingAction = true;
										moveCount = 0;
										break;
									case 5:
										awaitingAction = true;
										break;
									default:
										break;
								}
							}
						} else {
							// Menu items run 0 to 5 and wrap around. While ready is true, item 1
							// is skipped in both directions: right from 0 lands on 2, left from 2
							// lands on 0.
							gameState++;
							if (gameState > 5) {
								gameState = 0;
							}
							if (ready && gameState == 1) {
								gameState = 2;
							}
						}
					} else {
						gameState--;
						if (gameState < 0) {
							gameState = 5;
						}
						if (ready && gameState == 1) {
							gameState = 0;
						}
					}
					super.previousMenuIndex = 0;
					super.currentMenuIndex = 0;
					return;
				}
				// Soft-right always closes the open sub-screen.
				if (super.previousMenuIndex != GameView.KEY_SOFT_RIGHT) {
					if (gameState == 2) {
						if (super.previousMenuIndex != GameView.KEY_DOWN && super.previousMenuIndex != 56) {
							if (super.previousMenuIndex != GameView.KEY_UP && super.previousMenuIndex != 50) {
								if (super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == GameView.KEY_SOFT_LEFT || super.previousMenuIndex == 53) {
									// Only cursor values 0 and 1 exist, clamped below. Each toggle
									// is saved through setRearrangeLevelData.
									if (cursor == 0) {
										enabled = !enabled;
										setRearrangeLevelData();
									}
									if (cursor == 1) {
										autoStart = !autoStart;
										setRearrangeLevelData();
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
					} else if (gameState == 0) {
						if (super.previousMenuIndex == GameView.KEY_SOFT_LEFT || super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == 53) {
							setState(14);
							actionResetState();
						}
					} else if (gameState == 3) {
						if (selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0 && (super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == 53 || super.previousMenuIndex == GameView.KEY_SOFT_LEFT)) {
							if (selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0) {
								selectedIndex2 = horizontalOffset2;
							} else {
								selectedIndex2 = 0;
								horizontalOffset2 = -1;
								awaitingAction = false;
							}
						}
					} else if (gameState == 5) {
						if (super.previousMenuIndex == GameView.KEY_SOFT_LEFT || super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == 53) {
							actionBuildStateJson();
						} else if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
							awaitingAction = false;
						}
					}
				} else {
					awaitingAction = false;
				}
				super.previousMenuIndex = 0;
				return;
			case 9:
				if (super.previousMenuIndex != GameView.KEY_FIRE && super.previousMenuIndex != 53 && super.previousMenuIndex != GameView.KEY_SOFT_LEFT) {
					// Confirm moves selectedIndex2 up to horizontalOffset2 while they differ.
					// Confirm when they already match, or soft-right while they still differ,
					// resets both and reopens menu item 4. Any other key is dropped.
					if (super.previousMenuIndex != GameView.KEY_SOFT_RIGHT || selectedIndex2 == horizontalOffset2 || horizontalOffset2 < 0) {
						super.previousMenuIndex = 0;
						return;
					}
				} else if (selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0) {
					selectedIndex2 = horizontalOffset2;
					super.previousMenuIndex = 0;
					return;
				}
				selectedIndex2 = 0;
				horizontalOffset2 = -1;
				setState(6);
				gameState = 4;
				moveCount = 0;
				awaitingAction = true;
				super.previousMenuIndex = 0;
				return;
			case 10:
				if (super.previousMenuIndex == GameView.KEY_SOFT_LEFT) {
					setState(6);
					awaitingAction = false;
					return;
				}
				if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
					setState(15);
					return;
				}
				break;
			case 11:
				if (super.previousMenuIndex != GameView.KEY_SOFT_LEFT && super.previousMenuIndex != GameView.KEY_FIRE && super.previousMenuIndex != 53) {
					if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT && selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0) {
						selectedIndex2 = 0;
						horizontalOffset2 = -1;
						setState(15);
						// Only modes 2, 3 and 4 set the bonus timer and mark the bonus as earned.
						if (mode > 1 && mode < 5) {
							bonusTimer = 301000L;
							bonusEarned = true;
						} else {
							bonusEarned = false;
						}
					}
				} else if (selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0) {
					selectedIndex2 = horizontalOffset2;
				} else {
					selectedIndex2 = 0;
					horizontalOffset2 = -1;
					setState(15);
					if (mode > 1 && mode < 5) {
						bonusTimer = 301000L;
						bonusEarned = true;
					} else {
						bonusEarned = false;
					}
				}
				super.previousMenuIndex = 0;
				return;
			case 12:
				if (super.previousMenuIndex != 0) {
					if (super.previousMenuIndex != GameView.KEY_SOFT_LEFT && super.previousMenuIndex != GameView.KEY_FIRE && super.previousMenuIndex != 53) {
						if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
							enabled = false;
							setRearrangeLevelData();
							setState(3);
						}
					} else {
						// Confirm loads level 0 and enables; soft-right disables. Both paths go to
						// state 3, which then runs through 4 and 5 to the menu.
						loadLevelData(0);
						queueAction(0);
						enabled = true;
						setRearrangeLevelData();
						setState(3);
					}
					super.previousMenuIndex = 0;
					super.currentMenuIndex = 0;
					return;
				}
				break;
			case 13:
				if (super.previousMenuIndex != GameView.KEY_SOFT_LEFT && super.previousMenuIndex != GameView.KEY_FIRE && super.previousMenuIndex != 53) {
					if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
						autoStart = false;
						setState(11);
						setRearrangeLevelData();
						return;
					}
					break;
				}
				autoStart = true;
				setState(11);
				setRearrangeLevelData();
				return;
			case 15:
				if (bonusActive) {
					// This runs on every call while the bonus is active, even with no key pending.
					// Entry 13 of row 1 is cleared only when entry 0 of that row is 1.
					currentLayer[0][13] = 0;
					if (currentLayer[1][0] == 1) {
						currentLayer[1][13] = 0;
					}
					if (super.previousMenuIndex == GameView.KEY_FIRE || super.previousMenuIndex == 53 || super.previousMenuIndex == GameView.KEY_SOFT_LEFT) {
						if (selectedIndex2 != horizontalOffset2 && horizontalOffset2 >= 0) {
							selectedIndex2 = horizontalOffset2;
						} else {
							selectedIndex2 = 0;
							horizontalOffset2 = -1;
							bonusActive = false;
							bonusStage = 4;
							// The switch to state 9 happens only when the current level's colour
							// table entry is 1. Otherwise bonusStage is 4 and the state stays 15.
							if (colorTable[currentLevel] == 1) {
								setState(9);
								bonusTimer = 2000L;
							}
						}
						super.previousMenuIndex = 0;
					}
					// Non-confirm keys stay in previousMenuIndex here; only currentMenuIndex is
					// cleared.
					super.currentMenuIndex = 0;
					return;
				}
				if (super.previousMenuIndex == GameView.KEY_SOFT_RIGHT) {
					setState(10);
					return;
				}
				break;
			default:
				break;
		}
	}
}
