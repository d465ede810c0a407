package unnamed;

import com.anino.framework.GameModel;

public final class ActorStateMachine extends GameModel {

    public static long bonusTimer = 0L;
    public static long elapsedTicks = 0L;
    public static byte[][] levelMap = null;
    public static byte heightLimit = 0;
    public static byte[][] currentLayer = null;
    public static byte[][][] entityLayers = null;
    public static byte[] colorTable = new byte[8];
    public static byte[] mapType;
    public static boolean[] collected;
    public static boolean[] active;
    public static byte[][] conditions;
    public static byte blankTile = 31;
    public static byte boardHeight = 16;
    /**
     * Both grids hold unit + 1 per cell and 0 for empty. Cells equal to emptyMarker are skipped by
     * the neighbour checks.
     */
    public static byte[][] occupancy = null;
    public static byte[][] mapCollision = null;
    /**
     * updateConditions sets this when an entry turns to type 2; nothing here clears it.
     */
    public static boolean changed = false;
    public static byte emptyMarker = 127;

    private static void setFrameValues(
            int frame,
            int layer,
            int dx,
            int dy,
            int w,
            int h,
            int anchor,
            int flag) {

        // entityLayers is indexed [layer][frame], the reverse of the parameter order. Flag 1 also
        // sets slots 12 and 13 to 8; any other flag leaves them as they were.
        entityLayers[layer][frame][1] = (byte) dx;
        entityLayers[layer][frame][2] = (byte) dy;
        entityLayers[layer][frame][15] = (byte) w;
        entityLayers[layer][frame][16] = (byte) h;
        entityLayers[layer][frame][17] = (byte) anchor;

        if (flag == 1) {
            entityLayers[layer][frame][12] = 8;
            entityLayers[layer][frame][13] = 8;
        }
    }

    /**
     * This writes only slots 1 and 2, matching the first two writes of setFrameValues.
     */
    private static void setFrameOffset(int frame, int layer, int dx, int dy) {

        entityLayers[layer][frame][1] = (byte) dx;
        entityLayers[layer][frame][2] = (byte) dy;
    }

    /**
     * An active, uncollected entry of mapType 1 becomes type 2 once every checked pair (colorTable
     * index, expected value) matches, and changed is raised. Each index must lie within
     * colorTable's 8 entries. A conditions row of two bytes or fewer checks no pair, so total and
     * matches are both 0 and the entry turns at once.
     */
    private static void updateConditions() {

        for (int index = 0; index < active.length; index++) {
            if (active[index] && mapType[index] == 1 && !collected[index]) {

                int matches = 0;
                int total = 0;

                for (int k = 0; k < conditions[index].length - 2; k += 2) {
                    total++;

                    if (colorTable[conditions[index][k]] == conditions[index][k + 1]) {
                        matches++;
                    }
                }

                if (total == matches) {
                    mapType[index] = 2;
                    changed = true;
                }
            }
        }
    }

