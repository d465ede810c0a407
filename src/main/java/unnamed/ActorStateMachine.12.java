package unnamed;

import com.anino.framework.GameModel;
import com.anino.framework.GameView;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;

public final class ActorStateMachine extends GameModel {

   public static long delayTimer = 0L;
   public static long bonusTimer = 0L;
   
   public byte mode = 1;
   public byte mapIndex = 0;
   public byte phase = 0;
   
   public static Image levelImage;
   public static byte[][] levelMap = (byte[][])null;
   public static byte[][] currentLayer = (byte[][])null;
   public static boolean[] dialogueSeen;
   public static byte[] colorTable = new byte[8];
   public static byte colorIndex = 0;
   
   public static byte currentPlayer = 1;
   public byte gameState = 0;
   public int moveCount = 0;
   public static byte[] mapType;
   public static boolean[] collected;
   public static boolean[] active;
   public static byte[][] objectiveTriggers;
   public static byte[][] conditions;
   
   public static byte[][] currentCellLayer = (byte[][])null;
   
   public static byte blankTile = 31;
   public static byte attackCooldown = 0;
   public static byte helpState = 0;
   
   public static byte[][] occupancy = (byte[][])null;
   public static byte[][] mapCollision = (byte[][])null;
   
   public static boolean bonusActive = false;
   public static boolean changed = false;
   
   /**
    * Row offsets, one per map index 0 to 5. They step down by 23, and map 5 adds nothing.
    */
   private int[] alphaSteps = {115, 92, 69, 46, 23, 0};
   
   public static String currentHint = null;
   public String[] commandNames;
   public boolean enabled = true;
   public boolean autoStart = true;

