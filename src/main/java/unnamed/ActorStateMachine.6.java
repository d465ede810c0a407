package unnamed;

import com.anino.framework.GameModel;

public final class ActorStateMachine extends GameModel {

    public static long elapsedMillis = 0;
    public static long bonusTimer = 0;
    public static long elapsedTicks = 0;
    public static long delayTimer = 0;
    public boolean awaitingAction = false;
    public boolean ready = true;
    public byte mode = 1;
    public byte mapIndex = 0;
    public byte phase = 0;
    public static boolean needsRedraw = true;
    public static byte[][] actors = (byte[][]) null;
    /**
     * Ranges from 0 to 40 and is refilled by advanceAnimations.
     */
    public static byte capacity = 40;
    public static byte alertLevel = 0;
    public static boolean[] dialogueSeen;
    public static byte[] colorTable = new byte[8];
    public static byte colorIndex = 0;
    public static byte currentPlayer = 1;
    public static byte currentLevel = 7;
    public byte gameState = 0;
    public static String[] dialogLines = null;
    public static byte[][][] frameData;
    public static byte[] mapType;
    public static byte blankTile = 31;
    public static byte currentType = 3;
    public static byte currentState = 3;
    /**
     * boardWidth and boardHeight are offsets 0..31 inside the view cell given by currentType
     * (column) and currentState (row).
     */
    public static byte boardWidth = 16;
    public static byte boardHeight = 16;
    public static boolean dirty = false;
    public static byte attackCooldown = 0;
    public static byte helpState = 0;
    public static byte stepSize = 1;
    public static byte[][] flagTable = (byte[][]) null;
    public static boolean bonusActive = false;
    public static boolean scriptRunning = false;
    public static byte fadeTimer = 0;
    public static byte scriptIndex = 0;
    public static byte commandIndex = 0;
    public static byte bonusStage = 0;
    public static String currentHint = null;
    public String[] commandNames;
    public static boolean debugMode = false;
    public static byte emptyMarker = 127;
    public boolean enabled = true;
    public boolean autoStart = true;
    public boolean confirmed = false;

    private void advanceAnimations() {
        for (int i = 0; i < actors.length; i++) {
        	
        	if(actors[i] != null){
        	
	        	if(actors[i][24] == 1){
	
	    			// Effect frames advance every second call: the counter [26] goes 0, then 1,
	    			// then resets as [25] steps. [25] is left at the end when [24] clears.
	    			if(actors[i][26] >= 1){    		
	    				actors[i][26] = 0;
	    				actors[i][25]++;
	    				
	    				if(actors[i][25] >= effectFrames[4].length){    		    
	    		    		actors[i][24] = 0;
	    				}
	    			} else {
		    			actors[i][26]++;
	    			}
	    		}
	        	
	        	
				if(actors[i][0] != 4){
				    /**
					 * Only increment frames if frameDelay is 0
					 */
				    if(actors[i][8] == 0){
				    	actors[i][7]++;
				   		if(actors[i][7] >= super.animationFrames[actors[i][0]][actors[i][6]].length){
				   			actors[i][7] = 0;
				   		}
				   		
				   		actors[i][9] = 0;
				    }
				    
					else {
						/**
						 * Increase the delay counter until it reaches the frameDelay of the current animation
						 */
						
						if(actors[i][9] < actors[i][8]){
							// With a frame delay d above 0, a frame is held for d + 1 calls. For
							// example, d = 4 shows each frame for 5 calls.
							actors[i][9]++;
						} else {
							
							/**
							 * If frameDelay is reached, reset the delay counter
							 * 
							 * And increment nextFrame of current animation
							 */
					    	actors[i][9] = 0;
					    	actors[i][7]++;
					    	
					    	
					    	if(actors[i][7] >= super.animationFrames[actors[i][0]][actors[i][6]].length){
					    		actors[i][7] = 0;
					    	}
						}
					}
					
					// [21] counts down one step every 5 calls, using [22] as the countdown.
					if(actors[i][21] > 0){
						actors[i][22]--;
						if(actors[i][22] <= 0){
							actors[i][21]--;
							actors[i][22] = 5;
						}
					}
				}
	        	}			
				
	        }

        // Fade level
        if (alertLevel == 0) {
            // In level 0, once capacity drops to 0 or below, the level flips to 1. Both levels
            // refill capacity by 1 every 6 calls (fadeTimer counts 5 down to 0) up to 40. Reaching
            // 40 in level 1 returns to level 0.
            if (capacity > 0) {
                if (fadeTimer > 0) {
                    fadeTimer--;
                } else {
                    if (capacity < 0) {
                        capacity = 0;
                    }

                    if (capacity < 40) {
                        capacity += 1;
                    }

                    fadeTimer = 5;
                }
            } else {
                capacity = 0;
                alertLevel = 1;
            }
        } else {
            if (capacity < 0) {
                capacity = 0;
            }

            if (capacity < 40) {
                if (fadeTimer > 0) {
                    fadeTimer--;
                } else {
                    if (capacity < 40) {
                        capacity += 1;
                    }

                    fadeTimer = 5;
                }
            } else {
                alertLevel = 0;
            }
        }

        // Unlike the loop above, actors[0] and actors[1] must be non-null here.
        if (actors[0][12] != 4 && actors[0][12] != 5) {
        	updateAnimation(0);
        }
        
		if(actors[1][0] == 1 && mode != 4){
			updateAnimation(1);	
		}
	}
    
