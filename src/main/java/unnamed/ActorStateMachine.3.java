package unnamed;

import com.anino.framework.GameModel;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

/**
 * Holds the stage and level state as statics, so every instance shares one set. The grids are 23
 * rows by 16 columns, indexed [row][col], and entityLayers and animData hold six layers each.
 */
public final class ActorStateMachine extends GameModel {
    public static long elapsedMillis = 0;
    public static long bonusTimer = 0;
    public byte mode = 1;
    public static boolean needsRedraw = true;

    public static byte[][] levelMap = null;
    public static byte heightLimit = 0;
    public static byte[][] currentLayer = null;
    public static byte[][][] entityLayers = null;

    public boolean needsRedraw2 = true;

    public static Random random = new Random(System.currentTimeMillis());  // seeded with the current time

    public static byte[][] currentCellLayer = null;
    public static byte[][][] animData = null;

    /**
     * Written into entity slot [4] when an entity wraps from the high edge to the low edge, where
     * the opposite wrap writes 0. 0x1F is 31.
     */
    public static byte blankTile = (byte) 0x1F;
    public static byte currentType = 3;
    public static byte currentState = 3;

    public static byte[][] occupancy = null;
    public static byte[][] mapCollision = null;
    /**
     * Byte.MAX_VALUE. It marks preset cells in occupancy, whose fresh cells are 0.
     */
    public static byte emptyMarker = (byte) 127;

    public boolean confirmed = false;

