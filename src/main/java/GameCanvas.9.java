import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs the whole game from static state on one thread. run() updates the current screen and
 * paint() draws it, about every 66 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static FIFA2007 midlet;
    private static boolean running;
    public static Thread gameThread;
    private static byte[] keyMap;
    public static int tickCount;
    private static int[][] grid;
    private static int[][] paletteData;
    private static byte[] byteBuffer2;
    private static int[][][] units;
    private static int[][][] entityParts;
    public static int difficulty2 = 3;
    private static int stateValue;
    private static int phase2;
    private static int aggression;
    private static int[] awayFouls;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int bonusA;
    private static int actionTimer;
    private static int stateCounter;
    private static int[] carSpeeds;
    private static int[] dirTableRev;
    private static int selectedMenu;
    private static int menuScroll;
    private static int clockTick;
    private static int goalCount;
    private static int pendingMode;
    public static int gameMode;
    public static int frameDelay;
    private static int delay;
    private static int countdown;
    public static int phase;
    private static int stateTimer;
    private static int cursor = 0;
    private static int[] sinTable;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] auxBuffer;
    private static int goalkeeperY;
    private static int cooldown;
    private static boolean aggressive;
    private static boolean boosting;
    private static boolean launchPending;
    private static boolean[][] blocked = { { false, false, false }, { false, false, false } };
    private static boolean[][] flagBuffer;
    private static int turnFlags;
    private static byte[] fontData;
    private static int baseIndex;
    private static int loadTotal;
    private static int batterSide;
    private static int fieldLevel;
    private static int aiTimer;
    private static int fadeLevel;
    private static int animFrame;
    private static int frameCount;
    private static int animTick3;
    private static int inputDelay;
    private static int frameTime;
    private static char[] textBuffer;
    private static boolean dirty;
    private static boolean hasVibration;
    private static boolean hasNetwork;
    private static Image logoImage;
    public static boolean flashEnabled;
    private static int flags;
    public static int lastLogoTime;
    public static int idleTimer;
    public static int currentScreen;
    public static int nextScreen;
    public static boolean allowContinue;
    public static boolean isTournament;
    private static String[] labels;
    private static String[] langValues;
    public static char[][] commentaryText;
    public static char[][][] animFrames;
    public static byte[] bitTable;
    private static int[] codes;
    private static String[] loadingTexts;
    public static int lastMenuChoice;
    public static byte[][] cheatCodes;
    public static byte[] cheatPos;
    public static boolean[] cheatArmed;
    public static boolean cheatUnlocked;
    private static char[] labelBuffer;
    public static boolean assetsLoaded;
    private static byte[] buttonData;
    private static char[] charBuffer;
  /**
   * Places all 22 players on a spiral around the pitch centre. Even i goes to team 0 and odd i to
   * team 1, at slot i >> 1, so each team fills slots 0..10.
   */
  private static void initPlayerRows() {
      int y = 100;
      int angle = 0;
      // Each step widens the radius by 80 and turns 16 of the 256 table steps. Player 0 sits at
      // radius 100, angle 0, and player 21 at radius 1780, angle 336 & 255 = 80.
      for (int i = 0; i < 22; i++) {
          int[] p = units[i & 1][i >> 1];
          // 6 << 19 and 10 << 19 are the midpoints of the 0..6 << 20 by 0..10 << 20 area that
          // positions are clamped to. The result is also stored in p[18]/p[19] so resetPlayers can
          // restore it.
          p[18] = p[0] = (6 << 19) + ((sinTable[angle & 255] * y) >> 8);
          // Adding 64 (a quarter of 256) reads the same table a quarter turn on, giving the second
          // axis.
          p[19] = p[1] = (10 << 19) + ((sinTable[(angle + 64) & 255] * y) >> 8);
          p[21] = 0;
          y += 80;
          angle += 16;
      }
  }

  /**
   * Bit 0 of turnFlags is the team and bits 1..3 are that team's turn number. After 16 turns the
   * column wraps to 0. A true flag adds one to the team's count in playerState[team][8].
   */
  private static void recordFlag(boolean flag) {
      flagBuffer[turnFlags & 1][(turnFlags >> 1) & 7] = flag;
      if (flag) {
          playerState[turnFlags & 1][8]++;
      }

      delay = 20;
  }

  /**
   * The first 10 turns alternate teams and end early once the leader can't be caught. After that,
   * play ends after each pair of turns if the counts differ.
   */
  private static void advanceTurn() {

      turnFlags++;

      // After t turns team 1 has 5 - t/2 turns left and team 0 has 5 - (t+1)/2. With t = 6, team 0
      // ends it by leading by more than 2.
      if ((turnFlags >= 10 && (turnFlags & 1) == 0
              && playerState[0][8] != playerState[1][8])
              || (turnFlags < 10
              && (playerState[0][8] > playerState[1][8] + (5 - (turnFlags / 2)) || playerState[1][8] > playerState[0][8] + (5 - (turnFlags + 1) / 2)))) {
          applyState(1048576, 0);
      } else {
          cursor3[0] = 3 << 20;
          cursor3[1] = 10485733;
          startTurn();
      }

  }

  /**
   * Tries the slot bitTable gives for player, then slots 10 down to 1. Slot 0 is never used as a
   * fallback. A unit qualifies only if p[51] < 2 and bit 0x1000000 of p[10] is clear. Returns null
   * when none does.
   */
  private static int[] findIdlePlayer(int player, int team) {

      int[] p;

      if (((p = units[team][bitTable[player]])[51] < 2)
              && (p[10] & 0x1000000) == 0) {
          return p;
      }

      for (int i = 10; i > 0; i--) {
          if (((p = units[team][i])[51] < 2)
                  && (p[10] & 0x1000000) == 0) {
              return p;
          }
      }

      return null;
  }

  /**
   * Resolves collisions before players jump back, then returns every unit to the p[18]/p[19]
   * position and mirrors it into p[14]/p[15]. p[27] becomes (4 - p[43]) * 8, so p[43] = 1 gives
   * 24.
   */
  private static void resetPlayers() {

      resolveCollisions();

      for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
          for (int pIdx = 0; pIdx < 11; pIdx++) {
              int[] p = units[teamIdx][pIdx];
              p[0] = p[18];
              p[1] = p[19];
              p[14] = p[18];
              p[15] = p[19];
              p[27] = (4 - p[43]) * 8;
          }
      }

      applyState(8, 0);
      countdown = 2;
      tickCount = 0;
  }

  /**
   * p[22] survives only for states 28 and 0. Every other state starts with it cleared.
   */
  private static void setPlayerState(int[] p, int state) {
      p[23] = state;
      if (state != 28 && state != 0) {
          p[22] = 0;
      }
  }

  private static int getSlotCount() {

      return 10;

  }

  /**
   * The data starts with one 4-byte little-endian length per script. baseIndex runs 0..8, so this
   * is 9 * 4 = 36 bytes. Script n begins at 36 plus the lengths of scripts 0..n-1; for index 2
   * that is 36 + len0 + len1.
   */
  private static void loadScript(int index) {
      phase = 1;

      if (fontData == null) {
          fontData = ResourceLoader.loadData("tutorial", 1121);
      }

      batterSide = 0;

      // Sum the little-endian lengths of the preceding scripts to find the start offset
      while (--index >= 0) {
          int x = (fontData[(index << 2) + 0] & 0xff) << 0 | (fontData[(index << 2) + 1] & 0xff) << 8
                  | (fontData[(index << 2) + 2] & 0xff) << 16 | (fontData[(index << 2) + 3] & 0xff) << 24;
          batterSide += x;
      }

      batterSide += 36;
  }

  /**
   * Step machine for the tutorial scripts. 0 loads, 1 waits 30 frames, 2 waits for a key while a
   * message shows, 3 runs, 5 moves on to the next script and 4 counts 30 frames before returning
   * to the menu. It ends once baseIndex passes 8.
   */
  private static void runScriptStep() {
      switch (inputDelay) {
          case 0:
              // Dropping the buffer makes loadScript read the file again.
              fontData = null;
              System.gc();
              hasNetwork = false;
              loadScript(baseIndex);
              inputDelay = 1;
              frameTime = 30;
              break;
          case 1:
              if (--frameTime < 0) {
                  inputDelay = 3;
                  frameTime = 0;
              }
              break;
          case 2:
              if (tickCount != 0) {
                  inputDelay = 3;
                  frameTime = 0;
              }
              break;
          case 3:
              int i = 0;
              hasVibration = false;
              flags = 64;
              // Script commands run first so that their positions and flags are in place before
              // the players are simulated in this frame.
              executeScript();
              if (dirty) {
                  for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                      for (int pIdx = 0; pIdx < 11; pIdx++) {
                          int[] p = units[teamIdx][pIdx];
                          int dx = ((cursor3[0] - p[0]) >> 8),
                                  dy = ((cursor3[1] - p[1]) >> 8);
                          p[29] = ResourceLoader.angle(dx, dy) & 0xff;
                          p[30] = ResourceLoader.sqrt((dx * dx + dy * dy) >> 16);
                          moveEntity(p, teamIdx);
                          // Positions are clamped to 0..6 << 20 horizontally and 0..10 << 20
                          // vertically after moving and before entering the grid.
                          if (p[0] < 0) {
                              p[0] = 0;
                          }
                          if (p[0] > 6 << 20) {
                              p[0] = 6 << 20;
                          }
                          if (p[1] < 0) {
                              p[1] = 0;
                          }
                          if (p[1] > 10 << 20) {
                              p[1] = 10 << 20;
                          }
                          // Grid index is pIdx << 1 | teamIdx, the same packing cursor3[18] uses
                          // in the kick commands.
                          registerInGrid(p, pIdx << 1 | teamIdx);
                          boolean handled = updateActor(p, teamIdx);
                          if ((p[10] & 0x400) != 0 && !handled && pIdx != 0) {
                              moveUnit(p, teamIdx);
                          }
                          // Bit 0x400 only lasts one frame. It is cleared on the unit and on both
                          // entityParts of the team.
                          p[10] &= ~1024;
                          entityParts[teamIdx][0][10] &= ~1024;
                          entityParts[teamIdx][1][10] &= ~1024;
                          if (!hasVibration) {
                              if (p[23] == 28 && p[42] == 0) {
                                  p[23] = 31;
                              }
                              advanceAnimation(p);
                          }
                      }
                  }

                  updateBall();
                  updateMatchState();
              }
              break;
          case 4:
              if (--frameTime < 0) {
                  nextScreen = 4;
                  lastMenuChoice = -1;
                  changeScreen(3);
              }
              break;
          case 5:
              batterSide = 0;
              ++baseIndex;
              if (baseIndex > 8) {
                  inputDelay = 4;
                  frameTime = 30;
              } else {
                  inputDelay = 0;
                  frameTime = 0;
              }
              break;
      }
  }

  // Interprets tutorial script commands until a wait is scheduled
  private static void executeScript() {
      if (--loadTotal <= 0) {
          do {
              fieldLevel = fontData[batterSide++];
              switch (fieldLevel) {
                  case 0:
                      for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                          for (int pIdx = 0; pIdx < 11; pIdx++) {
                              for (int i = 0; i < 52; i++) {
                                  if (i != 12 && i != 11 && i != 6 && i != 13) {
                                      units[teamIdx][pIdx][i] = 0;
                                  }
                              }
                              units[teamIdx][pIdx][13] = pIdx;
                          }
                      }
                      for (int i = 0; i < 21; i++) {
                          if (i != 12 && i != 11) {
                              cursor3[i] = 0;
                          }
                      }
                      aggressive = false;
                      boosting = false;
                      break;
                  case 2:
                      // These bytes keep their sign. Command 1 below masks its bytes to 0..255
                      // instead.
                      aiTimer = fontData[batterSide++];
                      fadeLevel = fontData[batterSide++];
                      animFrame = fontData[batterSide++];
                      cursor3[aiTimer] = fadeLevel << animFrame;
                      break;
                  case 1:
                      aiTimer = fontData[batterSide++] & 255;
                      fadeLevel = fontData[batterSide++] & 255;
                      animFrame = fontData[batterSide++] & 255;
                      frameCount = fontData[batterSide++] & 255;
                      // Writes unit field fadeLevel of slot aiTimer in the team chosen by command
                      // 3 as animFrame << frameCount.
                      units[animTick3][aiTimer][fadeLevel] = animFrame << frameCount;
                      break;
                  case 3:
                      animTick3 = fontData[batterSide++];
                      break;
                  case 4:
                      hasVibration = true;
                      aiTimer = fontData[batterSide++];
                      // Stepping back 2 bytes (opcode plus argument) repeats this command next
                      // frame until the key matches. An argument of 255 accepts any nonzero key.
                      if (tickCount != aiTimer && ((aiTimer & 255) != 255 || tickCount == 0)) {
                          batterSide -= 2;
                      }
                      if (!hasNetwork) {
                          hasNetwork = true;
                          inputDelay = 2;
                          frameTime = 50;
                          GameEngine.messageArgs[2] = 25;
                          GameEngine.messageArgs[3] = baseIndex;
                          GameEngine.showMessage(2);
                      }
                      break;
                  case 5:
                      aiTimer = fontData[batterSide++];
                      moveUnit(units[animTick3][aiTimer], animTick3);
                      break;
                  case 7: {
                      boolean check = false;
                      hasVibration = true;
                      aiTimer = fontData[batterSide++];
                      if (aiTimer == 0 || aiTimer == 1) {
                          // Holding bit 16 adds 20 per frame up to 100. Once past 50 the bit is
                          // cleared, which ends the hold. Holding from 0 gives 20, 40, 60, then
                          // release at 60. Argument 0 needs a release below 50 and argument 1
                          // needs 50 or more. A release on the wrong side resets the charge.
                          if ((tickCount & 16) != 0 && bonusA > 50) {
                              tickCount &= -17;
                          }
                          if ((tickCount & 16) != 0 && bonusA != 100) {
                              bonusA += 20;
                              if (bonusA > 100) {
                                  bonusA = 100;
                              }
                          } else {
                              if (bonusA != 0) {
                                  if (aiTimer == 0) {
                                      if (bonusA < 50) {
                                          check = true;
                                      } else {
                                          bonusA = 0;
                                      }
                                  } else if (aiTimer == 1) {
                                      if (bonusA >= 50) {
                                          check = true;
                                      } else {
                                          bonusA = 0;
                                      }
                                  }
                              }
                          }
                      }
                      // The same charge rule as above, on bit 32 with actionTimer. Argument 2
                      // wants a short hold and argument 3 a long one.
                      if (aiTimer == 2 || aiTimer == 3) {
                          if ((tickCount & 32) != 0 && actionTimer > 50) {
                              tickCount &= -33;
                          }
                          if ((tickCount & 32) != 0 && actionTimer != 100) {
                              actionTimer += 20;
                              if (actionTimer > 100) {
                                  actionTimer = 100;
                              }
                          } else {
                              if (actionTimer != 0) {
                                  if (aiTimer == 2) {
                                      if (actionTimer < 50) {
                                          check = true;
                                      } else {
                                          actionTimer = 0;
                                      }
                                  } else if (aiTimer == 3) {
                                      if (actionTimer >= 50) {
                                          check = true;
                                      } else {
                                          actionTimer = 0;
                                      }
                                  }
                              }
                          }
                      }
                      if (aiTimer == 4 && (tickCount & 32) != 0) {
                          check = true;
                      }
                      if (!check) {
                          // If the input was not met, the command is re-read next frame and the
                          // help message is shown once per script.
                          batterSide -= 2;
                          if (!hasNetwork) {
                              hasNetwork = true;
                              inputDelay = 2;
                              frameTime = 50;
                              GameEngine.messageArgs[2] = 25;
                              GameEngine.messageArgs[3] = baseIndex;
                              GameEngine.showMessage(2);
                          }
                          return;
                      }
                      break;
                  }
                  case 6: {
                      aiTimer = fontData[batterSide++];
                      fadeLevel = fontData[batterSide++];
                      // cursor3[18] holds the kicking unit as pIdx << 1 | team.
                      int i = cursor3[18];
                      units[i & 1][i >> 1][28] = aiTimer << 1 | animTick3;
                      kickBall(units[i & 1][i >> 1], cursor3, 0, 2);
                      if (fadeLevel == 0) {
                          aggressive = true;
                      } else if (fadeLevel == 1) {
                          boosting = true;
                      }
                      break;
                  }
                  case 8: {
                      aiTimer = fontData[batterSide++];
                      fadeLevel = fontData[batterSide++];
                      int i = cursor3[18];
                      units[i & 1][i >> 1][28] = aiTimer << 1 | animTick3;
                      kickBall(units[i & 1][i >> 1], cursor3, 0, 2);
                      launchPending = true;
                      // The charge from commands 7 with arguments 2 or 3 carries into this kick.
                      aggression = actionTimer;
                      break;
                  }
                  case 9:
                      aiTimer = fontData[batterSide++];
                      if (aiTimer == 1) {
                          dirty = true;
                      } else {
                          dirty = false;
                          inputDelay = 2;
                          frameTime = 50;
                          GameEngine.messageArgs[2] = 25;
                          GameEngine.messageArgs[3] = baseIndex;
                          GameEngine.showMessage(2);
                      }
                      break;
                  case 10:
                      aiTimer = fontData[batterSide++];
                      assignMove(units[animTick3][aiTimer], animTick3, 0, 0, 48);
                      break;
                  case 11:
                      aiTimer = fontData[batterSide++];
                      fadeLevel = fontData[batterSide++];
                      if (fadeLevel == 0) {
                          ballX = units[animTick3][aiTimer];
                      } else if (fadeLevel == 1) {
                          ballY = units[animTick3][aiTimer];
                      }
                      break;
                  case 15:
                      aiTimer = fontData[batterSide++];
                      fadeLevel = fontData[batterSide++];
                      // Delay is aiTimer << fadeLevel frames, so 3 and 4 give 48.
                      loadTotal = aiTimer << fadeLevel;
                      break;
                  case 16:
                      // End of script. Step 5 picks the next one.
                      inputDelay = 5;
                      return;
              }
          } while (loadTotal <= 0);
      }
  }


  private static void drawLogo(Graphics graphics) {
      graphics.setGrayScale(255);
      // flags 2 switches the background to black. Anchor 3 centres the image on both axes.
      if (flags == 2) {
          graphics.setColor(0);
      }
      graphics.fillRect(0, 0, 240, 320);
      if (flags < 3 && logoImage != null) {
          graphics.drawImage(logoImage, 120, 160, 3);
      }
  }

    /**
     * Each logo shows for 2000 ms. Once flags reaches 3 the image is released, the 17 slots are
     * set up and the menu opens. The millisecond value is cut to int on both sides, so the
     * difference stays right across a wrap.
     */
    private static void updateLogo() {
        int elapsed = (int) System.currentTimeMillis() - lastLogoTime;
        int i = 0;
        if (elapsed > 2000) {
            lastLogoTime = (int) System.currentTimeMillis();
            flags++;
            if (flags >= 3) {
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                for (int sec = 0; sec < 17; sec++) {
                    GameEngine.initSlot(2, sec, lastMenuChoice);
                }
                changeScreen(4);
                return;
            } else {
                logoImage = null;
                System.gc();
                // The previous image is dropped and collected before the next logo loads, so only
                // one is held at a time.
                logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo").append(flags).append(".png").toString());
            }
        } else if (logoImage == null) {
            logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo").append(flags).append(".png").toString());
        }
    }

  public GameCanvas(FIFA2007 midlet) {
      ((Canvas) this).setFullScreenMode(true);
      GameCanvas.midlet = midlet;
      new AudioManager(GameCanvas.midlet);
      new ResourceLoader(GameCanvas.midlet);
      running = true;
      changeScreen(0);
  }

  private static void initResources() {
      // lastLogoTime counts down here. At the end it is set to the clock for updateLogo.
      if (--lastLogoTime < 0) {
          loadTables();
          // 20 groups of three buffers: 17, 3 and 1 chars.
          animFrames = new char[2][60][];
          commentaryText = new char[2][16];
          for (int x = 0; x < 20; x++) {
              animFrames[0][x * 3 + 0] = new char[17];
              animFrames[0][x * 3 + 1] = new char[3];
              animFrames[0][x * 3 + 2] = new char[1];
              animFrames[1][x * 3 + 0] = new char[17];
              animFrames[1][x * 3 + 1] = new char[3];
              animFrames[1][x * 3 + 2] = new char[1];
          }
          codes = new int[10];
          keyMap = new byte[256];
          AudioManager.setup(labels, 3, langValues, 1);
          new GameEngine();
          readMoreGamesConfig();
          int j;
          for (j = 0; j < 256; j++) {
              keyMap[j] = 0;
          }
          // Digit keys 2/8/4/6 map to up 4, down 8, left 1, right 2. Keys 5 and 0 map to fire 16,
          // and * and # to 32. The low bytes 249..255 cover the negative game-key codes.
          keyMap[50] = 4;
          keyMap[56] = 8;
          keyMap[52] = 1;
          keyMap[54] = 2;
          keyMap[53] = 16;
          keyMap[48] = 16;
          keyMap[48] = 16;
          keyMap[42] = 32;
          keyMap[35] = 32;

          keyMap[253] = 1;
          keyMap[252] = 2;
          keyMap[255] = 4;
          keyMap[254] =8;
          keyMap[251] = 16;
          keyMap[250] = 64;
          keyMap[249] =  32;

          System.gc();
          changeScreen(2);
          // Heavy assets are loaded once per run, even if this screen comes back.
          if (!assetsLoaded) {
              System.gc();
              loadResources();
              initRenderState();
              loadPlayerModel();
              assetsLoaded = true;
              System.gc();
          }
          lastLogoTime = (int) System.currentTimeMillis();
      }
  }

  public final synchronized void startThread() {
      if (gameThread == null) {
          gameThread = new Thread(this);
          gameThread.start();
      }
  }

  /**
   * run() stops at its next check of gameThread.
   */
  public static synchronized void stopThread() {
      gameThread = null;
  }

  public final void hideNotify() {
      isTournament = true;
      flashEnabled = true;
      idleTimer = 0;
      AudioManager.stopAll();
  }

  public final void showNotify() {
      isTournament = true;
      tickCount = 0;
      GameEngine.refreshMode = 10;
  }

  public final void keyRepeated(int keyCode) {
  }

  /**
   * Screens 4, 7 and 14 keep the last key until handleInput consumes it. Other screens drop it on
   * release.
   */
  public final void keyReleased(int keyCode) {
      if (currentScreen != 4 && currentScreen != 7 && currentScreen != 14) {
          tickCount = 0;
      }
  }

  public final void keyPressed(int keyCode) {
      if (keyMap != null) {
          // keyCode & 255 folds negative key codes into the table, so -3 reads entry 253.
          tickCount = keyMap[keyCode & 255] & 255;
      }
      if ((tickCount & 128) != 0) {
          tickCount |= 32;
          hideNotify();
          showNotify();
      }
  }

  public final void run() {
      while (gameThread != null) {
          if (!((Displayable) this).isShown()) {
              flashEnabled = true;
          }
          long n = System.currentTimeMillis();

          switch (currentScreen) {
              case 0:
                  initResources();
                  break;
              case 1:
                  updateIntro();
                  break;
              case 2:
                  updateLogo();
                  break;
              case 3:
              case 15:
              case 17:
                  if (flashEnabled) {
                      flashEnabled = false;
                      GameEngine.reset(false);
                      changeScreen(3);
                  }
                  updateTransitionOut();
                  break;
              // Screen 14 falls through to 7, which falls through to 4/13 and then 16/18. Each
              // later screen runs the shared input handling below.
              case 14:
                  if ((tickCount & 112) != 0) {
                      changeScreen(13);
                  }
              case 7:
                  flashEnabled = false;
                  int i = 0;
                  if (tickCount != 0) {
                      for (int x = 0; x < 2; x++) {
                          // Each cheat sequence advances on a matching key and restarts on any
                          // other. A negative byte marks its end. The first two work only after
                          // cheatUnlocked is set.
                          if (tickCount == cheatCodes[x][cheatPos[x]]) {
                              cheatPos[x]++;
                              if (cheatCodes[x][cheatPos[x]] < 0 && cheatUnlocked) {
                                  AudioManager.stopAll();
                                  AudioManager.play(1, false);
                                  cheatPos[x] = 0;
                                  cheatArmed[x] = !cheatArmed[x];
                                  if (cheatArmed[0]) {
                                      phase2 = 91;
                                      phase = 2;
                                      playerState[0][8] = playerState[1][8] + 2;
                                      cheatArmed[0] = false;
                                  }
                                  if (cheatArmed[1]) {
                                      if (phase <= 2) {
                                          phase2 = 91;
                                          phase = 2;
                                      } else {
                                          phase2 = 130;
                                          phase = 4;
                                      }
                                      int[] is = playerState[0];
                                      playerState[1][8] = 1;
                                      is[8] = 1;
                                      cheatArmed[1] = false;
                                  }
                              }
                          } else {
                              cheatPos[x] = 0;
                          }
                      }
                  }
              case 4:
              case 13:
                  // The unlocking sequence is tracked only on screen 4 with menu page 1, entry 1
                  // selected.
                  if (tickCount != 0 && currentScreen == 4) {
                      if (GameEngine.menuPage == 1 && GameEngine.menuIndex == 1) {
                          if (tickCount == cheatCodes[2][cheatPos[2]]) {
                              cheatPos[2]++;
                              if (cheatCodes[2][cheatPos[2]] < 0) {
                                  cheatUnlocked = true;
                              }
                          } else {
                              cheatPos[2] = 0;
                          }
                      }
                  }
              case 16:
              case 18:
                  GameEngine.handleInput(tickCount);
                  tickCount = 0;
                  break;
              case 5:
                  updateTransitionIn();
                  break;
              case 6:
                  if (FIFA2007.instance != null) {
                      if (flashEnabled) {
                          flashEnabled = false;
                          changeScreen(7);
                      } else {
                          try {
                              if (gameMode == 5 && inputDelay == 2 || inputDelay == 3 && fieldLevel == 7) {
                                  GameEngine.handleInput(tickCount);
                              }
                              if (flags == 2097152 || flags == 4194304) {
                                  try {
                                      handleKey(flags);
                                  } catch (Exception e) {
                                      break;
                                  }
                              } else {
                                  clearInput();
                                  if (flags == 1048576 && (tickCount & 16) != 0) {
                                      countdown = 0;
                                      tickCount = 0;
                                  }
                              }
                          } catch (Exception e) {
                          }
                      }
                  }
              default:
                  break;
          }
          ((Canvas) this).repaint();
          ((Canvas) this).serviceRepaints();

          // Sleeps what is left of a 66 ms frame. Slow frames don't sleep.
          n = System.currentTimeMillis() - n;
          if ((n = 66L - n) < 0) {
              n = 0;
          }
          System.currentTimeMillis();
          if (n > 0) {
              try {
                  Thread.sleep(n);
              } catch (Exception e) {
              }
          }
          // Screen 9 paints black and sets allowContinue, so the app quits on the loop after that
          // paint.
          if (currentScreen == 9) {
              if (allowContinue) {
                  midlet.quit();
              }
          }
      }
  }

  public final void paint(Graphics graphics) {
      if (running) {
          switch (currentScreen) {
              case 0:
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  try {
                      int i = 160;
                      i -= 40;
                      graphics.setClip(0, 0, 240, 320);
                      graphics.setColor(255, 255, 255);
                      for (int j = 0; j < 5; j++) {
                          // Anchor 17 is top edge, centred horizontally. The five lines start at y
                          // = 120, 20 apart.
                          graphics.drawString(loadingTexts[j], 120, i, 17);
                          i += 20;
                      }
                  } catch (Exception e) {
                  }
                  break;
              case 1:
                  clearScreen(graphics);
                  break;
              case 2:
                  drawLogo(graphics);
                  break;
              case 3:
                  drawTransition(graphics);
                  break;
              case 4:
              case 16:
              case 18:
                  GameEngine.draw(graphics);
                  break;
              case 5:
                  drawTransition(graphics);
                  break;
              case 6:
                  try {
                      if (!flashEnabled) {
                          if (flags == 2097152) {
                              drawReplayFrame(graphics, 0);
                          } else if (flags == 4194304) {
                              drawReplayFrame(graphics, 1);
                          } else {
                              renderFrame(graphics);
                          }
                      }
                  } catch (Exception e) {
                  }
                  break;
              case 7:
              case 13:
                  renderFrame(graphics);
                  GameEngine.refreshMode = 1;
                  GameEngine.draw(graphics);
                  break;
              case 9:
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  allowContinue = true;
                  break;
              case 14:
                  if (isTournament) {
                      drawReplayFrame(graphics, 1);
                  }
                  buildTeamRecords();
                  GameEngine.refreshMode = 1;
                  GameEngine.draw(graphics);
                  drawText(graphics, charBuffer, 0, 60, true, 1);
                  drawText(graphics, labelBuffer, 320 - (buttonData[5] * 2 + 5), 60, true, 0);
                  break;
          }
      }
      // isTournament is raised by the notify callbacks and lasts for one paint, so screen 14
      // redraws its background only then.
      isTournament = false;
  }

    /**
     * A frameDelay of 0 turns vibration off. Failures from the display are ignored.
     */
    public static void vibrate2(int time) {
        if (GameCanvas.frameDelay == 0) {
            return;
        }
        try {
            Display.getDisplay(midlet).vibrate(time);
        } catch (Exception ex) {
        }

    }

}
