import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean running;
    public static Thread gameThread;
    public static int tickCount;
    private static int[][] grid; // animation frame data
    private static byte[] byteBuffer2;

    private static int[][][] units;
    private static int[][][] entityParts;
    private static int[] posX, posY, destination, awayShots, cardFlags, awayFouls;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int side;

    private static int pendingMode;
    public static int gameMode;

    /**
     * Angles index 256 entries per turn. Adding 64 (a quarter turn) gives the second component.
     */
    private static int[] sinTable, cameraDist, boundary;
    private static byte[][][] gridCells;

    private static int turnFlags, bestScore;
    private static int flags;

    // ── Game logic helpers ──
    
    private static void applyAction(int[] unit, int team) {
        switch (unit[25]) {
            case 49:
                {
                    setPlayerState(unit, 45);
                    // posX is at >>10 scale. Adding 128 turns the angle half a turn from the
                    // cursor-to-posX[0] direction, and the random 0..31 adds up to an eighth of a
                    // turn of spread.
                    int angle = (ResourceLoader.angle(
                        (posX[0] << 10) - cursor3[0] >> 8,
                        (posY[0] << 10) - cursor3[1] >> 8)
                        + (128 + (ResourceLoader.nextRandom() & 31))) & 0xFF;
                    // The cursor starts one field unit (65536) above the unit's raised height.
                    cursor3[2] = unit[2] + (unit[12] << 8) + 65536;
                    cursor3[3] = sinTable[angle & 0xFF];
                    cursor3[4] = sinTable[(angle + 64) & 0xFF];
                    cursor3[5] = 358400;
                }
                break;

            case 50:
            case 51:
                {
                    int dx;
                    if (unit[25] == 50) {
                        // Targets x = 33 or 63 field units. y is 0 or 160 depending on the team's
                        // side.
                        dx = 2162688 - cursor3[0];
                    } else {
                        dx = 4128768 - cursor3[0];
                    }
                    int ang = ResourceLoader.angle(dx >> 8,
                        ((playerState[team][6] == 1 ? 160 : 0) << 16) - cursor3[1] >> 8);
                    cursor3[3] = sinTable[ang & 0xFF];
                    cursor3[4] = sinTable[(ang + 64) & 0xFF];
                    // The cursor is placed two radii of part 0 ahead along the new heading.
                    cursor3[0] = entityParts[team][0][0] + (sinTable[ang & 0xFF] * (entityParts[team][0][11] << 1) >> 8);
                    cursor3[1] = entityParts[team][0][1] + (sinTable[(ang + 64) & 0xFF] * (entityParts[team][0][11] << 1) >> 8);
                }
                break;

            case 39: case 41: case 43: case 45:
                {
                    // Each of 39, 41, 43 and 45 moves to the next state up (40, 42, 44, 46).
                    int dir = (unit[25] == 43 || unit[25] == 39) ? -1 : 1;
                    int newState = (unit[25] == 39 || unit[25] == 41)
                                 ? (dir < 0 ? 40 : 42)
                                 : (dir < 0 ? 44 : 46);
                    applyState(unit, team, 0, 0, newState);
                    setFlags(262144, -1);
                }
                break;

            case 52:
                applyState(unit, team, 0, 0, 53);
                break;

            case 54:
                setFlags(262144, -1);
                applyState(unit, team, 0, 0, 29);
                break;

            case 55:
                setFlags(262144, -1);
                applyState(unit, team, 0, 0, 29);
                break;

        }
    }

    // ── Entity movement & animation ──
    private static void moveEntity(int[] unit, int team) {
        int clk = unit[13];
        int dx, dy;
        if (flags == 64) {
            // Running state
            if (unit[6] < 255) unit[6] += unit[37];
            int bonus = unit[6] * unit[42] >> 8;
            int vx = unit[3] * bonus >> 8;
            int vy = unit[4] * bonus >> 8;
            if (unit[25] == 9) {
                vx = vx * 200 >> 8;
                vy = vy * 200 >> 8;
            } else {
                // The velocity factor depends on cursor distance. maxSpd reaches its cap of 128
                // from unit[30]=187 onward. f*f>>7 runs from 288 when the cursor is reached down
                // to 32 when it is far, so the scale is 288/256 at most and 32/256 at least.
                int maxSpd = unit[30] * 11 >> 4;
                if (maxSpd > 128) maxSpd = 128;
                int f = 320 - (128 + maxSpd);
                f = f * f >> 7;
                vx = vx * f >> 8;
                vy = vy * f >> 8;
            }
            dx = vx; dy = vy;
        } else if ((flags & 0x82000) != 0) {
            dx = unit[3] * 200 >> 8;
            dy = unit[4] * 200 >> 8;
        } else {
            dx = unit[3] * 128 >> 8;
            dy = unit[4] * 128 >> 8;
        }

        if (clk == 0) {
            // Free physics runs only while no flight path owns part 0 (flag 8388608).
            if ((entityParts[team][0][10] & 8388608) == 0) {
                unit[0] += dx; unit[1] += dy; unit[2] += unit[5];
                // Height is 16.16. Gravity is taken off only while airborne, and any dip below
                // ground is clamped to 0 and stops the motion.
                if (unit[2] > 0) unit[2] -= 751431;
                if (unit[2] < 0) { clearMotion(unit); unit[2] = 0; }
            }
            for (int k = 0; k < 2; k++) {
                int[] sp = entityParts[team][k];
                if ((sp[10] & 8388608) != 0) continue;
                sp[0] += sp[3]; sp[1] += sp[4]; sp[2] += sp[5];
                if (sp[2] > 0) sp[2] -= 30536;
                if (sp[2] < 0) { clearMotion(sp); sp[2] = 0; }
            }
        } else {
            unit[0] += dx; unit[1] += dy;
            // Here gravity is applied every tick, and landing zeroes only the vertical speed and
            // height.
            unit[2] += unit[5] - 96071;
            if (unit[2] < 0) { unit[5] = 0; unit[2] = 0; }
        }
    }

    private static void advanceAnimation(int[] unit) {
        // State 1 never advances. State 46 holds while the unit is not moving.
        if (unit[23] == 46 && unit[3] == 0 && unit[4] == 0) return;
        if (unit[23] == 1) return;
        unit[22]++;
        // If grid[state][3] is positive, it is a frame count. Otherwise the length is
        // grid[state][1] frames of grid[state][4] ticks. At the end the animation jumps to state
        // grid[state][7].
        if (grid[unit[23]][3] > 0) {
            if (unit[22] >= grid[unit[23]][3]) {
                unit[22] = 0;
                unit[23] = grid[unit[23]][7];
            }
        } else {
            int spd = grid[unit[23]][4];
            if (unit[22] / spd > grid[unit[23]][1]) {
                unit[22] = 0;
                unit[23] = grid[unit[23]][7];
            }
        }
    }

    // ── Update all entities for a frame ──
    private static void updateEntities() {
        // boundary keeps last frame's progress line before it is reset to 160 and rebuilt as a
        // minimum. Side 0 measures y from 0, and side 1 measures from 160.
        boundary[0] = playerState[0][7];
        boundary[1] = playerState[1][7];

        for (int t = 0; t < 2; t++) {
            playerState[t][7] = 160;
            for (int e = 0; e < 11; e++) {
                int[] unit = units[t][e];
                // In mode 2 only index 0 of team 1 is updated.
                if (gameMode == 2 && t == 1 && e > 0) continue;
                if (unit[51] == 2 && unit[25] != 80) continue;

                // Track progress
                if (e != 0) {
                    if (playerState[t][6] == 0 && (unit[1] >> 16) < playerState[t][7])
                        playerState[t][7] = unit[1] >> 16;
                    else if (playerState[t][6] == 1 && 160 - (unit[1] >> 16) < playerState[t][7])
                        playerState[t][7] = 160 - (unit[1] >> 16);
                }
                // Controlled unit: switch to state 13 unless in one of the excluded states
                if ((flags & 27) == 0 && unit == cameraDist && playerState[t][0] == 1) {
                    if (t != side || (cursor3[10] & 160) == 0) {
                        int bt = unit[25];
                        if (bt != 13 && bt != 14 && bt != 69 && bt != 71 && bt != 70
                            && bt != 77 && bt != 82 && bt != 83 && bt != 86 && bt != 10) {
                            applyState(unit, t, 0, 0, 13);
                        }
                    }
                }

                // Angle and distance to the cursor
                int atx = cursor3[0] - unit[0] >> 8;
                int aty = cursor3[1] - unit[1] >> 8;
                unit[29] = ResourceLoader.angle(atx, aty) & 0xFF;
                // Squaring offsets taken at >>8 scale and shifting by 16 lets the root come out in
                // whole field units, so unit[30] is the cursor distance in the same units as the
                // 96 by 160 bounds.
                unit[30] = ResourceLoader.sqrt(atx * atx + aty * aty >> 16);

                // Smooth angle interpolation
                if ((unit[16] & 0xFF) != (unit[17] & 0xFF) && unit[25] != 9 && unit[25] != 10) {
                    int diff = unit[16] - unit[17];
                    int step = (diff > 0) ? 1 : -1;
                    // A gap larger than half a turn is shorter the other way round, so the step
                    // flips. For example, unit[17]=250 and unit[16]=10 give diff -240 and step +1,
                    // so the heading moves forward through 0 instead of 240 back.
                    if (diff < -128 || diff > 128) step = -step;
                    int maxStep = unit[45];
                    if (unit[6] < 128) maxStep += 32;
                    int absDiff = diff < 0 ? -diff : diff;
                    // Angles use 256 steps per turn, so a gap over 128 is measured the short way.
                    if (absDiff > 128) absDiff = 255 - absDiff;
                    if (absDiff < maxStep) {
                        maxStep = absDiff;
                    } else if (absDiff > 50) {
                        unit[6] -= 12;
                        if (unit[6] < 64) unit[6] = 64;
                    }
                    unit[17] = (unit[17] + step * maxStep) & 0xFF;
                }

                // Movement
                moveEntity(unit, t);

                // Enforce bounds
                if (unit[25] != 3 && unit[25] != 11 && unit[25] != 12
                    && unit[25] != 86 && unit[25] != 23 && unit[25] != 29 && unit[25] != 30) {
                    if (unit[25] != 23 && unit[25] != 18) {
                        if (unit[0] < 0) unit[0] = 0;
                        // 6291456 and 10485760 are 96<<16 and 160<<16, the field limits in 16.16.
                        if (unit[0] > 6291456) unit[0] = 6291456;
                        if (unit[1] < 0) unit[1] = 0;
                        if (unit[1] > 10485760) unit[1] = 10485760;
                    }
                    if ((unit[10] & 2048) == 0) registerInGrid(unit, e << 1 | t);
                    if (e == 0 && unit[25] != 39 && unit[25] != 40 && unit[25] != 41
                        && unit[25] != 42 && unit[25] != 43 && unit[25] != 44 && unit[25] != 45
                        && unit[25] != 46 && unit[25] != 56 && unit[25] != 57 && unit[25] != 58
                        && unit[25] != 59 && unit[25] != 29 && unit[25] != 30) {
                        // Index 0 carries both parts along with it, and part 0 is lifted by
                        // unit[12].
                        copyRange(unit, entityParts[t][0], 0, 3);
                        entityParts[t][0][2] += unit[12] << 8;
                        copyRange(unit, entityParts[t][1], 0, 3);
                        registerInGrid(entityParts[t][0], (1 << 5) | 30 | t);
                    }
                }
                boolean stepped = stepUnit(unit, t);
                if ((unit[10] & 1024) != 0 && !stepped && e != 0) {
                    moveUnit(unit, t);
                }
                // Bit 1024 lasts one frame. It is cleared after stepUnit and moveUnit have read
                // it, so it must be set again each frame to have an effect.
                unit[10] &= ~1024;
                entityParts[t][0][10] &= ~1024;
                entityParts[t][1][10] &= ~1024;
                advanceAnimation(unit);
            }
        }
    }

    // ── Flight path setup ──
    private static void setRenderPoints(int[] unit, int[] src, int[] tgt, int mode) {
        // A cursor3[4] of zero or below is replaced by 1 so the division is defined.
        int interp = (256 - (cursor3[3] + cursor3[4])) / (cursor3[4] > 0 ? cursor3[4] : 1);
        if (mode == 1) {
            int tdx = posX[3] << 10, tdy = posY[3] << 10, tdz = destination[3] << 10;
            awayShots[0] = unit[0] >> 10; cardFlags[0] = unit[1] >> 10; awayFouls[0] = 0;
            awayShots[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            cardFlags[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            awayFouls[1] = tdz + 44800 >> 10;
            // The two middle control points are the same midpoint. Modes 1 and 3 raise it by 44800
            // over the target height, and mode 2 does not.
            awayShots[2] = awayShots[1]; cardFlags[2] = cardFlags[1]; awayFouls[2] = awayFouls[1];
            awayShots[3] = tdx >> 10; cardFlags[3] = tdy >> 10; awayFouls[3] = tdz >> 10;
            unit[3] = 0; src[3] = 0; tgt[3] = 0;
            if (interp < 1) interp = 1;
            int step = 256 / interp;
            // Any leftover fraction becomes the starting progress so that whole steps land on or
            // past 256. For example, interp 3 gives step 85 and a start of 2, so progress goes 2,
            // 87, 172, and the next step ends the flight.
            if (step * interp < 256) src[3] = 257 - step * interp;
            // While flag 8388608 is set, moveEntity skips ordinary physics for this part and
            // stepRender drives it. stepRender clears the flag.
            src[4] = step; src[10] |= 8388608;
        }
        if (mode == 2) {
            int tdx = posX[3] << 10, tdy = posY[3] << 10, tdz = destination[3] << 10;
            awayShots[0] = unit[0] >> 10; cardFlags[0] = unit[1] >> 10; awayFouls[0] = 0;
            awayShots[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            cardFlags[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            awayFouls[1] = tdz >> 10;
            awayShots[2] = awayShots[1]; cardFlags[2] = cardFlags[1]; awayFouls[2] = awayFouls[1];
            awayShots[3] = tdx >> 10; cardFlags[3] = tdy >> 10; awayFouls[3] = tdz >> 10;
            unit[3] = 0; src[3] = 0; tgt[3] = 0;
            if (interp < 1) interp = 1;
            int step = 256 / interp;
            if (step * interp < 256) src[3] = 257 - step * interp;
            src[4] = step; src[10] |= 8388608;
        }
        if (mode == 3) {
            int tdx = posX[3] << 10, tdy = posY[3] << 10;
            int dxA = tdx - unit[0] >> 8, dyA = tdy - unit[1] >> 8;
            // 4194304 is 2048 squared at >>8 scale, which is 8 field units. A farther target is
            // pulled to a point 8 table steps along the same angle.
            if (dxA * dxA + dyA * dyA > 4194304) {
                int a = ResourceLoader.angle(dxA, dyA);
                tdx = unit[0] + sinTable[a & 0xFF] * 8;
                tdy = unit[1] + sinTable[(a + 64) & 0xFF] * 8;
            }
            int tdz = destination[3] << 10;
            if (tdz > 358400) tdz = 358400;
            awayShots[0] = unit[0] >> 10; cardFlags[0] = unit[1] >> 10; awayFouls[0] = 0;
            awayShots[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            cardFlags[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            awayFouls[1] = tdz + 44800 >> 10;
            awayShots[2] = awayShots[1]; cardFlags[2] = cardFlags[1]; awayFouls[2] = awayFouls[1];
            awayShots[3] = tdx >> 10; cardFlags[3] = tdy >> 10; awayFouls[3] = tdz >> 10;
            unit[3] = 0; src[3] = 0; tgt[3] = 0;
            if (interp < 1) interp = 1;
            // Adding 5 to interp makes this mode's flight take more frames.
            interp += 5;
            int step = 256 / interp;
            if (step * interp < 256) src[3] = 257 - step * interp;
            src[4] = step; src[10] |= 8388608;
        }
    }

    private static boolean stepRender(int[] r) {
        // On the last step the curve is sampled at 256-step and at 256. The difference becomes the
        // velocity in r[3..5], so free motion carries on at the final segment's speed. Index 3 is
        // progress during the flight and x velocity afterwards.
        if (r[3] + r[4] >= 256) {
            r[3] = 256 - r[4];
            cubicBlend(r, awayShots, cardFlags, awayFouls);
            int ex = r[0], ey = r[1], ez = r[2];
            r[3] = 256;
            cubicBlend(r, awayShots, cardFlags, awayFouls);
            r[3] = r[0] - ex; r[4] = r[1] - ey; r[5] = r[2] - ez;
            r[10] &= ~8388608;
            return true;
        }
        r[3] += r[4];
        cubicBlend(r, awayShots, cardFlags, awayFouls);
        return false;
    }

    // ── Player AI functions ──
    private static void computeTarget(int team, int[] unit, int[] target) {
        int btx = 3145728;
        int bty = (playerState[team][6] == 0) ? 0 : 10485760;
        // The divisor is at least 1 and at most unit[30], so the offset from the base point
        // shrinks as unit[49] grows.
        int div = (unit[49] < 1) ? 1 : unit[49];
        if (div > unit[30]) div = unit[30];
        int tx = (target[0] - btx) / div;
        int ty = (target[1] - bty) / div;
        unit[18] = btx + tx;
        unit[19] = bty + ty;
    }

    private static void computeChaseTarget(int team, int[] unit, int[] target) {
        int btx = 3145728 + (unit[0] - 3145728 >> 1);
        int bty = (playerState[team][6] == 0) ? 0 : 10485760;
        int dy = unit[1] - target[1];
        if (playerState[team][6] == 0) dy = -dy;

        int dirAngle = ResourceLoader.angle(unit[3], unit[4]);
        // Facing more than a quarter turn (64) away from the direction of motion selects state 0.
        if (angleDiff(dirAngle, unit[17]) > 64) {
            setPlayerState(unit, 0);
        } else {
            setPlayerState(unit, 28);
        }

        int angle;
        int range;
        if (dy > 0) {
            unit[6] = 200;
            int dx = btx - (target[0] + target[3] * 5) >> 8;
            dy = bty - (target[1] + target[4] * 5) >> 8;
            int dist = ResourceLoader.sqrt(dx * dx + dy * dy >> 16);
            angle = ResourceLoader.angle(dx, dy);
            if (unit[49] > dist) unit[49] = dist;
            range = (unit[49] < 1) ? 1 : unit[49];
        } else {
            unit[6] = 290;
            range = unit[49];
            unit[50] = 10;
            if (range < 1) range = 1;
            int flankOff;
            if (target[0] < 3145728) {
                flankOff = btx - (target[0] + (range << 15)) >> 8;
            } else {
                flankOff = btx - (target[0] - (range << 15)) >> 8;
            }
            angle = ResourceLoader.angle(flankOff, target[1] >> 8);
        }
        unit[18] = target[0] + sinTable[angle & 0xFF] * range;
        unit[19] = target[1] + sinTable[(angle + 64) & 0xFF] * range;
    }

    private static void computeAimPoint(int team, int[] unit) {
        // The base x tracks the cursor at about 29/256 of its x, offset by 2654208. At the centre
        // (48<<16) that gives 3010560.
        int btx = ((cursor3[0] >> 8) * 29) + 2654208;
        int bty = (playerState[team][6] == 0) ? 0 : 10485760;
        int ang, dist;
        if (gameMode == 3 && ((flags & 117440512) != 0
            || ((flags & 402653184) != 0 && pendingMode == 67108864))) {
            ang = 0; dist = 0;
            bty = ((turnFlags & 1) == (team ^ 1)) ? 10485760 : 5242880;
            btx = 3145728;
        } else {
            int dx = cursor3[0] - btx >> 8;
            int dy = cursor3[1] - bty >> 8;
            ang = ResourceLoader.angle(dx, dy);
            dist = ((cursor3[1] - bty) >> 8) * 35;
            if (dist < 0) dist = -dist;
        }
        // The sine is shifted down before multiplying by dist.
        int tx = (sinTable[ang & 0xFF] >> 8) * dist >> 8;
        int ty = (sinTable[(ang + 64) & 0xFF] >> 8) * dist >> 8;
        unit[18] = btx + tx;
        unit[19] = bty + ty;
    }

    // ── Player state update ──
    private static void updateVision(int team, int[] unit3) {
        if (unit3[25] == 26 && (flags & 117440512) == 0) {
            int totalPlayers = 1;
            for (int k = 1; k < menuItems3[playerState[team][1]][1]; k++) {
                if (cursor3[0] - 3145728 > -1900544 && cursor3[0] - 3145728 < 7602176) {
                    int dy = cursor3[1] - units[team][k][1];
                    if (playerState[team][6] == 1) dy = -dy;
                    if (dy > 0) totalPlayers = 0;
                }
            }

            int inBounds = 0;
            int dxAbs = cursor3[0] - 3145728;
            int dyAbs = cursor3[1];
            if (dxAbs > -1900544 && dxAbs < 1900544
                && ((dyAbs > 0 && dyAbs < 1769472) || (dyAbs > 8716288 && dyAbs < 10485760))) {
                inBounds = 1;
            }

            if (totalPlayers != 0 && inBounds != 0 && unit3[30] < 27
                && units[cursor3[18] & 1][cursor3[18] >> 1][25] == 9 && flags == 64) {
                applyState(unit3, team, 0, 0, 27);
            }
        }

        // The result goes unused. This call is made for bestScore, which the next test reads, so
        // the order matters.
        findNearestEntity(cursor3, team ^ 1, 0);
        if (unit3[25] == 26 && bestScore > unit3[30] << 16
            && cursor3[2] < 313344 && flags == 64 && gameMode != 3 && cursor3[10] == 0) {
            applyState(unit3, team, cursor3[0], cursor3[1], 84);
        }
    }

    // ── Find nearest entity (for various purposes) ──
    private static int[] findNearestEntity(int[] unit, int team, int excludeFlag) {
        int minDist = 1073741824;
        int[] best = null;
        for (int i = 1; i < 11; i++) {
            // Index 0 is never a candidate, nor is the probe itself, anything with [51] of 2 or
            // more, or anything flagged 16777216.
            if (units[team][i] == unit || units[team][i][51] >= 2) continue;
            if ((units[team][i][10] & 16777216) != 0) continue;
            int dx, dy;
            // Bit 0 of excludeFlag compares against target points [18],[19] instead of positions.
            if ((excludeFlag & 1) == 0) {
                dx = unit[0] - units[team][i][0] >> 8;
                dy = unit[1] - units[team][i][1] >> 8;
            } else {
                dx = unit[0] - units[team][i][18] >> 8;
                dy = unit[1] - units[team][i][19] >> 8;
            }
            int d = dx * dx + dy * dy;
            if (d < minDist) {
                minDist = d;
                best = units[team][i];
            }
        }
        // If nothing qualifies, bestScore keeps the sentinel 1073741824 and null is returned.
        bestScore = minDist;
        return best;
    }

    // ── Grid cell registration ──
    private static void registerInGrid(int[] unit, int tag) {
        // A tag packs unit index and team as e<<1|t, the encoding read back through cursor3[18].
        // Part 0 uses 62|t so it never matches a unit tag.
        byte tagByte = (byte) tag;
        // Cells are 8 field units wide (shift 19 = 16.16 plus 3), which gives 12 columns by 20
        // rows. Edge cells are added only where the radius unit[11] crosses into a different cell
        // than the centre.
        int top = unit[1] + (unit[11] << 8) >> 19;
        if (top < 0) top = 0; if (top > 19) top = 19;
        int bot = unit[1] - (unit[11] << 8) >> 19;
        if (bot < 0) bot = 0; if (bot > 19) bot = 19;
        int left = unit[0] - (unit[11] << 8) >> 19;
        if (left < 0) left = 0; if (left > 11) left = 11;
        int right = unit[0] + (unit[11] << 8) >> 19;
        if (right < 0) right = 0; if (right > 11) right = 11;
        int cx = unit[0] >> 19;
        if (cx < 0) cx = 0; if (cx > 11) cx = 11;
        int cy = unit[1] >> 19;
        if (cy < 0) cy = 0; if (cy > 19) cy = 19;

        if (cy != top) {
            // Byte 0 of a cell is its count and slots 1 to 9 hold tags. Once a cell is full,
            // further tags are dropped silently.
            if (gridCells[cx][top][0] < 9) gridCells[cx][top][++gridCells[cx][top][0]] = tagByte;
        }
        if (cy != bot) {
            if (gridCells[cx][bot][0] < 9) gridCells[cx][bot][++gridCells[cx][bot][0]] = tagByte;
        }
        if (cx != left) {
            if (gridCells[left][cy][0] < 9) gridCells[left][cy][++gridCells[left][cy][0]] = tagByte;
        }
        if (cx != right) {
            if (gridCells[right][cy][0] < 9) gridCells[right][cy][++gridCells[right][cy][0]] = tagByte;
        }
        // Diagonal cells are added only when the body spans both axes, so no cell gets the same
        // tag twice.
        if (cy != top && cx != left) {
            if (gridCells[left][top][0] < 9) gridCells[left][top][++gridCells[left][top][0]] = tagByte;
        }
        if (cy != bot && cx != left) {
            if (gridCells[left][bot][0] < 9) gridCells[left][bot][++gridCells[left][bot][0]] = tagByte;
        }
        if (cy != top && cx != right) {
            if (gridCells[right][top][0] < 9) gridCells[right][top][++gridCells[right][top][0]] = tagByte;
        }
        if (cy != bot && cx != right) {
            if (gridCells[right][bot][0] < 9) gridCells[right][bot][++gridCells[right][bot][0]] = tagByte;
        }
        if (gridCells[cx][cy][0] < 9) {
            gridCells[cx][cy][++gridCells[cx][cy][0]] = tagByte;
        }
    }

}
