package unnamed;

import com.anino.framework.GameModel;
import com.anino.framework.GameView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ActorStateMachine extends GameModel
{
  public static long timeLeft = 0L;
  public static long timerStart = 0L;
  public static long timerElapsed = 0L;
  public byte level = 1;
  public byte loadedLevel = -1;
  public byte section = 0;
  public byte stageMarker = 0;
  public static boolean needsRedraw = true;
  public static Image bufferImage;
  public static byte[][] tileMap = (byte[][])null;
  public static byte solidTile = 0;
  /**
   * One byte row per actor. Row 0 is the player. [1] and [2] are col and row, [3] and [4] the
   * offset, [12] the current state, [13] the requested state.
   */
  public static byte[][] actors = (byte[][])null;
  public static byte[][][] sectionActors = (byte[][][])null;
  public static byte health = 40;
  public static byte actionLock = 0;
  public static boolean[] tutorialShown;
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
  public static int[] counters = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public int stepCount = 0;
  public boolean needsLayout = true;
  public static boolean displayToggle = true;
  public static int viewLeft;
  public static byte[][][] actorFrames;
  public static byte[] actorLayers;
  public static boolean[] actorHidden;
  public static boolean[] actorActive;
  public static boolean[] actorDying;
  public static byte[][] nextFrames;
  public static byte[][] prevFrames;
  public static byte[][] pickupMap = (byte[][])null;
  public static byte[][][] sectionPickups = (byte[][][])null;
  public static int bufferWidth;
  public static int bufferHeight;
  public static byte marginX = 3;
  public static byte marginY = 3;
  public static byte tileWidth = 16;
  public static byte tileHeight = 16;
  public static boolean wasMoving = false;
  public static byte idleCountdown = 0;
  public static byte pendingEvent = 0;
  public static byte eventStep = 1;
  public static byte[][] auxMapFront = (byte[][])null;
  public static byte[][] auxMapBack = (byte[][])null;
  public static int dvdCount = 0;
  public static byte dvdTarget = 9;
  public static byte floppyCount = 0;
  public static byte floppyTarget = 9;
  public static boolean inputLocked = false;
  public String[] tutorialText;
  public static int eventCounter = 0;
  public boolean timeUp = false;
  public boolean loading;
  public boolean tutorialEnabled = true;

  private void updatePlayer()
  {
    byte col = actors[0][1];
    byte row = actors[0][2];
    byte x = actors[0][3];
    byte y = actors[0][4];
    // Input is read only while unlocked and while neither the current state nor the requested
    // state is 6 or 7.
    if (!inputLocked && actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7)
    {
      byte oldDirection = actors[0][5];
      int moved = 0;
      // Movement: direction keys or 2/8/4/6
      if (super.key != GameView.KEY_UP && super.key != 50)
      {
        if (super.key != GameView.KEY_DOWN && super.key != 56)
        {
          if (super.key != GameView.KEY_LEFT && super.key != 52)
          {
            if (super.key != GameView.KEY_RIGHT && super.key != 54)
            {
              if (super.key == GameView.KEY_TOGGLE)
              {
                displayToggle = !displayToggle;
                super.key = 0;
                return;
              }
            }
            else
            {
              // Offset [14] is applied in state 21 or 6 as well, but those states keep the facing
              // in [5] (0 up, 1 down, 2 left, 3 right) and do not count as a move.
              x += actors[0][14];
              if (actors[0][12] != 21 && actors[0][12] != 6)
              {
                actors[0][5] = 3;
                moved = 1;
              }
            }
          }
          else
          {
            x -= actors[0][14];
            if (actors[0][12] != 21 && actors[0][12] != 6)
            {
              actors[0][5] = 2;
              moved = 1;
            }
          }
        }
        else
        {
          y += actors[0][14];
          if (actors[0][12] != 21 && actors[0][12] != 6)
          {
            actors[0][5] = 1;
            moved = 1;
          }
        }
      }
      else
      {
        y -= actors[0][14];
        if (actors[0][12] != 21 && actors[0][12] != 6)
        {
          actors[0][5] = 0;
          moved = 1;
        }
      }
      boolean movedThisFrame;
      if (moved != 0)
      {
        updateTilePosition();
        // A change of facing resets [11] to 0 and [10] to 1.
        if (oldDirection != actors[0][5])
        {
          actors[0][11] = 0;
          actors[0][10] = 1;
        }
        // Collect pickups lying on the player's tile
        if (level == 3)
        {
          // A DVD counts only after itemFlags[DVD] is set. With dvdTarget 9, the ninth pickup sets
          // DVD_HOLDER and the count starts again from 0.
          if (itemFlags[DVD] == 1 && pickupMap[actors[0][2]][actors[0][1]] == 1)
          {
            dvdCount++;
            playSound(8);
            pickupMap[actors[0][2]][actors[0][1]] = 0;
            if (dvdCount >= dvdTarget)
            {
              itemFlags[DVD_HOLDER] = 1;
              dvdCount = 0;
            }
          }
        }
        else if (level == 4 && itemFlags[FLOPPY] == 1 && pickupMap[actors[0][2]][actors[0][1]] == 2)
        {
          floppyCount++;
          playSound(8);
          pickupMap[actors[0][2]][actors[0][1]] = 0;
          if (floppyCount >= floppyTarget)
          {
            itemFlags[FLOPPY_HOLDER] = 1;
            floppyCount = 0;
          }
        }
        // Tile events fire only when [3] or [4] lies within 12..20.
        if (Math.abs(actors[0][3] - 16) < 5 || Math.abs(actors[0][4] - 16) < 5)
        {
          checkTileEvents();
        }
        movedThisFrame = true;
      }
      else
      {
        // idleCountdown is armed only on the first still frame after movement.
        if (wasMoving)
        {
          idleCountdown = 8;
        }
        movedThisFrame = false;
      }
      wasMoving = movedThisFrame;
      byte[] slot;
      int field;
      byte value;
      // Second pass over the same key, now choosing the requested state: 1 for moves, 5 for fire,
      // 4 for key 48, else 0.
      if (super.key != GameView.KEY_UP && super.key != 50 && super.key != GameView.KEY_DOWN && super.key != 56)
      {
        if (super.key != GameView.KEY_LEFT && super.key != 52 && super.key != GameView.KEY_RIGHT && super.key != 54)
        {
          byte[][] actorTable;
          if (super.key != GameView.KEY_FIRE && super.key != 53)
          {
            if (super.key == 48)
            {
              if (actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7
                  && actors[0][13] != 21 && actors[0][12] != 21)
              {
                if (actionLock == 0 && actors[0][21] == 0)
                {
                  slot = actors[0];
                  field = 13;
                  value = 4;
                }
                else
                {
                  actorTable = actors;
                  slot = actorTable[0];
                  field = 13;
                  value = 0;
                }
                slot[field] = value;
              }
            }
            else if ((actors[0][12] != 4
                || actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] >= actors[0][8])
                && actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7
                && actors[0][13] != 21 && actors[0][12] != 21)
            {
              actorTable = actors;
              slot = actorTable[0];
              field = 13;
              value = 0;
              slot[field] = value;
            }
          }
          else if (actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7
              && actors[0][13] != 21 && actors[0][12] != 21)
          {
            if (actors[0][21] == 0)
            {
              slot = actors[0];
              field = 13;
              value = 5;
            }
            else
            {
              actorTable = actors;
              slot = actorTable[0];
              field = 13;
              value = 0;
            }
            slot[field] = value;
          }
        }
        else if (actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7 && actors[0][13] != 21
            && actors[0][12] != 21)
        {
          slot = actors[0];
          field = 13;
          value = 1;
          slot[field] = value;
        }
      }
      else
      {
        boolean interacted;
        // If an interaction succeeds, this call ends here, so the clamp and moveActor are skipped.
        if (actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7 && (interacted = tryInteract()))
        {
          return;
        }
        if (actors[0][12] != 6 && actors[0][13] != 7 && actors[0][13] != 6 && actors[0][13] != 7 && actors[0][13] != 21
            && actors[0][12] != 21)
        {
          slot = actors[0];
          field = 13;
          value = 1;
          slot[field] = value;
        }
      }
      // Keep the player off solid neighbouring tiles
      if (row + 1 < 23 && tileMap[row + 1][col] >= solidTile && y > 24)
      {
        y = 24;
      }
      if (row - 1 >= 0 && tileMap[row - 1][col] >= solidTile && y < 8)
      {
        y = 8;
      }
      if (col + 1 < 16 && tileMap[row][col + 1] >= solidTile && x > 24)
      {
        x = 24;
      }
      if (col - 1 >= 0 && tileMap[row][col - 1] >= solidTile && x < 8)
      {
        x = 8;
      }
      // Position is frozen in states 4 to 7 and 21, and while 6, 7 or 21 is requested.
      if (actors[0][12] != 4 && actors[0][12] != 5 && actors[0][12] != 6 && actors[0][12] != 7 && actors[0][13] != 6
          && actors[0][13] != 7 && actors[0][12] != 21 && actors[0][13] != 21)
      {
        moveActor((byte)0, col, row, x, y, true);
      }
    }
    byte[] slot;
    int field;
    byte value;
    byte[][] actorTable;
    // Apply the requested state (index 13) to the current state (index 12)
    switch (actors[0][13])
    {
    case 0:
      // A requested 0 replaces walking state 1 only within the last three frames of its animation.
      // Until then it stays pending.
      if (actors[0][12] == 1 && actors[0][13] == 0 && actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 3)
      {
        actorTable = actors;
        slot = actorTable[0];
        field = 12;
        value = actors[0][13];
        slot[field] = value;
      }
      break;
    case 1:
    case 2:
    case 21:
      actorTable = actors;
      slot = actorTable[0];
      field = 12;
      value = actors[0][13];
      slot[field] = value;
      break;
    // States 4 and 5 cannot cut each other off until the running animation is on its last frame
    // with [9] equal to [8]. Entering either one fresh restarts frame [7] and counter [9] at 0.
    case 4:
      if (actors[0][12] != 7 && actors[0][12] != 6 && actors[0][12] != 11)
      {
        if (actors[0][12] == 5)
        {
          if (actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == actors[0][8])
          {
            actorTable = actors;
            slot = actorTable[0];
            field = 12;
            value = actors[0][13];
            slot[field] = value;
          }
        }
        else if (actors[0][12] != 4)
        {
          actors[0][12] = actors[0][13];
          actors[0][7] = 0;
          slot = actors[0];
          field = 9;
          value = 0;
          slot[field] = value;
        }
      }
      break;
    case 5:
      if (actors[0][12] != 7 && actors[0][12] != 6 && actors[0][12] != 11)
      {
        if (actors[0][12] == 4)
        {
          if (actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == actors[0][8])
          {
            actorTable = actors;
            slot = actorTable[0];
            field = 12;
            value = actors[0][13];
            slot[field] = value;
          }
        }
        else if (actors[0][12] != 5)
        {
          actors[0][12] = actors[0][13];
          actors[0][7] = 0;
          slot = actors[0];
          field = 9;
          value = 0;
          slot[field] = value;
        }
      }
      break;
    case 6:
      // Re-requesting 6 while already in 6 or 7 does not restart it.
      if (actors[0][12] != 6 && actors[0][12] != 7)
      {
        actorTable = actors;
        slot = actorTable[0];
        field = 12;
        value = actors[0][13];
        slot[field] = value;
      }
      break;
    default:
      break;
    }
    // Acts on the current state. Only a break reaches finishAction. Every return skips it, so
    // state 7 never finishes.
    switch (actors[0][12])
    {
    case 4:
      // The hit lands on the third-to-last frame, once the hold counter [9] equals [8]. For sprite
      // 0 it costs 7 health, floored at 0: 10 becomes 3 and 5 becomes 0. The return skips
      // finishAction and leaves animation 5 to play out.
      if (actors[0][7] == super.animations[actors[0][0]][actors[0][6]].length - 3 && actors[0][9] == actors[0][8])
      {
        if (actors[0][0] == 0)
        {
          playSound(6);
          health = health <= 7 ? (byte)0 : (byte)(health - 7);
          setAnimation((byte)0, (byte)5);
          return;
        }
        playSound(7);
        setAnimation((byte)0, (byte)5);
        return;
      }
      if (actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == actors[0][8])
      {
        break;
      }
      return;
    case 5:
      if (actors[0][7] == super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == 0)
      {
        playSound(7);
        setAnimation((byte)0, (byte)3);
        break;
      }
      return;
    case 6:
      // Once the state 6 animation has ended, both state fields lock at 7. From then on
      // updatePlayer ignores input and this switch always returns.
      if (actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == actors[0][8])
      {
        actors[0][12] = 7;
        actors[0][13] = 7;
        setState(2);
        queueTransition(2, 2);
        return;
      }
      return;
    case 7:
      return;
    case 21:
      if (actors[0][7] >= super.animations[actors[0][0]][actors[0][6]].length - 1 && actors[0][9] == actors[0][8])
      {
        break;
      }
      return;
    default:
      return;
    }
    finishAction((byte)0);
  }

  private void newGame()
  {
    health = 40;
    actionLock = 0;
    itemFlags[LEVEL_TWO_ITEM] = 0;
    itemFlags[EXTRA_ITEM] = 0;
    itemFlags[DVD] = 0;
    itemFlags[DVD_HOLDER] = 0;
    itemFlags[FLOPPY] = 0;
    itemFlags[FLOPPY_HOLDER] = 0;
    itemFlags[SERUM] = 0;
    itemFlags[NEXT_LEVEL] = 0;
    // Forces loadLevel to reload even if level 1 is already loaded.
    loadedLevel = -1;
    level = 1;
    section = 0;
    stageMarker = 0;
    displayToggle = true;
    resetProgress();
    loadLevel(level);
    // tutorialShown exists only when tutorialEnabled was set in loadResources, so it is touched
    // only under the same flag.
    if (tutorialEnabled)
    {
      setState(13);
      for (int index = 0; index < tutorialShown.length; index++)
      {
        tutorialShown[index] = false;
      }
      return;
    }
    setState(11);
  }

  /**
   * Record 1 holds four bytes: loadedLevel, level, section, stageMarker. Opening with create set
   * to true turns a missing store into an empty one, which returns false. Any exception returns
   * false, and fields already read keep their new values.
   */
  private boolean loadSavedGame()
  {
    try
    {
      RecordStore store;
      if ((store = RecordStore.openRecordStore("soap_rms", true)).getNumRecords() <= 0)
      {
        store.closeRecordStore();
        return false;
      }
      byte[] data = new byte[store.getRecordSize(1)];
      ByteArrayInputStream stream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(stream);
      store.getRecord(1, data, 0);
      loadedLevel = dataStream.readByte();
      level = dataStream.readByte();
      section = dataStream.readByte();
      stageMarker = dataStream.readByte();
      dataStream.close();
      stream.close();
      store.closeRecordStore();
      return true;
    }
    catch (Exception ex)
    {
      Exception caught = ex;
      ex.printStackTrace();
      return false;
    }
  }

  private void continueGame()
  {
    health = 40;
    actionLock = 0;
    counters = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    eventCounter = 0;
    floppyCount = 0;
    dvdCount = 0;
    actors = (byte[][])null;
    tileMap = (byte[][])null;
    pickupMap = (byte[][])null;
    itemFlags[LEVEL_TWO_ITEM] = 0;
    itemFlags[EXTRA_ITEM] = 0;
    itemFlags[DVD] = 0;
    itemFlags[DVD_HOLDER] = 0;
    itemFlags[FLOPPY] = 0;
    itemFlags[FLOPPY_HOLDER] = 0;
    itemFlags[SERUM] = 0;
    itemFlags[NEXT_LEVEL] = 0;
    displayToggle = true;
    // The result is ignored. With no save, level keeps its current value.
    loadSavedGame();
    // Set after the load so that loadLevel reloads assets even for the saved level. The saved
    // stageMarker is overridden.
    loadedLevel = -1;
    stageMarker = -100;
    loadLevel(level);
    setupLevel(level);
    switch (level)
    {
    // Level 4 always resumes at section 5.
    case 4:
      section = 5;
      break;
    default:
      break;
    }
    enterSection(section, true);
    if (level == 2)
    {
      itemFlags[LEVEL_TWO_ITEM] = 1;
      timeLeft = 301000L;
    }
    if (level == 3)
    {
      itemFlags[DVD] = 1;
      timeLeft = 301000L;
    }
    if (level == 4)
    {
      itemFlags[FLOPPY] = 1;
      timeLeft = 301000L;
    }
    setState(11);
    if (tutorialEnabled)
    {
      for (int index = 0; index < tutorialShown.length; index++)
      {
        tutorialShown[index] = false;
      }
    }
  }

  private void loadLevel(byte newLevel)
  {
    needsRedraw = true;
    needsLayout = true;
    this.level = newLevel;
    // Script and assets are reloaded only when the level differs from loadedLevel. Setting
    // loadedLevel to -1 forces a reload. Level 3 reads "/res/S3.sct".
    if (this.level != loadedLevel)
    {
      loadScript(new StringBuffer().append("/res/S").append(newLevel).append(".sct").toString());
      loadLevelAssets(newLevel);
      resetActors(false, (byte)0);
      setupLevel(newLevel);
      actors = sectionActors[section];
      loadedLevel = this.level;
      ActorStateMachine target;
      switch (newLevel)
      {
      case 3:
        target = this;
        break;
      // Falls through, so level 4 always enters at section 5.
      case 4:
        section = 5;
      default:
        target = this;
        break;
      }
      target.enterSection(section, true);
    }
    // Only levels 2 to 4 run the timer. Each load restarts it and clears timeUp.
    if (newLevel > 1 && newLevel < 5)
    {
      timeLeft = 301000L;
      timeUp = false;
      spriteImages[7] = loadStrip("/numbers.cpf");
    }
    needsRedraw = true;
    needsLayout = true;
  }

  /**
   * Each call advances the progress count by one. The yield gives the paint thread a chance to
   * draw it.
   */
  private void refreshLoading()
  {
    super.loadProgress++;
    Thread.yield();
    view.prepareFrame();
    ((Canvas)view).repaint();
  }

  private void loadImages()
  {
    // The first failure aborts every later load and leaves those slots null.
    try
    {
      imageSets[1] = new Image[1];
      imageSets[1][0] = Image.createImage("/tool.png");
      imageSets[2] = new Image[1];
      imageSets[2][0] = Image.createImage("/serum.png");
      imageSets[11] = new Image[1];
      imageSets[11][0] = Image.createImage("/passenger.png");
      imageSets[4] = loadStrip("/hit.cpf");
      refreshLoading();
      imageSets[5] = new Image[8];
      imageSets[5][0] = Image.createImage("/flynn_avatar.png");
      imageSets[5][1] = Image.createImage("/jones_avatar.png");
      imageSets[5][2] = Image.createImage("/taser_icon.png");
      // Slots 3, 4 and 7 share the tool, serum and passenger images instead of loading copies.
      imageSets[5][3] = imageSets[1][0];
      imageSets[5][4] = imageSets[2][0];
      imageSets[5][5] = Image.createImage("/game_over.png");
      imageSets[5][6] = Image.createImage("/stomp_fx.png");
      imageSets[5][7] = imageSets[11][0];
      refreshLoading();
      imageSets[6] = loadStrip("/spit.cpf");
      imageSets[9] = loadStrip("/chop.cpf");
      imageSets[8] = loadStrip("/place.cpf");
      imageSets[3] = loadStrip("/numbers.cpf");
      refreshLoading();
      imageSets[7] = new Image[1];
      imageSets[7][0] = Image.createImage("/exc.png");
      refreshLoading();
      return;
    }
    catch (Exception ex)
    {
      Exception caught = ex;
      ex.printStackTrace();
      return;
    }
  }

  private void loadSprites()
  {
    byte[] flynnFrames = { 2, 5, 8, 11, 14, 18, 21, 24, 27, 30 };
    loadSprite(0, "/flynn.cpf", "/flynn.spr", (byte[][])null, flynnFrames, false);
    System.out.println("Flynn loaded");
    spriteImages[1] = spriteImages[0];
    spriteData[1] = spriteData[0];
    spriteLayouts[1] = spriteLayouts[0];
    refreshLoading();
    // Sprite 1 shares sprite 0's images and uses its second set of 16 animations
    super.animations[1] = new byte[16][];
    // Copies animations 16..31 of sprite 0, so sprite 0 must define at least 32.
    System.arraycopy(super.animations[0], 16, super.animations[1], 0, 16);
    byte[] snakeFrames = { 2, 5, 8, 11, 14, 15 };
    loadSprite(2, "/snake.cpf", "/snake.spr", (byte[][])null, snakeFrames, false);
    System.out.println("Snake Loaded");
    refreshLoading();
    loadSprite(3, "/snakeb.cpf", "/snakeb.spr", (byte[][])null, snakeFrames, false);
    refreshLoading();
    byte[] npcFrames = new byte[0];
    loadSprite(4, "/NPC.cpf", "/NPC.spr", (byte[][])null, npcFrames, false);
    System.out.println("NPC Loaded");
    refreshLoading();
    loadSpriteSheet(5, "/Kong.cpf", "/Kong.spr");
    refreshLoading();
    byte[] hiddenFrames = { 0, 1, 2, 3, 4, 5, 6 };
    loadSprite(6, "/hidden.cpf", "/hidden.spr", (byte[][])null, hiddenFrames, false);
    System.out.println("Hidden Loaded");
    refreshLoading();
  }

  private void loadResources()
  {
    loading = true;
    refreshLoading();
    loadImages();
    loadSprites();
    loadLevelAssets(6);
    // The buffer is 32 pixels wider and 64 taller than the screen, so a 176x208 screen gives
    // 208x272.
    viewLeft = GameScreen.screenWidth - 36;
    bufferWidth = GameScreen.screenWidth + 32;
    bufferHeight = GameScreen.screenHeight + 64;
    bufferImage = Image.createImage(bufferWidth, bufferHeight);
    GameScreen.offscreenGraphics = bufferImage.getGraphics();
    loadDialog("/res/S6.dlg");
    if (tutorialEnabled)
    {
      tutorialText = loadDialog("/res/tt1.dlg");
      // One flag per tutorial dialog entry.
      tutorialShown = new boolean[tutorialText.length];
      for (int index = 0; index < tutorialShown.length; index++)
      {
        tutorialShown[index] = false;
      }
    }
    refreshLoading();
    loading = false;
  }

  public final void release()
  {
    super.release();
    bufferImage = null;
    images = null;
    // Inside try because imageSets may already be null or too short after an earlier release.
    try
    {
      imageSets[10] = null;
    }
    catch (Exception ignored) {}
    imageSets = (Image[][])null;
    actorFrames = (byte[][][])null;
    actorLayers = null;
    actorHidden = null;
    actorActive = null;
    actorDying = null;
    nextFrames = (byte[][])null;
    prevFrames = (byte[][])null;
    counters = null;
    auxMapFront = (byte[][])null;
    auxMapBack = (byte[][])null;
    actors = (byte[][])null;
    pickupMap = (byte[][])null;
    sectionActors = (byte[][][])null;
    sectionPickups = (byte[][][])null;
    super.loadProgress = 0;
    tileMap = (byte[][])null;
    // Statics are cleared before the collection so the fresh arrays below do not compete with the
    // old ones for memory. Everything must be loaded again before play.
    System.gc();
    images = new Image[super.imageCount];
    imageSets = new Image[super.imageSetCount][];
    resetImages();
    loading = false;
  }
}
