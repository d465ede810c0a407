package unnamed;

import com.anino.framework.GameModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game model that keeps each unit as a byte row in currentLayer. The grids occupancy and
 * mapCollision are indexed [row][column] by a unit's columns 2 and 1.
 */
public final class ActorStateMachine extends GameModel {

	public static long               bonusTimer          = 0L;

	public static long               lastUpdateTime      = 0L;

	public static long               elapsedTime         = 0L;

	public byte                      phase               = 0;

	public static byte[][]           currentLayer        = (byte[][])null;

	public static byte[][][]         entityLayers        = (byte[][][])null;

	public static byte               colorIndex          = 0;

	public static byte               currentPlayer       = 1;

	public static byte               itemSlot6           = 6;

	public int                       logoX               = 0;

	public int                       titleX              = 0;

	public int                       titleY              = 0;

	public static int[]              scores              = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public int                       cursor              = 0;

	public static int                selectedIndex2      = 0;

	public static int                hoverIndex          = 0;

	public static byte               currentType         = 3;

	public static boolean            playerStateDirty    = false;

	public static byte[][]           occupancy           = (byte[][])null;

	public static byte[][]           mapCollision        = (byte[][])null;

	/**
	 * 127 is the largest byte value, so unit + 1 marks never collide with it while unit stays
	 * below 126.
	 */
	public static byte               emptyMarker         = (byte)127;

	public boolean                   enabled             = true;

	public boolean                   autoStart           = true;

	private void updateUnit(byte unit, byte tileX, byte tileY, byte targetTileX, byte targetTileY) {
	      // Column 13 holds the requested action and column 12 the one playing. The request is
	      // only remade while column 20 is above 0 and column 21 is 0. Example: deltaX 0 and
	      // deltaY 3 pick 14, deltaX 2 and deltaY 1 pick 13, deltaX 0 and deltaY 5 pick 0.
	      int deltaX = Math.abs(tileX - targetTileX);
	      int deltaY = Math.abs(tileY - targetTileY);
	      // pick the next action from the distance to the target
	      if(this.currentLayer[unit][20] > 0 & this.currentLayer[unit][21] == 0) {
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

	      switch(this.currentLayer[unit][13]) {
	      case 0:
	    	 // Leaving for action 0 waits for the last frame with column 9 equal to column 8.
	    	 if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         }
	    	break;
	      case 6:
	    	 // A repeated request for 6 does not restart 6 or interrupt 7.
	    	 if(this.currentLayer[unit][12] != 6 && this.currentLayer[unit][12] != 7) {
	    		this.currentLayer[unit][12] = this.currentLayer[unit][13];
	    	}
	    	 break;
	      case 7:
	    	 this.currentLayer[unit][12] = this.currentLayer[unit][13];
	         // This clears column 23 of unit 0, whichever unit is entering 7.
	         this.currentLayer[0][23] = 0;
	    	break;
	      case 12:
	    	 // Actions 12, 13 and 14 switch among themselves only at the end of an animation. From
	    	 // 0 they switch at once, and from any other action the request is ignored.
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
	         // When action 6 ends, the unit moves to 11 with 5 in column 21 and 6 in column 22.
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8]) {
	            this.currentLayer[unit][12] = 11;
	            this.currentLayer[unit][13] = 11;
	            this.currentLayer[unit][21] = 5;
	            this.currentLayer[unit][22] = 6;
	         }
	         break;
	      case 11:
	         // When the countdown in column 21 reaches 0, the unit goes to action 7 and frees its
	         // cell. Until then it toggles its cell in mapCollision by the parity of column 22,
	         // but only while occupancy holds 0 or this unit's own mark. If another unit holds the
	         // cell, it goes to 7 at once.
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
	         // Only frame 2 of action 12 hits, and only with the target straight in line within 2
	         // tiles. Column 17 of unit 0 is set to 1 so the 5 damage is taken once.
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

