package unnamed;

import com.anino.framework.GameModel;

/**
 * Shared battle state for every unit. Each row of currentLayer is one unit: slot 0 is its type, 1
 * and 2 its tile x and y, 5 its facing (0 north, 1 south, 2 west, 3 east) and 20 its hit points.
 */
public final class ActorStateMachine extends GameModel
{
	public static long 	bonusTimer       =  0;
	public static long 	delayTimer       =  0;
	/**
	 * Indexed as levelMap[y][x], the same way as occupancy.
	 */
	public static byte[][] levelMap        = null;
	/**
	 * A tile is walkable only while its levelMap value is below this limit.
	 */
	public static byte    heightLimit     =  0;
	public static byte[][] currentLayer    = null;
	// per cell: index of the unit standing there plus one, 0 when empty
	public static byte[][] occupancy       = null;
	/**
	 * An occupancy value equal to this marks the marker cell. After the usual minus one it reads
	 * as index 126, which moveUnit maps to unit 2.
	 */
	public static byte    emptyMarker     =  127;
	
	/**
	 * Resolves one attack by actor against the cell it faces. p_facing is the attack power taken
	 * off the victim's slot 20, and it may be halved first. Every early return leaves all units
	 * untouched.
	 */
	private void moveUnit( byte actor, byte p_facing )
	{
		byte unit = 0;
		// unit is 0, so move equals actor, and every currentLayer[unit] test below checks unit 0's
		// tile.
		byte move = (byte)( unit + actor );
		byte dir1, dir2 = 0;
		int victim = -1;
		dir1 = currentLayer[move][1];
		dir2 = currentLayer[move][2];
		switch ( currentLayer[move][5] )
		{
			case 0: // NORTH
			
			if ( (currentLayer[move][0] == 0) || (currentLayer[move][0] == 1) )
			{
				if ( dir2 - 1 >= 0 )
				{
					if ( occupancy[dir2-1][dir1] > 0 )
					{
						victim = (byte) (occupancy[dir2-1][dir1]-1);
						if ( victim !=emptyMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
							if ( currentLayer[victim][0] == 1 )
							{
								// look for another target beside the unit
								victim = findNearbyUnit( dir1, dir2 );
							}
						}
					}
					else
						victim = findNearbyUnit( dir1, dir2 );
				}
			}
			else
			{
				if ( dir2 - 1 >= 0 )
				{
					// Unit 0 is hit when its recorded tile is the cell ahead, even if occupancy
					// lists someone else there.
					if ( dir2 - 1 != currentLayer[unit][2] || dir1 != currentLayer[unit][1] )
					{
						if ( occupancy[dir2-1][dir1] > 0 )
							victim = (byte) (occupancy[dir2-1][dir1]-1);
					}
					else
						victim = unit;
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 1:	// SOUTH
			
			if ( (currentLayer[move][0] == 0) || (currentLayer[move][0] == 1) )
			{
				if ( dir2+1 < 23 )
				{
					if ( occupancy[dir2+1][dir1] > 0 )
					{
						victim = (byte) (occupancy[dir2+1][dir1]-1);
						if ( victim !=emptyMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
							if ( currentLayer[victim][0] == 1 )
							{
								// look for another target beside the unit
								victim = findNearbyUnit( dir1, dir2 );
							}
						}
					}
					else
						victim = findNearbyUnit( dir1, dir2 );
				}
			}
			else
			{
				if ( dir2+1 < 23 )
				{
					if ( dir2+1 != currentLayer[unit][2] || dir1 != currentLayer[unit][1] )
					{
						if (occupancy[dir2+1][dir1] > 0 )
							victim = (byte) (occupancy[dir2+1][dir1]-1);
					}
					else
						victim = unit;
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 2: // WEST
			
			// Type 6 attackers reach one or two cells sideways. Other types outside 0 and 1 reach
			// only the adjacent cell or unit 0's tile.
			if ( (currentLayer[move][0] != 0) && (currentLayer[move][0] != 1) )
			{
				if ( currentLayer[move][0] == 6 )
				{
					if ( dir1 - 1 >= 0 )
					{
						if ( occupancy[dir2][dir1-1] > 0 )
						{
							victim = (byte) (occupancy[dir2][dir1-1]-1);

						}
						else
						{
							if ( dir1 - 2 >= 0 )
							{
								if ( occupancy[dir2][dir1-2] > 0 )
								{
									victim = (byte) (occupancy[dir2][dir1-2]-1);
								}
							}
						}
					}
				}
				else
				{
					if ( dir1-1 >= 0 )
					{
						if ( dir2 != currentLayer[unit][2] || dir1-1 != currentLayer[unit][1] )
						{
							if ( occupancy[dir2][dir1-1] > 0 )
								victim = (byte) (occupancy[dir2][dir1-1]-1);
						}
						else
							victim = unit;
					}
				}
			}
			else
			{
				if ( dir1 - 1 >= 0 )
				{
					
					if ( occupancy[dir2][dir1-1] > 0 )
					{
						victim = (byte) (occupancy[dir2][dir1-1]-1);
						if ( victim !=emptyMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
						}
					}
					else
					{
						// With the adjacent cell empty, a unit two cells away becomes the victim
						// only if it is type 6. Any other type there cancels the whole attack.
						if ( dir1 - 2 >= 0 && occupancy[dir2][dir1-2] > 0 )
						{
							if (occupancy[dir2][dir1-2] != emptyMarker )
							{
								victim = (byte) (occupancy[dir2][dir1-2]-1);
								if (currentLayer[victim][0] != 6 ) return;
							}
						}
					}
				}
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			break;
			
			case 3: // EAST
			
			if ( (currentLayer[move][0] != 0) && (currentLayer[move][0] != 1) )
			{
				if ( currentLayer[move][0] == 6 )
				{
					if ( dir1+1 < 16 )
					{
						if ( occupancy[dir2][dir1+1] > 0 )
						{
							victim = (byte) (occupancy[dir2][dir1+1]-1);
						}
						else
						{
							if ( dir1+2 < 16 )
							{
								if ( occupancy[dir2][dir1+2] > 0 )
									victim = (byte) (occupancy[dir2][dir1+2]-1);
							}
						}
					}
				}
				else
				{
					if ( dir1+1 < 16 )
					{
						if ( dir2 != currentLayer[unit][2] || dir1+1 != currentLayer[unit][1] )
						{
							if ( occupancy[dir2][dir1+1] > 0 )
								victim = (byte) (occupancy[dir2][dir1+1]-1);
						}
						else
							victim = unit;
					}
				}
			}
			else
			{
				if ( dir1+1 < 16 )
				{
					if ( occupancy[dir2][dir1+1] > 0 )
					{
						victim = (byte) (occupancy[dir2][dir1+1]-1);
						if ( victim !=emptyMarker -1 )
						{
							if ( currentLayer[victim][0] == 6 ) return;
						}
					}
					else
					{
						if ( dir1+2 < 16 && occupancy[dir2][dir1+2] > 0 )
						{
							if ( occupancy[dir2][dir1+2] != emptyMarker )
							{
								victim = (byte) (occupancy[dir2][dir1+2]-1);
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
		// the attacker's row (dir2 minus its y equals 1). Otherwise nothing is hit.
		if ( victim == emptyMarker -1 )
		{
			// the marker cell counts as unit 2, but only when that unit is of type 5 and one row above
			victim = 2;
			if ( currentLayer[2][0] != 5 )
				return;
			if ( dir2 - currentLayer[2][2] != 1)
				return;
		}
		
		boolean isMagical = false;
		// Type-based modifiers apply only when actor 0 attacks.
		if ( actor == 0 && victim != -1 && victim > -1 )
		{
			if ( currentLayer[victim][0] == 4 )
			{
				if ( currentLayer[move][12] == 5 )
					return;
			}
			else if ( currentLayer[victim][0] == 6 )
			{
				if ( currentLayer[move][12] == 4 )
				return;
				// Actor 0 damages a type 6 unit only in states 15 to 18, and such a hit counts as
				// magical.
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
				return;
			}
			else if ( currentLayer[victim][0] == 2 )
			{
				// A type 2 victim always takes half power (7 becomes 3, rounding down). The
				// exception is an actor in state 4 against a victim in state 4 or 5 whose slot 7
				// is at least 5, which takes full power. The hit is magical either way.
				if ( currentLayer[move][12] == 4 )
				{
					if ( currentLayer[victim][12] != 4 && currentLayer[victim][12] != 5 )
						// halve the attack power
						p_facing = (byte) (p_facing >> 1);
					else
						if ( currentLayer[victim][7] < 5 )
							p_facing = (byte) (p_facing >> 1);
				}
				else
					p_facing = (byte) (p_facing >> 1);
					
				isMagical = true;
			}
			else if ( currentLayer[victim][0] == 3)
			{
				if ( currentLayer[move][12] == 4 )
				{
					if ( currentLayer[victim][12] == 4 )
					{
						// A state 4 victim of a state 4 actor switches to state 20 in both slots
						// and takes full power.
						currentLayer[victim][12] = 20;
						currentLayer[victim][13] = 20;
						isMagical = true;
					}
					else
					{
						p_facing = (byte) (p_facing >> 1);
						if ( currentLayer[victim][12] == 20 )
							isMagical = true;
					}
				}
				else if ( currentLayer[move][12] == 5 )
				{
					if ( currentLayer[victim][12] == 4 )
					{
						p_facing = (byte) (p_facing >> 1);
						isMagical = true;
					}
					else if ( currentLayer[victim][12] != 20 )
					{
						p_facing = (byte) ( p_facing >> 1);
					}
					if ( currentLayer[victim][12] == 20 )
						isMagical = true;									
				}
			}
		}
		// Damage is applied for any victim found, whatever the actor, including when no modifier
		// branch ran.
		if ( victim > -1 )
		{
			if ( currentLayer[victim][0] == 4 )
			{
				// When slot 17 is 1, the damage moves to the unit whose index is stored in slot
				// 15. That unit is skipped if its state is 7 or 10.
				if ( currentLayer[victim][17] == 1 )
				{
					// the hit goes to the unit stored in slot 15
					victim = currentLayer[victim][15];
					if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 10 ) return;
					// Compound assignment narrows back to byte. Hit points are clamped to 0 right
					// after, so 5 minus 10 ends at 0.
					currentLayer[victim][20] -= p_facing;
					if ( currentLayer[victim][20] <= 0 )
					{
						currentLayer[victim][20] = 0;
						currentLayer[(byte)victim][13] = 10;
					}
					else
						currentLayer[(byte)victim][13] = 9;
						
					currentLayer[victim][24] = 1;
					currentLayer[victim][25] = 0;
					currentLayer[victim][26] = 0;
				}
				else
				{
					currentLayer[victim][20] -= p_facing;
					if ( currentLayer[victim][20] <= 0 )
					{
						currentLayer[victim][20] = 0;
						
						// A unit already in state 7, 6 or 11 returns here. That keeps its state
						// and leaves slots 24 to 26 unchanged.
						if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 6
						|| currentLayer[victim][12] == 11 ) return;
						
						currentLayer[(byte)victim][13] = 6;
					}
					else
					{
						// A surviving victim gets the hit state 21 only for non-magical hits on
						// units other than type 5.
						if ( !isMagical && currentLayer[victim][0] != 5 )
						{
							currentLayer[victim][12] = 21;
							currentLayer[(byte)victim][13] = 21;
						}
					}
					// Every applied hit that reaches here sets 24 to 1 and clears 25 and 26.
					currentLayer[victim][24] = 1;
					currentLayer[victim][25] = 0;
					currentLayer[victim][26] = 0;
				}
			}
			else
			{
				currentLayer[victim][20] -= p_facing; // attack power comes off Target Hit Points
				if ( currentLayer[victim][20] <= 0 )
				{
					currentLayer[victim][20] = 0;
					if ( currentLayer[victim][12] == 7 || currentLayer[victim][12] == 6
					|| currentLayer[victim][12] == 11 ) return;
					currentLayer[(byte)victim][13] = 6;
				}
				else
				{
					if ( !isMagical && currentLayer[victim][0] != 5 )
					{
						currentLayer[victim][12] = 21;
						currentLayer[(byte)victim][13] = 21;
					}
				}
				currentLayer[victim][24] = 1;
				currentLayer[victim][25] = 0;
				currentLayer[victim][26] = 0;
			}
		}
	}
	/**
	 * Turns a unit toward a target tile. This applies only to types above 0 in states 1 to 5. When
	 * the target is its own tile, the facing stays as it was.
	 */
	private static void setFacing( int unit, byte unitTileX, byte unitTileY,
									byte taskMoveX, byte taskMoveY )
	{
		if ( currentLayer[unit][0] > 0 )
		{
			if ( currentLayer[unit][12] == 1
			|| currentLayer[unit][12] == 2
			|| currentLayer[unit][12] == 4
			|| currentLayer[unit][12] == 5
			|| currentLayer[unit][12] == 3 )
			{		
				// Equal distances choose the vertical axis. For example, dx 3 and dy -3 faces
				// north.
				if ( Math.abs(taskMoveX - unitTileX) > Math.abs(taskMoveY - unitTileY) )
				{
					// face along the axis with the larger distance
					if ( taskMoveX > unitTileX )		currentLayer[unit][5] = 3;	// EAST		
					else if ( taskMoveX < unitTileX )	currentLayer[unit][5] = 2;	// WEST
				}
				else
				{
					if ( taskMoveY > unitTileY )		currentLayer[unit][5] = 1;	// SOUTH				
					else if ( taskMoveY < unitTileY )	currentLayer[unit][5] = 0;	// NORTH
				}
			}
		}
	}
	/**
	 * Patrol step. Slot 17 cycles 1↔2 on the x target in slot 15 (11 or 4) and 3↔4 on the y target
	 * in slot 16 (18 or 4).
	 */
	private static void advanceState( byte unit )
	{
		// At the target with slot 3 at 16 or more, the patrol flips to the opposite leg.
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
				// Keep going while the next tile is walkable and no occupancy value is above 0,
				// including the marker.
				if (  (
					levelMap[ currentLayer[unit][2] - 1 ][ currentLayer[unit][1] ]
					< heightLimit	   )
					&& (
				occupancy[ currentLayer[unit][2] - 1 ][ currentLayer[unit][1] ] <= 0
					)
					)
					return;
				
				// A blocked tile reverses the patrol only if the current leg heads this way.
				// Otherwise nothing changes.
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
	 * Picks a detour tile into slots 18 and 19 when a straight path along one row or column is
	 * walled right next to the unit. It checks only levelMap and never occupancy. It returns true
	 * when it stores a detour.
	 */
	private static boolean findFreeTile( int unit, byte x, byte y )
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
				// The detour is needed only if the target is in the same column, more than one
				// tile away, and the tile straight ahead is not walkable. A target on the unit's
				// own tile also ends here with dir 0 and fails this test.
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
						// Second choice is two columns over and two rows on. For example, a unit
						// at (5,10) with the left diagonal blocked gets (3,8), but only if (4,10),
						// (3,10), (3,9) and (3,8) are all walkable.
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
		// On false, slots 18 and 19 keep their old values.
		return false;
	}
	/**
	 * Checks west, east, north and south in that order and stops at the first match. Marker cells
	 * never count.
	 */
	static private boolean hasAdjacentEnemy( byte unitTileX, byte unitTileY )
	{
	// is there a unit of a type other than 0 or 6 in one of the four neighbouring cells ?
		if ( unitTileX - 1 >= 0 && occupancy[unitTileY][unitTileX-1] > 0
			&& occupancy[unitTileY][unitTileX-1] != emptyMarker &&
		currentLayer[occupancy[unitTileY][unitTileX-1]-1][0] !=0 && 
		currentLayer[occupancy[unitTileY][unitTileX-1]-1][0] !=6 )
		{
			return true;
		}
		else if ( unitTileX + 1 < 23 && occupancy[unitTileY][unitTileX+1] > 0
			&& occupancy[unitTileY][unitTileX + 1] != emptyMarker &&
		currentLayer[occupancy[unitTileY][unitTileX+1]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY][unitTileX+1]-1][0] !=6 )
		{
			return true;
		}
		else if ( unitTileY - 1 >= 0 && occupancy[unitTileY-1][unitTileX] > 0
			&& occupancy[unitTileY-1][unitTileX] != emptyMarker &&
		currentLayer[occupancy[unitTileY-1][unitTileX]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY-1][unitTileX]-1][0] !=6 )
		{
			return true;
		}
		else if ( unitTileY + 1 < 23 && occupancy[unitTileY+1][unitTileX] > 0 &&
			occupancy[unitTileY+1][unitTileX] != emptyMarker &&
		currentLayer[occupancy[unitTileY+1][unitTileX]-1][0] !=0 &&
		currentLayer[occupancy[unitTileY+1][unitTileX]-1][0] !=6 )
		{
			return true;
		}
		return false;
	}
	/**
	 * Returns a unit index, 126 for the marker cell, or -1 when nothing fits. Nearer cells are
	 * checked first, left before right. A unit of another type at distance one does not stop the
	 * search from checking beyond it.
	 */
	static private int findNearbyUnit( byte unitTileX, byte unitTileY )
	{
	// looks up to two cells left and right for the marker cell or a unit of type 6
		int free = 0;
		if ( unitTileX - 1 > 0 &&
			occupancy[unitTileY][unitTileX-1] > 0 )
		{
			free = occupancy[unitTileY][unitTileX-1]-1;
			if ( free == emptyMarker -1 ) return free;
			if ( currentLayer[free][0] == 6 ) return free;
		}
		if ( unitTileX + 1 < 16 &&
			occupancy[unitTileY][unitTileX+1] > 0 )
		{
			
			free = occupancy[unitTileY][unitTileX+1]-1;
			if ( free == emptyMarker -1 ) return free;
			if ( currentLayer[free][0] == 6 ) return free;
		}
		if ( unitTileX - 2 > 0 &&
			occupancy[unitTileY][unitTileX-2] > 0 &&
			occupancy[unitTileY][unitTileX-2] != emptyMarker )
		{
			free = occupancy[unitTileY][unitTileX-2]-1;
			if ( free == emptyMarker -1 ) return free;
			if ( currentLayer[free][0] == 6 ) return free;
		}
		if ( unitTileX + 2 < 16 &&
			occupancy[unitTileY][unitTileX+2] > 0 &&
			occupancy[unitTileY][unitTileX+2] != emptyMarker )
		{
			free = occupancy[unitTileY][unitTileX+2]-1;
			if ( free == emptyMarker -1 ) return free;
			if ( currentLayer[free][0] == 6 ) return free;
		}
		return -1;
	}
}