    /**
     * stage indexes entityLayers and animData, so it must be 0..5. confirmed stays true for the
     * whole call and is not reset if anything in it throws.
     */
    private void loadStage(byte stage, boolean keep) {
        confirmed = true;
        // Maps the stage to a tile set: stage 0 gives set 0, stages 1..3 give set 1, and stages 4
        // and 5 give set 2.
        loadTileImages(stage <= 0 ? (byte) 0 : stage <= 3 ? (byte) 1 : (byte) 2);
        loadLevel(false, (byte) 0);

        // Stores the current slot-0 array itself, not a copy, in the target stage. Only mode 4
        // with keep set leaves the target stage's own slot 0 in place.
        if (this.mode != 4 || !keep) {
            entityLayers[stage][0] = currentLayer[0];
        }

        // In mode 1 the current layer must have at least two entities. The second is carried over
        // only when its kind byte [0] is 1.
        if ((this.mode == 1) && (currentLayer[1][0] == 1)) {
            entityLayers[stage][1] = currentLayer[1];
        }

        // From here on currentLayer[0] may be the same array as the previous stage's slot 0, so
        // the edits below show up in both.
        currentLayer = entityLayers[stage];

        currentCellLayer = animData[stage];

        // an entity standing at one edge is moved to the opposite edge
        if (currentLayer[0][2] <= 2
                && (currentLayer[0][1] == 4 || currentLayer[0][1] == 5
                || currentLayer[0][1] == 11 || currentLayer[0][1] == 10)) {

            // The low edge ([2] <= 2) sends the entity to 22. In mode 1 slot 1 must exist and
            // becomes the partner kind: 4 gives 5, 10 gives 11, 5 gives 4, and 11 gives 10.
            if (this.mode == 1) {
                currentLayer[0][2] = 22;
                currentLayer[0][4] = 0;

                currentLayer[1][2] = 22;
                currentLayer[1][4] = 0;

                if (currentLayer[0][1] == 4 || currentLayer[0][1] == 10) {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] + 1);
                    currentLayer[1][3] = 16;
                } else {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] - 1);
                    currentLayer[1][3] = 16;
                }
            } else {
                currentLayer[0][2] = 22;
                currentLayer[0][4] = 0;
            }

        } else if (currentLayer[0][2] >= 22
                && (currentLayer[0][1] == 4 || currentLayer[0][1] == 5
                || currentLayer[0][1] == 11 || currentLayer[0][1] == 10)) {

            // The high edge ([2] >= 22) sends slot 0 to 3 and slot 1 to 1 in mode 1, or slot 0
            // alone to 1 otherwise. [4] becomes blankTile instead of 0.
            if (this.mode == 1) {
                currentLayer[0][2] = 3;
                currentLayer[0][4] = blankTile;

                currentLayer[1][2] = 1;
                currentLayer[1][4] = blankTile;

                if (currentLayer[0][1] == 4 || currentLayer[0][1] == 10) {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] + 1);
                    currentLayer[1][3] = 16;
                } else {
                    currentLayer[1][1] = (byte) (currentLayer[0][1] - 1);
                    currentLayer[1][3] = 16;
                }
            } else {
                currentLayer[0][2] = 1;
                currentLayer[0][4] = blankTile;
            }
        }

        // Fresh zero-filled grids on every load, so marks from the previous stage never carry
        // over.
        occupancy = new byte[23][16];

        mapCollision = new byte[23][16];

        // Only stage 5 in mode 5 starts with preset occupancy marks. Here the first index is at
        // most 9 and the second at most 4.
        if (stage == 5) {
            if (this.mode == 5) {
                occupancy[3][2] = emptyMarker;
                occupancy[4][2] = emptyMarker;
                occupancy[5][2] = emptyMarker;
                occupancy[6][2] = emptyMarker;
                occupancy[7][2] = emptyMarker;
                occupancy[8][2] = emptyMarker;
                occupancy[9][2] = emptyMarker;
                occupancy[8][1] = emptyMarker;
                occupancy[8][1] = emptyMarker;
                occupancy[3][3] = emptyMarker;
                occupancy[4][3] = emptyMarker;
                occupancy[4][3] = emptyMarker;
                occupancy[3][4] = emptyMarker;
                occupancy[4][4] = emptyMarker;
            }
        }

        // These are read after the edge wrap, so they hold the adjusted type and position.
        currentType = currentLayer[0][1];
        currentState = currentLayer[0][2];
        needsRedraw = true;
        needsRedraw2 = true;
        plane.onStageLoaded();
        // The timer restarts after onStageLoaded, so time spent in that call is not counted.
        elapsedMillis = System.currentTimeMillis();

        confirmed = false;
    }

    /**
     * The parameter is a tile-set group from 0 to 2, not a stage number. Any other value leaves
     * tileImages[10] null, because it is cleared first.
     */
    private void loadTileImages(byte stage) {
        tileImages[10] = null;

        switch (stage) {
            case 0:
                tileImages[10] = loadImages("/T1");
                break;
            case 1:
                tileImages[10] = loadImages("/T1");
                javax.microedition.lcdui.Image[] t2 = loadImages("/T2");
                javax.microedition.lcdui.Image[] combined = new javax.microedition.lcdui.Image[16];
                // Set 1 layout: entries 0..6 come from T2, entries 8..13 from T1's 8..13, and
                // entries 14 and 15 from T2's 8 and 9. T2 needs at least 10 images and T1 at least
                // 14.
                System.arraycopy(t2, 0, combined, 0, 7);
                System.arraycopy(tileImages[10], 8, combined, 8, 6);
                combined[14] = t2[8];
                combined[15] = t2[9];
                tileImages[10] = combined;
                break;
            case 2: {
                tileImages[10] = loadImages("/T1");
                javax.microedition.lcdui.Image[] combined3 = new javax.microedition.lcdui.Image[20];
                // T1's tail must be copied before the next line overwrites tileImages[10] with T3.
                // Set 2 is T3's 0..13 followed by T1's 8..13 at 14..19.
                System.arraycopy(tileImages[10], 8, combined3, 14, 6);
                tileImages[10] = loadImages("/T3");
                System.arraycopy(tileImages[10], 0, combined3, 0, 14);
                tileImages[10] = combined3;
                break;
            }
        }
    }

    /**
     * Fills entityLayers and animData for one level and then applies the level's random
     * placements. Any exception is only printed and leaves both arrays partly filled with the
     * stream open.
     */
    private void loadEntityMap(int levelNum) {
        try {
            // For example, levelNum 3 reads "/res/entitymap3.ent".
            InputStream is = getClass().getResourceAsStream(new StringBuffer("/res/entitymap").append(levelNum).append(".ent").toString());
            DataInputStream dis = new DataInputStream(is);

            // There are always six layers. animData starts all zero, which is what levels without
            // placements keep.
            entityLayers = new byte[6][][];
            animData = new byte[6][23][16];

            for (int layerIdx = 0; layerIdx <= 5; layerIdx++) {
                // The count is a signed byte, so a layer holds at most 127 entities. A negative
                // count throws and ends the load.
                byte entityCount = dis.readByte();
                entityLayers[layerIdx] = new byte[entityCount][];

                for (int j = 0; j < entityCount; j++) {
                    // Java evaluates the initializer left to right. Each entity therefore takes
                    // ten file bytes, landing in slots 0, 1, 2, 12, 13, 15, 16, 17, 20 and 23 in
                    // that order. The other slots are fixed defaults.
                    byte[] entity = new byte[]{
                            dis.readByte(),        // [0]
                            dis.readByte(),        // [1]
                            dis.readByte(),        // [2]
                            (byte)16,              // [3]
                            (byte)16,              // [4]
                            (byte)0,               // [5]  filled below
                            (byte)0,               // [6]  filled below for kind 4
                            (byte)0,               // [7]  filled below
                            (byte)4,               // [8]
                            (byte)0,               // [9]  filled below
                            (byte)0,               // [10]
                            (byte)0,               // [11]
                            dis.readByte(),        // [12]
                            dis.readByte(),        // [13]
                            (byte)2,               // [14]
                            dis.readByte(),        // [15]
                            dis.readByte(),        // [16]
                            dis.readByte(),        // [17]
                            (byte)0,               // [18]
                            (byte)0,               // [19]
                            dis.readByte(),        // [20]
                            (byte)0,               // [21]
                            (byte)0,               // [22]
                            dis.readByte(),        // [23]
                            (byte)0,               // [24]
                            (byte)0,               // [25]
                            (byte)0                // [26]
                    };

                    // index 7: random index into the entity's frame list
                    entity[7] = (byte)(Math.abs(random.nextInt()) % super.animations[entity[0]][entity[6]].length);

                    // index 9: random value below entity[8]
                    entity[9] = (byte)(Math.abs(random.nextInt()) % entity[8]);

                    // index 5: 1 for kind 5, otherwise random 0..3
                    entity[5] = (byte)(entity[0] == 5 ? 1 : (Math.abs(random.nextInt()) % 4));

                    // index 6: random animation for kind 4
                    if (entity[0] == 4) {
                        entity[6] = (byte)(Math.abs(random.nextInt()) % super.animations[entity[0]].length);
                    }

                    entityLayers[layerIdx][j] = entity;
                }
            }

            // level-specific random placements
            switch (levelNum) {
                case 2: {
                    // Each layer's placements run after loadLevel(true, layer) and before the next
                    // such call. The levelMap checks read the map as that call left it.
                    loadLevel(true, (byte) 0);
                    boolean placed = false;
                    int col1 = 0;
                    while (!placed) {
                        // Draws columns 4..11. The loop repeats until a column passes both checks,
                        // so the map row must have at least one qualifying column in that range or
                        // the loop never ends.
                        col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            setLevelCell(8, 0, col1, 6, 1, 9);
                            setFrameValues(9, 0, col1, 6, col1, 6, 2, 1);
                        }
                    }
                    placed = false;
                    int col2 = 0;
                    while (!placed) {
                        col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[12][col2] < heightLimit && isCellFree(0, col2, 12)) {
                            placed = true;
                            setLevelCell(10, 0, col2, 12, 1, 11);
                            setFrameValues(11, 0, col2, 12, col2, 12, 2, 1);
                        }
                    }
                    // Runs only after both cells of the layer are placed, so the second draw does
                    // not see the fill from the first.
                    fillRegion((byte) 0, col1, 6);
                    fillRegion((byte) 0, col2, 12);
                    loadLevel(true, (byte) 1);
                    placed = false;
                    int col3 = 0;
                    while (!placed) {
                        col3 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[4][col3] < heightLimit && isCellFree(1, col3, 4)) {
                            placed = true;
                            setLevelCell(9, 1, col3, 4, 1, 10);
                            setFrameValues(10, 1, col3, 4, col3, 4, 2, 1);
                        }
                    }
                    placed = false;
                    int col4 = 0;
                    while (!placed) {
                        col4 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[16][col4] < heightLimit && isCellFree(1, col4, 16)) {
                            placed = true;
                            setLevelCell(11, 1, col4, 16, 1, 12);
                            setFrameValues(12, 1, col4, 16, col4, 16, 2, 1);
                        }
                    }
                    fillRegion((byte) 1, col3, 4);
                    fillRegion((byte) 1, col4, 16);
                    loadLevel(true, (byte) 2);
                    placed = false;
                    int col5 = 0;
                    while (!placed) {
                        col5 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col5] < heightLimit && isCellFree(1, col5, 6)) {
                            placed = true;
                            setLevelCell(10, 2, col5, 6, 1, 11);
                            setFrameValues(11, 2, col5, 6, col5, 6, 2, 1);
                        }
                    }
                    placed = false;
                    int col6 = 0;
                    while (!placed) {
                        col6 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[18][col6] < heightLimit && isCellFree(1, col6, 18)) {
                            placed = true;
                            setLevelCell(12, 2, col6, 18, 1, 13);
                            setFrameValues(13, 2, col6, 18, col6, 18, 2, 1);
                        }
                    }
                    fillRegion((byte) 2, col5, 6);
                    fillRegion((byte) 2, col6, 18);
                    loadLevel(true, (byte) 3);
                    placed = false;
                    int col7 = 0;
                    while (!placed) {
                        col7 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[4][col7] < heightLimit && isCellFree(1, col7, 4)) {
                            placed = true;
                            setLevelCell(11, 3, col7, 4, 1, 12);
                            setFrameValues(12, 3, col7, 4, col7, 4, 2, 1);
                        }
                    }
                    placed = false;
                    int col8 = 0;
                    while (!placed) {
                        col8 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[20][col8] < heightLimit && isCellFree(1, col8, 20)) {
                            placed = true;
                            setLevelCell(13, 3, col8, 20, 1, 14);
                            setFrameValues(14, 3, col8, 20, col8, 20, 2, 1);
                        }
                    }
                    fillRegion((byte) 3, col7, 4);
                    fillRegion((byte) 3, col8, 20);
                    loadLevel(true, (byte) 4);
                    placed = false;
                    int col9 = 0;
                    while (!placed) {
                        col9 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[18][col9] < heightLimit && isCellFree(1, col9, 18)) {
                            placed = true;
                            setLevelCell(5, 4, col9, 18, 1, 6);
                            setFrameValues(6, 4, col9, 18, col9, 18, 2, 1);
                        }
                    }
                    fillRegion((byte) 4, col9, 18);
                    // Layer 5 gets no placements in this level, only the final loadLevel(false,
                    // 5).
                    loadLevel(false, (byte) 5);
                    dis.close();
                    return;
                }

                // This level makes no loadLevel calls between layers. Every check reads the same
                // levelMap, and placed cells are marked with 1 in animData[layer][row][col].
                case 3: {
                    boolean placed = false;
                    while (!placed) {
                        // Layer 0 draws from columns 4..11. Later layers draw from columns 1..14,
                        // which keeps both ranges inside the 16 columns.
                        int col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            animData[0][6][col1] = 1;
                            setFrameOffset(6, 0, col1, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[10][col2] < heightLimit && isCellFree(0, col2, 10)) {
                            placed = true;
                            animData[0][10][col2] = 1;
                            setFrameOffset(7, 0, col2, 10);
                        }
                    }
                    // These cells go to a random column from 1 to 14 with no height or free check,
                    // so they can fall on any column in that range.
                    setLevelCell(9, 1, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    setLevelCell(10, 1, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    setLevelCell(11, 1, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col3 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col3] < heightLimit && isCellFree(1, col3, 6)) {
                            placed = true;
                            animData[1][6][col3] = 1;
                            setFrameOffset(12, 1, col3, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col4 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[14][col4] < heightLimit && isCellFree(1, col4, 14)) {
                            placed = true;
                            animData[1][14][col4] = 1;
                            setFrameOffset(13, 1, col4, 14);
                        }
                    }
                    setLevelCell(6, 2, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    setLevelCell(7, 2, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    setLevelCell(8, 2, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col5 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[10][col5] < heightLimit && isCellFree(2, col5, 10)) {
                            placed = true;
                            animData[2][10][col5] = 1;
                            setFrameOffset(9, 2, col5, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col6 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col6] < heightLimit && isCellFree(2, col6, 18)) {
                            placed = true;
                            animData[2][18][col6] = 1;
                            setFrameOffset(10, 2, col6, 18);
                        }
                    }
                    setLevelCell(8, 3, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    setLevelCell(9, 3, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    setLevelCell(10, 3, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col7 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col7] < heightLimit && isCellFree(3, col7, 6)) {
                            placed = true;
                            animData[3][6][col7] = 1;
                            setFrameOffset(11, 3, col7, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col8 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col8] < heightLimit && isCellFree(3, col8, 16)) {
                            placed = true;
                            animData[3][16][col8] = 1;
                            setFrameOffset(12, 3, col8, 16);
                        }
                    }
                    setLevelCell(9, 4, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    setLevelCell(10, 4, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    setLevelCell(11, 4, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col9 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[8][col9] < heightLimit && isCellFree(4, col9, 8)) {
                            placed = true;
                            animData[4][8][col9] = 1;
                            setFrameOffset(12, 4, col9, 8);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col10 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col10] < heightLimit && isCellFree(4, col10, 16)) {
                            placed = true;
                            animData[4][16][col10] = 1;
                            setFrameOffset(13, 4, col10, 16);
                        }
                    }
                    setLevelCell(10, 5, (Math.abs(random.nextInt()) % 14) + 1, 6, 0, 0);
                    setLevelCell(11, 5, (Math.abs(random.nextInt()) % 14) + 1, 10, 0, 0);
                    setLevelCell(12, 5, (Math.abs(random.nextInt()) % 14) + 1, 20, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col11 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col11] < heightLimit && isCellFree(5, col11, 16)) {
                            placed = true;
                            animData[5][16][col11] = 1;
                            setFrameOffset(13, 5, col11, 16);
                        }
                    }

                    placed = false;
                    while (!placed) {
                        int col12 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col12] < heightLimit && isCellFree(5, col12, 18)) {
                            placed = true;
                            animData[5][18][col12] = 1;
                            setFrameOffset(14, 5, col12, 18);
                        }
                    }

                    dis.close();
                    return;
                }

                // Same pattern as level 3, but placed cells are marked with 2. Some layers use
                // fixed setLevelCell positions instead of random ones.
                case 4: {
                    boolean placed = false;
                    while (!placed) {
                        int col1 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[6][col1] < heightLimit && isCellFree(0, col1, 6)) {
                            placed = true;
                            animData[0][6][col1] = 2;
                            setFrameOffset(12, 0, col1, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col2 = (Math.abs(random.nextInt()) % 8) + 4;
                        if (levelMap[10][col2] < heightLimit && isCellFree(0, col2, 10)) {
                            placed = true;
                            animData[0][10][col2] = 2;
                            setFrameOffset(13, 0, col2, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col3 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col3] < heightLimit && isCellFree(1, col3, 6)) {
                            placed = true;
                            animData[1][6][col3] = 2;
                            setFrameOffset(12, 1, col3, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col4 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[14][col4] < heightLimit && isCellFree(1, col4, 14)) {
                            placed = true;
                            animData[1][14][col4] = 2;
                            setFrameOffset(13, 1, col4, 14);
                        }
                    }
                    // Fixed positions: column 8 on row 3 and column 14 on row 21 of layer 2. Row
                    // 21 is within the 23 rows.
                    setLevelCell(10, 2, 8, 3, 0, 0);
                    setLevelCell(11, 2, 14, 21, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col5 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[10][col5] < heightLimit && isCellFree(2, col5, 10)) {
                            placed = true;
                            animData[2][10][col5] = 2;
                            setFrameOffset(12, 2, col5, 10);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col6 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col6] < heightLimit && isCellFree(2, col6, 18)) {
                            placed = true;
                            animData[2][18][col6] = 2;
                            setFrameOffset(13, 2, col6, 18);
                        }
                    }
                    setLevelCell(9, 3, 12, 3, 0, 0);
                    setLevelCell(10, 3, 1, 21, 0, 0);
                    placed = false;
                    while (!placed) {
                        int col7 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[6][col7] < heightLimit && isCellFree(3, col7, 6)) {
                            placed = true;
                            animData[3][6][col7] = 2;
                            setFrameOffset(11, 3, col7, 6);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col8 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col8] < heightLimit && isCellFree(3, col8, 16)) {
                            placed = true;
                            animData[3][16][col8] = 2;
                            setFrameOffset(12, 3, col8, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col9 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[8][col9] < heightLimit && isCellFree(4, col9, 8)) {
                            placed = true;
                            animData[4][8][col9] = 2;
                            setFrameOffset(11, 4, col9, 8);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col10 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col10] < heightLimit && isCellFree(4, col10, 16)) {
                            placed = true;
                            animData[4][16][col10] = 2;
                            setFrameOffset(12, 4, col10, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col11 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[16][col11] < heightLimit && isCellFree(5, col11, 16)) {
                            placed = true;
                            animData[5][16][col11] = 2;
                            setFrameOffset(4, 5, col11, 16);
                        }
                    }
                    placed = false;
                    while (!placed) {
                        int col12 = (Math.abs(random.nextInt()) % 14) + 1;
                        if (levelMap[18][col12] < heightLimit && isCellFree(5, col12, 18)) {
                            placed = true;
                            animData[5][18][col12] = 2;
                            setFrameOffset(5, 5, col12, 18);
                        }
                    }
                    dis.close();
                    return;
                }

                // Other level numbers keep only the entity file data, so animData stays all zero.
                default:
                    dis.close();
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