    /**
     * Every unit gets [22] = 5 and [13] = 0, then [21] is set by the type in [0]. Type 6 also gets
     * [13] = 19, and [12] finally copies [13]. Types without a case keep their old [21].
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

        // Parameters are not in axis order, so callers must follow the signature exactly. While
        // the column still differs, the X offset steps by the speed in [14] with no clamp, and
        // crossing the cell edge is left to updateOccupancy. For example, offset 30 with speed 4
        // gives 34, which moves the unit one column right at offset 0.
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
            currentLayer[unit][4] += currentLayer[unit][14];

            // If the unit is still short of the target, it is placed as is; otherwise the offset
            // is clamped to targetPixelY first. Both paths end in the same placement and facing
            // call.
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

            // This check looks one cell ahead in the direction held in [5]: 0 for the row above, 1
            // below, 2 the column left, 3 right. The offset may not pass that unit's offset, which
            // keeps units in one lane at least 32 pixels apart. Unit 0 ignores unit 1's cell
            // (value 2) and checks only occupancy. Other units also check mapCollision, and units
            // of type 1 skip the block entirely.
            if (unit == 0) {

                switch (currentLayer[unit][5]) {

                    case 0:
                        if (row - 1 > 0
                                && occupancy[row - 1][col] != emptyMarker
                                && occupancy[row - 1][col] != 2
                                && occupancy[row - 1][col] > 0
                                && pixelY < currentLayer[occupancy[row - 1][col] - 1][4]) {

                            pixelY = currentLayer[occupancy[row - 1][col] - 1][4];
                        }
                        break;

                    case 1:
                        if (row + 1 < 23
                                && occupancy[row + 1][col] != emptyMarker
                                && occupancy[row + 1][col] != 2
                                && occupancy[row + 1][col] > 0
                                && pixelY > currentLayer[occupancy[row + 1][col] - 1][4]) {

                            pixelY = currentLayer[occupancy[row + 1][col] - 1][4];
                        }
                        break;

                    case 2:
                        if (col - 1 > 0
                                && occupancy[row][col - 1] > 0
                                && occupancy[row][col - 1] != emptyMarker
                                && occupancy[row][col - 1] != 2
                                && pixelX < currentLayer[occupancy[row][col - 1] - 1][3]) {

                            pixelX = currentLayer[occupancy[row][col - 1] - 1][3];
                        }
                        break;

                    case 3:
                        if (col + 1 < 16
                                && occupancy[row][col + 1] > 0
                                && occupancy[row][col + 1] != emptyMarker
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

                            if (occupancy[row - 1][col] != emptyMarker
                                    && occupancy[row - 1][col] > 0
                                    && pixelY < currentLayer[occupancy[row - 1][col] - 1][4]) {

                                pixelY = currentLayer[occupancy[row - 1][col] - 1][4];
                            }

                            if (mapCollision[row - 1][col] != emptyMarker
                                    && mapCollision[row - 1][col] > 0
                                    && pixelY < currentLayer[mapCollision[row - 1][col] - 1][4]) {

                                pixelY = currentLayer[mapCollision[row - 1][col] - 1][4];
                            }
                        }
                        break;

                    case 1:
                        if (row + 1 < 23) {

                            if (occupancy[row + 1][col] != emptyMarker
                                    && occupancy[row + 1][col] > 0
                                    && pixelY > currentLayer[occupancy[row + 1][col] - 1][4]) {

                                pixelY = currentLayer[occupancy[row + 1][col] - 1][4];
                            }

                            if (mapCollision[row + 1][col] != emptyMarker
                                    && mapCollision[row + 1][col] > 0
                                    && pixelY > currentLayer[mapCollision[row + 1][col] - 1][4]) {

                                pixelY = currentLayer[mapCollision[row + 1][col] - 1][4];
                            }
                        }
                        break;

                    case 2:
                        if (col - 1 > 0) {

                            if (occupancy[row][col - 1] > 0
                                    && occupancy[row][col - 1] != emptyMarker
                                    && pixelX < currentLayer[occupancy[row][col - 1] - 1][3]) {

                                pixelX = currentLayer[occupancy[row][col - 1] - 1][3];
                            }

                            if (mapCollision[row][col - 1] > 0
                                    && mapCollision[row][col - 1] != emptyMarker
                                    && pixelX < currentLayer[mapCollision[row][col - 1] - 1][3]) {

                                pixelX = currentLayer[mapCollision[row][col - 1] - 1][3];
                            }
                        }
                        break;

                    case 3:
                        if (col + 1 < 16) {

                            if (occupancy[row][col + 1] > 0
                                    && occupancy[row][col + 1] != emptyMarker
                                    && pixelX > currentLayer[occupancy[row][col + 1] - 1][3]) {

                                pixelX = currentLayer[occupancy[row][col + 1] - 1][3];
                            }

                            if (mapCollision[row][col + 1] > 0
                                    && mapCollision[row][col + 1] != emptyMarker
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
        // unit has just entered. Leaving through the low edge puts the unit at offset blankTile in
        // the new cell. For example, offset -3 in column 5 becomes column 4 at offset 31 while
        // blankTile keeps its initial value.
        if (pixelX < 0) {

            pixelX = blankTile;

            if (col > 0) {

                // A cell can be entered when its levelMap value is under heightLimit and no unit
                // occupies it. Unit 0 may also enter unit 1's cell (value 2) while unit 1's type
                // is 1. Otherwise the unit stops at offset 0 of its own cell.
                if (levelMap[row][col - 1] < heightLimit && occupancy[row][col - 1] == 0) {
                    // Both grids clear the old cell before the index changes, and the new cell is
                    // written once at the end.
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
                // This branch is reached only with a negative column; the clamp below pulls it
                // back to 0.
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                col = (byte) (col - 1);
            }
        } else if (pixelX >= 32) {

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
                    pixelX = blankTile;
                }
            } else if (col == 15) {
                pixelX = blankTile;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                col = (byte) (col + 1);
            }
        }

        if (pixelY < 0) {

            pixelY = blankTile;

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
                    pixelY = blankTile;
                }
            } else if (row == 22) {
                pixelY = blankTile;
            } else {
                occupancy[row][col] = 0;
                mapCollision[row][col] = 0;
                row = (byte) (row + 1);
            }
        }

        // Clamp to the 23 by 16 grid.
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
        // back to the currentLayer row. The unit index must keep unit + 1 below emptyMarker, or
        // the cell would read as the marker.
        occupancy[row][col] = (byte) (unit + 1);
        mapCollision[row][col] = (byte) (unit + 1);

        currentLayer[unit][1] = col;
        currentLayer[unit][2] = row;
        currentLayer[unit][3] = pixelX;
        currentLayer[unit][4] = pixelY;
    }
}
