package unnamed;

import com.anino.framework.GameModel;

public final class ActorStateMachine extends GameModel
{
    public static long bonusTimer = 0L;
    public static long elapsedTicks = 0L;
    public static long delayTimer = 0L;
    public byte mode = 1;
    public static byte[][] levelMap = (byte[][])null;
    public static byte heightLimit = 0;
    /**
     * Per-unit byte rows, null for absent units. Row 0 is the default target. Index 0 is the type,
     * 1 and 2 the tile x and y, 3 and 4 the offset within the tile, 5 the facing, 12 the state, 13
     * the requested state, and 18 and 19 a goal tile.
     */
    public static byte[][] currentLayer = (byte[][])null;
    public static byte[] colorTable = new byte[8];
    public static byte colorIndex = 0;
    public static byte currentPlayer = 1;
    public static byte boardWidth = 16;
    public static byte boardHeight = 16;
    public static byte[][] occupancy = (byte[][])null;
    public static byte[][] mapCollision = (byte[][])null;
    public static int elapsedTicks2 = 0;
    public static byte maxSnakeLength = 9;

    // Runs one update step for every unit after the first and marks its tile in the grids.
    private void updateUnits()
    {
        for (byte unitId = 1; unitId < currentLayer.length; ++unitId)
            if (currentLayer[unitId] != null && currentLayer[unitId][0] == 4)
            {
                // Type 4 units sit in exactly one grid: index 17 == 1 selects occupancy, otherwise
                // mapCollision. The other grid's cell is cleared.
                if (currentLayer[unitId][17] == 1)
                {
                    // Grids are indexed [y][x], using index 2 as the row. A cell holds unitId + 1
                    // so that 0 stays free for an empty tile.
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                }
                else
                {
                    mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                }
            }
            else if (currentLayer[unitId] != null)
            {
            byte tx = currentLayer[unitId][1];
            byte ty = currentLayer[unitId][2];
            byte currentX = currentLayer[unitId][3];
            byte currentY = currentLayer[unitId][4];
            // Unit 0 is the default target, so the loop starts at 1 and unit 0 is never updated
            // here.
            byte targetX = currentLayer[0][1];
            byte targetY = currentLayer[0][2];
            byte currentTargetX = currentLayer[0][3];
            byte currentTargetY = currentLayer[0][4];

            // Follow unit 1 instead of unit 0 when it is at least as close.
            if (mode != 5 && mode != 4 && unitId != 1 && currentLayer[1][0] == 1 && Math.abs((int)(currentLayer[0][1] - tx)) + Math.abs((int)(currentLayer[0][2] - ty)) >= Math.abs((int)(currentLayer[1][1] - tx)) + Math.abs((int)(currentLayer[1][2] - ty)) && currentLayer[1][12] != 7)
            {
                targetX = currentLayer[1][1];
                targetY = currentLayer[1][2];
                currentTargetX = currentLayer[1][3];
                currentTargetY = currentLayer[1][4];
            }

            // Type 6 is handled entirely by updateUnitState. It skips the state switches and the
            // occupancy write below.
            if (currentLayer[unitId][0] == 6)
            {
                updateUnitState(unitId, targetX, targetY, tx, ty, currentTargetX, currentTargetY, currentY);
            }
            else
            {
                if (currentLayer[unitId][0] == 1)
                {
                    planApproach(unitId, targetX, targetY, tx, ty, currentTargetX, currentTargetY, currentX, currentY);
                }
                else if (currentLayer[unitId][0] == 5)
                {
                    updateUnit(unitId, targetX, targetY, tx, ty);

                    // Type 5 skips state resolution and the occupancy write, so updateUnit owns
                    // its grid cells.
                    continue;
                }
                else
                {
                    planStep(unitId, targetX, targetY, tx, ty);
                }

                // Apply the requested state (index 13) to the current state (index 12).
                switch (currentLayer[unitId][13])
                {
                    case 0: case 1: case 2: case 3: case 8: case 9: case 20: case 21:
                        currentLayer[unitId][12] = currentLayer[unitId][13];

                        break;
                    case 4:
                        // Indices 7 and 9 are reset only when entering state 4, so a repeated
                        // request does not restart the animation. State 5 below follows the same
                        // rule.
                        if (currentLayer[unitId][12] != 4)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                            currentLayer[unitId][7] = 0;
                            currentLayer[unitId][9] = 0;
                        }

                        break;
                    case 5:
                        if (currentLayer[unitId][12] != 5)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                            currentLayer[unitId][7] = 0;
                            currentLayer[unitId][9] = 0;
                        }
                        break;
                    case 6:
                        // A request for 6 or 10 cannot override state 7, and 22 cannot override 6,
                        // 7 or 21. Requested values not listed here leave index 12 unchanged.
                        if (currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 7)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                    case 10:
                        if (currentLayer[unitId][12] != 10 && currentLayer[unitId][12] != 7)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                    case 22:
                        if (currentLayer[unitId][12] != 6 && currentLayer[unitId][12] != 7 && currentLayer[unitId][12] != 21)
                        {
                            currentLayer[unitId][12] = currentLayer[unitId][13];
                        }

                        break;
                }

                switch (currentLayer[unitId][12])
                {
                    case 1:
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, (int)unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    case 2:
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            advanceState(unitId);
                            planApproach((byte)16, ty, currentLayer[unitId][16], currentY, unitId, tx, currentX, currentLayer[unitId][15], (byte)16);
                        }

                        break;
                    case 3:
                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            if (currentLayer[unitId][12] == 3)
                            {
                                planApproach((byte)16, ty, currentLayer[unitId][19], currentY, unitId, tx, currentX, currentLayer[unitId][18], (byte)16);

                                // The goal is reached when the tile matches indices 18/19 and both
                                // offsets are within 2 of 16. For example, an x offset of 14
                                // through 18 passes.
                                if (currentLayer[unitId][19] == currentLayer[unitId][2] && currentLayer[unitId][18] == currentLayer[unitId][1] && Math.abs((int)(currentLayer[unitId][3] - 16)) < 3 && Math.abs((int)(currentLayer[unitId][4] - 16)) < 3)
                                {
                                    currentLayer[unitId][13] = 0;
                                }
                            }
                        }