    private static void updateAnimation(int unitIndex) {
    	/**
         * update Animation frames according to actor's movements
         * 
         */
        if (actors[unitIndex][12] == 1 || actors[unitIndex][12] == 3) {
            // [11] is incremented before it is tested, so starting from rest the speed level [10]
            // runs 0, 0, 2, 2, 3 and then stays at 3. Odd counts leave the level unchanged.
            actors[unitIndex][11]++;
            
            if(actors[unitIndex][11] > 4){
            	actors[unitIndex][11] = 4;
            }
            
            if (actors[unitIndex][11] == 0) {
                actors[unitIndex][10] = 1;
            }

            else if (actors[unitIndex][11] == 2) {
            	actors[unitIndex][10] = 2;
            }

            else if (actors[unitIndex][11] == 4) {
            	actors[unitIndex][10] = 3;
            } 
            
            else if (actors[unitIndex][11] == 15) {
            	actors[unitIndex][10] = 3;
            }
        }
        
        else if (actors[unitIndex][12] == 0) {
        	
        	actors[unitIndex][11] = 0;
        	actors[unitIndex][10] = 0;
        }
        
        // Each speed level sets frame delay [8] and [14] together: 0 gives 6/1, 1 gives 4/2, 2
        // gives 1/4, 3 gives 0/8. Faster movement means shorter frame holds.
        switch(actors[unitIndex][10]){
        
        	case 0:
        		actors[unitIndex][8] = 6;
        		actors[unitIndex][14] = 1;
        	break;
        	
        	case 1:
        		actors[unitIndex][8] = 4;
        		actors[unitIndex][14] = 2;
        	break;
            
            case 2:
            	actors[unitIndex][8] = 1;
            	actors[unitIndex][14] = 4;
            break;

            case 3:
               	actors[unitIndex][8] = 0;
            	actors[unitIndex][14] = 8 ;      
            break;
        }
    }