   private void checkObjectives() {
      int objective;
      for(objective = 0; objective < this.collected.length; ++objective) {
         if(this.collected[objective] && this.mapType[objective] == 1) {
            for(int pos = 0; pos < this.objectiveTriggers[objective].length; pos += 2) {
               // Matches the actor's column and its row plus this map's offset against each
               // (column, row) pair. For example, row 10 on map 1 is compared as 10 + 92 = 102.
               if(this.currentLayer[0][1] == this.objectiveTriggers[objective][pos] && this.currentLayer[0][2] + this.alphaSteps[this.mapIndex] == this.objectiveTriggers[objective][pos + 1]) {
                  if(this.active[objective]) {
                     // Tests (colorTable index, expected value) pairs. The bound leaves out the
                     // final pair, so a length of 6 checks only the pairs at 0 and 2.
                     for(int cond = 0; cond < this.conditions[objective].length - 2; cond += 2) {
                        if(this.colorTable[this.conditions[objective][cond]] == this.conditions[objective][cond + 1]) {
                           this.mapType[objective] = 2;
                           this.changed = true;
                        }
                     }
                     // An active objective leaves the trigger scan after its first position match,
                     // whether or not a condition passed.
                     break;
                  }

                  // An inactive objective completes on its first matching trigger.
                  this.mapType[objective] = 2;
                  this.changed = true;
                  break;
               }
            }
         }
      }

      // Hints show only while autoStart is on and no other hint is pending. Each dialogueSeen slot
      // lets its hint fire once.
      if(this.autoStart && !this.bonusActive) {
         if(this.mode == 1) {
            if(this.mapIndex == 0) {
               if(!this.dialogueSeen[0]) {
                  this.dialogueSeen[0] = true;
                  this.currentHint = this.commandNames[0];
                  this.bonusActive = true;
               }

               if(!this.dialogueSeen[1] && this.currentLayer[0][2] == 19) {
                  this.dialogueSeen[1] = true;
                  this.currentHint = this.commandNames[1];
                  this.bonusActive = true;
               }

               if(!this.dialogueSeen[2] && this.currentLayer[0][2] == 17) {
                  this.dialogueSeen[2] = true;
                  this.currentHint = this.commandNames[2];
                  this.bonusActive = true;
               }

               if(!this.dialogueSeen[3] && this.currentLayer[0][2] == 10) {
                  this.dialogueSeen[3] = true;
                  this.currentHint = this.commandNames[3];
                  this.bonusActive = true;
               }

               if(!this.dialogueSeen[7] && this.currentLayer[0][2] == 15) {
                  this.dialogueSeen[7] = true;
                  this.currentHint = this.commandNames[7];
                  this.bonusActive = true;
               }

               if(!this.dialogueSeen[8] && this.currentLayer[0][2] == 13) {
                  this.dialogueSeen[8] = true;
                  this.currentHint = this.commandNames[8];
                  this.bonusActive = true;
               }
            } else if(this.mapIndex == 1 && !this.dialogueSeen[4] && this.currentLayer[0][2] == 19) {
               this.dialogueSeen[4] = true;
               this.currentHint = this.commandNames[4];
               this.bonusActive = true;
            }

            if(this.mapIndex == 2 && !this.dialogueSeen[5] && this.currentLayer[0][2] == 16) {
               this.dialogueSeen[5] = true;
               this.currentHint = this.commandNames[5];
               this.bonusActive = true;
            }
         } else if(this.mode == 4 && !this.dialogueSeen[6]) {
            this.dialogueSeen[6] = true;
            this.currentHint = this.commandNames[6];
            this.bonusActive = true;
         }
      }

   }
   private boolean tryAdvanceStep() {
	      // Top-edge exit: row 2 or less, on columns 4, 5, 10 or 11, with byte 4 at most 8.
	      if(this.currentLayer[0][2] <= 2 && (this.currentLayer[0][1] == 4 || this.currentLayer[0][1] == 5 || this.currentLayer[0][1] == 11 || this.currentLayer[0][1] == 10) && this.currentLayer[0][4] <= 8) {
	         // The key codes 56, 52 and 54 are the number keys 8, 4 and 6. Pressing these or down,
	         // left or right cancels the exit.
	         if(super.lastKey != 56 && super.lastKey != GameView.KEY_DOWN && super.lastKey != GameView.KEY_LEFT && super.lastKey != GameView.KEY_RIGHT && super.lastKey != 52 && super.lastKey != 54) {
	            // In mode 1, actor 1 must be next to actor 0, at a Manhattan distance of at most
	            // 1, before the stage can change. For example, (4,2) and (4,4) give 2, so nothing
	            // loads.
	            if(this.mode == 1 && (Math.abs(this.currentLayer[0][1] - this.currentLayer[1][1]) + Math.abs(this.currentLayer[0][2] - this.currentLayer[1][2])) > 1) {
	               return true;
	            } else {
	               // phase keeps the map being left, set before mapIndex changes.
	               this.phase = this.mapIndex;
	               // Map 5 is the last one. From there the method falls through and returns false.
	               if(this.mapIndex < 5) {
	            	   loadStage(++this.mapIndex, false);
	                  return true;
	               }
	            }
	         } else {
	            return false;
	         }
	      } else if(this.currentLayer[0][2] >= 22 && (this.currentLayer[0][1] == 4 || this.currentLayer[0][1] == 5 || this.currentLayer[0][1] == 11 || this.currentLayer[0][1] == 10) && this.currentLayer[0][4] == this.blankTile) {
	         // The key codes 50, 52 and 54 are the number keys 2, 4 and 6.
	         if(super.lastKey == 50 || super.lastKey == GameView.KEY_UP || super.lastKey == GameView.KEY_LEFT || super.lastKey == GameView.KEY_RIGHT || super.lastKey == 52 || super.lastKey == 54) {
	            return false;
	         }

	         if(this.mode == 1 && (Math.abs(this.currentLayer[0][1] - this.currentLayer[1][1]) + Math.abs(this.currentLayer[0][2] - this.currentLayer[1][2])) > 1) {
	            return true;
	         }

	         this.phase = this.mapIndex;
	         // Map 0 has no previous map, so the method returns false.
	         if(this.mapIndex > 0) {
	        	 loadStage(--this.mapIndex, false);
	            return true;
	         }
	      }

	      return false;
	   }
   private String[] readStringTable(String path) {
	      String[] strings = null;

	      try {
	         DataInputStream i;
	         // The format is a big-endian short count, then that many readUTF strings.
	         short count = (i = new DataInputStream(this.getClass().getResourceAsStream(path))).readShort();
	         strings = new String[count];

	         for(int e = 0; e < count; ++e) {
	            strings[e] = i.readUTF();
	         }

	         i.close();
	      } catch (Exception ex) {
	         ;
	      }

	      return strings;
	   }
   /**
    * loaded is cleared first. All references are dropped before System.gc so the old level data
    * can be collected.
    */
   private void clearResources() {
	      super.loaded = false;
	      this.levelImage = null;
	      super.layers = (byte[][][])null;
	      this.occupancy = (byte[][])null;
	      this.mapCollision = (byte[][])null;
	      this.currentLayer = (byte[][])null;
	      this.currentCellLayer = (byte[][])null;
	      this.levelMap = (byte[][])null;
	      this.unload();
	      System.gc();
	   }
   
   private void loadLevelData(int index) {
      byte[] data = null;
      // Indices 0 to 9 have tables. Any other index passes null to loadData.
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
	   this.loadData(data, index);
   }
   
   /**
    * Actions are dropped while disabled and are otherwise sent as event type 1.
    */
   private void queueAction(int index) {
	      if(!this.enabled) {
	         return;
	      }

	      this.onKeyEvent(1, index);
	   }
   public final void onKeyEvent(int type, int key) {
      if(!this.enabled) {
         return;
      }

      // In state 15 these ids are ignored
      if(this.screenState == 15) {
         try {
            switch(key) {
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
      super.onKeyEvent(type, key);
   }	
   
}
