import javax.microedition.lcdui.Canvas;

/**
 * All positions are 16.16 fixed point. The pitch runs 0..0x600000 in x and 0..0xA00000 in y, which
 * is 96 by 160 whole units. Angles are 0..255 indices into sinTable, and adding 64 gives the
 * quarter-turn component.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static boolean active;
    private static int[][] grid;
    private static int[][][] units;
    private static int cursorX;
    private static int cursorY;
    private static int[] angleTable;
    private static int animTick;
    private static int[] posX;
    private static int[] posY;
    private static int[] destination;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int side;
    private static int pendingMode;
    public static int gameMode;
    private static int delay;
    private static int countdown;
    private static int savedX;
    private static int rightBound;
    private static int lastTick;
    private static int[] sinTable;
    private static int[] cameraDist;
    private static int[] ballSprite;
    private static int[] selectedSprite;
    private static int[] passerSprite;
    private static int[] receiverSprite;
    private static int[] chaserSprite;
    private static int[] markerSprite;
    private static int[][] order;
    private static int[] zoneDepth;
    private static boolean canEvade;
    private static boolean autoSelect;
    private static int flags;

    /**
     * Lines up opponent sprites across the ball-to-goal direction, starting 15 steps from the
     * ball. How many sprites are used is the average zone depth at the two ends of the line.
     */
    private static void placeSprites()
    {
        int opponent = side ^ 1;
        int team = side;
        int[] end = new int[13];
        int[] base = new int[13];
        base[0] = cursor3[0];
        base[1] = cursor3[1];
        // 3145728 is x = 48 units, the centre line, so dir points the line away from the ball's
        // half.
        int dir = cursor3[0] < 3145728 ? -1 : 1;
        // The aim x is 7.5 units (491520) off centre, on the ball's side.
        int aimX = dir * 491520 + 3145728;
        int aimY;
        if (team == 0 && playerState[0][6] == 1 || team == 1 && playerState[1][6] == 1)
            aimY = 0;
        else
            aimY = 10485760;
        int angle = GameMath.angle(aimX - cursor3[0] >> 8, aimY - cursor3[1] >> 8);
        base[0] += sinTable[angle & 255] * 15;
        base[1] += sinTable[angle + 64 & 255] * 15;
        int depth = zoneDepth[zoneIndex(base)];
        // Line the sprites up across the direction towards the goal.
        int across;
        if (team == 0 && playerState[0][6] == 1 || team == 1 && playerState[1][6] == 1)
            across = angle + 64 & 255;
        else
            across = angle - 64 & 255;
        // end is the far end of the line as it would be with depth sprites. The spacing matches
        // the loop below, with k = depth - 1.
        end[0] = base[0] + dir * (sinTable[across] * ((depth - 1) * 3 - 1) >> 1);
        end[1] = base[1] + dir * (sinTable[across + 64 & 255] * ((depth - 1) * 3 - 1) >> 1);
        int count = depth + zoneDepth[zoneIndex(end)] >> 1;
        for (int k = 0; k < count; k++)
        {
            int[] spr = units[opponent][order[opponent][k]];
            // The offset is (k*3 - 2)/2 steps: k = 0, 1, 2, 3 gives -1, 0.5, 2 and 3.5 steps.
            int x = base[0] + dir * (sinTable[across] * (k * 3 - 2) >> 1);
            int y = base[1] + dir * (sinTable[across + 64 & 255] * (k * 3 - 2) >> 1);
            // In mode 4 the sprite is placed at once and its home is moved there too. Other modes
            // steer it there through state 20.
            if (gameMode == 4)
            {
                spr[14] = spr[0] = x;
                spr[15] = spr[1] = y;
                spr[3] = 0;
                spr[4] = 0;
                spr[25] = 21;
            }
            else
                applyState(spr, opponent, x, y, 20);
        }
    }

    /**
     * Builds each team's list of sprite indices 1..10: sprite 1 first, then source, source + 1 and
     * last, then the rest of that range, then those before it, then those after. Sprite 0 never
     * appears. Each index occurs once only if 2 <= source and source + 1 < last <= 10.
     */
    private static void initSpriteOrder()
    {
        for (int i = 0; i < 2; i++)
        {
            int offset = 0;
            int source = formations[
                playerState[i][1]][1];
            int last = source + formations[
                playerState[i][1]][2];

            order[i][offset++] = 1;
            order[i][offset++] = source;
            order[i][offset++] = source + 1;
            order[i][offset++] = last;

            for (int j = source + 2; j < last; j++)
                order[i][offset++] = j;
            for (int j = 2; j < source; j++)
                order[i][offset++] = j;
            for (int j = last + 1; j < 11; j++)
                order[i][offset++] = j;
        }
    }

    /**
     * Adjusts targets after setupLayout according to the bits in flags.
     */
    private static void applyConstraints()
    {
        if ((flags & 117440512) != 0) // 0x7000000
        {
            for (int i = 0; i < 2; i++)
            {
                for (int k = 0; k < 11; k++)
                {
                    int[] spr = units[i][k];
                    // With the ball in the top half (y < 80 units), targets are kept at least 29
                    // units down. Otherwise they are kept at most 131 units down.
                    if (cursor3[1] < 5242880) // 0x500000
                    {
                        if (spr[19] < 1900544) // 0x1D0000
                            spr[19] = 1900544;
                    }
                    else if (spr[19] > 8585216) // 0x830000
                        spr[19] = 8585216;
                }
            }

        }
        // Keeps targets out of a 16-unit circle round the centre spot (48, 80).
        if ((flags & 27) != 0)
            pullSprites(3145728, 5242880, 16);
        // Keeps targets out of a 15-unit circle round the ball.
        if ((flags & 229376) != 0)
            pullSprites(cursor3[0], cursor3[1], 15);
    }

    // Pushes every target point inside the circle out to its edge.
    private static void pullSprites(int x0, int y0, int r)
    {
        for (int i = 0; i < 2; i++)
        {
            for (int k = 0; k < 11; k++)
            {
                int[] spr = units[i][k];
                int x = x0 - spr[18] >> 8; // TARGET X
                int y = y0 - spr[19] >> 8; // TARGET Y

                // Offsets are in 8.8 after the >> 8, so the limit is (r << 8) squared. For r = 16
                // that is 4096 * 4096 = 16777216.
                if (x * x + y * y < r * 65536 * r)
                {
                    int a = GameMath.angle(x, y);
                    spr[18] = x0 + (r * sinTable[a + 128 & 255]); // TARGET X
                    spr[19] = y0 + (r * sinTable[a + 192 & 255]); // TARGET Y
                }
            }
        }
    }

    /**
     * Gives a number of sprites per team a spot on a grid near the ball's end, then sends them
     * there with state 73.
     */
    private static void placeTargets()
    {
        int[] target = {0, 0};
        int[][] markCounts = {{0, 3}, {1, 2}, {2, 3}, {3, 4}, {4, 3}, {5, 4}, {6, 3}, {7, 4}, {8, 2}, {9, 2}};

        for (int side = 0; side < 2; side++)
        {
            // playerState[side][1] must be 0..9. A value of 1 or 2 in playerState[side][2] lowers
            // or raises the count by one.
            target[side] = 
                markCounts[
                    playerState[side][1]][1
                ];
            if (playerState[side][2] == 1)
                target[side]--;
            else if (playerState[side][2] == 2)
                target[side]++;
        }

        // -1 marks a free cell. All 50 must start free.
        byte[] altTarget = new byte[50];
        altTarget[0] = -1;
        altTarget[1] = -1;
        altTarget[2] = -1;
        altTarget[3] = -1;
        altTarget[4] = -1;
        altTarget[5] = -1;
        altTarget[6] = -1;
        altTarget[7] = -1;
        altTarget[8] = -1;
        altTarget[9] = -1;
        altTarget[10] = -1;
        altTarget[11] = -1;
        altTarget[12] = -1;
        altTarget[13] = -1;
        altTarget[14] = -1;
        altTarget[15] = -1;
        altTarget[16] = -1;
        altTarget[17] = -1;
        altTarget[18] = -1;
        altTarget[19] = -1;
        altTarget[20] = -1;
        altTarget[21] = -1;
        altTarget[22] = -1;
        altTarget[23] = -1;
        altTarget[24] = -1;
        altTarget[25] = -1;
        altTarget[26] = -1;
        altTarget[27] = -1;
        altTarget[28] = -1;
        altTarget[29] = -1;
        altTarget[30] = -1;
        altTarget[31] = -1;
        altTarget[32] = -1;
        altTarget[33] = -1;
        altTarget[34] = -1;
        altTarget[35] = -1;
        altTarget[36] = -1;
        altTarget[37] = -1;
        altTarget[38] = -1;
        altTarget[39] = -1;
        altTarget[40] = -1;
        altTarget[41] = -1;
        altTarget[42] = -1;
        altTarget[43] = -1;
        altTarget[44] = -1;
        altTarget[45] = -1;
        altTarget[46] = -1;
        altTarget[47] = -1;
        altTarget[48] = -1;
        altTarget[49] = -1;

        for (int side = 0; side < 2; side++)
        {
            int i = 10;
            int j = 0;
            while (j < target[side])
            {
                int cell;

                // A product of two 0..7 values lies in 0..49, so it always indexes the 50 cells.
                do { cell = (GameMath.random() & 7) * (GameMath.random() & 7); }
                while (altTarget[cell] != -1);

                int tmp = 0;
                while (true)
                {
                    int roll;
                    // Walks down from sprite 10, skipping sprites in the listed states. A sprite
                    // already in 73 counts towards the target without taking the cell.
                    if ((roll = units[side][i][25]) == 73)
                        tmp = 1;
                    else if (roll != 12 && roll != 11 && roll != 18
                        && roll != 22 && roll != 73 && roll != 21 && roll != 20)
                    {
                        tmp = 1;
                        altTarget[cell] = (byte)(i << 1 | side);
                    }
                    else
                        i--;
                    // Stops at sprite 0, so sprite 0 is never marked.
                    if (tmp != 0 || i <= 0)
                        break;
                }
                i--;
                j++;
            }
        }

        // Cells form a 7-wide grid; each marked cell holds (sprite index << 1 | team).
        for (int i = 0; i <= 49; i++)
        {
            if (altTarget[i] != -1)
            {
                int team;
                int[] spr = units[
                    team = altTarget[i] & 1][
                        altTarget[i] >> 1];

                // Columns step by 1459 << 8 (about 5.7 units) from x = 28 units, and rows step by
                // 658 << 8 (about 2.6 units) from y = 4 units. Cell 9 gives column 2, row 1: x =
                // 2582016, y = 430592.
                int x = 1835008 + (i % 7 * 1459 << 8);
                int y = 262144 + (i / 7 * 658 << 8);
                // With the ball in the lower half the grid is mirrored to the bottom end.
                if (cursor3[1] > 5242880) // 0x500000
                    y = 10485760 - y; // 0xA00000
                
                applyState(spr, team, x, y, 73);
            }
        }
    }

    /**
     * Sprite 0 is left where it is.
     */
    private static void restoreHomePositions()
    {
        for (int i = 0; i < 2; i++)
        {
            for (int k = 1; k < 11; k++)
            {
                int[] spr = units[i][k];
                spr[0] = spr[14]; // HOME X
                spr[1] = spr[15]; // HOME Y
                // For example, spr[43] = 1 gives 24.
                spr[27] = (4 - spr[43]) * 8;
            }
        }
    }

    /**
     * Sets each team's targets from its formation row. Entry 0 is the number of lines and entries
     * 1.. are the sprites per line. The counts must add up to at most 10, since slots 1..10 are
     * filled in order.
     */
    private static void setupLayout()
    {
        int[] aint = {0x28, 0x3c, 0x46};

        for (int i = 0; i < 2; i++)
        {
            int v = 1;
            int lim = formations[playerState[i][1]][0];

            for (int j = 1; j < lim + 1; j++)
            {
                int qt = formations[playerState[i][1]][j];

                for (int k = 0; k < qt; k++)
                {
                    // Spreads qt sprites evenly over the 96-unit width using integer division. qt
                    // = 4 gives 12, 36, 60 and 84.
                    int x = 0x60 / qt * k + 0x60 / (qt << 1);
                    // Pulls the line to 3/4 of its width about x = 48, so 12 becomes 27.
                    if (i != playerState[i][5])
                        x = ((x - 0x30) * 3 >> 2) + 0x30;

                    int y;
                    if (j == 4)
                        y = aint[2];
                    else
                        y = aint[j - 1];
                    // Mirrors the layout for a team playing the other way.
                    if (playerState[i][6] == 1)
                        y = 0xa0 - y;

                    // Keeps y in 0..159, so y << 16 stays below 0xA00000.
                    if (y < 0) 
                        y = 0;
                    if (y > 0x9f)
                        y = 0x9f;
                    
                    units[i][v][18] = x << 16; // TARGET X
                    units[i][v][19] = y << 16; // TARGET Y
                    v++;
                }
            }
            // Sprite 0 is centred on x and stands 2 units from its own end line, or mirrored.
            units[i][0][18] = 3145728; // 0x300000, TARGET X
            
            if (gameMode != 3)
            {
                units[i][0][19] = 131072; // 0x20000, TARGET Y
                if (playerState[i][6] == 1)
                    units[i][0][19] = 10485760 - units[i][0][19]; // 0xA00000
            }
            else
            {
                units[i][0][19] = 5242880; // 0x500000, TARGET Y
                // In mode 3 the opponent of side stands at 158 units, and the other team at
                // halfway.
                if (i == (side ^ 1))
                    units[i][0][19] = 10354688;

            }

        }
        applyConstraints();
    }

    /**
     * Moves sprites at once. States 0, 76 and 26 go to their target, state 86 goes just outside a
     * side line, and all others go home.
     */
    private static void resetPositions()
    {
        countdown = 2;
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 11; j++)
            {
                int[] spr = units[i][j];
                
                if (spr[25] == 0 || spr[25] == 76 || spr[25] == 26)
                {
                    spr[0] = spr[18]; // TARGET X
                    spr[1] = spr[19]; // TARGET Y
                }
                else if (spr[25] == 86)
                {
                    // 4 units off the pitch on the nearer side: -4 or 100 units. y is kept.
                    if (spr[0] < 3145728) // 0x300000
                        spr[0] = -262144;
                    else
                        spr[0] = 6291456 + 262144; // 0x640000
                }
                else
                {
                    spr[0] = spr[14]; // HOME X
                    spr[1] = spr[15]; // HOME Y
                }
            }
    }

    /**
     * cursor3 holds position [0..2], velocity [3..5], flag bits [10] and the holder [18] (team in
     * bit 0). Segment codes: 1 and 2 are the left and right side lines, 8 and 4 are wide of the
     * top and bottom ends, and 32 and 16 are goals at the top and bottom.
     */
    private static void updateBall()
    {
        int cx, cy, cz;
        int cx0, cz0;
        int bounce, clamp;

        bounce = 0;
        clamp = 0;
        // cx, cy and cz are the clamped previous position used for line crossings. cx0 and cz0
        // keep the raw values for bounceOffWalls.
        cx = cx0 = cursor3[0]; // BALL X
        cy = cursor3[1]; // BALL Y
        cz = cz0 = cursor3[2]; // BALL Z
        if (cx < 0)
            cx = 0;
        if (cy < 0)
            cy = 0;
        if (cz < 0)
            cz = 0;
        if (cx > 6291455)
            cx = 6291455; // 0x5FFFFF
        if (cy > 10485759)
            cy = 10485759; // 0x9FFFFF
        if ((cursor3[10] & 32) != 0 && (cursor3[10] & 1024) == 0
            || (cursor3[10] & 64) != 0) // 0x20, 0x400, 0x40
        {
            // Ball follows a curve; [3] is the progress along it, [4] its step.
            if (cursor3[3] + cursor3[4] >= 256)
            {
                // Ends the curve exactly at its end point, then carries on with the last per-frame
                // step as velocity, so the speed does not jump.
                cursor3[3] = 256;
                cubicBlend(cursor3, posX, posY, destination);
                cursor3[3] = savedX;
                cursor3[4] = rightBound;
                cursor3[5] = lastTick;
                // Clears 0x20 and 0x40, returning the ball to ballistic motion.
                cursor3[10] = cursor3[10] & -97; // 0x20, 0x40
                if (cursor3[2] < 0)
                {
                    cursor3[2] = 0;
                    cursor3[5] = -cursor3[5];
                    cursor3[3] = cursor3[3] * 180 >> 8; // VELOCITY X
                    cursor3[4] = cursor3[4] * 180 >> 8; // VELOCITY Y
                    cursor3[5] = cursor3[5] * 180 >> 8; // VELOCITY Z
                }
            }
            else
            {
                cursor3[3] += cursor3[4];
                cubicBlend(cursor3, posX, posY, destination);
                // Keeps this frame's displacement for the hand-over above and in bounceOffWalls.
                savedX = cursor3[0] - cx;
                rightBound = cursor3[1] - cy;
                lastTick = cursor3[2] - cz;
            }
        }
        else
        {
            int vx0 = cursor3[3];
            int vy0 = cursor3[4];
            // Gravity only acts in the air, so a rolling ball keeps z = 0.
            if (cursor3[2] > 0)
                cursor3[5] -= 30536; // gravity
            
            int vz0 = cursor3[5];
            cursor3[0] += vx0; // BALL X
            cursor3[1] += vy0; // BALL Y
            cursor3[2] += vz0; // BALL Z
            if (cursor3[2] < 0)
            {
                cursor3[2] = 0;
                // 91608 is three gravity steps. Slower landings stop the vertical motion instead
                // of bouncing forever.
                if (vz0 > -91608 && vz0 < 91608)
                    cursor3[5] = 0; // VELOCITY Z
                else
                {
                    cursor3[5] = -cursor3[5];
                    cursor3[3] = cursor3[3] * 180 >> 8; // VELOCITY X
                    cursor3[4] = cursor3[4] * 180 >> 8; // VELOCITY Y
                    cursor3[5] = cursor3[5] * 180 >> 8; // VELOCITY Z
                }
            }
            // Rolling friction of 57/64 per frame: 64000 becomes 57000.
            if (cursor3[2] == 0)
            {
                cursor3[3] = cursor3[3] * 57 >> 6; // VELOCITY X
                cursor3[4] = cursor3[4] * 57 >> 6; // VELOCITY Y
            }
        }
        int cx1 = cursor3[0]; // BALL X
        int cy1 = cursor3[1]; // BALL Y
        int cz1 = cursor3[2]; // BALL Z

        canEvade = isInZone();
        autoSelect = isOnLane();
        int segment = 0;

        if ((cursor3[10] & 256) == 0)
        {
            bounce = 1;
            if (flags == 64)
            {
                if (cx >= 0 && cx1 < 0)
                    segment = 1;
                // Ball crossed the top end line
                if (cy >= 0 && cy1 < 0)
                {
                    // x where the ball crossed the line, by linear interpolation. It falls back to
                    // cx when the y step is not positive, which also avoids dividing by zero. The
                    // posts span 40.5..40.75 and 55.25..55.5 units, and the bar is 716800 high.
                    int cx2 = cx + ((0 - cy >> 8) * (cy1 - cy >> 8 > 0 ? (cx1 - cx) / (cy1 - cy >> 8) : 0));
                    
                    // Hit a post: bounce back into play

                    if (cx2 > 2654208 && cx2 < 2670848 ||
                        cx2 > 3620608 && cx2 < 3637248 && cursor3[2] < 716800)
                    {
                        cursor3[1] = 0; // BALL Y
                        cursor3[0] = cx2; // BALL X
                        cursor3[4] = -cursor3[4]; // VELOCITY Y
                        if (gameMode == 3)
                            segment = 4;
                    }
                    // Between the posts and under the bar: into the net
                    else if (cx2 > 2654208 && cx2 < 3637248 && cursor3[2] < 716800)
                    {
                        if (cursor3[0] > 3637248)
                            cursor3[0] = 3637248;
                        if (cursor3[0] < 2654208)
                            cursor3[0] = 2654208;
                        cx1 = cursor3[0];
                        // Bit 0x100 marks the ball as in the net until bounceOffWalls clears it.
                        segment = 32;
                        clamp = 1;
                        bounce = 0;
                        cursor3[10] = cursor3[10] | 256;
                    }
                    else
                    {
                        segment = 8;
                        bounce = 1;
                    }
                }

                if (cx < 6291456 && cx1 >= 6291456)
                    segment = 2;
                // Ball crossed the bottom end line
                if (cy < 10485760 && cy1 >= 10485760)
                {
                    // The same crossing point for the bottom line.
                    int cx2 = cx + ((10485760 - cy >> 8) * (cy1 - cy >> 8 > 0 ? (cx1 - cx) / (cy1 - cy >> 8) : 0));

                    // Hit a post: bounce back into play

                    if (cx2 > 2654208 && cx2 < 2670848 ||
                        cx2 > 3620608 && cx2 < 3637248 && cursor3[2] < 716800)
                    {
                        cursor3[1] = 10485759; // BALL Y
                        cursor3[0] = cx2; // BALL X
                        cursor3[4] = -cursor3[4]; // VELOCITY Y
                        if (gameMode == 3)
                            segment = 4;
                    }
                    // Between the posts and under the bar: into the net
                    else if (cx2 > 2654208 && cx2 < 3637248 && cursor3[2] < 716800)
                    {
                        if (cursor3[0] > 3637248)
                            cursor3[0] = 3637248;
                        if (cursor3[0] < 2654208)
                            cursor3[0] = 2654208;
                        cx1 = cursor3[0];
                        cursor3[10] = cursor3[10] | 256;
                        clamp = 1;
                        bounce = 0;
                        segment = 16;
                        if (gameMode == 4)
                            delay = 20;
                    }
                    else
                    {
                        segment = 4;
                        bounce = 1;
                    }
                }
            }
            else if ((cy1 <= 0 && cy1 > -358400) ||
            (cy1 > 10485760 && cy1 <= 10844160 && cursor3[2] <= 716800))
                bounce = 1;
        }
        else
            clamp = 1;
        if (clamp != 0)
        {
            // Ball is in the net: damp it and keep it inside.
            cursor3[3] = cursor3[3] * 200 >> 8;
            cursor3[4] = cursor3[4] * 200 >> 8;
            cursor3[5] = cursor3[5] * 200 >> 8; // VELOCITY Z
            // The net reaches about 5.47 units (358400) behind each end line. Its back, sides and
            // roof each halve the ball's speed.
            if (cy1 <= 0 || cy1 >= 10485760)
            {
                if (cy <= 10844160 && cy1 > 10844160)
                {
                    cursor3[1] = 10844160; // BALL Y
                    cursor3[3] = cursor3[3] >> 1; // VELOCITY X
                    cursor3[4] = -cursor3[4] >> 1; // VELOCITY Y
                }
                if (cy >= -358400 && cy1 < -358400)
                {
                    cursor3[1] = -358400; // BALL Y
                    cursor3[3] = cursor3[3] >> 1; // VELOCITY X
                    cursor3[4] = -cursor3[4] >> 1; // VELOCITY Y
                }
                int offX0 = cx - 3145728;
                int offX = cx1 - 3145728;
                if (offX0 >= -491520 && offX < -491520)
                {
                    cursor3[0] = 2654208; // BALL X
                    cursor3[3] = -cursor3[3] >> 1; // VELOCITY X
                    cursor3[4] = cursor3[4] >> 1; // VELOCITY Y
                }
                if (offX0 <= 491520 && offX > 491520)
                {
                    cursor3[0] = 3637248; // BALL X
                    cursor3[3] = -cursor3[3] >> 1; // VELOCITY X
                    cursor3[4] = cursor3[4] >> 1; // VELOCITY Y
                }
                if (cz <= 716800 && cz1 > 716800)
                    cursor3[2] = 716800; // BALL Z
            }
        }
        if (bounce != 0)
            bounceOffWalls(cx0, cx1, cy1, cz1, cz0);
        // Mode 4 only waits 20 ticks. Mode 3 records the result once while delay is not running.
        if (flags == 64 && segment != 0)
        {
            if (gameMode == 4)
                delay = 20;
            else if (gameMode == 3 && delay <= 0)
                recordFlag(segment == 16);
            // [18] packs sprite << 1 | team.
            int ballIdx = cursor3[18];
            if (units[ballIdx & 1][ballIdx >> 1][25] == 9)
                applyState(units[ballIdx & 1][ballIdx >> 1], ballIdx & 1, 0, 0, 0);
            // A ball on a curve becomes straight motion with its last displacement.
            if ((cursor3[10] & 96) != 0) // 0x20, 0x40
            {
                cursor3[10] = cursor3[10] & -33; // 0x20
                cursor3[3] = cursor3[0] - cx; // VELOCITY X
                cursor3[4] = cursor3[1] - cy; // VELOCITY Y
                cursor3[5] = cursor3[2] - cz;
            }
            // Side line.
            if ((segment & 3) != 0)
            {
                if (ballSprite != null)
                {
                    applyState(ballSprite, -1, ballSprite[18], ballSprite[19], 1);
                    ballSprite = null;
                }
                changeState(16384, 256);
            }
            // End line: which of the two states follows depends on the end this side attacks.
            if ((segment & 12) != 0)
            {
                if (ballSprite != null)
                {
                    applyState(ballSprite, -1, ballSprite[18], ballSprite[19], 1);
                    ballSprite = null;
                }
                if (gameMode == 1 || gameMode == 4)
                {
                    if (playerState[side][6] == 0 && segment == 8 ||
                        playerState[side][6] == 1 && segment == 4)
                        changeState(16384, 1024);
                    else
                        changeState(16384, 8192);
                }
                else if (gameMode == 2)
                {
                    if (segment == 8)
                        changeState(16384, 8192);
                    else
                        changeState(16384, 1024);
                }
            }
        }
        if ((cursor3[10] & 512) == 0 && (flags & 67155520) != 0) // 0x200, 0x400B640
            registerInGrid(cursor3, 30);
    }
    /**
     * Treats the posts and bar as the net's outer walls. cy and cz are the new position; cz0 is
     * the raw old height.
     */
    private static void bounceOffWalls(int cx0, int cx1, int cy, int cz, int cz0)
    {
        int limit = 2654208; // left post
        // The ball passes the left post from outside while within the net's depth band at either
        // end.
        if (cx0 <= limit && cx1 > limit && (cy <= 16384 && cy > -358400 ||
            (cy >= 10469376 && cy <= 10844160 && cursor3[2] <= 716800)))
        {
            // A curved ball takes its last step as velocity, and all its flags are cleared.
            if ((cursor3[10] & 96) != 0 && (cursor3[10] & 1024) == 0)
            {
                cursor3[3] = savedX;
                cursor3[4] = rightBound;
                cursor3[5] = lastTick;
                cursor3[10] = 0;
            }
            cursor3[10] = cursor3[10] & -257; // ~0x100
            cursor3[0] = limit; // BALL X
            cursor3[3] = -cursor3[3] >> 1; // VELOCITY X
            cursor3[4] = cursor3[4] >> 1; // VELOCITY Y
        }
        limit = 3637248; // right post
        if (cx0 >= limit && cx1 < limit && (cy <= 16384 && cy > -358400 ||
            (cy >= 10469376 && cy <= 10844160 && cursor3[2] <= 716800)))
        {
            if ((cursor3[10] & 96) != 0 && (cursor3[10] & 1024) == 0)
            {
                cursor3[3] = savedX;
                cursor3[4] = rightBound;
                cursor3[5] = lastTick;
                cursor3[10] = 0;
            }
            cursor3[10] = cursor3[10] & -257; // ~0x100
            cursor3[0] = limit; // BALL X
            cursor3[3] = -cursor3[3] >> 1; // VELOCITY X
            cursor3[4] = cursor3[4] >> 1; // VELOCITY Y
        }
        limit = 716800; // 0xAF000 crossbar height
        // A ball falling onto the bar or net roof from above rests at bar height. Downward speed
        // is reflected at 200/256.
        if (cz0 >= limit && cz < limit &&
            cx1 > 2654208 && cx1 < 3637248 && (cy <= 16384 && cy >= -358400 ||
            (cy >= 10469376 && cy <= 10844160)))
        {
            if ((cursor3[10] & 96) != 0 && (cursor3[10] & 1024) == 0)
            {
                cursor3[3] = savedX;
                cursor3[4] = rightBound;
                cursor3[5] = lastTick;
                cursor3[10] = 0;
            }
            cursor3[10] = cursor3[10] & -257; // ~0x100
            cursor3[2] = limit; // BALL Z
            if (cursor3[5] < 0) // VELOCITY Z
                cursor3[5] = -(cursor3[5] * 200) >> 8; // VELOCITY Z
        }
    }
    private static void startGame(int[] sprite, int[] angle, int budget, int opt)
    {
        angleTable = angle;
        animTick = budget;
        pendingMode = opt;

        // Bits 0x6 of budget choose state 27 over 26.
        if ((budget & 6) != 0)
            setPlayerState(sprite, 27);
        else
            setPlayerState(sprite, 26);
        applyState(sprite, -1, 0, 0, 37);
    }
    private static void endPlay(int[] sprite)
    {
        setPlayerState(sprite, 30);
        applyState(sprite, -1, 0, 0, 38);
        // Clears cameraDist only when playerState[side][0] is 1.
        if (playerState[side][0] == 1)
            cameraDist = null;
    }

    /**
     * Sets the sprite's velocity towards a point and returns true once it is close enough. It sets
     * no new velocity on arrival.
     */
    private static boolean steerToward(int mode, int[] sprite)
    {
        int dx = 0;
        int dy = 0;
        int reach = 255;

        if (gameMode == 5)
            reach = sprite[42];

        // The first of bits 1, 2 and 4 that is set chooses the point. With none set, dx = dy = 0.
        if ((mode & 1) != 0) // TARGET
        {
            dx = sprite[18] - sprite[0] >> 8;
            dy = sprite[19] - sprite[1] >> 8;
        }
        else if ((mode & 2) != 0) // HOME
        {
            dx = sprite[14] - sprite[0] >> 8;
            dy = sprite[15] - sprite[1] >> 8;
        }
        else if ((mode & 4) != 0) // BALL
        {
            dx = cursor3[0] - sprite[0] >> 8;
            dy = cursor3[1] - sprite[1] >> 8;
        }

        // Bit 0x20 makes speed come from sprite[30]: 70 gives 70 * 256 / 35 + 265 = 777.
        if ((mode & 32) != 0) // 0x20
            reach = (sprite[30] << 8) / 35 + 265;
        
        // Close enough to the point: arrived

        if (dx * dx + dy * dy <= 131072 && (mode & 64) == 0 && // 0x20000, 0x40
            ((mode & 128) == 0 || dx * dx + dy * dy <= 32768)) // 0x80, 0x8000
            return true;

        int r2 = GameMath.angle(dx, dy);
        // Bits 8 and 0x10 face and move towards the point. 0x100 moves along the stored facing.
        // Otherwise facing updates but motion follows [17].
        if ((mode & 8) != 0)
        {
            sprite[17] = r2;
            sprite[16] = r2;
        }
        else if ((mode & 256) != 0) // 0x100
            r2 = sprite[16] & 255;
        else if ((mode & 16) != 0) // 0x10
        {
            sprite[17] = r2;
            sprite[16] = r2 & 255;
        }
        else
        {
            sprite[16] = r2 & 255;
            r2 = sprite[17] & 255;
        }

        // Headings in these angle bands run at 320/256 or 190/256 of the speed.
        if ((r2 >= 80 && r2 < 112) ||
            (r2 >= 208 && r2 < 240))
            reach = reach * 320 >> 8;
        else if ((r2 >= 16 && r2 < 48) ||
                 (r2 >= 144 && r2 < 176))
            reach = reach * 190 >> 8;
        
        sprite[3] = sinTable[r2] * reach >> 8; // VELOCITY X
        sprite[4] = sinTable[r2 + 64 & 255] * reach >> 8; // VELOCITY Y

        return false;
    }
}
