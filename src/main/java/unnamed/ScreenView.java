package unnamed;

import com.anino.framework.GameView;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's screen: passes keys to the model, pauses it when hidden and draws each state.
 *
 * Text is drawn in the phone's own font, so that every screen reads plainly whatever the art.
 * prepareFrame runs on the model's thread, between its tick and the paint: it moves what the model
 * leaves to the view (the title slide, the text reveal, the About page's count) and draws the
 * stage's map into the map buffer when the view cell changes. paint only draws.
 */
public class ScreenView extends Canvas implements GameView {
	public static int screenWidth;
	public static int screenHeight;
	/** Draws into the model's images[0]. */
	public static Graphics bufferGraphics;
	/** Draws into the model's bufferImage, the map buffer. */
	public static Graphics offscreenGraphics;

	/** The main menu's items, by the model's menuItem. */
	static final String[] MENU_ITEMS = {"New game", "Continue", "Options", "Help", "About", "Exit"};
	static final String HELP = "Lead Flynn through the plane and stop the snakes.\n"
			+ "Arrows or 2 4 6 8: move.\n"
			+ "5 or fire: hit.\n"
			+ "0: taser, a stronger hit that uses power.\n"
			+ "Walk out through the aisles at the top or bottom to reach the next cabin; "
			+ "in level 1 take Jones with you.\n"
			+ "#: show or hide the status bar. Right soft key: game menu.";
	static final String ABOUT = "About\n"
			+ "A game for Java ME phones.\n"
			+ "This build's pictures and tones are stand-ins.";
	static final String ENDING = "The plane is down safe and every snake is gone. "
			+ "Flynn, Jones and the passengers walk off the plane.\nThank you for playing!";

	/** A map cell is 32 pixels square. */
	private static final int CELL = 32;
	/** Where the titles come to rest, from the screen's left and right edges. */
	private static final int TITLE_MARGIN = 14;
	/** Pixels a frame the titles slide across and down. */
	private static final int SLIDE_ACROSS = 8;
	private static final int SLIDE_DOWN = 6;
	/** Characters a frame the text reveal shows. */
	private static final int REVEAL_STEP = 4;
	/** Pixels a frame the About page rises. */
	private static final int ABOUT_RISE = 3;
	/** The steps refreshLoading counts in loadResources; the level's dialog after them shows as full. */
	private static final int LOAD_STEPS = 13;
	/** The full bars of the status bar: hit points and power. */
	private static final int MAX_HIT_POINTS = 50;
	private static final int MAX_POWER = 40;
	private static final int BAR_WIDTH = 40;

	private static final int BACKGROUND = 0x0A1430;
	private static final int INK = 0xFFFFFF;
	private static final int HIGHLIGHT = 0xFFD040;
	private static final int QUIET = 0x8C96AA;
	private static final int WARNING = 0xFF5040;
	private static final int BOX = 0x000000;

	final ActorStateMachine model;

	private final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final Font headingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/** The text the reveal counts for; another text starts it again. */
	private String revealText;
	/** The world pixel at the map buffer's top left, as last drawn; MIN_VALUE for none. */
	private int bufferLeft = Integer.MIN_VALUE;
	private int bufferTop;
	private Image bufferDrawnInto;
	/** The world pixel at the screen's top left, as of the last prepareFrame. */
	private int originX;
	private int originY;

	public ScreenView(ActorStateMachine model) {
		this.model = model;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	protected void keyPressed(int keyCode) {
		model.pendingKey = keyCode;
		model.key = keyCode;
	}

	protected void keyReleased(int keyCode) {
		model.key = 0;
	}

	protected void hideNotify() {
		model.pause();
	}

	public synchronized void prepareFrame() {
		int state = model.screenState;
		if (state == 6 && !model.inSubScreen) {
			slideTitles();
		}
		if (state == 6 && model.inSubScreen && model.menuItem == 4 && model.pageRise * ABOUT_RISE < screenHeight) {
			model.pageRise++;
		}
		reveal(textShown());
		if (state == 15 || state == 10) {
			prepareStage();
		}
	}

	public synchronized void reset() {
		bufferLeft = Integer.MIN_VALUE;
		revealText = null;
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		if (model.loading || model.screenState == 14) {
			drawLoading(g);
			return;
		}
		switch (model.screenState) {
			case -2:
				drawPage(g, "Paused", "Press 5 to go on.", "Go on", null);
				break;
			case 2:
				drawGameOver(g);
				break;
			case 3:
			case 4:
			case 5:
				drawLogo(g);
				break;
			case 6:
				drawMenu(g);
				break;
			case 9:
				drawRevealPage(g, "The end", ENDING, "OK");
				break;
			case 10:
				drawStage(g);
				drawBox(g, "Game menu\nLeft soft key: back to the main menu.\nRight soft key: back to the game.", Integer.MAX_VALUE);
				drawSoftKeys(g, "Main menu", "Play");
				break;
			case 11:
				drawRevealPage(g, "Level " + model.mode, introText(), "Play");
				break;
			case 12:
				drawPage(g, "Sound", "Play with sound?", "Yes", "No");
				break;
			case 13:
				drawPage(g, "Tutorial", "Show hints while you play?", "Yes", "No");
				break;
			case 15:
				drawStage(g);
				if (ActorStateMachine.showStatus) {
					drawStatus(g);
				}
				if (ActorStateMachine.hintShown) {
					drawBox(g, hintText(), ActorStateMachine.revealed);
					drawSoftKeys(g, revealing() ? "Skip" : "OK", null);
				} else {
					drawSoftKeys(g, null, "Menu");
				}
				break;
			default:
				drawPage(g, "", "Starting...", null, null);
				break;
		}
	}

	// ---- What the model leaves to the view ----

	/** Slides the titles toward where they rest; when the drop ends, all three are in place. */
	private void slideTitles() {
		int restY = screenHeight >> 1;
		model.titleY = Math.min(restY, model.titleY + SLIDE_DOWN);
		model.logoX = Math.min(TITLE_MARGIN, model.logoX + SLIDE_ACROSS);
		model.titleX = Math.max(screenWidth - TITLE_MARGIN, model.titleX - SLIDE_ACROSS);
		if (model.titleY == restY) {
			model.logoX = TITLE_MARGIN;
			model.titleX = screenWidth - TITLE_MARGIN;
		}
	}

	/** The text on screen that the reveal counts through, or null. */
	private String textShown() {
		switch (model.screenState) {
			case 6:
				return model.inSubScreen && model.menuItem == 3 ? HELP : null;
			case 9:
				return ENDING;
			case 11:
				return introText();
			case 15:
				return ActorStateMachine.hintShown ? hintText() : null;
			default:
				return null;
		}
	}

	/**
	 * The reveal: revealed counts up to revealEnd, which is set to the length of a text
	 * when it comes on screen (the model sets it to -1 to start the reveal again).
	 */
	private void reveal(String text) {
		if (text == null) {
			revealText = null;
		} else if (text != revealText || ActorStateMachine.revealEnd < 0) {
			revealText = text;
			ActorStateMachine.revealEnd = text.length();
			ActorStateMachine.revealed = 0;
		} else if (ActorStateMachine.revealed < ActorStateMachine.revealEnd) {
			ActorStateMachine.revealed = Math.min(ActorStateMachine.revealEnd, ActorStateMachine.revealed + REVEAL_STEP);
		}
	}

	private static boolean revealing() {
		return ActorStateMachine.revealed != ActorStateMachine.revealEnd && ActorStateMachine.revealEnd >= 0;
	}

	/** The level's text: the first line of its dialog. */
	private static String introText() {
		String[] lines = ActorStateMachine.dialogLines;
		return lines != null && lines.length > 0 && lines[0] != null ? lines[0] : "";
	}

	private static String hintText() {
		return ActorStateMachine.currentHint != null ? ActorStateMachine.currentHint : "";
	}

	/**
	 * Follows the model's view cell: the screen is centred on the cell viewCol, viewRow at
	 * offset viewOffsetX, viewOffsetY. The map buffer holds the screen and one cell more, so it is drawn
	 * again only when the view cell changes or the model asks (needsRedraw).
	 */
	private void prepareStage() {
		Image buffer = ActorStateMachine.bufferImage;
		if (ActorStateMachine.levelMap == null || buffer == null || offscreenGraphics == null) {
			return;
		}
		int cellX = ActorStateMachine.viewCol * CELL;
		int cellY = ActorStateMachine.viewRow * CELL;
		originX = cellX + ActorStateMachine.viewOffsetX - (screenWidth >> 1);
		originY = cellY + ActorStateMachine.viewOffsetY - (screenHeight >> 1);
		int left = cellX - (screenWidth >> 1);
		int top = cellY - (screenHeight >> 1);
		if (ActorStateMachine.needsRedraw || left != bufferLeft || top != bufferTop || buffer != bufferDrawnInto) {
			drawMap(offscreenGraphics, buffer, left, top);
			bufferLeft = left;
			bufferTop = top;
			bufferDrawnInto = buffer;
			ActorStateMachine.needsRedraw = false;
		}
	}

	/** The map's tiles and decorations that fall in the buffer, its top left at world pixel left, top. */
	private void drawMap(Graphics g, Image buffer, int left, int top) {
		byte[][] map = ActorStateMachine.levelMap;
		byte[][] decorations = model.decorations;
		Image[] tiles = model.imageSets[10];
		Image[] decals = model.imageSets[8];
		g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
		g.setColor(0);
		g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
		for (int row = 0; row < map.length; row++) {
			int y = row * CELL - top;
			if (y <= -CELL || y >= buffer.getHeight() || map[row] == null) {
				continue;
			}
			for (int col = 0; col < map[row].length; col++) {
				int x = col * CELL - left;
				if (x <= -CELL || x >= buffer.getWidth()) {
					continue;
				}
				Image tile = item(tiles, map[row][col]);
				if (tile != null) {
					g.drawImage(tile, x, y, Graphics.TOP | Graphics.LEFT);
				}
				Image decal = decorations != null && row < decorations.length ? item(decals, decorations[row][col]) : null;
				if (decal != null && decorations[row][col] > 0) {
					g.drawImage(decal, x + CELL / 2, y + CELL / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}

	// ---- Screens ----

	private void drawLoading(Graphics g) {
		clear(g, BACKGROUND);
		int y = drawHeading(g, "Loading");
		int width = screenWidth - 2 * model.marginLeft;
		int done = Math.min(LOAD_STEPS, model.loadProgress);
		g.setColor(QUIET);
		g.drawRect(model.marginLeft, y, width - 1, 9);
		g.setColor(HIGHLIGHT);
		g.fillRect(model.marginLeft + 2, y + 2, (width - 4) * done / LOAD_STEPS, 6);
		g.setColor(INK);
		g.setFont(textFont);
		g.drawString(done * 100 / LOAD_STEPS + " %", screenWidth >> 1, y + 9 + model.lineGap, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawLogo(Graphics g) {
		clear(g, 0xFFFFFF);
		Image logo = item(model.images, 0);
		if (logo != null) {
			g.drawImage(logo, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	private void drawGameOver(Graphics g) {
		clear(g, BOX);
		int y = drawHeading(g, "Game over");
		Image picture = item(model.images, 1);
		if (picture != null) {
			g.drawImage(picture, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += picture.getHeight() + model.lineGap;
		}
		g.setColor(INK);
		drawText(g, "Left soft key: try again from the last save.\nRight soft key: main menu.", Integer.MAX_VALUE, y, Graphics.HCENTER);
		drawSoftKeys(g, "Try again", "Menu");
	}

	/** The main menu: the titles above the middle of the screen, the items below, the chosen one marked. */
	private void drawMenu(Graphics g) {
		if (model.inSubScreen) {
			drawMenuScreen(g);
			return;
		}
		clear(g, BACKGROUND);
		Image logo = item(model.images, 1);
		Image snakes = item(model.images, 2);
		Image onAPlane = item(model.images, 3);
		Image copyright = item(model.images, 4);
		int onAPlaneTop = model.titleY - height(onAPlane);
		int snakesTop = onAPlaneTop - 2 - height(snakes);
		if (logo != null) {
			g.drawImage(logo, screenWidth >> 1, snakesTop - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (snakes != null) {
			g.drawImage(snakes, model.logoX, snakesTop, Graphics.TOP | Graphics.LEFT);
		}
		if (onAPlane != null) {
			g.drawImage(onAPlane, model.titleX, onAPlaneTop, Graphics.TOP | Graphics.RIGHT);
		}
		int bottom = screenHeight - textFont.getHeight() - 2;
		if (copyright != null) {
			bottom -= copyright.getHeight() + 2;
			g.drawImage(copyright, screenWidth >> 1, bottom, Graphics.TOP | Graphics.HCENTER);
		}
		int items = model.noSavedGame ? MENU_ITEMS.length - 1 : MENU_ITEMS.length;
		int top = model.titleY + 2;
		int y = top + Math.max(0, (bottom - top - items * textFont.getHeight()) / 2);
		g.setFont(textFont);
		for (int i = 0; i < MENU_ITEMS.length; i++) {
			// Continue is offered only when there is a saved game (noSavedGame is false).
			if (i == 1 && model.noSavedGame) {
				continue;
			}
			boolean chosen = i == model.menuItem;
			g.setColor(chosen ? HIGHLIGHT : INK);
			g.drawString(chosen ? "< " + MENU_ITEMS[i] + " >" : MENU_ITEMS[i], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += textFont.getHeight();
		}
		drawSoftKeys(g, "Select", null);
	}

	/** The screen the chosen menu item opened. */
	private void drawMenuScreen(Graphics g) {
		switch (model.menuItem) {
			case 0:
				drawPage(g, "New game", "Start a new game from level 1?", "Yes", "No");
				break;
			case 2: {
				clear(g, BACKGROUND);
				int y = drawHeading(g, "Options");
				String[] rows = {"Sound: " + (model.soundOn ? "on" : "off"), "Tutorial hints: " + (model.hintsOn ? "on" : "off")};
				g.setFont(textFont);
				for (int i = 0; i < rows.length; i++) {
					boolean chosen = i == model.cursor;
					g.setColor(chosen ? HIGHLIGHT : INK);
					g.drawString(chosen ? "> " + rows[i] : "  " + rows[i], model.marginLeft, y, Graphics.TOP | Graphics.LEFT);
					y += textFont.getHeight();
				}
				g.setColor(QUIET);
				drawText(g, "Up and down choose, 5 changes.", Integer.MAX_VALUE, y + model.lineGap, Graphics.LEFT);
				drawSoftKeys(g, "Change", "Back");
				break;
			}
			case 3:
				drawRevealPage(g, "Help", HELP, null);
				drawSoftKeys(g, revealing() ? "Skip" : null, "Back");
				break;
			case 4: {
				clear(g, BACKGROUND);
				// The page rises from the bottom of the screen, one step a frame that pageRise counts.
				int y = Math.max(model.marginTop, screenHeight - model.pageRise * ABOUT_RISE);
				g.setColor(INK);
				drawText(g, ABOUT, Integer.MAX_VALUE, y, Graphics.HCENTER);
				drawSoftKeys(g, null, "Back");
				break;
			}
			case 5:
				drawPage(g, "Exit", "Leave the game?", "Yes", "No");
				break;
			default:
				break;
		}
	}

	/** A page whose text shows as far as the reveal has come; done names the confirm key once it is all shown. */
	private void drawRevealPage(Graphics g, String heading, String text, String done) {
		clear(g, BACKGROUND);
		int y = drawHeading(g, heading);
		g.setColor(INK);
		drawText(g, text, ActorStateMachine.revealed, y, Graphics.LEFT);
		if (done != null) {
			drawSoftKeys(g, revealing() ? "Skip" : done, null);
		}
	}

	/** A page with a heading, a centred text and the soft keys' names. */
	private void drawPage(Graphics g, String heading, String text, String left, String right) {
		clear(g, BACKGROUND);
		int y = drawHeading(g, heading);
		g.setColor(INK);
		drawText(g, text, Integer.MAX_VALUE, y, Graphics.HCENTER);
		drawSoftKeys(g, left, right);
	}

	// ---- The stage ----

	/** The map buffer, the pickups, then the actors from the back row to the front. */
	private void drawStage(Graphics g) {
		clear(g, 0);
		byte[][] actors = ActorStateMachine.currentLayer;
		if (ActorStateMachine.bufferImage == null || actors == null || bufferLeft == Integer.MIN_VALUE) {
			return;
		}
		g.drawImage(bufferDrawnInto, bufferLeft - originX, bufferTop - originY, Graphics.TOP | Graphics.LEFT);
		drawPickups(g, ActorStateMachine.pickupMap);
		int[] order = new int[actors.length];
		int count = 0;
		for (int i = 0; i < actors.length; i++) {
			if (shown(actors[i])) {
				int j = count++;
				for (; j > 0 && depth(actors[order[j - 1]]) > depth(actors[i]); j--) {
					order[j] = order[j - 1];
				}
				order[j] = i;
			}
		}
		for (int i = 0; i < count; i++) {
			drawActor(g, actors[order[i]]);
		}
		Image tired = item(model.imageSets[7], 0);
		if (ActorStateMachine.powerDrained == 1 && tired != null && actors.length > 0 && actors[0] != null) {
			g.drawImage(tired, screenX(actors[0]), screenY(actors[0]) - CELL, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/** An enemy that died is gone once its blinking (state 11) ends in state 7; the rest always show. */
	private static boolean shown(byte[] actor) {
		if (actor == null) {
			return false;
		}
		boolean enemy = actor[0] == 2 || actor[0] == 3 || actor[0] == 5 || actor[0] == 6;
		return !enemy || actor[12] != 7 && (actor[12] != 11 || actor[22] % 2 == 1);
	}

	private static int depth(byte[] actor) {
		return actor[2] * CELL + actor[4];
	}

	private int screenX(byte[] actor) {
		return actor[1] * CELL + actor[3] - originX;
	}

	private int screenY(byte[] actor) {
		return actor[2] * CELL + actor[4] - originY;
	}

	/**
	 * The actor's frame: animations[type][animation [6]][frame [7]] picks the image, drawn at its
	 * offset from the actor's point, mirrored when the animation is a mirrored one and the actor faces
	 * right ([5] is 3). Then its hit effect ([24] set, frame [25]).
	 */
	private void drawActor(Graphics g, byte[] actor) {
		int x = screenX(actor);
		int y = screenY(actor);
		int type = actor[0];
		byte[] frames = item(model.animations[type], actor[6]);
		int index = frames != null && actor[7] >= 0 && actor[7] < frames.length ? frames[actor[7]] : -1;
		Image image = index >= 0 ? item(model.spriteImages[type], index) : null;
		byte[] offset = image != null ? item(model.spriteData[type], index) : null;
		if (offset != null) {
			if (actor[5] == 3 && model.spriteLayouts[type] != null && actor[6] < model.spriteLayouts[type].length
					&& model.spriteLayouts[type][actor[6]] == 1) {
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x - offset[0] - image.getWidth(), y + offset[1],
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(image, x + offset[0], y + offset[1], Graphics.TOP | Graphics.LEFT);
			}
		}
		Image hit = actor[24] == 1 ? item(model.imageSets[4], actor[25]) : null;
		if (hit != null) {
			g.drawImage(hit, x, y - CELL / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/** Pickups lying on the map: 1 a DVD, 2 a floppy disk. */
	private void drawPickups(Graphics g, byte[][] pickups) {
		if (pickups == null) {
			return;
		}
		for (int row = 0; row < pickups.length; row++) {
			for (int col = 0; col < pickups[row].length; col++) {
				int x = col * CELL + CELL / 2 - originX;
				int y = row * CELL + CELL / 2 - originY;
				if (pickups[row][col] > 0 && x > -CELL && x < screenWidth + CELL && y > -CELL && y < screenHeight + CELL) {
					drawPickup(g, pickups[row][col], x, y);
				}
			}
		}
	}

	/** A pickup's plain picture, centred on x, y: a silver disc or a blue diskette. */
	private static void drawPickup(Graphics g, int kind, int x, int y) {
		if (kind == 1) {
			g.setColor(0xD8D8E0);
			g.fillArc(x - 7, y - 7, 14, 14, 0, 360);
			g.setColor(0x303040);
			g.fillArc(x - 2, y - 2, 4, 4, 0, 360);
		} else {
			g.setColor(0x2040A0);
			g.fillRect(x - 6, y - 6, 12, 12);
			g.setColor(0xD8D8E0);
			g.fillRect(x - 3, y - 6, 6, 4);
		}
	}

	/**
	 * The status bar, two rows along the top: the player's hit points and power (red while
	 * it refills from empty), the partner's hit points in level 1, and in the column at viewLeft the
	 * timer of levels 2 to 4 and the count towards the level's goal. The items held stand along the
	 * bottom.
	 */
	private void drawStatus(Graphics g) {
		byte[][] actors = ActorStateMachine.currentLayer;
		byte[] player = actors != null && actors.length > 0 ? actors[0] : null;
		byte[] partner = model.mode == 1 && actors != null && actors.length > 1 && actors[1] != null && actors[1][0] == 1 ? actors[1] : null;
		int row = textFont.getHeight() + 1;
		g.setColor(BOX);
		g.fillRect(0, 0, screenWidth, 2 * row + 1);
		g.setFont(textFont);
		int barX = 4 + textFont.stringWidth("Power");
		drawBar(g, "Flynn", player != null ? player[20] : 0, MAX_HIT_POINTS, 0x40D040, 2, 0, barX);
		drawBar(g, "Power", ActorStateMachine.power, MAX_POWER, ActorStateMachine.powerDrained == 1 ? WARNING : HIGHLIGHT, 2, row, barX);
		if (partner != null) {
			int x = screenWidth >> 1;
			drawBar(g, "Jones", partner[20], MAX_HIT_POINTS, 0x40D040, x, 0, x + 2 + textFont.stringWidth("Jones"));
		}
		int right = ActorStateMachine.viewLeft + 34;
		if (model.mode > 1 && model.mode < 5) {
			long seconds = Math.max(0L, ActorStateMachine.timeLeft / 1000L);
			g.setColor(ActorStateMachine.timeLeft < 10000L ? WARNING : INK);
			g.drawString(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60, right, 0, Graphics.TOP | Graphics.RIGHT);
		}
		byte[] flags = ActorStateMachine.itemFlags;
		String goal = null;
		if (model.mode == 2 && flags[ActorStateMachine.LEVEL_TWO_ITEM] == 1) {
			goal = "Snakes " + ActorStateMachine.dvdCount + "/" + ActorStateMachine.dvdTarget;
		} else if (model.mode == 3 && flags[ActorStateMachine.DVD] == 1) {
			goal = "DVDs " + ActorStateMachine.dvdCount + "/" + ActorStateMachine.dvdTarget;
		} else if (model.mode == 4 && flags[ActorStateMachine.FLOPPY] == 1) {
			goal = "Disks " + ActorStateMachine.floppyCount + "/" + ActorStateMachine.floppyTarget;
		}
		if (goal != null) {
			g.setColor(INK);
			g.drawString(goal, right, row, Graphics.TOP | Graphics.RIGHT);
		}
		// The items held: the tool, the serum, the DVDs and the disks.
		Image[] icons = model.imageSets[5];
		int x = 2;
		int bottom = screenHeight - textFont.getHeight() - 4;
		if (flags[ActorStateMachine.EXTRA_ITEM] == 1) {
			x = drawIcon(g, item(icons, 3), x, bottom);
		}
		if (flags[ActorStateMachine.SERUM] == 1) {
			x = drawIcon(g, item(icons, 4), x, bottom);
		}
		if (flags[ActorStateMachine.DVD_HOLDER] == 1) {
			drawPickup(g, 1, x + 8, bottom - 8);
			x += 18;
		}
		if (flags[ActorStateMachine.FLOPPY_HOLDER] == 1) {
			drawPickup(g, 2, x + 8, bottom - 8);
		}
	}

	/** A name at x, y, then a bar at barX of value out of max. */
	private void drawBar(Graphics g, String name, int value, int max, int colour, int x, int y, int barX) {
		g.setColor(INK);
		g.drawString(name, x, y, Graphics.TOP | Graphics.LEFT);
		int barTop = y + (textFont.getHeight() - 8) / 2;
		g.setColor(QUIET);
		g.drawRect(barX, barTop, BAR_WIDTH + 1, 7);
		g.setColor(colour);
		g.fillRect(barX + 1, barTop + 1, BAR_WIDTH * Math.max(0, Math.min(value, max)) / max, 6);
	}

	/** An icon standing on bottom; returns the x after it. */
	private int drawIcon(Graphics g, Image icon, int x, int bottom) {
		g.drawImage(icon, x, bottom, Graphics.BOTTOM | Graphics.LEFT);
		return x + icon.getWidth() + 2;
	}

	/** A box along the bottom of the screen, with text shown up to its first shown characters. */
	private void drawBox(Graphics g, String text, int shown) {
		int width = screenWidth - 2 * model.paddingX;
		int[] lines = wrap(text, textFont, width - 2 * model.paddingX);
		int height = lines.length / 2 * textFont.getHeight() + 2 * model.paddingY;
		int top = screenHeight - textFont.getHeight() - 4 - height;
		g.setColor(BOX);
		g.fillRect(model.paddingX, top, width, height);
		g.setColor(INK);
		g.drawRect(model.paddingX, top, width - 1, height - 1);
		g.setFont(textFont);
		drawLines(g, text, lines, shown, 2 * model.paddingX, top + model.paddingY, Graphics.LEFT);
	}

	// ---- Text ----

	private void clear(Graphics g, int colour) {
		g.setColor(colour);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/** The heading at the top; returns the y where the text below it starts. */
	private int drawHeading(Graphics g, String heading) {
		g.setFont(headingFont);
		g.setColor(HIGHLIGHT);
		g.drawString(heading, screenWidth >> 1, model.marginTop, Graphics.TOP | Graphics.HCENTER);
		return model.marginTop + headingFont.getHeight() + model.lineGap;
	}

	/** text wrapped to the margins from y, its first shown characters; align is LEFT or HCENTER. */
	private void drawText(Graphics g, String text, int shown, int y, int align) {
		g.setFont(textFont);
		int width = screenWidth - 2 * model.marginLeft;
		drawLines(g, text, wrap(text, textFont, width), shown, align == Graphics.LEFT ? model.marginLeft : screenWidth >> 1, y, align);
	}

	private void drawLines(Graphics g, String text, int[] lines, int shown, int x, int y, int align) {
		for (int i = 0; i < lines.length && lines[i] < shown; i += 2) {
			int end = Math.min(lines[i + 1], shown);
			if (end > lines[i]) {
				g.drawSubstring(text, lines[i], end - lines[i], x, y, Graphics.TOP | align);
			}
			y += textFont.getHeight();
		}
	}

	/**
	 * Where text breaks into lines no wider than width: at each '\n', else after the last space that
	 * fits, else inside a word longer than a line. Returns the lines as pairs of start and end.
	 */
	static int[] wrap(String text, Font font, int width) {
		int[] lines = new int[16];
		int count = 0;
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int space = -1;
			int used = 0;
			while (end < text.length() && text.charAt(end) != '\n') {
				used += font.charWidth(text.charAt(end));
				if (used > width) {
					break;
				}
				if (text.charAt(end) == ' ') {
					space = end;
				}
				end++;
			}
			int next = end + 1;
			if (end < text.length() && text.charAt(end) != '\n') {
				if (space > start) {
					end = space;
					next = space + 1;
				} else {
					end = Math.max(end, start + 1);
					next = end;
				}
			}
			if (count == lines.length) {
				int[] more = new int[count * 2];
				System.arraycopy(lines, 0, more, 0, count);
				lines = more;
			}
			lines[count++] = start;
			lines[count++] = end;
			start = next;
		}
		int[] result = new int[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	private void drawSoftKeys(Graphics g, String left, String right) {
		g.setFont(textFont);
		g.setColor(INK);
		if (left != null) {
			g.drawString(left, 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		}
		if (right != null) {
			g.drawString(right, screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// ---- Lookups that tolerate what has not loaded ----

	private static Image item(Image[] images, int index) {
		return images != null && index >= 0 && index < images.length ? images[index] : null;
	}

	private static byte[] item(byte[][] rows, int index) {
		return rows != null && index >= 0 && index < rows.length ? rows[index] : null;
	}

	private static int height(Image image) {
		return image != null ? image.getHeight() : 0;
	}
}
