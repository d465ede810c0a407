package unnamed;

import com.anino.framework.GameModel;
import java.util.Random;

/**
 * Keeps per-row actor data in the static byte table currentLayer and recomputes each row's state
 * value at index 6 from its other fields, shuffling its index 7, 8 and 9 values when that state
 * changes.
 */
public final class ActorStateMachine extends GameModel {

    /**
     * Shared by every caller of this class and seeded once from the clock, so runs do not repeat
     * the same sequence.
     */
    public static Random random;

    /**
     * Each non-null row must reach at least index 13; index 0 is the entry type, 5, 12 and 13 feed
     * the state, 6 holds it, and 7, 8 and 9 are reset on a change. It must be assigned before
     * updateActorStates runs, or the loop throws on the null table.
     */
    public static byte currentLayer[][] = null;
    public static byte currentLevel = 7;
    public static long bonusTimer = 0;

    static {
        random = new Random(System.currentTimeMillis());
    }

    /**
     * One pass over all rows. A row whose index 6 value does not change keeps its 7, 8 and 9
     * values, except for the pinning at the end for index 12 values 7 and 11.
     */
    private void updateActorStates() {

        for (int i = 0; i < currentLayer.length; i++) {
            // Null rows and rows of type 4 are left untouched.
            if (currentLayer[i] == null || currentLayer[i][0] == 4) {
                continue;
            }

            // Read before the switch so the change test below compares against the value from the
            // previous pass.
            byte oldState = currentLayer[i][6];

            // the new value at index 6 depends on the entry type (index 0), the value at index 12
            // and, for most combinations, the value at index 5
            switch (currentLayer[i][0]) {
                case 0:
                case 1:
                    switch (currentLayer[i][12]) {
                        case 0:
                        case 22:
                            // Values of index 5 outside 0 to 3 leave index 6 unchanged, and so
                            // trigger no reset. Each index 12 group below keeps this shape: 5 = 1
                            // gives the group's base, 5 = 0 gives base + 1, and 5 = 2 or 3 gives
                            // base + 2. For example, 12 = 4 and 5 = 0 gives 7.
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 5:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 6:
                        case 7:
                            // These index 12 values give state 15 whatever index 5 holds.
                            currentLayer[i][6] = 15;
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        // Any other index 12 value leaves index 6 as it was.
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (currentLayer[i][12]) {
                        case 0:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 5:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 6:
                        case 11:
                            currentLayer[i][6] = 15;
                            break;
                        case 7:
                            currentLayer[i][6] = 15;
                            // For type 2 only, index 13 equal to 10 turns state 15 into 18.
                            if (currentLayer[i][13] == 10) {
                                currentLayer[i][6] = 18;
                            }
                            break;
                        case 8:
                            currentLayer[i][6] = 16;
                            break;
                        case 9:
                            currentLayer[i][6] = 17;
                            currentLayer[i][6] = 16;
                            break;
                        case 10:
                            currentLayer[i][6] = 18;
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (currentLayer[i][12]) {
                        case 0:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 1;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 0;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 2;
                                    break;
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 4;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 3;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 5;
                                    break;
                            }
                            break;
                        case 4:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 7;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 6;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 8;
                                    break;
                            }
                            break;
                        case 6:
                        case 7:
                        case 11:
                            currentLayer[i][6] = 15;
                            break;
                        // Type 3 reaches the 9 to 11 group through index 12 value 20, where types
                        // 0 to 2 use 5.
                        case 20:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 10;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 9;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 11;
                                    break;
                            }
                            break;
                        case 21:
                            switch (currentLayer[i][5]) {
                                case 0:
                                    currentLayer[i][6] = 13;
                                    break;
                                case 1:
                                    currentLayer[i][6] = 12;
                                    break;
                                case 2:
                                case 3:
                                    currentLayer[i][6] = 14;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    currentLayer[i][6] = 0;
                    break;
                // Type 5 takes its state straight from index 12 and ignores index 5. Unlisted
                // values keep the old state.
                case 5:
                    switch (currentLayer[i][12]) {
                        case 0:
                            currentLayer[i][6] = 0;
                            break;
                        case 6:
                            currentLayer[i][6] = 4;
                            break;
                        case 12:
                            currentLayer[i][6] = 1;
                            break;
                        case 13:
                            currentLayer[i][6] = 2;
                            break;
                        case 14:
                            currentLayer[i][6] = 3;
                            break;
                    }
                    break;
                // Type 6 also ignores index 5. Index 12 values 6, 7 and 11 all give 5.
                case 6:
                    switch (currentLayer[i][12]) {
                        case 0:
                            currentLayer[i][6] = 6;
                            break;
                        case 6:
                        case 7:
                        case 11:
                            currentLayer[i][6] = 5;
                            break;
                        case 15:
                            currentLayer[i][6] = 1;
                            break;
                        case 16:
                            currentLayer[i][6] = 2;
                            break;
                        case 17:
                            currentLayer[i][6] = 3;
                            break;
                        case 18:
                            currentLayer[i][6] = 4;
                            break;
                        case 19:
                            currentLayer[i][6] = 0;
                            break;
                    }
                    break;
                default:
                    break;
            }

            // on a state change, restart or randomize the values at indices 7, 8 and 9
            if (oldState != currentLayer[i][6]) {
                // These index 12 values restart index 7 and 9 at 0. All others get a random index
                // 7 and index 9.
                switch (currentLayer[i][12]) {
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 20:
                    case 21:
                        currentLayer[i][7] = 0;
                        currentLayer[i][9] = 0;
                        break;
                    default:
                        // Picks a random entry of animations[type][new state], so that array must
                        // exist for every state assigned above and be non-empty, or the modulo
                        // divides by zero.
                        currentLayer[i][7] = (byte) (Math.abs(random.nextInt()) % super.animations[currentLayer[i][0]][currentLayer[i][6]].length);
                        // Reads index 8 before the next line overwrites it, so index 9 falls in 0
                        // to old value minus 1. A stored 0 skips the modulo and gives 0.
                        currentLayer[i][9] = currentLayer[i][8] == 0 ? 0 : (byte) (Math.abs(random.nextInt()) % currentLayer[i][8]);
                        // The switch below assigns index 8 again for types 0, 1, 2, 3, 5 and 6, so
                        // this 4 only stays for other types.
                        currentLayer[i][8] = 4;
                        break;
                }

                // Runs after the reset so its index 8 value wins. Several types set 0 here, which
                // is why the index 9 randomization guards against a zero divisor.
                switch (currentLayer[i][0]) {
                    case 0:
                        // Type 0 gets 0 for index 12 values 4 and 5, otherwise 4.
                        if (currentLayer[i][12] != 4 && currentLayer[i][12] != 5) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 0;
                        break;
                    case 1:
                        if (currentLayer[i][12] != 5 && currentLayer[i][12] != 4) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 0;
                        break;
                    case 2:
                        // Type 2 gets 4 for index 12 values 0, 6, 8, 9, 10 and 21, otherwise 1.
                        if (currentLayer[i][12] != 6 && currentLayer[i][12] != 9 && currentLayer[i][12] != 8
                                && currentLayer[i][12] != 10 && currentLayer[i][12] != 0 && currentLayer[i][12] != 21) {
                            currentLayer[i][8] = 1;
                            break;
                        }
                        currentLayer[i][8] = 4;
                        break;
                    case 3:
                        // Type 3 gets 1 for index 12 values 1, 2, 4 and 21, 2 for 0, otherwise 4.
                        if (currentLayer[i][12] != 4 && currentLayer[i][12] != 21 && currentLayer[i][12] != 2
                                && currentLayer[i][12] != 1) {
                            if (currentLayer[i][12] == 0) {
                                currentLayer[i][8] = 2;
                                break;
                            }
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 1;
                        break;
                    case 5:
                        // Type 5 gets 1 for index 12 values 12, 13 and 14, otherwise 4.
                        if (currentLayer[i][12] != 13 && currentLayer[i][12] != 14 && currentLayer[i][12] != 12) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 1;
                        break;
                    case 6:
                        // Type 6 gets 2 for index 12 values 15 to 18, otherwise 4.
                        if (currentLayer[i][12] != 15 && currentLayer[i][12] != 16 && currentLayer[i][12] != 17
                                && currentLayer[i][12] != 18) {
                            currentLayer[i][8] = 4;
                            break;
                        }
                        currentLayer[i][8] = 2;
                        break;
                    default:
                        break;
                }
            }

            // Runs on every pass, not just on a state change. Index 12 values 7 and 11 take the
            // random branch above, and this then replaces that random index 7 with a fixed value
            // and clears index 9.
            if (currentLayer[i][12] == 7 || currentLayer[i][12] == 11) {
                switch (currentLayer[i][0]) {
                    case 0:
                    case 1:
                        currentLayer[i][7] = 1;
                        break;
                    case 2:
                    case 3:
                        currentLayer[i][7] = 1;
                        // As in the state table, index 13 equal to 10 selects a different value,
                        // here 2 instead of 1.
                        if (currentLayer[i][13] == 10) {
                            currentLayer[i][7] = 2;
                        }
                        break;
                    case 5:
                        currentLayer[i][7] = 4;
                        break;
                    case 6:
                        currentLayer[i][7] = 1;
                        break;
                    default:
                        break;
                }
                currentLayer[i][9] = 0;
            }
        }
    }
}
