import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] grid;
    private static int[] workBuffer;
    // [team][index] unit records; index 0 is the keeper
    private static int[][][] units;
    private static int[][][] extraUnits;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int side;
    private static int[] auxBuffer;
    private static int[] spareBuffer;
    private static int[] indexBuffer;
    public static int gameMode;
    // 256-entry sine table in 8.8 fixed point
    private static int[] sinTable;
    private static int[] valueBuffer;
    private static int[] resultBuffer;
    private static int[] tempBuffer;
    // pitch zones as {left, top, right, bottom}
    private static int[][] zones;
    private static int[] boundary;
    // [row][col][0] holds the number of ids stored after it
    private static byte[][][] gridCellCandidates;
    private static boolean autoSelect;
    private static boolean[][] blocked = {{false, false, false}, {false, false, false}};
    private static int[][] currentPointer = {{0, 0, 0}, {0, 0, 0}};
    private static int[][][] barBounds;
    private static int[][][] strategyBands;
    private static int[][][] laneBounds;
    private static int[][] previewBounds;
    private static int[][] formationTable;
    private static int isUseFormation;
    public static boolean enterFromRight;

    // Ids below 30 are players (bit 0 = team, id >> 1 = index), 30 is the ball, 62..65 are extra units.
    private static void resolveCollisions() {
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 21; col++) {
                if (gridCellCandidates[row][col][0] > 1) {
                    int count = gridCellCandidates[row][col][0];
                    // The count is read and the cell cleared before its pairs are checked, so
                    // every cell starts empty for the next pass; cells with zero or one id are
                    // cleared in the else branch.
                    gridCellCandidates[row][col][0] = 0;
                    for (int first = 1; first < count; first++) {
                        for (int second = first + 1; second <= count; second++) {
                            byte unit0 = gridCellCandidates[row][col][first];
                            byte unit1 = gridCellCandidates[row][col][second];
                            if (unit0 >= 30 || unit1 >= 30) {
                                // Only ball-versus-extra pairs enter here; for ids 62..65, (id >>
                                // 1) - 31 gives 0 or 1 and id & 1 the team. Two extras, or an
                                // extra with a player, reach no action.
                                if (unit0 >> 1 == 31 && unit1 == 30 || unit1 >> 1 == 31 && unit0 == 30 || unit0 >> 1 == 32 && unit1 == 30 || unit1 >> 1 == 32 && unit0 == 30) {
                                    int[] extra = null;
                                    if (unit0 == 30) {
                                        extra = extraUnits[unit1 & 1][(unit1 >> 1) - 31];
                                    } else if (unit1 == 30) {
                                        extra = extraUnits[unit0 & 1][(unit0 >> 1) - 31];
                                    }
                                    if (collides(cursor3, extra)) {
                                        extra[10] = extra[10] | 1024;
                                    }
                                } else {
                                    if (unit0 == 30 || unit1 == 30) {
                                        int[] unit = unit0 == 30 ? units[unit1 & 1][unit1 >> 1] : units[unit0 & 1][unit0 >> 1];
                                        // collides() is evaluated before the mode test, so the
                                        // ball and the player are pushed apart even when the mode
                                        // test then fails and no flag is set.
                                        if (collides(cursor3, unit) && ((isUseFormation & 0x40) != 0 || (isUseFormation == 4096 && unit[13] == 0) || ((isUseFormation == 32768 && unit[25] == 22) || ((isUseFormation == 512 && unit[25] == 18) || (isUseFormation == 67108864 && unit[25] == 68))))) {
                                            unit[10] = unit[10] | 1024;
                                        }
                                    }
                                }
                            } else {
                                int[] unitA = units[unit0 & 1][unit0 >> 1];
                                int[] unitB = units[unit1 & 1][unit1 >> 1];
                                if (collides(unitA, unitB)) {
                                    // Bit 25 of [10] is cleared on both units and may be set again
                                    // on unitA below.
                                    unitA[10] = unitA[10] & -33554433;
                                    unitB[10] = unitB[10] & -33554433;
                                    if (unitA[25] == 9) {
                                        // A state-9 unit loses 6 from [6] per contact, never going
                                        // below 96.
                                        unitA[6] = unitA[6] - 6;
                                        if (unitA[6] < 96) {
                                            unitA[6] = 96;
                                        }
                                        if (unitB[25] == 48) {
                                            unitA[10] = unitA[10] | 33554432;
                                        }
                                    } else if (unitB[25] == 9) {
                                        unitB[6] = unitB[6] - 6;
                                        if (unitB[6] < 96) {
                                            unitB[6] = 96;
                                        }
                                        if (unitA[25] == 48) {
                                            unitA[10] = unitA[10] | 33554432;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    gridCellCandidates[row][col][0] = 0;
                }
            }
        }
    }

    // Pushes two overlapping units apart; a unit with bit 0 of [10] set does not move.
    private static void applyBump(int[] first, int[] second) {
        // Deltas are taken in 8.8 so they are in the same units as the radii in [11].
        int dx = first[0] - second[0] >> 8;
        int dy = first[1] - second[1] >> 8;
        int distance = MathUtil.sqrt(dx * dx + dy * dy);
        int overlap = first[11] + second[11] - distance;
        int firstPush;
        int secondPush;
        // A unit with bit 0 set takes no push and the other takes the whole overlap; if both have
        // it, only first stays put. The even split uses >> 1 on each side, so an odd overlap
        // leaves 1 unit uncorrected.
        if ((first[10] & 1) != 0) {
            firstPush = 0;
            secondPush = overlap;
        } else if ((second[10] & 1) != 0) {
            firstPush = overlap;
            secondPush = 0;
        } else {
            firstPush = overlap >> 1;
            secondPush = overlap >> 1;
        }
        int angle = MathUtil.angle(dx, dy);
        // Index + 64 is a quarter turn in the 256-step table, giving the cosine, and & 0xff wraps
        // it; the first lookup is unmasked, so angle must already be in 0..255.
        second[0] -= sinTable[angle] * secondPush >> 8;
        second[1] -= sinTable[angle + 64 & 0xff] * secondPush >> 8;
        first[0] += sinTable[angle] * firstPush >> 8;
        first[1] += sinTable[angle + 64 & 0xff] * firstPush >> 8;
    }

    // [11] is the radius, [2] the height and [12] the body height of a unit.
    private static boolean collides(int[] first, int[] second) {
        int dx = first[0] - second[0];
        int dy = first[1] - second[1];
        // Squared distance in 8.8 units against the summed radii; exact touching counts as a hit.
        int distSq = ((dx >> 8) * (dx >> 8)) + ((dy >> 8) * (dy >> 8));
        int reach = first[11] + second[11];
        int paramA = first[12] << 8;
        int paramB = second[12] << 8;
        int w1 = first[2];
        int w2 = second[2];
        if (distSq > reach * reach) {
            return false;
        }
        // [12] is shifted by 8 to the scale of [2]. When one unit's height is above the other's
        // height plus body height they miss, and no bump is applied.
        if (w1 > w2 && w2 + paramB < w1) {
            return false;
        }
        if (w2 > w1 && w1 + paramA < w2) {
            return false;
        }
        applyBump(first, second);
        return true;
    }

    private static void clearMotion(int[] unit) {
        unit[3] = 0;
        unit[4] = 0;
        unit[5] = 0;
    }

    private static void copyRange(int[] src, int[] dst, int startIdx, int len) {
        for (int offset = 0; offset < len; offset++) {
            dst[startIdx + offset] = src[startIdx + offset];
        }
    }

    private static void initTeam(int team, int formation, int strategy, int value) {
        playerState[team][1] = formation;
        playerState[team][2] = strategy;
        playerState[team][4] = value;
        playerState[team][6] = team;
        // With skipTeamReset only formation, strategy, value and team are written; the rest of the
        // row and all unit records keep their values.
        if (GameState.skipTeamReset) {
            return;
        }
        playerState[team][5] = side;
        playerState[team][8] = 0;
        playerState[team][3] = 0;
        playerState[team][12] = 0;
        playerState[team][9] = 0;
        playerState[team][13] = 0;
        playerState[team][11] = 0;
        playerState[team][10] = 0;
        playerState[team][14] = 0;
        // The keeper is unit 0 with group 0. Outfield units follow in group order from index 1,
        // with group g holding menuItems[formation][g] units; layoutUnits and aiTurn rely on this
        // order.
        initUnit(units[team][0], team, 0);
        units[team][0][13] = 0;
        int index = 1;
        for (int g = 1; g < menuItems[playerState[team][1]][0] + 1; g++) {
            for (int k2 = 0; k2 < menuItems[playerState[team][1]][g]; k2++) {
                initUnit(units[team][index], team, g);
                units[team][index][13] = index;
                index++;
            }
        }
    }

    private static void applyMode(int team, int mode) {
        if (mode == 2) {
            return;
        }
        if (mode == 7) {
            // The keeper is left alone. Units 1..3 are sent, or all ten outfield units when
            // isUseFormation is 1048576; units with bit 24 of [10] set are skipped.
            int limit = (isUseFormation == 1048576) ? 11 : 4;
            for (int idx = 1; idx < limit; idx++) {
                if ((units[team][idx][10] & 16777216) == 0) {
                    setTarget(units[team][idx], team, 0, 0, 79);
                }
            }
            return;
        }
        if (mode == 1) {
            // This stops the ball, recomputes the home spots, then sends each unit to its home
            // [18], [19].
            clearMotion(cursor3);
            setupLayout();
            for (int idx = 0; idx < 11; idx++) {
                if ((units[team][idx][10] & 16777216) == 0) {
                    setTarget(units[team][idx], team, units[team][idx][18], units[team][idx][19], 4);
                }
            }
            return;
        }
        if (mode == 4) {
            for (int idx = 0; idx < 11; idx++) {
                if (enterFromRight) {
                    // The team lines up off the pitch, 4 px apart, from x 96 or 0. y is (160 ± 2)
                    // << 15, 1 px either side of row 80, and the team with [6] == 1 gets the
                    // larger y. The target x 3145728 is 48 << 16, the pitch centre.
                    units[team][idx][0] = (96 + 4 * idx) << 16;
                } else {
                    units[team][idx][0] = -(idx * 4) << 16;
                }
                int teamSign = playerState[team][6] == 1 ? 1 : -1;
                units[team][idx][1] = (160 + teamSign * 2) << 15;
                setTarget(units[team][idx], team, 3145728, (160 + (playerState[team][6] == 1 ? 1 : -1) * 3) << 15, 3);
            }
            return;
        }
        if (mode == 6) {
            for (int idx = 0; idx < 11; idx++) {
                // -327680 is -5 << 16 and 5242880 is 80 << 16: a spot 5 px left of the pitch at
                // mid-height.
                setTarget(units[team][idx], team, -327680, 5242880, 78);
            }
            return;
        }
        if (mode == 5) {
            for (int idx = 0; idx < 11; idx++) {
                // Units are placed on their homes at once instead of walking there.
                units[team][idx][0] = units[team][idx][18];
                units[team][idx][1] = units[team][idx][19];
                setTarget(units[team][idx], team, 0, 0, 0);
            }
        }
    }

    private static void initZones() {
        // Zones are pixel boxes of one half and neighbours share edges.
        zones[0][0] = 0;
        zones[0][1] = 0;
        zones[0][2] = 11;
        zones[0][3] = 37;
        zones[1][0] = 11;
        zones[1][1] = 0;
        zones[1][2] = 19;
        zones[1][3] = 30;
        zones[2][0] = 19;
        zones[2][1] = 0;
        zones[2][2] = 77;
        zones[2][3] = 22;
        zones[3][0] = 77;
        zones[3][1] = 0;
        zones[3][2] = 85;
        zones[3][3] = 30;
        zones[4][0] = 85;
        zones[4][1] = 0;
        zones[4][2] = 96;
        zones[4][3] = 38;
        zones[5][0] = 19;
        zones[5][1] = 22;
        zones[5][2] = 28;
        zones[5][3] = 30;
        zones[6][0] = 28;
        zones[6][1] = 22;
        zones[6][2] = 69;
        zones[6][3] = 30;
        zones[7][0] = 69;
        zones[7][1] = 22;
        zones[7][2] = 77;
        zones[7][3] = 30;
        zones[8][0] = 11;
        zones[8][1] = 30;
        zones[8][2] = 85;
        zones[8][3] = 46;
    }

    private static void computeBars() {
        for (int team = 0; team < 2; team++) {
            for (int lane = 0; lane < 3; lane++) {
                int centerPct = formationTable[playerState[team][2]][lane * 2];
                int offset    = formationTable[playerState[team][2]][lane * 2 + 1];
                int lo        = barBounds[team][lane][0];
                int hi        = barBounds[team][lane][1];
                // Example: band 20..60 with 50% and offset 10 gives span 40, width 20, bar 30..50,
                // then 40..60 after the shift. Clamping happens before and after the offset, so a
                // bar pushed past an edge gets shorter.
                if (hi < lo) { int t = lo; lo = hi; hi = t; }
                int span      = hi - lo;
                int center    = lo + span / 2;
                int width     = span * centerPct / 100;
                int left      = center - width / 2;
                if (left  < 0  ) left = 0;
                if (left  > 160) left = 160;
                int right     = left + width;
                if (right < 0  ) right = 0;
                if (right > 160) right = 160;
                left  += offset;
                right += offset;
                if (left  < 0  ) left = 0;
                if (left  > 160) left = 160;
                if (right < 0  ) right = 0;
                if (right > 160) right = 160;
                laneBounds[team][lane][0] = left;
                laneBounds[team][lane][1] = right;
            }
        }
    }

    private static int zoneOf(int[] unit) {
        int ux = unit[0] >> 16;
        int uy;
        // The row is used as is when the side team has [6] == 1 and is mirrored as 160 - y
        // otherwise, so zones are always measured from the same end.
        if ((side == 0 && playerState[0][6] == 1)
         || (side == 1 && playerState[1][6] == 1)) {
            uy = unit[1] >> 16;
        } else {
            uy = 160 - (unit[1] >> 16);
        }
        // Edges are inclusive and the first match wins, so a shared edge belongs to the
        // lower-numbered zone; a point in no zone gives 0.
        for (int z = 0; z < 9; z++) {
            if (ux >= zones[z][0] && ux <= zones[z][2]
             && uy >= zones[z][1] && uy <= zones[z][3]) {
                return z;
            }
        }
        return 0;
    }

    private static void copyBounds(int team, int strategy) {
        // Only the first three columns of each band are copied.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                barBounds[team][r][c] = strategyBands[strategy][r][c];
            }
        }
    }

    private static void layoutUnits() {
        int[][] lengths = new int[][]{{0, 0, 0}, {0, 0, 0}};
        int y;
        // arr0/arr1 and arr2/arr3 are the same rows; these lines only reset all six blocked flags
        // to false.
        boolean[] arr0 = blocked[0];
        boolean[] arr1 = blocked[0];
        blocked[0][2] = false;
        arr1[1] = false;
        arr0[0] = false;
        boolean[] arr2 = blocked[1];
        boolean[] arr3 = blocked[1];
        blocked[1][2] = false;
        arr3[1] = false;
        arr2[0] = false;
        // The reference row depends on the mode bits in isUseFormation. It is pinned to the centre
        // (80 << 16), set to row 20 or 140 by the ball's half, or centred when the ball is within
        // 40 px of the end given by the side team's [6]; otherwise it is the ball row.
        if ((isUseFormation & 0xc3000) != 0) {
            y = 5242880;
        } else if ((isUseFormation & 0xe00) != 0) {
            y = cursor3[1] < 5242880 ? 1310720 : 9175040;
        } else if ((isUseFormation & 0x38000) != 0) {
            if ((playerState[side][6] == 0 && cursor3[1] < 2621440) || (playerState[side][6] == 1 && cursor3[1] > 7864320)) {
                y = 5242880;
            } else {
                y = cursor3[1];
            }
        } else {
            y = cursor3[1];
        }
        for (int team = 0; team < 2; team++) {
            // y is flipped in place and never restored, so a flip made for team 0 carries into
            // team 1.
            if (playerState[team][6] == 1) {
                y = 10485760 - y;
            }
            for (int lane = 0; lane < 3; lane++) {
                blocked[team][lane] = y >> 16 >= laneBounds[team][lane][0] && y >> 16 <= laneBounds[team][lane][1];
                lengths[team][lane] = laneBounds[team][lane][1] - laneBounds[team][lane][0];
                if (lengths[team][lane] < 0) {
                    lengths[team][lane] = -lengths[team][lane];
                }
                // step is the bar length over the pitch height in 8.8, so the pointer moves along
                // the bar in proportion to the ball row. Example: bar 40..80 with the ball at row
                // 80 gives step 64 and pointer 40 + 20 = 60.
                int step = (lengths[team][lane] << 8) / 160;
                currentPointer[team][lane] = laneBounds[team][lane][0] + ((y >> 8) * step >> 16);
            }
        }
        for (int teamIts = 0; teamIts < 2; teamIts++) {
            // paramB starts at 1, so the keeper's home is never set here.
            int paramB = 1;
            int paramC = menuItems[playerState[teamIts][1]][0];
            for (int group = 1; group < paramC + 1; group++) {
                int count = menuItems[playerState[teamIts][1]][group];
                int kk = 0;
                while (kk < count) {
                    units[teamIts][paramB][43] = group;
                    int spacewidth = 96 / count;
                    // Units are spread evenly across the 96 px width; 4 units land at 12, 36, 60
                    // and 84.
                    int xPos = kk * spacewidth + (96 / (count << 1));
                    units[teamIts][paramB][18] = xPos << 16;
                    if (teamIts != playerState[teamIts][5]) {
                        // This pulls x a quarter of the way toward the centre 48, so 12 becomes
                        // 21.
                        units[teamIts][paramB][18] = (((xPos - 48) * 3 >> 2) + 48) << 16;
                    }
                    if (group == 1 && blocked[teamIts][0] && teamIts != playerState[teamIts][5]) {
                        // ratio of the ball position within the first lane, in 8.8
                        int ratio = (currentPointer[teamIts][0] << 8) / lengths[teamIts][0];
                        // The line width runs from 30 px at ratio 0 to 96 px at ratio 256. The
                        // added term is half of the unused width, (256 - ratio) * 66 / 256 / 2 px
                        // in 16.16, so the narrowed line stays centred; the result is clamped to
                        // 0..95 px (6225920 = 95 << 16).
                        int span = 96 * ratio + (256 - ratio) * 30 >> 8;
                        int xPos5 = (kk * (span / count) + span / (count << 1) << 16) + ((256 - ratio) * 66 << 7);
                        if (xPos5 < 0) {
                            xPos5 = 0;
                        }
                        if (xPos5 > 6225920) {
                            xPos5 = 6225920;
                        }
                        units[teamIts][paramB][18] = xPos5;
                    }
                    int yPos = 0;
                    // Group 4 stands 10 px past lane 2's pointer; groups 1 to 3 use lanes 0 to 2.
                    if (group == 4) {
                        yPos = currentPointer[teamIts][2] + 10;
                    } else {
                        yPos = currentPointer[teamIts][group - 1];
                    }
                    if (playerState[teamIts][6] == 1) {
                        yPos = 160 - yPos;
                    }
                    if (yPos < 0) {
                        yPos = 0;
                    }
                    if (yPos > 159) {
                        yPos = 159;
                    }
                    units[teamIts][paramB][19] = yPos << 16;
                    // Outside gameMode 2, units stay at least 3 px short of the other team's
                    // boundary, counted from the end given by [6].
                    if (gameMode != 2) {
                        if (playerState[teamIts][6] == 0) {
                            if (units[teamIts][paramB][19] > (160 - boundary[teamIts ^ 1] - 3) << 16) {
                                units[teamIts][paramB][19] = (160 - boundary[teamIts ^ 1] - 3) << 16;
                            }
                        } else if (units[teamIts][paramB][19] < (boundary[teamIts ^ 1] + 3) << 16) {
                            units[teamIts][paramB][19] = (boundary[teamIts ^ 1] + 3) << 16;
                        }
                    }

                    kk++;
                    paramB++;
                }
            }
        }
        applyConstraints();
    }

    private static void aiTurn() {
        int yOffset;
        int bestDistance = 1073741824;
        int bestIndex = -1;
        // The opponent picks the idle line-1 or line-2 unit whose home is nearest a point 10 px
        // (655360 = 10 << 16) past the ball in y and gives it state 62. Any other unit in state 62
        // is released only once its [49] exceeds 2.
        if (playerState[side ^ 1][0] != 1) {
            for (int index = 1; index < 11; index++) {
                int[] unit = units[side ^ 1][index];
                int line = unit[43];
                int state = unit[25];
                if (line > 3) {
                    line = 3;
                }
                if ((state == 76 || unit[25] == 0 || unit[25] == 62) && unit[43] != 3 && unit[43] != 4 && line != 0 && (line == 1 || line == 2)) {
                    int dx = (cursor3[0] - unit[18]) >> 8;
                    int dy = ((cursor3[1] + 655360) - unit[19]) >> 8;
                    if (bestIndex == -1 || (dx * dx) + (dy * dy) < bestDistance) {
                        bestDistance = (dx * dx) + (dy * dy);
                        bestIndex = index;
                    }
                }
            }
            if (bestIndex != -1) {
                for (int index = 0; index < 11; index++) {
                    int[] unit = units[side ^ 1][index];
                    if (index == bestIndex) {
                        if (unit[25] != 62) {
                            setTarget(unit, side ^ 1, 0, 0, 62);
                        }
                    } else if (unit[25] == 62 && unit[49] > 2) {
                        setTarget(unit, side ^ 1, 0, 0, 0);
                    }
                }
            }
        }
        // order in which the units of a line are tried, by line size
        int[][] lineOrder = {new int[]{-1, -1, -1, -1, -1}, new int[]{0, -1, -1, -1, -1}, new int[]{0, 1, -1, -1, -1}, new int[]{1, 0, 2, -1, -1}, new int[]{1, 2, 0, 3, -1}, new int[]{2, 1, 3, 0, 4}};
        for (int team = 0; team < 2; team++) {
            int unitIndex = 10;
            // This runs only for the side's own team when autoSelect is on. Groups are walked from
            // last to first because their units sit at the highest indices, starting at 10.
            if (autoSelect && playerState[team][5] == team && side == team) {
                int gg = menuItems[playerState[team][1]][0] + 1;
                for (int g2 = gg - 1; g2 >= 1; g2--) {
                    int count = menuItems[playerState[team][1]][g2];
                    if (g2 == 4 || g2 == 3) {
                        for (int jj = 0; jj < count; jj++) {
                            int[] unit = units[team][unitIndex];
                            if ((unit[25] == 0 || unit[25] == 76) && unit[51] < 2) {
                                int xPos = 0;
                                // Units with more [33] + [34] than [31] + [32] get a narrower
                                // spread left of x 48 (12 rather than 25 px) and rows nearer the
                                // end (from 18 rather than 27). Rows are mirrored when the ball
                                // passes row 80.
                                if (unit[33] + unit[34] > unit[31] + unit[32]) {
                                    xPos = 3145728 - (MathUtil.random() % 786432);
                                    yOffset = 18 - (MathUtil.random() % 9);
                                } else {
                                    xPos = 3145728 - (MathUtil.random() % 1638400);
                                    yOffset = 27 - (MathUtil.random() % 9);
                                }
                                int yPos = yOffset << 16;
                                if (cursor3[1] > 5242880) {
                                    yPos = 10485760 - yPos;
                                }
                                setTarget(unit, team, xPos, yPos, 74);
                            }
                            unitIndex--;
                        }
                    } else if (g2 == 2) {
                        // deltPos is the first group-2 index, after the keeper and the group-1
                        // units. Units are tried in lineOrder[count] order, centre first, so count
                        // must be at most 5; at most stackLimit[strategy] units are counted,
                        // including any already in state 74 or 73.
                        int deltPos = menuItems[playerState[team][1]][1] + 1;
                        int stack = 0;
                        int[] stackLimit = {3, 0, 5, 2, 2};
                        int stack2 = 0;
                        while (stack2 < count && stack < stackLimit[playerState[team][2]]) {
                            int[] unit = units[team][deltPos + lineOrder[count][stack2]];
                            int DEF_0 = unit[31] + unit[32] + unit[34] + unit[38];
                            int DEF_1 = unit[39] + unit[33] + unit[38] + unit[40];
                            if (unit[25] == 74 || unit[25] == 73) {
                                stack++;
                            } else if ((unit[25] == 0 || unit[25] == 76) && DEF_0 >= DEF_1) {
                                int yPos2 = (22 - (MathUtil.random() % 9)) << 16;
                                int xPos2 = 48 - (MathUtil.random() % 25) << 16;
                                if (cursor3[1] > 5242880) {
                                    yPos2 = 10485760 - yPos2;
                                }
                                setTarget(unit, team, xPos2, yPos2, 74);
                                stack++;
                            }
                            stack2++;
                        }
                        continue;
                    }
                    unitIndex--;
                }
            }
        }
    }

    /**
     * Previews the home spots for a formation and strategy. It writes out[1..] as 16.16 x and y,
     * without the mirroring or boundary limits of layoutUnits.
     */
    public static void computeLayout(int formation, int strategyId, int[][] out) {
        int y;
        int[] lengths = new int[3];
        lengths[0] = 0;
        lengths[1] = 0;
        lengths[2] = 0;
        int[] pointers = new int[3];
        pointers[0] = 0;
        pointers[1] = 0;
        pointers[2] = 0;
        for (int lane = 0; lane < 3; lane++) {
            int widthPct = formationTable[formation][lane * 2];
            int offset = formationTable[formation][(lane * 2) + 1];
            int lo = strategyBands[strategyId][lane][0];
            int hi = strategyBands[strategyId][lane][1];
            if (hi < lo) {
                int swap = lo;
                lo = hi;
                hi = swap;
            }
            int span = hi - lo;
            int half = span / 2;
            int width = (span * widthPct) / 100;
            int left = (lo + half) - (width / 2);
            if (left < 0) {
                left = 0;
            }
            if (left > 160) {
                left = 160;
            }
            int right = left + width;
            if (right < 0) {
                right = 0;
            }
            if (right > 160) {
                right = 160;
            }
            int shiftedLeft = left + offset;
            int shiftedRight = right + offset;
            if (shiftedLeft < 0) {
                shiftedLeft = 0;
            }
            if (shiftedLeft > 160) {
                shiftedLeft = 160;
            }
            if (shiftedRight < 0) {
                shiftedRight = 0;
            }
            if (shiftedRight > 160) {
                shiftedRight = 160;
            }
            previewBounds[lane][0] = shiftedLeft;
            previewBounds[lane][1] = shiftedRight;
        }
        // pointers are placed as if the ball were at the middle of the pitch
        for (int lane = 0; lane < 3; lane++) {
            lengths[lane] = previewBounds[lane][1] - previewBounds[lane][0];
            if (lengths[lane] < 0) {
                lengths[lane] = -lengths[lane];
            }
            // This works out to about lo + length / 2; a bar of 40..80 gives 40 + 20 = 60.
            pointers[lane] = previewBounds[lane][0] + ((((lengths[lane] << 8) / 160) * 80) >> 8);
        }
        int unitIndex = 1;
        // Line counts come from menuItems[strategyId] here, while the bars come from
        // formationTable[formation].
        int lineCount = menuItems[strategyId][0];
        for (int line = 1; line < lineCount + 1; line++) {
            int count = menuItems[strategyId][line];
            int slot = 0;
            while (slot < count) {
                int spacing = (96 / count) * slot;
                int halfSpacing = 96 / (count << 1);
                out[unitIndex][0] = (spacing + halfSpacing) << 16;
                if (line == 4) {
                    y = pointers[2] + 10;
                } else {
                    y = pointers[line - 1];
                }
                if (y < 0) {
                    y = 0;
                }
                if (y > 159) {
                    y = 159;
                }
                out[unitIndex][1] = y << 16;
                slot++;
                unitIndex++;
            }
        }
    }
}