	         // Pushes unit 0 by 12 in column 4 per tick for up to 7 ticks (84 in all), then clears
	         // the counter and flag. The old cell is cleared before updateOccupancy marks the new
	         // one.
	         if(this.currentLayer[unit][7] >= 2 && this.currentLayer[0][17] == 1) {
	            if(this.currentLayer[0][15] < 7) {
	               playerStateDirty = true;
	               this.currentLayer[0][4] += 12;
	               this.currentLayer[0][15]++;
	               this.occupancy[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	               this.mapCollision[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	               this.updateOccupancy((byte)0, tileX, tileY, this.currentLayer[0][3], this.currentLayer[0][4], false);
	            } else {
	               this.currentLayer[0][15] = 0;
	               this.currentLayer[0][17] = 0;
	            }
	         }

	         // This end test compares column 9 with column 8 minus 1, not with column 8 as the
	         // action switch above does. Resetting also clears the flag and step counter of unit
	         // 0.
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            this.currentLayer[0][17] = 0;
	            this.currentLayer[0][15] = 0;
	         }
	         break;
	      case 13:
	         // The hit lands on frame 6 when the target is level or to the right, and on frame 8
	         // when it is to the left. It only lands while column 17 of unit 0 is 0, and the table
	         // below then sets that column.
	         if((this.currentLayer[unit][7] == 6 && targetTileX - tileX >= 0 || this.currentLayer[unit][7] == 8 && targetTileX - tileX < 0) && this.currentLayer[unit][9] == this.currentLayer[unit][8] && this.currentLayer[0][17] == 0) {
	            // Outside the 5x5 box around the unit nothing lands and the push state of unit 0
	            // is cleared. Example: target two tiles right and one up (dx 2, dy -1) gives code
	            // 1, which later moves unit 0 by +8 in column 3 and +16 in column 4 per step.
	            if(deltaX <= 2 && deltaY <= 2) {
	               // direction code from the offset between unit and target
	               if(targetTileX - tileX == 2 && targetTileY - tileY == -1) {
	                  this.currentLayer[0][17] = 1;
	               } else if(targetTileX - tileX == 2 && targetTileY - tileY == -2) {
	                  this.currentLayer[0][17] = 2;
	               } else if(targetTileX - tileX == 1 && targetTileY - tileY == -2) {
	                  this.currentLayer[0][17] = 3;
	               } else if(targetTileX - tileX == 0 && targetTileY - tileY == -2) {
	                  this.currentLayer[0][17] = 4;
	               } else if(targetTileX - tileX == 0 && targetTileY - tileY == -1) {
	                  this.currentLayer[0][17] = 4;
	               } else if(targetTileX - tileX == -1 && targetTileY - tileY == -2) {
	                  this.currentLayer[0][17] = 5;
	               } else if(targetTileX - tileX == -2 && targetTileY - tileY == -2) {
	            	  this.currentLayer[0][17] = 6;
	               } else if(targetTileX - tileX == -2 && targetTileY - tileY == -1) {
	                  this.currentLayer[0][17] = 7;
	               } else if(targetTileX - tileX == 1 && targetTileY - tileY == -1) {
	                  this.currentLayer[0][17] = 8;
	               } else if(targetTileX - tileX == -1 && targetTileY - tileY == -1) {
	                  this.currentLayer[0][17] = 9;
	               } else if(targetTileX - tileX == 2 && targetTileY - tileY == 1) {
	                  this.currentLayer[0][17] = 10;
	               } else if(targetTileX - tileX == 2 && targetTileY - tileY == 0) {
	                  this.currentLayer[0][17] = 11;
	               } else if(targetTileX - tileX == -2 && targetTileY - tileY == 1) {
	                  this.currentLayer[0][17] = 12;
	               } else if(targetTileX - tileX == -2 && targetTileY - tileY == 0) {
	                  this.currentLayer[0][17] = 13;
	               }

	               // The damage is 10 whichever code matched. Column 20 is clamped at 0, and at 0
	               // unit 0 is sent to action 6 instead of 21.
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

	         // Frames after 6 push unit 0 one step per tick, up to 7 steps. Its cell is cleared
	         // and re-registered each tick, even on the tick the counter resets.
	         if(this.currentLayer[unit][7] > 6) {
	            if(this.currentLayer[0][15] < 7) {
	               playerStateDirty = true;
	               // move unit 0 along the stored direction code
	               switch(this.currentLayer[0][17]) {
	               // Code 0 means the offset matched no entry in the table. The decrement cancels
	               // the increment below, so unit 0 does not move and the step count does not
	               // advance until the animation end resets it.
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
	               // Codes 8 and 2 move the same way, as do 9 and 6.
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

	            this.occupancy[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	            this.mapCollision[this.currentLayer[0][2]][this.currentLayer[0][1]] = 0;
	            this.updateOccupancy((byte)0, tileX, tileY, this.currentLayer[0][3], this.currentLayer[0][4], false);
	         }

	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            this.currentLayer[0][17] = 0;
	            this.currentLayer[0][15] = 0;
	         }
	         break;
	      case 14:
	         if(this.currentLayer[unit][7] >= super.animations[this.currentLayer[unit][0]][this.currentLayer[unit][6]].length - 1 && this.currentLayer[unit][9] == this.currentLayer[unit][8] - 1) {
	            resetUnitState(unit);
	            // Action 14 only deals its 3 damage when its animation ends and the target is
	            // still straight in line at 3 or 4 tiles.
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
	         // Action 11 leaves the block as it is; only action 7 clears it.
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
	         // five neighbours (three in the row above, one on each side) get emptyMarker instead.
	         // Column 2 and column 1 must be at least 1, and column 1 must be below the last grid
	         // column, or these writes go out of bounds.
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1]] = (byte)(unit + 1);
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] - 1] = emptyMarker;
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1]] = emptyMarker;
	         this.occupancy[this.currentLayer[unit][2] - 1][this.currentLayer[unit][1] + 1] = emptyMarker;
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] - 1] = emptyMarker;
	         this.occupancy[this.currentLayer[unit][2]][this.currentLayer[unit][1] + 1] = emptyMarker;
	      }

	   }

	 public final void enterState(int stateCode) {
	      // Entering the current state again does nothing, so nothing is reloaded or reset.
	      if (stateCode == this.currentState) return;
	      switch (stateCode) {
	      case -2: case 10: case 12: case 13:
	         selectedIndex2 = 0;
	         hoverIndex = -1;
	         break;
	      case 0:
	         bonusTimer = 3000L;
	         // Images and cache are released before the collector is asked to run, so their memory
	         // can be reclaimed.
	         this.unload();
	         this.clearCache();
	         System.gc();
	         break;
	      case 2:
	         // A new 21-entry array replaces scores, so code still holding the old array keeps its
	         // values.
	         scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	         // A failed load only prints the trace; the slot keeps its old image and the state
	         // change goes on.
	         try { this.images[1] = Image.createImage("/game_over.png"); }
	         catch (IOException e) { e.printStackTrace(); }
	         break;
	      case 3:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_newline.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         bonusTimer = 3000L;
	         break;
	      case 4:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_mindmatics.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         bonusTimer = 3000L;
	         break;
	      case 5:
	         this.unload();
	         try {
	            this.images[0] = Image.createImage("/logo_anino.png");
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         bonusTimer = 3000L;
	         break;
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
	            // For a 100-pixel image at index 3 and a 240-pixel screen, titleX starts at 354.
	            this.titleX = GameCanvas.screenWidth + (this.images[3].getWidth() + 14);
	            this.titleY = 0;
	         }
	         catch (IOException e) { e.printStackTrace(); }
	         bonusTimer = 3000L;
	         break;
	      case 9:
	         this.loadLevelData(9);
	         this.onKeyEvent(2, 9);
	         break;
	      case 11:
	         selectedIndex2 = 0;
	         hoverIndex = -1;
	         scores = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	         this.loadLevelData(1);
	         this.queueAction(1);
	         break;
	      case 14:
	         this.unload();
	         bonusTimer = 3000L;
	         super.selectedRow = 0;
	         this.initGame();
	         break;
	      case 15:
	         this.loadLevelData(3);
	         this.loadLevelData(4);
	         this.loadLevelData(6);
	         this.loadLevelData(7);
	         this.loadLevelData(8);
	         this.loadLevelData(2);
	         this.loadLevelData(5);
	         break;
	      }
	   }

	 private boolean loadSettings() {
	      try {
	         RecordStore store;
	         // An empty store is closed and false is returned, with enabled and autoStart left as
	         // they were.
	         if ((store = RecordStore.openRecordStore("soap_settings", true)).getNumRecords() <= 0) {
	            store.closeRecordStore();
	            return false;
	         }
	         byte[] data = new byte[store.getRecordSize(1)];
	         // The stream reads the same array that getRecord fills below, so creating it first
	         // still yields the record.
	         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	         DataInputStream dataStream = new DataInputStream(byteStream);
	         store.getRecord(1, data, 0);
	         // The read order must match saveSettings: enabled, then autoStart, one byte each.
	         this.enabled = dataStream.readBoolean();
	         this.autoStart = dataStream.readBoolean();
	         dataStream.close();
	         byteStream.close();
	         store.closeRecordStore();
	         return true;
	      }
	      catch (Exception e) {
	         // Any failure falls back to both flags true.
	         this.enabled = true;
	         this.autoStart = true;
	         e.printStackTrace();
	         return false;
	      }
	   }

	 private boolean saveSettings() {
	      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	      DataOutputStream dataStream = new DataOutputStream(byteStream);
	      try {
	         RecordStore store = RecordStore.openRecordStore("soap_settings", true);
	         dataStream.writeBoolean(this.enabled);
	         dataStream.writeBoolean(this.autoStart);
	         dataStream.flush();
	         byte[] data = byteStream.toByteArray();
	         // Record 1 is overwritten when present. In a new store addRecord returns id 1, the id
	         // loadSettings reads.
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
	         return false;
	      }
	   }

	 /**
	  * x and y are cast to byte, so 200 is stored as -56. Mode 1 stores 1 in column 17 and value
	  * in column 15; any other mode clears column 17 and leaves column 15 unchanged. These are the
	  * columns updateUnit uses as direction code and step counter.
	  */
	 private static void setEntityState(int entity, int layer, int x, int y, int mode, int value) {
	      entityLayers[layer][entity][1] = (byte)x;
	      entityLayers[layer][entity][2] = (byte)y;
	      if (mode == 1) {
	         entityLayers[layer][entity][17] = (byte)mode;
	         entityLayers[layer][entity][15] = (byte)value;
	      } else {
	         entityLayers[layer][entity][17] = 0;
	      }
	   }

}
