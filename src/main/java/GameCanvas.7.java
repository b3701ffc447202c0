import javax.microedition.lcdui.Canvas;

/**
 * A Canvas game loop with all state held in static fields. Angles run 0..255 per full turn.
 * Positions are 16.16 fixed point, and y is mirrored as 160 - y.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static int tickCount;
    private static int[][] grid;
    private static int[][][] units;
    private static int animTick;
    private static int aimX;
    private static int aimY;
    private static int aimSpeed;
    private static int aggression;
    private static int[] destination;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int bonusA;
    private static int actionTimer;
    /**
     * Side index, 0 or 1. It is also the low bit of packed unit references.
     */
    private static int side;
    /**
     * Ring buffer of the last 64 key states, indexed by selectedMenu (write) and menuScroll
     * (read).
     */
    private static int[] carSpeeds;
    private static int[] dirTableFwd;
    private static int[] dirTableRev;
    private static int selectedMenu;
    private static int menuScroll;
    private static int clockTick;
    private static int goalCount;
    private static int pendingMode;
    public static int gameMode;
    private static int countdown;
    public static int phase;
    private static int[] sinTable;
    private static int[] cameraDist;
    private static int[] ballSprite;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballZ;
    private static int[] target;
    private static int[] altTarget;
    private static int[] ballVelZ;
    private static int turnDelay;
    private static boolean aggressive;
    private static boolean boosting;
    private static boolean leftSelected;
    private static boolean blockedA;
    private static boolean launchPending;
    private static boolean actionQueued;
    private static boolean actionPending;
    private static boolean canEvade;
    private static boolean alertFlag;
    private static int difficulty;
    private static boolean isTraining;
    private static boolean isCpuControl;
    private static boolean freezeA;
    private static boolean freezeB;
    private static boolean freezeC;
    private static boolean freezeD;
    private static boolean shootHeld;
    private static boolean cameraLocked;
    private static int[][] kickoffPositions;
    private static int aimX2;
    private static int aimY2;
    private static int camSpeed = 0;
    private static int flags;
    public static boolean mirrored;
    private static int angleIndex;

    /* CPU player AI */
    private static void runAI() {

        if (playerState[side][0] == 0) {

            if (flags == 0x100) {
                if (ballZ != null && ballZ[25] == 12) {
                    if (ballX != null) {
                        isCpuControl = true;
                        aggressive = true;
                        // Packs the receiver's unit index with the side in the low bit. For
                        // example, unit 7 on side 1 gives 15, and it is read back with ">> 1" as
                        // in setDirection.
                        ballZ[28] = (ballX[13] << 1) | side;
                    } else if (ballY != null) {
                        isTraining = true;
                        boosting = true;
                        ballZ[28] = (ballY[13] << 1) | side;
                    } else {
                        ballZ[16] += ResourceLoader.nextRandom() % 55;
                        ballZ[16] &= 255;
                    }
                }
            }

            // countdown is decremented only while these conditions hold.
            if (flags == 0x2000000 && ballZ != null && ballZ[25] == 12) {
                if (--countdown <= 0) {
                    int power;
                    // Keeps the offset at least 5<<16 away from zero, and zero itself goes to the
                    // negative side. Java's % keeps the dividend's sign, so negative rolls are
                    // handled. Added to 48<<16, the power lands near 38..43 or 53..58 units.
                    if ((power = ResourceLoader.nextRandom() % 655360) > 0) {
                        if (power < 327680) {
                            power = 327680;
                        }
                    } else if (power > -327680) {
                        power = -327680;
                    }
                    // 50..99 for non-negative rolls.
                    aimX2 = 50 + (ResourceLoader.nextRandom() % 50);
                    aimY2 = 50 + (ResourceLoader.nextRandom() % 50);
                    // 0x300000 is 48 in 16.16 fixed point. 0x57800 is about 5.47, and 196608 is
                    // 3<<16.
                    ballVelZ[0] = power + 0x300000;
                    ballVelZ[2] = 0x57800 + (ResourceLoader.nextRandom() % 196608);
                    launchPending = true;
                    actionQueued = true;
                }
            }

            if (flags == 0x10000 && ballZ != null && ballZ[25] == 12) {
                if (--countdown <= 0) {
                    int direction = cursor3[1];
                    if (playerState[side][6] == 0) {
                        // Mirrors the y position for the side with [6] equal to 0, so the shot
                        // test below always measures from the same end. 0xa00000 is 160<<16.
                        direction = 0xa00000 - direction;
                    }

                    // A roll above 64 out of 0..255 passes about three times in four. The position
                    // must also be inside the first 40 units (0x280000).
                    if ((ResourceLoader.nextRandom() & 255) > 64 && direction < 0x280000 && direction > 0) {
                        int diceRoll;
                        if ((diceRoll = ResourceLoader.nextRandom() % 655360) > 0) {
                            if (diceRoll < 327680) {
                                diceRoll = 327680;
                            }
                        } else if (diceRoll > -327680) {
                            diceRoll = -327680;
                        }
                        aimX2 = 50 + (ResourceLoader.nextRandom() % 50);
                        aimY2 = 50 + (ResourceLoader.nextRandom() % 50);
                        actionQueued = true;
                        ballVelZ[0] = diceRoll + 0x300000;
                        // Targets one end or the other depending on [6].
                        ballVelZ[1] = playerState[side][6] == 1 ? 100 : 0xa00000 - 100;
                        ballVelZ[2] = 0x57800 + (ResourceLoader.nextRandom() % 196608);
                        launchPending = true;
                    } else {
                        // Pick the free team mate that is furthest up (or down) the field
                        int[] foe = findNearestEntity(ballZ, side, 0);
                        // When ballZ[20] is 128 the lowest y wins, starting from 160. Otherwise
                        // the highest y wins, starting from 0. If no one qualifies, the nearest
                        // entity found above is kept.
                        int bestD = ballZ[20] == 128 ? 160 : 0;
                        for (int p = 1; p < 11; ++p) {
                            int[] pip = units[side][p];
                            // Index 0 is skipped by the loop. The current holder and any mate with
                            // [30] of 60 or more are also skipped.
                            if (p != ballZ[13] && pip[30] < 60) {
                                if (ballZ[20] == 128) {
                                    if ((pip[1] >> 16) < bestD) {
                                        bestD = pip[1] >> 16;
                                        foe = pip;
                                    }
                                } else {
                                    if ((pip[1] >> 16) > bestD) {
                                        bestD = pip[1] >> 16;
                                        foe = pip;
                                    }
                                }
                            }
                        }
                        ballX = foe;
                        leftSelected = true;
                        aggressive = true;
                        ballZ[28] = (ballX[13] << 1) | side;
                    }
                }
            }

            // Because of &&, countdown is only decremented when one of these flag bits is set.
            if ((flags & 0x82000) != 0 && --countdown <= 0) {
                if (gameMode == 1) {
                    // A roll of 11..15 out of 16 picks the aggressive option when target exists;
                    // otherwise boosting is used if altTarget exists.
                    if ((ResourceLoader.nextRandom() & 15) > 10) {
                        if (target != null) {
                            aggressive = true;
                        }
                    } else if (altTarget != null) {
                        boosting = true;
                    }
                } else if (gameMode == 2 && altTarget != null) {
                    boosting = true;
                }
            }

            if ((flags & 3072) != 0 && ballZ != null && ballZ[25] == 12) {
                // % binds before <<, so this is a whole number of units plus 48, then clamped to
                // 20..76.
                ballVelZ[0] = (ResourceLoader.nextRandom() % 20 << 16) + 0x300000;
                if (ballVelZ[0] < (20 << 16)) {
                    ballVelZ[0] = (20 << 16);
                }
                if (ballVelZ[0] > (76 << 16)) {
                    ballVelZ[0] = (76 << 16);
                }
                // 0x500000 is y 80. Each half gets its own range: 17..26 clamped to 2..40, or
                // 143..152 clamped to 120..158.
                if (cursor3[1] < 0x500000) {
                    ballVelZ[1] = (ResourceLoader.nextRandom() % 10 << 16) + 0x110000;
                    if (ballVelZ[1] > (40 << 16)) {
                        ballVelZ[1] = (40 << 16);
                    }
                    if (ballVelZ[1] < (2 << 16)) {
                        ballVelZ[1] = (2 << 16);
                    }
                } else {
                    ballVelZ[1] = (ResourceLoader.nextRandom() % 10 << 16) + 0x8f0000;
                    if (ballVelZ[1] > (158 << 16)) {
                        ballVelZ[1] = (158 << 16);
                    }
                    if (ballVelZ[1] < (120 << 16)) {
                        ballVelZ[1] = (120 << 16);
                    }
                }

                ballX = findNearestEntity(ballVelZ, side, 0);

                if (ballX != null) {
                    isCpuControl = true;
                    aggressive = true;
                    ballZ[28] = (ballX[13] << 1) | side;
                }
            }
        }
    }

    /* Key input for the human-controlled side */
    private static void handleInput() {

        // Both flags are recomputed on every call.
        isCpuControl = false;
        isTraining = false;

        if (tickCount != 0) {
            // Ring buffer of the last 64 key states
            carSpeeds[selectedMenu] = tickCount;
            // Write index into the 64-entry ring; "& 63" wraps it. Only the entry at the read
            // index menuScroll is examined, and then the reader jumps to the writer, so older
            // queued keys are dropped.
            selectedMenu = selectedMenu + 1 & 63;

            if (menuScroll != selectedMenu) {
                int idx = menuScroll;

                if ((flags & 0x13) == 0 && playerState[side][0] == 1) {
                    if ((cursor3[10] & (1024 | 32 | 64)) != 0) {
                        switch (carSpeeds[idx]) {
                            case 32:
                                if (cameraDist != null && cameraDist[25] == 10) {
                                    if (bonusA != 0) {
                                        bonusA = 0;
                                    }
                                    // Charges by 20 per press up to 100 and snaps cameraDist[16]
                                    // to cameraDist[20].
                                    actionTimer += 20;
                                    if (actionTimer > 100) {
                                        actionTimer = 100;
                                    }
                                    cameraDist[16] = cameraDist[20];
                                }
                                break;

                            case 16:
                                if (cameraDist != null && cameraDist[25] == 10) {
                                    if (actionTimer != 0) {
                                        actionTimer = 0;
                                    }
                                    bonusA += 20;
                                    if (bonusA > 100) {
                                        bonusA = 100;
                                    }
                                }
                                break;

                            default:
                                break;

                            // Direction bits 1, 2, 4 and 8, alone or as the diagonal pairs 5, 6, 9
                            // and 10, index the direction tables. Other values fall to default.
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                            case 9:
                            case 10:
                                if (cameraDist != null && cameraDist[25] == 10) {
                                    int dirStatus;
                                    if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                                        dirStatus = dirTableFwd[carSpeeds[idx]];
                                    } else {
                                        dirStatus = dirTableRev[carSpeeds[idx]];
                                    }
                                    // Converts a 0..7 direction to a 0..255 angle at 32 per step.
                                    // For example, 3 gives 96.
                                    cursor3[19] = cameraDist[16] = (dirStatus << 5) & 255;
                                }
                                menuScroll = selectedMenu;
                                break;
                        }
                    }
                }

                menuScroll = selectedMenu;
            }
        }

        // Cooldown for alertFlag. After it is set to 3, the alert can fire again only on the
        // fourth call.
        camSpeed--;

        if (ballX != null && bonusA > 0) {
            isCpuControl = true;
        }
        if (ballY != null && bonusA > 0) {
            isTraining = true;
        }

        if ((flags & (1 | 2 | 8)) != 0) {
            if ((tickCount & 0x30) != 0) {
                resetPlayers();
            }
        } else if (flags == 0x10) {
            if (tickCount != 0) {
                actionPending = true;
            }
        } else if ((flags & 64) != 0) {
            if (cameraDist != null) {
                setDirection(cameraDist, tickCount & 15);
            }

            if (cameraDist != null && cameraDist[25] == 9) {
                // Clearing the fire bit once the charge passes 50 forces a release on the next
                // check. Held fire therefore goes 20, 40, 60 and then shoots at 60, so a held key
                // never reaches the 100 cap.
                if (((tickCount & 16) != 0) && bonusA > 50) {
                    tickCount &= ~16;
                }
                if (((tickCount & 16) != 0) && bonusA != 100 && !aggressive && !blockedA && !boosting) {
                    if (ballX != null) {
                        isCpuControl = true;
                    }
                    if (ballY != null) {
                        isTraining = true;
                    }
                    bonusA += 20;
                    if (bonusA > 100) {
                        bonusA = 100;
                    }
                } else if (bonusA != 0) {
                    fireShot();
                    bonusA = 0;
                }

                // Charges actionTimer by 20 per tick until 100. On release it is handed to
                // aggression and launchPending is set.
                if (((tickCount & 32) != 0) && actionTimer != 100 && !launchPending) {
                    actionTimer += 20;
                    if (bonusA > 100) {
                        bonusA = 100;
                    }
                } else if (actionTimer != 0) {
                    launchPending = true;
                    aggression = actionTimer;
                    actionTimer = 0;
                }
            } else if (cameraDist != null && cameraDist[25] == 13) {
                if ((tickCount & 16) != 0) {
                    if (camSpeed < 0) {
                        alertFlag = true;
                        camSpeed = 3;
                    }
                    // Clearing tickCount consumes the key, so the later checks in this call do not
                    // act on it again.
                    tickCount = 0;
                }
                if ((tickCount & 32) != 0) {
                    tickCount = 0;
                    bounceOffWalls(cameraDist, -1, 0, 0, 48);
                }
            } else if (side != 0) {
                if (camSpeed < 0) {
                    alertFlag = true;
                    camSpeed = 3;
                }
                tickCount = 0;
            }
        } else if (flags == 0x100) {
            if (playerState[side][0] == 1) {
                if (ballZ != null && ballZ[25] == 12) {
                    if ((tickCount & 1) != 0) {
                        angleIndex -= 4;
                    } else if ((tickCount & 2) != 0) {
                        angleIndex += 4;
                    }

                    // Below y 48 the aim is kept within 16..112 (around 64). Otherwise it is kept
                    // within 144..239 (around 192). Each key press moves the aim by 4.
                    if (ballZ[0] < 0x300000) {
                        if (angleIndex < 16) {
                            angleIndex = 16;
                        } else if (angleIndex > 112) {
                            angleIndex = 112;
                        }
                    } else {
                        if (angleIndex < 144) {
                            angleIndex = 144;
                        } else if (angleIndex > 239) {
                            angleIndex = 239;
                        }
                    }

                    ballZ[17] = angleIndex;
                    ballZ[16] = angleIndex;

                    if (((tickCount & 16) != 0) && bonusA > 50) {
                        tickCount &= ~16;
                    }
                    // Same charge and release as the shooting state, but a release below 50 passes
                    // to ballX and 50 or more passes to ballY.
                    if (((tickCount & 16) != 0) && bonusA != 100 && !aggressive && !blockedA && !boosting) {
                        if (ballX != null) {
                            isCpuControl = true;
                        }
                        if (ballY != null) {
                            isTraining = true;
                        }
                        bonusA += 20;
                        if (bonusA > 100) {
                            bonusA = 100;
                        }
                    } else {
                        if (bonusA != 0) {
                            if (bonusA < 50 && ballX != null) {
                                isCpuControl = true;
                                aggressive = true;
                                ballZ[28] = (ballX[13] << 1) | side;
                            } else if (bonusA >= 50 && ballY != null) {
                                isTraining = true;
                                boosting = true;
                                ballZ[28] = (ballY[13] << 1) | side;
                            }
                        }
                        bonusA = 0;
                    }
                }
            }
        } else if ((flags & 0x82000) != 0) {
            if (playerState[side][0] == 1) {
                if (ballZ != null && ballZ[25] == 12) {
                    if (((tickCount & 16) != 0) && bonusA > 50) {
                        tickCount &= ~16;
                    }
                    if (((tickCount & 16) != 0) && bonusA != 100 && !aggressive && !blockedA && !boosting) {
                        if (ballX != null) {
                            isCpuControl = true;
                        }
                        if (ballY != null) {
                            isTraining = true;
                        }
                        bonusA += 20;
                        if (bonusA > 100) {
                            bonusA = 100;
                        }
                    } else {
                        if (bonusA != 0) {
                            if (bonusA < 50 && target != null) {
                                aggressive = true;
                            } else if (bonusA >= 50 && altTarget != null) {
                                boosting = true;
                            }
                        }
                        bonusA = 0;
                    }
                }
            }
        } else if (flags == 2048) {
            if (playerState[side][0] == 1) {
                if ((tickCount & 4) != 0) {
                    // The four direction bits set the freeze flags, swapped according to field
                    // orientation.
                    if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                        freezeA = true;
                    } else {
                        freezeB = true;
                    }
                }
                if ((tickCount & 8) != 0) {
                    if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                        freezeB = true;
                    } else {
                        freezeA = true;
                    }
                }
                if ((tickCount & 1) != 0) {
                    if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                        freezeC = true;
                    } else {
                        freezeD = true;
                    }
                }
                if ((tickCount & 2) != 0) {
                    if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                        freezeD = true;
                    } else {
                        freezeC = true;
                    }
                }

                if (ballZ != null && ballZ[25] == 12) {
                    if (((tickCount & 16) != 0) && bonusA > 50) {
                        tickCount &= ~16;
                    }
                    if (((tickCount & 16) != 0) && bonusA != 100 && !aggressive && !blockedA && !boosting) {
                        bonusA += 20;
                        if (bonusA > 100) {
                            bonusA = 100;
                        }
                    } else {
                        if (bonusA != 0) {
                            if (bonusA < 50) {
                                aggressive = true;
                            } else if (bonusA >= 50) {
                                boosting = true;
                            }
                        }
                        bonusA = 0;
                    }
                }
            }
        } else if (flags == 0x10000) {
            if ((tickCount & 4) != 0) {
                if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                    freezeA = true;
                } else {
                    freezeB = true;
                }
            }
            if ((tickCount & 8) != 0) {
                if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                    freezeB = true;
                } else {
                    freezeA = true;
                }
            }
            if ((tickCount & 1) != 0) {
                if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                    freezeC = true;
                } else {
                    freezeD = true;
                }
            }
            if ((tickCount & 2) != 0) {
                if (((phase == 2) || (phase == 4)) && mirrored || (phase != 2) && (phase != 4) && !mirrored) {
                    freezeD = true;
                } else {
                    freezeC = true;
                }
            }

            if (ballZ != null && ballZ[25] == 12) {
                if (cameraLocked) {
                    if (((tickCount & 16) != 0) && bonusA > 50) {
                        tickCount &= ~16;
                    }
                    if (((tickCount & 16) != 0) && bonusA != 100 && !aggressive && !blockedA && !boosting) {
                        bonusA += 20;
                        if (bonusA > 100) {
                            bonusA = 100;
                        }
                    } else {
                        if (bonusA != 0) {
                            if (bonusA < 50) {
                                aggressive = true;
                            } else if (bonusA >= 50) {
                                boosting = true;
                            }
                        }
                        bonusA = 0;
                    }
                } else if ((tickCount & 32) != 0) {
                    tickCount = 0;
                    ballZ[26] = 22;
                    applyState(0x8000000, 0x8000);
                }
            }
        } else if (flags == 0x2000000) {
            if (playerState[side][0] == 1) {
                if ((tickCount & 4) != 0) {
                    // Here no orientation swap is applied.
                    freezeA = true;
                }
                if ((tickCount & 8) != 0) {
                    freezeB = true;
                }
                if ((tickCount & 1) != 0) {
                    freezeC = true;
                }
                if ((tickCount & 2) != 0) {
                    freezeD = true;
                }

                if (ballZ != null && ballZ[25] == 12) {
                    if ((tickCount & 32) != 0) {
                        tickCount = 0;
                        ballZ[26] = 68;
                        applyState(0x8000000, 0x4000000);
                    }
                }
            }
        } else if (flags == 0x8000000) {
            if ((tickCount & 4) != 0) {
                freezeA = true;
            }
            if ((tickCount & 8) != 0) {
                freezeB = true;
            }
            if ((tickCount & 1) != 0) {
                freezeC = true;
            }
            if ((tickCount & 2) != 0) {
                freezeD = true;
            }

            if ((tickCount & 32) != 0) {
                tickCount = 0;
                applyState(0x10000000, pendingMode);
            }
        } else if (flags == 0x10000000) {
            if (ballZ != null && ballZ[25] == 12) {
                if (((tickCount & 32) != 0) && actionTimer != 100 && !launchPending) {
                    actionTimer += 20;
                    if (bonusA > 100) {
                        bonusA = 100;
                    }
                } else if (actionTimer != 0) {
                    launchPending = true;
                    aggression = actionTimer;
                    actionTimer = 0;
                }
            }
        } else if (flags == 0x400000) {
            if ((tickCount & 0x30) != 0) {
                tickCount = 0;
            }
        }

        // Shooting is only latched when the ball is in one of these states and gameMode is not 3.
        if ((flags & 0xf2d00) != 0) {
            if (ballZ != null && (ballZ[25] == 11 || ballZ[25] == 29 || (ballZ[13] == 0 && ballZ[25] == 12)) && gameMode != 3) {
                if ((tickCount & 16) != 0) {
                    shootHeld = true;
                }
            }
        }
    }

    /**
     * Checks whether the controlled unit lies inside one of the three zones and stores the zone's index.
     */
    private static boolean isInZone() {
        int currentX = cursor3[0] >> 16;
        int currentY = cursor3[1] >> 16;

        // Mirrors y when the other side has [6] equal to 1, so the zone table is read from one end
        // only.
        if (side == 1 && playerState[0][6] == 1 || side == 0 && playerState[1][6] == 1) {
            currentY = 160 - currentY;
        }

        for (int zone = 0; zone < 3; ++zone) {
            // Each zone is [x0, y0, x1, y1] with inclusive bounds. The first match wins, and its
            // index is kept in difficulty.
            if (currentX >= kickoffPositions[zone][0] && currentX <= kickoffPositions[zone][2] && currentY >= kickoffPositions[zone][1] && currentY <= kickoffPositions[zone][3]) {
                difficulty = zone;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the controlled unit's (side-adjusted) y lies between 0 and 53.
     */
    private static boolean isOnLane() {
        int currentY = cursor3[1] >> 16;

        if (side == 1 && playerState[0][6] == 1 || side == 0 && playerState[1][6] == 1) {
            currentY = 160 - currentY;
        }

        // Inclusive range 0..53 after mirroring.
        return currentY < 0 || currentY > 53 ? false : true;
    }

    /* Fire a shot */
    private static void fireShot() {
        int type = 0;
        // Below 50 only ballX can receive. At 50 or more ballY is preferred and ballX is the
        // fallback. Unit index 0 never receives.
        if (bonusA < 50) {
            if (ballX != null) {
                if (ballX[13] != 0) {
                    type = 1;
                }
            }
        } else if (ballY != null && ballY[13] != 0) {
            type = 2;
        } else if (ballX != null && ballX[13] != 0) {
            type = 1;
        }

        switch (type) {
            case 0:
                bonusA = 0;
                break;

            case 1:
                aggressive = true;
                isCpuControl = true;

                cameraDist[28] = (ballX[13] << 1) | side;
                break;

            case 2:
                boosting = true;
                isTraining = true;

                cameraDist[28] = (ballY[13] << 1) | side;
                break;
        }

        // Inside zone 0 or 1 with canEvade set, the pass is cancelled and blockedA is set.
        if (canEvade && (difficulty == 0 || difficulty == 1)) {
            blockedA = true;
            aggressive = false;
            boosting = false;
        }
    }

    private static void tickMove() {
        --clockTick;
        handleInput();
    }

    private static void setDirection(int[] entity, int dir) {

        if (dir != 0) {
            // Ignore the same key while the previous turn is still running
            if (clockTick > 0 && goalCount == dir) {
                return;
            }

            // The direction tables are chosen by whether "phase is 2 or 4" equals mirrored. This
            // is the same test the long form uses in handleInput, written compactly.
            int tmp = ((phase == 2) || (phase == 4)) == mirrored ? dirTableFwd[dir] : dirTableRev[dir];

            // Rounds the 0..255 heading down to one of 8 directions after adding a quarter step.
            // For example, 24 becomes 1 and 23 becomes 0.
            int tmp2 = (entity[16] + 8) >> 5;
            int angle = tmp;

            int direction = angle - tmp2;
            // For these heading pairs the plain difference is replaced by a forced two-step turn,
            // so the unit turns one way round instead of taking the raw difference.
            if ((tmp == 1 && tmp2 == 7)
                    || (tmp == 0 && tmp2 == 6)
                    || (tmp == 6 && tmp2 == 3)
                    || (tmp == 0 && tmp2 == 5)
                    || (tmp == 2 && tmp2 == 7)
                    || (tmp == 4 && tmp2 == 1)) {
                direction = 2;
            } else if ((tmp == 7 && tmp2 == 1)
                    || (tmp == 6 && tmp2 == 0)
                    || (tmp == 0 && tmp2 == 3)
                    || (tmp == 2 && tmp2 == 5)
                    || (tmp == 4 && tmp2 == 7)
                    || (tmp == 6 && tmp2 == 1)) {
                direction = -2;
            }

            int dx = direction;
            if (dx < 0) {
                dx = -dx;
            }

            // Large turns are taken one step at a time
            if (dx == 2) {
                int direction2;
                if (direction > 0) {
                    direction2 = tmp2 + 1;
                } else {
                    direction2 = tmp2 - 1;
                }
                tmp = direction2 & 7;
                turnDelay = 3;
            } else {
                turnDelay = 5;
            }

            // For 3 ticks, a repeat of the same key is ignored by the check at the top. tickMove
            // lowers clockTick before input is read.
            clockTick = 3;
            goalCount = dir;

            dir = tmp << 5;

            if (entity[25] == 9) {
                // The angle difference is folded into 0..128, where 256 is a full turn. A value
                // above 110 means nearly a reversal, which makes the unit bounce.
                if ((direction = cursor3[19] - dir) < 0) {
                    direction = -direction;
                }
                if (direction > 128) {
                    direction = 256 - direction;
                }
                if (direction > 110) {
                    if (entity[25] != 32) {
                        bounceOffWalls(entity, side, 0, 0, 32);
                    }
                }

                cursor3[19] = dir;
            } else if (entity[25] == 13) {
                int[] tmp3 = units[side][cursor3[18] >> 1];

                if ((direction = entity[29] - dir) < 0) {
                    direction = -direction;
                }
                if (direction > 128) {
                    direction = 256 - direction;
                }
                // Within 16 (a sixteenth of a turn) of its own facing and with entity[30] below 7,
                // the unit may steer around the team mate tmp3. Otherwise it keeps heading
                // entity[29].
                if (direction < 16 && entity[30] < 7) {
                    if ((cursor3[10] & (16 * 8)) != 0 && tmp3[25] == 9 && tmp3[30] < entity[30]) {
                        int modifier = 1;
                        // The sign of the heading difference picks which side to pass on. A
                        // difference beyond half a turn means the short way round is the other
                        // side, so the sign is flipped.
                        if ((direction = entity[29] - tmp3[17]) > 0) {
                            modifier = 1;
                        } else {
                            modifier = -1;
                        }
                        if (direction < -128 || direction > 128) {
                            modifier *= -1;
                        }

                        if (modifier == -1) {
                            // sinTable at +64 is the cosine, a quarter turn later. The point is 16
                            // steps off tmp3's heading. The ">> 8" applies to the whole sum,
                            // because + binds tighter than >>.
                            dir = ResourceLoader.angleTo(
                                    tmp3[0] + ((sinTable[(tmp3[17] + 16) & 255] * 2) - entity[0]) >> 8,
                                    tmp3[1] + ((sinTable[(tmp3[17] + 16 + 64) & 255] * 2) - entity[1]) >> 8);
                        } else {
                            dir = ResourceLoader.angleTo(
                                    tmp3[0] + ((sinTable[(tmp3[17] - 16) & 255] * 2) - entity[0]) >> 8,
                                    tmp3[1] + ((sinTable[(tmp3[17] - 16 + 64) & 255] * 2) - entity[1]) >> 8);
                        }
                    } else {
                        dir = entity[29];
                    }
                }
                entity[16] = dir;
            } else if (entity[25] == 12) {
                entity[16] = dir;
            }
        }
    }

    private static boolean isThreatened() {
        int pad = 0;
        int side2 = 0;
        // side2 is 1 when playerState[0][0] is 0, and 0 otherwise. pad and side2 are later reused
        // for other values.
        if (playerState[0][0] == 0) {
            pad = 1;
        }
        side2 = pad;

        // With no cameraDist the unit is always treated as threatened.
        if (cameraDist == null) {
            return true;
        }

        pad = cameraDist[25];

        if (side == side2 && pad != 0) {
            return false;
        }

        if (alertFlag || (cameraDist[27] > 0 && cameraDist[25] != 32)) {
            return true;
        }

        int angle = ResourceLoader.angleTo(cursor3[3], cursor3[4]);

        side2 = cameraDist[30];
        // tt is the gap between the reversed heading and the angle to cursor3, folded to 0..128.
        // Below 64 means within a quarter turn.
        pad = (cameraDist[29] + 128) & 255; // +180 degrees
        int tt = pad - angle;
        if (tt < 0) {
            tt = -tt;
        }
        if (tt > 128) {
            tt = 256 - tt;
        }
        if (side2 < (25) && tt < 64) {
            return false;
        }

        if (ballSprite != null) {
            int heading = cameraDist[29] & 255;
            // The distance limit is 50 when facing toward the end given by ballSprite[20], and 30
            // otherwise.
            if (ballSprite[20] == 128 && (heading > 192 || heading < 64) || ballSprite[20] == 0 && heading <= 192 && heading >= 64) {
                if (side2 < 50) {
                    return false;
                }
            } else if (side2 < 30) {
                return false;
            }
        }

        return true;
    }
}
