import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static int keyState;
    private static int[][] gridTable;
    private static byte[] byteBuffer;
    private static int[][][] units;
    private static int[][][] unitBuffer;
    public static int difficulty2 = 3;
    private static int tickMillis;
    private static int frameMillis;
    private static int startTime;
    private static int phase2;
    private static int accumulator;
    private static boolean running2 = true;
    public static int difficulty3;
    private static int aggression;
    private static int[] ballFlags;
    private static int[] posX;
    private static int[] awayFouls;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int bonusA;
    private static int actionTimer;
    private static int side;
    private static int selectedMenu;
    public static int gameMode;
    public static int difficulty4;
    private static int delay;
    private static int countdown;
    public static int phase;
    public static int gameVariant;
    private static int actionHoldTimer;
    private static int reboundCountdown;
    private static int gameTimer;
    private static int[] sprites;
    private static int[] activeUnit;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] target;
    private static int[] altTarget;
    private static int crowdNoise;
    private static int crowdLevel;
    private static int[] anchors;
    private static int turnFlags;
    private static int turnFlags2;
    private static int batterSide;
    private static int fieldLevel;
    private static int turnFlags7;
    private static int inputDelay;
    private static boolean dirty;
    private static Image logoImage;
    private static int flags;
    public static int lastLogoTime;
    public static int idleTimer;
    public static int currentScreen;
    public static int nextScreen;
    private static String[] labels;
    public static boolean mirrored;
    public static char[][] labelChars;
    public static char[][][] animFrames;
    public static byte[][] animIndex;
    private static int[][] cityGrid;
    private static int[] codes;
    private static boolean isReady;
    private static Image backgroundImage;
    public static int minuteCounter;
    public static int extraMinutes;
    private static String[] loadingTexts;
    private static int errorCode;
    public static int lastMenuChoice;
    private static byte colorPhase;
    private static int[] colorsA;
    private static int[] colorsB;
    private static int[] palette;
    public static int paletteIndexA;
    public static int paletteIndexB;
    private static Image hudImage;
    private static byte[] ballData;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int[][] hudLayout;
    private static int cameraHeight;
    public static int colorTheme;
    public static int gameStage;
    public static int offsetY;
    private static int resetTimer;
    private static int replayPos;

    public static void changeScreen(int targetScreen) {

        // Clears keys so a press from the previous screen is not seen by the new one.
        keyState = 0;
        int oldScreen = currentScreen;
        currentScreen = targetScreen;
        switch (targetScreen) {
            case 1: {

                GameEngine.recordFlag(false);
                break;
            }
            case 2: {

                GameEngine.recordFlag(false);
                logoImage = ResourceLoader.loadImage("/logo0.png");
                lastLogoTime = (int) System.currentTimeMillis();
                flags = 0;
                break;
            }
            case 3:
            case 5: {
                minuteCounter = 0;
                extraMinutes = 0;
                buildTitleImage();
                idleTimer = 4;
                break;
            }
            case 4: {
                releaseImages2();
                break;
            }
            case 6: {
                releaseImages2();
                if ((gameMode == 5 && inputDelay == 2) || (inputDelay == 3 && fieldLevel == 7)) {

                    GameEngine.state[2] = 25;
                    GameEngine.state[3] = turnFlags2;
                    GameEngine.setScreen(2);
                }
                // A fresh start for the current gameMode happens only when not coming from screen
                // 7 and nothing is pending. Otherwise the running match clock is resumed.
                if (oldScreen != 7 && !GameEngine.pending) {
                    if (gameMode == 1) {

                        advancePhase();
                    } else if (gameMode == 4) {
                        delay = 1;
                    } else if (gameMode == 3) {
                        resetState();
                    } else if (gameMode == 2) {

                        applyState(1, 0);
                    } else if (gameMode == 5) {
                        turnFlags2 = 0;
                        batterSide = 0;
                        fieldLevel = 0;
                        inputDelay = 0;
                        dirty = true;
                        for (int team = 0; team < 2; team++) {
                            for (int unit = 0; unit < 11; unit++) {
                                for (int slot = 0; slot < 6; slot++) {
                                    units[team][unit][slot] = 0;
                                }
                            }
                        }
                    }
                } else {
                    GameEngine.pending = false;
                    // Resuming moves startTime back by the time already played so the clock
                    // continues. Example: phase2 3, tickMillis 500, accumulator 2 and frameMillis
                    // 100 put startTime 1700 ms before now.
                    startTime = (int) System.currentTimeMillis() - phase2 * tickMillis
                            - accumulator * frameMillis;
                }

                // State saved by storeState is applied last, after any fresh-start reset, so its
                // values override the reset.
                if (isReady) {
                    restoreState();
                }
                break;
            }
            case 7: {

                GameEngine.state[1] = 0;

                if (gameMode == 1 || gameMode == 2) {
                    GameEngine.setScreen(0);
                } else {
                    GameEngine.setScreen(5);
                }
                break;
            }
            case 12: {
                lastLogoTime = 5;
                break;
            }
            case 11: {
                break;
            }
            case 8: {
                break;
            }
            case 13: {

                // Either play ends here and returns through screen 3, or the follow-up phase is
                // stored in GameEngine.state[1] before going to screen 0.
                if ((phase == 2 && (difficulty4 == 1 || gameVariant == 0 || playerState[0][8] != playerState[1][8])) || (phase == 4 && (gameVariant == 1 || playerState[0][8] != playerState[1][8]))) {
                    GameEngine.pending = false;
                    nextScreen = 4;
                    lastMenuChoice = -1;

                    if (difficulty4 == 1) {
                        lastMenuChoice = 23;
                    }
                    // nextScreen and lastMenuChoice are set before this call so that the
                    // transition begun by screen 3 leads on to screen 4.
                    changeScreen(3);
                } else {

                    if (phase == 2 && (gameVariant == 1 || gameVariant == 3)) {
                        GameEngine.state[1] = 2;
                    } else if ((phase == 2 && gameVariant == 2) || phase == 4) {
                        GameEngine.state[1] = 4;
                    } else if (phase == 3) {
                        GameEngine.state[1] = 3;
                    } else {
                        GameEngine.state[1] = phase;
                    }

                    GameEngine.setScreen(0);
                }
                break;
            }
            case 14: {
                GameEngine.setScreen(4);
                buildNameTables();
                break;
            }
            case 15: {
                nextScreen = 16;
                GameEngine.recordFlag(false);
                idleTimer = 5;
                break;
            }
            case 17: {
                nextScreen = 18;
                GameEngine.recordFlag(false);
                idleTimer = 5;
                break;
            }
            case 18:
                nextScreen = 3;
                break;
            case 16:
                nextScreen = 3;
                break;
            default:
                break;
        }

    }

    public static void buildTitleImage() {

        try {
            // Built only while backgroundImage is null; releaseImages2 clears it so the next call
            // rebuilds it. Any exception leaves it null.
            if (backgroundImage == null) {
                char[] c = null;
                // A negative teamIndex falls back to the first text.
                if (GameEngine.teamIndex >= 0) {
                    c = loadingTexts[GameEngine.teamIndex].toCharArray();
                } else {
                    c = loadingTexts[0].toCharArray();
                }
                int ts = 1;
                if (GameEngine.mode == 1 || GameEngine.mode == 2) {
                    ts = 2;
                }
                int h = GameEngine.lineHeight(ts);

                int w = GameEngine.measureText(ts, c, 0,
                        c.length);
                // The image is 2 pixels wider and taller than the text, leaving a 1-pixel black
                // margin around text drawn at (1, 1).
                backgroundImage = Image.createImage(w + 2, h + 2);
                Graphics g = backgroundImage.getGraphics();
                g.setClip(0, 0, w + 2, h + 2);
                g.setColor(0x000000);
                g.fillRect(0, 0, w + 2, h + 2);
                GameEngine.drawChars(g, 1, 1, ts, c, 0, c.length, 0, 4 | 0);
            }
        } catch (Exception e) {
        }
    }

    public static void releaseImages2() {
        backgroundImage = null;
        System.gc();
    }

    private static void drawTransition(Graphics g) {

        g.setColor(0x000000);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
        // idleTimer runs below zero during loading, so its negation is the current load step.
        drawLoadingBar(g, -idleTimer);
    }

    private static void drawLoadingBar(Graphics g, int loadedWorks) {

        g.setClip(0, 0, 240, 320);

        g.setColor(255, 255, 255);
        g.drawRect(58, 162, 123, 5);

        // The fill is drawn only once loading has begun or both counters are positive. Otherwise
        // just the frame shows.
        if (loadedWorks > 0 || (minuteCounter > 0 && extraMinutes > 0)) {
            // Past the end, forcing 16 and clearing both counters gives exactly 120 pixels.
            if (loadedWorks + extraMinutes > 16 + minuteCounter) {
                loadedWorks = 16;
                extraMinutes = 0;
                minuteCounter = 0;
            }
            // The bar fills up to 120 pixels inside the 123-pixel frame, out of 16 + minuteCounter
            // steps. Example: loadedWorks 8, extraMinutes 0 and minuteCounter 0 give 60 pixels.
            int w = (120 * (loadedWorks + extraMinutes)) / (16 + minuteCounter);
            g.setColor(188, 37, 44);

            g.fillRect(60, 164, w, 2);
        }
        if (currentScreen != 15 && currentScreen != 17) {
            g.setClip(0, 0, 240, 320);
            try {
                // Anchor 33 is HCENTER | BOTTOM, so the caption sits centred just above the bar
                // frame at y 162. backgroundImage stays null if building it failed.
                g.drawImage(backgroundImage, 120, 160, 33);
            } catch (Exception e) {
            }
        }

    }

    private static void updateTransitionIn() {
        // Called once per tick. idleTimer counts down to 0, then each further tick runs load step
        // -idleTimer until step 20 changes to nextScreen.
        idleTimer--;
        if (idleTimer == 0) {
            try {
                gameStage = GameEngine.state[174];
                offsetY = GameEngine.state[173];
            } catch (Exception e) {
            }

            if (errorCode != 0) {

                finishLoad();
                // errorCode is cleared only after finishLoad has run.
                errorCode = 0;

            } else {
                finishLoad();
            }
        }
        if (idleTimer <= 0) {
            // withResBuf is false while GameEngine.pending is set, so a resumed match is not
            // cleared by resetMatch2.
            runLoadStep(-idleTimer, !GameEngine.pending);

            if (errorCode != 0) {

                finishLoad();
                // A failed step resets the countdown to 5, so loading starts over from step 0
                // after a short pause.
                idleTimer = 5;
                return;
            }
            if (-idleTimer == 20) {

                collectGarbage();
                changeScreen(nextScreen);
            }
        }
    }

    private static void updateTransitionOut() {

        // Same countdown as the load-in, but the last step is 20 + teamCount. Sprite kind 1 is
        // queued for screen 3 and kind 2 otherwise.
        idleTimer--;
        if (idleTimer == 0) {

            finishLoad();

            GameEngine.recordFlag(false);

            errorCode = 0;
        }
        if (idleTimer <= 0) {

            System.gc();
            if (currentScreen == 3) {

                GameEngine.queueSprite(1, -idleTimer, lastMenuChoice);
            } else {
                GameEngine.queueSprite(2, -idleTimer, lastMenuChoice);
            }
            System.gc();
            if (errorCode != 0) {
                GameEngine.recordFlag(false);
                idleTimer = 5;
                return;
            }
            if (-idleTimer == 20 + GameEngine.teamCount) {
                if (currentScreen == 3) {

                    AudioManager.playTrack(0, false);
                }
                changeScreen(nextScreen);
            }
        }
    }

    private static void clearScreen(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xff0000);

    }

    private static void checkInputFlags() {

        if ((keyState & 4) != 0) {

            return;
        }
        if ((keyState & 8) != 0) {
            return;
        }

        if ((keyState & 0x50) != 0) {

            changeScreen(2);
        }
    }

    private static void runLoadStep(int step, boolean withResBuf) {

        System.gc();
        try {
            // Step map: 1 resets the match, 2 queues teamCount + 3 sprites, 3 to 6 load assets 0
            // to 3, 7 to 14 run setupState 0 to 7, and 16 collects garbage. Steps 0, 15 and above
            // 16 do nothing. Any exception sets errorCode for the caller to act on.
            if (step < 3) {
                switch (step) {
                    case 1: {
                        if (isReady) {
                            difficulty2 = 10;
                        }
                        if (withResBuf) {

                            resetMatch2();
                            resetTimer = 0;
                            replayPos = 0;
                        }
                        break;
                    }
                    case 2: {

                        GameEngine.queueSprite(3, 0, 0);
                        for (int ta = 0; ta < GameEngine.teamCount; ++ta) {
                            GameEngine.queueSprite(3, 1 + ta, 0);
                        }
                        GameEngine.queueSprite(3, 1 + GameEngine.teamCount, 0);
                        GameEngine.queueSprite(3, 2 + GameEngine.teamCount, 0);

                        break;
                    }
                    case 0:
                    default: {
                        break;
                    }
                }
            } else if (step < 7) {
                loadAssets(step - 3);
            } else if (step < 15) {
                if (step == 7) {
                    System.gc();
                }
                setupState(step - 7, withResBuf);
            } else if (step == 16) {
                System.gc();
                System.gc();
            }
        } catch (Exception e) {
            errorCode = 1;
        }
    }

    private static void finishLoad() {

        GameEngine.recordFlag(true);

        releaseResources();
        releaseImages();
        System.gc();
    }

    public static void storeState(int[] src) {
        // src must hold at least 10 values. isReady makes the next entry to screen 6 apply them.
        for (int i = 0; i < 10; ++i) {
            codes[i] = src[i];
        }

        colorTheme = codes[9];
        isReady = true;
    }

    private static void restoreState() {
        isReady = false;
        playerState[0][8] = codes[0];
        playerState[1][8] = codes[1];
        phase = codes[2];
        phase2 = codes[3];
        // Only whole phase2 ticks are folded back into the clock here; accumulator is not
        // subtracted.
        startTime = (int) System.currentTimeMillis() - phase2 * tickMillis;
        side = codes[5];
        cursor3[0] = codes[6];
        cursor3[1] = codes[7];
        // codes[8] selects how play restarts. Case 4 puts the cursor at the pitch centre, (48.0,
        // 80.0) in 16.16, and calls resetPlayers.
        switch (codes[8]) {
            case 0:
                startGame(1024);
                break;
            case 1:
                startGame(0x2000);
                break;
            case 2:
                startGame(256);
                break;
            case 3:
                break;
            case 4: {
                cursor3[0] = 3145728;
                cursor3[1] = 5242880;
                resetPlayers();
                break;
            }
            default:
                break;
        }
    }

    private static void startGame(int flags) {
        ballFlags[0] = cursor3[0];
        ballFlags[1] = cursor3[1];
        playerState[0][5] = side;
        playerState[1][5] = side;
        setupLayout();
        // The parameter shadows the field, hence the qualified name. The field is set before
        // layoutUnits and applyMode run.
        GameCanvas.flags = flags;
        layoutUnits();
        applyMode(0, 5);
        applyMode(1, 5);
        GameCanvas.applyState(flags, 0);
    }

    public static void loadPlayerStats(int ti, int[] info) {
        try {
            int[] ps = playerState[ti];
            // info layout: [0..2] go to ps[0..2], [3] to ps[6], [4] to ps[4], and [5..9] to
            // cityGrid[ti][0..4]. ps[3] and ps[5] are left unchanged. An exception keeps earlier
            // writes and skips initTeam.
            int i = 0;
            ps[i++] = info[0];
            ps[i++] = info[1];
            ps[i++] = info[2];
            ps[6] = info[3];
            i++;
            ps[i++] = info[4];
            int[][] ss = cityGrid;
            for (int k = 0; k < 5; ++k) {
                ss[ti][k] = info[i++];
            }

            initTeam(ti, info[1], info[2], info[4]);
        } catch (Exception e) {
        }
    }

    public static void setUnitStats(int ti, int ui, int[] info) {

        // difficulty3 must be nonzero. A value of 1 gives 255 and 5 gives 211, and info[5] is
        // scaled by stamina / 256.
        int stamina = 200 + 55 / difficulty3;
        int[] p = units[ti][ui];
        p[31] = info[0];
        p[32] = info[1];
        p[33] = info[2];
        p[35] = info[3];
        p[36] = info[4];
        p[42] = info[5] * stamina >> 8;
        p[37] = info[6];
        p[38] = info[7];
        p[39] = info[8];
        p[40] = info[9];
        p[47] = info[10];
        p[46] = info[11];

        // The shift binds after the subtraction, so this is (255 - p[42]) >> 2; p[42] of 200 gives
        // 13.
        p[41] = 255 - p[42] >> 2;
        // p[45] and p[34] start as copies of p[35] and p[33].
        p[45] = p[35];
        p[34] = p[33];
    }

    private static void drawHud(Graphics g) {

        int select = 0;
        if (bonusA != 0) {
            select = bonusA;
        } else if (actionTimer != 0) {
            select = actionTimer;
        }
        hudLayout[9][3] = 5;
        // bonusA takes priority over actionTimer. The value is a percent of cameraHeight, so 50
        // with cameraHeight 80 gives a 40-pixel row.
        hudLayout[9][2] = (select * cameraHeight) / 100;
        for (int it = 0; it < hudLayout.length; ++it) {

            int x = hudLayout[it][0];
            int y = hudLayout[it][1];
            // ballData holds 4 bytes per style: width, height, source x and source y.
            int d = hudLayout[it][3] * 4;
            // In gameModes 2 to 5, rows of style 1 or 2 are not drawn.
            if ((gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5) && (hudLayout[it][3] == 1 || hudLayout[it][3] == 2)) {
            } else {
                // Whole tiles repeat across the row width. The last partial tile is drawn narrower
                // so nothing spills past the end.
                while (x + ballData[d + 0] <= hudLayout[it][0] + hudLayout[it][2]) {
                    g.setClip(0, 0, 240, 320);
                    g.drawRegion(hudImage, ballData[d + 2], ballData[d + 3],
                            ballData[d + 0], ballData[d + 1], 0, x, y, 0);

                    x += ballData[d + 0];
                }
                if (x < hudLayout[it][0] + hudLayout[it][2]) {

                    g.setClip(0, 0, 240, 320);
                    g.drawRegion(hudImage, ballData[d + 2], ballData[d + 3],
                            hudLayout[it][0] + hudLayout[it][2] - x, ballData[d + 1], 0, x, y, 0);

                }
            }
        }
        g.setClip(0, 0, 240, 320);
        char[] c = null;
        if (gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5) {
        } else {
            int ti = mirrored ? 1 : 0;
            c = new char[5];
            for (int k = 0; k < 3; ++k) {
                c[k] = labelChars[ti][k];
            }
            // The two-digit score shows a space for the tens below 10. The three label letters go
            // on the left and the digits are right-aligned.
            if (playerState[ti][8] < 10) {
                c[3] = 32;
            } else {
                c[3] = (new StringBuffer().append("").append(playerState[ti][8] / 10).toString())
                        .toCharArray()[0];
            }
            c[4] = (new StringBuffer().append("").append(playerState[ti][8] % 10).toString())
                    .toCharArray()[0];
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[1][0] + 2, hudLayout[1][1], 1, c, 0, 3, 0, 4 | 0);
            GameEngine.drawChars(g, hudLayout[1][0] + hudLayout[1][2] - 2, hudLayout[1][1], 1, c, 3, 2, 0, 8 | 0);

            ti = 1 - ti;
            c = new char[5];
            for (int k = 0; k < 3; ++k) {
                c[k] = labelChars[ti][k];
            }
            if (playerState[ti][8] < 10) {
                c[3] = 32;
            } else {
                c[3] = (new StringBuffer().append("").append(playerState[ti][8] / 10).toString())
                        .toCharArray()[0];
            }
            c[4] = (new StringBuffer().append("").append(playerState[ti][8] % 10).toString())
                    .toCharArray()[0];
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[2][0] + 3, hudLayout[2][1], 1, c, 0, 3, 0, 20 | 0);
            GameEngine.drawChars(g, hudLayout[2][0] + hudLayout[2][2] - 2, hudLayout[2][1], 1, c, 3, 2, 0, 8 | 0);

            // Phases 3 and 4 count on from 90. Example: phase2 5 in phase 3 with accumulator 7
            // shows "95:07".
            int minutesTime = phase2;
            if (phase == 3 || phase == 4) {
                minutesTime += 90;
            }
            String s = (new StringBuffer().append("").append(
                    minutesTime > 9 ? new StringBuffer().append("").append(minutesTime).toString()
                    : new StringBuffer().append("0").append(minutesTime).toString()))
                    .append(":")
                    .append(accumulator > 9 ? (new StringBuffer().append("").append(
                                            accumulator).toString())
                                    : (new StringBuffer().append("0").append(accumulator)
                                            .toString())).toString();

            c = s.toCharArray();
            int l = 5;
            int n = 6;
            // Three-digit minutes take six characters and shift left 3 pixels to stay in the box.
            if (minutesTime >= 100) {
                n -= 3;
                l = 6;
            }
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[0][0] + n, hudLayout[0][1], 1, c, 0, l, 0, 4 | 0);

        }
        byte playerId = -1;
        char[] js = null;
        if (activeUnit != null && gameMode != 3) {

            playerId = GameEngine.bitTable[playerState[0][1]][activeUnit[13]];
            js = animFrames[0][(animIndex[0][activeUnit[13]]) * 3 + 0];

        } else if (flags == 0x2000 || flags == 0x80000 || gameMode == 3) {
            if (gameMode == 3) {
                side = turnFlags & 1;
                playerId = GameEngine.bitTable[playerState[side][1]][anchors[side]];
                js = animFrames[side][animIndex[side][anchors[side]]
                        * 3 + 0];
            } else {
                playerId = GameEngine.bitTable[playerState[0][1]][0];
                js = animFrames[side][animIndex[side][0] * 3 + 0];
            }
        }
        if (js != null) {

            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[3][0] + 1, hudLayout[3][1] + 0, 1, js, 0, js.length, 0,
                    4 | 0);
            int o = GameEngine.encodeText(GameEngine.textBuffer, 0, 16, playerId);
            GameEngine.drawChars(g, hudLayout[3][0] + 1, hudLayout[3][1] + ballData[1] - 2 + 0, 1, GameEngine.textBuffer,
                    0, o, 0, 4 | 0 | 32);
        }

        if (flags == 0x8000000) {

            drawFieldView(g);
        }

        if (gameMode == 3) {

            drawPenaltyRow(g);
        }
        g.setClip(0, 0, 240, 320);
        g.setStrokeStyle(Graphics.SOLID);
        g.setColor(255, 255, 255);
        if (colorTheme == 3) {

            g.setColor(8956040);
        } else {
            g.setColor(12311995);
        }
        g.drawLine(hudWidth, hudHeight, hudWidth + hudX, hudHeight);
        g.drawLine(hudWidth, hudHeight + hudY,
                hudWidth + hudX, hudHeight + hudY);
        g.drawLine(hudWidth, hudHeight, hudWidth,
                hudHeight + hudY);
        g.drawLine(hudWidth + hudX, hudHeight,
                hudWidth + hudX, hudHeight + hudY);
        g.drawLine(hudWidth + hudX / 2, hudHeight,
                hudWidth + hudX / 2, hudHeight + hudY);
        g.setStrokeStyle(Graphics.SOLID);

        // Cycles 0 to 3 once per draw so highlighted dots flash. colorsA and colorsB need at least
        // four entries.
        colorPhase = (byte) ((colorPhase + 1) % 4);

        for (int ti = 0; ti < 2; ++ti) {

            for (int rki = 0; rki < 11; ++rki) {
                // In gameMode 2, only the first unit of team 1 appears.
                if (gameMode == 2 && ti == 1 && rki > 0) {
                    continue;
                }
                if (units[ti][rki][51] == 2 && units[ti][rki][25] != 80) {
                    continue;
                }

                int y = 0;
                int x = 0;
                boolean m = mirrored;
                mirrored = false;
                // With mirrored forced to false, this test reduces to "phase is neither 2 nor 4".
                // So the radar flips by phase alone, while the team colours below still see the
                // real mirrored value, which is put back after scaling.
                if (((phase != 2 && phase != 4) || mirrored) && (phase == 2 || phase == 4 || !mirrored)) {
                    y = units[ti][rki][0];
                    x = units[ti][rki][1];
                } else {
                    // Flips across the 96.0 by 160.0 pitch in 16.16 units, so a unit at (10.0,
                    // 30.0) is drawn at (86.0, 130.0).
                    y = 6291456 - units[ti][rki][0];
                    x = 10485760 - units[ti][rki][1];
                }
                // 16.16 pitch coordinates (160 x 96) scaled to the radar box
                x = x * hudX / 160 >> 16;
                // The multiply happens before the divide and shift, so with full-length
                // coordinates hudX must be at most 204 and hudY at most 341, or the int product
                // overflows. Example: x at 80.0 (5242880) with hudX 64 gives 5242880 * 64 / 160 >>
                // 16 = 32 pixels.
                y = y * hudY / 96 >> 16;
                x += hudWidth;
                y += hudHeight;
                x--;
                y--;
                mirrored = m;
                // Dots above the radar's top edge are not drawn.
                if (y >= hudHeight) {
                    g.setColor(0x000000);
                    g.fillRect(x, y, 5, 5);
                }

                if (playerState[ti][0] == 1) {
                    // Rows are compared by reference. A unit is highlighted only when activeUnit,
                    // ballX, target or ballY is that very array from units.
                    if ((units[ti][rki] == activeUnit) || ((flags == 0x2000 || flags == 0x80000) && rki == 0)) {
                        g.setColor(252, 232, 0);
                    } else if ((units[ti][rki] == ballX) || (units[ti][rki] == target)) {
                        g.setColor(GameCanvas.colorsA[colorPhase]);
                    } else if (units[ti][rki] == ballY) {
                        g.setColor(GameCanvas.colorsB[colorPhase]);
                    } else {
                        if (!mirrored) {
                            g.setColor(palette[paletteIndexA]);
                        } else {
                            g.setColor(palette[paletteIndexB]);
                        }
                    }
                } else {
                    if (mirrored) {
                        g.setColor(palette[paletteIndexA]);
                    } else {
                        g.setColor(palette[paletteIndexB]);
                    }
                }
                if (y >= hudHeight) {
                    g.fillRect(x + 1, y + 1, 3, 3);
                }

            }
        }

        g.setColor(0xffffff);
        boolean m = mirrored;
        mirrored = false;
        int x = 0;
        int y = 0;
        if (((phase != 2 && phase != 4) || mirrored) && (phase == 2 || phase == 4 || !mirrored)) {
            y = cursor3[0];
            x = cursor3[1];
        } else {
            y = 6291456 - cursor3[0];
            x = 10485760 - cursor3[1];
        }
        mirrored = m;
        x = x * hudX / 160 >> 16;
        y = y * hudY / 96 >> 16;
        x += hudWidth;
        y += hudHeight;
        x--;
        y--;

        // The cursor is a white 4x4 square with a black 2x2 centre.
        g.fillRect(x, y, 4, 4);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + 1, 2, 2);
    }

}
