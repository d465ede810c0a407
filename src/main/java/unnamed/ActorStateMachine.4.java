package unnamed;

import com.anino.framework.GameModel;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.rms.RecordStore;

public final class ActorStateMachine extends GameModel{
 public static long l_bonus=0;
 public boolean v_ready=true;
 public byte v_mode=1;
 public byte v_stage=-1;
 public byte v_tourist=0;
 public byte v_cache=0;

 public static byte[][] i_map = null; // a map of the ground we are walking on
 public static byte i_maxLevel = 0; // a maximum allowed "heightmap value" on the map
 public static byte[][][] i_layer = null; // flood pieces per layer

 public static byte i_invincibility = 40;
 public static byte[] i_bonusStat = new byte[8]; 
 public static byte i_item4=3;

 public static String[] s_info=null;
 public static Random random = new Random(System.currentTimeMillis());

 public static byte[][][] i_data;
 public static byte[] i_byte;
 public static boolean[] i_cache;
 public static boolean[] v_done;
 public static boolean[] v_active;
 public static byte[][] i_frameData;
 public static byte[][] i_frameConditions;

 public byte[][] i_death2 = null;

  /**
   * The cell must not lie on the map border, because all four neighbours are indexed without range
   * checks. Only neighbours below i_maxLevel and not already in this layer get a piece.
   */
  private void fillRegion(byte selected, int col, int row)
   {

       //spread flood in four directions
       if (i_map[row][col-1] < i_maxLevel && isCellFree(selected, col-1, row)) addPiece(selected, (byte)(col-1), (byte)row);
       if (i_map[row][col+1] < i_maxLevel && isCellFree(selected, col+1, row)) addPiece(selected, (byte)(col+1), (byte)row);
       if (i_map[row-1][col] < i_maxLevel && isCellFree(selected, col, row-1)) addPiece(selected, (byte)col, (byte)(row-1));
       if (i_map[row+1][col] < i_maxLevel && isCellFree(selected, col, row+1)) addPiece(selected, (byte)col, (byte)(row+1));
   }

   /** tells if given flood layer has no object in that X/Y */
   private static boolean isCellFree(int selected, int col, int row)
   {
           // Pieces store their column at index 1 and row at index 2, as laid out in addPiece.
           byte [][] flds = i_layer[selected];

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
       byte[] flood = null;         
       
       flood = new byte[] { 2, col, row, 16,16, 0,0,0, 4,0,0,0,0,0, 2, col, row, 0,0,0, 5,0,0,0,0,0,0 };		
       
       // Index 6 is still 0 here, so the frame is picked from the sprite row at spriteTable[2][0].
       flood[7] = (byte)(Math.abs
               (random.nextInt()) % super.spriteTable[flood[0]][flood[6]].length); 
       // Index 8 is 4, so this starting counter is one of 0 to 3.
       flood[9] = (byte)(Math.abs(random.nextInt()) % flood[8]);
       flood[5] = (byte)(Math.abs(random.nextInt()) % 4);

       //here we add a new flood to a layer
       //first, we need a copy of exist floods
       byte[][] flds = i_layer[selected];
       //then create a new layer with length+1
       i_layer[selected] = new byte[flds.length+1][];
       //then put all old floods there
       System.arraycopy(flds, 0, i_layer[selected], 0, flds.length);
       //finally, put our new flood as a last
       i_layer[selected][flds.length] = flood;
   }
 
 /** loads per-frame flags, objectives, targets and data from the given resource */
 private void dataMade(String name)
 {
     byte nFrames, nLayers;
		
     //open stream with frame values
     InputStream is = getClass().getResourceAsStream(name);
     DataInputStream din = new DataInputStream(is);
     try {
		// Per frame the resource holds an event flag, then an objectives block, a targets block
		// and length-prefixed data blocks. Any read error silently leaves the arrays partly
		// filled.
		nFrames = din.readByte();
		 
		i_data = new byte[nFrames][][]; 
		i_byte = new byte[nFrames];
		i_cache = new boolean[nFrames];
		v_done = new boolean[nFrames];
		v_active = new boolean[nFrames];
		i_frameData = new byte[nFrames][];
		i_frameConditions = new byte[nFrames][];

		for(int i=0; i<nFrames; i++)
		{
			i_byte[i] = 1;
			//1. read event param
			if (din.readByte() > 0)
			{       	
		        	i_cache[i] = true;
			}
		        	
			if (i_cache[i])
			{
				// A frame starts at 1 and becomes 2 when its event flag is set.
				i_byte[i] = 2;
		    }
					        	
		    //2. read objectives param
				
		    if (din.readByte() > 0)
		    {
		        v_done[i] = true;
					        		
		        //if yes - read its values in pairs
		        nLayers = din.readByte();
					        	
		        i_frameData[i] = new byte [nLayers << 1]; //x2
		        for(int j=0; j<nLayers; j++)
		        {
		                i_frameData[i][j << 1] = din.readByte();
		                i_frameData[i][(j << 1) +1] = din.readByte();
		        }
		    }
		    else 
		    {
		           // An objectives block that is switched off still takes three bytes in the
		           // stream.
		           din.readByte(); din.readByte(); din.readByte();
		    }
				
		    //3. read target params				        
			if (din.readByte() > 0)
		    {
				v_active[i] = true;
		        	
		        //if yes - read its values in pairs
		        nLayers = din.readByte();
					        	
		        i_frameConditions[i] = new byte [nLayers << 2]; //x4
		        for(int j=0; j<nLayers; j++)
		        {
		               i_frameConditions[i][j << 2] = din.readByte();
		                i_frameConditions[i][(j << 2) +1] = din.readByte();
		        }
	        	
		        if (i_cache[i])
		        {
					// With both flags set, the frame drops back to 1 unless every checked stat in
					// i_bonusStat equals its required value.
					i_byte[i] = 1;

					int n = 0, reached = 0;
					// count the conditions whose stat matches the required value
					for(int k=0; k<i_frameConditions[i].length-2; k+=2)
					{
						n++;
						if (i_bonusStat[i_frameConditions[i][k]] == i_frameConditions[i][k+1]) reached++;
					}
		
					//if all are met - mark frame as "activated"
					if (n==reached) 
					{ 
						i_byte[i] = 2;
					}	
		        }
		    }
		    else 
		    {
		           // A targets block that is switched off still takes one byte.
		           din.readByte();
		    }

		    //4. read data blocks
		    nLayers = din.readByte();
			i_data[i] = new byte[nLayers][];
		    for(int k=0; k<nLayers; k++)
			{
		        byte n = din.readByte();
				i_data[i][k] = new byte[n];
				din.read(i_data[i][k]);
		    }
		}
					
		din.close();
		is.close();            	            	
	} catch(Exception e) { }		
 }
 