                        break;
                    case 4:
                        switch (currentLayer[unitId][0])
                        {
                            case 2:
                                // The action fires on one specific frame: frame 7 for type 2,
                                // frame 3 for type 3, and only when index 9 equals index 8.
                                if (currentLayer[unitId][7] == 7 && currentLayer[unitId][9] == currentLayer[unitId][8])
                                {
                                    queueAction(3);
                                }

                                break;
                            case 3:
                                if (currentLayer[unitId][7] == 3 && currentLayer[unitId][9] == currentLayer[unitId][8])
                                {
                                    queueAction(3);
                                }

                                break;
                        }

                        // An animation counts as finished only on its last frame (index 7 at
                        // length - 1 of animationFrames[type][index 6]) and on the tick where
                        // index 9 equals index 8. The same test guards states 5, 6, 9, 10, 20 and
                        // 21.
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            // Only types 1, 2 and 3 map to a direction (3, 5, 7); any other type
                            // turns to 0.
                            int newDir = 0;

                            switch (currentLayer[unitId][0])
                            {
                                case 1:
                                    newDir = 3;

                                    break;
                                case 2:
                                    newDir = 5;

                                    break;
                                case 3:
                                    newDir = 7;

                                    break;
                            }

                            turnUnit(unitId, (byte)newDir);
                            resetUnitState(unitId);
                        }

                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, (int)unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    case 5:
                        if (currentLayer[unitId][0] == 2 && currentLayer[unitId][7] == 7 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            queueAction(3);
                        }

                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            int newDir = 0;

                            switch (currentLayer[unitId][0])
                            {
                                case 1:
                                    newDir = 3;

                                    break;
                                case 2:
                                    newDir = 5;

                                    break;
                                case 3:
                                    newDir = 7;

                                    break;
                            }

                            turnUnit(unitId, (byte)newDir);
                            resetUnitState(unitId);
                        }

                        if (currentLayer[unitId][17] == 0 && currentLayer[unitId][0] != 1)
                        {
                            setFacing(unitId, tx, ty, targetX, targetY);
                        }
                        else
                        {
                            moveUnit(currentTargetY, ty, targetY, currentY, (int)unitId, tx, currentX, targetX, currentTargetX);
                        }

                        break;
                    case 6:
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 11;
                            currentLayer[unitId][21] = 5;
                            currentLayer[unitId][22] = 6;

                            if (currentLayer[unitId][0] == 1)
                            {
                                loadTileImages(2);
                                onKeyEvent(2, 2);

                                // This return ends the whole pass, not just this unit, so units
                                // after this one are not updated this tick and this unit's
                                // occupancy cell is not written.
                                return;
                            }
                        }

                        break;
                    case 9:
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][13] = 8;
                        }

                        break;
                    case 10:
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            currentLayer[unitId][12] = 7;

                            if (colorTable[colorIndex] == 1)
                            {
                                elapsedTicks2++;
                                queueAction(8);

                                // The counter only grows while colorTable[colorIndex] is 1. With
                                // maxSnakeLength 9, the ninth completed state-10 animation resets
                                // it to 0, sets the currentPlayer flag, clears the colorIndex flag
                                // and re-evaluates conditions.
                                if (elapsedTicks2 >= maxSnakeLength)
                                {
                                    elapsedTicks2 = 0;
                                    colorTable[currentPlayer] = 1;
                                    colorTable[colorIndex] = 0;
                                    updateConditions();

                                }
                            }

                            if (currentLayer[unitId][0] == 1)
                            {
                                loadTileImages(2);
                                onKeyEvent(2, 2);

                                // Same early return as state 6: the remaining units wait until the
                                // next tick.
                                return;
                            }
                        }

                        break;
                    case 11:
                        // When index 21 reaches 0, state 11 ends in 7 and this unit's mark is
                        // cleared from both grids.
                        if (currentLayer[unitId][21] == 0)
                        {
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 7;
                            occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                            mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                        }
                        else if (occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] == 0 || occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] == unitId + 1)
                        {
                            // The parity of index 22 picks the grid. Even values clear the tile
                            // from both grids; odd values keep the unit only in mapCollision, so
                            // others can still enter occupancy. State 6 enters with 22 = 6 (even).
                            if (currentLayer[unitId][22] % 2 == 0)
                            {
                                occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                                mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                            }
                            else
                            {
                                occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = 0;
                                mapCollision[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                            }
                        }
                        else
                        {
                            // Another unit already holds this tile, so the unit drops straight to
                            // state 7 without touching either grid.
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 7;
                        }

                        break;
                    case 20:
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            resetUnitState(unitId);
                        }

                        break;
                    case 21:
                        if (currentLayer[unitId][7] >= super.animationFrames[currentLayer[unitId][0]][currentLayer[unitId][6]].length - 1 && currentLayer[unitId][9] == currentLayer[unitId][8])
                        {
                            // Leaving state 21 sets index 21 to 1, so while it stays non-zero
                            // planStep requests 0 rather than 4 at distance 1.
                            currentLayer[unitId][13] = currentLayer[unitId][12] = 0;
                            currentLayer[unitId][22] = 5;
                            currentLayer[unitId][21] = 1;
                        }
                }

                // States 7, 8, 9, 10 and 11 never claim the occupancy cell here, so a unit in
                // those states can be walked over. Every other state rewrites unitId + 1 on each
                // tick, and 0 always means an empty cell.
                if (currentLayer[unitId][12] != 7 && currentLayer[unitId][12] != 11 && currentLayer[unitId][12] != 8 && currentLayer[unitId][12] != 9 && currentLayer[unitId][12] != 10)
                {
                    occupancy[currentLayer[unitId][2]][currentLayer[unitId][1]] = (byte)(unitId + 1);
                }
            }
        }
    }

    // Chooses the next requested state (index 13) from the tile distance to the target.
    private void planStep(byte unitId, byte targetX, byte targetY, byte tileX, byte tileY)
    {
        // Manhattan distance in tiles. For example, a target at (5,3) from (4,5) gives 1 + 2 = 3.
        int distance = Math.abs((int)(targetX - tileX)) + Math.abs((int)(targetY - tileY));
        // A unit with index 20 at or below 0 keeps its current request, as do units in states 8,
        // 9, 10 and 20.
        boolean depleted = currentLayer[unitId][20] <= 0;

        if (!depleted && currentLayer[unitId][12] != 8 && currentLayer[unitId][12] != 9 && currentLayer[unitId][12] != 10 && currentLayer[unitId][12] != 20)
        {
            if (currentLayer[unitId][12] == 21)
            {
                return;
            }

            if (distance == 1 && currentLayer[unitId][21] == 0)
            {
                // Request 4 is final for every type except 2; type 2 may upgrade to 5 below.
                currentLayer[unitId][13] = 4;

                if (currentLayer[unitId][0] != 2)
                {
                    return;
                }

                // Switch to state 5 only if a high enough tile lies ahead in the facing direction.
                switch (currentLayer[unitId][5])
                {
                    case 0:
                        // Facing 0 looks toward +y, 1 toward -y, 2 toward +x and 3 toward -x. The
                        // tile two ahead is read only inside 23 rows or 16 columns; past that edge
                        // only the adjacent tile counts.
                        if (levelMap[tileY + 1][tileX] < heightLimit && (tileY + 2 >= 23 || levelMap[tileY + 2][tileX] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 1:
                        if (levelMap[tileY - 1][tileX] < heightLimit && (tileY - 2 < 0 || levelMap[tileY - 2][tileX] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 2:
                        if (levelMap[tileY][tileX + 1] < heightLimit && (tileX + 2 >= 16 || levelMap[tileY][tileX + 2] < heightLimit))
                        {
                            return;
                        }

                        break;
                    case 3:
                        if (levelMap[tileY][tileX - 1] < heightLimit && (tileX - 2 < 0 || levelMap[tileY][tileX - 2] < heightLimit))
                        {
                            return;
                        }

                        break;
                    // Any other facing keeps request 4.
                    default:
                        return;
                }

                currentLayer[unitId][13] = 5;
            }
            else if (distance == 1 && currentLayer[unitId][21] != 0)
            {
                currentLayer[unitId][13] = 0;
            }
            else if (distance > 1 && distance <= 2)
            {
                // At exactly 2 tiles, request 3 if hasAdjacentEnemy reports true, otherwise
                // request 1.
                if (hasAdjacentEnemy(unitId, targetX, targetY))
                {
                    currentLayer[unitId][13] = 3;
                }
                else
                {
                    currentLayer[unitId][13] = 1;
                }
            }
            else
            {
                // Only distance 0 reaches this return. Beyond 2 tiles the request becomes 2,
                // unless state 3 is already steering to a goal tile.
                if (distance <= 2 || currentLayer[unitId][12] == 3)
                {
                    return;
                }

                currentLayer[unitId][13] = 2;
            }
        }
    }

    /**
     * Sets the requested state (index 13) for type 1 units. Any mode above 1 forces request 0.
     */
    private void planApproach(byte unitId, byte targetX, byte targetY, byte tileX, byte tileY, byte currentTargetX, byte currentTargetY, byte currentX, byte currentY)
    {
        if (mode > 1)
        {
            currentLayer[unitId][13] = 0;
        }
        else
        {
            int distance = Math.abs((int)(targetX - tileX)) + Math.abs((int)(targetY - tileY));
            // Index 20 at or below 0, or current state 21, leaves the request unchanged.
            boolean depleted = currentLayer[unitId][20] <= 0;
            boolean recovering = currentLayer[unitId][12] == 21;

            if (!depleted && !recovering)
            {
                // A flagged tile takes priority over distance and requests 22.
                if (isTileFlagged(tileX, tileY))
                {
                    currentLayer[unitId][13] = 22;
                }
                else if (distance == 1 && (Math.abs((int)(currentTargetX - currentX)) < 3 || Math.abs((int)(currentTargetY - currentY)) < 3))
                {
                    currentLayer[unitId][13] = 0;
                }
                else
                {
                    if (distance <= 1)
                    {
                        return;
                    }

                    // Diagonal neighbour: aim for the tile ahead of unit 0 in its facing direction.
                    if (Math.abs((int)(targetX - tileX)) == 1 && Math.abs((int)(targetY - tileY)) == 1)
                    {
                        // These reads use unit 0's position and facing even when the target passed
                        // in is unit 1. The goal tile is stored in 18/19 for state 3, and a facing
                        // outside 0–3 leaves the request unchanged.
                        switch (currentLayer[0][5])
                        {
                            case 0:
                                if (levelMap[currentLayer[0][2] + 1][currentLayer[0][1]] < heightLimit && occupancy[currentLayer[0][2] - 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = currentLayer[0][1];
                                    currentLayer[unitId][19] = (byte)(currentLayer[0][2] + 1);
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 1:
                                if (levelMap[currentLayer[0][2] - 1][currentLayer[0][1]] < heightLimit && occupancy[currentLayer[0][2] - 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = currentLayer[0][1];
                                    currentLayer[unitId][19] = (byte)(currentLayer[0][2] - 1);
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 2:
                                if (levelMap[currentLayer[0][2]][currentLayer[0][1] + 1] < heightLimit && occupancy[currentLayer[0][2] - 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = (byte)(currentLayer[0][1] + 1);
                                    currentLayer[unitId][19] = currentLayer[0][2];
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                            case 3:
                                if (levelMap[currentLayer[0][2]][currentLayer[0][1] - 1] < heightLimit && occupancy[currentLayer[0][2] - 1][currentLayer[0][1]] == 0)
                                {
                                    currentLayer[unitId][18] = (byte)(currentLayer[0][1] - 1);
                                    currentLayer[unitId][19] = currentLayer[0][2];
                                    currentLayer[unitId][13] = 3;
                                }
                                else
                                {
                                    currentLayer[unitId][13] = 0;
                                }

                                break;
                        }
                    }
                    else if (hasAdjacentEnemy(unitId, targetX, targetY))
                    {
                        currentLayer[unitId][13] = 3;
                    }
                    else
                    {
                        // Keeps an active state 3 running toward its goal tile instead of
                        // replacing it with 1.
                        if (currentLayer[unitId][12] == 3)
                        {
                            return;
                        }

                        currentLayer[unitId][13] = 1;
                    }
                }
            }
        }
    }

}