    private static void updateStepSize() {
        boolean scrolling = false;
        
        if (dirty) {
        	/**
        	 * Screen scrolls horizontally
        	 */
            if (actors[0][1] > currentType) {
                if (actors[0][1] - 1 != currentType) {
                    scrolling = true;
                } 
                
                else if (actors[0][3] - boardWidth > 4) {
                    scrolling = true;
                }
            } 
            
            else if (actors[0][1] < currentType) {
                if (actors[0][1] + 1 != currentType) {
                    scrolling = true;
                } 
                
                else if (boardWidth - actors[0][3] > 4) {
                    scrolling = true;
                }
            }

            /**
        	 * Screen scrolls verticaly
        	 */
            if (actors[0][2] > currentState) {
                if (actors[0][2] - 1 != currentState) {
                    scrolling = true;
                } 
                
                else if (actors[0][4] - boardHeight > 4) {
                    scrolling = true;
                }
            } 
            
            else if (actors[0][2] < currentState) {
                if (actors[0][2] + 1 != currentState) {
                    scrolling = true;
                }
                
                else if (boardHeight - actors[0][4] > 4) {
                    scrolling = true;
                }
            }
        }

        if (scrolling) {
            // Scrolling: the cooldown climbs to at most 3 and never sits at 0 after the increment.
            // From rest it becomes 1, helpState 2, so the step jumps straight to 8.
            attackCooldown++;

            if (attackCooldown > 3) {
                attackCooldown = 3;
            }

            if (attackCooldown == 0) {
                helpState = 1;
            } 
            
            else if (attackCooldown == 1) {
                helpState = 2;
            } 
            
            else if (attackCooldown == 2 || attackCooldown == 3) {
                helpState = 3;
            }

            switch (helpState) {
                case 0:
                    stepSize = 2;
                    break;

                case 1:
                    stepSize = 4;
                    break;

                case 2:
                    stepSize = 8;
                    break;

                case 3:
                    stepSize = 8;
                    break;
            }
            
            
        } else {
            // Not scrolling: the cooldown decays by one per call, and helpState changes only at 0
            // and 2 (4 and 8 are never reached, since the cooldown tops out at 3). From 3 the step
            // goes 2, 2, 1: at 2 helpState becomes 2, at 1 it keeps 2, at 0 it becomes 1.
            attackCooldown--;

            if (attackCooldown < 0) {
                attackCooldown = 0;
            }

            if (attackCooldown == 0) {
                helpState = 1;
            } 
            
            else if (attackCooldown == 2) {
                helpState = 2;
            } 
            
            else if (attackCooldown == 4 || attackCooldown == 8) {
                helpState = 3;
            }

            switch (helpState) {
                case 0:
                    stepSize = 1;
                    break;

                case 1:
                    stepSize = 1;
                    break;

                case 2:
                    stepSize = 2;
                    break;

                case 3:
                    stepSize = 4;
                    break;
            }
            
            
        }
    }

    /**
     * Moves the view offset by stepSize toward the target. Across cells it moves without limit;
     * within the target cell it stops exactly on _x or _y.
     */
    private static void scrollView(byte x, byte y, byte _x, byte _y) {
        /**
    	 * Scroll the map
    	 * 
    	 * x, y -> map cell to follow
    	 * currentType, currentState -> map column and row in view
    	 * 
    	 * _x, _y -> offset to follow inside that cell
    	 * boardWidth, boardHeight -> current offset inside the cell in view
    	 */

        if (x - currentType > 0) {
            boardWidth += stepSize;
        } 
        
        else if (x - currentType < 0) {
            boardWidth -= stepSize;
        } 
        
        
        else {
            if (_x > boardWidth) {
                boardWidth += stepSize;

                if (_x < boardWidth) {
                    boardWidth = _x;
                }
            } 
            
            else if (_x < boardWidth) {
                boardWidth -= stepSize;

                if (_x > boardWidth) {
                    boardWidth = _x;
                }
            }
        }

        if (y - currentState > 0) {
            boardHeight += stepSize;
        } 
        
        else if (y - currentState < 0) {
            boardHeight -= stepSize;
        } 
        
        else {
            if (_y > boardHeight) {
                boardHeight += stepSize;

                if (_y < boardHeight) {
                    boardHeight = _y;
                }
            } 
            
            else if (_y < boardHeight) {
                boardHeight -= stepSize;

                if (_y > boardHeight) {
                    boardHeight = _y;
                }
            }
        }

        // Leaving a cell to the left puts the offset at blankTile (31 unless changed), the last
        // offset of the previous cell. At column 0 it clamps to 0 instead.
        if (boardWidth < 0) {
            boardWidth = blankTile;

            if (currentType > 0) {
                currentType -= 1;
                needsRedraw = true;
            } 
            
            else if (currentType == 0) {
                boardWidth = 0;
            } 
            
            else {
                currentType -= 1;
                needsRedraw = true;
            }
        } 
        
        else if (boardWidth >= 32) {
        	// Leaving a 32-wide cell to the right resets the offset to 0 and does not carry the
        	// overflow. For example, 30 + 4 = 34 gives offset 0 in the next column, not 2.
        	boardWidth = 0;

            if (currentType >= 15 && currentType == 15) {
                boardWidth = blankTile;
            } 
            
            else {
                currentType += 1;
                needsRedraw = true;
            }
        }

        if (boardHeight < 0) {
            boardHeight = blankTile;

            if (currentState > 0) {
                currentState -= 1;
                needsRedraw = true;
            } 
            
            else if (currentState == 0) {
                boardHeight = 0;
            } 
            
            else {
                currentState -= 1;
                needsRedraw = true;
            }
        } 
        
        else if (boardHeight >= 32) {
            boardHeight = 0;

            if (currentState >= 22 && currentState == 22) {
                boardHeight = blankTile;
            } 
            
            else {
                currentState += 1;
                needsRedraw = true;
            }
        }

        // The view stays within columns 0..15 and rows 0..22.
        if (currentState < 0) {
            currentState = 0;
            needsRedraw = true;
        } 
        
        else if (currentState >= 23) {
            currentState = 22;
            needsRedraw = true;
        }
        
        if (currentType < 0) {
            currentType = 0;
            needsRedraw = true;
        }
        
        else if (currentType >= 16) {
            currentType = 15;
            needsRedraw = true;
        }
    }
    