 /** loads stage dialog */
 private void loadDialog(int battle)
 {
    InputStream is;
    DataInputStream din;

    short qtty;
    // For example, battle 3 reads "/res/S3.dlg": a short count followed by that many UTF strings.
    String result = "/res/S" + battle + ".dlg";

    is = getClass().getResourceAsStream(result);
    try
	{
		din = new DataInputStream(is);
		qtty = din.readShort();
		s_info = new String[qtty];

		for(int i=0; i<qtty; i++)
			s_info[i] = din.readUTF();

		din.close();
		is.close();
	}
	catch(Exception e){}
	// The load screen is refreshed even if the dialog failed to load.
	this.refreshLoadScreen();
 }
 
 /** loads the map of the selected stage and scatters decorations over it */
 private void loadLevel(boolean newGame, byte result)
 {
		
	// A new game uses the chosen stage. Otherwise the saved v_tourist picks it.
	switch (newGame ? result : v_tourist)
	{
		case 0:
		 {
			this.i_maxLevel = 2;
			i_map = readMap ("/res/maps/soap_firstclass.bin");
		 }
		break;
		case 1: case 2: case 3:
		{
			this.i_maxLevel = 2; 
			i_map = readMap("/res/maps/soap_tourist.bin"); 
			// The tile patch depends on v_tourist, not on result, even for a new game.
			if (v_tourist==1)
			{
				i_map[19][4] = 14;
				i_map[19][5] = 15;
				
				i_map[5][10] = 14;
				i_map[5][11] = 15;
			}
			else
			if (v_tourist==2)
			{
				i_map[11][4] = 14;
				i_map[11][5] = 15;
				
				i_map[19][10] = 14;
				i_map[19][11] = 15;
			}
			else
			if (v_tourist==3)
			{
				i_map[15][4] = 14;
				i_map[15][5] = 15;
				
				i_map[9][10] = 14;
				i_map[9][11] = 15;
			}
		}
		break;		
		case 4:
		{
			this.i_maxLevel = 6;
			i_map = readMap ("/res/maps/soap_cargo1.bin");
		}
		break;

		case 5:
		{
			this.i_maxLevel = 6;
			i_map = readMap ("/res/maps/soap_cargo2.bin");
		}
		break;
	 }
		
		i_death2 = new byte[23][16];
		for(int i=0; i<23; i++)
			for(int j=0; j<16; j++)
			{
				i_death2[i][j]=0;
			}

		// The first index goes up to 22 and the second up to 15, so the map needs at least 23 rows
		// of 16 columns. A cell is used only if its height is 0 or more and below i_maxLevel. Up
		// to 15 decorations are placed, and a cell may be picked twice.
		for(int i=0; i<15; i++)
		{
			byte _x, _y;

			do
			{
				_x = (byte)(Math.abs(random.nextInt() % 23));
				_y = (byte)(Math.abs(random.nextInt() % 16));
			}
			while (i_map[_x][_y] >= i_maxLevel || i_map[_x][_y] < 0);

			i_death2[_x][_y] = (byte)(Math.abs(random.nextInt() % objectFrames[8].length));
		}
  }
 
 private byte[][] readMap (String file)
 {
	InputStream is = getClass().getResourceAsStream(file);
	byte[][] result = null;
	
	try{
		DataInputStream din = new DataInputStream(is);
		
		// The header stores columns before rows, and the cells follow row by row. On a read error
		// this returns null or a partly filled map.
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
 
 private static boolean checkRMS()
 {
 	try{
 		//load rms
 		RecordStore rms = RecordStore.openRecordStore ("soap_rms", true);
 		// This is true only when the store has a record 1 that can be read. Opening the store
 		// creates it if it is missing.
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
 
 private boolean saveLevel()
 {
 	v_ready = false;
    //save progress parameters
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    DataOutputStream das = new DataOutputStream(bas);
    RecordStore rms;
    byte[] data;
    
    try{
        rms = RecordStore.openRecordStore ("soap_rms", true);
        das.writeByte (v_stage);
        das.writeByte (v_mode);
        das.writeByte (v_tourist);
        das.writeByte (v_cache);
        das.flush();
        data = bas.toByteArray();
        // Record 1 always holds the four bytes stage, mode, tourist and cache, in that order.
        if (rms.getNumRecords() > 0) rms.setRecord (1, data, 0, data.length);
        else rms.addRecord (data, 0, data.length);
        
        bas.reset();
        das.close(); bas.close();
        //close
        rms.closeRecordStore();
        
        return true;
    } catch (Exception e) {e.printStackTrace();}
    
    return false;
 }
 }
