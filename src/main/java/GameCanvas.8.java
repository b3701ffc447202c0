import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    // --- fields ---
    private static boolean running;
    private static int[][] grid;
    private static int[] playerIndices;
    private static int[][][] units;
    private static int[][][] entityParts;
    private static int aimX;
    private static int aimY;
    private static int aimSpeed;
    private static int distanceWeightedPower;
    private static int heightWeightedPower;
    private static int aggression;
    private static int[] posX;
    private static int[] posY;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int auxValue;
    private static int actionTimer;
    private static int side;
    public static int gameMode;
    private static int[] recordBuffer;
    private static int[] altTarget;
    private static int[] ballSprite;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] scratchRecord;
    private static int[] ballVelZ;
    private static int crowdNoise;
    private static int crowdLevel;
    private static int cooldown;
    private static int lastDirection;
    private static byte[][][] gridCells;
    private static boolean aggressive;
    private static boolean boosting;
    private static boolean canEvade;
    private static boolean alertFlag;
    private static int difficulty;
    private static boolean isTraining;
    private static boolean isCpuControl;
    private static int[] anchors;
    private static boolean[][] flagBuffer;
    private static int turnFlags;
    private static int baseIndex;
    private static int flags;


    private static void chooseTarget() {
        if (!isThreatened())
            return;
        int[] best1 = { 1000, -1 };
        int[] best2 = { 1000, -1 };
        int[] best3 = { 1000, -1 };
        int[] best4 = { 1000, -1 };
        int ang = ResourceLoader.angleOf(cursor3[3], cursor3[4]);
        int team = 0;
        if (playerState[0][0] == 0)
            team = 1;
        // Slot 0 is skipped; only slots 1..10 are candidates.
        for (int i = 1; i < 11; i++) {
            int[] p = units[team][i];
            if (p[27] > 0 && p[25] != 74)
                continue;
            if (p[25] == 38 || p[25] == 37)
                continue;
            if (alertFlag && altTarget != null && i == altTarget[13])
                continue;
            int dist;
            int dir;
            // Without bit 32 the unit's stored distance and reversed heading are used; with it,
            // both are measured to posX[3], posY[3].
            if ((cursor3[10] & 32) == 0) {
                dist = p[30];
                dir = p[29] + 128 & 255;
            } else {
                // The subtraction happens before the shift, so dx and dy are the difference in
                // whole units.
                int dx = (posX[3] << 16) - p[0] >> 16;
                int dy = (posY[3] << 16) - p[1] >> 16;
                int mag = dx * dx + dy * dy;
                dist = ResourceLoader.distanceOf(mag);
                dir = ResourceLoader.angleOf(dx, dy);
            }

            int diff = dir - ang;
            if (diff < 0)
                diff = -diff;
            if (diff > 128)
                diff = 256 - diff;
            if (dist < best1[0] && dist < 25 && diff < 64) {
                best1[0] = dist;
                best1[1] = i;
            } else if (ballSprite != null) {
                int dir2 = p[29] & 255;
                // When ballSprite[20] is 128, only units facing 64..192 reach the 30-unit pool;
                // when it is 0, only units facing outside that band do. Any other value sends
                // every unit there. Units that fail go to the wider 50-unit pool instead.
                if ((ballSprite[20] != 128 || dir2 <= 192 && dir2 >= 64) && (ballSprite[20] != 0 || dir2 > 192 || dir2 < 64)) {
                    if (dist < 30 && dist < best2[0]) {
                        best2[0] = dist;
                        best2[1] = i;
                    }
                } else if (dist < 50 && dist < best3[0]) {
                    best3[0] = dist;
                    best3[1] = i;
                }
            }

            if (dist < best4[0]) {
                best4[0] = dist;
                best4[1] = i;
            }
        }

        // Priority is best1, then best3, then best2, then best4. Indices start at 1, so the
        // initial -1 means no candidate. altTarget only changes when playerState[team][0] is 1.
        if (playerState[team][0] == 1) {
            if (best1[1] > 0)
                altTarget = units[team][best1[1]];
            else if (best3[1] > 0)
                altTarget = units[team][best3[1]];
            else if (best2[1] > 0)
                altTarget = units[team][best2[1]];
            else if (best4[1] > 0)
                altTarget = units[team][best4[1]];
        }

        // Cleared on every threatened pass, so the altTarget[13] exclusion lasts for one selection
        // only.
        alertFlag = false;
    }

    // Absolute difference between two angles on a 256-step circle.
    private static int angleDiff(int a, int b) {
        int d = a - b;

        // The fold keeps the result at 128 or below for inputs in 0..255.
        if (d < 0)
            d = -d;

        if (d > 128)
            d = 255 - d;

        return d;
    }

    private static void pickCandidates(int[] ref) {
        if (cooldown > 0 && angleDiff(lastDirection, cursor3[19]) < 32) {
            return;
        }
        int[] ballX2 = ballX;
        int[] ballY2 = ballY;
        int bd = 0;
        // 1 << 30 serves as a score higher than any real candidate.
        int d1 = 1073741824;
        int min;
        int max;
        if ((flags & 256) != 0) {
            min = 55;
            max = 65;
        } else {
            min = 45;
            max = 90;
        }
        // These picks are cleared each pass unless CPU control or training keeps the previous one.
        if (!isCpuControl) {
            ballX = null;
        }
        if (!isTraining) {
            ballY = null;
        }
        for (int i = 1; i < 11; i++) {
            int[] teammate = units[side][i];
            if (ref[13] == i || teammate[51] >= 2 || (teammate[10] & 0x1000000) != 0) {
                continue;
            }
            int t1 = cursor3[19];
            int t2;
            // Aims at a fixed point 48 units across and 15 or 145 units along, chosen by the
            // side's [6] flag, instead of cursor3[19].
            if (canEvade && (difficulty == 0 || difficulty == 1)) {
                int gx = 3145728 - ref[0];
                int gy;
                if ((side == 0 && playerState[0][6] == 1) || (side == 1 && playerState[1][6] == 1)) {
                    gy = 983040 - ref[1];
                } else {
                    gy = 9502720 - ref[1];
                }
                t1 = ResourceLoader.angleOf(gx, gy);
            }
            t2 = teammate[29] + 128 & 255;
            int dif2 = angleDiff(t2, t1);
            int d2 = teammate[30];
            if (d2 < min) {
                if (isCpuControl) {
                    continue;
                }
                // Lower is better. Example: d2 = 10 and dif2 = 20 give 6400 + 8520 = 14920.
                int score = 640 * d2 + 426 * dif2;
                if (dif2 < 64 && score < d1) {
                    d1 = score;
                    ballX = teammate;
                }
            } else if (isTraining || dif2 >= 10 || d2 >= max) {
                continue;
            } else {
                ballY = teammate;
            }

        }
        // The cooldown restarts only when either pick actually changed. The early return above
        // then holds both picks while the direction stays within 32 steps.
        if (ballX2 != ballX || ballY2 != ballY) {
            cooldown = 5;
            lastDirection = cursor3[19];
        }

    }

    private static boolean hasInput() {
        // When state 0 is not 0, input counts only if a bit of the 532736 mask is set in flags.
        if (playerState[side][0] == 0) {
            if (aggressive || boosting)
                return true;
        } else if ((flags & 532736) != 0 && (aggressive || boosting)) {
            return true;
        }

        return false;
    }

    private static int chooseTactic(int my) {
        int[][] a = new int[4][2];
        int[] param = { 0, 0 };
        int g = 0;
        int g2 = 0;
        int bball = ballVelZ[0];
        int bballz = ballVelZ[2] >> 8;
        int o = my ^ 1;
        int[] ref = units[o][0];
        a[0][0] = cursor3[0] >> 16;
        a[0][1] = cursor3[1] >> 16;
        a[1][0] = bball >> 16;
        a[1][1] = ballVelZ[1] >> 16;
        a[2][0] = 0;
        if (gameMode == 3) {
            a[2][1] = 160;
        } else {
            a[2][1] = playerState[my][6] == 0 ? 160 : 0;
        }
        a[3][0] = 96;
        a[3][1] = a[2][1];
        ResourceLoader.computeBounds(a, param);
        // param[0] must lie strictly between 39.5 and 56.5 whole units.
        boolean inTriangle = param[0] << 16 > 2588672 && param[0] << 16 < 3702784;
        int distance = bball - ref[0];
        // Shifting back up drops the low 8 bits of ballVelZ[2].
        int dist2 = bballz << 8;
        if (distance < 0)
            distance = -distance;
        if (inTriangle) {
            if (distance < 196608) {
                if (dist2 < 409600 && actionTimer <= 50) {
                    if (dist2 < 313344 && actionTimer <= 25) {
                        return 6;
                    }
                    if (dist2 >= 716800) {
                        return 10;
                    }
                    return 4;
                }
                if (actionTimer > 50) {
                    return 2;
                }
                return 5;
            }
            int i = ResourceLoader.nextRandom() & 255;
            // Case 3 falls through to the final return, so 7 is picked half the time and 1 and 3 a
            // quarter each.
            switch (i % 4) {
                case 0:
                    return 7;
                case 1:
                    return 1;
                case 2:
                    return 3;
            }
            return 7;
        }
        return 10;
    }

    private static int chooseManeuver(int[] cbase, int my, int dist, int aggression) {
        int o = my ^ 1;
        int ang = 0;
        int ang2 = 0;
        int target = 0;
        int tar2;
        int[] ref = units[o][0];
        ang = ResourceLoader.angleOf(cbase[0] - ref[0] >> 16, cbase[1] - ref[1] >> 16);
        // target is the offset from the nearer of the 40.5 and 55.5 bounds; it is negative left of
        // 40.5.
        if (cbase[0] < 2654208) {
            target = cbase[0] - 2654208;
        } else {
            target = cbase[0] - 3637248;
        }

        if (cbase[20] == 0) {
            ang2 = ResourceLoader.angleOf(target >> 16, cbase[1] - 10485760 >> 16);
            tar2 = 10485760 - ref[1] >> 16;
            // Angles strictly inside 64..96 or 160..192 end the choice early, before any distance
            // test.
            boolean isClose = (ang2 > 160 && ang2 < 192) || (ang2 > 64 && ang2 < 96);
            if (isClose) {
                if (actionTimer > 50) {
                    switch ((ResourceLoader.nextRandom() & 127) % 2) {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                } else {
                    switch ((ResourceLoader.nextRandom() & 255) % 2) {
                        case 0:
                            return 11;
                        case 1:
                            return 6;
                    }
                }
            }
        } else {
            ang2 = ResourceLoader.angleOf(target >> 16, cbase[1] >> 16);
            tar2 = ref[1] >> 16;
            boolean isClose = (ang2 > 160 && ang2 < 192) || (ang2 > 64 && ang2 < 96);
            if (isClose) {
                if (actionTimer > 50) {
                    switch ((ResourceLoader.nextRandom() & 127) % 2) {
                        case 0:
                            return 10;
                        case 1:
                            return 4;
                    }
                } else {
                    switch ((ResourceLoader.nextRandom() & 255) % 2) {
                        case 0:
                            return 11;
                        case 1:
                            return 6;
                    }
                }
            }
        }

        int i;
        if (dist < 0) {
            i = -dist;
        } else {
            i = dist;
        }

        // Example: cbase[31] = 40 sets the limit at 7 + 5 + 18 = 30.
        if (i > 7 + (cbase[31] >> 3) + 18) {
            if (i < 60)
                return 10;
            return 12;
        }

        if (i > 7 + (cbase[32] >> 3) + 18) {
            return 11;
        }

        if (aggression < 50) {
            if (tar2 < 10) {
                switch ((ResourceLoader.nextRandom() & 0xFF) % 3) {
                    case 0:
                        return 1;
                    case 1:
                        return 8;
                    case 2:
                        return 3;
                }
            } else if (cbase[20] == 0) {
                if (ang > 104 && ang < 152) {
                    // Duplicate cases weight the draw: 6 and 8 each come up a third of the time,
                    // and 4 and 1 a sixth.
                    switch ((ResourceLoader.nextRandom() & 0xFF) % 6) {
                        case 0:
                            return 6;
                        case 1:
                            return 6;
                        case 2:
                            return 4;
                        case 3:
                            return 1;
                        case 4:
                            return 8;
                        case 5:
                            return 8;
                    }
                } else {
                    switch ((ResourceLoader.nextRandom() & 0xFF) % 3) {
                        case 0:
                            return 1;
                        case 1:
                            return 8;
                        case 2:
                            return 8;
                    }
                }
            } else if ((ang > 232 && ang <= 256) || (ang < 24 && ang >= 0)) {
                switch ((ResourceLoader.nextRandom() & 0xFF) % 6) {
                    case 0:
                        return 6;
                    case 1:
                        return 6;
                    case 2:
                        return 4;
                    case 3:
                        return 1;
                    case 4:
                        return 8;
                    case 5:
                        return 8;
                }
            } else {
                switch ((ResourceLoader.nextRandom() & 0xFF) % 3) {
                    case 0:
                        return 1;
                    case 1:
                        return 8;
                    case 2:
                        return 8;
                }
            }
        } else {
            if (tar2 < 10) {
                if (cbase[20] == 0) {
                    if (ang > 104 && ang < 152) {
                        switch ((ResourceLoader.nextRandom() & 0xFF) % 5) {
                            case 0:
                                return 2;
                            case 1:
                                return 4;
                            case 2:
                                return 7;
                            case 3:
                                return 7;
                            case 4:
                                return 11;
                        }
                    } else {
                        switch ((ResourceLoader.nextRandom() & 0xFF) % 5) {
                            case 0:
                                return 3;
                            case 1:
                                return 4;
                            case 2:
                                return 7;
                            case 3:
                                return 7;
                            case 4:
                                return 11;
                        }
                    }
                } else if ((ang > 232 && ang <= 256) || (ang < 24 && ang >= 0)) {
                    switch ((ResourceLoader.nextRandom() & 0xFF) % 5) {
                        case 0:
                            return 2;
                        case 1:
                            return 4;
                        case 2:
                            return 7;
                        case 3:
                            return 7;
                        case 4:
                            return 11;
                    }
                } else {
                    switch ((ResourceLoader.nextRandom() & 0xFF) % 5) {
                        case 0:
                            return 3;
                        case 1:
                            return 4;
                        case 2:
                            return 7;
                        case 3:
                            return 7;
                        case 4:
                            return 11;
                    }
                }
            } else {
                switch ((ResourceLoader.nextRandom() & 0xFF) % 6) {
                    case 0:
                        return 1;
                    case 1:
                        return 4;
                    case 2:
                        return 6;
                    case 3:
                        return 7;
                    case 4:
                        return 10;
                    case 5:
                        return 11;
                }
            }
        }

        return 3;
    }

    private static int applyTactic(int[] cbase, int mode) {
        int ret = -1;
        int[] ref = units[side ^ 1][0];
        Object msg = null;
        // Returns before aimY or aggression are touched.
        if (ref[25] == 28)
            return 4;
        aimY = ballVelZ[1];
        int tar = 0;
        tar = cbase[1] - aimY >> 16;
        if (playerState[side][0] == 0) {
            aggression = 50 + ResourceLoader.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }
        int v = chooseTactic(mode);
        int[] ptr2 = units[side ^ 1][0];
        aimSpeed = ballVelZ[2] >> 8;
        switch (v) {
            case 1:
                aimX = ballVelZ[0];
                if (aimX < ptr2[0]) {
                    if (aimX > ptr2[0] - 196608) {
                        aimX = ptr2[0] - 196608;
                    }
                    if (aimX < ptr2[0] - 524288) {
                        aimX = ptr2[0] - 524288;
                    }
                    aimY = ptr2[1];
                    ret = 39;
                } else {
                    if (aimX > ptr2[0] + 196608) {
                        aimX = ptr2[0] + 196608;
                    }
                    if (aimX < ptr2[0] + 524288) {
                        aimX = ptr2[0] + 524288;
                    }
                    aimY = ptr2[1];
                    ret = 41;
                }
                playerState[side][11]++;
                break;
            case 2:
                aimX = ballVelZ[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimSpeed = 716800;
                // 716800 >> 8 = 2800, the same fixed speed used elsewhere.
                aimSpeed >>= 8;
                ret = 49;
                playerState[side][11]++;
                break;
            case 3:
                aimX = ballVelZ[0];
                if (aimX < ptr2[0]) {
                    aimX = ballVelZ[0];
                    if (aimX > ptr2[0] - 196608) {
                        aimX = ptr2[0] - 196608;
                    }
                    if (aimX < ptr2[0] - 524288) {
                        aimX = ptr2[0] - 524288;
                    }
                    aimY = ptr2[1];
                    ret = 50;
                } else {
                    aimX = ballVelZ[0];
                    if (aimX > ptr2[0] + 196608) {
                        aimX = ptr2[0] + 196608;
                    }
                    if (aimX < ptr2[0] + 524288) {
                        aimX = ptr2[0] + 524288;
                    }
                    aimY = ptr2[1];
                    ret = 51;
                }
                playerState[side][11]++;
                // Case 3 is clamped to 1..159 whole units before the general limits below.
                if (aimY > 10420224) {
                    aimY = 10420224;
                }
                if (aimY < 65536) {
                    aimY = 65536;
                }
                break;
            case 4:
                aimX = ptr2[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimSpeed = ptr2[2] + (ptr2[12] << 7);
                aimSpeed >>= 8;
                ret = 54;
                playerState[side][11]++;
                break;
            case 5:
                aimX = ptr2[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimSpeed = ptr2[2] + (ptr2[12] << 8) + 196608;
                aimSpeed >>= 8;
                ret = 52;
                break;
            case 6:
                aimX = ptr2[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimSpeed = 0;
                aimSpeed >>= 8;
                ret = 55;
                break;
            case 7:
                aimX = ballVelZ[0];
                if (aimX < ptr2[0]) {
                    ret = 58;
                } else {
                    ret = 59;
                }
                playerState[side][11]++;
                break;
            case 8:
                aimX = ballVelZ[0];
                if (aimX < ptr2[0]) {
                    ret = 56;
                } else {
                    ret = 57;
                }
                tar = 5;
                playerState[side][11]++;
                break;
            case 10:
                aimX = ballVelZ[0];
                aimY = ballVelZ[1];
                tar = ptr2[30];
                ret = 61;
                break;
            default:
                break;
        }

        // Keeps aimY 100 raw units inside 0 and 160 << 16.
        if (aimY > 10485660) {
            aimY = 10485660;
        }
        if (aimY < 100) {
            aimY = 100;
        }
        if (tar < 0) {
            tar = -tar;
        }

        // The addition happens before the final shift. Example: aimSpeed 2800, tar 10, aggression
        // 50 gives (2100 + 480) >> 2 = 645. Higher aggression shrinks the tar term, which vanishes
        // at 150.
        heightWeightedPower = (aimSpeed * 3 >> 2) + 48 * tar * (150 - aggression) / 100 >> 2;
        // The same example gives (700 + 640) >> 2 = 335.
        distanceWeightedPower = (aimSpeed >> 2) + 64 * tar * (150 - aggression) / 100 >> 2;
        // The code is stored after moveEntity, so slot 26 ends up holding ret whatever moveEntity
        // wrote there.
        moveEntity(ptr2, side ^ 1, 0, 0, 31);
        ptr2[26] = ret;
        return 8;
    }

    private static int planMove(int[] cbase, int mode) {
        int si = 0;
        int ret = 0;
        final int theirs = side ^ 1;
        int var10 = units[theirs][0][25];
        int[] ptr = units[theirs][0];
        if (var10 == 28 && ptr[30] <= 1) {
            return 4;
        }

        int p1 = 2654208 - ptr[0];
        int p2 = 3637248 - ptr[0];
        int best;
        int alt;
        // 2654208 and 3637248 are 40.5 and 55.5 in 16.16. Left of both picks 1, right of both
        // picks 10, and between them the nearer bound decides.
        if (p1 > 0 && p2 > 0) {
            best = 1;
            alt = 10;
        } else if (p1 < 0 && p2 < 0) {
            best = 10;
            alt = 1;
        } else {
            if (p1 < 0) {
                p1 = -p1;
            }
            if (p2 < 0) {
                p2 = -p2;
            }
            if (p1 > p2) {
                best = 10;
                alt = 1;
            } else {
                best = 1;
                alt = 10;
            }
        }

        int dist = 0;
        aimY = 100;
        // aimY starts at 100, or at the top limit when the opposing side has [6] set or in mode 3.
        if (side == 1 && playerState[0][6] == 1 || side == 0 && playerState[1][6] == 1 || gameMode == 3) {
            aimY = 10485660;
        }

        dist = cbase[1] - aimY >> 16;
        if (playerState[side][0] == 0) {
            aggression = 50 + ResourceLoader.nextRandom() & 63;
            if (aggression > 100) {
                aggression = 100;
            }
        }

        int v9;
        // In mode 5 the maneuver comes only from baseIndex, and chooseManeuver is not consulted.
        if (gameMode == 5) {
            if (baseIndex != 6 && baseIndex != 3) {
                v9 = 7;
            } else {
                v9 = 8;
            }
        } else {
            v9 = chooseManeuver(cbase, mode, dist, aggression);
        }

        final int rm = side ^ 1;
        int[] ptr2 = units[rm][0];
        aimX = ptr2[0];
        aimSpeed = 0;
        // playerIndices holds three ints per maneuver: a flag word, then the code for the best >
        // alt side, then the code for the other side.
        int v96 = playerIndices[0 + (v9 * 3)];

        if ((v96 & 1) != 0) {
            aimX = 3145728;
        } else if ((v96 & 2) != 0) {
            int xo = 6;
            if ((v96 & 256) != 0) {
                xo = 519;
            }

            if (best > alt) {
                // Subtraction binds before the shift. Example: xo = 6 gives 42 << 16 = 2752512.
                // The clamps then keep aimX within 3 to 8 whole units left of ptr2[0].
                aimX = 48 - xo << 16;
                if (aimX > ptr2[0] - 196608) {
                    aimX = ptr2[0] - 196608;
                }

                if (aimX < ptr2[0] - 524288) {
                    aimX = ptr2[0] - 524288;
                }
            } else {
                aimX = 48 + xo << 16;
                if (aimX > ptr2[0] + 196608) {
                    aimX = ptr2[0] + 196608;
                }

                if (aimX < ptr2[0] + 524288) {
                    aimX = ptr2[0] + 524288;
                }
            }
        }

        if ((v96 & 64) != 0) {
            aimY = ptr2[1];
            dist = ptr2[30];
        }

        int var17;
        if ((v96 & 2) != 0 && best <= alt) {
            var17 = playerIndices[0 + (v9 * 3) + 2];
        } else {
            var17 = playerIndices[0 + (v9 * 3) + 1];
        }

        // Bit 32 is turned into bit 8 or 16 before the speed chain below reads them, so the order
        // of these blocks matters.
        if ((v96 & 32) != 0) {
            if (aggression > 50) {
                v96 |= 8;
            } else {
                v96 |= 16;
            }
        }

        // Only the first matching bit sets the speed; bit 4 wins over 8, 16 and 128.
        if ((v96 & 4) != 0) {
            aimSpeed = (ResourceLoader.nextRandom() & 7) << 8;
        } else if ((v96 & 8) != 0) {
            // Example: cbase[31] = 100 gives 700 - 300 = 400; the floor keeps large values from
            // going negative.
            aimSpeed = 700 + 3 * cbase[31] * -1;
            if (aimSpeed < 0) {
                aimSpeed = 0;
            }
        } else if ((v96 & 16) != 0) {
            aimSpeed = 1400 + 3 * cbase[31];
        } else if ((v96 & 128) != 0) {
            aimSpeed = 2800;
        }

        if (v9 == 11 || v9 == 10 || v9 == 12) {
            // Aims past the nearer bound by half the distance to it. Example: cbase[0] at 30.0
            // gives 10.5 / 2 = 5.25, so aimX becomes 35.25.
            if (cbase[0] < 3145728) {
                aimX = 2654208;
                int v111 = 2654208 - cbase[0] >> 1;
                if (v111 < 0) {
                    v111 = -v111;
                }

                aimX -= v111;
                if (v9 == 11) {
                    var17 = 56;
                }
            } else {
                aimX = 3637248;
                int v113 = 3637248 - cbase[0] >> 1;
                if (v113 < 0) {
                    v113 = -v113;
                }

                aimX += v113;
                if (v9 == 11) {
                    var17 = 57;
                }
            }

            // 2621440 is 40 whole units; maneuver 12 also forces dist 50 and aggression 30 for the
            // power formulas.
            if (v9 == 12) {
                if (cbase[20] == 0) {
                    aimY = cbase[1] + 2621440;
                } else {
                    aimY = cbase[1] - 2621440;
                }

                dist = 50;
                aggression = 30;
            }
        } else {
            // The counter in playerState[side][11] only grows for maneuvers other than 10, 11 and
            // 12.
            playerState[side][11]++;
        }

        if (aimY > 10485660) {
            aimY = 10485660;
        }

        if (aimY < 100) {
            aimY = 100;
        }

        if (dist < 0) {
            dist = -dist;
        }

        if (aimSpeed < 0) {
            aimSpeed = -aimSpeed;
        }

        heightWeightedPower = (aimSpeed * 3 >> 2) + 48 * dist * (150 - aggression) / 100 >> 2;
        distanceWeightedPower = (aimSpeed >> 2) + 64 * dist * (150 - aggression) / 100 >> 2;
        moveEntity(ptr2, rm, 0, 0, 31);
        // Written after moveEntity, so var17 is what remains in slot 26.
        ptr2[26] = var17;
        return 0;
    }

    private static void resetMatch() {
        altTarget = null;
        side = 0;
        // Adds (random % 38) whole units to 48 << 16, and (random % 10) whole units to 121 << 16.
        crowdNoise = 3145728 + (ResourceLoader.nextRandom() % 38 << 16);
        crowdLevel = 7929856 + (ResourceLoader.nextRandom() % 10 << 16);

        altTarget = null;
        cursor3[0] = crowdNoise;
        cursor3[1] = crowdLevel;
        clearMotion(cursor3);
        playerState[0][5] = side;
        playerState[1][5] = side;
        // The states are applied both before and after the layout and mode calls.
        applyState(131072, 0);
        applyState(65536, 0);
        setupLayout();
        layoutUnits();
        applyMode(0, 5);
        applyMode(1, 5);
        applyState(131072, 0);
        applyState(65536, 0);
        // Units with code 73 are snapped to their stored [14], [15] position after layout.
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < 11; b++) {
                int[] p = units[i][b];
                if (p[25] == 73) {
                    p[0] = p[14];
                    p[1] = p[15];
                }
            }
        }

    }

    private static void resetState() {
        // Starting at 11 makes the first decrement in startTurn land on slot 10.
        anchors[0] = 11;
        anchors[1] = 11;
        turnFlags = 0;
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < 8; b++) {
                flagBuffer[i][b] = false;
            }
        }
        startTurn();
    }

    private static void startTurn() {
        side = turnFlags & 1;
        // Step back to the previous slot that is not marked with state 2.
        do {
            anchors[side]--;
            // The slot index wraps from 0 back to 10, so the walk cycles through all 11 slots. At
            // least one slot on the side must have [51] other than 2, or this loop never ends.
            if (anchors[side] < 0) {
                anchors[side] = 10;
            }
        } while (units[side][anchors[side]][51] == 2);
        moveEntity(units[0][0], 0, 0, 0, 0);
        moveEntity(units[1][0], 1, 0, 0, 0);
        entityParts[side][0][10] = 0;
        entityParts[side ^ 1][0][10] = 0;
        applyState(16777216, 0);
        applyState(33554432, 0);
        initPlayerRows();
        // The aim point is computed for the side not taking the turn, after the rows are
        // initialised.
        computeAimPoint(side ^ 1, units[side ^ 1][0]);
        applyMode(0, 5);
        applyMode(1, 5);
        applyState(16777216, 0);
        applyState(33554432, 0);
    }

}