    public final void tick() {
    	
        if (!super.initialized) {
            return;
        }

        // confirmed freezes bonusTimer; during play it is reset each tick to bonusActive.
        if(screenState == 10 || bonusActive || screenState == -2){
        	confirmed = true;
        }

        if (elapsedMillis == 0) {
        	elapsedMillis = System.currentTimeMillis();
        }

        // Timers run on wall-clock milliseconds since the previous tick. The first call sees 0
        // because elapsedMillis is seeded here.
        elapsedTicks = System.currentTimeMillis() - elapsedMillis;

        // This happens before the pause check, so bonusTimer keeps falling while paused. Only
        // confirmed holds it still; delayTimer always falls.
        if (!confirmed) {
            bonusTimer -= elapsedTicks;
        }

        delayTimer -= elapsedTicks;
        elapsedMillis = System.currentTimeMillis();
        
        if (!super.paused) {
        	
        	switch (screenState) {
            case 0:
                System.gc();
                loadSettings();
                
                ready = !hasSavedGame();
                
                if (!ready) {
                    gameState = 1;
                }
                
                if (enabled) {
                    loadTileImages(12);
                } 
                
                else {
                    loadTileImages(3);
                }
                return;

            case 3:
            case 4:
            case 5:
                if (bonusTimer < 0) {
                    if (screenState == 5) {
                        awaitingAction = false;
                    }
                    loadTileImages(screenState + 1);
                    return;
                }

                break;

            case 14:
                return;

            case 15:
            	
            	updatePlayer();
            	
            	
                if (!bonusActive) {
                	if (!scriptRunning) {
                		updateUnits();
                	}
                	
                	updateActorStates();
                	advanceAnimations();
                }
                
                byte x, y, _x, _y;
                
                if (actors[0][23] != 0 && colorTable[currentLevel] != 1) {
                	// The step size is settled before scrollView uses it on this tick.
                	updateStepSize();
                    x = actors[0][1];
                    y = 6;
                    _x = actors[0][3];
                    _y = 16;
                } 
                
                else {
                	updateStepSize();
                	x = actors[0][1];
                	y = actors[0][2];
                	_x = actors[0][3];
                	_y = actors[0][4];
                }

                scrollView(x, y, _x, _y);
                findPendingScript();

                // Checked again because the calls above can change screenState.
                if (screenState == 15) {
                    if (scriptRunning) {
                        runScriptStep();
                    }

                    confirmed = bonusActive;

                    // The opening hint appears only once, on mode 1, map 0, and dialogueSeen must
                    // already be allocated.
                    if (autoStart && !bonusActive && mode == 1 && mapIndex == 0 && !dialogueSeen[0]) {
                        dialogueSeen[0] = true;
                        currentHint = commandNames[0];
                        bonusActive = true;
                    }

                    // Times are in milliseconds. Command 4 sets 301000 (5 min 1 s). Below 10000,
                    // action 4 is queued once per 1000 ms until the timer runs out.
                    if (bonusTimer < 10000 && (mode == 2 || mode == 3 || mode == 4)) {
                        if (delayTimer < 0) {
                            queueAction(4);
                            delayTimer = 1000;
                        }

                        if (bonusTimer < 0) {
                            loadTileImages(2);
                            onKeyEvent(2, 2);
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
     * mapType: 2 marks a pending script, 3 running, 4 finished. The lowest pending index is
     * claimed first.
     */
    private static void findPendingScript() {
        for (int i = 0; i < mapType.length; i++) {
            if (mapType[i] == 2) {
                scriptRunning = true;
                mapType[i] = 3;
                scriptIndex = (byte) i;
                commandIndex = 0;
                bonusStage = 1;
                return;
            }
        }
    }

    /**
     * bonusStage 1 runs the current command, 3 holds without advancing, 4 moves to the next
     * command, and 0 ends the script as finished.
     */
    private void runScriptStep() {
        byte[] command = frameData[scriptIndex][commandIndex];
        byte type = command[0];

        switch (bonusStage) {
            case 1:
            {
                switch (type) {
                    case 2:
                        // command[2] is a 1-based line number; a negative value clears the hint.
                        currentHint = command[2] >= 0 ? dialogLines[command[2] - 1] : null;
                        bonusActive = true;
                        bonusStage = 3;
                        break;

                    // waits on this command
                    case 3:
                        // The stage stays 1, so this command is read again on every tick.
                        break;

                    case 4:
                        bonusTimer = 301000L;
                        bonusStage = 4;
                        break;

                    case 11:
                        queueAction(5);
                        /** Initialize the correct Map */
                        loadTileImages(11);
                        mode = command[1];
                        stageController.reset();

                        if (actors[0][0] == 0 || actors[0][0] == 1) {
                            actors[0][20] = 50;
                        }

                        capacity = 40;
                        alertLevel = 0;
                        
                        if (command[1] == 5) {
                            mapIndex = 0;
                            phase = 1;
                            actors[0][20] = 50;
                        }

                        enterStage(command[1]);

                        if (command[1] == 5) {
                            actors[0][0] = 0;
                            actors[0][20] = 50;
                            // Mode 5 always starts the player in cell (9, 20) with the view
                            // already on that cell.
                            actors[0][1] = 9;
                            actors[0][2] = 20;
                            currentType = 9;
                            currentState = 20;
                        }

                        bonusStage = 4;                        

                        // Returns before the end-of-script bookkeeping, so this script's mapType
                        // entry stays at 3 and no further script is chained this tick.
                        scriptRunning = false;
                        saveGame();
                        return;
                    case 12:
        				// command[1] must be 0..7, the size of colorTable.
        				colorTable[command[1]] = command[2];
        				bonusStage = 4;
        				break;
                    case 13:
                        flagTable[8][1] = emptyMarker;
                        flagTable[8][2] = emptyMarker;
                        flagTable[8][3] = emptyMarker;
                        flagTable[8][4] = emptyMarker;
                        flagTable[8][5] = emptyMarker;
                        flagTable[8][6] = emptyMarker;
                        flagTable[8][6] = emptyMarker;
                        
                        // Sets the flag that makes play track a fixed row (row 6, offset 16) when
                        // colorTable[currentLevel] is not 1.
                        actors[0][23] = 1;
                        
                        bonusStage = 4;
        				break;
                    case 16:
        				bonusStage = 3;
        				break;
        				
        			default:
        				bonusStage = 4;
        				break;
                            
                }
               
                break;
            }
        }

        if (bonusStage == 4) {
            // Commands run one per tick, in order, until the last index of this script's command
            // array.
            if (commandIndex < frameData[scriptIndex].length - 1) {
                commandIndex++;
                bonusStage = 1;
                return;
            }

            // debugMode affects only one finishing script: its entry goes back to 1 instead of 4,
            // and the flag is cleared.
            if (debugMode) {
                mapType[scriptIndex] = 1;
                debugMode = false;
            } else {
                mapType[scriptIndex] = 4;
            }

            scriptRunning = false;
        } 
        
        else if (bonusStage == 0) {
            mapType[scriptIndex] = 4;
            scriptRunning = false;
        } else {
            return;
        }

        // Lets another pending script start on the same tick the previous one ended.
        findPendingScript();
    }
}
