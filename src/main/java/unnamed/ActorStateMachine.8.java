package unnamed;

import com.anino.framework.GameModel;

/**
 * Keeps per-unit state rows in currentLayer and grid maps that record which unit occupies or marks
 * each cell.
 */
public final class ActorStateMachine extends GameModel {
    public static long firstTimestamp = 0L;
    public static long secondTimestamp = 0L;
    public static byte[][] levelMap = (byte[][]) null;
    public static byte blockThreshold = 0;
    public static byte[][] currentLayer = (byte[][]) null;
    public static byte modeFlag = 1;
    public static byte[][] occupancyMap = (byte[][]) null;
    public static byte[][] markerMap = (byte[][]) null;

    /**
     * Steps one unit's state row: it sets facing, picks a requested state in [13], moves it into
     * the current state [12] when allowed, then runs that state.
     */
    private void updateUnitState(byte spriteId, byte lastX, byte lastY, byte newX, byte newY, byte subPosition, byte prevLevel, byte nextLevel) {
        // Differences are last minus new. For example, lastX 5 and newX 3 give xdiff 2.
        int xdiff = lastX - newX;
        int ydiff = lastY - newY;

        Math.abs(xdiff);
        int yDistance = Math.abs(ydiff);

        int levelDiff = prevLevel - nextLevel;

        // face towards the open neighbouring cell
        if (levelMap[currentLayer[spriteId][2]][currentLayer[spriteId][1] + 1] < blockThreshold) {
            currentLayer[spriteId][5] = 3;
        } else {
            // If both neighbours are at or above blockThreshold, the facing in [5] is kept.
            if (levelMap[currentLayer[spriteId][2]][currentLayer[spriteId][1] - 1] < blockThreshold) {
                currentLayer[spriteId][5] = 2;
            }
        }


        // A new state is requested only while [20] is positive and [21] is 0.
        if (currentLayer[spriteId][20] > 0 && currentLayer[spriteId][21] == 0) {
            if (currentLayer[spriteId][5] == 3) {
                if (!(yDistance == 0)) {
                    if ((yDistance == 1) || (yDistance == 2)) {

                        if (xdiff == 2 || xdiff == 1) {
                            currentLayer[spriteId][13] = 19;
                        } else {

                            currentLayer[spriteId][13] = 0;
                        }
                    }else {
                        currentLayer[spriteId][13] = 0;
                    }
                } else {
                    // With yDistance 0 and xdiff other than 1 or 2, [13] keeps its previous value.
                    if (xdiff != 2) {
                        if (xdiff != 1) {

                        } else {
                            // Facing 3 maps 16 to the first variant. The mirrored branch tests >=
                            // 16, so 16 picks the first variant there too.
                            if (subPosition <= 16) {
                                currentLayer[spriteId][13] = 15;
                            } else {
                                currentLayer[spriteId][13] = 16;
                            }
                        }
                    } else {
                        if (subPosition <= 16) {
                            currentLayer[spriteId][13] = 17;
                        } else {
                            currentLayer[spriteId][13] = 18;
                        }
                    }
                }
            } else {
                if (currentLayer[spriteId][5] == 2) {
                    if (!(yDistance == 0)) {
                        if ((yDistance == 1) || (yDistance == 2)) {

                            if (xdiff == -2 || xdiff == -1) {

                                currentLayer[spriteId][13] = 19;
                            } else {

                                currentLayer[spriteId][13] = 0;
                            }
                        } else {
                            currentLayer[spriteId][13] = 0;
                        }
                    } else {
                        if (xdiff != -2) {
                            if (xdiff != -1) {

                            } else {
                                if (subPosition >= 16) {
                                    currentLayer[spriteId][13] = 15;
                                } else {
                                    currentLayer[spriteId][13] = 16;
                                }
                            }
                        } else {
                            if (subPosition >= 16) {
                                currentLayer[spriteId][13] = 17;
                            } else {
                                currentLayer[spriteId][13] = 18;
                            }
                        }
                    }
                }
            }

        }


        switch (currentLayer[spriteId][13]) {
            case 0:
            case 19:
                // States 0 and 19 take over only on the last frame, once [9] has caught up with
                // [8].
                if (currentLayer[spriteId][7] >= super.animationFrames[currentLayer[spriteId][0]][currentLayer[spriteId][6]].length - 1 && currentLayer[spriteId][9] == currentLayer[spriteId][8]) {
                    currentLayer[spriteId][12] = currentLayer[spriteId][13];
                }
                break;
            case 6:
                if (currentLayer[spriteId][12] != 6 && currentLayer[spriteId][12] != 7) {
                    currentLayer[spriteId][12] = currentLayer[spriteId][13];
                }
                break;
            case 7:
                currentLayer[spriteId][12] = currentLayer[spriteId][13];
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                // Coming from 0 or 19, states 15 to 18 start at once and rewind to frame 0.
                // Otherwise they wait for the current animation to end.
                if (currentLayer[spriteId][12] != 19 && currentLayer[spriteId][12] != 0) {
                    if (currentLayer[spriteId][7] >= super.animationFrames[currentLayer[spriteId][0]][currentLayer[spriteId][6]].length - 1 && currentLayer[spriteId][9] == currentLayer[spriteId][8]) {
                        currentLayer[spriteId][12] = currentLayer[spriteId][13];
                    }
                } else {
                    currentLayer[spriteId][12] = currentLayer[spriteId][13];
                    currentLayer[spriteId][7] = 0;
                    currentLayer[spriteId][9] = 0;
                }
                break;
            default:
                break;
        }

        switch (currentLayer[spriteId][12]) {
            case 6:
                if (currentLayer[spriteId][7] >= super.animationFrames[currentLayer[spriteId][0]][currentLayer[spriteId][6]].length - 1 && currentLayer[spriteId][9] == currentLayer[spriteId][8]) {
                    // When state 6 finishes it becomes 11, with [21] set to 5 and [22] set to 6.
                    currentLayer[spriteId][12] = 11;
                    currentLayer[spriteId][13] = 11;
                    currentLayer[spriteId][21] = 5;
                    currentLayer[spriteId][22] = 6;
                }
                break;
            case 11:
                // Once [21] reaches 0, the unit drops to state 7 and frees both maps at its cell.
                if (currentLayer[spriteId][21] == 0) {
                    currentLayer[spriteId][12] = 7;
                    currentLayer[spriteId][13] = 7;
                    occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = 0;
                    markerMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = 0;
                    break;
                }
                // another unit holds this cell
                if (occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] != 0 && occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] != spriteId + 1) {
                    currentLayer[spriteId][12] = 7;
                    currentLayer[spriteId][13] = 7;
                    break;
                }
                // The parity of [22] decides the marker: an even value clears it and an odd value
                // writes spriteId + 1. Starting from 6, an even value is clear.
                if (currentLayer[spriteId][22] % 2 == 0) {
                    occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = 0;
                    markerMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = 0;
                    break;
                }
                occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = 0;
                markerMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = (byte) (spriteId + 1);
                break;
            case 15:
            case 16:
            case 17:
            case 18:
                // The cue fires on frame 1. On the last frame the unit switches to mode 5 and ends
                // its action.
                if (currentLayer[spriteId][7] == 1 && currentLayer[spriteId][9] == currentLayer[spriteId][8]) {
                    triggerCue(3);
                    break;
                }
                if (currentLayer[spriteId][7] >= super.animationFrames[currentLayer[spriteId][0]][currentLayer[spriteId][6]].length - 1 && currentLayer[spriteId][9] == currentLayer[spriteId][8]) {
                    setUnitMode(spriteId, (byte) 5);
                    finishUnitAction(spriteId);
                }
                break;
            case 19:
                // layer index is kept within 4..24
                if (ydiff > 0) {
                    // A vertical change takes precedence over a level difference. A positive ydiff
                    // means lastY was greater than newY.
                    currentLayer[spriteId][4]++;
                    if (currentLayer[spriteId][4] > 24) {
                        currentLayer[spriteId][4] = 24;
                    }
                } else if (ydiff < 0) {
                    currentLayer[spriteId][4]--;
                    if (currentLayer[spriteId][4] < 4) {
                        currentLayer[spriteId][4] = 4;
                    }
                } else if (levelDiff > 0) {
                    currentLayer[spriteId][4]++;
                    if (currentLayer[spriteId][4] > 24) {
                        currentLayer[spriteId][4] = 24;
                    }
                } else if (levelDiff < 0) {
                    currentLayer[spriteId][4]--;
                    if (currentLayer[spriteId][4] < 4) {
                        currentLayer[spriteId][4] = 4;
                    }
                }
                break;
            default:
                break;
        }

        // A cell is stored as spriteId + 1 so that 0 means empty. States 6, 7 and 11 do not claim
        // the unit's cell.
        if (currentLayer[spriteId][12] != 7 && currentLayer[spriteId][12] != 6 && currentLayer[spriteId][12] != 11) {
            occupancyMap[currentLayer[spriteId][2]][currentLayer[spriteId][1]] = (byte) (spriteId + 1);
        }
    }
}
