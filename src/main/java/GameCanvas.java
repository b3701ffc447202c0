import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class GameCanvas extends Canvas implements Runnable {
   public static FIFA2007 midlet;
   private static boolean running;
   public static Thread gameThread;
   private static byte[] keyMap;
   public static int keyState;
   private static int[][] animTable;
   private static int[][] frameSequences;
   private static byte[] stateTable;
   private static int[] maneuverTable;
   // [team][index] unit records; index 0 is the keeper
   private static int[][][] units;
   private static int[][][] entityParts;
   public static int matchLength = 3;
   private static int millisPerMinute;
   private static int millisPerSecond;
   private static int startTime;
   /** Current match minute */
   private static int matchMinute;
   private static int matchSecond;
   private static boolean running2 = true;
   public static int skillLevel;
   private static int[] angleTable;
   private static int animTick;
   private static int aimX;
   private static int aimY;
   private static int aimHeight;
   private static int distanceWeightedPower;
   private static int heightWeightedPower;
   private static int shotPower;
   private static int[] savedBallPos;
   private static int[] ballCurveX;
   private static int[] ballCurveY;
   private static int[] ballCurveZ;
   private static int[] diveCurveX;
   private static int[] diveCurveY;
   private static int[] diveCurveZ;
   /** Per-team statistics; index 8 holds the score */
   public static int[][] teamState;
   private static int[] ballState;
   private static int passCharge;
   private static int shotCharge;
   /**
   * Side index, 0 or 1. It is also the low bit of packed unit references.
    */
   private static int side;
   /**
   * Ring buffer of the last 64 key states, indexed by keyWriteIndex (write) and keyReadIndex
   * (read).
    */
   private static int[] keyHistory;
   private static int[][] formationLines = {{3, 4, 4, 2}, {3, 4, 3, 3}, {3, 3, 5, 2}, {3, 4, 5, 1}, {3, 5, 3, 2},
         {3, 3, 4, 3}, {4, 4, 2, 3, 1}, {3, 5, 4, 1}, {4, 4, 3, 2, 1}, {4, 4, 4, 1, 1}};
   private static int[] dirTableFwd;
   private static int[] dirTableRev;
   private static int keyWriteIndex;
   private static int keyReadIndex;
   private static int keyRepeatTimer;
   private static int lastDirectionKey;
   private static int pendingState;
   public static int gameMode;
   public static int matchType;
   public static int vibrationEnabled;
   private static int delay;
   private static int countdown;
   public static int phase;
   public static int tieBreakRule;
   private static int lastStepX;
   private static int lastStepY;
   private static int lastStepZ;
   private static int cursor = 0;
   /**
   * Angles index 256 entries per turn. Adding 64 (a quarter turn) gives the second component.
    */
   private static int[] sinTable;
   private static int[] controlledPlayer;
   private static int[] ballCarrier;
   private static int[] shortPassReceiver;
   private static int[] longPassReceiver;
   private static int[] setPieceTaker;
   private static int[] shortKickReceiver;
   private static int[] longKickTarget;
   private static int[] aimPoint;
   private static int[] centerMarker;
   // pitch zones as {left, top, right, bottom}
   private static int[][] zones;
   private static int[][] wallOrder;
   private static int[] wallSizes;
   private static int freeKickX;
   private static int freeKickY;
   private static int[] foulPlayer;
   private static int fouledTeam;
   private static int[] fouledPlayer;
   private static int cooldown;
   private static int lastDirection;
   private static int attackMode;
   private static int attackRange;
   private static int[] boundary;
   private static int facingDir;
   // [row][col][0] holds the number of ids stored after it
   private static byte[][][] gridCells;
   private static boolean shortPassPending;
   private static boolean longPassPending;
   private static boolean boosting2;
   private static boolean leftSelected;
   private static boolean passBlocked;
   private static boolean launchPending;
   private static boolean isNight;
   private static boolean actionQueued;
   private static boolean inEndZone;
   private static boolean inAttackingThird;
   private static int endZoneIndex;
   private static boolean keepLongReceiver;
   private static boolean keepShortReceiver;
   private static boolean upPressed;
   private static boolean downPressed;
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static boolean actionPending;
   private static boolean freeKickIsPass;
   private static boolean[][] rowInLane = {{false, false, false}, {false, false, false}};
   private static int[][] currentPointer = {{0, 0, 0}, {0, 0, 0}};
   private static int[][][] teamBaseBounds;
   private static int[][][] baseBounds;
   private static int[][][] laneBounds;
   private static int[][] previewBounds;
   private static int[][] formationTable;
   private static int[][] endZones;
   private static int[] penaltyTakers;
   /** Penalty outcomes per team and kick */
   private static boolean[][] penaltyResults;
   private static int penaltyKicksTaken;
   private static int targetMarkX;
   private static int targetMarkY;
   private static int[] goalieTable;
   private static int nearestDistance;
   private static int menuSelection = 0;
   private static int menuTop = 0;
   private static byte[] scriptData;
   private static int messageIndex;
   private static int scriptWait;
   private static int scriptPos;
   private static int scriptCommand;
   private static int scriptArg1;
   private static int scriptArg2;
   private static int scriptArg3;
   private static int scriptArg4;
   private static int scriptTeam;
   private static int tutorialStage;
   private static int stageTimer;
   private static char[] tickerText;
   private static boolean simulationOn;
   private static boolean waitingForInput;
   private static boolean hintShown;
   private static Image logoImage;
   public static boolean pauseRequested;
   private static int matchState;
   public static int currentScreen;
   public static int nextScreen;
   public static int lastLogoTime;
   public static int idleTimer;
   public static boolean readyToQuit;
   public static boolean fullRepaintNeeded;
   private static String[] effectNames;
   private static String[] musicNames;
   public static boolean teamsSwapped;
   public static char[][] matchTeamCodes;
   public static char[][] matchTeamNames;
   public static char[][][] matchPlayerNames;
   public static byte[][] slotPlayerIds;
   public static byte[] byteBuffer;
   public static byte[] setPieceTakerSlots;
   private static int[][] teamColors;
   private static int[] savedMatchState;
   private static boolean restorePending;
   private static Image loadingCaption;
   public static int extraLoadSteps;
   public static int extraLoadProgress;
   private static String[] loadingTexts;
   private static int errorCode;
   public static int returnMenuPage;
   public static byte[][] cheatCodes;
   public static byte[] cheatPos;
   public static boolean[] cheatArmed;
   public static boolean cheatUnlocked;
   private static byte colorPhase;
   private static int[] shortPassFlashColors;
   private static int[] longPassFlashColors;
   private static int[] radarTeamColors;
   public static int paletteIndexA;
   public static int paletteIndexB;
   private static Image goalImage;
   private static byte[] goalFrames;
   /** Per letter: current x, current y, rest x, rest y */
   private static short[] letterPositions;
   private static byte[] letterStates;
   private static int homeNameOffset;
   private static int awayNameOffset;
   private static Image penaltiesImage;
   private static byte[] penaltiesFrames;
   /** Pairs of character and frame index */
   private static char[] letterMap;
   private static byte[] letterFrames;
   private static Image hudImage;
   private static byte[] hudFrames;
   private static int radarWidth;
   private static int radarHeight;
   private static int radarX;
   private static int radarY;
   private static int[][] hudLayout;
   private static int penaltyRowY;
   private static int powerBarFullWidth;
   private static char[] statsTitle;
   private static int[] tickerOffsets;
   private static Image targetImage;
   private static byte[] targetFrames;
   public static int colorTheme;
   public static int pitchPaletteVariant;
   private static Image pointerImage;
   private static byte[] pointerFrames;
   public static boolean assetsLoaded;
   // Camera
   private static float cameraYaw;
   private static float cameraPitch;
   private static float cameraDistance;
   private static float[] cameraPos;
   private static float[] cameraPrev;
   private static float angleOld;
   private static float previousPitch;
   private static boolean cameraCutPending;
   private static float easingDivisor;
   private static float previousDistance;
   private static boolean settleCheckPending;
   private static int[] thresholds;
   private static boolean cameraSettled;
   private static boolean groundSnap;
   private static float minCameraPitch;
   private static float climbOffset;
   private static float climbStep;
   private static float orbitYaw;
   public static int cameraView;
   public static int cameraZoom;
   private static int[][] cameraDistances;
   private static int cameraIndex;
   private static int previousCameraIndex;
   private static float[][] cameraSlots;
   private static int replayCameraChoice;
   private static int[][] replayCameraSlots;
   private static int randomIndex;
   private static int[] highlightCameraChoices;
   private static float[][] history;
   private static int historyIndex;
   private static float[] laneOffset;
   private static float[] focusPoint;
   private static int previousFlags;
   private static float[] fixedPos;
   private static float fixedAngle;
   // Camera sequence
   private static int tourPlayer;
   private static boolean[] touredPlayers;
   private static int tourShotTimer;
   private static int tourCameraPitch;
   private static int tourCameraYaw;
   private static boolean teamIntroShot;
   private static int focusIndex;
   private static int angleIndex;
   private static boolean cutOnNextTourShot;
   private static float[][] clampBounds;
   private static float[][] objectTransforms;
   private static float fovTangent;
   private static float focalLength;
   private static float focalDistance;
   private static int viewSector;
   private static boolean hideMarkers;
   private static float yawStep;
   private static float pitchStep;
   public static Random random;
   private static int[][] directionTable;
   private static float[] cameraWorldMatrix;
   private static float[] flippedCameraMatrix;
   private static float[] inverseMatrix;
   private static Image[] backgroundImages;
   private static int[] backgroundSequence;
   private static int backgroundDrift;
   private static short[] angleLookup;
   private static boolean forcePitchMeshes;
   private static int swaySweep;
   private static int swayLimit;
   private static boolean swayDecreasing;
   private static boolean swayJitterDown;
   private static int angleOffset;
   private static boolean[][] markerEnabled;
   private static float[][] clampedPoints;
   private static boolean hudVisible;
   private static int pitchVariant;
   private static int tourAnimationTime;
   private static boolean tourAnimationActive;
   private static int[] tourAnimationFrames;
   private static int eventIndex;
   // rows of { mesh count, first user id, first slot in segmentMeshes }
   private static int[][] segmentTable;
   private static Graphics3D graphics3D;
   private static World loadedWorld;
   private static Background background;
   private static PolygonMode perspectivePolygonMode;
   private static PolygonMode flatPolygonMode;
   private static CompositingMode alphaCompositing;
   private static CompositingMode replaceCompositing;
   private static CompositingMode solidCompositing;
   private static VertexBuffer spriteVertexBuffer;
   private static VertexArray spritePositions;
   private static VertexArray spriteNormals;
   private static VertexArray spriteColors;
   private static TriangleStripArray spriteStrip;
   private static Mesh spriteMesh;
   private static Appearance spriteAppearance;
   private static Mesh pitchSurfaceMesh;
   private static Appearance pitchSurfaceAppearance;
   private static Transform pitchSurfaceTransform;
   private static Texture2D pitchTexture;
   private static Mesh infieldMesh;
   private static Appearance infieldAppearance;
   private static Transform pitchTransform;
   private static Mesh pitchOverlayMesh;
   private static Mesh sceneBallMesh;
   private static Appearance sceneBallAppearance;
   private static Material sceneBallMaterial;
   private static Transform sceneBallTransform;
   private static PolygonMode sceneBallPolygonMode;
   private static Mesh crossbarMesh;
   private static Appearance crossbarAppearance;
   private static Transform crossbarTransform;
   private static Transform bottomCrossbarTransform;
   private static Mesh topLeftFlagMesh;
   private static Appearance cornerFlagAppearance;
   private static Material cornerFlagMaterial;
   private static Transform cornerFlagTransform;
   private static Camera mainCamera;
   private static Transform cameraTransform;
   private static Transform inversionTransform;
   private static Transform markTransform;
   private static Transform instanceTransform;
   private static TriangleStripArray markStrip;
   private static VertexArray markPositions;
   private static VertexArray[] markTexCoords;
   private static VertexBuffer[] markVertexBuffers;
   private static Appearance markAppearance;
   private static World overlayWorld;
   private static Transform projectionTransform;
   private static Camera overlayCamera;
   private static Mesh bottomCrossbarMesh;
   private static Mesh topRightFlagMesh;
   private static Mesh bottomLeftFlagMesh;
   private static Mesh bottomRightFlagMesh;
   private static World sceneWorld;
   private static Camera sceneCamera;
   private static float[][][][] cellList;
   private static Mesh[] segmentMeshes;
   private static Mesh markerMesh;
   private static Appearance markerAppearance;
   private static CompositingMode overlayCompositing;
   private static boolean isSetUp;
   private static Appearance[][][] appearances;
   private static Mesh trophyMesh;
   private static boolean debugOverlay;
   // Replay ring buffer of 6500 ints; -32768 marks the start of a frame.
   private static int[] replayRing;
   private static int replayRingPos;
   private static int ringOldestFrame;
   private static int ringNewestFrame;
   private static byte replayClipType;
   private static Image replayIconImage;
   private static byte[] replayIconData;
   public static byte replayIconBlink;
   private static Image[] buttonImages;
   private static byte[] buttonData;
   private static boolean replayPaused;
   private static int replayCaptionTeam;
   private static int replayCaptionPlayer;
   private static boolean replayRecording;
   private static char[] matchTitle;
   // Saved replay clips; clipTable holds start, end and type per clip.
   private static int[] clipBuffer;
   private static int replayPos;
   private static int clipsEnd;
   private static byte clipCount;
   private static byte[] clipTypeCounts;
   private static int[] clipTable;
   private static boolean stateChanged;
   private static boolean firstFrame = true;
   private static boolean switchRequested;
   private static int[] workBuffer;
   private static int[] auxBuffer;
   private static int[] spareBuffer;
   private static int[] valueBuffer;
   private static int[] resultBuffer;
   private static int[] tempBuffer;
   public static boolean enterFromRight;
   private static boolean active = true;
   private static int[] selectedSprite;
   private static int[] passerSprite;
   private static int[] receiverSprite;
   private static int[] chaserSprite;
   private static int[] markerSprite;
   private static int[][] tableData;
   public static byte[] byteData;
   private static int[] intBuffer;
   private static int[] markedPlayer;
   private static int foulType;
   private static int pauseCounter;
   private static boolean aiDribble;
   private static boolean[][] buttonStates = {{false, false, false}, {false, false, false}};
   private static int avoidCooldown = 0;
   private static int frameCount;
   private static int turnDelay;
   private static int switchCooldown = 0;
   private static int auxValue;
   private static int[] recordBuffer;
   private static int[] scratchRecord;
   private static int stateValue;
   private static int stateCounter;
   private static int[][] gridTable;
   private static int[][][] unitBuffer;
   private static int actionHoldTimer;
   private static int reboundCountdown;
   private static int gameTimer;
   private static int[] sprites;
   private static int turnFlags7;
   private static boolean optionFlag;
   private static byte[] rawData;
   private static boolean firstRun = true;
   private static int[] valueTable;
   private static int[] indexTable;
   private static int subState;
   private static boolean stateFlag;
   private static int[][] intTable;
   private static int[] intData;
   private static int stateValue0;
   private static int stateValue1;
   private static int stateValue2;
   private static int stateValue3;
   private static int stateValue4;
   private static int stateValue5;
   public static char[][][] charTables;
   public static byte[] sharedBytes;
   private static boolean followingChoreography;
   private static int[][] cellTable;
   private static int strikerOutcome;
   private static boolean[][] occupiedCells;
   private static int attackingPosition;
   private static int camTarget = 0;
   public static char[][][] animClips;
   private static int[] stateValues;
   private static int[] frameValues;
   private static boolean[][] cellFlags;
   private static int frameCounter;
   public static byte[][] byteTables;
   private static int[] shadowVector;
   private static int windScale;
   private static final int SPRITE_DATA_SIZE = 2072;
   private static boolean textShown2;

   private static int cornerPoints;

   private static int baseColorIndex;

   private static int viewportTop;

   private static int scissorLeft;

   private static int bottomClip;

   private static int okRectY2;
   private static int textIndex;
   private static boolean continuePending;
   private static int stateTimer;
   private static int fieldLevel;
   private static int baseIndex;
   private static int loadTotal;
   private static int aiTimer;
   private static int fadeLevel;
   static {
      byte[] emptyBytes = {};
      messageIndex = 1;
      tutorialStage = 0;
      stageTimer = 0;
      simulationOn = true;
      waitingForInput = false;
      readyToQuit = false;
      fullRepaintNeeded = false;
      effectNames = new String[]{"whistle1", "whistle2", "crowd"};
      musicNames = new String[]{"music"};
      teamsSwapped = false;
      matchTeamCodes = new char[][]{{'H', 'O', 'M'}, {'A', 'W', 'Y'}};
      slotPlayerIds = new byte[][]{{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}};
      byteBuffer = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
      setPieceTakerSlots = new byte[]{2, 3, 4};
      teamColors = new int[][]{{0xFFFFFF, 0xCC0000, 0xFFFFFF, 0xCC0000, 0x000000},
            {0xFFFFFF, 0x0000CC, 0xFFFFFF, 0x0000CC, 0x000000}};
      restorePending = false;
      loadingTexts = new String[]{"Loading", "Chargement", "Ladt", "Caricamento", "Cargando"};
      returnMenuPage = -1;
      cheatCodes = new byte[][]{{4, 4, 8, 8, 32, 32, -1}, {8, 8, 4, 4, 32, 32, -1}, {32, 1, 2, 1, 2, 32, -1}};
      cheatPos = new byte[]{0, 0, 0};
      cheatArmed = new boolean[]{false, false, false, false, false, false};
      cheatUnlocked = false;
      shortPassFlashColors = new int[]{0xFFFF00, 0xFFFF00, 0xFFFFFF, 0xFFFFFF};
      longPassFlashColors = new int[]{0x00FFFF, 0x00FFFF, 0xFFFFFF, 0xFFFFFF};
      radarTeamColors = new int[]{0xFF0000, 0x0000FF};
      // The radar draws the player's side in radarTeamColors[paletteIndexA], the computer's in [paletteIndexB].
      paletteIndexB = 1;
      letterMap = new char[]{'G', 1, 'O', 2, 'A', 3, 'L', 4, 'B', 5, 'U', 6, 'T', 7, 'R', 8, '!', 9, '\u00A1', 10};
      radarWidth = 96;
      radarHeight = 58;
      radarX = 240 - radarWidth - 4;
      radarY = 320 - radarHeight - 2 - 15;
      hudLayout = new int[][]{{2, 2, 44, 0}, {50, 2, 60, 1}, {114, 2, 60, 2}, {2, 262, 120, 3}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {2, 292, 0, 5}};
      penaltyRowY = 1;
      powerBarFullWidth = 100;
      colorTheme = 4;
      pitchPaletteVariant = 2;
      assetsLoaded = false;
      int[][] defaultFlags = {{0, 1, 1}, {0, 1, 1}};
      cameraPos = new float[3];
      cameraPrev = new float[3];
      angleOld = 0.0F;
      previousPitch = 0.0F;
      cameraCutPending = false;
      easingDivisor = 5.0F;
      previousDistance = 0.0F;
      settleCheckPending = false;
      thresholds = new int[2];
      cameraSettled = false;
      groundSnap = false;
      minCameraPitch = 35.0F;
      climbOffset = 0.0F;
      climbStep = 0.25F;
      orbitYaw = 0.0F;
      cameraView = 0;
      cameraZoom = 0;
      cameraDistances = new int[][]{{2300, 2900, 3500}, {2300, 2900, 3500}, {2300, 2900, 3500}, {2300, 2900, 3500}};
      cameraIndex = 2;
      previousCameraIndex = 0;
      cameraSlots = new float[][]{{0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 50.0F, 90.0F, 2900.0F},
            {1.0F, -6669.0F, -6048.0F, 1000.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -6669.0F, -6048.0F, 1000.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {1.0F, -6669.0F, 6048.0F, 1000.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -6669.0F, 6048.0F, 1000.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {1.0F, 6669.0F, 6048.0F, 1000.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 6669.0F, 6048.0F, 1000.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {1.0F, 6669.0F, -6048.0F, 1000.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 6669.0F, -6048.0F, 1000.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {0.0F, 0.0F, 0.0F, 20.0F, 0.0F, 0.0F, 20.0F, 90.0F, 90.0F, 50.0F},
            {0.0F, 0.0F, 0.0F, 20.0F, 0.0F, 0.0F, 20.0F, 90.0F, 90.0F, 900.0F},
            {2.0F, 0.0F, 0.0F, 20.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, -3360.0F, 500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, 3360.0F, 500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, 0.0F, 800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, -6054.0F, 500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, 6054.0F, 500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {0.0F, 0.0F, 6054.0F, 500.0F, -1.0F, -1.0F, -1.0F, 80.0F, 90.0F, 800.0F},
            {2.0F, -4104.0F, -6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -6156.0F, 0.0F, 1200.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -4104.0F, 6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, 6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 4104.0F, 6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 6156.0F, 0.0F, 1200.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 4104.0F, -6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 0.0F, -6048.0F, 1800.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 50.0F, 90.0F, 2900.0F},
            {2.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 90.0F, -1.0F, 700.0F}};
      replayCameraChoice = 0;
      replayCameraSlots = new int[][]{{0, 27, 15, 18, 12, 24}, {0, 27, 16, 20, 13, 22}};
      randomIndex = 0;
      highlightCameraChoices = new int[]{1, 4, 5};
      history = new float[3][3];
      historyIndex = 0;
      laneOffset = new float[]{400.0F};
      previousFlags = 0;
      fixedPos = new float[3];
      fixedAngle = 90.0F;
      tourPlayer = 0;
      touredPlayers = new boolean[22];
      tourShotTimer = 0;
      tourCameraPitch = 0;
      tourCameraYaw = 0;
      teamIntroShot = false;
      focusIndex = 0;
      angleIndex = 0;
      cutOnNextTourShot = true;
      clampBounds = new float[][]{{-2296.0F, -6776.0F, 3280.0F, 6776.0F}, {-4264.0F, -6292.0F, 4264.0F, 5324.0F},
            {-4264.0F, -5808.0F, 4264.0F, 4840.0F}, {-4264.0F, -5808.0F, 4264.0F, 5808.0F}};
      objectTransforms = new float[22][5];
      fovTangent = 0.0F;
      focalLength = 0.0F;
      focalDistance = 0.0F;
      hideMarkers = false;
      int[] emptyInts = {};
      yawStep = 0.5F;
      pitchStep = 0.5F;
      random = new Random();
      cameraWorldMatrix = new float[16];
      flippedCameraMatrix = new float[16];
      inverseMatrix = new float[16];
      backgroundDrift = 0;
      int[] noValues = {};
      forcePitchMeshes = false;
      swaySweep = 0;
      swayLimit = 15;
      swayDecreasing = false;
      swayJitterDown = false;
      angleOffset = 0;
      markerEnabled = new boolean[3][2];
      clampedPoints = new float[3][3];
      hudVisible = false;
      tourAnimationTime = 0;
      tourAnimationActive = false;
      tourAnimationFrames = new int[]{0};
      eventIndex = 0;
      segmentTable = new int[][]{{1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0},
            {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0},
            {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0},
            {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0},
            {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}, {1, 1, 0}};
      graphics3D = Graphics3D.getInstance();
      cellList = new float[2][2][4][12];
      isSetUp = true;
      debugOverlay = false;
      replayPaused = false;
      replayCaptionTeam = -1;
      replayCaptionPlayer = -1;
      replayRecording = false;
   }

/*
 * Game canvas: loads the data tables and applies state codes to units.
 */
private static void loadFormations() {
// The 120 bytes are 90 for baseBounds (10 × 3 × 3) and then 30 for formationTable (5 × 6), each
// read as 0 to 255. Both arrays must be allocated before this call.
byte[] data = ResourceLoader.loadResource("/allformationsexport.bin", 120); int pos = 0;
for (int layer = 0; layer < 10; ++layer) {
for (int row = 0; row < 3; ++row) {
for (int col = 0; col < 3; ++col) {
baseBounds[layer][row][col] = data[pos++] & 255;
}
}
}
for (int layer = 0; layer < 5; ++layer) {
for (int row = 0; row < 6; ++row) {
formationTable[layer][row] = data[pos++] & 255;
}
}
}
private static void loadTables() {
int pos = 0;
// Dropping the old tables before System.gc() lets them be reclaimed before the new ones are
// allocated.
stateTable = null;
animTable = null;
frameSequences = null;
System.gc();
stateTable = ResourceLoader.loadResource("/statetable", 356);
animTable = new int[48][8];
byte[] animData;
if ((animData = ResourceLoader.loadResource("/anims.bin", 1536)) != null) {
pos = 0;
for (int row = 0; row < 48; ++row) {
for (int col = 0; col < 8; ++col) {
int b0 = animData[pos++] & 255;
int b1 = animData[pos++] & 255;
int b2 = animData[pos++] & 255;
int b3 = animData[pos++] & 255;
// Each value is four bytes, least significant first, so 1536 bytes is 48 × 8 values.
animTable[row][col] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
}
goalieTable = new int[147];
byte[] goalData;
if ((goalData = ResourceLoader.loadResource("/goalies.bin", 588)) != null) {
pos = 0;
for (int i = 0; i < 147; ++i) {
int b0 = goalData[pos++] & 255;
int b1 = goalData[pos++] & 255;
int b2 = goalData[pos++] & 255;
int b3 = goalData[pos++] & 255;
goalieTable[i] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
maneuverTable = new int[39];
byte[] shotData;
if ((shotData = ResourceLoader.loadResource("/shots.bin", 168)) != null) {
pos = 0;
for (int i = 0; i < 39; ++i) {
int b0 = shotData[pos++] & 255;
int b1 = shotData[pos++] & 255;
int b2 = shotData[pos++] & 255;
int b3 = shotData[pos++] & 255;
maneuverTable[i] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
System.gc();
frameSequences = new int[3][6];
byte[] seqData;
if ((seqData = ResourceLoader.loadResource("/seq.bin", 72)) != null) {
pos = 0;
for (int row = 0; row < 3; ++row) {
for (int col = 0; col < 6; ++col) {
int b0 = seqData[pos++] & 255;
int b1 = seqData[pos++] & 255;
int b2 = seqData[pos++] & 255;
int b3 = seqData[pos++] & 255;
frameSequences[row][col] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
}
skillLevel = 3;
teamState = new int[2][16];
units = new int[2][11][52];
entityParts = new int[2][2][13];
sinTable = null;
passCharge = 0;
shotCharge = 0;
sinTable = ResourceLoader.loadSineTable();
ResourceLoader.loadBanks();
ResourceLoader.loadImages();
previewBounds = new int[3][3];
formationTable = null;
formationTable = new int[5][6];
baseBounds = null;
baseBounds = new int[10][3][3];
GameCanvas.loadFormations();
}
private static void collectGarbage() {
System.gc();
}
private static void initMatchData() {
shortPassReceiver = null;
longPassReceiver = null;
dirTableFwd = null;
GameCanvas.dirTableFwd = new int[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
dirTableRev = null;
GameCanvas.dirTableRev = new int[]{0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6, 0, 0, 0, 0, 0};
savedBallPos = null;
savedBallPos = new int[13];
boundary = new int[2];
ballState = null;
ballState = new int[21];
keyHistory = null;
keyHistory = new int[64];
gridCells = null;
gridCells = new byte[13][21][10];
penaltyTakers = new int[2];
penaltyResults = new boolean[2][8];
penaltyKicksTaken = 0;
passCharge = 0;
shotCharge = 0;
side = 0;
ballCurveX = null;
ballCurveY = null;
ballCurveZ = null;
ballCurveX = new int[4];
ballCurveY = new int[4];
ballCurveZ = new int[4];
diveCurveX = null;
diveCurveY = null;
diveCurveZ = null;
diveCurveX = new int[4];
diveCurveY = new int[4];
diveCurveZ = new int[4];
wallSizes = null;
GameCanvas.wallSizes = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
teamBaseBounds = null;
teamBaseBounds = new int[2][3][3];
laneBounds = null;
laneBounds = new int[2][3][3];
endZones = null;
endZones = new int[3][5];
aimPoint = null;
aimPoint = new int[13];
centerMarker = null;
centerMarker = new int[13];
zones = null;
zones = new int[9][4];
wallOrder = null;
wallOrder = new int[2][10];
// This reads teamState and units, so loadTables must run first.
if (teamState[0][0] == 1) {
GameCanvas.controlledPlayer = units[0][1];
} else {
GameCanvas.controlledPlayer = units[1][1];
}
ballCarrier = null;
side = 0;
keyWriteIndex = 0;
endZoneIndex = 0;
keyRepeatTimer = 0;
shortPassPending = false;
longPassPending = false;
passBlocked = false;
launchPending = false;
actionQueued = false;
inEndZone = false;
switchRequested = false;
isNight = false;
actionPending = false;
switchRequested = false;
phase = 0;
matchState = 0;
GameCanvas.copyBounds(0, 0);
GameCanvas.copyBounds(1, 0);
GameCanvas.initZones();
GameCanvas.computeBars();
GameCanvas.layoutUnits();
ballState[0] = 0;
ballState[1] = 0;
ballState[11] = 75;
ballState[12] = 75;
for (int zone = 0; zone < 13; ++zone) {
for (int slot = 0; slot < 21; ++slot) {
gridCells[zone][slot][0] = 0;
}
}
// Columns 0 and 2 give three bands, 0–24, 72–96 and 24–72, which together span the full 0–96
// width.
endZones[0][0] = 0;
endZones[0][2] = 24;
endZones[0][1] = 0;
endZones[0][3] = 26;
endZones[1][0] = 72;
endZones[1][2] = 96;
endZones[1][1] = 0;
endZones[1][3] = 26;
endZones[2][0] = 24;
endZones[2][2] = 72;
endZones[2][1] = 0;
endZones[2][3] = 26;
freeKickX = 6266880;
freeKickY = 1572880;
GameCanvas.initSpriteOrder();
lastDirection = cooldown = 0;
// With matchLength at 3, millisPerSecond is 768000 / 90 = 8533, shifted right by 8 to give 33. millisPerMinute is
// 46080 / 90 = 512, times 1000 is 512000, shifted right by 8 to give 2000.
millisPerSecond = matchLength * 256 * 1000 / 90 >> 8;
millisPerMinute = matchLength * 60 * 256 / 90 * 1000 >> 8;
if (teamState[0][0] == 1) {
GameCanvas.controlledPlayer = units[0][1];
} else {
GameCanvas.controlledPlayer = units[1][1];
}
// These are 48 << 16 and 80 << 16, the centre of the area setPosition accepts.
ballState[0] = 3145728;
ballState[1] = 5242880;
delay = 0;
}
private static void resetUnit(int[] unit, int team, int mode) {
unit[43] = mode;
unit[11] = 200;
unit[12] = 1600;
// Team 1 gets 128, half of a 256-step turn, so the two teams face opposite ways.
unit[20] = team * 128;
unit[6] = 32;
// Only mode 0 resets the team's entityParts; other modes keep them.
if (mode == 0) {
for (int side = 0; side < 2; ++side) {
for (int slot = 0; slot < 13; ++slot) {
entityParts[team][side][slot] = 0;
}
}
entityParts[team][0][11] = 300;
entityParts[team][0][12] = 800;
entityParts[team][1][11] = 300;
entityParts[team][1][12] = 400;
}
}
private static void setPosition(int[] unit, int x, int y) {
// Positions outside the pitch are ignored unless one of the flag bits 0xf80 is set.
if (x >= 0 && x <= 6291456 && y >= 0 && y <= 10485760 || (matchState & 3968) != 0) {
unit[14] = x;
unit[15] = y;
}
}
private static void applyState(int[] unit, int team, int x, int y, int state) {
int prevState;
// Each state has four entries in the state table: a player state, flag bits and values for unit[27] and unit[26].
int offset = state << 2;
if (unit == null) {
return;
}
prevState = unit[25];
unit[25] = state;
unit[10] = 0;
if (stateTable[offset + 0] >= 0) {
GameCanvas.setPlayerState(unit, stateTable[offset + 0]);
}
if (stateTable[offset + 2] >= 0) {
unit[27] = stateTable[offset + 2];
}
if (stateTable[offset + 3] >= 0) {
unit[26] = stateTable[offset + 3];
}
byte flagsByte;
if (((flagsByte = stateTable[offset + 1]) & 1) != 0) {
GameCanvas.clearMotion(unit);
}
if ((flagsByte & 2) != 0) {
unit[6] = 32;
}
if ((flagsByte & 4) != 0) {
GameCanvas.setPosition(unit, x, y);
} else if ((flagsByte & 8) != 0) {
GameCanvas.setPosition(unit, unit[18], unit[19]);
}
if ((flagsByte & 16) != 0) {
unit[18] = x;
unit[19] = y;
}
if ((flagsByte & 32) != 0) {
setPieceTaker = unit;
}
if (state == 9) {
unit[10] = unit[10] | 1;
// Coming from state 32, unit[48] is kept and bit 0x200 of ballState[10] is cleared instead.
if (prevState != 32) {
unit[48] = 0;
} else {
ballState[10] = ballState[10] & -513;
}
ballCarrier = unit;
if (teamState[team][0] == 1) {
lastDirectionKey = -1;
}
} else if (state == 48) {
// Aims at where ballState will be after unit[30] steps of its velocity. The heading is refreshed
// only for leads under 10, but the speed is scaled by 3/2 either way, so 100 becomes 150.
if (unit[30] < 10) {
int angle = ResourceLoader.angle(ballState[0] + ballState[3] * unit[30] - unit[0] >> 8, ballState[1] + ballState[4] * unit[30] - unit[1] >> 8);
unit[3] = sinTable[angle & 255];
// Adding 64 is a quarter of the 256-step circle, so this reads the cosine of the angle.
unit[4] = sinTable[angle + 64 & 255];
unit[17] = angle;
}
unit[3] = unit[3] * 3 >> 1;
unit[4] = unit[4] * 3 >> 1;
} else if (state == 62) {
int limit;
limit = 5;
if (skillLevel == 3) {
limit = 10;
}
unit[49] = unit[30];
// Clamps unit[49] to (limit-2)*skillLevel through limit*skillLevel: 24 to 30 at difficulty 3,
// and 6 to 10 at difficulty 2.
if (unit[49] > limit * skillLevel) {
unit[49] = limit * skillLevel;
}
if (unit[49] < (limit - 2) * skillLevel) {
unit[49] = (limit - 2) * skillLevel;
}
// At difficulty 3, unit[39] of 0 gives 1 + 75 = 76, and unit[39] of 256 gives 1.
unit[50] = 1 + (25 * skillLevel * (256 - unit[39]) >> 8);
unit[28] = ballState[18];
} else if (state == 75) {
if (ballState[2] >= 313344) {
GameCanvas.setPlayerState(unit, 2);
} else {
GameCanvas.setPlayerState(unit, 3);
}
} else if (state == 79) {
if (matchState == 32 || matchState == 8388608) {
unit[17] = (unit[13] & 1) * 6 * 32;
} else {
unit[17] = unit[13] % 6 * 32;
}
unit[16] = unit[17];
} else if (state == 81) {
unit[17] = (unit[13] & 1) * 6 * 32;
unit[16] = unit[17];
} else if (state == 77 || state == 14) {
unit[10] = unit[10] | 2048;
} else if (state == 86) {
unit[27] = 200;
unit[26] = 47;
} else if (state == 10) {
// A unit[30] of 128 gives 10 + 21 = 31.
unit[27] = 10 + (42 * unit[30] >> 8);
ballState[19] = unit[16] = unit[20];
unit[17] = unit[29];
cooldown = 0;
lastDirection = unit[17];
} else if (state == 13) {
unit[17] = unit[16] = unit[29];
lastDirectionKey = -1;
} else if (state == 26) {
entityParts[team][0][10] = 0;
} else if (state == 27) {
unit[49] = unit[30] >> 1;
unit[50] = 4;
} else if (state == 30) {
if (shortPassPending) {
// Masking to 0 to 127 and testing below 64 picks state 20 or 21 with equal odds.
if ((ResourceLoader.nextRandom() & 127) < 64) {
GameCanvas.setPlayerState(unit, 20);
} else {
GameCanvas.setPlayerState(unit, 21);
}
} else {
GameCanvas.setPlayerState(unit, 13);
}
} else if (state == 32) {
unit[22] = 1;
GameCanvas.clearMotion(ballState);
} else if (state == 36) {
unit[50] = 0;
} else if (state == 37 || state == 38) {
// Halves the velocity; the arithmetic shift rounds negative values down.
unit[3] = unit[3] >> 1;
unit[4] = unit[4] >> 1;
} else if (state >= 39 && state <= 59) {
// goalieTable holds 147 ints, seven per state for the 21 states 39 to 59. Entry 0 is used when
// unit[20] is 0 and entry 1 otherwise; entry 2 drives copyRange.
int base = (state - 39) * 7;
if (goalieTable[base + 0] >= 0) {
GameCanvas.setPlayerState(unit, unit[20] == 0 ? goalieTable[base + 0] : goalieTable[base + 1]);
}
if (goalieTable[base + 2] >= 0) {
GameCanvas.copyRange(unit, entityParts[team][0], 0, goalieTable[base + 2]);
GameCanvas.copyRange(unit, entityParts[team][1], 0, goalieTable[base + 2]);
}
if (state == 40 || state == 42 || state == 44 || state == 46) {
ballState[10] = 0;
}
}
if (state == 87) {
int angle;
if (unit[0] < 3145728) {
// A unit left of 48 << 16 heads at angle 190, otherwise at 64. The speed is 300/256 of the table
// value.
unit[16] = unit[17] = 190;
angle = 190;
} else {
unit[16] = unit[17] = 64;
angle = 64;
}
unit[3] = sinTable[angle & 255] * 300 >> 8;
unit[4] = sinTable[angle + 64 & 255] * 300 >> 8;
unit[27] = 15;
unit[6] = 255;
unit[23] = 28;
} else if (state == 85) {
int angle = ResourceLoader.angle(ballState[0] + ballState[3] * unit[30] - unit[0] >> 8, ballState[1] + ballState[4] * unit[30] - unit[1] >> 8);
unit[3] = sinTable[angle & 255] * 3 >> 1;
unit[4] = sinTable[angle + 64 & 255] * 3 >> 1;
unit[17] = angle;
}
// This runs last, so flag 64 overrides any unit[27] set by the table or by states 10, 86 and 87;
// unit[23] must then be a row 0 to 47 of animTable.
if ((flagsByte & 64) != 0) {
unit[27] = animTable[unit[23]][3];
}
}
    // ── Game logic helpers ──
    
    private static void applyAction(int[] unit, int team) {
        switch (unit[25]) {
            case 49:
                {
                    setPlayerState(unit, 45);
                    // ballCurveX is at >>10 scale. Adding 128 turns the angle half a turn from the
                    // cursor-to-ballCurveX[0] direction, and the random 0..31 adds up to an eighth of a
                    // turn of spread.
                    int angle = (ResourceLoader.angle(
                        (ballCurveX[0] << 10) - ballState[0] >> 8,
                        (ballCurveY[0] << 10) - ballState[1] >> 8)
                        + (128 + (ResourceLoader.nextRandom() & 31))) & 0xFF;
                    // The cursor starts one field unit (65536) above the unit's raised height.
                    ballState[2] = unit[2] + (unit[12] << 8) + 65536;
                    ballState[3] = sinTable[angle & 0xFF];
                    ballState[4] = sinTable[(angle + 64) & 0xFF];
                    ballState[5] = 358400;
                }
                break;

            case 50:
            case 51:
                {
                    int dx;
                    if (unit[25] == 50) {
                        // Targets x = 33 or 63 field units. y is 0 or 160 depending on the team's
                        // side.
                        dx = 2162688 - ballState[0];
                    } else {
                        dx = 4128768 - ballState[0];
                    }
                    int ang = ResourceLoader.angle(dx >> 8,
                        ((teamState[team][6] == 1 ? 160 : 0) << 16) - ballState[1] >> 8);
                    ballState[3] = sinTable[ang & 0xFF];
                    ballState[4] = sinTable[(ang + 64) & 0xFF];
                    // The cursor is placed two radii of part 0 ahead along the new heading.
                    ballState[0] = entityParts[team][0][0] + (sinTable[ang & 0xFF] * (entityParts[team][0][11] << 1) >> 8);
                    ballState[1] = entityParts[team][0][1] + (sinTable[(ang + 64) & 0xFF] * (entityParts[team][0][11] << 1) >> 8);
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
                    changeState(262144, -1);
                }
                break;

            case 52:
                applyState(unit, team, 0, 0, 53);
                break;

            case 54:
                changeState(262144, -1);
                applyState(unit, team, 0, 0, 29);
                break;

            case 55:
                changeState(262144, -1);
                applyState(unit, team, 0, 0, 29);
                break;

        }
    }
    // ── Entity movement & animation ──
    private static void moveEntity(int[] unit, int team) {
        int clk = unit[13];
        int dx, dy;
        if (matchState == 64) {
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
        } else if ((matchState & 0x82000) != 0) {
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
        // If animTable[state][3] is positive, it is a frame count. Otherwise the length is
        // animTable[state][1] frames of animTable[state][4] ticks. At the end the animation jumps to state
        // animTable[state][7].
        if (animTable[unit[23]][3] > 0) {
            if (unit[22] >= animTable[unit[23]][3]) {
                unit[22] = 0;
                unit[23] = animTable[unit[23]][7];
            }
        } else {
            int spd = animTable[unit[23]][4];
            if (unit[22] / spd >= animTable[unit[23]][1]) {
                unit[22] = 0;
                unit[23] = animTable[unit[23]][7];
            }
        }
    }
    // ── Update all entities for a frame ──
    private static void updateEntities() {
        // boundary keeps last frame's progress line before it is reset to 160 and rebuilt as a
        // minimum. Side 0 measures y from 0, and side 1 measures from 160.
        boundary[0] = teamState[0][7];
        boundary[1] = teamState[1][7];

        for (int t = 0; t < 2; t++) {
            teamState[t][7] = 160;
            for (int e = 0; e < 11; e++) {
                int[] unit = units[t][e];
                // In mode 2 only index 0 of team 1 is updated.
                if (gameMode == 2 && t == 1 && e > 0) continue;
                if (unit[51] == 2 && unit[25] != 80) continue;

                // Track progress
                if (e != 0) {
                    if (teamState[t][6] == 0 && (unit[1] >> 16) < teamState[t][7])
                        teamState[t][7] = unit[1] >> 16;
                    else if (teamState[t][6] == 1 && 160 - (unit[1] >> 16) < teamState[t][7])
                        teamState[t][7] = 160 - (unit[1] >> 16);
                }
                // Controlled unit: switch to state 13 unless in one of the excluded states
                if ((matchState & 27) == 0 && unit == controlledPlayer && teamState[t][0] == 1) {
                    if (t != side || (ballState[10] & 160) == 0) {
                        int bt = unit[25];
                        if (bt != 13 && bt != 14 && bt != 69 && bt != 71 && bt != 70
                            && bt != 77 && bt != 82 && bt != 83 && bt != 86 && bt != 10) {
                            applyState(unit, t, 0, 0, 13);
                        }
                    }
                }

                // Angle and distance to the cursor
                int atx = ballState[0] - unit[0] >> 8;
                int aty = ballState[1] - unit[1] >> 8;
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
                    if (absDiff > 128) absDiff = 256 - absDiff;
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
                    takePossession(unit, t);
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
    // ── Per-unit behaviour ──
    /**
     * One frame of a unit's state (unit[25]), run after it has moved. [27] counts down every
     * frame: the timed states (kicks, tackles, traps, the keeper's moves) go on to the state in
     * [26] once it is 0, and the walking states stand still until then, which is how
     * resetPlayers staggers a restart. Returns true when the unit has dealt with a ball contact
     * (bit 1024) itself, so updateEntities does not call takePossession for it.
     */
    private static boolean stepUnit(int[] unit, int team) {
        int state = unit[25];
        int code = unit[13] << 1 | team;
        boolean keeper = unit[13] == 0;
        boolean touched = (unit[10] & 1024) != 0;
        boolean handled = false;
        boolean busy = unit[27] > 0;
        if (busy) {
            unit[27]--;
        }
        if (keeper) {
            int[] hands = entityParts[team][0];
            // setRenderPoints puts part 0 on a flight path for a dive; it is stepped here.
            if ((hands[10] & 8388608) != 0) {
                stepRender(hands);
            }
            // updateEntities leaves part 0 out of the grid during these dives, so it is entered
            // here where it has flown to.
            if (state >= 39 && state <= 46 || state >= 56 && state <= 59) {
                registerInGrid(hands, 1 << 5 | 30 | team);
            }
            if (((unit[10] | hands[10] | entityParts[team][1][10]) & 1024) != 0) {
                handled = true;
                boolean save = state == 39 || state == 41 || state == 43 || state == 45 || state == 54 || state == 55;
                if (matchState == 64 && (state == 0 || state == 26 || state == 27 || state == 31 || state == 61 || state == 84)) {
                    // A ball he meets in open play is caught; 54 is the catch applyAction knows.
                    applyState(unit, team, 0, 0, 54);
                    save = true;
                }
                if (save) {
                    // takePossession comes first: it tells a change of side from side and then
                    // sets side, which applyAction's changeState(262144) gives the restart to. The
                    // saving dives (40 to 46) clear ballState[10] and set [26] again, so the hold
                    // (128) and the state after it, 29, are put back.
                    takePossession(unit, team);
                    applyAction(unit, team);
                    ballState[10] = 128;
                    unit[26] = 29;
                } else if (state == 49 || state == 50 || state == 51) {
                    // Tipped over or pushed wide: applyAction gives the ball a plain velocity, so
                    // it comes off its curve.
                    side = team;
                    ballState[18] = code;
                    applyAction(unit, team);
                    ballState[10] = 0;
                } else if (state == 52) {
                    applyAction(unit, team);
                }
                state = unit[25];
            }
        } else if (touched) {
            // The holder, a player who has just kicked or lost the ball, or one lying hurt lets
            // the ball be.
            handled = state == 9 || state == 14 || state == 32 || state == 37 || state == 38 || state == 86;
        }
        switch (state) {
            case 0:
                if (!keeper) {
                    if (busy) {
                        clearMotion(unit);
                        break;
                    }
                    // A computer team's nearest player goes for a loose ball; the others hold the
                    // places layoutUnits gives them in [18], [19].
                    if (matchState == 64 && gameMode != 3 && teamState[team][0] == 0 && (ballState[10] & 224) == 0
                            && findNearestEntity(ballState, team, 0) == unit) {
                        steerToward(4 | 16 | 64, unit);
                    } else if (steerToward(1 | 16, unit)) {
                        clearMotion(unit);
                        unit[16] = unit[29];
                    }
                    break;
                }
                // A keeper's free play is state 26.
            case 26:
                computeAimPoint(team, unit);
                if (steerToward(1 | 16, unit)) {
                    clearMotion(unit);
                    unit[16] = unit[29];
                }
                updateVision(team, unit);
                break;
            case 27: {
                int[] carrier = units[ballState[18] & 1][ballState[18] >> 1];
                if ((ballState[18] & 1) == team || carrier[25] != 9) {
                    applyState(unit, team, 0, 0, 26);
                    break;
                }
                // [50] holds him for a few frames, then [49], computeTarget's divisor, shrinks a
                // step each frame and brings him further off his line.
                if (unit[50] > 0) {
                    unit[50]--;
                } else if (unit[49] > 1) {
                    unit[49]--;
                }
                computeTarget(team, unit, ballState);
                steerToward(1 | 16 | 64, unit);
                break;
            }
            case 84:
                if ((ballState[10] & 128) != 0) {
                    applyState(unit, team, 0, 0, keeper ? 26 : 0);
                } else {
                    steerToward(4 | 16 | 64, unit);
                }
                break;
            case 61:
                // He stood to block; once the shot's curve is over he goes back to his goal.
                if ((ballState[10] & 96) == 0) {
                    applyState(unit, team, 0, 0, 26);
                }
                break;
            case 29:
                // The keeper carries the ball to the spot changeState(262144) put in [14], [15].
                if (!busy && steerToward(2 | 16, unit)) {
                    clearMotion(unit);
                    unit[16] = unit[20];
                }
                break;
            case 9:
                if (ballState[18] != code) {
                    applyState(unit, team, 0, 0, 0);
                    break;
                }
                if ((unit[10] & 33554432) != 0 && matchState == 64) {
                    // resolveCollisions marks a carrier a slide tackle has hit. The nearest
                    // opponent, still sliding and not on the ball, has fouled him: he goes down,
                    // the tackler is booked (changeState(4)) and the free kick is taken here.
                    int[] tackler = findNearestEntity(unit, team ^ 1, 0);
                    if (tackler != null && tackler[25] == 48 && (tackler[10] & 1024) == 0) {
                        fouledTeam = team;
                        foulPlayer = tackler;
                        freeKickX = unit[0];
                        freeKickY = unit[1];
                        fouledPlayer = unit;
                        applyState(unit, team, 0, 0, 86);
                        changeState(4, 0);
                        break;
                    }
                }
                ballState[10] |= 128;
                if (teamState[team][0] == 0) {
                    updateAiCarrier(unit);
                }
                if (launchPending || shortPassPending || longPassPending) {
                    startKick(unit, team);
                    break;
                }
                // He runs the way ballState[19] points (setDirection for the human side,
                // updateAiCarrier for the computer); [48] counts the frames on the ball.
                unit[48]++;
                unit[16] = unit[17] = ballState[19] & 255;
                steerToward(64 | 256, unit);
                break;
            case 13:
                // The controlled player runs the way the keys point (setDirection keeps [16]).
                if ((keyState & 15) != 0) {
                    steerToward(64 | 256, unit);
                } else {
                    clearMotion(unit);
                }
                break;
            case 10:
                // Waiting for a pass: he runs to where its curve ends, then to the ball until [27]
                // runs out.
                if ((ballState[10] & 96) != 0) {
                    unit[18] = ballCurveX[3] << 10;
                    unit[19] = ballCurveY[3] << 10;
                    if (steerToward(1 | 16, unit)) {
                        clearMotion(unit);
                        unit[17] = unit[29];
                    }
                } else if (busy) {
                    steerToward(4 | 16 | 64, unit);
                } else {
                    applyState(unit, team, 0, 0, 0);
                }
                break;
            case 62: {
                // Pressing (aiTurn): a ball nobody holds he goes for; once his own side has it he
                // drops back. An opponent holding it is pressed: computeChaseTarget keeps him [49]
                // units goal side of him, [50] holds him for a few frames, then [49] shrinks a
                // step each frame, and close in he slides for the ball.
                if ((ballState[10] & 128) == 0) {
                    steerToward(4 | 16 | 64, unit);
                    break;
                }
                if ((ballState[18] & 1) == team) {
                    applyState(unit, team, 0, 0, 0);
                    break;
                }
                unit[28] = ballState[18];
                int[] carrier = units[unit[28] & 1][unit[28] >> 1];
                if (unit[50] > 0) {
                    unit[50]--;
                } else if (unit[49] > 1) {
                    unit[49]--;
                }
                computeChaseTarget(team, unit, carrier);
                if (steerToward(1 | 16, unit)) {
                    clearMotion(unit);
                    unit[16] = unit[29];
                }
                if (unit[49] <= 2 && unit[30] < 5) {
                    applyState(unit, team, 0, 0, 48);
                }
                break;
            }
            case 3: case 4: case 5: case 6: case 17: case 20: case 73: case 74: case 76: case 78: case 80:
                if (busy) {
                    clearMotion(unit);
                } else if (steerToward(1 | 16, unit)) {
                    clearMotion(unit);
                    unit[16] = unit[29];
                    // A support run is over once made; aiTurn may send him on another.
                    if (state == 74) {
                        applyState(unit, team, 0, 0, 0);
                    }
                }
                break;
            case 11:
                // The set-piece taker walks to his spot and is then ready.
                if (!busy && steerToward(1 | 16, unit)) {
                    clearMotion(unit);
                    applyState(unit, team, 0, 0, 12);
                    unit[16] = unit[17] = unit[29];
                }
                break;
            case 12:
                if (matchState == 256) {
                    // A throw-in looks for team-mates along the aim in [16] (updateGameLogic's
                    // pickCandidates).
                    ballState[19] = unit[16];
                }
                if (actionPending) {
                    // Fire pressed while he walked up, or while the keeper held the ball, is a tap
                    // now that he is ready: handleInput lets it go as a pass in the next frame. A
                    // free kick is passed only far from goal (freeKickIsPass).
                    actionPending = false;
                    if (passCharge == 0 && teamState[team][0] == 1 && (freeKickIsPass || (matchState & 0x30000) == 0)) {
                        passCharge = 20;
                    }
                }
                if ((matchState == 32768 || matchState == 67108864) && (unit[26] == 22 || unit[26] == 68)) {
                    // The free kick or penalty is aimed: the run-up begins.
                    applyState(unit, team, 0, 0, unit[26]);
                } else if (hasInput() || (matchState == 2048 || matchState == 65536) && (shortPassPending || longPassPending)) {
                    // hasInput leaves out the corner and the free kick, whose pass handleInput
                    // charges once he is ready here (a free kick's only where freeKickIsPass).
                    startKick(unit, team);
                }
                break;
            case 18: case 22: case 68:
                // A run-up: the kick is struck when he reaches the ball.
                if (touched) {
                    startKick(unit, team);
                    handled = true;
                } else {
                    steerToward(4 | 16 | 64, unit);
                }
                break;
            case 37:
                if (!busy) {
                    launchBall(unit, team);
                }
                break;
            case 14: case 30: case 31: case 32: case 38: case 47: case 48: case 75: case 86:
            case 39: case 40: case 41: case 42: case 43: case 44: case 45: case 46:
            case 49: case 50: case 51: case 52: case 53: case 54: case 55:
            case 56: case 57: case 58: case 59:
                if (keeper && state >= 49 && state <= 55 && (ballState[10] & 96) != 0) {
                    // These moves keep the hands on the body (updateEntities), so the body goes
                    // to where the shot's curve ends.
                    unit[18] = ballCurveX[3] << 10;
                    unit[19] = ballCurveY[3] << 10;
                    steerToward(1 | 16, unit);
                }
                if (!busy) {
                    int next = unit[26];
                    if (state == 75 && ballState[18] == code && (ballState[10] & 128) != 0) {
                        // He has brought the high ball down and dribbles on.
                        next = 9;
                    } else if (keeper && next == 0) {
                        next = 26;
                    }
                    applyState(unit, team, 0, 0, next);
                    if (state == 31 && (ballState[10] & 96) != 0 && (next >= 39 && next <= 46 || next >= 56 && next <= 59)) {
                        // The dive: the hands (part 0) fly to where the ball's curve ends and get
                        // there with it; low dives stay low, high ones rise, and the shoot-out's
                        // beaten dives (56 to 59) reach less far and arrive late.
                        setRenderPoints(unit, entityParts[team][0], entityParts[team][1], next < 43 ? 2 : next < 47 ? 1 : 3);
                    }
                }
                break;
            default:
                break;
        }
        // The holder keeps the ball at his feet while he dribbles, turns with it or winds up a
        // kick, 200/256 of a unit ahead as takePossession puts it; a keeper holds it in his hands.
        if (ballState[18] == code && (ballState[10] & 128) != 0) {
            state = unit[25];
            if (state == 9 || state == 32 || state == 37 || keeper) {
                ballState[0] = unit[0] + (sinTable[unit[17] & 255] * 200 >> 8);
                ballState[1] = unit[1] + (sinTable[unit[17] + 64 & 255] * 200 >> 8);
                ballState[2] = keeper ? unit[2] + (unit[12] << 7) : 0;
                clearMotion(ballState);
            }
        }
        return handled;
    }
    /**
     * Starts a kick: windUpKick winds it up in state 37 and launchBall sends the ball when that
     * ends. At a goal kick or a keeper's kick from his hands the short ball goes to shortKickReceiver and the
     * long one to longKickTarget, or 40 units ahead when longKickTarget is an opponent (launchBall passes
     * to team-mates only). The player's corner or free-kick pass goes to the team-mate nearest
     * his aim point (aimPoint); other kicks go to the team-mate coded in [28].
     */
    private static void startKick(int[] unit, int team) {
        if ((matchState & 0x82000) != 0) {
            int[] mate = shortPassPending ? shortKickReceiver : longKickTarget;
            if (mate != null) {
                unit[28] = mate[13] << 1 | (units[team][mate[13]] == mate ? team : team ^ 1);
            }
        } else if ((matchState == 2048 || matchState == 65536) && teamState[team][0] == 1) {
            int[] mate = findNearestEntity(aimPoint, team, 0);
            if (mate != null) {
                unit[28] = mate[13] << 1 | team;
            }
        }
        // A budget of 4 gives a shot the wind-up of row 27 instead of row 26; play goes on in 64.
        windUpKick(unit, ballState, launchPending ? 4 : 0, 64);
    }
    /**
     * Sends the ball off at the end of a kick's wind-up, as a cubic curve that updateBall follows
     * through cubicBlend: control points in ballCurveX, ballCurveY and ballCurveZ (>> 10), progress in
     * ballState[3] and its step in ballState[4]. A shot (launchPending) is aimed by planMove, or by
     * applyTactic at a set piece, which also give the other keeper his reaction; it flies marked 64
     * to aimX, aimY at height aimHeight << 8, its inner control points at the heights
     * distanceWeightedPower and heightWeightedPower (>> 10 already). A pass flies marked 32 to the
     * team-mate coded in [28], along the ground when short (shortPassPending) and lifted when long
     * (longPassPending), and he waits for it in state 10.
     */
    private static void launchBall(int[] kicker, int team) {
        boolean setPiece = matchState != 64;
        int[] mate = null;
        int tx;
        int ty;
        int tz = 0;
        int lift1 = 0;
        int lift2 = 0;
        int frames;
        side = team;
        endPlay(kicker);
        // A set piece ends with its kick. Play resumes before a shot is planned, because
        // changeState(64) sends the keepers (but one in 68 or 38) back to state 26.
        if (setPiece) {
            changeState(64, 0);
        }
        if (launchPending) {
            if (setPiece) {
                // The mark on the target frame (targetMarkX, targetMarkY: 0 to 100 each way, 50 in the middle)
                // moves the aim point (aimPoint) to the shooter's right and down, across the frame
                // by the goal's width (15 units) and the bar's height (716800). Right is +x at the
                // goal at 160, which both sides attack in the shoot-out (as in chooseTactic).
                aimPoint[0] += (targetMarkX - 50) * 9830 * (gameMode == 3 || teamState[team][6] == 0 ? 1 : -1);
                aimPoint[2] = Math.max(0, aimPoint[2] + (50 - targetMarkY) * 7168);
                applyTactic(kicker, team);
            } else {
                planMove(kicker, team);
            }
            tx = aimX;
            ty = aimY;
            tz = aimHeight << 8;
            lift1 = distanceWeightedPower;
            lift2 = heightWeightedPower;
        } else if ((kicker[28] & 1) == team && kicker[28] >> 1 != kicker[13]) {
            mate = units[team][kicker[28] >> 1];
            tx = mate[0];
            ty = mate[1];
        } else {
            // With no team-mate to aim at, the ball goes 20 units ahead, 40 when long.
            int reach = longPassPending ? 40 : 20;
            tx = ballState[0] + sinTable[kicker[17] & 255] * reach;
            ty = ballState[1] + sinTable[kicker[17] + 64 & 255] * reach;
        }
        // Distance in whole units, from offsets in 64ths so the squares stay in range.
        int dx = tx - ballState[0] >> 10;
        int dy = ty - ballState[1] >> 10;
        int dist = ResourceLoader.sqrt(dx * dx + dy * dy) >> 6;
        if (launchPending) {
            // 2 units a frame at shotPower 0, 4.5 at 100.
            frames = 2 + dist * 40 / (80 + shotPower);
        } else if (longPassPending) {
            frames = 6 + (dist >> 1);
            lift1 = dist << 4;
            lift2 = lift1;
        } else {
            frames = 2 + (dist >> 1);
            lift1 = ballState[2] >> 10;
        }
        ballCurveX[0] = ballState[0] >> 10;
        ballCurveY[0] = ballState[1] >> 10;
        ballCurveZ[0] = ballState[2] >> 10;
        ballCurveX[3] = tx >> 10;
        ballCurveY[3] = ty >> 10;
        ballCurveZ[3] = tz >> 10;
        // The inner points cut the line in thirds, so only their heights bend the path.
        ballCurveX[1] = ballCurveX[0] + (ballCurveX[3] - ballCurveX[0]) / 3;
        ballCurveY[1] = ballCurveY[0] + (ballCurveY[3] - ballCurveY[0]) / 3;
        ballCurveX[2] = ballCurveX[3] - (ballCurveX[3] - ballCurveX[0]) / 3;
        ballCurveY[2] = ballCurveY[3] - (ballCurveY[3] - ballCurveY[0]) / 3;
        ballCurveZ[1] = lift1;
        ballCurveZ[2] = lift2;
        ballState[3] = 0;
        ballState[4] = 256 / frames;
        ballState[5] = 0;
        ballState[10] = launchPending ? 64 : 32;
        ballState[18] = kicker[13] << 1 | team;
        if (mate != null && mate[13] != 0) {
            applyState(mate, team, 0, 0, 10);
        }
        launchPending = false;
        shortPassPending = false;
        longPassPending = false;
    }
    /**
     * Puts the point of a cubic Bezier curve at t = out[3] / 256 into out[0..2] (16.16). The four
     * control points are xs, ys, zs [0..3], stored >> 10 (diveCurveX, diveCurveY, diveCurveZ for
     * stepRender; ballCurveX, ballCurveY, ballCurveZ for updateBall). t = 0 gives point 0 and t = 256 gives
     * point 3 exactly.
     */
    private static void cubicBlend(int[] out, int[] xs, int[] ys, int[] zs) {
        int t = out[3];
        int u = 256 - t;
        // Bernstein weights out of 16384: t and u are at most 256, so t * t * u stays under 2^25
        // and >> 10 brings the sum of the four to 2^14. Weight 0 takes what the others leave, so
        // they always add up to 16384.
        int w3 = t * t * t >> 10;
        int w2 = 3 * t * t * u >> 10;
        int w1 = 3 * t * u * u >> 10;
        int w0 = 16384 - w1 - w2 - w3;
        // Points >> 10 times weights over 2^14 come back to 16.16 with >> 4.
        out[0] = w0 * xs[0] + w1 * xs[1] + w2 * xs[2] + w3 * xs[3] >> 4;
        out[1] = w0 * ys[0] + w1 * ys[1] + w2 * ys[2] + w3 * ys[3] >> 4;
        out[2] = w0 * zs[0] + w1 * zs[1] + w2 * zs[2] + w3 * zs[3] >> 4;
    }
    // ── Flight path setup ──
    private static void setRenderPoints(int[] unit, int[] src, int[] tgt, int mode) {
        // A ballState[4] of zero or below is replaced by 1 so the division is defined.
        int interp = (256 - (ballState[3] + ballState[4])) / (ballState[4] > 0 ? ballState[4] : 1);
        if (mode == 1) {
            int tdx = ballCurveX[3] << 10, tdy = ballCurveY[3] << 10, tdz = ballCurveZ[3] << 10;
            diveCurveX[0] = unit[0] >> 10; diveCurveY[0] = unit[1] >> 10; diveCurveZ[0] = 0;
            diveCurveX[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            diveCurveY[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            diveCurveZ[1] = tdz + 44800 >> 10;
            // The two middle control points are the same midpoint. Modes 1 and 3 raise it by 44800
            // over the target height, and mode 2 does not.
            diveCurveX[2] = diveCurveX[1]; diveCurveY[2] = diveCurveY[1]; diveCurveZ[2] = diveCurveZ[1];
            diveCurveX[3] = tdx >> 10; diveCurveY[3] = tdy >> 10; diveCurveZ[3] = tdz >> 10;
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
            int tdx = ballCurveX[3] << 10, tdy = ballCurveY[3] << 10, tdz = ballCurveZ[3] << 10;
            diveCurveX[0] = unit[0] >> 10; diveCurveY[0] = unit[1] >> 10; diveCurveZ[0] = 0;
            diveCurveX[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            diveCurveY[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            diveCurveZ[1] = tdz >> 10;
            diveCurveX[2] = diveCurveX[1]; diveCurveY[2] = diveCurveY[1]; diveCurveZ[2] = diveCurveZ[1];
            diveCurveX[3] = tdx >> 10; diveCurveY[3] = tdy >> 10; diveCurveZ[3] = tdz >> 10;
            unit[3] = 0; src[3] = 0; tgt[3] = 0;
            if (interp < 1) interp = 1;
            int step = 256 / interp;
            if (step * interp < 256) src[3] = 257 - step * interp;
            src[4] = step; src[10] |= 8388608;
        }
        if (mode == 3) {
            int tdx = ballCurveX[3] << 10, tdy = ballCurveY[3] << 10;
            int dxA = tdx - unit[0] >> 8, dyA = tdy - unit[1] >> 8;
            // 4194304 is 2048 squared at >>8 scale, which is 8 field units. A farther target is
            // pulled to a point 8 table steps along the same angle.
            if (dxA * dxA + dyA * dyA > 4194304) {
                int a = ResourceLoader.angle(dxA, dyA);
                tdx = unit[0] + sinTable[a & 0xFF] * 8;
                tdy = unit[1] + sinTable[(a + 64) & 0xFF] * 8;
            }
            int tdz = ballCurveZ[3] << 10;
            if (tdz > 358400) tdz = 358400;
            diveCurveX[0] = unit[0] >> 10; diveCurveY[0] = unit[1] >> 10; diveCurveZ[0] = 0;
            diveCurveX[1] = unit[0] + (tdx - unit[0] >> 1) >> 10;
            diveCurveY[1] = unit[1] + (tdy - unit[1] >> 1) >> 10;
            diveCurveZ[1] = tdz + 44800 >> 10;
            diveCurveX[2] = diveCurveX[1]; diveCurveY[2] = diveCurveY[1]; diveCurveZ[2] = diveCurveZ[1];
            diveCurveX[3] = tdx >> 10; diveCurveY[3] = tdy >> 10; diveCurveZ[3] = tdz >> 10;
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
            cubicBlend(r, diveCurveX, diveCurveY, diveCurveZ);
            int ex = r[0], ey = r[1], ez = r[2];
            r[3] = 256;
            cubicBlend(r, diveCurveX, diveCurveY, diveCurveZ);
            r[3] = r[0] - ex; r[4] = r[1] - ey; r[5] = r[2] - ez;
            r[10] &= ~8388608;
            return true;
        }
        r[3] += r[4];
        cubicBlend(r, diveCurveX, diveCurveY, diveCurveZ);
        return false;
    }
    // ── Player AI functions ──
    private static void computeTarget(int team, int[] unit, int[] target) {
        int btx = 3145728;
        int bty = (teamState[team][6] == 0) ? 0 : 10485760;
        // The divisor is at least 1 and at most unit[30], so the offset from the base point
        // shrinks as unit[49] grows.
        int div = (unit[49] < 1) ? 1 : unit[49];
        if (div > unit[30]) div = unit[30];
        if (div < 1) div = 1;
        int tx = (target[0] - btx) / div;
        int ty = (target[1] - bty) / div;
        unit[18] = btx + tx;
        unit[19] = bty + ty;
    }
    private static void computeChaseTarget(int team, int[] unit, int[] target) {
        int btx = 3145728 + (unit[0] - 3145728 >> 1);
        int bty = (teamState[team][6] == 0) ? 0 : 10485760;
        int dy = unit[1] - target[1];
        if (teamState[team][6] == 0) dy = -dy;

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
        int btx = ((ballState[0] >> 8) * 29) + 2654208;
        int bty = (teamState[team][6] == 0) ? 0 : 10485760;
        int ang, dist;
        if (gameMode == 3 && ((matchState & 117440512) != 0
            || ((matchState & 402653184) != 0 && pendingState == 67108864))) {
            ang = 0; dist = 0;
            bty = ((penaltyKicksTaken & 1) == (team ^ 1)) ? 10485760 : 5242880;
            btx = 3145728;
        } else {
            int dx = ballState[0] - btx >> 8;
            int dy = ballState[1] - bty >> 8;
            ang = ResourceLoader.angle(dx, dy);
            dist = ((ballState[1] - bty) >> 8) * 35;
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
        if (unit3[25] == 26 && (matchState & 117440512) == 0) {
            int totalPlayers = 1;
            for (int k = 1; k < formationLines[teamState[team][1]][1]; k++) {
                if (ballState[0] - 3145728 > -1900544 && ballState[0] - 3145728 < 7602176) {
                    int dy = ballState[1] - units[team][k][1];
                    if (teamState[team][6] == 1) dy = -dy;
                    if (dy > 0) totalPlayers = 0;
                }
            }

            int inBounds = 0;
            int dxAbs = ballState[0] - 3145728;
            int dyAbs = ballState[1];
            if (dxAbs > -1900544 && dxAbs < 1900544
                && ((dyAbs > 0 && dyAbs < 1769472) || (dyAbs > 8716288 && dyAbs < 10485760))) {
                inBounds = 1;
            }

            if (totalPlayers != 0 && inBounds != 0 && unit3[30] < 27
                && units[ballState[18] & 1][ballState[18] >> 1][25] == 9 && matchState == 64) {
                applyState(unit3, team, 0, 0, 27);
            }
        }

        // The result goes unused. This call is made for nearestDistance, which the next test reads,
        // so the order matters. nearestDistance is a squared distance (8.8 offsets), so the
        // keeper's distance [30], in whole units, is squared to compare: he goes for a loose ball
        // that no opponent is nearer to.
        findNearestEntity(ballState, team ^ 1, 0);
        if (unit3[25] == 26 && nearestDistance > unit3[30] * unit3[30] << 16
            && ballState[2] < 313344 && matchState == 64 && gameMode != 3 && ballState[10] == 0) {
            applyState(unit3, team, ballState[0], ballState[1], 84);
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
        nearestDistance = minDist;
        return best;
    }
    // ── Grid cell registration ──
    private static void registerInGrid(int[] unit, int tag) {
        // A tag packs unit index and team as e<<1|t, the encoding read back through ballState[18].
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
    // Ids below 30 are players (bit 0 = team, id >> 1 = index), 30 is the ball, 62..65 are extra units.
    private static void resolveCollisions() {
        for (int row = 0; row < 13; row++) {
            for (int col = 0; col < 21; col++) {
                if (gridCells[row][col][0] > 1) {
                    int count = gridCells[row][col][0];
                    // The count is read and the cell cleared before its pairs are checked, so
                    // every cell starts empty for the next pass; cells with zero or one id are
                    // cleared in the else branch.
                    gridCells[row][col][0] = 0;
                    for (int first = 1; first < count; first++) {
                        for (int second = first + 1; second <= count; second++) {
                            byte unit0 = gridCells[row][col][first];
                            byte unit1 = gridCells[row][col][second];
                            if (unit0 >= 30 || unit1 >= 30) {
                                // Only ball-versus-extra pairs enter here; for ids 62..65, (id >>
                                // 1) - 31 gives 0 or 1 and id & 1 the team. Two extras, or an
                                // extra with a player, reach no action.
                                if (unit0 >> 1 == 31 && unit1 == 30 || unit1 >> 1 == 31 && unit0 == 30 || unit0 >> 1 == 32 && unit1 == 30 || unit1 >> 1 == 32 && unit0 == 30) {
                                    int[] extra = null;
                                    if (unit0 == 30) {
                                        extra = entityParts[unit1 & 1][(unit1 >> 1) - 31];
                                    } else if (unit1 == 30) {
                                        extra = entityParts[unit0 & 1][(unit0 >> 1) - 31];
                                    }
                                    if (collides(ballState, extra)) {
                                        extra[10] = extra[10] | 1024;
                                    }
                                } else {
                                    if (unit0 == 30 || unit1 == 30) {
                                        int[] unit = unit0 == 30 ? units[unit1 & 1][unit1 >> 1] : units[unit0 & 1][unit0 >> 1];
                                        // collides() is evaluated before the mode test, so the
                                        // ball and the player are pushed apart even when the mode
                                        // test then fails and no flag is set.
                                        if (collides(ballState, unit) && ((matchState & 0x40) != 0 || (matchState == 4096 && unit[13] == 0) || ((matchState == 32768 && unit[25] == 22) || ((matchState == 512 && unit[25] == 18) || (matchState == 67108864 && unit[25] == 68))))) {
                                            unit[10] = unit[10] | 1024;
                                        }
                                    }
                                }
                            } else {
                                int[] unitA = units[unit0 & 1][unit0 >> 1];
                                int[] unitB = units[unit1 & 1][unit1 >> 1];
                                if (collides(unitA, unitB)) {
                                    // Bit 25 of [10] is cleared on both units and may be set again
                                    // on the carrier below.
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
                                            unitB[10] = unitB[10] | 33554432;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    gridCells[row][col][0] = 0;
                }
            }
        }
    }
    // Pushes two overlapping units apart; a unit with bit 0 of [10] set does not move.
    private static void applyBump(int[] first, int[] second) {
        // Deltas are taken in 8.8 so they are in the same units as the radii in [11].
        int dx = first[0] - second[0] >> 8;
        int dy = first[1] - second[1] >> 8;
        int distance = ResourceLoader.sqrt(dx * dx + dy * dy);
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
        int angle = ResourceLoader.angle(dx, dy);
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
        int firstBodyHeight = first[12] << 8;
        int secondBodyHeight = second[12] << 8;
        int w1 = first[2];
        int w2 = second[2];
        if (distSq > reach * reach) {
            return false;
        }
        // [12] is shifted by 8 to the scale of [2]. When one unit's height is above the other's
        // height plus body height they miss, and no bump is applied.
        if (w1 > w2 && w2 + secondBodyHeight < w1) {
            return false;
        }
        if (w2 > w1 && w1 + firstBodyHeight < w2) {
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
        teamState[team][1] = formation;
        teamState[team][2] = strategy;
        teamState[team][4] = value;
        teamState[team][6] = team;
        // With skipTeamReset only formation, strategy, value and team are written; the rest of the
        // row and all unit records keep their values.
        if (GameState.skipTeamReset) {
            return;
        }
        teamState[team][5] = side;
        teamState[team][8] = 0;
        teamState[team][3] = 0;
        teamState[team][12] = 0;
        teamState[team][9] = 0;
        teamState[team][13] = 0;
        teamState[team][11] = 0;
        teamState[team][10] = 0;
        teamState[team][14] = 0;
        // The keeper is unit 0 with group 0. Outfield units follow in group order from index 1,
        // with group g holding formationLines[formation][g] units; layoutUnits and aiTurn rely on this
        // order.
        resetUnit(units[team][0], team, 0);
        units[team][0][13] = 0;
        int index = 1;
        for (int g = 1; g < formationLines[teamState[team][1]][0] + 1; g++) {
            for (int k2 = 0; k2 < formationLines[teamState[team][1]][g]; k2++) {
                resetUnit(units[team][index], team, g);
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
            // matchState is 1048576; units with bit 24 of [10] set are skipped.
            int limit = (matchState == 1048576) ? 11 : 4;
            for (int idx = 1; idx < limit; idx++) {
                if ((units[team][idx][10] & 16777216) == 0) {
                    applyState(units[team][idx], team, 0, 0, 79);
                }
            }
            return;
        }
        if (mode == 1) {
            // This stops the ball, recomputes the home spots, then sends each unit to its home
            // [18], [19].
            clearMotion(ballState);
            setupLayout();
            for (int idx = 0; idx < 11; idx++) {
                if ((units[team][idx][10] & 16777216) == 0) {
                    applyState(units[team][idx], team, units[team][idx][18], units[team][idx][19], 4);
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
                int teamSign = teamState[team][6] == 1 ? 1 : -1;
                units[team][idx][1] = (160 + teamSign * 2) << 15;
                applyState(units[team][idx], team, 3145728, (160 + (teamState[team][6] == 1 ? 1 : -1) * 3) << 15, 3);
            }
            return;
        }
        if (mode == 6) {
            for (int idx = 0; idx < 11; idx++) {
                // -327680 is -5 << 16 and 5242880 is 80 << 16: a spot 5 px left of the pitch at
                // mid-height.
                applyState(units[team][idx], team, -327680, 5242880, 78);
            }
            return;
        }
        if (mode == 5) {
            for (int idx = 0; idx < 11; idx++) {
                // Units are placed on their homes at once instead of walking there.
                units[team][idx][0] = units[team][idx][18];
                units[team][idx][1] = units[team][idx][19];
                applyState(units[team][idx], team, 0, 0, 0);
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
                int centerPct = formationTable[teamState[team][2]][lane * 2];
                int offset    = formationTable[teamState[team][2]][lane * 2 + 1];
                int lo        = teamBaseBounds[team][lane][0];
                int hi        = teamBaseBounds[team][lane][1];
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
        if ((side == 0 && teamState[0][6] == 1)
         || (side == 1 && teamState[1][6] == 1)) {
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
                teamBaseBounds[team][r][c] = baseBounds[strategy][r][c];
            }
        }
    }
    private static void layoutUnits() {
        int[][] lengths = new int[][]{{0, 0, 0}, {0, 0, 0}};
        int y;
        // These lines reset all six rowInLane flags to false.
        rowInLane[0][2] = false;
        rowInLane[0][1] = false;
        rowInLane[0][0] = false;
        rowInLane[1][2] = false;
        rowInLane[1][1] = false;
        rowInLane[1][0] = false;
        // The reference row depends on the mode bits in isUseFormation. It is pinned to the centre
        // (80 << 16), set to row 20 or 140 by the ball's half, or centred when the ball is within
        // 40 px of the end given by the side team's [6]; otherwise it is the ball row.
        if ((matchState & 0xc3000) != 0) {
            y = 5242880;
        } else if ((matchState & 0xe00) != 0) {
            y = ballState[1] < 5242880 ? 1310720 : 9175040;
        } else if ((matchState & 0x38000) != 0) {
            if ((teamState[side][6] == 0 && ballState[1] < 2621440) || (teamState[side][6] == 1 && ballState[1] > 7864320)) {
                y = 5242880;
            } else {
                y = ballState[1];
            }
        } else {
            y = ballState[1];
        }
        for (int team = 0; team < 2; team++) {
            // y is flipped in place for a team with [6] == 1, and flipped back after its lanes.
            if (teamState[team][6] == 1) {
                y = 10485760 - y;
            }
            for (int lane = 0; lane < 3; lane++) {
                rowInLane[team][lane] = y >> 16 >= laneBounds[team][lane][0] && y >> 16 <= laneBounds[team][lane][1];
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
            if (teamState[team][6] == 1) {
                y = 10485760 - y;
            }
        }
        for (int teamIts = 0; teamIts < 2; teamIts++) {
            // unitIndex starts at 1, so the keeper's home is never set here.
            int unitIndex = 1;
            int lineCount = formationLines[teamState[teamIts][1]][0];
            for (int group = 1; group < lineCount + 1; group++) {
                int count = formationLines[teamState[teamIts][1]][group];
                int kk = 0;
                while (kk < count) {
                    units[teamIts][unitIndex][43] = group;
                    int spacewidth = 96 / count;
                    // Units are spread evenly across the 96 px width; 4 units land at 12, 36, 60
                    // and 84.
                    int xPos = kk * spacewidth + (96 / (count << 1));
                    units[teamIts][unitIndex][18] = xPos << 16;
                    if (teamIts != teamState[teamIts][5]) {
                        // This pulls x a quarter of the way toward the centre 48, so 12 becomes
                        // 21.
                        units[teamIts][unitIndex][18] = (((xPos - 48) * 3 >> 2) + 48) << 16;
                    }
                    if (group == 1 && rowInLane[teamIts][0] && teamIts != teamState[teamIts][5]) {
                        // ratio of the ball position within the first lane, in 8.8
                        int ratio = (currentPointer[teamIts][0] - laneBounds[teamIts][0][0] << 8) / lengths[teamIts][0];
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
                        units[teamIts][unitIndex][18] = xPos5;
                    }
                    int yPos = 0;
                    // Group 4 stands 10 px past lane 2's pointer; groups 1 to 3 use lanes 0 to 2.
                    if (group == 4) {
                        yPos = currentPointer[teamIts][2] + 10;
                    } else {
                        yPos = currentPointer[teamIts][group - 1];
                    }
                    if (teamState[teamIts][6] == 1) {
                        yPos = 160 - yPos;
                    }
                    if (yPos < 0) {
                        yPos = 0;
                    }
                    if (yPos > 159) {
                        yPos = 159;
                    }
                    units[teamIts][unitIndex][19] = yPos << 16;
                    // Outside gameMode 2, units stay at least 3 px short of the other team's
                    // boundary, counted from the end given by [6].
                    if (gameMode != 2) {
                        if (teamState[teamIts][6] == 0) {
                            if (units[teamIts][unitIndex][19] > (160 - boundary[teamIts ^ 1] - 3) << 16) {
                                units[teamIts][unitIndex][19] = (160 - boundary[teamIts ^ 1] - 3) << 16;
                            }
                        } else if (units[teamIts][unitIndex][19] < (boundary[teamIts ^ 1] + 3) << 16) {
                            units[teamIts][unitIndex][19] = (boundary[teamIts ^ 1] + 3) << 16;
                        }
                    }

                    kk++;
                    unitIndex++;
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
        if (teamState[side ^ 1][0] != 1) {
            for (int index = 1; index < 11; index++) {
                int[] unit = units[side ^ 1][index];
                int line = unit[43];
                if (line > 3) {
                    line = 3;
                }
                if ((unit[25] == 76 || unit[25] == 0 || unit[25] == 62) && unit[43] != 3 && unit[43] != 4 && line != 0 && (line == 1 || line == 2)) {
                    int dx = (ballState[0] - unit[18]) >> 8;
                    int dy = ((ballState[1] + 655360) - unit[19]) >> 8;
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
                            applyState(unit, side ^ 1, 0, 0, 62);
                        }
                    } else if (unit[25] == 62 && unit[49] > 2) {
                        applyState(unit, side ^ 1, 0, 0, 0);
                    }
                }
            }
        }
        // order in which the units of a line are tried, by line size
        int[][] lineOrder = {new int[]{-1, -1, -1, -1, -1}, new int[]{0, -1, -1, -1, -1}, new int[]{0, 1, -1, -1, -1}, new int[]{1, 0, 2, -1, -1}, new int[]{1, 2, 0, 3, -1}, new int[]{2, 1, 3, 0, 4}};
        for (int team = 0; team < 2; team++) {
            int unitIndex = 10;
            // This runs only for the side's own team when inAttackingThird is on. Groups are walked from
            // last to first because their units sit at the highest indices, starting at 10.
            if (inAttackingThird && teamState[team][5] == team && side == team) {
                for (int g2 = formationLines[teamState[team][1]][0]; g2 >= 1; g2--) {
                    int count = formationLines[teamState[team][1]][g2];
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
                                    xPos = 3145728 - (ResourceLoader.nextRandom() % 786432);
                                    yOffset = 18 - (ResourceLoader.nextRandom() % 9);
                                } else {
                                    xPos = 3145728 - (ResourceLoader.nextRandom() % 1638400);
                                    yOffset = 27 - (ResourceLoader.nextRandom() % 9);
                                }
                                int yPos = yOffset << 16;
                                if (ballState[1] > 5242880) {
                                    yPos = 10485760 - yPos;
                                }
                                applyState(unit, team, xPos, yPos, 74);
                            }
                            unitIndex--;
                        }
                    } else if (g2 == 2) {
                        // deltPos is the first group-2 index, after the keeper and the group-1
                        // units. Units are tried in lineOrder[count] order, centre first, so count
                        // must be at most 5; at most stackLimit[strategy] units are counted,
                        // including any already in state 74 or 73.
                        int deltPos = formationLines[teamState[team][1]][1] + 1;
                        int stack = 0;
                        int[] stackLimit = {3, 0, 5, 2, 2};
                        int stack2 = 0;
                        while (stack2 < count && stack < stackLimit[teamState[team][2]]) {
                            int[] unit = units[team][deltPos + lineOrder[count][stack2]];
                            int DEF_0 = unit[31] + unit[32] + unit[34] + unit[38];
                            int DEF_1 = unit[39] + unit[33] + unit[38] + unit[40];
                            if (unit[25] == 74 || unit[25] == 73) {
                                stack++;
                            } else if ((unit[25] == 0 || unit[25] == 76) && DEF_0 >= DEF_1) {
                                int yPos2 = (22 - (ResourceLoader.nextRandom() % 9)) << 16;
                                int xPos2 = 48 - (ResourceLoader.nextRandom() % 25) << 16;
                                if (ballState[1] > 5242880) {
                                    yPos2 = 10485760 - yPos2;
                                }
                                applyState(unit, team, xPos2, yPos2, 74);
                                stack++;
                            }
                            stack2++;
                        }
                        continue;
                    }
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
            int lo = baseBounds[strategyId][lane][0];
            int hi = baseBounds[strategyId][lane][1];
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
        // Line counts come from formationLines[strategyId] here, while the bars come from
        // formationTable[formation].
        int lineCount = formationLines[strategyId][0];
        for (int line = 1; line < lineCount + 1; line++) {
            int count = formationLines[strategyId][line];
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

/**
 * All positions are 16.16 fixed point. The pitch runs 0..0x600000 in x and 0..0xA00000 in y, which
 * is 96 by 160 whole units. Angles are 0..255 indices into sinTable, and adding 64 gives the
 * quarter-turn component.
 */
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
        base[0] = ballState[0];
        base[1] = ballState[1];
        // 3145728 is x = 48 units, the centre line, so dir points the line away from the ball's
        // half.
        int dir = ballState[0] < 3145728 ? -1 : 1;
        // The aim x is 7.5 units (491520) off centre, on the ball's side.
        int aimX = dir * 491520 + 3145728;
        int aimY;
        if (team == 0 && teamState[0][6] == 1 || team == 1 && teamState[1][6] == 1)
            aimY = 0;
        else
            aimY = 10485760;
        int angle = ResourceLoader.angle(aimX - ballState[0] >> 8, aimY - ballState[1] >> 8);
        base[0] += sinTable[angle & 255] * 15;
        base[1] += sinTable[angle + 64 & 255] * 15;
        int depth = wallSizes[zoneOf(base)];
        // Line the sprites up across the direction towards the goal.
        int across;
        if (team == 0 && teamState[0][6] == 1 || team == 1 && teamState[1][6] == 1)
            across = angle + 64 & 255;
        else
            across = angle - 64 & 255;
        // end is the far end of the line as it would be with depth sprites. The spacing matches
        // the loop below, with k = depth - 1.
        end[0] = base[0] + dir * (sinTable[across] * ((depth - 1) * 3 - 2) >> 1);
        end[1] = base[1] + dir * (sinTable[across + 64 & 255] * ((depth - 1) * 3 - 2) >> 1);
        int count = depth + wallSizes[zoneOf(end)] >> 1;
        for (int k = 0; k < count; k++)
        {
            int[] spr = units[opponent][wallOrder[opponent][k]];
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
            int source = formationLines[
                teamState[i][1]][1];
            int last = source + formationLines[
                teamState[i][1]][2];

            wallOrder[i][offset++] = 1;
            wallOrder[i][offset++] = source;
            wallOrder[i][offset++] = source + 1;
            wallOrder[i][offset++] = last;

            for (int j = source + 2; j < last; j++)
                wallOrder[i][offset++] = j;
            for (int j = 2; j < source; j++)
                wallOrder[i][offset++] = j;
            for (int j = last + 1; j < 11; j++)
                wallOrder[i][offset++] = j;
        }
    }
    /**
     * Adjusts targets after setupLayout according to the bits in matchState.
     */
    private static void applyConstraints()
    {
        if ((matchState & 117440512) != 0) // 0x7000000
        {
            for (int i = 0; i < 2; i++)
            {
                for (int k = 0; k < 11; k++)
                {
                    int[] spr = units[i][k];
                    // With the ball in the top half (y < 80 units), targets are kept at least 29
                    // units down. Otherwise they are kept at most 131 units down.
                    if (ballState[1] < 5242880) // 0x500000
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
        if ((matchState & 27) != 0)
            pullSprites(3145728, 5242880, 16);
        // Keeps targets out of a 15-unit circle round the ball.
        if ((matchState & 229376) != 0)
            pullSprites(ballState[0], ballState[1], 15);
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
                    int a = ResourceLoader.angle(x, y);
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
            // teamState[side][1] must be 0..9. A value of 1 or 2 in teamState[side][2] lowers
            // or raises the count by one.
            target[side] = 
                markCounts[
                    teamState[side][1]][1
                ];
            if (teamState[side][2] == 1)
                target[side]--;
            else if (teamState[side][2] == 2)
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
                do { cell = (ResourceLoader.nextRandom() & 7) * (ResourceLoader.nextRandom() & 7); }
                while (altTarget[cell] != -1);

                int found = 0;
                while (true)
                {
                    int roll;
                    // Walks down from sprite 10, skipping sprites in the listed states. A sprite
                    // already in 73 counts towards the target without taking the cell.
                    if ((roll = units[side][i][25]) == 73)
                        found = 1;
                    else if (roll != 12 && roll != 11 && roll != 18
                        && roll != 22 && roll != 73 && roll != 21 && roll != 20)
                    {
                        found = 1;
                        altTarget[cell] = (byte)(i << 1 | side);
                    }
                    else
                        i--;
                    // Stops at sprite 0, so sprite 0 is never marked.
                    if (found != 0 || i <= 0)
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
                if (ballState[1] > 5242880) // 0x500000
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
            int lim = formationLines[teamState[i][1]][0];

            for (int j = 1; j < lim + 1; j++)
            {
                int qt = formationLines[teamState[i][1]][j];

                for (int k = 0; k < qt; k++)
                {
                    // Spreads qt sprites evenly over the 96-unit width using integer division. qt
                    // = 4 gives 12, 36, 60 and 84.
                    int x = 0x60 / qt * k + 0x60 / (qt << 1);
                    // Pulls the line to 3/4 of its width about x = 48, so 12 becomes 27.
                    if (i != teamState[i][5])
                        x = ((x - 0x30) * 3 >> 2) + 0x30;

                    int y;
                    if (j == 4)
                        y = aint[2];
                    else
                        y = aint[j - 1];
                    // Mirrors the layout for a team playing the other way.
                    if (teamState[i][6] == 1)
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
                if (teamState[i][6] == 1)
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
     * ballState holds position [0..2], velocity [3..5], flag bits [10] and the holder [18] (team in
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
        cx = cx0 = ballState[0]; // BALL X
        cy = ballState[1]; // BALL Y
        cz = cz0 = ballState[2]; // BALL Z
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
        if ((ballState[10] & 32) != 0 && (ballState[10] & 1024) == 0
            || (ballState[10] & 64) != 0) // 0x20, 0x400, 0x40
        {
            // Ball follows a curve; [3] is the progress along it, [4] its step.
            if (ballState[3] + ballState[4] >= 256)
            {
                // Ends the curve exactly at its end point, then carries on with the last per-frame
                // step as velocity, so the speed does not jump.
                ballState[3] = 256;
                cubicBlend(ballState, ballCurveX, ballCurveY, ballCurveZ);
                ballState[3] = lastStepX;
                ballState[4] = lastStepY;
                ballState[5] = lastStepZ;
                // Clears 0x20 and 0x40, returning the ball to ballistic motion.
                ballState[10] = ballState[10] & -97; // 0x20, 0x40
                if (ballState[2] < 0)
                {
                    ballState[2] = 0;
                    ballState[5] = -ballState[5];
                    ballState[3] = ballState[3] * 180 >> 8; // VELOCITY X
                    ballState[4] = ballState[4] * 180 >> 8; // VELOCITY Y
                    ballState[5] = ballState[5] * 180 >> 8; // VELOCITY Z
                }
            }
            else
            {
                ballState[3] += ballState[4];
                cubicBlend(ballState, ballCurveX, ballCurveY, ballCurveZ);
                // Keeps this frame's displacement for the hand-over above and in bounceOffWalls.
                lastStepX = ballState[0] - cx;
                lastStepY = ballState[1] - cy;
                lastStepZ = ballState[2] - cz;
            }
        }
        else
        {
            int vx0 = ballState[3];
            int vy0 = ballState[4];
            // Gravity only acts in the air, so a rolling ball keeps z = 0.
            if (ballState[2] > 0)
                ballState[5] -= 30536; // gravity
            
            int vz0 = ballState[5];
            ballState[0] += vx0; // BALL X
            ballState[1] += vy0; // BALL Y
            ballState[2] += vz0; // BALL Z
            if (ballState[2] < 0)
            {
                ballState[2] = 0;
                // 91608 is three gravity steps. Slower landings stop the vertical motion instead
                // of bouncing forever.
                if (vz0 > -91608 && vz0 < 91608)
                    ballState[5] = 0; // VELOCITY Z
                else
                {
                    ballState[5] = -ballState[5];
                    ballState[3] = ballState[3] * 180 >> 8; // VELOCITY X
                    ballState[4] = ballState[4] * 180 >> 8; // VELOCITY Y
                    ballState[5] = ballState[5] * 180 >> 8; // VELOCITY Z
                }
            }
            // Rolling friction of 57/64 per frame: 64000 becomes 57000.
            if (ballState[2] == 0)
            {
                ballState[3] = ballState[3] * 57 >> 6; // VELOCITY X
                ballState[4] = ballState[4] * 57 >> 6; // VELOCITY Y
            }
        }
        int cx1 = ballState[0]; // BALL X
        int cy1 = ballState[1]; // BALL Y
        int cz1 = ballState[2]; // BALL Z

        inEndZone = isInZone();
        inAttackingThird = isOnLane();
        int segment = 0;

        if ((ballState[10] & 256) == 0)
        {
            bounce = 1;
            if (matchState == 64)
            {
                if (cx >= 0 && cx1 < 0)
                    segment = 1;
                // Ball crossed the top end line
                if (cy >= 0 && cy1 < 0)
                {
                    // x where the ball crossed the line, by linear interpolation. It falls back to
                    // cx when the y step is not negative, which also avoids dividing by zero. The
                    // posts span 40.5..40.75 and 55.25..55.5 units, and the bar is 716800 high.
                    int cx2 = cx + ((0 - cy >> 8) * (cy1 - cy >> 8 < 0 ? (cx1 - cx) / (cy1 - cy >> 8) : 0));
                    
                    // Hit a post: bounce back into play

                    if (cx2 > 2654208 && cx2 < 2670848 ||
                        cx2 > 3620608 && cx2 < 3637248 && ballState[2] < 716800)
                    {
                        ballState[1] = 0; // BALL Y
                        ballState[0] = cx2; // BALL X
                        ballState[4] = -ballState[4]; // VELOCITY Y
                        if (gameMode == 3)
                            segment = 4;
                    }
                    // Between the posts and under the bar: into the net
                    else if (cx2 > 2654208 && cx2 < 3637248 && ballState[2] < 716800)
                    {
                        if (ballState[0] > 3637248)
                            ballState[0] = 3637248;
                        if (ballState[0] < 2654208)
                            ballState[0] = 2654208;
                        cx1 = ballState[0];
                        // Bit 0x100 marks the ball as in the net until bounceOffWalls clears it.
                        segment = 32;
                        clamp = 1;
                        bounce = 0;
                        ballState[10] = ballState[10] | 256;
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
                        cx2 > 3620608 && cx2 < 3637248 && ballState[2] < 716800)
                    {
                        ballState[1] = 10485759; // BALL Y
                        ballState[0] = cx2; // BALL X
                        ballState[4] = -ballState[4]; // VELOCITY Y
                        if (gameMode == 3)
                            segment = 4;
                    }
                    // Between the posts and under the bar: into the net
                    else if (cx2 > 2654208 && cx2 < 3637248 && ballState[2] < 716800)
                    {
                        if (ballState[0] > 3637248)
                            ballState[0] = 3637248;
                        if (ballState[0] < 2654208)
                            ballState[0] = 2654208;
                        cx1 = ballState[0];
                        ballState[10] = ballState[10] | 256;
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
            (cy1 > 10485760 && cy1 <= 10844160 && ballState[2] <= 716800))
                bounce = 1;
        }
        else
            clamp = 1;
        if (clamp != 0)
        {
            // Ball is in the net: damp it and keep it inside.
            ballState[3] = ballState[3] * 200 >> 8;
            ballState[4] = ballState[4] * 200 >> 8;
            ballState[5] = ballState[5] * 200 >> 8; // VELOCITY Z
            // The net reaches about 5.47 units (358400) behind each end line. Its back, sides and
            // roof each halve the ball's speed.
            if (cy1 <= 0 || cy1 >= 10485760)
            {
                if (cy <= 10844160 && cy1 > 10844160)
                {
                    ballState[1] = 10844160; // BALL Y
                    ballState[3] = ballState[3] >> 1; // VELOCITY X
                    ballState[4] = -ballState[4] >> 1; // VELOCITY Y
                }
                if (cy >= -358400 && cy1 < -358400)
                {
                    ballState[1] = -358400; // BALL Y
                    ballState[3] = ballState[3] >> 1; // VELOCITY X
                    ballState[4] = -ballState[4] >> 1; // VELOCITY Y
                }
                int offX0 = cx - 3145728;
                int offX = cx1 - 3145728;
                if (offX0 >= -491520 && offX < -491520)
                {
                    ballState[0] = 2654208; // BALL X
                    ballState[3] = -ballState[3] >> 1; // VELOCITY X
                    ballState[4] = ballState[4] >> 1; // VELOCITY Y
                }
                if (offX0 <= 491520 && offX > 491520)
                {
                    ballState[0] = 3637248; // BALL X
                    ballState[3] = -ballState[3] >> 1; // VELOCITY X
                    ballState[4] = ballState[4] >> 1; // VELOCITY Y
                }
                if (cz <= 716800 && cz1 > 716800)
                    ballState[2] = 716800; // BALL Z
            }
        }
        if (bounce != 0)
            bounceOffWalls(cx0, cx1, cy1, cz1, cz0);
        // Mode 4 only waits 20 ticks. Mode 3 records the result once while delay is not running.
        if (matchState == 64 && segment != 0)
        {
            if (gameMode == 4)
                delay = 20;
            else if (gameMode == 3 && delay <= 0)
                recordPenaltyResult(segment == 16);
            // [18] packs sprite << 1 | team.
            int ballIdx = ballState[18];
            if (units[ballIdx & 1][ballIdx >> 1][25] == 9)
                applyState(units[ballIdx & 1][ballIdx >> 1], ballIdx & 1, 0, 0, 0);
            // A ball on a curve becomes straight motion with its last displacement.
            if ((ballState[10] & 96) != 0) // 0x20, 0x40
            {
                ballState[10] = ballState[10] & -97; // 0x20, 0x40
                ballState[3] = ballState[0] - cx; // VELOCITY X
                ballState[4] = ballState[1] - cy; // VELOCITY Y
                ballState[5] = ballState[2] - cz;
            }
            // Side line.
            if ((segment & 3) != 0)
            {
                if (ballCarrier != null)
                {
                    applyState(ballCarrier, -1, ballCarrier[18], ballCarrier[19], 1);
                    ballCarrier = null;
                }
                changeState(16384, 256);
            }
            // End line: which of the two states follows depends on the end this side attacks.
            if ((segment & 12) != 0)
            {
                if (ballCarrier != null)
                {
                    applyState(ballCarrier, -1, ballCarrier[18], ballCarrier[19], 1);
                    ballCarrier = null;
                }
                if (gameMode == 1 || gameMode == 4)
                {
                    if (teamState[side][6] == 0 && segment == 8 ||
                        teamState[side][6] == 1 && segment == 4)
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
        if ((ballState[10] & 512) == 0 && (matchState & 67155520) != 0) // 0x200, 0x400B640
            registerInGrid(ballState, 30);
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
            (cy >= 10469376 && cy <= 10844160 && ballState[2] <= 716800)))
        {
            // A curved ball takes its last step as velocity, and all its flags are cleared.
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0)
            {
                ballState[3] = lastStepX;
                ballState[4] = lastStepY;
                ballState[5] = lastStepZ;
                ballState[10] = 0;
            }
            ballState[10] = ballState[10] & -257; // ~0x100
            ballState[0] = limit; // BALL X
            ballState[3] = -ballState[3] >> 1; // VELOCITY X
            ballState[4] = ballState[4] >> 1; // VELOCITY Y
        }
        limit = 3637248; // right post
        if (cx0 >= limit && cx1 < limit && (cy <= 16384 && cy > -358400 ||
            (cy >= 10469376 && cy <= 10844160 && ballState[2] <= 716800)))
        {
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0)
            {
                ballState[3] = lastStepX;
                ballState[4] = lastStepY;
                ballState[5] = lastStepZ;
                ballState[10] = 0;
            }
            ballState[10] = ballState[10] & -257; // ~0x100
            ballState[0] = limit; // BALL X
            ballState[3] = -ballState[3] >> 1; // VELOCITY X
            ballState[4] = ballState[4] >> 1; // VELOCITY Y
        }
        limit = 716800; // 0xAF000 crossbar height
        // A ball falling onto the bar or net roof from above rests at bar height. Downward speed
        // is reflected at 200/256.
        if (cz0 >= limit && cz < limit &&
            cx1 > 2654208 && cx1 < 3637248 && (cy <= 16384 && cy >= -358400 ||
            (cy >= 10469376 && cy <= 10844160)))
        {
            if ((ballState[10] & 96) != 0 && (ballState[10] & 1024) == 0)
            {
                ballState[3] = lastStepX;
                ballState[4] = lastStepY;
                ballState[5] = lastStepZ;
                ballState[10] = 0;
            }
            ballState[10] = ballState[10] & -257; // ~0x100
            ballState[2] = limit; // BALL Z
            if (ballState[5] < 0) // VELOCITY Z
                ballState[5] = -(ballState[5] * 200) >> 8; // VELOCITY Z
        }
    }
    private static void windUpKick(int[] sprite, int[] angle, int budget, int opt)
    {
        angleTable = angle;
        animTick = budget;
        pendingState = opt;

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
        // Clears controlledPlayer only when teamState[side][0] is 1.
        if (teamState[side][0] == 1)
            controlledPlayer = null;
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
            dx = ballState[0] - sprite[0] >> 8;
            dy = ballState[1] - sprite[1] >> 8;
        }

        // Bit 0x20 makes speed come from sprite[30]: 70 gives 70 * 256 / 35 + 265 = 777.
        if ((mode & 32) != 0) // 0x20
            reach = (sprite[30] << 8) / 35 + 265;
        
        // Close enough to the point: arrived

        if (dx * dx + dy * dy <= 131072 && (mode & 64) == 0 && // 0x20000, 0x40
            ((mode & 128) == 0 || dx * dx + dy * dy <= 32768)) // 0x80, 0x8000
            return true;

        int r2 = ResourceLoader.angle(dx, dy);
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

/**
 * Match logic kept in static state. Pitch is 96 by 160 units in 16.16 fixed point, so x runs 0 to
 * 6291456 and y 0 to 10485760.
 */
   // Pitch coordinates are 16.16 fixed point; (3145728, 5242880) is the centre spot.
   private static void changeState(int newState, int followState) {
      int[] probe = new int[13];
      // Read before matchState is overwritten; case 16384 needs it to tell whether play came from
      // state 64.
      int previousState = matchState;
      matchState = newState;
      pendingState = followState;
      switch(newState) {
      case 1:
         applyMode(0, 4);
         applyMode(1, 4);
         countdown = 70;
         return;
      case 2:
         startHalfTime();
         countdown = 250;
         return;
      case 4: {
         applyMode(0, 0);
         applyMode(1, 0);
         countdown = 50;
         // drawEventBanner shows the card while subState is 3.
         subState = 3;
         // The shirt index is taken before [51] is raised. A player whose [51] reaches 2 is
         // skipped by every kickoff and set-piece search below.
         byte shirt = slotPlayerIds[fouledTeam ^ 1][foulPlayer[13]];
         if(++foulPlayer[51] == 2) {
            ++teamState[fouledTeam ^ 1][13];
            applyState(foulPlayer, fouledTeam, 0, 5242880, 80);
         } else {
            ++teamState[fouledTeam ^ 1][14];
            applyState(foulPlayer, fouledTeam, 0, 0, 81);
            if(fouledPlayer != null && fouledPlayer[25] == 86) {
               fouledPlayer[0] = -262144;
            }
         }

         // The new [51] count is kept in the matchPlayerNames cell and, for a team whose
         // teamState[..][0] is 1, also in SaveData.playerCards.
         matchPlayerNames[fouledTeam ^ 1][shirt * 3 + 2][0] = (char)foulPlayer[51];
         if(teamState[fouledTeam ^ 1][0] == 1) {
            SaveData.playerCards[shirt] = (byte)matchPlayerNames[fouledTeam ^ 1][shirt * 3 + 2][0];
         }
         break;
      }
      case 8: {
         countdown = 50;
         int first = 0;
         // Picks the highest-numbered eligible outfielder: keeper 0 excluded, [51] below 2, bit 24
         // of [10] clear. They go to x 47, and a second one goes to x 53.
         for(int i = 10; i > 0; --i) {
            if(units[side][i][51] < 2 && (units[side][i][10] & 16777216) == 0) {
               applyState(units[side][i], side, 3080192, 5242880, 5);
               first = i;
               break;
            }
         }

         for(int i = 10; i > 0; --i) {
            if(units[side][i][51] < 2 && i != first && (units[side][i][10] & 16777216) == 0) {
               applyState(units[side][i], side, 3473408, 5242880, 6);
               return;
            }
         }
         break;
      }
      case 16:
         ballState[0] = 3145728;
         ballState[1] = 5242880;
         ballState[2] = 0;
         clearMotion(ballState);
         ballState[10] = 0;
         countdown = 20;
         return;
      case 32:
      case 8388608:
         centerMarker[0] = 3145728;
         centerMarker[1] = 5242880;
         centerMarker[6] = -5;
         AudioManager.play(2, false);
         vibrateDevice(1000);
         countdown = 80;
         if(gameMode != 4 && gameMode != 3) {
            int scoringTeam;
            // Which team is credited comes from the half the ball is in and teamState[0][6]. Modes
            // 3 and 4 keep no tally.
            if(ballState[1] < 5242880) {
               scoringTeam = teamState[0][6] == 0 ? 0 : 1;
            } else {
               scoringTeam = teamState[0][6] == 1 ? 0 : 1;
            }

            // Counter [8] is the one nextPeriod compares to detect a draw.
            ++teamState[scoringTeam ^ 1][8];
            applyMode(scoringTeam, 7);
            return;
         }
         break;
      case 64:
         pauseCounter = 0;
         replayRecording = true;
         // Backdates the start so the clock resumes at periodOffset plus elapsedUnits rather than
         // zero. The int cast wraps, but later int subtraction still gives the right difference.
         startTime = (int)System.currentTimeMillis() - matchMinute * millisPerMinute - matchSecond * millisPerSecond;
         ballState[10] &= ~0x100;

         for(int team = 0; team < 2; ++team) {
            if(units[team][0][25] != 68 && units[team][0][25] != 38) {
               applyState(units[team][0], 0, 0, 0, 26);
            }
         }
         break;
      case 128:
         countdown = 5;
         return;
      case 256:
         tickerOffsets[0] = 300;
         controlledPlayer = null;
         shortPassReceiver = null;
         longPassReceiver = null;
         ballState[0] = savedBallPos[0];
         ballState[1] = savedBallPos[1];
         ballState[2] = savedBallPos[2];
         clearMotion(ballState);

         for(int i = 1; i < 11; ++i) {
            int[] player = units[side][i];
            // Prefers an outfielder on the same side of the centre line as the saved ball. Player
            // 10 is always accepted, so the search ends at the last index.
            if((i == 10 || player[0] < 3145728 && savedBallPos[0] < 3145728 || player[0] > 3145728 && savedBallPos[0] > 3145728)
                  && player[51] < 2 && (player[10] & 16777216) == 0) {
               applyState(player, -1, savedBallPos[0] + (savedBallPos[0] < 3145728 ? -196608 : 196608), savedBallPos[1], 11);
               return;
            }
         }
         break;
      case 512:
         countdown = 5;
         return;
      case 1024: {
         tickerOffsets[0] = 300;
         controlledPlayer = null;
         // Corner spot on the saved ball's side. The taker stands 4 units (262144) further out.
         ballState[0] = savedBallPos[0] < 3145728 ? 1 : 6225920;
         ballState[1] = savedBallPos[1] < 5242880 ? 1 : 10420224;
         ballState[2] = 0;
         clearMotion(ballState);
         int[] taker;
         setPieceTaker = taker = findIdlePlayer(0, side);
         restoreHomePositions();
         applyState(taker, -1, ballState[0] + (ballState[0] < 3145728 ? -262144 : 262144), ballState[1], 11);
         arrangeTeams();
         // The camera point is 21 units from the ball's end line, or 160 - 21 = 139 when the ball
         // is in the far half.
         aimPoint[0] = 3145728;
         aimPoint[1] = 1376256;
         aimPoint[2] = 0;
         if(ballState[1] > 5242880) {
            aimPoint[1] = 10485760 - aimPoint[1];
            return;
         }
         break;
      }
      // Falls through so these states also clear the direction keys and set the focus point.
      case 33554432:
         countdown = 20;
      case 2048:
      case 65536:
         upPressed = false;
         downPressed = false;
         leftPressed = false;
         rightPressed = false;
         aimPoint[0] = 3145728;
         aimPoint[1] = 1376256;
         aimPoint[2] = 0;
         if(ballState[1] > 5242880) {
            aimPoint[1] = 10485760 - aimPoint[1];
            return;
         }
         break;
      case 4096:
         countdown = 10;
         return;
      case 8192: {
         tickerOffsets[0] = 300;
         setPieceTaker = null;
         controlledPlayer = null;
         shortKickReceiver = null;
         longKickTarget = null;
         countdown = 40;
         // The ball goes 14 units (917504) off centre, at y 9 or 151. The keeper goes to y 2 or
         // 158.
         ballState[0] = 3145728 + (savedBallPos[0] < 3145728 ? -917504 : 917504);
         ballState[1] = savedBallPos[1] < 5242880 ? 589824 : 9895936;
         ballState[2] = 0;
         clearMotion(ballState);
         restoreHomePositions();
         int keeperX = 3145728 + (savedBallPos[0] < 3145728 ? -917504 : 917504);
         int keeperY = savedBallPos[1] < 5242880 ? 131072 : 10354688;
         applyState(units[side][0], side, keeperX, keeperY, 11);
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = units[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == side && receiverFound == 0
                        && (i == 1 && ballState[0] <= 3145728 || i == formationTable[teamState[team][1]][1] && ballState[0] > 3145728)) {
                     shortKickReceiver = player;
                     applyState(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     applyState(player, team, player[18], player[19], 76);
                  }
               }
            }
         }

         probe[0] = ballState[0];
         // Random row 0 to 9 units past the centre line when random() is non-negative.
         probe[1] = 5242880 + (ResourceLoader.nextRandom() % 10 << 16);
         int[] ownNearest = findNearestEntity(probe, side, 1);
         int[] otherNearest = findNearestEntity(probe, side ^ 1, 1);
         // findNearestPlayer reports distance only through nearestDistance. The calls are repeated
         // so the own-team distance is captured before the opposing call overwrites it.
         findNearestEntity(probe, side, 1);
         int ownDistance = nearestDistance;
         findNearestEntity(probe, side ^ 1, 1);
         if(ownDistance > nearestDistance) {
            longKickTarget = otherNearest;
         } else {
            longKickTarget = ownNearest;
         }

         // In mode 2 the distance test is ignored and the pick follows activeTeam.
         if(gameMode == 2) {
            if(side == 1) {
               longKickTarget = otherNearest;
               return;
            }

            longKickTarget = ownNearest;
            return;
         }
         break;
      }
      case 16384: {
         AudioManager.play(0, false);
         savedBallPos[0] = ballState[0];
         savedBallPos[1] = ballState[1];
         savedBallPos[2] = ballState[2];
         countdown = 25;
         // ball[18] packs index << 1 | team. For example, player 7 of team 1 is stored as 15.
         int lastTouch = ballState[18];
         if(units[lastTouch & 1][lastTouch >> 1][25] == 9) {
            applyState(units[lastTouch & 1][lastTouch >> 1], lastTouch & 1, 0, 0, 0);
         }

         // Only mode 1 hands the restart to the other side; every other mode gives it to team 0.
         if(gameMode == 1) {
            side ^= 1;
            teamState[0][5] = side;
            teamState[1][5] = side;
         } else {
            side = 0;
         }

         if(gameMode == 4 && previousState == 64) {
            delay = 20;
         }

         ballState[10] = 0;
         return;
      }
      case 131072: {
         keyState = 0;
         setPieceTaker = null;
         controlledPlayer = null;
         tickerOffsets[0] = 300;

         for(int i = 0; i < 5; ++i) {
            ballState[i] = 0;
         }

         ballState[0] = freeKickX;
         ballState[1] = freeKickY;
         restoreHomePositions();
         arrangeGoalKick();
         // The aim point lies 7.5 units (491520) past centre on the far side, at the attacked end
         // line. The taker stands 10 sine steps behind the ball on that line.
         int dir = ballState[0] < 3145728 ? 1 : -1;
         int aimX = dir * 491520 + 3145728;
         int aimY;
         if(side == 0 && teamState[0][6] == 1 || side == 1 && teamState[1][6] == 1) {
            aimY = 0;
         } else {
            aimY = 10485760;
         }
         // Over 40 units from the goal the player's free kick is a pass (5), nearer a shot (*), as
         // runAI chooses for the computer; set-piece practice (4) always shoots.
         freeKickIsPass = gameMode != 4 && Math.abs(aimY - ballState[1]) >= 0x280000;

         // Deltas are cut to 8.8 before ResourceLoader.angle. The angle is in 256 steps, so sinTable[a +
         // 64 & 255] is the cosine.
         int angle = ResourceLoader.angle(aimX - ballState[0] >> 8, aimY - ballState[1] >> 8);
         int[] taker;
         applyState(taker = findIdlePlayer(1, side), side, ballState[0] - sinTable[angle & 255] * 10, ballState[1] - sinTable[angle + 64 & 255] * 10, 11);
         // Mode 4 puts the taker straight onto [14],[15] instead of walking there.
         if(gameMode == 4) {
            taker[0] = taker[14];
            taker[1] = taker[15];
            // He is ready at once, without the wait restoreHomePositions gave him.
            taker[27] = 0;
         }

         arrangeTeams();
         return;
      }
      case 262144: {
         setPieceTaker = null;
         if(ballState[0] < 3145728) {
            // Keeper targets are x 32 or 64 and y 20 or 140, on the ball's quarter.
            units[side][0][14] = 2097152;
         } else {
            units[side][0][14] = 4194304;
         }

         if(ballState[1] < 5242880) {
            units[side][0][15] = 1310720;
         } else {
            units[side][0][15] = 9175040;
         }

         restoreHomePositions();
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = units[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == side && receiverFound == 0
                        && (i == 1 && ballState[0] <= 3145728 || i == formationTable[teamState[team][1]][1] && ballState[0] > 3145728)) {
                     shortKickReceiver = player;
                     applyState(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     applyState(player, team, player[18], player[19], 76);
                  }
               }
            }
         }
         break;
      }
      case 524288: {
         tickerOffsets[0] = 300;
         setPieceTaker = null;
         controlledPlayer = null;
         shortKickReceiver = null;
         longKickTarget = null;
         countdown = 40;
         applyState(units[side][0], side, 0, 0, 12);
         restoreHomePositions();
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = units[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == side && receiverFound == 0
                        && (i == 1 && ballState[0] <= 3145728 || i == formationTable[teamState[team][1]][1] && ballState[0] > 3145728)) {
                     shortKickReceiver = player;
                     applyState(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     applyState(player, team, player[18], player[19], 76);
                  }
               }
            }
         }

         probe[0] = ballState[0];
         probe[1] = 5242880 + (ResourceLoader.nextRandom() % 10 << 16);
         int[] ownNearest = findNearestEntity(probe, side, 0);
         int[] otherNearest = findNearestEntity(probe, side ^ 1, 0);
         findNearestEntity(probe, side, 0);
         int ownDistance = nearestDistance;
         findNearestEntity(probe, side ^ 1, 0);
         if(ownDistance > nearestDistance) {
            longKickTarget = otherNearest;
         } else {
            longKickTarget = ownNearest;
         }

         if(gameMode == 2) {
            if(side == 1) {
               longKickTarget = otherNearest;
               return;
            }

            longKickTarget = ownNearest;
            return;
         }
         break;
      }
      case 1048576:
         centerMarker[0] = 3145728;
         centerMarker[1] = 5242880;
         centerMarker[6] = -5;
         AudioManager.play(1, false);
         applyMode(0, 6);
         applyMode(1, 6);
         countdown = 100;
         return;
      case 2097152:
         snapshotReplay();
         // Set again after startReplay so the state is 2097152 whatever that call leaves.
         matchState = 2097152;
         return;
      case 4194304:
         finishMatch();
         return;
      case 16777216: {
         tickerOffsets[0] = 300;
         controlledPlayer = null;
         ballState[0] = 3145728;
         // Penalty spot at y 17 or 143. The taker starts 6 units (393216) nearer the centre.
         ballState[1] = ballState[1] < 5242880 ? 1114112 : 9371648;
         ballState[10] = 0;
         ballState[2] = 0;
         clearMotion(ballState);
         int[] taker;
         if(gameMode == 3) {
            taker = units[side][penaltyTakers[side]];
         } else {
            taker = findIdlePlayer(2, side);
         }

         setPieceTaker = taker;
         applyState(taker, -1, ballState[0], ballState[1] + (ballState[1] < 5242880 ? 393216 : -393216), 11);
         aimPoint[0] = 3145728;
         aimPoint[1] = 1376256;
         aimPoint[2] = 0;
         if(ballState[1] > 5242880) {
            aimPoint[1] = 10485760 - aimPoint[1];
            return;
         }
         break;
      }
      case 134217728:
         upPressed = false;
         downPressed = false;
         leftPressed = false;
         rightPressed = false;
         targetMarkX = 50;
         targetMarkY = 50;
         return;
      case 268435456:
         return;
      default:
         break;
      }

   }
   /**
    * One frame of a match: keys and CPU choices, set-piece aiming, players and ball, then the
    * match flow: goals, set pieces taken, the state timer, the clock and the delay of modes 3 and
    * 4. The tutorial runs a frame of its own.
    */
   private static void updateGameLogic() {
      if(gameMode == 5) {
         runScriptStep();
         return;
      }

      tickMove();
      runAI();
      if(matchState == 2048 || matchState == 65536 || matchState == 33554432) {
         // A corner is aimed along the ground; free kicks and penalties can aim up into the goal.
         stepPlayer(matchState != 2048);
      } else if(matchState == 134217728) {
         // The keys move the shot's mark over the goal frame, 0 to 100 each way.
         targetMarkX += (rightPressed ? 5 : 0) - (leftPressed ? 5 : 0);
         targetMarkY += (downPressed ? 5 : 0) - (upPressed ? 5 : 0);
         targetMarkX = targetMarkX < 0 ? 0 : targetMarkX > 100 ? 100 : targetMarkX;
         targetMarkY = targetMarkY < 0 ? 0 : targetMarkY > 100 ? 100 : targetMarkY;
         upPressed = downPressed = leftPressed = rightPressed = false;
      }

      // Pass targets for whoever has the ball: the carrier in play, the taker at a set piece.
      if(cooldown > 0) {
         --cooldown;
      }
      int[] holder = matchState == 64 ? ballCarrier : setPieceTaker;
      if(holder != null) {
         pickCandidates(holder);
      }
      if(matchState == 64) {
         chooseTarget();
         aiTurn();
         layoutUnits();
      }

      updateEntities();
      updateBall();
      resolveCollisions();

      // Bit 256 of ball[10] marks the ball in a net.
      if(matchState == 64 && (ballState[10] & 256) != 0) {
         changeState(32, 0);
      }
      // A set piece (throw-in 256 to shot run-ups 67108864, aim and power 134217728, 268435456) is
      // over once its taker has played the ball (38, from endPlay); changeState(64) leaves a keeper
      // in 38 alone.
      if((matchState & 0x1f0fad00) != 0 && setPieceTaker != null && setPieceTaker[25] == 38) {
         changeState(64, 0);
      }

      switch(matchState) {
      case 1:
         if(--countdown <= 0) {
            changeState(2, 0);
         }
         break;
      case 2:
         if(--countdown <= 0) {
            changeState(8, 0);
         }
         break;
      case 4:
         // After the card, the free kick or penalty for the foul.
         if(--countdown <= 0) {
            awardFreeKick();
         }
         break;
      case 8:
         if(countdown < 0) {
            // -1, left by nextPeriod: kick off once nobody is still walking to his place (4).
            countdown = 1;
            for(int t = 0; t < 2; ++t) {
               for(int i = 0; i < 11; ++i) {
                  int[] p = units[t][i];
                  int dx = p[18] - p[0] >> 16;
                  int dy = p[19] - p[1] >> 16;
                  if(p[25] == 4 && p[51] < 2 && dx * dx + dy * dy > 4) {
                     countdown = -1;
                  }
               }
            }
         }

         if(--countdown == 0) {
            changeState(16, 0);
         }
         break;
      case 16:
         // A side the player controls kicks off on a key (handleInput sets continuePending).
         if(--countdown <= 0 && (continuePending || teamState[side][0] != 1)) {
            continuePending = false;
            changeState(64, 0);
         }
         break;
      case 32:
      case 8388608:
         if(--countdown <= 0) {
            // In a match the side whose net the ball is in kicks off; other modes give it to team 0,
            // as restarts do. The players are put in their places before the replay, which ends
            // in the kick-off (8).
            side = 0;
            if(gameMode == 1 && (ballState[1] < 5242880) != (teamState[0][6] == 0)) {
               side = 1;
            }
            teamState[0][5] = side;
            teamState[1][5] = side;
            setupLayout();
            resetPlayers();
            changeState(2097152, 8);
         }
         break;
      case 16384:
         if(--countdown <= 0) {
            changeState(pendingState, 0);
         }
         break;
      case 1048576:
         if(--countdown <= 0) {
            changeState(4194304, 0);
         }
         break;
      case 1024:
      case 131072:
      case 16777216:
         // The taker has reached the ball: corner, free kick or penalty is aimed next.
         if(setPieceTaker != null && setPieceTaker[25] == 12) {
            changeState(matchState == 1024 ? 2048 : matchState == 131072 ? 65536 : 33554432, 0);
         }
         break;
      case 262144: {
         // The keeper has carried the ball to the spot changeState gave him (as near as
         // steerToward calls arrived): he kicks it out.
         int[] keeper = units[side][0];
         int dx = keeper[14] - keeper[0] >> 8;
         int dy = keeper[15] - keeper[1] >> 8;
         if(dx * dx + dy * dy <= 131072) {
            changeState(524288, 0);
         }
         break;
      }
      case 65536:
      case 33554432:
      case 268435456:
         // A shot let go (the player's in 268435456, the CPU's queued by runAI): the taker runs
         // up, 22 to a free kick (32768), 68 to a penalty (67108864).
         if(launchPending && (matchState == 268435456 || actionQueued)) {
            int run = matchState == 268435456 ? pendingState : matchState == 65536 ? 32768 : 67108864;
            actionQueued = false;
            applyState(setPieceTaker, side, 0, 0, run == 32768 ? 22 : 68);
            changeState(run, 0);
         }
         break;
      default:
         break;
      }

      // The clock runs in play only; changeState(64) backdates startTime so it goes on from
      // matchMinute and matchSecond. Periods end at minute 45 and 90, and 15 and 30 of extra time.
      if(matchState == 64 && gameMode == 1) {
         int played = (int)System.currentTimeMillis() - startTime;
         matchMinute = played / millisPerMinute;
         matchSecond = (played - matchMinute * millisPerMinute) / millisPerSecond;
         if(matchSecond > 59) {
            matchSecond = 59;
         }

         int end = phase < 3 ? phase * 45 : phase * 15 - 30;
         if(matchMinute >= end) {
            matchMinute = end;
            matchSecond = 0;
            changeState(1048576, 0);
         }
      }

      // Set-piece practice sets a new free kick, and the shoot-out takes its next kick.
      if(delay > 0 && --delay == 0) {
         if(gameMode == 4) {
            resetMatch();
         } else if(gameMode == 3) {
            advanceTurn();
         }
      }
   }
   /**
    * The end of a period: the saved clips play from the first as highlights (drawReplayFrame(g, 1),
    * keys in handleKey). With none saved, straight on to the statistics.
    */
   private static void finishMatch() {
      replayPos = 0;
      // The highlights scroll the match title and the score line that the statistics show.
      buildTeamHeader();
      if(clipCount == 0) {
         changeScreen(14);
      }
   }
   /**
    * After the walk-on both teams walk to their places for the kick-off of side.
    */
   private static void startHalfTime() {
      teamState[0][5] = side;
      teamState[1][5] = side;
      applyMode(0, 1);
      applyMode(1, 1);
   }
   /**
    * The walk-on starts the player tour over, and its first player (10) does no header trick.
    */
   private static void resetTourAnimation() {
      tourAnimationActive = false;
      tourAnimationTime = 0;
   }
   /**
    * Corner and free kick: the players with no part in it go back to their places, then some of
    * each team crowd the box at the ball's end. The taker (11) and the wall (20, 21) stay.
    */
   private static void arrangeTeams() {
      for(int t = 0; t < 2; ++t) {
         for(int i = 1; i < 11; ++i) {
            int[] p = units[t][i];
            if(p[51] < 2 && (p[10] & 16777216) == 0 && p[25] != 11 && p[25] != 20 && p[25] != 21) {
               applyState(p, t, p[18], p[19], 76);
            }
         }
      }

      placeTargets();
   }
   /**
    * Free kick: the defenders make a wall between the ball and their goal.
    */
   private static void arrangeGoalKick() {
      placeSprites();
   }
   /**
    * Advances period and sets up its start. Period 3 ends the match unless scores in [8] are level
    * and tieBreakRule is set; period 5 always goes to the shootout.
    */
   private static void nextPeriod() {
      ++phase;
      matchSecond = 0;
      fouledPlayer = null;
      switch(phase) {
      case 1:
         matchMinute = 0;
         // Periods 1 and 3 give team 0 the kickoff, and periods 2 and 4 team 1. teamsSwapped
         // inverts this.
         side = phase + 1 & 1;
         if(teamsSwapped) {
            side = 1 - side;
         }

         changeState(1, 0);
         return;
      case 2:
      case 4:
         if(phase == 2) {
            matchMinute = 45;
         } else {
            matchMinute = 15;
         }

         side = phase + 1 & 1;
         if(teamsSwapped) {
            side = 1 - side;
         }

         ballState[0] = 3145728;
         ballState[1] = 5242880;
         ballState[10] &= ~0x60;
         applyMode(0, 1);
         applyMode(1, 1);
         changeState(8, 0);
         // Overrides the 50 set by state 8, so the kickoff waits on a different trigger.
         countdown = -1;
         return;
      case 3:
         if(teamState[0][8] == teamState[1][8] && tieBreakRule != 0) {
            switch(tieBreakRule) {
            case 1:
            case 3:
               matchMinute = 0;
               side = phase + 1 & 1;
               if(teamsSwapped) {
                  side = 1 - side;
               }

               ballState[0] = 3145728;
               ballState[1] = 5242880;
               ballState[10] &= ~0x60;
               applyMode(0, 1);
               applyMode(1, 1);
               changeState(8, 0);
               countdown = -1;
               return;
            case 2:
               ballState[0] = 3145728;
               ballState[1] = 10354688;
               // Mode 3 is the shootout. The ball is put at y 158 before screen 6 opens.
               gameMode = 3;
               changeScreen(6);
               break;
            default:
               break;
            }

            return;
         }

         nextScreen = 4;
         returnMenuPage = -1;
         if(matchType == 1) {
            returnMenuPage = 23;
         }

         changeScreen(3);
         return;
      case 5:
         ballState[0] = 3145728;
         ballState[1] = 10354688;
         gameMode = 3;
         changeScreen(6);
         break;
      default:
         break;
      }

   }
   /**
    * Gives the non-fouling team a set piece. Both outcomes pass through state 16384, which saves
    * the ball and holds play, with the restart as its follow state.
    */
   private static void awardFreeKick() {
      int offsetX = freeKickX - 3145728;
      int depth = freeKickY;
      if(teamState[fouledTeam][6] == 0) {
         // depth becomes the distance from the end line the fouling team defends, per
         // teamState[fouledTeam][6].
         depth = 10485760 - depth;
      }

      side = fouledTeam ^ 1;
      if(foulType == 4) {
         ++teamState[fouledTeam ^ 1][15];
      } else {
         ++teamState[fouledTeam ^ 1][12];
      }

      // A foul close to goal and central enough becomes a penalty.
      if(depth <= 1769472 && offsetX >= -1900544 && offsetX <= 1900544) {
         // Penalty box here is 27 units deep (1769472) and 29 units (1900544) either side of
         // centre.
         changeState(16384, 16777216);
      } else {
         changeState(16384, 131072);
      }

      // The owner is released only after changeState, which still reads the last touch.
      if(controlledPlayer != null) {
         applyState(controlledPlayer, -1, 0, 0, 0);
         controlledPlayer = null;
      }

   }
   /**
    * Hands the ball to player. ball[18] is read for the previous toucher before it is rewritten
    * below, so this order must stay.
    */
   private static void takePossession(int[] player, int team) {
      boolean teamChanged = false;
      if(side != team) {
         teamChanged = true;
      }

      teamState[0][3] = 0;
      teamState[1][3] = 0;
      int lastTouch = ballState[18];
      int action;
      if((action = units[lastTouch & 1][lastTouch >> 1][25]) == 9 || action == 38 || action == 37) {
         if(team == side) {
            applyState(units[lastTouch & 1][lastTouch >> 1], -1, 0, 0, 0);
         } else {
            // Lost to the other team: the previous holder gets action 14.
            applyState(units[lastTouch & 1][lastTouch >> 1], -1, 0, 0, 14);
            if(teamState[lastTouch & 1][0] == 1 && units[lastTouch & 1][lastTouch >> 1] == controlledPlayer) {
               controlledPlayer = null;
            }
         }
      }

      boolean resetAi = true;
      // A pass in flight (bits 0x460 of ball[10]) that reaches its intended target, coded in [28]
      // like ball[18], keeps the AI charge and intent.
      if((ballState[10] & 1120) != 0) {
         int intended = units[lastTouch & 1][lastTouch >> 1][28];
         if(team == (intended & 1) && player[13] == intended >> 1) {
            resetAi = false;
         }
      }

      if(resetAi) {
         shotCharge = 0;
         passCharge = 0;
         aiDribble = false;
         launchPending = false;
         shortPassPending = false;
      }

      copyRange(player, ballState, 3, 2);
      // The ball sits 200 * sin >> 8 ahead of the player along heading [17].
      ballState[0] = player[0] + (sinTable[player[17] & 255] * 200 >> 8);
      ballState[1] = player[1] + (sinTable[player[17] + 64 & 255] * 200 >> 8);
      ballState[6] = 0;
      ballState[10] = 0;
      ballState[10] |= 128;
      side = team;
      ballState[18] = player[13] << 1 | team;
      // A keeper gets [26] = 29 instead of a carrying action.
      if(player[13] == 0) {
         player[26] = 29;
      } else if(ballState[2] >= 313344) {
         applyState(player, team, 0, 0, 75);
         if(teamState[team][0] == 1) {
            controlledPlayer = player;
         }
      } else {
         applyState(player, team, 0, 0, 9);
         if(teamState[team][0] == 1) {
            controlledPlayer = player;
         }
      }

      if(teamChanged) {
         shortPassReceiver = null;
         longPassReceiver = null;
      }

      if(gameMode == 4 && teamChanged) {
         delay = 20;
      } else if(gameMode == 3) {
         recordPenaltyResult(false);
      }

   }
   private static void updateAiCarrier(int[] carrier) {
      int dx = carrier[0] - carrier[18] >> 8;
      int dy = carrier[1] - carrier[19] >> 8;
      int farAdvance = 0;
      int underPressure = 0;
      int nearGoal = 0;
      // 26214400 is 5120 squared in 8.8 units, meaning more than 20 pitch units from [18],[19] in
      // the attacking direction. [48] must also exceed 15.
      if(dx * dx + dy * dy > 26214400 && (dy < 0 && teamState[side][6] == 1 || dy > 0 && teamState[side][6] == 0 || carrier[48] > 100) && carrier[48] > 15) {
         farAdvance = 1;
      }

      if(inEndZone && (endZoneIndex == 0 || endZoneIndex == 1)) {
         underPressure = 1;
      }

      int offsetX;
      // Near goal means within 26 units of the attacked end line and within 40 units of centre.
      if((teamState[side][6] == 0 && ballState[1] > 8716288 || teamState[side][6] == 1 && ballState[1] < 1703936) && (offsetX = ballState[0] - 3145728) > -2621440 && offsetX < 2621440) {
         nearGoal = 1;
      }

      int heading = carrier[17];
      int turned = 0;
      int aheadX = carrier[0] + sinTable[heading] * 10;
      int aheadY = carrier[1] + sinTable[heading + 64 & 255] * 10;
      if(aheadX >= 0 && aheadX <= 6291456) {
         if(aheadY >= 0 && aheadY <= 10485760) {
            // Turn away from opponents facing the carrier.
            for(int i = 0; i < 11; ++i) {
               if(units[side ^ 1][i][30] < 15) {
                  int diff;
                  // Compares the opponent's reversed facing with the carrier's heading. diff ends
                  // up as 0 to 128 and turnSign picks the shorter turn.
                  int turnSign = (diff = (units[side ^ 1][i][29] + 128 & 255) - heading) > 0 ? 1 : -1;
                  if(diff < -128 || diff > 128) {
                     turnSign *= -1;
                  }

                  if(diff < 0) {
                     diff = -diff;
                  }

                  if(diff > 128) {
                     diff = 256 - diff;
                  }

                  // The cooldown drops once per nearby opponent checked, not once per frame. A
                  // head-on opponent within 16 steps triggers a 32-step (45°) swerve.
                  if(--avoidCooldown <= 0 && diff <= 16) {
                     turned = 1;
                     ballState[19] = heading + 32 * (-1 * turnSign) & 255;
                     avoidCooldown = 15;
                  }
               }
            }
         } else if(carrier[20] == 0 && aheadX < 3145728 || carrier[20] == 128 && aheadX > 3145728) {
            ballState[19] = heading + 32 & 255;
         } else {
            ballState[19] = heading - 32 & 255;
         }
      } else {
         if(carrier[20] == 0 && aheadX < 0 || carrier[20] == 128 && aheadX > 6291456) {
            ballState[19] = heading + 32 & 255;
         } else {
            ballState[19] = heading - 32 & 255;
         }

         turned = 1;
      }

      findNearestEntity(carrier, side ^ 1, 0);
      // With no swerve, a low [48] or no opponent within 15 units (983040) steers toward the
      // attacked end line at x [18].
      if(turned == 0 && (carrier[48] < 5 || nearestDistance > 983040)) {
         int goalDx = carrier[18] - carrier[0] >> 8;
         int goalDy = (teamState[side][6] == 1 ? 0 : 10485760) - carrier[1] >> 8;
         ballState[19] = ResourceLoader.angle(goalDx, goalDy);
      }

      // Shooting wins over passing. Targets with index 0, the keeper, are never chosen.
      if(nearGoal != 0) {
         launchPending = true;
      } else if(underPressure != 0 || farAdvance != 0) {
         if(shortPassReceiver != null && shortPassReceiver[13] > 0) {
            carrier[28] = shortPassReceiver[13] << 1 | side;
            shortPassPending = true;
         } else if(longPassReceiver != null && longPassReceiver[13] > 0) {
            carrier[28] = longPassReceiver[13] << 1 | side;
            longPassPending = true;
         }
      }

   }

/**
 * A Canvas game loop with all state held in static fields. Angles run 0..255 per full turn.
 * Positions are 16.16 fixed point, and y is mirrored as 160 - y.
 */
    /* CPU player AI */
    private static void runAI() {

        if (teamState[side][0] == 0) {

            if (matchState == 0x100) {
                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    if (shortPassReceiver != null) {
                        keepShortReceiver = true;
                        shortPassPending = true;
                        // Packs the receiver's unit index with the side in the low bit. For
                        // example, unit 7 on side 1 gives 15, and it is read back with ">> 1" as
                        // in setDirection.
                        setPieceTaker[28] = (shortPassReceiver[13] << 1) | side;
                    } else if (longPassReceiver != null) {
                        keepLongReceiver = true;
                        longPassPending = true;
                        setPieceTaker[28] = (longPassReceiver[13] << 1) | side;
                    } else {
                        setPieceTaker[16] += ResourceLoader.nextRandom() % 55;
                        setPieceTaker[16] &= 255;
                    }
                }
            }

            // countdown is decremented only while these conditions hold.
            if (matchState == 0x2000000 && setPieceTaker != null && setPieceTaker[25] == 12) {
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
                    targetMarkX = 50 + (ResourceLoader.nextRandom() % 50);
                    targetMarkY = 50 + (ResourceLoader.nextRandom() % 50);
                    // 0x300000 is 48 in 16.16 fixed point. 0x57800 is about 5.47, and 196608 is
                    // 3<<16.
                    aimPoint[0] = power + 0x300000;
                    // In the shoot-out both sides shoot at the goal at 160, as chooseTactic has it.
                    aimPoint[1] = gameMode != 3 && teamState[side][6] == 1 ? 100 : 0xa00000 - 100;
                    aimPoint[2] = 0x57800 + (ResourceLoader.nextRandom() % 196608);
                    launchPending = true;
                    actionQueued = true;
                }
            }

            if (matchState == 0x10000 && setPieceTaker != null && setPieceTaker[25] == 12) {
                if (--countdown <= 0) {
                    int direction = ballState[1];
                    if (teamState[side][6] == 0) {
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
                        targetMarkX = 50 + (ResourceLoader.nextRandom() % 50);
                        targetMarkY = 50 + (ResourceLoader.nextRandom() % 50);
                        actionQueued = true;
                        aimPoint[0] = diceRoll + 0x300000;
                        // Targets one end or the other depending on [6].
                        aimPoint[1] = teamState[side][6] == 1 ? 100 : 0xa00000 - 100;
                        aimPoint[2] = 0x57800 + (ResourceLoader.nextRandom() % 196608);
                        launchPending = true;
                    } else {
                        // Pick the free team mate that is furthest up (or down) the field
                        int[] foe = findNearestEntity(setPieceTaker, side, 0);
                        // When setPieceTaker[20] is 128 the lowest y wins, starting from 160. Otherwise
                        // the highest y wins, starting from 0. If no one qualifies, the nearest
                        // entity found above is kept.
                        int bestD = setPieceTaker[20] == 128 ? 160 : 0;
                        for (int p = 1; p < 11; ++p) {
                            int[] pip = units[side][p];
                            // Index 0 is skipped by the loop. The current holder and any mate with
                            // [30] of 60 or more are also skipped.
                            if (p != setPieceTaker[13] && pip[30] < 60) {
                                if (setPieceTaker[20] == 128) {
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
                        shortPassReceiver = foe;
                        leftSelected = true;
                        shortPassPending = true;
                        setPieceTaker[28] = (shortPassReceiver[13] << 1) | side;
                    }
                }
            }

            // Because of &&, countdown is only decremented when one of these flag bits is set.
            if ((matchState & 0x82000) != 0 && --countdown <= 0) {
                if (gameMode == 1) {
                    // A roll of 11..15 out of 16 picks the shortPassPending option when shortKickReceiver exists;
                    // otherwise longPassPending is used if longKickTarget exists.
                    if ((ResourceLoader.nextRandom() & 15) > 10) {
                        if (shortKickReceiver != null) {
                            shortPassPending = true;
                        }
                    } else if (longKickTarget != null) {
                        longPassPending = true;
                    }
                } else if (gameMode == 2 && longKickTarget != null) {
                    longPassPending = true;
                }
            }

            if ((matchState & 3072) != 0 && setPieceTaker != null && setPieceTaker[25] == 12) {
                // % binds before <<, so this is a whole number of units plus 48, then clamped to
                // 20..76.
                aimPoint[0] = (ResourceLoader.nextRandom() % 20 << 16) + 0x300000;
                if (aimPoint[0] < (20 << 16)) {
                    aimPoint[0] = (20 << 16);
                }
                if (aimPoint[0] > (76 << 16)) {
                    aimPoint[0] = (76 << 16);
                }
                // 0x500000 is y 80. Each half gets its own range: 17..26 clamped to 2..40, or
                // 143..152 clamped to 120..158.
                if (ballState[1] < 0x500000) {
                    aimPoint[1] = (ResourceLoader.nextRandom() % 10 << 16) + 0x110000;
                    if (aimPoint[1] > (40 << 16)) {
                        aimPoint[1] = (40 << 16);
                    }
                    if (aimPoint[1] < (2 << 16)) {
                        aimPoint[1] = (2 << 16);
                    }
                } else {
                    aimPoint[1] = (ResourceLoader.nextRandom() % 10 << 16) + 0x8f0000;
                    if (aimPoint[1] > (158 << 16)) {
                        aimPoint[1] = (158 << 16);
                    }
                    if (aimPoint[1] < (120 << 16)) {
                        aimPoint[1] = (120 << 16);
                    }
                }

                shortPassReceiver = findNearestEntity(aimPoint, side, 0);

                if (shortPassReceiver != null) {
                    keepShortReceiver = true;
                    shortPassPending = true;
                    setPieceTaker[28] = (shortPassReceiver[13] << 1) | side;
                }
            }
        }
    }
    /* Key input for the human-controlled side */
    private static void handleInput() {

        // Both flags are recomputed on every call.
        keepShortReceiver = false;
        keepLongReceiver = false;

        if (keyState != 0) {
            // Ring buffer of the last 64 key states
            keyHistory[keyWriteIndex] = keyState;
            // Write index into the 64-entry ring; "& 63" wraps it. Only the entry at the read
            // index keyReadIndex is examined, and then the reader jumps to the writer, so older
            // queued keys are dropped.
            keyWriteIndex = keyWriteIndex + 1 & 63;

            if (keyReadIndex != keyWriteIndex) {
                int idx = keyReadIndex;

                if ((matchState & 0x13) == 0 && teamState[side][0] == 1) {
                    if ((ballState[10] & (1024 | 32 | 64)) != 0) {
                        switch (keyHistory[idx]) {
                            case 32:
                                if (controlledPlayer != null && controlledPlayer[25] == 10) {
                                    if (passCharge != 0) {
                                        passCharge = 0;
                                    }
                                    // Charges by 20 per press up to 100 and snaps controlledPlayer[16]
                                    // to controlledPlayer[20].
                                    shotCharge += 20;
                                    if (shotCharge > 100) {
                                        shotCharge = 100;
                                    }
                                    controlledPlayer[16] = controlledPlayer[20];
                                }
                                break;

                            case 16:
                                if (controlledPlayer != null && controlledPlayer[25] == 10) {
                                    if (shotCharge != 0) {
                                        shotCharge = 0;
                                    }
                                    passCharge += 20;
                                    if (passCharge > 100) {
                                        passCharge = 100;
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
                                if (controlledPlayer != null && controlledPlayer[25] == 10) {
                                    int dirStatus;
                                    if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                                        dirStatus = dirTableFwd[keyHistory[idx]];
                                    } else {
                                        dirStatus = dirTableRev[keyHistory[idx]];
                                    }
                                    // Converts a 0..7 direction to a 0..255 angle at 32 per step.
                                    // For example, 3 gives 96.
                                    ballState[19] = controlledPlayer[16] = (dirStatus << 5) & 255;
                                }
                                keyReadIndex = keyWriteIndex;
                                break;
                        }
                    }
                }

                keyReadIndex = keyWriteIndex;
            }
        }

        // Cooldown for switchRequested. After it is set to 3, the alert can fire again only on the
        // fourth call.
        switchCooldown--;

        if (shortPassReceiver != null && passCharge > 0) {
            keepShortReceiver = true;
        }
        if (longPassReceiver != null && passCharge > 0) {
            keepLongReceiver = true;
        }

        if ((matchState & (1 | 2 | 8)) != 0) {
            if ((keyState & 0x30) != 0) {
                resetPlayers();
            }
        } else if (matchState == 0x10) {
            if (keyState != 0) {
                continuePending = true;
            }
        } else if ((matchState & 64) != 0) {
            if (controlledPlayer != null) {
                setDirection(controlledPlayer, keyState & 15);
            }

            if (controlledPlayer != null && controlledPlayer[25] == 9) {
                // Clearing the fire bit once the charge passes 50 forces a release on the next
                // check. Held fire therefore goes 20, 40, 60 and then shoots at 60, so a held key
                // never reaches the 100 cap.
                if (((keyState & 16) != 0) && passCharge > 50) {
                    keyState &= ~16;
                }
                if (((keyState & 16) != 0) && passCharge != 100 && !shortPassPending && !passBlocked && !longPassPending) {
                    if (shortPassReceiver != null) {
                        keepShortReceiver = true;
                    }
                    if (longPassReceiver != null) {
                        keepLongReceiver = true;
                    }
                    passCharge += 20;
                    if (passCharge > 100) {
                        passCharge = 100;
                    }
                } else if (passCharge != 0) {
                    fireShot();
                    passCharge = 0;
                }

                // Charges shotCharge by 20 per tick until 100. On release it is handed to
                // shotPower and launchPending is set.
                if (((keyState & 32) != 0) && shotCharge != 100 && !launchPending) {
                    shotCharge += 20;
                    if (passCharge > 100) {
                        passCharge = 100;
                    }
                } else if (shotCharge != 0) {
                    launchPending = true;
                    shotPower = shotCharge;
                    shotCharge = 0;
                }
            } else if (controlledPlayer != null && controlledPlayer[25] == 13) {
                if ((keyState & 16) != 0) {
                    if (switchCooldown < 0) {
                        switchRequested = true;
                        switchCooldown = 3;
                    }
                    // Clearing keyState consumes the key, so the later checks in this call do not
                    // act on it again.
                    keyState = 0;
                }
                if ((keyState & 32) != 0) {
                    keyState = 0;
                    applyState(controlledPlayer, -1, 0, 0, 48);
                }
            } else if (side != 0) {
                if (switchCooldown < 0) {
                    switchRequested = true;
                    switchCooldown = 3;
                }
                keyState = 0;
            }
        } else if (matchState == 0x100) {
            if (teamState[side][0] == 1) {
                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    if ((keyState & 1) != 0) {
                        angleIndex -= 4;
                    } else if ((keyState & 2) != 0) {
                        angleIndex += 4;
                    }

                    // Below y 48 the aim is kept within 16..112 (around 64). Otherwise it is kept
                    // within 144..239 (around 192). Each key press moves the aim by 4.
                    if (setPieceTaker[0] < 0x300000) {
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

                    setPieceTaker[17] = angleIndex;
                    setPieceTaker[16] = angleIndex;

                    if (((keyState & 16) != 0) && passCharge > 50) {
                        keyState &= ~16;
                    }
                    // Same charge and release as the shooting state, but a release below 50 passes
                    // to shortPassReceiver and 50 or more passes to longPassReceiver.
                    if (((keyState & 16) != 0) && passCharge != 100 && !shortPassPending && !passBlocked && !longPassPending) {
                        if (shortPassReceiver != null) {
                            keepShortReceiver = true;
                        }
                        if (longPassReceiver != null) {
                            keepLongReceiver = true;
                        }
                        passCharge += 20;
                        if (passCharge > 100) {
                            passCharge = 100;
                        }
                    } else {
                        if (passCharge != 0) {
                            if (passCharge < 50 && shortPassReceiver != null) {
                                keepShortReceiver = true;
                                shortPassPending = true;
                                setPieceTaker[28] = (shortPassReceiver[13] << 1) | side;
                            } else if (passCharge >= 50 && longPassReceiver != null) {
                                keepLongReceiver = true;
                                longPassPending = true;
                                setPieceTaker[28] = (longPassReceiver[13] << 1) | side;
                            }
                        }
                        passCharge = 0;
                    }
                }
            }
        } else if ((matchState & 0x82000) != 0) {
            if (teamState[side][0] == 1) {
                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    if (((keyState & 16) != 0) && passCharge > 50) {
                        keyState &= ~16;
                    }
                    if (((keyState & 16) != 0) && passCharge != 100 && !shortPassPending && !passBlocked && !longPassPending) {
                        if (shortPassReceiver != null) {
                            keepShortReceiver = true;
                        }
                        if (longPassReceiver != null) {
                            keepLongReceiver = true;
                        }
                        passCharge += 20;
                        if (passCharge > 100) {
                            passCharge = 100;
                        }
                    } else {
                        if (passCharge != 0) {
                            if (passCharge < 50 && shortKickReceiver != null) {
                                shortPassPending = true;
                            } else if (passCharge >= 50 && longKickTarget != null) {
                                longPassPending = true;
                            }
                        }
                        passCharge = 0;
                    }
                }
            }
        } else if (matchState == 2048) {
            if (teamState[side][0] == 1) {
                if ((keyState & 4) != 0) {
                    // The four direction bits set the pressed flags, swapped according to field
                    // orientation.
                    if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                        upPressed = true;
                    } else {
                        downPressed = true;
                    }
                }
                if ((keyState & 8) != 0) {
                    if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                        downPressed = true;
                    } else {
                        upPressed = true;
                    }
                }
                if ((keyState & 1) != 0) {
                    if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                        leftPressed = true;
                    } else {
                        rightPressed = true;
                    }
                }
                if ((keyState & 2) != 0) {
                    if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                        rightPressed = true;
                    } else {
                        leftPressed = true;
                    }
                }

                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    if (((keyState & 16) != 0) && passCharge > 50) {
                        keyState &= ~16;
                    }
                    if (((keyState & 16) != 0) && passCharge != 100 && !shortPassPending && !passBlocked && !longPassPending) {
                        passCharge += 20;
                        if (passCharge > 100) {
                            passCharge = 100;
                        }
                    } else {
                        if (passCharge != 0) {
                            if (passCharge < 50) {
                                shortPassPending = true;
                            } else if (passCharge >= 50) {
                                longPassPending = true;
                            }
                        }
                        passCharge = 0;
                    }
                }
            }
        } else if (matchState == 0x10000) {
            if ((keyState & 4) != 0) {
                if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                    upPressed = true;
                } else {
                    downPressed = true;
                }
            }
            if ((keyState & 8) != 0) {
                if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                    downPressed = true;
                } else {
                    upPressed = true;
                }
            }
            if ((keyState & 1) != 0) {
                if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                    leftPressed = true;
                } else {
                    rightPressed = true;
                }
            }
            if ((keyState & 2) != 0) {
                if (((phase == 2) || (phase == 4)) && teamsSwapped || (phase != 2) && (phase != 4) && !teamsSwapped) {
                    rightPressed = true;
                } else {
                    leftPressed = true;
                }
            }

            if (setPieceTaker != null && setPieceTaker[25] == 12) {
                if (freeKickIsPass) {
                    if (((keyState & 16) != 0) && passCharge > 50) {
                        keyState &= ~16;
                    }
                    if (((keyState & 16) != 0) && passCharge != 100 && !shortPassPending && !passBlocked && !longPassPending) {
                        passCharge += 20;
                        if (passCharge > 100) {
                            passCharge = 100;
                        }
                    } else {
                        if (passCharge != 0) {
                            if (passCharge < 50) {
                                shortPassPending = true;
                            } else if (passCharge >= 50) {
                                longPassPending = true;
                            }
                        }
                        passCharge = 0;
                    }
                } else if ((keyState & 32) != 0) {
                    keyState = 0;
                    setPieceTaker[26] = 22;
                    changeState(0x8000000, 0x8000);
                }
            }
        } else if (matchState == 0x2000000) {
            if (teamState[side][0] == 1) {
                if ((keyState & 4) != 0) {
                    // Here no orientation swap is applied.
                    upPressed = true;
                }
                if ((keyState & 8) != 0) {
                    downPressed = true;
                }
                if ((keyState & 1) != 0) {
                    leftPressed = true;
                }
                if ((keyState & 2) != 0) {
                    rightPressed = true;
                }

                if (setPieceTaker != null && setPieceTaker[25] == 12) {
                    if ((keyState & 32) != 0) {
                        keyState = 0;
                        setPieceTaker[26] = 68;
                        changeState(0x8000000, 0x4000000);
                    }
                }
            }
        } else if (matchState == 0x8000000) {
            if ((keyState & 4) != 0) {
                upPressed = true;
            }
            if ((keyState & 8) != 0) {
                downPressed = true;
            }
            if ((keyState & 1) != 0) {
                leftPressed = true;
            }
            if ((keyState & 2) != 0) {
                rightPressed = true;
            }

            if ((keyState & 32) != 0) {
                keyState = 0;
                changeState(0x10000000, pendingState);
            }
        } else if (matchState == 0x10000000) {
            if (setPieceTaker != null && setPieceTaker[25] == 12) {
                if (((keyState & 32) != 0) && shotCharge != 100 && !launchPending) {
                    shotCharge += 20;
                    if (passCharge > 100) {
                        passCharge = 100;
                    }
                } else if (shotCharge != 0) {
                    launchPending = true;
                    shotPower = shotCharge;
                    shotCharge = 0;
                }
            }
        } else if (matchState == 0x400000) {
            if ((keyState & 0x30) != 0) {
                keyState = 0;
            }
        }

        // Shooting is only latched when the ball is in one of these states and gameMode is not 3.
        if ((matchState & 0xf2d00) != 0) {
            if (setPieceTaker != null && (setPieceTaker[25] == 11 || setPieceTaker[25] == 29 || (setPieceTaker[13] == 0 && setPieceTaker[25] == 12)) && gameMode != 3) {
                if ((keyState & 16) != 0) {
                    actionPending = true;
                }
            }
        }
    }
    /**
     * Checks whether the controlled unit lies inside one of the three zones and stores the zone's index.
     */
    private static boolean isInZone() {
        int currentX = ballState[0] >> 16;
        int currentY = ballState[1] >> 16;

        // Mirrors y when the other side has [6] equal to 1, so the zone table is read from one end
        // only.
        if (side == 1 && teamState[0][6] == 1 || side == 0 && teamState[1][6] == 1) {
            currentY = 160 - currentY;
        }

        for (int zone = 0; zone < 3; ++zone) {
            // Each zone is [x0, y0, x1, y1] with inclusive bounds. The first match wins, and its
            // index is kept in endZoneIndex.
            if (currentX >= endZones[zone][0] && currentX <= endZones[zone][2] && currentY >= endZones[zone][1] && currentY <= endZones[zone][3]) {
                endZoneIndex = zone;
                return true;
            }
        }
        return false;
    }
    /**
     * Checks whether the controlled unit's (side-adjusted) y lies between 0 and 53.
     */
    private static boolean isOnLane() {
        int currentY = ballState[1] >> 16;

        if (side == 1 && teamState[0][6] == 1 || side == 0 && teamState[1][6] == 1) {
            currentY = 160 - currentY;
        }

        // Inclusive range 0..53 after mirroring.
        return currentY < 0 || currentY > 53 ? false : true;
    }
    /* Fire a shot */
    private static void fireShot() {
        int type = 0;
        // Below 50 only shortPassReceiver can receive. At 50 or more longPassReceiver is preferred and shortPassReceiver is the
        // fallback. Unit index 0 never receives.
        if (passCharge < 50) {
            if (shortPassReceiver != null) {
                if (shortPassReceiver[13] != 0) {
                    type = 1;
                }
            }
        } else if (longPassReceiver != null && longPassReceiver[13] != 0) {
            type = 2;
        } else if (shortPassReceiver != null && shortPassReceiver[13] != 0) {
            type = 1;
        }

        switch (type) {
            case 0:
                passCharge = 0;
                break;

            case 1:
                shortPassPending = true;
                keepShortReceiver = true;

                controlledPlayer[28] = (shortPassReceiver[13] << 1) | side;
                break;

            case 2:
                longPassPending = true;
                keepLongReceiver = true;

                controlledPlayer[28] = (longPassReceiver[13] << 1) | side;
                break;
        }

        // Inside zone 0 or 1 with inEndZone set, the pass is cancelled and passBlocked is set.
        if (inEndZone && (endZoneIndex == 0 || endZoneIndex == 1)) {
            passBlocked = true;
            shortPassPending = false;
            longPassPending = false;
        }
    }
    private static void tickMove() {
        --keyRepeatTimer;
        handleInput();
    }
    private static void setDirection(int[] entity, int dir) {

        if (dir != 0) {
            // Ignore the same key while the previous turn is still running
            if (keyRepeatTimer > 0 && lastDirectionKey == dir) {
                return;
            }

            // The direction tables are chosen by whether "phase is 2 or 4" equals teamsSwapped. This
            // is the same test the long form uses in handleInput, written compactly.
            int targetOctant = ((phase == 2) || (phase == 4)) == teamsSwapped ? dirTableFwd[dir] : dirTableRev[dir];

            // Rounds the 0..255 heading down to one of 8 directions after adding a quarter step.
            // For example, 24 becomes 1 and 23 becomes 0.
            int currentOctant = (entity[16] + 8) >> 5;

            int direction = targetOctant - currentOctant;
            // For these heading pairs the plain difference is replaced by a forced two-step turn,
            // so the unit turns one way round instead of taking the raw difference.
            if ((targetOctant == 1 && currentOctant == 7)
                    || (targetOctant == 0 && currentOctant == 6)
                    || (targetOctant == 6 && currentOctant == 3)
                    || (targetOctant == 0 && currentOctant == 5)
                    || (targetOctant == 2 && currentOctant == 7)
                    || (targetOctant == 4 && currentOctant == 1)) {
                direction = 2;
            } else if ((targetOctant == 7 && currentOctant == 1)
                    || (targetOctant == 6 && currentOctant == 0)
                    || (targetOctant == 0 && currentOctant == 3)
                    || (targetOctant == 2 && currentOctant == 5)
                    || (targetOctant == 4 && currentOctant == 7)
                    || (targetOctant == 6 && currentOctant == 1)) {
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
                    direction2 = currentOctant + 1;
                } else {
                    direction2 = currentOctant - 1;
                }
                targetOctant = direction2 & 7;
                turnDelay = 3;
            } else {
                turnDelay = 5;
            }

            // For 3 ticks, a repeat of the same key is ignored by the check at the top. tickMove
            // lowers keyRepeatTimer before input is read.
            keyRepeatTimer = 3;
            lastDirectionKey = dir;

            dir = targetOctant << 5;

            if (entity[25] == 9) {
                // The angle difference is folded into 0..128, where 256 is a full turn. A value
                // above 110 means nearly a reversal, which makes the unit bounce.
                if ((direction = ballState[19] - dir) < 0) {
                    direction = -direction;
                }
                if (direction > 128) {
                    direction = 256 - direction;
                }
                if (direction > 110) {
                    if (entity[25] != 32) {
                        applyState(entity, side, 0, 0, 32);
                    }
                }

                ballState[19] = dir;
            } else if (entity[25] == 13) {
                int[] carrier = units[side][ballState[18] >> 1];

                if ((direction = entity[29] - dir) < 0) {
                    direction = -direction;
                }
                if (direction > 128) {
                    direction = 256 - direction;
                }
                // Within 16 (a sixteenth of a turn) of its own facing and with entity[30] below 7,
                // the unit may steer around the team mate carrier. Otherwise it keeps heading
                // entity[29].
                if (direction < 16 && entity[30] < 7) {
                    if ((ballState[10] & (16 * 8)) != 0 && carrier[25] == 9 && carrier[30] < entity[30]) {
                        int modifier = 1;
                        // The sign of the heading difference picks which side to pass on. A
                        // difference beyond half a turn means the short way round is the other
                        // side, so the sign is flipped.
                        if ((direction = entity[29] - carrier[17]) > 0) {
                            modifier = 1;
                        } else {
                            modifier = -1;
                        }
                        if (direction < -128 || direction > 128) {
                            modifier *= -1;
                        }

                        if (modifier == -1) {
                            // sinTable at +64 is the cosine, a quarter turn later. The point is 16
                            // steps off carrier's heading. The ">> 8" applies to the whole sum,
                            // because + binds tighter than >>.
                            dir = ResourceLoader.angle(
                                    carrier[0] + ((sinTable[(carrier[17] + 16) & 255] * 2) - entity[0]) >> 8,
                                    carrier[1] + ((sinTable[(carrier[17] + 16 + 64) & 255] * 2) - entity[1]) >> 8);
                        } else {
                            dir = ResourceLoader.angle(
                                    carrier[0] + ((sinTable[(carrier[17] - 16) & 255] * 2) - entity[0]) >> 8,
                                    carrier[1] + ((sinTable[(carrier[17] - 16 + 64) & 255] * 2) - entity[1]) >> 8);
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
        // side2 is 1 when teamState[0][0] is 0, and 0 otherwise. pad and side2 are later reused
        // for other values.
        if (teamState[0][0] == 0) {
            pad = 1;
        }
        side2 = pad;

        // With no controlledPlayer the unit is always treated as threatened.
        if (controlledPlayer == null) {
            return true;
        }

        pad = controlledPlayer[25];

        if (side == side2 && pad != 0) {
            return false;
        }

        if (switchRequested || (controlledPlayer[27] > 0 && controlledPlayer[25] != 32)) {
            return true;
        }

        int angle = ResourceLoader.angle(ballState[3], ballState[4]);

        side2 = controlledPlayer[30];
        // tt is the gap between the reversed heading and the angle to ballState, folded to 0..128.
        // Below 64 means within a quarter turn.
        pad = (controlledPlayer[29] + 128) & 255; // +180 degrees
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

        if (ballCarrier != null) {
            int heading = controlledPlayer[29] & 255;
            // The distance limit is 50 when facing toward the end given by ballCarrier[20], and 30
            // otherwise.
            if (ballCarrier[20] == 128 && (heading > 192 || heading < 64) || ballCarrier[20] == 0 && heading <= 192 && heading >= 64) {
                if (side2 < 50) {
                    return false;
                }
            } else if (side2 < 30) {
                return false;
            }
        }

        return true;
    }
    private static void chooseTarget() {
        if (!isThreatened())
            return;
        int[] best1 = { 1000, -1 };
        int[] best2 = { 1000, -1 };
        int[] best3 = { 1000, -1 };
        int[] best4 = { 1000, -1 };
        int ang = ResourceLoader.angle(ballState[3], ballState[4]);
        int team = 0;
        if (teamState[0][0] == 0)
            team = 1;
        // Slot 0 is skipped; only slots 1..10 are candidates.
        for (int i = 1; i < 11; i++) {
            int[] p = units[team][i];
            if (p[27] > 0 && p[25] != 74)
                continue;
            if (p[25] == 38 || p[25] == 37)
                continue;
            if (switchRequested && controlledPlayer != null && i == controlledPlayer[13])
                continue;
            int dist;
            int dir;
            // Without bit 32 the unit's stored distance and reversed heading are used; with it,
            // both are measured to ballCurveX[3], ballCurveY[3].
            if ((ballState[10] & 32) == 0) {
                dist = p[30];
                dir = p[29] + 128 & 255;
            } else {
                // The subtraction happens before the shift, so dx and dy are the difference in
                // whole units.
                int dx = (ballCurveX[3] << 16) - p[0] >> 16;
                int dy = (ballCurveY[3] << 16) - p[1] >> 16;
                dist = ResourceLoader.sqrt(dx * dx + dy * dy);
                dir = ResourceLoader.angle(dx, dy);
            }

            int diff = dir - ang;
            if (diff < 0)
                diff = -diff;
            if (diff > 128)
                diff = 256 - diff;
            if (dist < best1[0] && dist < 25 && diff < 64) {
                best1[0] = dist;
                best1[1] = i;
            } else if (ballCarrier != null) {
                int dir2 = p[29] & 255;
                // When ballCarrier[20] is 128, only units facing 64..192 reach the 30-unit pool;
                // when it is 0, only units facing outside that band do. Any other value sends
                // every unit there. Units that fail go to the wider 50-unit pool instead.
                if ((ballCarrier[20] != 128 || dir2 <= 192 && dir2 >= 64) && (ballCarrier[20] != 0 || dir2 > 192 || dir2 < 64)) {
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
        // initial -1 means no candidate. controlledPlayer only changes when teamState[team][0] is 1.
        if (teamState[team][0] == 1) {
            if (best1[1] > 0)
                controlledPlayer = units[team][best1[1]];
            else if (best3[1] > 0)
                controlledPlayer = units[team][best3[1]];
            else if (best2[1] > 0)
                controlledPlayer = units[team][best2[1]];
            else if (best4[1] > 0)
                controlledPlayer = units[team][best4[1]];
        }

        // Cleared on every threatened pass, so the controlledPlayer[13] exclusion lasts for one selection
        // only.
        switchRequested = false;
    }
    // Absolute difference between two angles on a 256-step circle.
    private static int angleDiff(int a, int b) {
        int d = a - b;

        // The fold keeps the result at 128 or below for inputs in 0..255.
        if (d < 0)
            d = -d;

        if (d > 128)
            d = 256 - d;

        return d;
    }
    private static void pickCandidates(int[] ref) {
        if (cooldown > 0 && angleDiff(lastDirection, ballState[19]) < 32) {
            return;
        }
        int[] ballX2 = shortPassReceiver;
        int[] ballY2 = longPassReceiver;
        int bd = 0;
        // 1 << 30 serves as a score higher than any real candidate.
        int d1 = 1073741824;
        int min;
        int max;
        if ((matchState & 256) != 0) {
            min = 55;
            max = 65;
        } else {
            min = 45;
            max = 90;
        }
        // These picks are cleared each pass unless CPU control or training keeps the previous one.
        if (!keepShortReceiver) {
            shortPassReceiver = null;
        }
        if (!keepLongReceiver) {
            longPassReceiver = null;
        }
        for (int i = 1; i < 11; i++) {
            int[] teammate = units[side][i];
            if (ref[13] == i || teammate[51] >= 2 || (teammate[10] & 0x1000000) != 0) {
                continue;
            }
            int t1 = ballState[19];
            int t2;
            // Aims at a fixed point 48 units across and 15 or 145 units along, chosen by the
            // side's [6] flag, instead of ballState[19].
            if (inEndZone && (endZoneIndex == 0 || endZoneIndex == 1)) {
                int gx = 3145728 - ref[0];
                int gy;
                if ((side == 0 && teamState[0][6] == 1) || (side == 1 && teamState[1][6] == 1)) {
                    gy = 983040 - ref[1];
                } else {
                    gy = 9502720 - ref[1];
                }
                t1 = ResourceLoader.angle(gx, gy);
            }
            t2 = teammate[29] + 128 & 255;
            int dif2 = angleDiff(t2, t1);
            int d2 = teammate[30];
            if (d2 < min) {
                if (keepShortReceiver) {
                    continue;
                }
                // Lower is better. Example: d2 = 10 and dif2 = 20 give 6400 + 8520 = 14920.
                int score = 640 * d2 + 426 * dif2;
                if (dif2 < 64 && score < d1) {
                    d1 = score;
                    shortPassReceiver = teammate;
                }
            } else if (keepLongReceiver || dif2 >= 10 || d2 >= max) {
                continue;
            } else {
                longPassReceiver = teammate;
            }

        }
        // The cooldown restarts only when either pick actually changed. The early return above
        // then holds both picks while the direction stays within 32 steps.
        if (ballX2 != shortPassReceiver || ballY2 != longPassReceiver) {
            cooldown = 5;
            lastDirection = ballState[19];
        }

    }
    private static boolean hasInput() {
        // When state 0 is not 0, input counts only if a bit of the 532736 mask is set in matchState.
        if (teamState[side][0] == 0) {
            if (shortPassPending || longPassPending)
                return true;
        } else if ((matchState & 532736) != 0 && (shortPassPending || longPassPending)) {
            return true;
        }

        return false;
    }
    private static int chooseTactic(int my) {
        int[][] a = new int[4][2];
        int[] param = { 0, 0 };
        int g = 0;
        int g2 = 0;
        int bball = aimPoint[0];
        int bballz = aimPoint[2] >> 8;
        int[] ref = units[my ^ 1][0];
        a[0][0] = ballState[0] >> 16;
        a[0][1] = ballState[1] >> 16;
        a[1][0] = bball >> 16;
        a[1][1] = aimPoint[1] >> 16;
        a[2][0] = 0;
        if (gameMode == 3) {
            a[2][1] = 160;
        } else {
            a[2][1] = teamState[my][6] == 0 ? 160 : 0;
        }
        a[3][0] = 96;
        a[3][1] = a[2][1];
        ResourceLoader.intersectLines(a, param);
        // param[0] must lie strictly between 39.5 and 56.5 whole units.
        boolean inTriangle = param[0] << 16 > 2588672 && param[0] << 16 < 3702784;
        int distance = bball - ref[0];
        // Shifting back up drops the low 8 bits of aimPoint[2].
        int dist2 = bballz << 8;
        if (distance < 0)
            distance = -distance;
        if (inTriangle) {
            if (distance < 196608) {
                if (dist2 < 409600 && shotCharge <= 50) {
                    if (dist2 < 313344 && shotCharge <= 25) {
                        return 6;
                    }
                    if (dist2 >= 716800) {
                        return 10;
                    }
                    return 4;
                }
                if (shotCharge > 50) {
                    return 2;
                }
                return 5;
            }
            // Case 3 falls through to the final return, so 7 is picked half the time and 1 and 3 a
            // quarter each.
            switch ((ResourceLoader.nextRandom() & 255) % 4) {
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
    private static int chooseManeuver(int[] cbase, int my, int dist, int shotPower) {
        int ang = 0;
        int ang2 = 0;
        int target = 0;
        int tar2;
        int[] ref = units[my ^ 1][0];
        ang = ResourceLoader.angle(cbase[0] - ref[0] >> 16, cbase[1] - ref[1] >> 16);
        // target is the offset from the nearer of the 40.5 and 55.5 bounds; it is negative left of
        // 40.5.
        if (cbase[0] < 3145728) {
            target = cbase[0] - 2654208;
        } else {
            target = cbase[0] - 3637248;
        }

        if (cbase[20] == 0) {
            ang2 = ResourceLoader.angle(target >> 16, cbase[1] - 10485760 >> 16);
            tar2 = 10485760 - ref[1] >> 16;
            // Angles strictly inside 64..96 or 160..192 end the choice early, before any distance
            // test.
            boolean isClose = (ang2 > 160 && ang2 < 192) || (ang2 > 64 && ang2 < 96);
            if (isClose) {
                if (shotCharge > 50) {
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
            ang2 = ResourceLoader.angle(target >> 16, cbase[1] >> 16);
            tar2 = ref[1] >> 16;
            boolean isClose = (ang2 > 160 && ang2 < 192) || (ang2 > 64 && ang2 < 96);
            if (isClose) {
                if (shotCharge > 50) {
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

        if (shotPower < 50) {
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
        // Returns before aimY or shotPower are touched.
        if (ref[25] == 28)
            return 4;
        aimY = aimPoint[1];
        int tar = 0;
        tar = cbase[1] - aimY >> 16;
        if (teamState[side][0] == 0) {
            shotPower = 50 + ResourceLoader.nextRandom() & 63;
            if (shotPower > 100) {
                shotPower = 100;
            }
        }
        int v = chooseTactic(mode);
        int[] ptr2 = units[side ^ 1][0];
        aimHeight = aimPoint[2] >> 8;
        switch (v) {
            case 1:
                aimX = aimPoint[0];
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
                teamState[side][11]++;
                break;
            case 2:
                aimX = aimPoint[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimHeight = 716800;
                // 716800 >> 8 = 2800, the same fixed speed used elsewhere.
                aimHeight >>= 8;
                ret = 49;
                teamState[side][11]++;
                break;
            case 3:
                aimX = aimPoint[0];
                if (aimX < ptr2[0]) {
                    aimX = aimPoint[0];
                    if (aimX > ptr2[0] - 196608) {
                        aimX = ptr2[0] - 196608;
                    }
                    if (aimX < ptr2[0] - 524288) {
                        aimX = ptr2[0] - 524288;
                    }
                    aimY = ptr2[1];
                    ret = 50;
                } else {
                    aimX = aimPoint[0];
                    if (aimX > ptr2[0] + 196608) {
                        aimX = ptr2[0] + 196608;
                    }
                    if (aimX < ptr2[0] + 524288) {
                        aimX = ptr2[0] + 524288;
                    }
                    aimY = ptr2[1];
                    ret = 51;
                }
                teamState[side][11]++;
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
                aimHeight = ptr2[2] + (ptr2[12] << 7);
                aimHeight >>= 8;
                ret = 54;
                teamState[side][11]++;
                break;
            case 5:
                aimX = ptr2[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimHeight = ptr2[2] + (ptr2[12] << 8) + 196608;
                aimHeight >>= 8;
                ret = 52;
                break;
            case 6:
                aimX = ptr2[0];
                aimY = ptr2[1];
                tar = ptr2[30];
                aimHeight = 0;
                aimHeight >>= 8;
                ret = 55;
                break;
            case 7:
                aimX = aimPoint[0];
                if (aimX < ptr2[0]) {
                    ret = 58;
                } else {
                    ret = 59;
                }
                teamState[side][11]++;
                break;
            case 8:
                aimX = aimPoint[0];
                if (aimX < ptr2[0]) {
                    ret = 56;
                } else {
                    ret = 57;
                }
                tar = 5;
                teamState[side][11]++;
                break;
            case 10:
                aimX = aimPoint[0];
                aimY = aimPoint[1];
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

        // The addition happens before the final shift. Example: aimHeight 2800, tar 10, shotPower
        // 50 gives (2100 + 480) >> 2 = 645. Higher shotPower shrinks the tar term, which vanishes
        // at 150.
        heightWeightedPower = (aimHeight * 3 >> 2) + 48 * tar * (150 - shotPower) / 100 >> 2;
        // The same example gives (700 + 640) >> 2 = 335.
        distanceWeightedPower = (aimHeight >> 2) + 64 * tar * (150 - shotPower) / 100 >> 2;
        // The code is stored after moveEntity, so slot 26 ends up holding ret whatever moveEntity
        // wrote there.
        applyState(ptr2, side ^ 1, 0, 0, 31);
        ptr2[26] = ret;
        return 8;
    }
    private static int planMove(int[] cbase, int mode) {
        int si = 0;
        int ret = 0;
        final int theirs = side ^ 1;
        int[] ptr = units[theirs][0];
        if (ptr[25] == 28 && ptr[30] <= 1) {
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
        if (side == 1 && teamState[0][6] == 1 || side == 0 && teamState[1][6] == 1 || gameMode == 3) {
            aimY = 10485660;
        }

        dist = cbase[1] - aimY >> 16;
        if (teamState[side][0] == 0) {
            shotPower = 50 + ResourceLoader.nextRandom() & 63;
            if (shotPower > 100) {
                shotPower = 100;
            }
        }

        int maneuverIndex;
        // In mode 5 the maneuver comes only from baseIndex, and chooseManeuver is not consulted.
        if (gameMode == 5) {
            if (messageIndex != 6 && messageIndex != 3) {
                maneuverIndex = 7;
            } else {
                maneuverIndex = 8;
            }
        } else {
            maneuverIndex = chooseManeuver(cbase, mode, dist, shotPower);
        }

        final int rm = side ^ 1;
        int[] ptr2 = units[rm][0];
        aimX = ptr2[0];
        aimHeight = 0;
        // maneuverTable holds three ints per maneuver: a flag word, then the code for the best >
        // alt side, then the code for the other side.
        int maneuverFlags = maneuverTable[0 + (maneuverIndex * 3)];

        if ((maneuverFlags & 1) != 0) {
            aimX = 3145728;
        } else if ((maneuverFlags & 2) != 0) {
            int xo = 6;
            if ((maneuverFlags & 256) != 0) {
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

        if ((maneuverFlags & 64) != 0) {
            aimY = ptr2[1];
            dist = ptr2[30];
        }

        int nextState;
        if ((maneuverFlags & 2) != 0 && best <= alt) {
            nextState = maneuverTable[0 + (maneuverIndex * 3) + 2];
        } else {
            nextState = maneuverTable[0 + (maneuverIndex * 3) + 1];
        }

        // Bit 32 is turned into bit 8 or 16 before the speed chain below reads them, so the order
        // of these blocks matters.
        if ((maneuverFlags & 32) != 0) {
            if (shotPower > 50) {
                maneuverFlags |= 8;
            } else {
                maneuverFlags |= 16;
            }
        }

        // Only the first matching bit sets the speed; bit 4 wins over 8, 16 and 128.
        if ((maneuverFlags & 4) != 0) {
            aimHeight = (ResourceLoader.nextRandom() & 7) << 8;
        } else if ((maneuverFlags & 8) != 0) {
            // Example: cbase[31] = 100 gives 700 - 300 = 400; the floor keeps large values from
            // going negative.
            aimHeight = 700 + 3 * cbase[31] * -1;
            if (aimHeight < 0) {
                aimHeight = 0;
            }
        } else if ((maneuverFlags & 16) != 0) {
            aimHeight = 1400 + 3 * cbase[31];
        } else if ((maneuverFlags & 128) != 0) {
            aimHeight = 2800;
        }

        if (maneuverIndex == 11 || maneuverIndex == 10 || maneuverIndex == 12) {
            // Aims past the nearer bound by half the distance to it. Example: cbase[0] at 30.0
            // gives 10.5 / 2 = 5.25, so aimX becomes 35.25.
            if (cbase[0] < 3145728) {
                aimX = 2654208;
                int lowBoundOffset = 2654208 - cbase[0] >> 1;
                if (lowBoundOffset < 0) {
                    lowBoundOffset = -lowBoundOffset;
                }

                aimX -= lowBoundOffset;
                if (maneuverIndex == 11) {
                    nextState = 56;
                }
            } else {
                aimX = 3637248;
                int highBoundOffset = 3637248 - cbase[0] >> 1;
                if (highBoundOffset < 0) {
                    highBoundOffset = -highBoundOffset;
                }

                aimX += highBoundOffset;
                if (maneuverIndex == 11) {
                    nextState = 57;
                }
            }

            // 2621440 is 40 whole units; maneuver 12 also forces dist 50 and shotPower 30 for the
            // power formulas.
            if (maneuverIndex == 12) {
                if (cbase[20] == 0) {
                    aimY = cbase[1] + 2621440;
                } else {
                    aimY = cbase[1] - 2621440;
                }

                dist = 50;
                shotPower = 30;
            }
        } else {
            // The counter in teamState[side][11] only grows for maneuvers other than 10, 11 and
            // 12.
            teamState[side][11]++;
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

        if (aimHeight < 0) {
            aimHeight = -aimHeight;
        }

        heightWeightedPower = (aimHeight * 3 >> 2) + 48 * dist * (150 - shotPower) / 100 >> 2;
        distanceWeightedPower = (aimHeight >> 2) + 64 * dist * (150 - shotPower) / 100 >> 2;
        applyState(ptr2, rm, 0, 0, 31);
        // Written after moveEntity, so nextState is what remains in slot 26.
        ptr2[26] = nextState;
        return 0;
    }
    private static void resetMatch() {
        controlledPlayer = null;
        side = 0;
        // Adds (random % 38) whole units to 48 << 16, and (random % 10) whole units to 121 << 16.
        freeKickX = 3145728 + (ResourceLoader.nextRandom() % 38 << 16);
        freeKickY = 7929856 + (ResourceLoader.nextRandom() % 10 << 16);

        controlledPlayer = null;
        ballState[0] = freeKickX;
        ballState[1] = freeKickY;
        clearMotion(ballState);
        teamState[0][5] = side;
        teamState[1][5] = side;
        // The states are applied both before and after the layout and mode calls.
        changeState(131072, 0);
        changeState(65536, 0);
        setupLayout();
        layoutUnits();
        applyMode(0, 5);
        applyMode(1, 5);
        changeState(131072, 0);
        changeState(65536, 0);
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
        penaltyTakers[0] = 11;
        penaltyTakers[1] = 11;
        penaltyKicksTaken = 0;
        for (int i = 0; i < 2; i++) {
            for (int b = 0; b < 8; b++) {
                penaltyResults[i][b] = false;
            }
        }
        startTurn();
    }
    private static void startTurn() {
        side = penaltyKicksTaken & 1;
        // Step back to the previous slot that is not marked with state 2.
        do {
            penaltyTakers[side]--;
            // The slot index wraps from 0 back to 10, so the walk cycles through all 11 slots. At
            // least one slot on the side must have [51] other than 2, or this loop never ends.
            if (penaltyTakers[side] < 0) {
                penaltyTakers[side] = 10;
            }
        } while (units[side][penaltyTakers[side]][51] == 2);
        applyState(units[0][0], 0, 0, 0, 0);
        applyState(units[1][0], 1, 0, 0, 0);
        entityParts[side][0][10] = 0;
        entityParts[side ^ 1][0][10] = 0;
        changeState(16777216, 0);
        changeState(33554432, 0);
        initPlayerRows();
        // The aim point is computed for the side not taking the turn, after the rows are
        // initialised.
        computeAimPoint(side ^ 1, units[side ^ 1][0]);
        applyMode(0, 5);
        applyMode(1, 5);
        changeState(16777216, 0);
        changeState(33554432, 0);
    }

/**
 * Runs the whole game from static state on one thread. run() updates the current screen and
 * paint() draws it, about every 66 ms.
 */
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
   * Bit 0 of penaltyKicksTaken is the team and bits 1..3 are that team's turn number. After 16 turns the
   * column wraps to 0. A true flag adds one to the team's count in teamState[team][8].
   */
  private static void recordPenaltyResult(boolean flag) {
      penaltyResults[penaltyKicksTaken & 1][(penaltyKicksTaken >> 1) & 7] = flag;
      if (flag) {
          teamState[penaltyKicksTaken & 1][8]++;
      }

      delay = 20;
  }
  /**
   * The first 10 turns alternate teams and end early once the leader can't be caught. After that,
   * play ends after each pair of turns if the counts differ.
   */
  private static void advanceTurn() {

      penaltyKicksTaken++;

      // After t turns team 1 has 5 - t/2 turns left and team 0 has 5 - (t+1)/2. With t = 6, team 0
      // ends it by leading by more than 2.
      if ((penaltyKicksTaken >= 10 && (penaltyKicksTaken & 1) == 0
              && teamState[0][8] != teamState[1][8])
              || (penaltyKicksTaken < 10
              && (teamState[0][8] > teamState[1][8] + (5 - (penaltyKicksTaken / 2)) || teamState[1][8] > teamState[0][8] + (5 - (penaltyKicksTaken + 1) / 2)))) {
          changeState(1048576, 0);
      } else {
          ballState[0] = 3 << 20;
          ballState[1] = 10485733;
          startTurn();
      }

  }
  /**
   * Tries the slot setPieceTakerSlots gives for player, then slots 10 down to 1. Slot 0 is never used as a
   * fallback. A unit qualifies only if p[51] < 2 and bit 0x1000000 of p[10] is clear. Returns null
   * when none does.
   */
  private static int[] findIdlePlayer(int player, int team) {

      int[] p;

      if (((p = units[team][setPieceTakerSlots[player]])[51] < 2)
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

      changeState(8, 0);
      countdown = 2;
      keyState = 0;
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

      if (scriptData == null) {
          scriptData = ResourceLoader.loadResource("tutorial", 1121);
      }

      scriptPos = 0;

      // Sum the little-endian lengths of the preceding scripts to find the start offset
      while (--index >= 0) {
          int x = (scriptData[(index << 2) + 0] & 0xff) << 0 | (scriptData[(index << 2) + 1] & 0xff) << 8
                  | (scriptData[(index << 2) + 2] & 0xff) << 16 | (scriptData[(index << 2) + 3] & 0xff) << 24;
          scriptPos += x;
      }

      scriptPos += 36;
  }
  /**
   * Step machine for the tutorial scripts. 0 loads, 1 waits 30 frames, 2 waits for a key while a
   * message shows, 3 runs, 5 moves on to the next script and 4 counts 30 frames before returning
   * to the menu. It ends once baseIndex passes 8.
   */
  private static void runScriptStep() {
      switch (tutorialStage) {
          case 0:
              // Dropping the buffer makes loadScript read the file again.
              scriptData = null;
              System.gc();
              hintShown = false;
              loadScript(messageIndex);
              tutorialStage = 1;
              stageTimer = 30;
              break;
          case 1:
              if (--stageTimer < 0) {
                  tutorialStage = 3;
                  stageTimer = 0;
              }
              break;
          case 2:
              if (keyState != 0) {
                  tutorialStage = 3;
                  stageTimer = 0;
              }
              break;
          case 3:
              int i = 0;
              waitingForInput = false;
              matchState = 64;
              // Script commands run first so that their positions and flags are in place before
              // the players are simulated in this frame.
              executeScript();
              if (simulationOn) {
                  for (int teamIdx = 0; teamIdx < 2; teamIdx++) {
                      for (int pIdx = 0; pIdx < 11; pIdx++) {
                          int[] p = units[teamIdx][pIdx];
                          int dx = ((ballState[0] - p[0]) >> 8),
                                  dy = ((ballState[1] - p[1]) >> 8);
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
                          // Grid index is pIdx << 1 | teamIdx, the same packing ballState[18] uses
                          // in the kick commands.
                          registerInGrid(p, pIdx << 1 | teamIdx);
                          boolean handled = stepUnit(p, teamIdx);
                          if ((p[10] & 0x400) != 0 && !handled && pIdx != 0) {
                              takePossession(p, teamIdx);
                          }
                          // Bit 0x400 only lasts one frame. It is cleared on the unit and on both
                          // entityParts of the team.
                          p[10] &= ~1024;
                          entityParts[teamIdx][0][10] &= ~1024;
                          entityParts[teamIdx][1][10] &= ~1024;
                          if (!waitingForInput) {
                              if (p[23] == 28 && p[42] == 0) {
                                  p[23] = 31;
                              }
                              advanceAnimation(p);
                          }
                      }
                  }

                  updateBall();
                  resolveCollisions();
              }
              break;
          case 4:
              if (--stageTimer < 0) {
                  nextScreen = 4;
                  returnMenuPage = -1;
                  changeScreen(3);
              }
              break;
          case 5:
              scriptPos = 0;
              ++messageIndex;
              if (messageIndex > 8) {
                  tutorialStage = 4;
                  stageTimer = 30;
              } else {
                  tutorialStage = 0;
                  stageTimer = 0;
              }
              break;
      }
  }
  // Interprets tutorial script commands until a wait is scheduled
  private static void executeScript() {
      if (--scriptWait <= 0) {
          do {
              scriptCommand = scriptData[scriptPos++];
              switch (scriptCommand) {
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
                              ballState[i] = 0;
                          }
                      }
                      shortPassPending = false;
                      longPassPending = false;
                      break;
                  case 2:
                      // These bytes keep their sign. Command 1 below masks its bytes to 0..255
                      // instead.
                      scriptArg1 = scriptData[scriptPos++];
                      scriptArg2 = scriptData[scriptPos++];
                      scriptArg3 = scriptData[scriptPos++];
                      ballState[scriptArg1] = scriptArg2 << scriptArg3;
                      break;
                  case 1:
                      scriptArg1 = scriptData[scriptPos++] & 255;
                      scriptArg2 = scriptData[scriptPos++] & 255;
                      scriptArg3 = scriptData[scriptPos++] & 255;
                      scriptArg4 = scriptData[scriptPos++] & 255;
                      // Writes unit field fadeLevel of slot aiTimer in the team chosen by command
                      // 3 as scriptArg3 << frameCount.
                      units[scriptTeam][scriptArg1][scriptArg2] = scriptArg3 << scriptArg4;
                      break;
                  case 3:
                      scriptTeam = scriptData[scriptPos++];
                      break;
                  case 4:
                      waitingForInput = true;
                      scriptArg1 = scriptData[scriptPos++];
                      // Stepping back 2 bytes (opcode plus argument) repeats this command next
                      // frame until the key matches. An argument of 255 accepts any nonzero key.
                      if (keyState != scriptArg1 && ((scriptArg1 & 255) != 255 || keyState == 0)) {
                          scriptPos -= 2;
                          scriptWait = 1;
                      }
                      if (!hintShown) {
                          hintShown = true;
                          tutorialStage = 2;
                          stageTimer = 50;
                          GameEngine.messageArgs[2] = 25;
                          GameEngine.messageArgs[3] = messageIndex;
                          GameEngine.openPage(2);
                      }
                      break;
                  case 5:
                      scriptArg1 = scriptData[scriptPos++];
                      takePossession(units[scriptTeam][scriptArg1], scriptTeam);
                      break;
                  case 7: {
                      boolean check = false;
                      waitingForInput = true;
                      scriptArg1 = scriptData[scriptPos++];
                      if (scriptArg1 == 0 || scriptArg1 == 1) {
                          // Holding bit 16 adds 20 per frame up to 100. Once past 50 the bit is
                          // cleared, which ends the hold. Holding from 0 gives 20, 40, 60, then
                          // release at 60. Argument 0 needs a release below 50 and argument 1
                          // needs 50 or more. A release on the wrong side resets the charge.
                          if ((keyState & 16) != 0 && passCharge > 50) {
                              keyState &= -17;
                          }
                          if ((keyState & 16) != 0 && passCharge != 100) {
                              passCharge += 20;
                              if (passCharge > 100) {
                                  passCharge = 100;
                              }
                          } else {
                              if (passCharge != 0) {
                                  if (scriptArg1 == 0) {
                                      if (passCharge < 50) {
                                          check = true;
                                      } else {
                                          passCharge = 0;
                                      }
                                  } else if (scriptArg1 == 1) {
                                      if (passCharge >= 50) {
                                          check = true;
                                      } else {
                                          passCharge = 0;
                                      }
                                  }
                              }
                          }
                      }
                      // The same charge rule as above, on bit 32 with shotCharge. Argument 2
                      // wants a short hold and argument 3 a long one.
                      if (scriptArg1 == 2 || scriptArg1 == 3) {
                          if ((keyState & 32) != 0 && shotCharge > 50) {
                              keyState &= -33;
                          }
                          if ((keyState & 32) != 0 && shotCharge != 100) {
                              shotCharge += 20;
                              if (shotCharge > 100) {
                                  shotCharge = 100;
                              }
                          } else {
                              if (shotCharge != 0) {
                                  if (scriptArg1 == 2) {
                                      if (shotCharge < 50) {
                                          check = true;
                                      } else {
                                          shotCharge = 0;
                                      }
                                  } else if (scriptArg1 == 3) {
                                      if (shotCharge >= 50) {
                                          check = true;
                                      } else {
                                          shotCharge = 0;
                                      }
                                  }
                              }
                          }
                      }
                      if (scriptArg1 == 4 && (keyState & 32) != 0) {
                          check = true;
                      }
                      if (!check) {
                          // If the input was not met, the command is re-read next frame and the
                          // help message is shown once per script.
                          scriptPos -= 2;
                          if (!hintShown) {
                              hintShown = true;
                              tutorialStage = 2;
                              stageTimer = 50;
                              GameEngine.messageArgs[2] = 25;
                              GameEngine.messageArgs[3] = messageIndex;
                              GameEngine.openPage(2);
                          }
                          return;
                      }
                      break;
                  }
                  case 6: {
                      scriptArg1 = scriptData[scriptPos++];
                      scriptArg2 = scriptData[scriptPos++];
                      // ballState[18] holds the kicking unit as pIdx << 1 | team.
                      int i = ballState[18];
                      units[i & 1][i >> 1][28] = scriptArg1 << 1 | scriptTeam;
                      windUpKick(units[i & 1][i >> 1], ballState, 0, 2);
                      if (scriptArg2 == 0) {
                          shortPassPending = true;
                      } else if (scriptArg2 == 1) {
                          longPassPending = true;
                      }
                      break;
                  }
                  case 8: {
                      scriptArg1 = scriptData[scriptPos++];
                      scriptArg2 = scriptData[scriptPos++];
                      int i = ballState[18];
                      units[i & 1][i >> 1][28] = scriptArg1 << 1 | scriptTeam;
                      windUpKick(units[i & 1][i >> 1], ballState, 0, 2);
                      launchPending = true;
                      // The charge from commands 7 with arguments 2 or 3 carries into this kick.
                      shotPower = shotCharge;
                      break;
                  }
                  case 9:
                      scriptArg1 = scriptData[scriptPos++];
                      if (scriptArg1 == 1) {
                          simulationOn = true;
                      } else {
                          simulationOn = false;
                          tutorialStage = 2;
                          stageTimer = 50;
                          GameEngine.messageArgs[2] = 25;
                          GameEngine.messageArgs[3] = messageIndex;
                          GameEngine.openPage(2);
                      }
                      break;
                  case 10:
                      scriptArg1 = scriptData[scriptPos++];
                      applyState(units[scriptTeam][scriptArg1], scriptTeam, 0, 0, 48);
                      break;
                  case 11:
                      scriptArg1 = scriptData[scriptPos++];
                      scriptArg2 = scriptData[scriptPos++];
                      if (scriptArg2 == 0) {
                          shortPassReceiver = units[scriptTeam][scriptArg1];
                      } else if (scriptArg2 == 1) {
                          longPassReceiver = units[scriptTeam][scriptArg1];
                      }
                      break;
                  case 15:
                      scriptArg1 = scriptData[scriptPos++];
                      scriptArg2 = scriptData[scriptPos++];
                      // Delay is aiTimer << fadeLevel frames, so 3 and 4 give 48.
                      scriptWait = scriptArg1 << scriptArg2;
                      break;
                  case 16:
                      // End of script. Step 5 picks the next one.
                      tutorialStage = 5;
                      return;
              }
          } while (scriptWait <= 0);
      }
  }
  private static void drawLogo(Graphics graphics) {
      graphics.setGrayScale(255);
      // matchState 2 switches the background to black. Anchor 3 centres the image on both axes.
      if (matchState == 2) {
          graphics.setColor(0);
      }
      graphics.fillRect(0, 0, 240, 320);
      if (matchState < 3 && logoImage != null) {
          graphics.drawImage(logoImage, 120, 160, 3);
      }
  }
    /**
     * Each logo shows for 2000 ms. Once matchState reaches 3 the image is released, the 17 slots are
     * set up and the menu opens. The millisecond value is cut to int on both sides, so the
     * difference stays right across a wrap.
     */
    private static void updateLogo() {
        int elapsed = (int) System.currentTimeMillis() - lastLogoTime;
        int i = 0;
        if (elapsed > 2000) {
            lastLogoTime = (int) System.currentTimeMillis();
            matchState++;
            if (matchState >= 3) {
                if (logoImage != null) {
                    logoImage = null;
                    System.gc();
                }
                for (int sec = 0; sec < 17; sec++) {
                    GameEngine.menuLoadStep(2, sec, returnMenuPage);
                }
                changeScreen(4);
                return;
            } else {
                logoImage = null;
                System.gc();
                // The previous image is dropped and collected before the next logo loads, so only
                // one is held at a time.
                logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo").append(matchState).append(".png").toString());
            }
        } else if (logoImage == null) {
            logoImage = ResourceLoader.loadImage(new StringBuffer().append("/logo").append(matchState).append(".png").toString());
        }
    }
  public GameCanvas(FIFA2007 midlet) {
      setFullScreenMode(true);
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
          matchPlayerNames = new char[2][60][];
          matchTeamNames = new char[2][16];
          for (int x = 0; x < 20; x++) {
              matchPlayerNames[0][x * 3 + 0] = new char[17];
              matchPlayerNames[0][x * 3 + 1] = new char[3];
              matchPlayerNames[0][x * 3 + 2] = new char[1];
              matchPlayerNames[1][x * 3 + 0] = new char[17];
              matchPlayerNames[1][x * 3 + 1] = new char[3];
              matchPlayerNames[1][x * 3 + 2] = new char[1];
          }
          savedMatchState = new int[10];
          keyMap = new byte[256];
          AudioManager.setup(effectNames, 3, musicNames, 1);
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
          // The canvas may not be shown yet while it boots; that is no interruption to resume from.
          pauseRequested = false;
          changeScreen(2);
          // Heavy assets are loaded once per run, even if this screen comes back.
          if (!assetsLoaded) {
              System.gc();
              loadOverlayImages();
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
      fullRepaintNeeded = true;
      pauseRequested = true;
      idleTimer = 0;
      AudioManager.stopAll();
  }
  public final void showNotify() {
      fullRepaintNeeded = true;
      keyState = 0;
      GameEngine.redrawFrames = 10;
  }
  public final void keyRepeated(int keyCode) {
  }
  /**
   * Screens 4, 7 and 14 keep the last key until handleInput consumes it. Other screens drop it on
   * release.
   */
  public final void keyReleased(int keyCode) {
      if (currentScreen != 4 && currentScreen != 7 && currentScreen != 14) {
          keyState = 0;
      }
  }
  public final void keyPressed(int keyCode) {
      if (keyMap != null) {
          // keyCode & 255 folds negative key codes into the table, so -3 reads entry 253.
          keyState = keyMap[keyCode & 255] & 255;
      }
      if ((keyState & 128) != 0) {
          keyState |= 32;
          hideNotify();
          showNotify();
      }
  }
  public final void run() {
      while (gameThread != null) {
          if (!isShown()) {
              pauseRequested = true;
          }
          long frameTime = System.currentTimeMillis();

          switch (currentScreen) {
              case 0:
                  initResources();
                  break;
              case 1:
                  checkInputFlags();
                  break;
              case 2:
                  updateLogo();
                  break;
              case 3:
              case 15:
              case 17:
                  if (pauseRequested) {
                      pauseRequested = false;
                      GameEngine.reset(false);
                      changeScreen(3);
                  }
                  updateTransitionOut();
                  break;
              // Screen 14 falls through to 7, which falls through to 4/13 and then 16/18. Each
              // later screen runs the shared input handling below.
              case 14:
                  if ((keyState & 112) != 0) {
                      changeScreen(13);
                  }
              case 7:
                  pauseRequested = false;
                  int i = 0;
                  if (keyState != 0) {
                      for (int x = 0; x < 2; x++) {
                          // Each cheat sequence advances on a matching key and restarts on any
                          // other. A negative byte marks its end. The first two work only after
                          // cheatUnlocked is set.
                          if (keyState == cheatCodes[x][cheatPos[x]]) {
                              cheatPos[x]++;
                              if (cheatCodes[x][cheatPos[x]] < 0 && cheatUnlocked) {
                                  AudioManager.stopAll();
                                  AudioManager.play(1, false);
                                  cheatPos[x] = 0;
                                  cheatArmed[x] = !cheatArmed[x];
                                  if (cheatArmed[0]) {
                                      matchMinute = 91;
                                      phase = 2;
                                      teamState[0][8] = teamState[1][8] + 2;
                                      cheatArmed[0] = false;
                                  }
                                  if (cheatArmed[1]) {
                                      if (phase <= 2) {
                                          matchMinute = 91;
                                          phase = 2;
                                      } else {
                                          matchMinute = 130;
                                          phase = 4;
                                      }
                                      teamState[1][8] = 1;
                                      teamState[0][8] = 1;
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
                  if (keyState != 0 && currentScreen == 4) {
                      if (GameEngine.menuPage == 1 && GameEngine.menuIndex == 1) {
                          if (keyState == cheatCodes[2][cheatPos[2]]) {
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
                  GameEngine.handleInput(keyState);
                  keyState = 0;
                  break;
              case 5:
                  updateTransitionIn();
                  break;
              case 6:
                  if (FIFA2007.instance != null) {
                      if (pauseRequested) {
                          pauseRequested = false;
                          changeScreen(7);
                      } else {
                          try {
                              if (gameMode == 5 && tutorialStage == 2 || tutorialStage == 3 && scriptCommand == 7) {
                                  GameEngine.handleInput(keyState);
                              }
                              if (matchState == 2097152 || matchState == 4194304) {
                                  try {
                                      handleKey(matchState);
                                  } catch (Exception e) {
                                      break;
                                  }
                              } else {
                                  updateMatch();
                                  if (matchState == 1048576 && (keyState & 16) != 0) {
                                      countdown = 0;
                                      keyState = 0;
                                  }
                              }
                          } catch (Exception e) {
                          }
                      }
                  }
              default:
                  break;
          }
          repaint();
          serviceRepaints();

          // Sleeps what is left of a 66 ms frame. Slow frames don't sleep.
          frameTime = System.currentTimeMillis() - frameTime;
          if ((frameTime = 66L - frameTime) < 0) {
              frameTime = 0;
          }
          System.currentTimeMillis();
          if (frameTime > 0) {
              try {
                  Thread.sleep(frameTime);
              } catch (Exception e) {
              }
          }
          // Screen 9 paints black and sets readyToQuit, so the app quits on the loop after that
          // paint.
          if (currentScreen == 9) {
              if (readyToQuit) {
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
                      if (!pauseRequested) {
                          if (matchState == 2097152) {
                              drawReplayFrame(graphics, 0);
                          } else if (matchState == 4194304) {
                              drawReplayFrame(graphics, 1);
                          } else {
                              paintGame(graphics);
                          }
                      }
                  } catch (Exception e) {
                  }
                  break;
              case 7:
              case 13:
                  paintGame(graphics);
                  GameEngine.redrawFrames = 1;
                  GameEngine.draw(graphics);
                  break;
              case 9:
                  graphics.setClip(0, 0, 240, 320);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 320);
                  readyToQuit = true;
                  break;
              case 14:
                  if (fullRepaintNeeded) {
                      drawReplayFrame(graphics, 1);
                  }
                  buildMatchStats();
                  GameEngine.redrawFrames = 1;
                  GameEngine.draw(graphics);
                  drawScrollingText(graphics, matchTitle, 0, 60, true, 1);
                  drawScrollingText(graphics, statsTitle, 320 - (buttonData[5] * 2 + 5), 60, true, 0);
                  break;
          }
      }
      // fullRepaintNeeded is raised by the notify callbacks and lasts for one paint, so screen 14
      // redraws its background only then.
      fullRepaintNeeded = false;
  }
    /**
     * A vibrationEnabled of 0 turns vibration off. Failures from the display are ignored.
     */
    public static void vibrateDevice(int time) {
        if (GameCanvas.vibrationEnabled == 0) {
            return;
        }
        try {
            Display.getDisplay(midlet).vibrate(time);
        } catch (Exception ex) {
        }

    }
    public static void changeScreen(int targetScreen) {

        // Clears keys so a press from the previous screen is not seen by the new one.
        keyState = 0;
        int oldScreen = currentScreen;
        currentScreen = targetScreen;
        switch (targetScreen) {
            case 1: {

                GameEngine.setInMatch(false);
                break;
            }
            case 2: {

                GameEngine.setInMatch(false);
                logoImage = ResourceLoader.loadImage("/logo0.png");
                lastLogoTime = (int) System.currentTimeMillis();
                matchState = 0;
                break;
            }
            case 3:
            case 5: {
                extraLoadSteps = 0;
                extraLoadProgress = 0;
                buildTitleImage();
                idleTimer = 4;
                break;
            }
            case 4: {
                releaseTitleImage();
                break;
            }
            case 6: {
                releaseTitleImage();
                if ((gameMode == 5 && tutorialStage == 2) || (tutorialStage == 3 && scriptCommand == 7)) {

                    GameEngine.messageArgs[2] = 25;
                    GameEngine.messageArgs[3] = messageIndex;
                    GameEngine.openPage(2);
                }
                // A fresh start for the current gameMode happens only when not coming from screen
                // 7 and nothing is pending. Otherwise the running match clock is resumed.
                if (oldScreen != 7 && !GameEngine.resumePending) {
                    // A canvas not yet shown at start-up is no interruption for a new match to
                    // open paused on.
                    pauseRequested = false;
                    if (gameMode == 1) {

                        nextPeriod();
                    } else if (gameMode == 4) {
                        delay = 1;
                    } else if (gameMode == 3) {
                        resetState();
                    } else if (gameMode == 2) {

                        changeState(1, 0);
                    } else if (gameMode == 5) {
                        messageIndex = 0;
                        scriptPos = 0;
                        scriptCommand = 0;
                        tutorialStage = 0;
                        simulationOn = true;
                        for (int team = 0; team < 2; team++) {
                            for (int unit = 0; unit < 11; unit++) {
                                for (int slot = 0; slot < 6; slot++) {
                                    units[team][unit][slot] = 0;
                                }
                            }
                        }
                    }
                } else {
                    GameEngine.resumePending = false;
                    // Resuming moves startTime back by the time already played so the clock
                    // continues. Example: matchMinute 3, millisPerMinute 500, matchSecond 2 and frameMillis
                    // 100 put startTime 1700 ms before now.
                    startTime = (int) System.currentTimeMillis() - matchMinute * millisPerMinute
                            - matchSecond * millisPerSecond;
                }

                // State saved by storeState is applied last, after any fresh-start reset, so its
                // values override the reset.
                if (restorePending) {
                    restoreState();
                }
                break;
            }
            case 7: {

                GameEngine.messageArgs[1] = 0;

                if (gameMode == 1 || gameMode == 2) {
                    GameEngine.openPage(0);
                } else {
                    GameEngine.openPage(5);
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

                // Either play ends here (a shoot-out always ends it) and returns through screen 3, or
                // the follow-up phase is stored in GameEngine.messageArgs[1] before going to screen 0.
                if ((phase == 2 && (matchType == 1 || tieBreakRule == 0 || teamState[0][8] != teamState[1][8])) || (phase == 4 && (tieBreakRule == 1 || teamState[0][8] != teamState[1][8])) || gameMode == 3) {
                    GameEngine.resumePending = false;
                    nextScreen = 4;
                    returnMenuPage = -1;

                    if (matchType == 1) {
                        returnMenuPage = 23;
                    }
                    // nextScreen and returnMenuPage are set before this call so that the
                    // transition begun by screen 3 leads on to screen 4.
                    changeScreen(3);
                } else {

                    if (phase == 2 && (tieBreakRule == 1 || tieBreakRule == 3)) {
                        GameEngine.messageArgs[1] = 2;
                    } else if ((phase == 2 && tieBreakRule == 2) || phase == 4) {
                        GameEngine.messageArgs[1] = 4;
                    } else if (phase == 3) {
                        GameEngine.messageArgs[1] = 3;
                    } else {
                        GameEngine.messageArgs[1] = phase;
                    }

                    GameEngine.openPage(0);
                }
                break;
            }
            case 14: {
                GameEngine.openPage(4);
                buildTeamHeader();
                break;
            }
            case 15: {
                nextScreen = 16;
                GameEngine.setInMatch(false);
                idleTimer = 5;
                break;
            }
            case 17: {
                nextScreen = 18;
                GameEngine.setInMatch(false);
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
            // Built only while loadingCaption is null; releaseTitleImage clears it so the next call
            // rebuilds it. Any exception leaves it null.
            if (loadingCaption == null) {
                char[] c = null;
                // A negative teamIndex falls back to the first text.
                if (GameEngine.languageIndex >= 0) {
                    c = loadingTexts[GameEngine.languageIndex].toCharArray();
                } else {
                    c = loadingTexts[0].toCharArray();
                }
                int ts = 1;
                if (GameEngine.captionFontMode == 1 || GameEngine.captionFontMode == 2) {
                    ts = 2;
                }
                int h = GameEngine.lineHeight(ts);

                int w = GameEngine.measureText(ts, c, 0,
                        c.length);
                // The image is 2 pixels wider and taller than the text, leaving a 1-pixel black
                // margin around text drawn at (1, 1).
                loadingCaption = Image.createImage(w + 2, h + 2);
                Graphics g = loadingCaption.getGraphics();
                g.setClip(0, 0, w + 2, h + 2);
                g.setColor(0x000000);
                g.fillRect(0, 0, w + 2, h + 2);
                GameEngine.drawChars(g, 1, 1, ts, c, 0, c.length, 0, 4 | 0);
            }
        } catch (Exception e) {
        }
    }
    public static void releaseTitleImage() {
        loadingCaption = null;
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
        if (loadedWorks > 0 || (extraLoadSteps > 0 && extraLoadProgress > 0)) {
            // Past the end, forcing 16 and clearing both counters gives exactly 120 pixels.
            if (loadedWorks + extraLoadProgress > 16 + extraLoadSteps) {
                loadedWorks = 16;
                extraLoadProgress = 0;
                extraLoadSteps = 0;
            }
            // The bar fills up to 120 pixels inside the 123-pixel frame, out of 16 + extraLoadSteps
            // steps. Example: loadedWorks 8, extraLoadProgress 0 and extraLoadSteps 0 give 60 pixels.
            int w = (120 * (loadedWorks + extraLoadProgress)) / (16 + extraLoadSteps);
            g.setColor(188, 37, 44);

            g.fillRect(60, 164, w, 2);
        }
        if (currentScreen != 15 && currentScreen != 17) {
            g.setClip(0, 0, 240, 320);
            try {
                // Anchor 33 is HCENTER | BOTTOM, so the caption sits centred just above the bar
                // frame at y 162. loadingCaption stays null if building it failed.
                g.drawImage(loadingCaption, 120, 160, 33);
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
                cameraView = GameEngine.messageArgs[174];
                cameraZoom = GameEngine.messageArgs[173];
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
            // withResBuf is false while GameEngine.resumePending is set, so a resumed match is not
            // cleared by initMatchData.
            runLoadStep(-idleTimer, !GameEngine.resumePending);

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

            GameEngine.setInMatch(false);

            errorCode = 0;
        }
        if (idleTimer <= 0) {

            System.gc();
            if (currentScreen == 3) {

                GameEngine.menuLoadStep(1, -idleTimer, returnMenuPage);
            } else {
                GameEngine.menuLoadStep(2, -idleTimer, returnMenuPage);
            }
            System.gc();
            if (errorCode != 0) {
                GameEngine.setInMatch(false);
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
            // to 3, 7 to 14 run loadSceneStep 0 to 7, and 16 collects garbage. Steps 0, 15 and above
            // 16 do nothing. Any exception sets errorCode for the caller to act on.
            if (step < 3) {
                switch (step) {
                    case 1: {
                        if (restorePending) {
                            matchLength = 10;
                        }
                        if (withResBuf) {

                            initMatchData();
                            replayRingPos = 0;
                            replayPos = 0;
                        }
                        break;
                    }
                    case 2: {

                        GameEngine.menuLoadStep(3, 0, 0);
                        for (int ta = 0; ta < GameEngine.teamCount; ++ta) {
                            GameEngine.menuLoadStep(3, 1 + ta, 0);
                        }
                        GameEngine.menuLoadStep(3, 1 + GameEngine.teamCount, 0);
                        GameEngine.menuLoadStep(3, 2 + GameEngine.teamCount, 0);

                        break;
                    }
                    case 0:
                    default: {
                        break;
                    }
                }
            } else if (step < 7) {
                loadHudGraphics(step - 3);
            } else if (step < 15) {
                if (step == 7) {
                    System.gc();
                }
                loadSceneStep(step - 7, withResBuf);
            } else if (step == 16) {
                System.gc();
                System.gc();
            }
        } catch (Exception e) {
            errorCode = 1;
        }
    }
    private static void finishLoad() {

        GameEngine.setInMatch(true);

        releaseResources();
        releaseTitleImage();
        System.gc();
    }
    public static void storeState(int[] src) {
        // src must hold at least 10 values. restorePending makes the next entry to screen 6 apply them.
        for (int i = 0; i < 10; ++i) {
            savedMatchState[i] = src[i];
        }

        colorTheme = savedMatchState[9];
        restorePending = true;
    }
    private static void restoreState() {
        restorePending = false;
        teamState[0][8] = savedMatchState[0];
        teamState[1][8] = savedMatchState[1];
        phase = savedMatchState[2];
        matchMinute = savedMatchState[3];
        // Only whole matchMinute ticks are folded back into the clock here; matchSecond is not
        // subtracted.
        startTime = (int) System.currentTimeMillis() - matchMinute * millisPerMinute;
        side = savedMatchState[5];
        ballState[0] = savedMatchState[6];
        ballState[1] = savedMatchState[7];
        // savedMatchState[8] selects how play restarts. Case 4 puts the cursor at the pitch centre, (48.0,
        // 80.0) in 16.16, and calls resetPlayers.
        switch (savedMatchState[8]) {
            case 0:
                restartPlay(1024);
                break;
            case 1:
                restartPlay(0x2000);
                break;
            case 2:
                restartPlay(256);
                break;
            case 3:
                break;
            case 4: {
                ballState[0] = 3145728;
                ballState[1] = 5242880;
                resetPlayers();
                break;
            }
            default:
                break;
        }
    }
    private static void restartPlay(int matchState) {
        savedBallPos[0] = ballState[0];
        savedBallPos[1] = ballState[1];
        teamState[0][5] = side;
        teamState[1][5] = side;
        setupLayout();
        // The parameter shadows the field, hence the qualified name. The field is set before
        // layoutUnits and applyMode run.
        GameCanvas.matchState = matchState;
        layoutUnits();
        applyMode(0, 5);
        applyMode(1, 5);
        GameCanvas.changeState(matchState, 0);
    }
    public static void loadPlayerStats(int ti, int[] info) {
        try {
            int[] ps = teamState[ti];
            // info layout: [0..2] go to ps[0..2], [3] to ps[6], [4] to ps[4], and [5..9] to
            // teamColors[ti][0..4]. ps[3] and ps[5] are left unchanged. An exception keeps earlier
            // writes and skips initTeam.
            int i = 0;
            ps[i++] = info[0];
            ps[i++] = info[1];
            ps[i++] = info[2];
            ps[6] = info[3];
            i++;
            ps[i++] = info[4];
            for (int k = 0; k < 5; ++k) {
                teamColors[ti][k] = info[i++];
            }

            initTeam(ti, info[1], info[2], info[4]);
        } catch (Exception e) {
        }
    }
    public static void setUnitStats(int ti, int ui, int[] info) {

        // skillLevel must be nonzero. A value of 1 gives 255 and 5 gives 211, and info[5] is
        // scaled by stamina / 256.
        int stamina = 200 + 55 / skillLevel;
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
        if (passCharge != 0) {
            select = passCharge;
        } else if (shotCharge != 0) {
            select = shotCharge;
        }
        hudLayout[9][3] = 5;
        // passCharge takes priority over shotCharge. The value is a percent of powerBarFullWidth, so 50
        // with powerBarFullWidth 80 gives a 40-pixel row.
        hudLayout[9][2] = (select * powerBarFullWidth) / 100;
        for (int it = 0; it < hudLayout.length; ++it) {

            int x = hudLayout[it][0];
            int y = hudLayout[it][1];
            // hudFrames holds 4 bytes per style: width, height, source x and source y.
            int d = hudLayout[it][3] * 4;
            // In gameModes 2 to 5, rows of style 1 or 2 are not drawn.
            if ((gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5) && (hudLayout[it][3] == 1 || hudLayout[it][3] == 2)) {
            } else {
                // Whole tiles repeat across the row width. The last partial tile is drawn narrower
                // so nothing spills past the end.
                while (x + hudFrames[d + 0] <= hudLayout[it][0] + hudLayout[it][2]) {
                    g.setClip(0, 0, 240, 320);
                    g.drawRegion(hudImage, hudFrames[d + 2], hudFrames[d + 3],
                            hudFrames[d + 0], hudFrames[d + 1], 0, x, y, 0);

                    x += hudFrames[d + 0];
                }
                if (x < hudLayout[it][0] + hudLayout[it][2]) {

                    g.setClip(0, 0, 240, 320);
                    g.drawRegion(hudImage, hudFrames[d + 2], hudFrames[d + 3],
                            hudLayout[it][0] + hudLayout[it][2] - x, hudFrames[d + 1], 0, x, y, 0);

                }
            }
        }
        g.setClip(0, 0, 240, 320);
        char[] c = null;
        if (gameMode == 2 || gameMode == 3 || gameMode == 4 || gameMode == 5) {
        } else {
            int ti = teamsSwapped ? 1 : 0;
            c = new char[5];
            for (int k = 0; k < 3; ++k) {
                c[k] = matchTeamCodes[ti][k];
            }
            // The two-digit score shows a space for the tens below 10. The three label letters go
            // on the left and the digits are right-aligned.
            if (teamState[ti][8] < 10) {
                c[3] = 32;
            } else {
                c[3] = (new StringBuffer().append("").append(teamState[ti][8] / 10).toString())
                        .toCharArray()[0];
            }
            c[4] = (new StringBuffer().append("").append(teamState[ti][8] % 10).toString())
                    .toCharArray()[0];
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[1][0] + 2, hudLayout[1][1], 1, c, 0, 3, 0, 4 | 0);
            GameEngine.drawChars(g, hudLayout[1][0] + hudLayout[1][2] - 2, hudLayout[1][1], 1, c, 3, 2, 0, 8 | 0);

            ti = 1 - ti;
            c = new char[5];
            for (int k = 0; k < 3; ++k) {
                c[k] = matchTeamCodes[ti][k];
            }
            if (teamState[ti][8] < 10) {
                c[3] = 32;
            } else {
                c[3] = (new StringBuffer().append("").append(teamState[ti][8] / 10).toString())
                        .toCharArray()[0];
            }
            c[4] = (new StringBuffer().append("").append(teamState[ti][8] % 10).toString())
                    .toCharArray()[0];
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[2][0] + 3, hudLayout[2][1], 1, c, 0, 3, 0, 20 | 0);
            GameEngine.drawChars(g, hudLayout[2][0] + hudLayout[2][2] - 2, hudLayout[2][1], 1, c, 3, 2, 0, 8 | 0);

            // Phases 3 and 4 count on from 90. Example: matchMinute 5 in phase 3 with matchSecond 7
            // shows "95:07".
            int minutesTime = matchMinute;
            if (phase == 3 || phase == 4) {
                minutesTime += 90;
            }
            String s = (new StringBuffer().append("").append(
                    minutesTime > 9 ? new StringBuffer().append("").append(minutesTime).toString()
                    : new StringBuffer().append("0").append(minutesTime).toString()))
                    .append(":")
                    .append(matchSecond > 9 ? (new StringBuffer().append("").append(
                                            matchSecond).toString())
                                    : (new StringBuffer().append("0").append(matchSecond)
                                            .toString())).toString();

            c = s.toCharArray();
            int l = 5;
            int clockOffsetX = 6;
            // Three-digit minutes take six characters and shift left 3 pixels to stay in the box.
            if (minutesTime >= 100) {
                clockOffsetX -= 3;
                l = 6;
            }
            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[0][0] + clockOffsetX, hudLayout[0][1], 1, c, 0, l, 0, 4 | 0);

        }
        byte playerId = -1;
        char[] js = null;
        if (controlledPlayer != null && gameMode != 3) {

            playerId = GameEngine.positionIds[teamState[0][1]][controlledPlayer[13]];
            js = matchPlayerNames[0][(slotPlayerIds[0][controlledPlayer[13]]) * 3 + 0];

        } else if (matchState == 0x2000 || matchState == 0x80000 || gameMode == 3) {
            if (gameMode == 3) {
                side = penaltyKicksTaken & 1;
                playerId = GameEngine.positionIds[teamState[side][1]][penaltyTakers[side]];
                js = matchPlayerNames[side][slotPlayerIds[side][penaltyTakers[side]]
                        * 3 + 0];
            } else {
                playerId = GameEngine.positionIds[teamState[side][1]][0];
                js = matchPlayerNames[side][slotPlayerIds[side][0] * 3 + 0];
            }
        }
        if (js != null) {

            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, hudLayout[3][0] + 1, hudLayout[3][1] + 0, 1, js, 0, js.length, 0,
                    4 | 0);
            int o = GameEngine.loadText(GameEngine.textBuffer, 0, 16, playerId);
            GameEngine.drawChars(g, hudLayout[3][0] + 1, hudLayout[3][1] + hudFrames[1] - 2 + 0, 1, GameEngine.textBuffer,
                    0, o, 0, 4 | 0 | 32);
        }

        if (matchState == 0x8000000) {

            drawTargetMarker(g);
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
        g.drawLine(radarX, radarY, radarX + radarWidth, radarY);
        g.drawLine(radarX, radarY + radarHeight,
                radarX + radarWidth, radarY + radarHeight);
        g.drawLine(radarX, radarY, radarX,
                radarY + radarHeight);
        g.drawLine(radarX + radarWidth, radarY,
                radarX + radarWidth, radarY + radarHeight);
        g.drawLine(radarX + radarWidth / 2, radarY,
                radarX + radarWidth / 2, radarY + radarHeight);
        g.setStrokeStyle(Graphics.SOLID);

        // Cycles 0 to 3 once per draw so highlighted dots flash. shortPassFlashColors and longPassFlashColors need at least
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
                boolean m = teamsSwapped;
                teamsSwapped = false;
                // With teamsSwapped forced to false, this test reduces to "phase is neither 2 nor 4".
                // So the radar flips by phase alone, while the team colours below still see the
                // real teamsSwapped value, which is put back after scaling.
                if (((phase != 2 && phase != 4) || teamsSwapped) && (phase == 2 || phase == 4 || !teamsSwapped)) {
                    y = units[ti][rki][0];
                    x = units[ti][rki][1];
                } else {
                    // Flips across the 96.0 by 160.0 pitch in 16.16 units, so a unit at (10.0,
                    // 30.0) is drawn at (86.0, 130.0).
                    y = 6291456 - units[ti][rki][0];
                    x = 10485760 - units[ti][rki][1];
                }
                // 16.16 pitch coordinates (160 x 96) scaled to the radar box
                x = x * radarWidth / 160 >> 16;
                // The multiply happens before the divide and shift, so with full-length
                // coordinates radarWidth must be at most 204 and radarHeight at most 341, or the int product
                // overflows. Example: x at 80.0 (5242880) with radarWidth 64 gives 5242880 * 64 / 160 >>
                // 16 = 32 pixels.
                y = y * radarHeight / 96 >> 16;
                x += radarX;
                y += radarY;
                x--;
                y--;
                teamsSwapped = m;
                // Dots above the radar's top edge are not drawn.
                if (y >= radarY) {
                    g.setColor(0x000000);
                    g.fillRect(x, y, 5, 5);
                }

                if (teamState[ti][0] == 1) {
                    // Rows are compared by reference. A unit is highlighted only when activeUnit,
                    // shortPassReceiver, shortKickReceiver or longPassReceiver is that very array from units.
                    if ((units[ti][rki] == controlledPlayer) || ((matchState == 0x2000 || matchState == 0x80000) && rki == 0)) {
                        g.setColor(252, 232, 0);
                    } else if ((units[ti][rki] == shortPassReceiver) || (units[ti][rki] == shortKickReceiver)) {
                        g.setColor(GameCanvas.shortPassFlashColors[colorPhase]);
                    } else if (units[ti][rki] == longPassReceiver) {
                        g.setColor(GameCanvas.longPassFlashColors[colorPhase]);
                    } else {
                        if (!teamsSwapped) {
                            g.setColor(radarTeamColors[paletteIndexA]);
                        } else {
                            g.setColor(radarTeamColors[paletteIndexB]);
                        }
                    }
                } else {
                    if (teamsSwapped) {
                        g.setColor(radarTeamColors[paletteIndexA]);
                    } else {
                        g.setColor(radarTeamColors[paletteIndexB]);
                    }
                }
                if (y >= radarY) {
                    g.fillRect(x + 1, y + 1, 3, 3);
                }

            }
        }

        g.setColor(0xffffff);
        boolean m = teamsSwapped;
        teamsSwapped = false;
        int x = 0;
        int y = 0;
        if (((phase != 2 && phase != 4) || teamsSwapped) && (phase == 2 || phase == 4 || !teamsSwapped)) {
            y = ballState[0];
            x = ballState[1];
        } else {
            y = 6291456 - ballState[0];
            x = 10485760 - ballState[1];
        }
        teamsSwapped = m;
        x = x * radarWidth / 160 >> 16;
        y = y * radarHeight / 96 >> 16;
        x += radarX;
        y += radarY;
        x--;
        y--;

        // The cursor is a white 4x4 square with a black 2x2 centre.
        g.fillRect(x, y, 4, 4);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + 1, 2, 2);
    }
   /**
    * Renders the message dialog for the current message type and scrolls its text along the bottom.
    */
   private static void drawMessageTicker(Graphics g) {
      if(tutorialStage == 1) {
         GameEngine.messageArgs[200] = messageIndex;
         GameEngine.openPage(3);
         GameEngine.messageArgs[200] = messageIndex + 1;
         GameEngine.redrawFrames = 1;
         GameEngine.draw(g);
         tickerText = null;
      } else if(tutorialStage != 2 && (tutorialStage != 3 || scriptCommand != 7)) {
         if(tutorialStage == 4) {
            GameEngine.messageArgs[2] = 24;
            GameEngine.messageArgs[3] = 0;
            GameEngine.openPage(2);
            GameEngine.redrawFrames = 1;
            GameEngine.draw(g);
            tickerText = null;
         }
      } else {
         GameEngine.redrawFrames = 1;
         GameEngine.draw(g);
         int length = GameEngine.loadText(GameEngine.textBuffer, 0, 28, messageIndex);
         tickerText = null;
         // The text is copied out because textBuffer is shared and reused by later loads.
         tickerText = new char[length];
         System.arraycopy(GameEngine.textBuffer, 0, tickerText, 0, length);
      }

      // Message types not handled above keep the previous ticker text scrolling.
      if(tickerText != null) {
         drawScrollingText(g, tickerText, 305, 60, true, 0);
      }
   }
   /**
    * Renders timer box background and timer text in bottom left.
    */
   private static void drawTimerBox(Graphics g) {
      g.setClip(0, 305, 81, 15);
      g.setColor(161, 154, 145);
      g.fillRect(0, 305, 81, 15);
      g.setColor(0);
      // This leaves a one-pixel grey border around a black box.
      g.fillRect(1, 306, 79, 13);
      int length = GameEngine.loadText(GameEngine.textBuffer, 0, 14, 0);
      // The clip is reset to the full screen so the text is not cut to the box.
      g.setClip(0, 0, 240, 320);
      GameEngine.drawChars(g, 40, 305, 1, GameEngine.textBuffer, 0, length, 0, 17);
   }
   /**
    * Fills the message arguments with both team codes and the match statistics.
    */
   private static void buildMatchStats() {
      int team = 0;
      if(teamsSwapped) {
         team = 1;
      }

      GameEngine.stringArgs[0][0] = 2;
      GameEngine.stringArgs[0][1] = 3;
      GameEngine.stringArgs[0][2] = 0;
      // Each code is stored as a length byte of 3, a zero byte and three characters cut to their
      // low 8 bits.
      GameEngine.stringArgs[0][3] = (byte)matchTeamCodes[team][0];
      GameEngine.stringArgs[0][4] = (byte)matchTeamCodes[team][1];
      GameEngine.stringArgs[0][5] = (byte)matchTeamCodes[team][2];
      GameEngine.stringArgs[0][6] = 3;
      GameEngine.stringArgs[0][7] = 0;
      GameEngine.stringArgs[0][8] = (byte)matchTeamCodes[1 - team][0];
      GameEngine.stringArgs[0][9] = (byte)matchTeamCodes[1 - team][1];
      GameEngine.stringArgs[0][10] = (byte)matchTeamCodes[1 - team][2];
      if(teamState[team][9] > 0) {
         // This is a team's share of the index 9 statistic as a percentage. The other team gets
         // the rest, so the two add up to 100; e.g. 30 and 45 give 40 and 60. The check avoids
         // dividing when this team has 0, so two zeros give 0 and 100.
         GameEngine.messageArgs[100] = teamState[team][9] * 100 / (teamState[team][9] + teamState[1 - team][9]);
      } else {
         GameEngine.messageArgs[100] = 0;
      }

      GameEngine.messageArgs[101] = 100 - GameEngine.messageArgs[100];
      GameEngine.messageArgs[102] = teamState[team][8];
      GameEngine.messageArgs[103] = teamState[1 - team][8];
      GameEngine.messageArgs[104] = teamState[team][10];
      GameEngine.messageArgs[105] = teamState[1 - team][10];
      GameEngine.messageArgs[106] = teamState[team][11];
      GameEngine.messageArgs[107] = teamState[1 - team][11];
      GameEngine.messageArgs[108] = teamState[team][12];
      GameEngine.messageArgs[109] = teamState[1 - team][12];
   }
   /**
    * Fills the message arguments with both team names and loads the match and statistics titles.
    */
   private static void buildTeamHeader() {
      int pos = 0;
      // Byte 0 is set to 2 and entries start at byte 1. Each entry is a name length, a zero byte,
      // then the name cut to 8 bits.
      pos++;
      GameEngine.stringArgs[0][0] = 2;

      for(int slot = 0; slot < 2; ++slot) {
         int team = slot;
         if(teamsSwapped) {
            team = 1 - slot;
         }

         int nameLength;
         // This relies on a zero terminator in each team name, since the loop has no bounds check.
         for(nameLength = 0; matchTeamNames[team][nameLength] != 0; ++nameLength) {
            ;
         }

         GameEngine.stringArgs[0][pos] = (byte)nameLength;
         GameEngine.stringArgs[0][pos + 1] = 0;
         pos += 2;

         for(int c = 0; c < nameLength; ++c) {
            GameEngine.stringArgs[0][pos + c] = (byte)matchTeamNames[team][c];
         }

         pos += nameLength;
      }

      int titleLength;
      // stringArgs[0] holds the names only until buildMatchStats overwrites it with the codes. So
      // the match title is loaded before that call and the statistics title after it.
      matchTitle = new char[titleLength = GameEngine.loadText(GameEngine.textBuffer, 0, 12, 0)];
      System.arraycopy(GameEngine.textBuffer, 0, matchTitle, 0, titleLength);
      buildMatchStats();
      int statsLength;
      statsTitle = new char[statsLength = GameEngine.loadText(GameEngine.textBuffer, 0, 9, 0)];
      System.arraycopy(GameEngine.textBuffer, 0, statsTitle, 0, statsLength);
   }
   /**
    * Draws text scrolling from right to left, with an optional background banner.
    * The text repeats after the given gap once it has moved past the left edge.
    */
   private static void drawScrollingText(Graphics g, char[] text, int y, int gap, boolean drawBackground, int slot) {
      // Nothing is drawn in these screen modes
      if(currentScreen == 7 || currentScreen == 13) {
         return;
      }

      // Calculate text length and width
      int length;
      for(length = 0; length < text.length && text[length] != 0; ++length) {
         ;
      }

      int width = GameEngine.measureText(1, text, 0, length);

      if(drawBackground) {
         int top = y;
         g.setClip(0, 0, 240, 320);
         // A light grey one-pixel line runs on top, with black below it.
         g.setColor(12303291);
         g.fillRect(0, top, 240, GameEngine.lineHeight(1) - 1);
         g.setColor(0);
         g.fillRect(0, top + 1, 240, GameEngine.lineHeight(1) - 3);
      }

      y--;
      g.setClip(0, 0, 240, 320);
      // A second copy follows gap pixels after the end of the text once that end is on screen.
      if(tickerOffsets[slot] + width < 240) {
         GameEngine.drawChars(g, tickerOffsets[slot] + width + gap, y, 1, text, 0, length, 0, 4);
      }

      if(tickerOffsets[slot] + width < 0) {
         // Once the first copy has scrolled fully off the left, it restarts near where the
         // trailing copy was, so the loop stays continuous. The text moves 3 px per frame.
         tickerOffsets[slot] = (short)(gap - 3);
      } else {
         GameEngine.drawChars(g, tickerOffsets[slot], y, 1, text, 0, length, 0, 4);
      }

      tickerOffsets[slot] -= 3;
   }
   /**
    * Draws the centre banner for match events: the animated goal letters with the scorer,
    * team names at kick-off and the various event messages.
    */
   private static void drawEventBanner(Graphics g) {
      int lineHeight = GameEngine.lineHeight(0);
      int messageId = -1;
      g.setClip(0, 0, 240, 320);
      if(matchState != 32) {
         int letterState;
         // Until state 32 begins, a style is picked at random every frame. A pick of 0 or 1 gives
         // the bounce wave (state 0), 2 the spread (state 5) and 3 the slide-in (state 3). The
         // last pick before state 32 is the one shown.
         switch(letterState = ResourceLoader.nextRandom() & 3) {
         case 0:
         case 1:
            letterState = 0;
            break;
         case 2:
            letterState = 5;
            break;
         default:
            break;
         }

         for(int i = 0; i < letterStates.length; ++i) {
            letterStates[i] = (byte)letterState;
         }
      }

      if(matchState == 32) {
         // Nothing is drawn while bannerTimer exceeds 50, and above 40 only the letters are drawn,
         // without the scorer name.
         if(countdown > 50) {
            return;
         }

         // Letter states: 0 rest, 1 rise and 2 fall for the wave; 3 and 4 slide in from the right;
         // 5, 6 and 7 spread apart and back.
         for(int i = 0; i < letterStates.length; ++i) {
            if(letterStates[i] == 0) {
               letterPositions[i * 4 + 0] = letterPositions[i * 4 + 2];
               letterPositions[i * 4 + 1] = letterPositions[i * 4 + 3];
               if(i == 0) {
                  letterStates[i] = 1;
               }
            } else if(letterStates[i] == 1) {
               letterPositions[i * 4 + 1] -= 3;
               // A rising letter starts its right neighbour once it is 6 px up, and the last
               // letter wraps to the first.
               if(letterPositions[i * 4 + 1] < letterPositions[i * 4 + 3] - 6 && letterStates[(i + 1) % letterStates.length] == 0) {
                  letterStates[(i + 1) % letterStates.length] = 1;
               }

               // Each letter bounces up to 15 px above rest at 3 px per frame, then rises again
               // when it reaches rest.
               if(letterPositions[i * 4 + 1] < letterPositions[i * 4 + 3] - 15) {
                  letterStates[i] = 2;
               }
            } else if(letterStates[i] == 2) {
               letterPositions[i * 4 + 1] += 3;
               if(letterPositions[i * 4 + 1] >= letterPositions[i * 4 + 3]) {
                  letterStates[i] = 1;
               }
            } else if(letterStates[i] == 3) {
               letterPositions[i * 4 + 0] = (short)(letterPositions[i * 4 + 2] + 240);
               letterPositions[i * 4 + 1] = letterPositions[i * 4 + 3];
               if(i == 0) {
                  letterStates[i] = 4;
               }
            } else if(letterStates[i] == 4) {
               // Each frame halves the distance to rest, e.g. 240, 120, 60. Within 1 px the letter
               // snaps into place and passes the slide to the next letter.
               letterPositions[i * 4 + 0] = (short)((letterPositions[i * 4 + 0] - letterPositions[i * 4 + 2]) * 2 / 4 + letterPositions[i * 4 + 2]);
               if(letterPositions[i * 4 + 0] <= letterPositions[i * 4 + 2] + 1) {
                  letterPositions[i * 4 + 0] = letterPositions[i * 4 + 2];
                  letterStates[(i + 1) % letterStates.length] = 4;
               }
            } else if(letterStates[i] == 5) {
               letterPositions[i * 4 + 0] = letterPositions[i * 4 + 2];
               letterPositions[i * 4 + 1] = letterPositions[i * 4 + 3];
               letterStates[i] = 6;
            } else if(letterStates[i] == 6) {
               if(i <= letterStates.length / 2) {
                  // Letters left of the middle move left and those right of it move right, 3 px
                  // per step of distance from the middle letter.
                  letterPositions[i * 4 + 0] -= (letterStates.length / 2 - i) * 3;
               } else {
                  letterPositions[i * 4 + 0] -= (letterStates.length / 2 - i) * 3;
               }

               // The first letter moves furthest, so it sets the turn. Reaching the left edge
               // switches every letter to state 7, and its return to rest switches all to 5, which
               // repeats the loop.
               if(i == 0 && letterPositions[i * 4 + 0] <= 0) {
                  for(int k = 0; k < letterStates.length; ++k) {
                     letterStates[k] = 7;
                  }
               }
            } else if(letterStates[i] == 7) {
               if(i <= letterStates.length / 2) {
                  letterPositions[i * 4 + 0] += (letterStates.length / 2 - i) * 3;
               } else {
                  letterPositions[i * 4 + 0] += (letterStates.length / 2 - i) * 3;
               }

               if(i == 0 && letterPositions[i * 4 + 0] >= letterPositions[i * 4 + 2]) {
                  for(int k = 0; k < letterStates.length; ++k) {
                     letterStates[k] = 5;
                  }
               }
            }

            g.setClip(letterPositions[i * 4 + 0], letterPositions[i * 4 + 1], goalFrames[letterFrames[i] * 6 + 0], goalFrames[letterFrames[i] * 6 + 1]);
            // goalFrames holds 6 bytes per frame: width, height, then source x and y. The offsets
            // are masked with 255 because Java bytes are signed. Clipping to the frame and
            // shifting the image by the source offset draws one frame of the sheet.
            g.drawImage(goalImage, letterPositions[i * 4 + 0] - (goalFrames[letterFrames[i] * 6 + 2] & 255), letterPositions[i * 4 + 1] - (goalFrames[letterFrames[i] * 6 + 3] & 255), 0);
         }

         if(countdown > 40) {
            return;
         }

         // matchData[18] packs the team in bit 0 and the player slot above it. When the slot is 0,
         // eventIndex is read with the same packing.
         int scorer = ballState[18] >> 1;
         int team = ballState[18] & 1;
         byte playerId;
         if(scorer != 0) {
            playerId = slotPlayerIds[ballState[18] & 1][ballState[18] >> 1];
         } else {
            team = cursor & 1;
            playerId = slotPlayerIds[cursor & 1][cursor >> 1];
         }

         // Each player has three entries in matchPlayerNames, and the first is the name.
         char[] name = matchPlayerNames[team][playerId * 3 + 0];
         int length;
         for(length = 0; length < name.length && name[length] != 0; ++length) {
            ;
         }

         g.setClip(0, 0, 240, 320);
         // The shadow is drawn first, one pixel right and two down in colour 3, so the main text
         // sits over it.
         GameEngine.drawChars(g, 121, 160 + (lineHeight << 1) + 2, 0, name, 0, length, 3, 1);
         GameEngine.drawChars(g, 120, 160 + (lineHeight << 1), 0, name, 0, length, 1, 1);
      } else if(matchState == 8388608) {
         messageId = 15;
      } else if(matchState == 16384) {
         switch(pendingState) {
         case 256:
            messageId = 0;
            break;
         case 1024:
            messageId = 1;
            break;
         case 8192:
            messageId = 2;
            break;
         case 131072:
            messageId = 3;
            break;
         default:
            break;
         }

         // These match modes show no action message.
         if(gameMode == 3 || gameMode == 4) {
            messageId = -1;
         }
      } else if(matchState == 16777216) {
         messageId = 17;
      } else if(matchState == 16) {
         switch(phase) {
         case 1:
            if(matchMinute < 1) {
               messageId = 4;
            }
            break;
         case 2:
            if(matchMinute < 46) {
               messageId = 5;
            }
            break;
         case 3:
         case 4:
            // Message 6 shows in period 3 only before minute 1, and in period 4 before minute 16.
            if(matchMinute >= 1 && (matchMinute >= 16 || phase != 4)) {
               break;
            }

            messageId = 6;
            break;
         default:
            break;
         }
      } else if(matchState == 2) {
         if(cursor >= 0) {
            int team = 0;
            if(teamState[0][0] != 1) {
               team = 1;
            }

            char[] name = matchPlayerNames[team][slotPlayerIds[team][cursor] * 3 + 0];
            int length;
            for(length = 0; length < name.length && name[length] != 0; ++length) {
               ;
            }

            g.setClip(0, 0, 240, 320);
            GameEngine.drawChars(g, 121, 160 - lineHeight + 2, 0, name, 0, length, 3, 1);
            GameEngine.drawChars(g, 120, 160 - lineHeight, 0, name, 0, length, 1, 1);
         }
      } else if(matchState == 1 && gameMode == 1) {
         int team = 0;
         if(teamsSwapped) {
            team = 1;
         }

         int homeLength;
         for(homeLength = 0; matchTeamNames[team][homeLength] != 0; ++homeLength) {
            ;
         }

         char[] homeName = new char[homeLength];

         for(int c = 0; c < homeLength; ++c) {
            homeName[c] = matchTeamNames[team][c];
         }

         g.setClip(0, 0, 240, 320);
         GameEngine.drawChars(g, 121 + homeNameOffset, 160 - lineHeight + 2, 0, homeName, 0, homeName.length, 0, 1);
         GameEngine.drawChars(g, 120 + homeNameOffset, 160 - lineHeight, 0, homeName, 0, homeName.length, 1, 1);

         int awayLength;
         for(awayLength = 0; matchTeamNames[1 - team][awayLength] != 0; ++awayLength) {
            ;
         }

         char[] awayName = new char[awayLength];

         for(int c = 0; c < awayLength; ++c) {
            awayName[c] = matchTeamNames[1 - team][c];
         }

         g.setClip(0, 0, 240, 320);
         GameEngine.drawChars(g, 121 + awayNameOffset, 160 + lineHeight + 2, 0, awayName, 0, awayName.length, 3, 1);
         GameEngine.drawChars(g, 120 + awayNameOffset, 160 + lineHeight, 0, awayName, 0, awayName.length, 1, 1);
         messageId = 7;
         // Slide the names in, home first
         if(homeNameOffset < -1) {
            // Each frame removes a quarter of the remaining offset, e.g. -240, -180, -135. Integer
            // division stops the home name at -1 and the away name at 1. The away name waits until
            // the home name has stopped.
            homeNameOffset = homeNameOffset * 3 / 4;
         } else if(awayNameOffset > 1) {
            awayNameOffset = awayNameOffset * 3 / 4;
         }
      } else if(matchState == 1048576) {
         if(gameMode == 3) {
            if(teamState[0][8] > teamState[1][8]) {
               messageId = 9;
            } else {
               messageId = 11;
            }
         } else {
            switch(phase) {
            case 1:
               messageId = 8;
               break;
            case 2:
               if(teamState[0][8] > teamState[1][8]) {
                  messageId = 9;
                  break;
               }

               if(teamState[0][8] == teamState[1][8]) {
                  // A level score after period 2 gives message 10 when tieBreakRule is 0 or
                  // matchType is 1. Otherwise it gives message 6 for modes 1 and 3, and
                  // message 14 for any other mode.
                  if(tieBreakRule != 0 && matchType != 1) {
                     if(tieBreakRule != 1 && tieBreakRule != 3) {
                        messageId = 14;
                        break;
                     }

                     messageId = 6;
                     break;
                  }

                  messageId = 10;
                  break;
               }

               messageId = 11;
               break;
            case 3:
               messageId = 18;
               break;
            case 4:
               if(teamState[0][8] > teamState[1][8]) {
                  messageId = 9;
                  break;
               }

               if(teamState[0][8] < teamState[1][8]) {
                  messageId = 11;
                  break;
               }

               if(tieBreakRule == 3) {
                  messageId = 14;
                  break;
               }

               messageId = 10;
               break;
            default:
               break;
            }
         }
      } else if(matchState == 4 && subState == 3) {
         int color = 16776960;
         messageId = 12;
         g.setColor(0);
         g.fillRoundRect(78, 48, 84, 112, 5, 5);
         // A setting of 2 turns the filled panel from yellow to red and switches the message.
         if(foulPlayer[51] == 2) {
            color = 16711680;
            messageId = 13;
         }

         g.setColor(color);
         g.fillRoundRect(79, 49, 82, 110, 5, 5);
      }

      if(messageId >= 0) {
         char[] text;
         GameEngine.loadText(text = GameEngine.textBuffer, 0, 13, messageId);
         int length;
         for(length = 0; length < text.length && text[length] != 0; ++length) {
            ;
         }

         g.setClip(0, 0, 240, 320);
         GameEngine.drawChars(g, 121, 162, 0, text, 0, length, 3, 1);
         GameEngine.drawChars(g, 120, 160, 0, text, 0, length, 1, 1);
      }

   }
   /**
    * Draws the target frame and the marker placed inside it from the target position.
    */
   private static void drawTargetMarker(Graphics g) {
      // The marker spans 90% of the frame, starting 10% in. For width 60 and targetX 50,
      // 60*50*9/1000 = 27, plus 6 gives 33.
      int offsetX = targetFrames[0] * targetMarkX * 9 / 1000;
      int offsetY = targetFrames[1] * targetMarkY * 9 / 1000;
      int markerX = offsetX + targetFrames[0] / 10;
      int markerY = offsetY + targetFrames[1] / 10;
      g.setClip(0, 0, 240, 320);
      g.setClip(120, 160, targetFrames[0], targetFrames[1]);
      g.drawImage(targetImage, 120 - targetFrames[2], 160 - targetFrames[3], 0);
      // Bytes 6 and 7 are the marker size and bytes 8 and 9 its source offset. The marker is
      // centred on the computed point.
      g.setClip(120 + markerX - targetFrames[6] / 2, 160 + markerY - targetFrames[7] / 2, targetFrames[6], targetFrames[7]);
      g.drawImage(targetImage, 120 + markerX - targetFrames[6] / 2 - targetFrames[8], 160 + markerY - targetFrames[7] / 2 - targetFrames[9], 0);
   }
   /**
    * Renders penalty kick results display.
    * Shows the last five kicks of each team.
    */
   private static void drawPenaltyRow(Graphics g) {
      int x = 2;

      for(int kick = 0; kick < 5; ++kick) {
         int round;
         if(penaltyKicksTaken < 10) {
            round = kick;
         } else {
            // After ten kicks the row shows the last five rounds from a ring of eight, so rounds
            // wrap modulo 8. With 13 kicks taken, (6 - 4) & 7 = 2, so rounds 2 to 6 are shown.
            round = ((penaltyKicksTaken >> 1) - 4 & 7) + kick & 7;
         }

         for(int team = 0; team < 2; ++team) {
            int frame;
            // Each round is a home kick then an away kick. Beyond ten kicks the newest slot shows
            // only when the count is odd, meaning home has kicked in that round and away has not.
            // Otherwise that round has not begun and stays blank.
            if(kick * 2 + team < penaltyKicksTaken && (penaltyKicksTaken < 10 || kick != 4 || (penaltyKicksTaken & 1) != 0 && team != 1)) {
               if(penaltyResults[team][round]) {
                  frame = 2;
               } else {
                  frame = 1;
               }
            } else {
               // Frame 0 is an empty slot, 1 a miss and 2 a goal.
               frame = 0;
            }

            g.setClip(x + team * penaltiesFrames[0] * 5, penaltyRowY, penaltiesFrames[0], penaltiesFrames[1]);
            g.drawImage(penaltiesImage, x + team * penaltiesFrames[0] * 5 - penaltiesFrames[frame * 4 + 2], penaltyRowY - penaltiesFrames[frame * 4 + 3], 0);
         }

         // Icons overlap by one pixel, and the away column starts five icon widths to the right.
         x += penaltiesFrames[0] - 1;
      }

   }
   /**
    * Loads the HUD, goal and penalty graphics and lays out the goal banner letters.
    */
   private static void loadHudGraphics(int set) {
      try {
         switch(set) {
         case 0:
            hudFrames = ResourceLoader.loadResource("/hud.bin", 44);
            hudImage = Image.createImage(ResourceLoader.loadResource("/hud.png", 204), 0, 204);
            goalImage = Image.createImage(ResourceLoader.loadResource("/goal.png", 1390), 0, 1390);
            goalFrames = ResourceLoader.loadResource("/goal.bin", 66);
            penaltiesFrames = ResourceLoader.loadResource("/penalties.bin", 12);
            penaltiesImage = Image.createImage(ResourceLoader.loadResource("/penalties.png", 212), 0, 212);
            int letterCount;
            letterFrames = new byte[letterCount = GameEngine.loadText(GameEngine.textBuffer, 0, 13, 16)];

            for(int i = 0; i < letterCount; ++i) {
               int m;
               // letterMap is searched in steps of 2, and a character with no entry keeps frame 0.
               for(m = 0; m < letterMap.length && letterMap[m] != GameEngine.textBuffer[i]; m += 2) {
                  ;
               }

               if(m < letterMap.length) {
                  letterFrames[i] = (byte)letterMap[m + 1];
               }
            }

            letterPositions = new short[letterCount * 4];
            letterStates = new byte[letterCount];
            short x = 120;

            // Centre the word horizontally
            for(int i = 0; i < letterStates.length; ++i) {
               // Half of each letter width is taken off 120 to centre the word. Integer halves may
               // leave it a pixel or so off centre.
               x -= goalFrames[letterFrames[i] * 6 + 0] / 2;
            }

            for(int i = 0; i < letterStates.length; ++i) {
               // Letters start twice the frame-0 height above the centre line and rest 30 px plus
               // that height above it.
               letterPositions[i * 4 + 1] = (short)(160 - (goalFrames[1] << 1));
               letterPositions[i * 4 + 3] = (short)(160 - (goalFrames[1] + 30));
               letterPositions[i * 4 + 0] = x;
               letterPositions[i * 4 + 2] = x;
               x += goalFrames[letterFrames[i] * 6 + 0];
               letterStates[i] = 0;
            }

            // Only the first letter starts moving, and the wave reaches the others from it.
            letterStates[0] = 1;
            radarWidth = 96;
            radarHeight = 58;
            radarX = 240 - radarWidth - 4;
            // The names start one screen width off either side.
            homeNameOffset = -240;
            awayNameOffset = -homeNameOffset;
            tickerOffsets = new int[2];
            // Both tickers start at the right edge.
            tickerOffsets[0] = 240;
            tickerOffsets[1] = 240;
            break;
         default:
            break;
         }
      } catch (Exception e) {
         // After a failure, loadError is 1 and the fields after the failing load are left unset.
         errorCode = 1;
      }
   }
   /**
    * Releases all image assets to free memory.
    */
   private static void releaseResources() {
      hudFrames = null;
      hudImage = null;
      goalImage = null;
      goalFrames = null;
      penaltiesImage = null;
      penaltiesFrames = null;
      letterPositions = null;
      letterStates = null;
      tickerOffsets = null;
        try {
            releaseBackgrounds();
            releaseAssets();
            releaseAssets();
            System.gc();
            return;
        } catch (Exception exception) {
            return;
        }
   }
	private static void initRenderState() {
		initDirectionTable();
		// random must already be non-null here.
		random.setSeed(System.currentTimeMillis());
		cameraWorldMatrix = null;
		flippedCameraMatrix = null;
		inverseMatrix = null;
		cameraWorldMatrix = new float[16];
		flippedCameraMatrix = new float[16];
		inverseMatrix = new float[16];
		fovTangent = 22.5F;
		// 0.01745328 converts degrees to radians, so this is tan(22.5°), about 0.4142, half of the
		// 45° field of view given to the camera below. projectionScaleX then comes to about 386.3.
		fovTangent = (float) Math.tan(fovTangent * 0.01745328F);
		focalLength = 160.0F / fovTangent;
		focalDistance = focalLength;
		perspectivePolygonMode = new PolygonMode();
		perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
		// 168 is WINDING_CCW and 165 is SHADE_SMOOTH. The three modes differ only in perspective
		// correction.
		perspectivePolygonMode.setWinding(168);
		perspectivePolygonMode.setShading(165);
		sceneBallPolygonMode = new PolygonMode();
		sceneBallPolygonMode.setPerspectiveCorrectionEnable(true);
		sceneBallPolygonMode.setWinding(168);
		sceneBallPolygonMode.setShading(165);
		flatPolygonMode = new PolygonMode();
		flatPolygonMode.setPerspectiveCorrectionEnable(false);
		flatPolygonMode.setWinding(168);
		flatPolygonMode.setShading(165);
		alphaCompositing = new CompositingMode();
		// 64 is ALPHA blending and 68 is REPLACE. overlayCompositing neither tests nor writes
		// depth, so whatever it draws is not hidden by depth.
		alphaCompositing.setBlending(64);
		alphaCompositing.setDepthWriteEnable(true);
		alphaCompositing.setDepthTestEnable(true);
		replaceCompositing = new CompositingMode();
		replaceCompositing.setBlending(68);
		replaceCompositing.setDepthWriteEnable(true);
		replaceCompositing.setDepthTestEnable(true);
		overlayCompositing = new CompositingMode();
		overlayCompositing.setBlending(68);
		overlayCompositing.setDepthWriteEnable(false);
		overlayCompositing.setDepthTestEnable(false);
		solidCompositing = new CompositingMode();
		solidCompositing.setBlending(68);
		solidCompositing.setDepthWriteEnable(true);
		solidCompositing.setDepthTestEnable(true);
		mainCamera = new Camera();
		mainCamera.setPerspective(45.0F, 0.75F, 1.0F, 23000.0F);
		cameraTransform = new Transform();
		inversionTransform = new Transform();
		background = new Background();
		background.setColor(11206570);
		// Both clears are off, so worlds using this background draw over the existing frame and
		// depth buffer, and the colour is not used for clearing.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(false);
	}
	private static void loadPlayerModel() {
		try {
			loadedWorld = (World) Loader.load("/player.m3g")[0];
			// segmentTable must already be filled. Any load or placement failure is swallowed,
			// leaving no player segments.
			placeSegments(loadedWorld);
			loadedWorld = null;
			System.gc();
		} catch (Exception e) {
		}
	}
	private static void loadLevelAssets() {
		try {
			int[] stripLengths = new int[] { 4 };
			spriteStrip = null;
			System.gc();
			// One strip of four implicit indices 0..3, giving two triangles. buildSprite needs it
			// built first.
			spriteStrip = new TriangleStripArray(0, stripLengths);
			// Relies on initRenderState having created alphaCompositing, replaceCompositing and
			// perspectivePolygonMode.
			loadMarkTextures();
			instanceTransform = new Transform();
			buildSprite(0);
			loadedWorld = (World) Loader.load("/basicshadows.m3g")[0];
			tintMesh(loadedWorld);
			// Each parsed world is dropped and collected before the next file is loaded, keeping
			// only one file's scene graph in memory at a time.
			loadedWorld = null;
			System.gc();
			loadedWorld = (World) Loader.load("/pitch.m3g")[0];
			setupPitchSurface(loadedWorld);
			int variant = randomInRange(0, 1, 2);
			addPitchMesh(loadedWorld, variant + 2);
			pitchVariant = variant + 1;
			// Only pitch variants 1 and 2 set pitchOverlayMesh, which buildWorlds adds to the
			// overlay world.
			switch (pitchVariant) {
			case 1:
				addMeshWithAppearance(loadedWorld, 10);
				break;
			case 2:
				addMeshWithAppearance(loadedWorld, 11);
				break;
			default:
				break;
			}
			placeCornerFlags(loadedWorld);
			styleBall(loadedWorld);
			styleTrophy(loadedWorld);
			Object3D[] goalObjects = null;
			loadedWorld = null;
			System.gc();
			try {
				goalObjects = Loader.load("/goal.m3g");
			} catch (Exception e) {
			}

			// If the goal load failed, goalObjects is still null here. Indexing it throws, and the
			// outer catch ends the method without a crossbar.
			loadedWorld = (World) goalObjects[0];
			placeCrossbar(loadedWorld);
		} catch (Exception e) {
		}
	}
	/**
	 * M3G refuses a child that already has a parent, so every mesh added here must already be
	 * detached from the world it was loaded from. Both worlds share one Background.
	 */
	private static void buildWorlds() {
		overlayWorld = null;
		overlayWorld = new World();
		overlayCamera = null;
		overlayCamera = new Camera();
		projectionTransform = null;
		projectionTransform = new Transform();
		overlayWorld.addChild(pitchOverlayMesh);
		overlayWorld.addChild(pitchSurfaceMesh);
		sceneWorld = null;
		sceneWorld = new World();
		sceneCamera = null;
		sceneCamera = new Camera();
		new Transform();
		sceneWorld.addChild(crossbarMesh);
		sceneWorld.addChild(bottomCrossbarMesh);
		sceneWorld.addChild(topLeftFlagMesh);
		sceneWorld.addChild(topRightFlagMesh);
		sceneWorld.addChild(bottomLeftFlagMesh);
		sceneWorld.addChild(bottomRightFlagMesh);
		sceneWorld.addChild(sceneBallMesh);
		sceneWorld.addChild(spriteMesh);
		sceneWorld.addChild(infieldMesh);
		sceneWorld.addChild(trophyMesh);
		overlayWorld.addChild(overlayCamera);
		overlayWorld.setActiveCamera(overlayCamera);
		overlayWorld.setBackground(background);
		sceneWorld.addChild(sceneCamera);
		sceneWorld.setActiveCamera(sceneCamera);
		sceneWorld.setBackground(background);
	}
	/**
	 * Drops every reference held here so the scene graphs can be collected. Everything must be
	 * rebuilt before the next frame is drawn.
	 */
	private static void releaseAssets() {
		System.gc();
		loadedWorld = null;
		background = null;
		perspectivePolygonMode = null;
		flatPolygonMode = null;
		alphaCompositing = null;
		replaceCompositing = null;
		solidCompositing = null;
		System.gc();
		spriteVertexBuffer = null;
		spritePositions = null;
		spriteNormals = null;
		spriteColors = null;
		spriteStrip = null;
		spriteMesh = null;
		spriteAppearance = null;
		pitchSurfaceMesh = null;
		pitchSurfaceAppearance = null;
		pitchSurfaceTransform = null;
		pitchTexture = null;
		infieldMesh = null;
		infieldAppearance = null;
		pitchTransform = null;
		pitchOverlayMesh = null;
		sceneBallMesh = null;
		sceneBallAppearance = null;
		sceneBallMaterial = null;
		sceneBallTransform = null;
		sceneBallPolygonMode = null;
		crossbarMesh = null;
		crossbarAppearance = null;
		crossbarTransform = null;
		bottomCrossbarTransform = null;
		topLeftFlagMesh = null;
		cornerFlagAppearance = null;
		cornerFlagMaterial = null;
		cornerFlagTransform = null;
		mainCamera = null;
		cameraTransform = null;
		inversionTransform = null;
		markTransform = null;
		instanceTransform = null;
		markStrip = null;
		markPositions = null;
		markTexCoords = null;
		markVertexBuffers = null;
		markAppearance = null;
		overlayWorld = null;
		projectionTransform = null;
		overlayCamera = null;
		bottomCrossbarMesh = null;
		topRightFlagMesh = null;
		bottomLeftFlagMesh = null;
		bottomRightFlagMesh = null;
		sceneWorld = null;
		sceneCamera = null;
		System.gc();
		appearances = null;
		trophyMesh = null;
		System.gc();
		loadedWorld = null;
		System.gc();
	}
	private static void buildSprite(int colorChannel) {
		spriteVertexBuffer = null;
		spriteVertexBuffer = new VertexBuffer();
		spritePositions = null;
		System.gc();
		spritePositions = new VertexArray(4, 3, 2);
		// Shorts used at scale 1 with zero bias. The strip is 24 wide and 8218 long; after the
		// rotations below it runs along X from -4109 to 4109.
		short[] positions = new short[] { 12, 4109, 0, 12, -4109, 0, -12, 4109, 0, -12, -4109, 0 };
		float[] bias = new float[] { 0.0F, 0.0F, 0.0F, 0.0F };
		spritePositions.set(0, 4, positions);
		spriteVertexBuffer.setPositions(spritePositions, 1.0F, bias);
		spriteNormals = null;
		spriteNormals = new VertexArray(4, 3, 1);
		byte[] values = new byte[] { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1 };
		spriteNormals.set(0, 4, values);
		spriteVertexBuffer.setNormals(spriteNormals);
		spriteColors = new VertexArray(4, 3, 1);
		switch (colorChannel) {
		case 0:
			// Colours as unsigned bytes: 234, 244, 211 for channel 0 and 200, 210, 180 for
			// channels 1 to 3.
			values = new byte[] { -22, -12, -45, -22, -12, -45, -22, -12, -45, -22, -12, -45 };
			break;
		case 1:
			values = new byte[] { -56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76 };
			break;
		case 2:
			values = new byte[] { -56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76 };
			break;
		case 3:
			values = new byte[] { -56, -46, -76, -56, -46, -76, -56, -46, -76, -56, -46, -76 };
			break;
		default:
			break;
		}

		spriteColors.set(0, 4, values);
		spriteVertexBuffer.setColors(spriteColors);
		spriteVertexBuffer.setDefaultColor(-65536);
		spriteAppearance = null;
		spriteAppearance = new Appearance();
		spriteAppearance.setCompositingMode(replaceCompositing);
		spriteAppearance.setPolygonMode(perspectivePolygonMode);
		spriteMesh = null;
		spriteMesh = new Mesh(spriteVertexBuffer, spriteStrip, spriteAppearance);
		// Raised 0.1 off the z = 0 plane.
		spriteMesh.setTranslation(0.0F, 0.0F, 0.1F);
		// preRotate composes with the current orientation, so the 90° turn about Z is applied to
		// vertices first, then the 180° about X.
		spriteMesh.preRotate(180.0F, 1.0F, 0.0F, 0.0F);
		spriteMesh.preRotate(90.0F, 0.0F, 0.0F, 1.0F);
	}
	private static void loadMarkTextures() {
		try {
			byte[] palette = new byte[1024];
			float[] bias = new float[] { 0.0F, 0.0F, 0.0F, 0.0F };
			byte[] offsets = ResourceLoader.loadResource("/compmarksoff.bin", 30);
			markTransform = new Transform();
			int[] stripLengths = new int[] { 4 };
			markStrip = null;
			System.gc();
			markStrip = new TriangleStripArray(0, stripLengths);
			byte[] rawPalette = ResourceLoader.loadResource("/compmarkspal.bin", 768);
			byte[] pixels = ResourceLoader.loadResource("/compmarksdata.bin", 4096);

			// swap red and blue, expand to RGBA and make the key colour (0, 252, 0) half transparent
			for (int i = 0; i < 256; ++i) {
				byte swap = rawPalette[i * 3];
				rawPalette[i * 3] = rawPalette[i * 3 + 2];
				rawPalette[i * 3 + 2] = swap;
				palette[i * 4 + 0] = rawPalette[i * 3 + 0];
				palette[i * 4 + 1] = rawPalette[i * 3 + 1];
				palette[i * 4 + 2] = rawPalette[i * 3 + 2];
				palette[i * 4 + 3] = -1;
				// Compared after the red/blue swap, so the key colour is matched in RGB order. Its
				// alpha byte of -128 is 128 unsigned, half opacity.
				if ((palette[i * 4 + 0] & 255) == 0 && (palette[i * 4 + 1] & 255) == 252 && (palette[i * 4 + 2] & 255) == 0) {
					palette[i * 4 + 0] = 0;
					palette[i * 4 + 1] = 0;
					palette[i * 4 + 2] = 0;
					palette[i * 4 + 3] = -128;
				}

				// Palette entry 0 ends up fully transparent, overriding the key-colour rule for
				// that entry. Rewriting it on every pass gives the same result as doing it once.
				palette[3] = 0;
			}

			// Format 100 is Image2D.RGBA. The image is 64 x 64 with one palette index per texel
			// (4096 bytes), indexing 256 four-byte palette entries (1024 bytes).
			Image2D image = new Image2D(100, 64, 64, pixels, palette);
			Texture2D texture = new Texture2D(image);
			markAppearance = new Appearance();
			markAppearance.setTexture(0, texture);
			markAppearance.setMaterial(null);
			markAppearance.setCompositingMode(alphaCompositing);
			markVertexBuffers = null;
			markVertexBuffers = new VertexBuffer[6];
			markTexCoords = null;
			markTexCoords = new VertexArray[6];
			markPositions = null;
			markPositions = new VertexArray(4, 3, 2);
			// A 16 x 16 quad in the y = 0 plane, shared by every mark buffer.
			short[] positions = new short[] { -8, 0, -8, 8, 0, -8, -8, 0, 8, 8, 0, 8 };
			markPositions.set(0, 4, positions);
			// 1/64 turns texel units into 0..1 across the 64-texel image. A mark at x = 8 with
			// width 16 spans u = 0.125 to 0.375.
			float texScale = 0.015625F;

			// Five records of 6 bytes fill the 30-byte offsets file. Bytes 0..3 of each record are
			// taken as width, height, left and top in texels.
			for (int i = 0; i < 5; ++i) {
				markVertexBuffers[i] = new VertexBuffer();
				markTexCoords[i] = new VertexArray(4, 3, 2);
				int base = i * 6;
				short left = (short) (offsets[base + 2] * 1);
				short top = (short) (offsets[base + 3] * 1);
				short right = (short) ((offsets[base + 2] + offsets[base + 0]) * 1);
				short bottom = (short) ((offsets[base + 3] + offsets[base + 1]) * 1);
				short[] texCoords = new short[] { left, top, 0, right, top, 0, left, bottom, 0, right, bottom, 0 };
				markTexCoords[i].set(0, 4, texCoords);
				markVertexBuffers[i].setTexCoords(0, markTexCoords[i], texScale, null);
				markVertexBuffers[i].setPositions(markPositions, 1.0F, bias);
			}

		} catch (Exception e) {
		}
	}
	private static void styleBall(World world) {
		sceneBallMaterial = new Material();
		sceneBallMaterial.setColor(2048, -1);
		sceneBallMaterial.setColor(8192, -1);
		sceneBallMaterial.setShininess(100.0F);
		sceneBallTransform = new Transform();
		sceneBallTransform.setIdentity();
		sceneBallMesh = takeChildByUserId(world, 5);
		sceneBallAppearance = sceneBallMesh.getAppearance(0);
		sceneBallAppearance.setPolygonMode(sceneBallPolygonMode);
		sceneBallAppearance.setMaterial(null);
		sceneBallMesh.setAppearance(0, sceneBallAppearance);
		sceneBallAppearance = null;
		// Scales the side mesh to 83 percent in all three axes.
		sceneBallMesh.setScale(0.83F, 0.83F, 0.83F);
	}
	private static void styleTrophy(World world) {
		try {
			sceneBallTransform = new Transform();
			sceneBallTransform.setIdentity();
			trophyMesh = takeChildByUserId(world, 9);
			Appearance appearance = trophyMesh.getAppearance(0);
			appearance.setPolygonMode(flatPolygonMode);
			appearance.setMaterial(null);
			trophyMesh.setAppearance(0, appearance);
			System.gc();
		} catch (Exception e) {
		}
	}
	private static void placeCornerFlags(World world) {
		cornerFlagMaterial = new Material();
		cornerFlagMaterial.setColor(2048, -1);
		cornerFlagMaterial.setColor(8192, -1);
		cornerFlagMaterial.setShininess(100.0F);
		cornerFlagTransform = new Transform();
		cornerFlagTransform.setIdentity();
		topLeftFlagMesh = takeChildByUserId(world, 6);
		cornerFlagAppearance = topLeftFlagMesh.getAppearance(0);
		cornerFlagAppearance.setPolygonMode(flatPolygonMode);
		cornerFlagAppearance.setMaterial(null);
		topLeftFlagMesh.setAppearance(0, cornerFlagAppearance);
		cornerFlagAppearance = null;
		// Copies are made before any rotation, so each post gets exactly one turn of
		// (goalPostAngle - 60) degrees instead of stacking rotations.
		topRightFlagMesh = (Mesh) topLeftFlagMesh.duplicate();
		bottomLeftFlagMesh = (Mesh) topLeftFlagMesh.duplicate();
		bottomRightFlagMesh = (Mesh) topLeftFlagMesh.duplicate();
		// The four posts sit at (±4109, ±6054).
		topLeftFlagMesh.setTranslation(-4109.0F, -6054.0F, 0.0F);
		topLeftFlagMesh.preRotate((float) (-60 + angleOffset), 0.0F, 0.0F, 1.0F);
		topRightFlagMesh.setTranslation(4109.0F, -6054.0F, 0.0F);
		topRightFlagMesh.preRotate((float) (-60 + angleOffset), 0.0F, 0.0F, 1.0F);
		bottomLeftFlagMesh.setTranslation(-4109.0F, 6054.0F, 0.0F);
		bottomLeftFlagMesh.preRotate((float) (-60 + angleOffset), 0.0F, 0.0F, 1.0F);
		bottomRightFlagMesh.setTranslation(4109.0F, 6054.0F, 0.0F);
		bottomRightFlagMesh.preRotate((float) (-60 + angleOffset), 0.0F, 0.0F, 1.0F);
	}
	private static void placeCrossbar(World world) {
		try {
			crossbarTransform = new Transform();
			crossbarTransform.setIdentity();
			crossbarTransform.postTranslate(0.0F, -6054.0F, 0.0F);
			bottomCrossbarTransform = new Transform();
			bottomCrossbarTransform.setIdentity();
			bottomCrossbarTransform.postTranslate(0.0F, 6054.0F, 0.0F);
			bottomCrossbarTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
			crossbarMesh = takeChildByUserId(world, 4);
			crossbarAppearance = crossbarMesh.getAppearance(0);
			crossbarAppearance.setPolygonMode(flatPolygonMode);
			crossbarAppearance.setCompositingMode(alphaCompositing);
			crossbarAppearance.setTexture(0, crossbarAppearance.getTexture(0));
			crossbarMesh.setAppearance(0, crossbarAppearance);
			crossbarAppearance = null;
			bottomCrossbarMesh = null;
			// Duplicated before translation and rotation. The copy is turned 180° about Z so it
			// faces the opposite way at y = +6054.
			bottomCrossbarMesh = (Mesh) crossbarMesh.duplicate();
			crossbarMesh.setTranslation(0.0F, -6054.0F, 0.0F);
			bottomCrossbarMesh.setTranslation(0.0F, 6054.0F, 0.0F);
			bottomCrossbarMesh.preRotate(180.0F, 0.0F, 0.0F, 1.0F);
		} catch (Exception e) {
		}
	}
	private static void setupPitchSurface(World world) {
		pitchSurfaceTransform = new Transform();
		pitchSurfaceTransform.setIdentity();
		pitchSurfaceMesh = takeChildByUserId(world, 1);
		pitchSurfaceAppearance = pitchSurfaceMesh.getAppearance(0);
		pitchTexture = pitchSurfaceAppearance.getTexture(0);
		pitchSurfaceAppearance.setMaterial(null);
		pitchSurfaceAppearance.setPolygonMode(perspectivePolygonMode);
		pitchSurfaceAppearance.setCompositingMode(replaceCompositing);
		pitchSurfaceMesh.setAppearance(0, pitchSurfaceAppearance);
	}
	private static void addPitchMesh(World world, int userId) {
		pitchTransform = new Transform();
		pitchTransform.setIdentity();
		pitchTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
		infieldMesh = takeChildByUserId(world, userId);
		infieldAppearance = infieldMesh.getAppearance(0);
		infieldAppearance.setPolygonMode(flatPolygonMode);
		infieldAppearance.setCompositingMode(replaceCompositing);
		infieldAppearance.setMaterial(null);
		Texture2D texture = infieldAppearance.getTexture(0);
		// 228 is FUNC_REPLACE, so texel colour replaces the fragment colour.
		texture.setBlending(228);
		infieldAppearance.setTexture(0, texture);
		infieldMesh.setAppearance(0, infieldAppearance);
		infieldAppearance = null;
		System.gc();
	}
	private static void addMeshWithAppearance(World world, int userId) {
		try {
			// The overlay mesh shares the pitch's Appearance object, so changing one changes both.
			// addPitchMesh must run first. Otherwise the exception is swallowed and
			// pitchOverlayMesh is not set.
			Appearance appearance = infieldMesh.getAppearance(0);
			pitchOverlayMesh = takeChildByUserId(world, userId);
			pitchOverlayMesh.setAppearance(0, appearance);
			System.gc();
		} catch (Exception e) {
		}
	}
	/**
	 * Rows that share a first user id share one slot range, sized by the first such row's mesh
	 * count. With rows {3, 20}, {2, 30}, {3, 20} the slots are 0, 3 and 0, and segmentMeshes gets
	 * 5 entries. Any exception is swallowed, leaving segmentMeshes as far as it got.
	 */
	private static void placeSegments(World world) {
		try {
			// rows sharing a first user id share the same slot range
			int[][] slotsById = new int[segmentTable.length][2];
			int idCount = 0;
			int nextSlot = 0;
			int matchIndex = 0;
			for (int row = 0; row < segmentTable.length; row++) {
				int isNew = 1;
				for (int k = 0; k < idCount; k++) {
					if (slotsById[k][0] == segmentTable[row][1]) {
						isNew = 0;
						matchIndex = k;
						// Forces the inner loop to end at the first match, so matchIndex keeps
						// that match.
						k = 9999;
					}
				}
				if (isNew == 1) {
					slotsById[idCount][0] = segmentTable[row][1];
					slotsById[idCount][1] = nextSlot;
					segmentTable[row][2] = nextSlot;
					idCount++;
					nextSlot += segmentTable[row][0];
				} else {
					segmentTable[row][2] = slotsById[matchIndex][1];
				}
			}
			segmentMeshes = null;
			segmentMeshes = new Mesh[nextSlot];
			boolean[] loaded = new boolean[nextSlot];
			for (int row = 0; row < segmentTable.length; row++) {
				for (int k = 0; k < segmentTable[row][0]; k++) {
					// A slot reached again through a later row with the same id is not fetched a
					// second time.
					if (!loaded[segmentTable[row][2] + k]) {
						segmentMeshes[segmentTable[row][2] + k] = takeChildByUserId(world, segmentTable[row][1] + k);
						segmentMeshes[segmentTable[row][2] + k].setRenderingEnable(true);
						loaded[segmentTable[row][2] + k] = true;
					}
				}
			}
			System.gc();
		} catch (Exception e) {
		}
	}
       private static void tintMesh(World world) {
      byte[] colors = new byte[21];

      try {
         // Seven vertices with three byte components each, which is why the colour arrays hold 21
         // bytes.
         VertexArray colorArray = new VertexArray(7, 3, 1);
         switch(colorTheme) {
         case 0:
            colors = new byte[21];

            for(int i = 0; i < 21; i += 3) {
               colors[i] = 109;
               colors[i + 1] = 108;
               colors[i + 2] = 49;
            }
            break;
         case 1:
            colors = new byte[21];

            for(int i = 0; i < 21; i += 3) {
               colors[i] = 98;
               colors[i + 1] = -118;
               colors[i + 2] = 90;
            }
            break;
         case 2:
            colors = new byte[21];

            for(int i = 0; i < 21; i += 3) {
               colors[i] = 103;
               colors[i + 1] = -114;
               colors[i + 2] = 51;
            }
            break;
         case 3:
            colors = new byte[21];

            for(int i = 0; i < 21; i += 3) {
               colors[i] = 120;
               colors[i + 1] = -114;
               colors[i + 2] = 97;
            }
            break;
         case 4:
            colors = new byte[21];

            for(int i = 0; i < 21; i += 3) {
               colors[i] = 87;
               colors[i + 1] = 122;
               colors[i + 2] = 55;
            }
            break;
         default:
         for(int i = 0; i < 21; i += 3) {
            colors[i] = 70;
            colors[i + 1] = 100;
            colors[i + 2] = 70;
         }
         }

         colorArray.set(0, 7, colors);
         markerMesh = null;
         markerAppearance = null;
         markerAppearance = new Appearance();
         markerAppearance.setMaterial(null);
         markerAppearance.setPolygonMode(flatPolygonMode);
         markerAppearance.setCompositingMode(overlayCompositing);
         markerAppearance.setTexture(0, null);
         // The marker is taken out of the world so it is drawn once per visible unit in
         // renderHighlights instead of once with the world.
         markerMesh = takeChildByUserId(world, 1);
         VertexBuffer vertexBuffer = markerMesh.getVertexBuffer();
         IndexBuffer indexBuffer = markerMesh.getIndexBuffer(0);
         vertexBuffer.setColors(colorArray);
         // The new mesh reuses the original vertex and index buffers but takes the new appearance
         // and the colours just set.
         markerMesh = new Mesh(vertexBuffer, indexBuffer, markerAppearance);
         markerMesh.setRenderingEnable(true);
      } catch (Exception e) {
         ;
      }
   }
       private static Mesh takeChildByUserId(World world, int userId) {
      int childCount = world.getChildCount();
      
      for(int i = 0; i < childCount; ++i) {
         if (world.getChild(i).getUserID() == userId) {
            childCount = i;
            break;
         }
      }

      // If no child has the id, the index stays at the child count and getChild throws. The child
      // is removed from the world, so the caller owns it and draws it separately.
      Mesh child = (Mesh) world.getChild(childCount);
      world.removeChild(child);
      return child;
   }
       private static void loadTexture(int palette) {
      try {
         // The old texture is released and collected before decoding, so two pitch images never
         // sit in memory together.
         pitchTexture = null;
         System.gc();
         byte[] paletteData = ResourceLoader.loadResource("/threedpitchpal.bin", 2488);
         Image image = ResourceLoader.loadPalettedImage(ResourceLoader.loadResource("/threedpitch.png", 10475), paletteData, 10475, palette);
         // 99 is Image2D.RGB, and 228 below is Texture2D.FUNC_REPLACE, so the texture colour
         // replaces the vertex colour.
         Image2D image2D = new Image2D(99, image);
         pitchTexture = new Texture2D(image2D);
         pitchTexture.setBlending(228);
         pitchSurfaceAppearance.setTexture(0, pitchTexture);
      } catch (Exception e) {
         ;
      }

   }
       /**
        * This is called once per frame. The camera, visibility and visible list are updated before
        * the target is bound, because every render below reads them.
        */
       private static void drawScene(Graphics graphics) {
      updateCameraTransform();
      updateNodeVisibility();
      buildVisibleList();
      updateSway();
      updateClampedPoints();
      graphics3D.bindTarget(graphics, true, 0);
      background.setDepthClearEnable(true);
      background.setColorClearEnable(false);
      // The HUD camera copies the main camera's projection and transform so hudWorld lines up with
      // the pitch.
      mainCamera.getProjection(projectionTransform);
      overlayCamera.setGeneric(projectionTransform);
      overlayCamera.setTransform(cameraTransform);
      overlayCamera.setRenderingEnable(true);
      graphics3D.render(overlayWorld);
      background.setColorClearEnable(false);
      background.setDepthClearEnable(true);
      // Only depth is cleared here, so later marks and players draw over hudWorld without being
      // hidden by its depth.
      graphics3D.clear(background);
      markTransform.setIdentity();
      // The same 16.16 field-to-world mapping as the units, set 0.1 above the ground.
      markTransform.postTranslate((ballState[0] / 65536.0f - 48.0f) * 85.604164f, (ballState[1] / 65536.0f - 80.0f) * 75.675f, 0.1f);
      markTransform.postScale(3.0f, 3.0f, 3.0f);
      markTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
      graphics3D.setCamera(mainCamera, cameraTransform);
      graphics3D.render(markVertexBuffers[3], markStrip, markAppearance, markTransform);
      renderHighlights();
      sceneCamera.setGeneric(projectionTransform);
      sceneCamera.setTransform(cameraTransform);
      sceneCamera.setRenderingEnable(true);
      graphics3D.render(sceneWorld);
      if ((matchState == 2048 || matchState == 65536 || matchState == 33554432) && side == 0) {
         markTransform.setIdentity();
         if (aimPoint[2] == 0 && matchState != 33554432) {
            markTransform.postTranslate((aimPoint[0] / 65536.0f - 48.0f) * 85.604164f, (aimPoint[1] / 65536.0f - 80.0f) * 75.675f, 0.1f);
         } else {
            markTransform.postTranslate((aimPoint[0] / 65536.0f - 48.0f) * 85.604164f, (aimPoint[1] / 65536.0f - 80.0f) * 75.675f, (float)aimPoint[2] / 65536.0f * 37.4f);
         }

         markTransform.postScale(25.0f, 25.0f, 25.0f);
         if (aimPoint[2] == 0 && matchState != 33554432) {
            markTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
         } else if (aimPoint[1] < 5242880) {
            markTransform.postRotate(-180.0f, 0.0f, 0.0f, 1.0f);
         }

         graphics3D.render(markVertexBuffers[4], markStrip, markAppearance, markTransform);
      }

      renderObjects();
      if (!hideMarkers && matchState != 4194304 && matchState != 2097152 && matchState != 65536 && matchState != 2048 && matchState != 1024) {
         renderSideMarkers();
      }

      graphics3D.releaseTarget();
      // When set, a full-screen magenta fill covers the frame after the 3D pass.
      if (debugOverlay) {
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(255, 0, 255);
         graphics.fillRect(0, 0, 240, 320);
      }

   }
       /**
        * This depends on buildVisibleList having filled cellList in the same frame.
        */
       private static void renderHighlights() {
      if (isSetUp) {
         int head = 0;

         int team;
         for(team = 0; team < 2; ++team) {
            for(int row = 0; row < 2; ++row) {
               for(int slot = 0; slot < 4; ++slot) {
                  for(int n = 1; n < cellList[team][row][slot][head]; ++n) {
                     int index = (int)cellList[team][row][slot][n];
                     instanceTransform.setIdentity();
                     instanceTransform.postTranslate(objectTransforms[index][0], objectTransforms[index][1], objectTransforms[index][2]);
                     instanceTransform.postRotate(objectTransforms[index][3], 0.0f, 0.0f, 1.0f);
                     graphics3D.render(markerMesh, instanceTransform);
                  }
               }
            }
         }
      }

   }
       private static void renderSideMarkers() {
      if (matchState != 16 && matchState != 8) {
         for(int i = 0; i < 3; ++i) {
            // Marker 0 is always a candidate, while markers 1 and 2 are only drawn when side is
            // not 1.
            if (markerEnabled[i][1] && (i == 0 || side != 1)) {
               markTransform.setIdentity();
               markTransform.postTranslate(clampedPoints[i][0], clampedPoints[i][1], 0.0f);
               markTransform.postRotate(180.0f, 1.0f, 0.0f, 0.0f);
               // The yaw and pitch terms undo the camera angles so each marker faces the camera.
               markTransform.postRotate(90.0f + (90.0f - cameraYaw), 0.0f, 0.0f, 1.0f);
               markTransform.postRotate(90.0f - cameraPitch, 1.0f, 0.0f, 0.0f);
               markTransform.postTranslate(0.0f, 0.0f, -400.0f);
               markTransform.postScale(8.0f, 1.0f, 6.0f);
               graphics3D.render(markVertexBuffers[i], markStrip, markAppearance, markTransform);
            }
         }

      }
   }
   private static void updateCameraTransform()
   {
                     int[] rgb = new int[4];
      rgb[0] = 102;
      rgb[1] = 74;
      rgb[2] = 60;
      updateCamera((ballState[0] / 65536.0f - 48.0f) * 85.604164f, (ballState[1] / 65536.0f - 80.0f) * 75.675f, 0.0f);
      float offsetX = 0.0F;
      float offsetY2 = 0.0F;
      float offsetZ = 0.0F;
      float camX = cameraPos[0];
      float camY = cameraPos[1];
      float camZ = cameraPos[2];
      // A camera whose first angle entry is 2 skips the cameraDistance offset along its own Z axis.
      // flippedCameraMatrix is the same as cameraWorldMatrix plus a 180 degree flip about X.
      if (cameraSlots[cameraIndex][0] == 2.0f) {
         setIdentity(cameraWorldMatrix);
         makeTranslationMatrix(camX, camY, camZ, cameraWorldMatrix, cameraWorldMatrix);
         makeRotationMatrix(cameraYaw, 0.0f, 0.0f, 1.0f, cameraWorldMatrix, cameraWorldMatrix);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, cameraWorldMatrix, cameraWorldMatrix);
         cameraTransform.set(cameraWorldMatrix);
         setIdentity(flippedCameraMatrix);
         makeTranslationMatrix(camX, camY, camZ, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(cameraYaw, 0.0f, 0.0f, 1.0f, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(180.0f, 1.0f, 0.0f, 0.0f, flippedCameraMatrix, flippedCameraMatrix);
      } else {
         setIdentity(cameraWorldMatrix);
         makeTranslationMatrix(camX, camY, camZ, cameraWorldMatrix, cameraWorldMatrix);
         makeRotationMatrix(cameraYaw, 0.0f, 0.0f, 1.0f, cameraWorldMatrix, cameraWorldMatrix);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, cameraWorldMatrix, cameraWorldMatrix);
         makeTranslationMatrix(0.0f, 0.0f, cameraDistance, cameraWorldMatrix, cameraWorldMatrix);
         cameraTransform.set(cameraWorldMatrix);
         setIdentity(flippedCameraMatrix);
         makeTranslationMatrix(camX, camY, camZ, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(cameraYaw, 0.0f, 0.0f, 1.0f, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, flippedCameraMatrix, flippedCameraMatrix);
         makeTranslationMatrix(0.0f, 0.0f, cameraDistance, flippedCameraMatrix, flippedCameraMatrix);
         makeRotationMatrix(180.0f, 1.0f, 0.0f, 0.0f, flippedCameraMatrix, flippedCameraMatrix);
      }

      // If flippedCameraMatrix cannot be inverted, the exception is swallowed and inverseMatrix keeps the
      // previous frame's value.
      try {
         inversionTransform.set(flippedCameraMatrix);
         inversionTransform.invert();
         inversionTransform.get(inverseMatrix);
      } catch (Exception e) {
         ;
      }

   }
   
   private static void updateNodeVisibility() {
      float[] screen = new float[2];
      projectPoint(0.0F, -6054.0F, 0.0F, screen);
      // Anchors are projected onto the 240 by 320 screen and tested with a 20 pixel margin, 60
      // horizontally for the south fence.
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         crossbarMesh.setRenderingEnable(true);
      } else {
         crossbarMesh.setRenderingEnable(false);
      }

      projectPoint(0.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 60.0F < 240.0F && screen[0] + 60.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         bottomCrossbarMesh.setRenderingEnable(true);
      } else {
         bottomCrossbarMesh.setRenderingEnable(false);
      }

      projectPoint(-4109.0F, -6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         topLeftFlagMesh.setRenderingEnable(true);
         topLeftFlagMesh.setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         topLeftFlagMesh.setRenderingEnable(false);
      }

      projectPoint(4109.0F, -6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         topRightFlagMesh.setRenderingEnable(true);
         topRightFlagMesh.setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         topRightFlagMesh.setRenderingEnable(false);
      }

      projectPoint(-4109.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         bottomLeftFlagMesh.setRenderingEnable(true);
         bottomLeftFlagMesh.setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         bottomLeftFlagMesh.setRenderingEnable(false);
      }

      projectPoint(4109.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         bottomRightFlagMesh.setRenderingEnable(true);
         bottomRightFlagMesh.setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         bottomRightFlagMesh.setRenderingEnable(false);
      }

      sceneBallMesh.setTranslation((ballState[0] / 65536.0F - 48.0F) * 85.604164F, (ballState[1] / 65536.0F - 80.0F) * 75.675F, (float)ballState[2] / 65536.0F * 37.4F + 30.0F);
      // Since cameraIndex must be 0, the last clause reduces to cameraView 0 or 3 or cameraZoom at
      // most 1.
      if (!forcePitchMeshes && cameraIndex == 0 && cameraView != 2 && (cameraIndex != 0 || cameraView == 0 || cameraView == 3 || cameraZoom <= 1)) {
         infieldMesh.setRenderingEnable(false);
         pitchOverlayMesh.setRenderingEnable(false);
      } else {
         infieldMesh.setRenderingEnable(true);
         pitchOverlayMesh.setRenderingEnable(true);
      }

      if ((matchState == 65536 || matchState == 2048) && side == 0) {
         trophyMesh.setRenderingEnable(true);
         trophyMesh.setTranslation((aimPoint[0] / 65536.0F - 48.0F) * 85.604164F, (aimPoint[1] / 65536.0F - 80.0F) * 75.675F, (float)aimPoint[2] / 65536.0F * 37.4F + 30.0F);
      } else {
         trophyMesh.setRenderingEnable(false);
      }

   }
   
   private static void buildVisibleList() {
      float[] screen = new float[2];
      int head = 0;

      // slot 0 of each bucket holds the next free position
      int team;
      for(team = 0; team < 2; ++team) {
         for(int row = 0; row < 2; ++row) {
            for(int slot = 0; slot < 4; ++slot) {
               cellList[team][row][slot][head] = 1.0F;
            }
         }
      }

      for(team = 0; team < 2; ++team) {
         for(int unit = 0; unit < 11; ++unit) {
            int index = team * 11 + unit;
            // Unit positions are 16.16 fixed point; field x 48 and y 80 map to world 0, and each
            // field unit is 85.604164 world units in x and 75.675 in y, e.g. x = 49 << 16 gives
            // 85.6.
            float x = (units[team][unit][0] / 65536.0F - 48.0F) * 85.604164F;
            float y = (units[team][unit][1] / 65536.0F - 80.0F) * 75.675F;
            float z = (float)units[team][unit][2] / 65536.0F * 37.4F;
            projectPoint(x, y, 0.0F, screen);
            boolean onScreen = screen[0] - 10.0F < 240.0F && screen[0] + 10.0F > 0.0F && screen[1] + 10.0F > 0.0F && screen[1] - 10.0F < 320.0F;
            // A unit also qualifies when teamIntroShot is set or it is the focused unit, even off screen.
            // Units with field 51 at 2 and field 25 not 80 are dropped, and mode 3 keeps only
            // units with y at or above 7864320, which is 120 in 16.16.
            if ((onScreen || teamIntroShot || index == focusIndex) && (units[team][unit][51] == 2 && units[team][unit][25] != 80) != true && (gameMode != 3 || units[team][unit][1] >= 7864320)) {
               objectTransforms[index][0] = x;
               objectTransforms[index][1] = y;
               objectTransforms[index][2] = z;
               // Field 17 is a heading in 256 steps per turn, mapped to degrees with integer
               // division, e.g. 64 gives 180 - 90 = 90.
               objectTransforms[index][3] = (float)(180 - units[team][unit][17] * 360 / 256);
               // tourAnimationTime is 16.16 fixed point into tourAnimationFrames, so comparing it with length << 16
               // keeps tourAnimationTime >> 16 a valid index.
               if (cameraIndex == 10 && index == tourPlayer && tourAnimationActive && tourAnimationTime < tourAnimationFrames.length << 16) {
                  objectTransforms[index][4] = (float)(segmentTable[48][2] + tourAnimationFrames[tourAnimationTime >> 16]);
               } else {
                  objectTransforms[index][4] = (float)resolveCell(index);
               }

               // Bit 4 holds the team, bit 2 holds bit 0 of unit field 47 and bits 0-1 hold its
               // bits 1-2; the three decodes below read back only those bits.
               int bucket = team << 4 | 0;
               bucket |= (units[team][unit][47] & 1) << 2;
               bucket |= units[team][unit][47] >> 1 & 3;
               if (colorTheme == 4 || colorTheme == 3 || colorTheme == 0) {
                  bucket |= 8;
               }

               int bucketTeam = bucket >> 4 & 1;
               int bucketRow = bucket >> 2 & 1;
               int bucketSlot = bucket & 3;
               // Slot 0 of a bucket is the next free position, starting at 1, so entries fill 1 to
               // count and readers loop from n = 1 while n < slot 0.
               cellList[bucketTeam][bucketRow][bucketSlot][(int)cellList[bucketTeam][bucketRow][bucketSlot][0]] = index;
               cellList[bucketTeam][bucketRow][bucketSlot][0] += 1.0F;
            }

            if (team == 1 && gameMode == 2) {
               // Setting the counter to 99 ends the loop, so in game mode 2 only the first unit of
               // team 1 is ever considered.
               unit = 99;
            }
         }
      }

   }
   
   private static void renderObjects() {
      int head = 0;
      int unused = 0;
      // Players are drawn with a nearer far plane of 8000; the rest of the scene uses 23000.
      mainCamera.setPerspective(45.0F, 0.75F, 1.0F, 8000.0F);

      int team;
      for(team = 0; team < 2; ++team) {
         for(int row = 0; row < 2; ++row) {
            for(int slot = 0; slot < 4; ++slot) {
               for(int n = 1; n < cellList[team][row][slot][head]; ++n) {
                  int index = (int)cellList[team][row][slot][n];
                  // Meshes are shared between players, so the appearance of the team, row and slot
                  // bucket is set just before each instance is drawn.
                  segmentMeshes[(int)objectTransforms[index][4]].setAppearance(0, appearances[team][row][slot]);
                  instanceTransform.setIdentity();
                  instanceTransform.postTranslate(objectTransforms[index][0], objectTransforms[index][1], objectTransforms[index][2]);
                  instanceTransform.postRotate(objectTransforms[index][3], 0.0F, 0.0F, 1.0F);
                  graphics3D.render(segmentMeshes[(int)objectTransforms[index][4]], instanceTransform);
               }
            }
         }
      }

      // The far plane must be back at 23000 before the next frame, because drawScene copies this
      // projection into the HUD and menu cameras.
      mainCamera.setPerspective(45.0f, 0.75f, 1.0f, 23000.0f);
   }
	/**
	 * Runs once per update. It picks a camera slot (cameraIndex) and a look-at point from the play
	 * state, then eases position, height, yaw and pitch from last call's values toward it. World
	 * units come from 16.16 positions as (v/65536 - 48) * 85.604164 for x and (v/65536 - 80) *
	 * 75.675 for y. So midfield (48, 80) maps to (0, 0), and y = 160 maps to 6054, the goal-line
	 * value used below.
	 */
	private static void updateCamera(float targetX, float targetY, float targetZ)
	{
		float[] vec = new float[3];
		boolean ballOver = false;
		
		// Phases 2 and 4 run mirrored. The clamp further down negates the x bounds for the same
		// phases.
		if(phase != 2 && phase != 4)
			setCameraDirection( true );
		else 
			setCameraDirection( false );
		forcePitchMeshes = false;
		focusIndex = -1;
		
		if(matchState == 64)
			cameraSlots[0][9] = cameraDistances[cameraView][cameraZoom];
		
		if(matchState == 2097152 || matchState == 4194304) {
			int row = 0;
			if(ballState[1] > (80 << 16))
				row = 1;
		
			cameraIndex = replayCameraSlots[row][replayCameraChoice];
			
			if(cameraIndex == 27)	{		
				targetX = (((float)ballState[0] / 65536f) - 48f) * 85.604164f;
				targetY = (((float)ballState[1] / 65536f) - 80f) * 75.675f;
				targetZ = ((float)ballState[2] / 65536f) * 37.4f + 30f;			
				
				// historyIndex is the slot about to be written, so stepping back two (mod 3) gives
				// the sample from two calls ago. With historyIndex 0 that is slot 1.
				int ind = historyIndex - 2;
				if(ind < 0) ind += 3;
				
				// Places the camera 15 times the ball's two-call displacement behind it, on the
				// side it came from, then 74 units higher.
				cameraSlots[27][1] = targetX + (history[ind][0] - targetX) * 15f;
				cameraSlots[27][2] = targetY + (history[ind][1] - targetY) * 15f;
				cameraSlots[27][3] = targetZ + (history[ind][2] - targetZ) * 15f;
				
				cameraSlots[27][3] += 74f;
			
				history[historyIndex][0] = targetX;
				history[historyIndex][1] = targetY;
				history[historyIndex][2] = targetZ;
				
				historyIndex++;
				if(historyIndex > 2) historyIndex = 0;	
				
				// Forces a hard cut further down, so this chase camera never eases in from the
				// previous shot.
				cameraCutPending = true;		
			} 
		}
		else if(matchState == 32 && countdown < (50 + 20)) {
			int member = (ballState[18] >> 1);
			int team = ballState[18] & 1;		
		
			// Orbit yaw in degrees, advancing 3 per call and wrapping below 360.
			orbitYaw += 3;
			if(orbitYaw >= 360) orbitYaw -= 360;
			cameraIndex = 28;

			// Member 0 means no player is set. The cursor then supplies both: the low bit is the
			// team and the rest is the member.
			if(member == 0) {
				team = cursor & 1; 
				member = cursor >> 1;
			}
			targetX = (((float)units[team][member][0] / 65536f) - 48f) * 85.604164f;
			targetY = (((float)units[team][member][1] / 65536f) - 80f) * 75.675f;
			targetZ = 3.0f * 100f;
			cameraSlots[cameraIndex][7] = 90f;
			cameraSlots[cameraIndex][8] = orbitYaw;
			cameraSlots[cameraIndex][9] = 900;
			
			// Pulls back 30 units per tick in the last 60 ticks. Countdown 50 gives 900 + 300 =
			// 1200.
			if(countdown < 60)
				cameraSlots[cameraIndex][9] = 900 + ((60 - countdown) * 30);
			
			pitchStep = 1.5f;
			yawStep = 0.5f;
		}
		else if((matchState == 1024 || matchState == 2048) && side == 0) {
			focusPoint = null;
			focusPoint = new float[3];
			focusPoint[0] = (((float)aimPoint[0] / 65536f) - 48f) * 85.604164f;
			focusPoint[1] = (((float)aimPoint[1] / 65536f) - 80f) * 75.675f;
			focusPoint[2] = 0f;		
			
			targetX = focusPoint[0];
			targetY = focusPoint[1];
			targetZ = focusPoint[2];
			
			pitchStep = 1.0f;
			yawStep = 1.0f;
			
			float cornerX;
			float cornerY;
			if(ballState[0] < (5 << 16)) {
				if(ballState[1] < (5 << 16)) {
					cameraIndex = 2;
					cornerX = -6669f;
					cornerY = -6054f;
				}
				else {
					cameraIndex = 4;
					cornerX = -6669f;
					cornerY = 6054f;
				}
			}
			else if(ballState[1] < (5 << 16)) {
				cameraIndex = 8;
				cornerX = 6669f;
				cornerY = -6054f;
			}
			else {
				cameraIndex = 6;
				cornerX = 6669f;
				cornerY = 6054f;
			}
			
			// pull the camera further out when the target is far from the corner
			float dist = (float)Math.sqrt((targetX - cornerX) * (targetX - cornerX) + (targetY - cornerY) * (targetY - cornerY));
			// Past 6156 from the corner, the camera slides along x toward the pitch by 5/3 of the
			// excess. A distance of 6456 moves it 500.
			if(!(dist < 6156f)) {
				if(ballState[0] < (5 << 16))
					cornerX += ((dist - 6156f) / 3f) * 5f;
				else
					cornerX -= ((dist - 6156f) / 3f) * 5f;
			}
			cameraSlots[cameraIndex][1] = cornerX;
		}
		else if((matchState == 65536 || matchState == 134217728 || matchState == 268435456) && side == 0) {
			focusPoint = null;
			focusPoint = new float[3];
			focusPoint[0] = (((float)aimPoint[0] / 65536f) - 48f) * 85.604164f;
			focusPoint[1] = (((float)aimPoint[1] / 65536f) - 80f) * 75.675f;
			focusPoint[2] = 0f;		
			
			targetX = focusPoint[0];
			targetY = focusPoint[1];
			targetZ = focusPoint[2];
			
			pitchStep = 1.0f;
			yawStep = 1.0f;
			
			cameraIndex = 11;
			int[] endpoint = new int[2];
			
			if(ballState[1] > (80 << 16))
				computeEndpoint((48 << 16), (160 << 16), ballState[0], ballState[1], (20 << 16), endpoint);
			else
				computeEndpoint((48 << 16), 0, ballState[0], ballState[1], (20 << 16), endpoint);
	
			cameraSlots[11][1] = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
			cameraSlots[11][2] = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
			cameraSlots[11][3] = 750.0f;		
		}
		else if(gameMode == 3) {
			if(ballState[1] > (80 << 16)) {
				targetX = 0f;
				targetY = 6054f;
				targetZ = 450f;
				cameraIndex = 13;
			}
			else {
				targetX = 0f;
				targetY = -6054f;
				targetZ = 450f;
				cameraIndex = 12;
			}
			pitchStep = 1.0f;
			yawStep = 1.0f;
			
			// Player index 0..21: side picks the block of 11.
			focusIndex = setPieceTaker[13] + side * 11;
		}
		else if((matchState == 8192 || matchState == 262144 || matchState == 524288) && side == 0) {
			targetX = (((float)shortKickReceiver[0] / 65536f) - 48f) * 85.604164f;
			targetY = (((float)shortKickReceiver[1] / 65536f) - 80f) * 75.675f;
			targetZ = 0f;
			int[] endpoint = new int[2];
			
			if(ballState[1] > (80 << 16))
				cameraIndex = 16;
			else
				cameraIndex = 15;
			
			computeEndpoint(shortKickReceiver[0], shortKickReceiver[1], ballState[0], ballState[1], (20 << 16), endpoint);
			cameraSlots[cameraIndex][1] = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
			cameraSlots[cameraIndex][2] = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
			cameraSlots[cameraIndex][3] = 500.0f;
			pitchStep = 1.0f;
			yawStep = 1.0f;
		}
		else if(matchState == 256 && side == 0 && setPieceTaker != null) {
			focusIndex = setPieceTaker[13] + side * 11;
			
			if(setPieceTaker[25] == 11) {
				if(ballState[0] > (48 << 16))
					angleIndex = 192;
				else
					angleIndex = 64;
			}
			
			// Integer arithmetic before the float store. angleIndex 64 gives 90 and 192 gives 270,
			// so the stored yaw is 270 or 90.
			float yaw = angleIndex * 360 / 256;
			targetZ = 500f;
			
			cameraSlots[17][8] = 360 - yaw;
			
			if(cameraSlots[17][8] > 359)
				cameraSlots[17][8] -= 360;
			else if(cameraSlots[17][8] < 0)
				cameraSlots[17][8] += 360;
			
			cameraIndex = 17;
			
			cameraSlots[17][1] = (((float)ballState[0] / 65536f) - 48f) * 85.604164f;
			if(ballState[0] > (48 << 16))
				cameraSlots[17][1] += 550f;
			else
				cameraSlots[17][1] -= 550f;
			
			cameraSlots[17][2] = (((float)ballState[1] / 65536f) - 80f) * 75.675f;
			cameraSlots[17][3] = 500f;					
			
			pitchStep = 1.0f;
			yawStep = 2.0f;
		}
		else if(matchMinute == 0 && (matchState == 8 || matchState == 16)) {
			
			cameraIndex = 10;
			
			tourAnimationTime += 49152;
			// 49152 is 0.75 in 16.16. The counter wraps once it reaches tourAnimationFrames.length + 15
			// whole steps.
			if(tourAnimationTime >= (tourAnimationFrames.length + 15) << 16) tourAnimationTime = 0;
			
			targetX = 
				(((float)units[tourPlayer / 11][tourPlayer % 11][0] / 65536f) - 48f) * 85.604164f;
			targetY = 
				(((float)units[tourPlayer / 11][tourPlayer % 11][1] / 65536f) - 80f) * 75.675f;
			targetZ = 2.5f * 100f;
			
			cameraSlots[10][7] = tourCameraPitch;
			cameraSlots[10][8] = tourCameraYaw;
			
			cameraSlots[10][9] = 900f * 1f;		
			
			pitchStep = 0.1f;
			yawStep = 1.0f;
			
			if(cutOnNextTourShot == true) {
				cameraCutPending = true;
				cutOnNextTourShot = false;
			}
			
			if(teamIntroShot == true) {
				cameraIndex = 18;
				cameraCutPending = true;	
				
				cutOnNextTourShot = true;
			}
			else {
				// turn toward the target from the previous camera position
				if(cameraSettled == false) {
					int dx;
					int dy;
					dx = (int)cameraPrev[0] - (int)targetX;	
					dy = (int)cameraPrev[1] - (int)targetY;
					
					cameraSlots[10][8] = (float)lookupAngle(dx, -dy);	
					cameraSlots[10][8] = (cameraSlots[10][8] * 360f) / 1024f;
					
					yawStep = 6.0f;
				}				
				cameraSettled = false;
				settleCheckPending = true;
				thresholds[0] = 300;
				thresholds[1] = 300;
			}	
			tourShotTimer++;
			if(tourShotTimer > 120 || (teamIntroShot == true && tourShotTimer > 0)) {
				tourShotTimer = 0;
				int counter = 0;
				int i;			
				
				// Finds whether any of the first 11 entries is still unflagged. Setting i to 99
				// ends the scan at the first one.
				for(i = 0; i < 11; i++) {
					if(touredPlayers[i] == false) {
						if(i < 11) {
							counter = 1;
							i = 99;
						}
						else 
							touredPlayers[i] = true;
					}
				}
				// All 11 were shown. Flagging 10 and the second team's 11..21 keeps them out of
				// the random pick that follows the reset.
				if(counter == 0) { // everyone done
					
					tourPlayer = 10;
					
					for(i = 0; i < 22 /* both teams */; i++) {
						touredPlayers[i] = false;
					}
					for(i = 11; i < 22; i++) {
						touredPlayers[i] = true;
					}
					touredPlayers[10] = true;
				}
				else {
					int newSelection = 0;
					counter = 0;
					// This terminates only because the scan above proved at least one of 0..10 is
					// unflagged.
					while(counter == 0) {
						newSelection = randomInRange(0, 10, 11);
						if(touredPlayers[newSelection] == false) {
							counter = 1;
							tourPlayer = newSelection;
							touredPlayers[newSelection] = true;
							
							if(randomInRange(0, 100, 101) <= 40)
								tourAnimationActive = true;
							else	
								tourAnimationActive = false;
						}						
					}					
				}
			
				// The parity of the draw decides the sign, so the pitch lands on either side of 90
				// by the drawn amount.
				int randRange = randomInRange(0, 16, 16);
				if((randRange & 1) == 0)
					tourCameraPitch = 90 - randRange;
				else
					tourCameraPitch = 90 + randRange;
				
				// Heading 0..255 to degrees, taken from behind the player and wrapped into 0..359.
				// Heading 64 gives 180 - 90 = 90.
				tourCameraYaw = units[tourPlayer / 11][tourPlayer % 11][17];
				tourCameraYaw = 180 - ((tourCameraYaw * 360) / 256);
				if(tourCameraYaw < 0) tourCameraYaw += 360;
				else if(tourCameraYaw >= 360) tourCameraYaw -= 360;
				if(teamIntroShot == true)
					tourPlayer = 5;
				
				teamIntroShot = false;
			}
		}
		else if(matchState != 8 && matchState != 16) {
			if(cameraIndex == 9) {
				targetX = fixedPos[0];
				targetY = fixedPos[1];
				targetZ = 20.0f;
				
				cameraSlots[9][8] = fixedAngle;
				
				pitchStep = 1.0f;
				yawStep = 1.0f;
			}
			else {
				// Leaving any of these states cuts straight to the new shot instead of easing out
				// of it.
				if(previousFlags != matchState) {
					switch(previousFlags) {
					case 8:
					case 16:
					case 128:
					case 256:
					case 2048:
					case 8192:
					case 32768:
					case 65536:
					case 262144:
					case 524288:
					case 2097152:
					case 268435456:
						cameraCutPending = true;
					break;
					}
				}			
				
				cameraIndex = 0;
				pitchStep = 1.5f;
				yawStep = 1.5f;
			}
		}
		else {
			targetX = 0f;
			targetY = 0f;
			targetZ = 0f;
			cameraIndex = 0;
			pitchStep = 1.5f;
			yawStep = 1.5f;
			cameraCutPending = true;
		}
		
		if(cameraView == 2 && matchState == 64 && side == 0 && ballCarrier != null) {
			yawStep = 4.0f;
			// Same heading conversion, then snapped to the nearest 45 degrees so the view only
			// takes eight fixed yaws.
			cameraSlots[0][8] = ballCarrier[17];
			cameraSlots[0][8] /= 256f;
			cameraSlots[0][8] *= 360f;
			cameraSlots[0][8] = 360f - cameraSlots[0][8];
			if(cameraSlots[0][8] < 0f)
				cameraSlots[0][8] += 360f;
			else if(cameraSlots[0][8] >= 360f)
				cameraSlots[0][8] -= 360f;
			
			// snap to the nearest 45 degrees
			if(cameraSlots[0][8] <= 22.5f)
				cameraSlots[0][8] = 0f;
			else if(cameraSlots[0][8] <= 67.5f)
				cameraSlots[0][8] = 45f;
			else if(cameraSlots[0][8] <= 112.5f)
				cameraSlots[0][8] = 90f;
			else if(cameraSlots[0][8] <= 157.5f)
				cameraSlots[0][8] = 135f;
			else if(cameraSlots[0][8] <= 202.5f)
				cameraSlots[0][8] = 180f;
			else if(cameraSlots[0][8] <= 247.5f)
				cameraSlots[0][8] = 225f;
			else if(cameraSlots[0][8] <= 292.5f)
				cameraSlots[0][8] = 270f;
			else if(cameraSlots[0][8] <= 337.5f)
				cameraSlots[0][8] = 315f;
			else
				cameraSlots[0][8] = 0f;
			
			cameraSlots[0][7] = 75f;
		}
		else if(cameraView == 3)
			cameraSlots[0][7] = 15f;
		else
			cameraSlots[0][7] = 50f;
		
		if(gameMode == 5) {
			cameraSlots[0][7] = 15f;
			cameraSlots[0][8] = 0f;
			cameraSlots[0][9] = cameraDistances[3][1];
		}
			
		// When moving from a follow slot (type 0) to a fixed-position slot (type 2), easing has to
		// start from where the view really is.
		if(cameraIndex != previousCameraIndex
			&& ((int)cameraSlots[previousCameraIndex][0]) == 0
			&& ((int)cameraSlots[cameraIndex][0]) == 2) 
		{
			float[] cameraPosition =
				getCameraPosition();
			cameraPrev[0] = cameraPosition[0];
			cameraPrev[1] = cameraPosition[1];
			cameraPrev[2] = cameraPosition[2];
		}
		previousCameraIndex = cameraIndex;
		
		if(matchState == 64) {
			teamIntroShot = false;
		}
	
		if(cameraIndex == 0 && matchState == 64) { 
			int[] endpoint = new int[2];
			
			if(ballCarrier != null) {
				if(side == 0) {
					computeEndpoint(ballCarrier[0], ballCarrier[1], 
							ballState[0], ballState[1], (10 << 16), endpoint);
					
					targetX = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
					targetY = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
					ballOver = true;
				}
				else {
					if(teamState[0][6] == 0) {
						if(side == 0) targetY += laneOffset[0];
						else targetY -= laneOffset[0];
					}
					else {
						if(side == 0) targetY -= laneOffset[0];
						else targetY += laneOffset[0];
					}
				}
			}
			else {
				targetX = (((float)ballState[0] / 65536f) - 48f) * 85.604164f;
				targetY = (((float)ballState[1] / 65536f) - 80f) * 75.675f;
				targetZ = 0f;
			}
		}		

		// Slot type 0 follows the target with the slot's own pitch, yaw and distance. Types 1 and
		// 2 derive them from computeVector, and type 2 then sits at the slot's stored point. A
		// type outside 0..2 leaves easingDivisor at its last value.
		switch((int)cameraSlots[cameraIndex][0]) {
			case 0:
				cameraPos[0] = targetX;
				cameraPos[1] = targetY;
				cameraPos[2] = targetZ;
				cameraPitch = cameraSlots[cameraIndex][7];
				cameraYaw = cameraSlots[cameraIndex][8];
				cameraDistance = cameraSlots[cameraIndex][9];				
				easingDivisor = 5.0f;
				
				break;
				
			case 1:
				cameraPos[0] = cameraSlots[cameraIndex][4];
				cameraPos[1] = cameraSlots[cameraIndex][5];
				cameraPos[2] = cameraSlots[cameraIndex][6];	
				vec = 
					computeAngles((int)cameraSlots[cameraIndex][1], (int)cameraSlots[cameraIndex][2], (int)cameraSlots[cameraIndex][3], 
							(int)cameraPos[0], (int)cameraPos[1], (int)cameraPos[2]);

				cameraPitch = vec[0];
				cameraYaw = vec[1];
				cameraDistance = vec[2];					
				easingDivisor = 5.0f;
				
				break;
				
			case 2:
				cameraPos[0] = targetX;
				cameraPos[1] = targetY;
				cameraPos[2] = targetZ;
				
				vec = computeAngles( (int)cameraSlots[cameraIndex][1], (int)cameraSlots[cameraIndex][2], (int)cameraSlots[cameraIndex][3],
						(int)cameraPos[0], (int)cameraPos[1], (int)cameraPos[2] );
				
				cameraPitch = vec[0];
				cameraYaw = vec[1];
				cameraDistance = vec[2];
				
				cameraPos[0] = cameraSlots[cameraIndex][1];
				cameraPos[1] = cameraSlots[cameraIndex][2];
				cameraPos[2] = cameraSlots[cameraIndex][3];
				
				easingDivisor = 25.0f;			
				
				break;			
		}
		
		if(cameraIndex == 27)
			cameraPitch = 90f;
		
		if(cameraIndex == 0 && cameraView != 2) {
			if(phase != 2 && phase != 4) {
				if(cameraPos[0] > clampBounds[cameraView][2]) cameraPos[0] = clampBounds[cameraView][2];
				else if(cameraPos[0] < clampBounds[cameraView][0]) cameraPos[0] = clampBounds[cameraView][0];
				
				if(cameraPos[1] > clampBounds[cameraView][3]) cameraPos[1] = clampBounds[cameraView][3];
				else if(cameraPos[1] < clampBounds[cameraView][1]) cameraPos[1] = clampBounds[cameraView][1];
			}
			else {
				// Mirrored phases negate and swap the x bounds.
				if(cameraPos[0] < -clampBounds[cameraView][2]) cameraPos[0] = -clampBounds[cameraView][2];
				else if(cameraPos[0] > -clampBounds[cameraView][0]) cameraPos[0] = -clampBounds[cameraView][0];
				
				if(cameraPos[1] > clampBounds[cameraView][3]) cameraPos[1] = clampBounds[cameraView][3];
				else if(cameraPos[1] < clampBounds[cameraView][1]) cameraPos[1] = clampBounds[cameraView][1];
			}
		}
		
		// vec is reused as projectPoint's output. ±4965.0415 is x = ±58 in pitch units. The climb
		// offset grows while vec[1] is positive and shrinks below -5, and pitch never drops under
		// minCameraPitch.
		if(groundSnap == true && cameraIndex == 0 && (cameraYaw == 90f || cameraYaw == 270f)) {
			if(cameraYaw == 90f) {
				projectPoint(-4965.0415f,
					0f,
					0f,
					vec);
			}
			else {
				projectPoint(4965.0415f,
						0f,
						0f,
						vec);
			}
			
			if(vec[1] > 0f) {
				climbOffset += climbStep;
				if((cameraPitch - climbOffset) < minCameraPitch)
					climbOffset = cameraPitch - minCameraPitch;
			}
			else if(vec[1] < -5f) {
				climbOffset -= climbStep;
				if(climbOffset < 0f)
					climbOffset = 0f;
			}
			
			cameraPitch -= climbOffset;
			if(cameraPitch < minCameraPitch) cameraPitch = minCameraPitch;
		}
		
		// These overrides run in order, so the last matching one sets the easing divisor.
		if(cameraIndex == 10) {
			if(teamIntroShot == true)
				easingDivisor = 150.0f;
			else
				easingDivisor = 15f;
		}

		if(ballOver == true) {
			easingDivisor = 8.0f;
		}
		if(matchState == 2097152 || matchState == 4194304) {
			cameraCutPending = true;
		}
		
		if((ballState[10] & 0x40) != 0) {
			easingDivisor = 3f;
		}
		
		// Copying the targets into the "previous" values makes every easing difference below zero,
		// which turns this call into an instant cut. It must stay before the easing.
		if(cameraCutPending == true) {
			for(int i = 0; i < 3; i++) 
				cameraPrev[i] = cameraPos[i];
			
			previousPitch = cameraPitch;
			angleOld = cameraYaw;
			previousDistance = cameraDistance;
			
			cameraCutPending = false;
		}		
		
		// If the retarget moved the camera less than the thresholds on both axes, cameraSettled skips
		// the yaw recalculation on the next call. A cut this call gives a distance of 0, so it
		// always sets cameraSettled.
		if(settleCheckPending == true) {
			float[] dist;
			(dist = new float[2])[0] = cameraPos[0] - cameraPrev[0];
			dist[1] = cameraPos[1] - cameraPrev[1];
			
			if(dist[0] < 0) dist[0] = -dist[0];
			if(dist[1] < 0) dist[1] = -dist[1];
			
			if(dist[0] < thresholds[0] && dist[1] < thresholds[1])
				cameraSettled = true;
			settleCheckPending = false;
		}	

		// ease position and height toward their targets
		if(cameraPos[0] != cameraPrev[0]) {
			// easingDivisor is a divisor: each call covers 1/easingDivisor of the gap. With previous 0, target
			// 100 and easingDivisor 5, the result is 20. Every value assigned here is nonzero.
			cameraPos[0] = cameraPrev[0] + ((cameraPos[0] - cameraPrev[0]) / easingDivisor);
		}
		if(cameraPos[1] != cameraPrev[1]) {
			cameraPos[1] = cameraPrev[1] + ((cameraPos[1] - cameraPrev[1]) / easingDivisor);
		}
		if(cameraPos[2] != cameraPrev[2]) {
			cameraPos[2] = cameraPrev[2] + ((cameraPos[2] - cameraPrev[2]) / easingDivisor);
		}
		if(previousDistance != cameraDistance) {
			cameraDistance = previousDistance + ((cameraDistance - previousDistance) / easingDivisor);
		}
	
		if(angleOld != cameraYaw) {
			float step;
			float diff;
			diff = cameraYaw - angleOld;

			int forward = 0;
			// Picks the shorter way round. From 350 to 10 the raw difference is -340, whose size
			// exceeds 180, so it steps forward and wraps past 360.
			if (diff < 0F) {
				diff = -diff;
				if (diff > 180F)
					forward = 1;
			}
			else if (diff < 180F)
				forward = 1;
			
			// yawStep doubles as the yaw step in degrees per call, and pitchStep as the
			// pitch step below.
			step = yawStep;
			// Within one step the target is kept as is, which lets the angle settle exactly.
			if(diff <= step);
			else {
				// turn twice as fast while far from the target
				if(diff > (step * 2)) {
					step *= 2;
				}			
				
				if(forward == 1)
					cameraYaw = angleOld + step;
				else
					cameraYaw = angleOld - step;				
					
				if(cameraYaw >= 360)
					cameraYaw -= 360;
				else if(cameraYaw < 0)
					cameraYaw += 360;
			}
		}
		
		if(previousPitch != cameraPitch) {
			float step;
			float diff;
			diff = cameraPitch - previousPitch;

			int forward = 0;
			if (diff < 0F) {
				diff = -diff;
				if (diff > 180F)
					forward = 1;
			}
			else if (diff < 180F)
				forward = 1;
			
			step = pitchStep;
			if(diff <= step);
			else {
				// turn twice as fast while far from the target
				if(diff > (step * 2)) {
					step *= 2;
				}			
				
				if(forward == 1)
					cameraPitch = previousPitch + step;
				else
					cameraPitch = previousPitch - step;				
					
				// Pitch wraps at > 359 where yaw uses >= 360, so exactly 359.x stays unwrapped
				// here.
				if(cameraPitch > 359)
					cameraPitch -= 360;
				else if(cameraPitch < 0)
					cameraPitch += 360;
			}
		}	
		
		// Becomes the starting point for next call's easing.
		for(int i = 0; i < 3; i++) 
			cameraPrev[i] = cameraPos[i];
		
		previousDistance = cameraDistance;
		angleOld = cameraYaw;
		previousPitch = cameraPitch;
		
		previousFlags = matchState;
		
		// pick one of eight view directions from the yaw
		if(cameraYaw <= 22f)
			viewSector = 0;
		else if(cameraYaw <= 67f)
			viewSector = 7;
		else if(cameraYaw <= 112f)
			viewSector = 6;
		else if(cameraYaw <= 157f)
			viewSector = 5;
		else if(cameraYaw <= 202f)
			viewSector = 4;
		else if(cameraYaw <= 247f)
			viewSector = 3;
		else if(cameraYaw <= 292f)
			viewSector = 2;
		else if(cameraYaw <= 337f)
			viewSector = 1;
		else
			viewSector = 0;
		// The sector index runs opposite to yaw: 45 degrees gives 7 and 315 gives 1. Each
		// neighborTable row must hold at least 16 entries, and both direction tables must have
		// room for 16.
		System.arraycopy( directionTable[viewSector], 0, dirTableFwd, 0, 16 );
		System.arraycopy( directionTable[viewSector], 0, dirTableRev, 0, 16 );
	}
  // Returns {pitch in degrees, heading in degrees, distance} from the first point to the second.
  private static float[] computeAngles(float fromX, float fromY, float fromZ, float toX, float toY, float toZ)
  {
    float[] angles = new float[3];
    int[] delta = new int[2];
    // Casting to int drops fractions, so offsets under one unit count as zero.
    delta[0] = (int)(toX - fromX);
    delta[1] = (int)(toY - fromY);
    angles[1] = lookupAngle(delta[0], delta[1]);
    // Converts 1024ths of a turn to degrees: 256 becomes 90.
    angles[1] = angles[1] * 360.0F / 1024.0F;
    float elevation = 0.0F;
    float horizontal = (float)Math.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY));
    delta[0] = (int)horizontal;
    // Pitch uses the first z minus the second, the reverse of the x and y order above.
    delta[1] = (int)(fromZ - toZ);
    angles[0] = lookupAngle(delta[0], delta[1]);
    angles[0] = angles[0] * 360.0F / 1024.0F;
    angles[2] = (fromZ - toZ) * (fromZ - toZ) + horizontal * horizontal;
    angles[2] = (float)Math.sqrt(angles[2]);
    // The heading is mirrored. A raw 0 becomes 360, and the modulo maps it back to 0.
    angles[1] = 360.0F - angles[1];
    if (angles[1] < 0.0F) {
      angles[1] += 360.0F;
    }
    angles[1] %= 360.0F;
    return angles;
  }
  private static float[] getCameraPosition()
  {
    float[] position = new float[3];
    // Transforming the origin yields elements 3, 7 and 11 of cameraWorldMatrix, its translation part.
    float[] originPoint = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
    transformVector(originPoint, cameraWorldMatrix, originPoint, false);
    position[0] = originPoint[0];
    position[1] = originPoint[1];
    position[2] = originPoint[2];
    return position;
  }
  private static void initDirectionTable()
  {
    directionTable = null;
    directionTable = new int[8][16];
    // Only columns 1, 2, 4, 5, 6, 8, 9 and 10, combinations of bits 1, 2, 4 and 8, are filled;
    // every other column stays 0. & 7 wraps the direction, e.g. row 7, column 10 gives (7 + 3) & 7
    // = 2.
    for (int i = 0; i < 8; i++)
    {
      directionTable[i][4] = (i + 0) & 7;
      directionTable[i][6] = (i + 1) & 7;
      directionTable[i][2] = (i + 2) & 7;
      directionTable[i][10] = (i + 3) & 7;
      directionTable[i][8] = (i + 4) & 7;
      directionTable[i][9] = (i + 5) & 7;
      directionTable[i][1] = (i + 6) & 7;
      directionTable[i][5] = (i + 7) & 7;
    }
  }
  // Draws random values until one falls within [min, max].
  private static int randomInRange(int min, int max, int modulus)
  {
    int i = 0;
    int j = 0;
    while (j == 0)
    {
      // nextInt() % modulus keeps the sign of nextInt(), so draws fall in (-modulus,
      // modulus). The range [min, max] must overlap that interval or the loop never
      // ends.
      if ((i = random.nextInt() % modulus) >= min && i <= max) {
        j = 1;
      }
    }
    return i;
  }
  private static void drawBackground(Graphics g) {
    // Maps the heading onto the 768-pixel strip, and the upper 16 bits of backgroundDrift add a drift
    // in degrees. Example: angle 90 with no drift gives 768 * 270 / 360 = 576, so tile 9 starts at
    // screen x 120.
    int num = backgroundSequence.length * 64 * (360 - ((int)cameraYaw + (backgroundDrift >> 16)) % 360) / 360;

    int x = 0;
    float f = 4.5F;
    int y = 0;
    int n = 0;
    // Adds half a degree per frame in 16.16. 23592960 is 360 << 16, so the drift wraps at a full
    // turn. The new value only affects the next frame, since num was already computed above.
    backgroundDrift += 32768;
    backgroundDrift %= 23592960;
    // Each degree of pitch away from 90 moves the strip 4.5 pixels. The second copy is drawn 123
    // pixels above when this value is positive, otherwise 123 pixels below.
    int contPitch = (int)((cameraPitch - 90.0F) * f);
    contPitch += 50;
    int conth;
    if (contPitch > 0) {
      conth = contPitch - 123;
    }else{
      conth = contPitch +123;
    }
    int initOffset = num / 64;
    // 120 is the screen centre. Whole tiles are stepped back until the first starts at or left of
    // x = 0, then tiles are drawn rightwards until x = 240. Continuing the example: tiles 7, 8, 9
    // and 10 land at -8, 56, 120 and 184.
    int startOffset = 120 - num % 64;
    while (startOffset > 0) {
      initOffset--;
      startOffset -= 64;
    }
    if (initOffset < 0) {
      initOffset += backgroundSequence.length;
    }
    while (startOffset < 240) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(backgroundImages[backgroundSequence[initOffset]], startOffset, contPitch, 20);
      g.drawImage(backgroundImages[backgroundSequence[initOffset]], startOffset, conth, 20);
      startOffset += 64;
      initOffset++;
      if (initOffset >= backgroundSequence.length) {
        initOffset = 0;
      }
    }
  }
  private static void loadBackgrounds(int paletteIndex) {
    try
    {
      // Old images are dropped and collected before decoding, so they can be reclaimed first. Both
      // images use the first palette. Any exception leaves the remaining slots null.
      backgroundImages[0] = null;
      backgroundImages[1] = null;
      System.gc();
      byte[] pngBackground1 = ResourceLoader.loadResource("/background01.png", 1835);
      byte[] pngPal1 = ResourceLoader.loadResource("/background01pal.bin", 268);
      backgroundImages[0] = ResourceLoader.loadPalettedImage(pngBackground1, pngPal1, 1835, paletteIndex);
      System.gc();
      byte[] pngBackground2 = ResourceLoader.loadResource("/background02.png", 1897);
      backgroundImages[1] = ResourceLoader.loadPalettedImage(pngBackground2, pngPal1, 1897, paletteIndex);
    }
    catch (Exception e)
    {
    }
  }
  private static void initTrigTables() {
    backgroundImages = null;
    backgroundImages = new Image[2];
    backgroundSequence = null;
    // Twelve 64-pixel tiles form a 768-pixel strip that drawBackground wraps around.
    backgroundSequence = new int[] { 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 };

    // 2048 entries are eight 256-entry blocks. The last 8 hold the diagonal values that
    // lookupAngle reads at 2048 + (i >> 8).
    angleLookup = new short[2056];
    short[] encodedTable = ResourceLoader.loadShorts("/accatantab.bin", 80);
    // Shorts 32..39 are the diagonal values. Shorts 0..15 are start and step pairs for the eight
    // blocks.
    System.arraycopy(encodedTable, 32, angleLookup, 2048, 8);
    int i = 0; int j = 0;
    while (i < 16)
    {
      decodeAngleTable(encodedTable, encodedTable[i], j, encodedTable[(i + 1)]);
      i += 2;
      j += 256;
    }
  }
  private static void releaseBackgrounds() {
    try {
      if (backgroundImages != null) {
        backgroundImages[0] = null;
        backgroundImages[1] = null;
        System.gc();
        backgroundImages = null;
      }
    } catch (Exception e) {

    }
    System.gc();
  }
  // Expands one 256-entry block of the angle table from a start value, a step and a bit mask of increments.
  private static void decodeAngleTable(short[] encodedTable, int startValue, int blockOffset, int stepSize) {
    // The running value wraps to 10 bits, so entries stay in 0..1023. Increment bits are read most
    // significant first, 16 per short, from shorts 16..31. Every block reads the same 256 bits, so
    // blocks differ only by their start and step.
    int j = startValue;
    int k = 16;
    int i1 = 15;
    for (int i = 0; i < 256; i++)
    {
      angleLookup[(blockOffset + i)] = ((short)(j & 0x3FF));
      if ((encodedTable[k] & 1 << i1) != 0) {
        j += stepSize;
      }
      i1--;
      if (i1 < 0)
      {
        i1 = 15;
        k++;
      }
    }
  }
  // Table-based arctangent; the result is in 1024ths of a full turn.
  private static int lookupAngle(int dx, int dy)
  {
    // Folds the vector into one octant. Bit 1024 marks negative x, 512 marks negative y, and 256
    // marks |y| < |x|, in which case the two are swapped. The index is those bits plus (smaller <<
    // 8) / larger, which stays in 0..255, so every index is below 2048. Example: (10, 5) gives 256
    // + 128 = 384.
    int i = 0;
    if (dx < 0){
      i = 1024;
      dx = -dx;
    }
    if (dy < 0)
    {
      i |= 512;
      dy = -dy;
    }
    // Equal magnitudes, including (0, 0), read one of the diagonal entries at 2048..2055. Here i
    // >> 8 is 0..6 because bit 256 is never set on this path.
    if (dx == dy)
    {
      dx = angleLookup[(2048 + (i >> 8))];
    }
    else
    {
      if (dy < dx)
      {
        i |= 256;
        int j = dx;
        dx = dy;
        dy = j;
      }
      if (dy == 0) {
        dx = angleLookup[i];
      } else {
        dx = angleLookup[(i + (dx << 8) / dy)];
      }
    }
    return dx;
  }
  private static void projectPoint(float worldX, float worldY, float worldZ, float[] screenPoint)
  {
    float[] viewPoint = new float[] { worldX, worldY, worldZ, 1.0F };
    transformVector(viewPoint, inverseMatrix, viewPoint, false);
    // Perspective divide by view-space depth, centred on (120, 160) of a 240 x 320 screen. This is
    // float division, so zero depth gives infinity or NaN rather than an exception.
    screenPoint[0] = viewPoint[0] * focalLength / viewPoint[2] + 120.0F;
    screenPoint[1] = viewPoint[1] * focalDistance / viewPoint[2] + 160.0F;
  }
  private static void makeRotationMatrix(float angleDegrees, float axisX, float axisY, float axisZ, float[] matrix, float[] output)
  {
    float[] rotationMatrix = new float[16];

    // Axis-angle rotation. The angle is in degrees (0.01745328 is pi / 180), and the axis
    // (axisX, axisY, axisZ) needs unit length. r holds 1 - cos, c holds sin and s holds cos. The result
    // is input * rotation, written to output.
    float r = 1.0F - (float)Math.cos(0.01745328F * angleDegrees);
    float c = (float)Math.sin(0.01745328F * angleDegrees);
    float s = (float)Math.cos(0.01745328F * angleDegrees);

    rotationMatrix[0] = (r * (axisX * axisX) + s);
    rotationMatrix[1] = (r * (axisX * axisY) - c * axisZ);
    rotationMatrix[2] = (r * (axisX * axisZ) + c * axisY);
    rotationMatrix[3] = 0.0F;

    rotationMatrix[4] = (r * (axisX * axisY) + c * axisZ);
    rotationMatrix[5] = (r * (axisY * axisY) + s);
    rotationMatrix[6] = (r * (axisY * axisZ) - c * axisX);
    rotationMatrix[7] = 0.0F;

    rotationMatrix[8] = (r * (axisX * axisZ) - c * axisY);
    rotationMatrix[9] = (r * (axisY * axisZ) + c * axisX);
    rotationMatrix[10] = (r * (axisZ * axisZ) + s);
    rotationMatrix[11] = 0.0F;

    rotationMatrix[12] = 0.0F;
    rotationMatrix[13] = 0.0F;
    rotationMatrix[14] = 0.0F;
    rotationMatrix[15] = 1.0F;

    multiplyMatrices(matrix, rotationMatrix, output);
  }
  private static void makeTranslationMatrix(float offsetX, float offsetY, float offsetZ, float[] matrix, float[] output)
  {
    float[] translationMatrix = new float[16];

    // Translation sits in elements 3, 7 and 11, matching M * v in transformVector. The result is
    // input * translation.
    translationMatrix[0] = 1.0F;
    translationMatrix[1] = 0.0F;
    translationMatrix[2] = 0.0F;
    translationMatrix[3] = offsetX;

    translationMatrix[4] = 0.0F;
    translationMatrix[5] = 1.0F;
    translationMatrix[6] = 0.0F;
    translationMatrix[7] = offsetY;

    translationMatrix[8] = 0.0F;
    translationMatrix[9] = 0.0F;
    translationMatrix[10] = 1.0F;
    translationMatrix[11] = offsetZ;

    translationMatrix[12] = 0.0F;
    translationMatrix[13] = 0.0F;
    translationMatrix[14] = 0.0F;
    translationMatrix[15] = 1.0F;

    multiplyMatrices(matrix, translationMatrix, output);
  }
  private static void multiplyMatrices(float[] left, float[] right, float[] destination)
  {
    // The result is built in a temporary, so the output may be either input. Matrices are
    // row-major.
    float[] product = new float[16];

    product[0] = (left[0] * right[0] + left[1] * right[4] + left[2] * right[8] + left[3] * right[12]);
    product[1] = (left[0] * right[1] + left[1] * right[5] + left[2] * right[9] + left[3] * right[13]);
    product[2] = (left[0] * right[2] + left[1] * right[6] + left[2] * right[10] + left[3] * right[14]);
    product[3] = (left[0] * right[3] + left[1] * right[7] + left[2] * right[11] + left[3] * right[15]);

    product[4] = (left[4] * right[0] + left[5] * right[4] + left[6] * right[8] + left[7] * right[12]);
    product[5] = (left[4] * right[1] + left[5] * right[5] + left[6] * right[9] + left[7] * right[13]);
    product[6] = (left[4] * right[2] + left[5] * right[6] + left[6] * right[10] + left[7] * right[14]);
    product[7] = (left[4] * right[3] + left[5] * right[7] + left[6] * right[11] + left[7] * right[15]);

    product[8] = (left[8] * right[0] + left[9] * right[4] + left[10] * right[8] + left[11] * right[12]);
    product[9] = (left[8] * right[1] + left[9] * right[5] + left[10] * right[9] + left[11] * right[13]);
    product[10] = (left[8] * right[2] + left[9] * right[6] + left[10] * right[10] + left[11] * right[14]);
    product[11] = (left[8] * right[3] + left[9] * right[7] + left[10] * right[11] + left[11] * right[15]);

    product[12] = (left[12] * right[0] + left[13] * right[4] + left[14] * right[8] + left[15] * right[12]);
    product[13] = (left[12] * right[1] + left[13] * right[5] + left[14] * right[9] + left[15] * right[13]);
    product[14] = (left[12] * right[2] + left[13] * right[6] + left[14] * right[10] + left[15] * right[14]);
    product[15] = (left[12] * right[3] + left[13] * right[7] + left[14] * right[11] + left[15] * right[15]);

    for (int i = 0; i < 16; i++)
    {
      destination[i] = product[i];
    }
  }
  private static void setIdentity(float[] matrix)
  {
    matrix[0] = 1.0F;
    matrix[1] = 0.0F;
    matrix[2] = 0.0F;
    matrix[3] = 0.0F;

    matrix[4] = 0.0F;
    matrix[5] = 1.0F;
    matrix[6] = 0.0F;
    matrix[7] = 0.0F;

    matrix[8] = 0.0F;
    matrix[9] = 0.0F;
    matrix[10] = 1.0F;
    matrix[11] = 0.0F;

    matrix[12] = 0.0F;
    matrix[13] = 0.0F;
    matrix[14] = 0.0F;
    matrix[15] = 1.0F;
  }
  private static void transformVector(float[] inputVector, float[] matrix, float[] outputVector, boolean asRow)
  {
    // With the flag set, the vector is treated as a row (v * M). Otherwise it is treated as a
    // column (M * v), which applies a translation stored in elements 3, 7 and 11. Results go to a
    // temporary first, so the output may be the input array, as projectPoint and getCameraPosition
    // pass it.
    double[] product = new double[4];
    if (asRow)
    {
      product[0] = (inputVector[0] * matrix[0] + inputVector[1] * matrix[4] + inputVector[2] * matrix[8] + inputVector[3] * matrix[12]);
      product[1] = (inputVector[0] * matrix[1] + inputVector[1] * matrix[5] + inputVector[2] * matrix[9] + inputVector[3] * matrix[13]);
      product[2] = (inputVector[0] * matrix[2] + inputVector[1] * matrix[6] + inputVector[2] * matrix[10] + inputVector[3] * matrix[14]);
      product[3] = (inputVector[0] * matrix[3] + inputVector[1] * matrix[7] + inputVector[2] * matrix[11] + inputVector[3] * matrix[15]);
    }
    else
    {
      product[0] = (inputVector[0] * matrix[0] + inputVector[1] * matrix[1] + inputVector[2] * matrix[2] + inputVector[3] * matrix[3]);
      product[1] = (inputVector[0] * matrix[4] + inputVector[1] * matrix[5] + inputVector[2] * matrix[6] + inputVector[3] * matrix[7]);
      product[2] = (inputVector[0] * matrix[8] + inputVector[1] * matrix[9] + inputVector[2] * matrix[10] + inputVector[3] * matrix[11]);
      product[3] = (inputVector[0] * matrix[12] + inputVector[1] * matrix[13] + inputVector[2] * matrix[14] + inputVector[3] * matrix[15]);
    }
    outputVector[0] = ((float)product[0]);
    outputVector[1] = ((float)product[1]);
    outputVector[2] = ((float)product[2]);
    outputVector[3] = ((float)product[3]);
  }
  private static void stepPlayer(boolean canAimUp)
  {
    int[][] control = { { 0, 1 }, { 1, 1 }, { 1, 0 },
            { 1, -1 }, { 0, -1 }, { -1, -1 },
            { -1, 0 }, { -1, 1 } };

    // Precedence is upPressed, rightPressed, downPressed, leftPressed, giving 0, 2, 4 or 6. The value is shifted by 4 when teamsSwapped is
    // set, except in phases 2 and 4, where the shift applies when it is clear.
    int j = -1;
    if (((phase == 2) || (phase == 4)) && (teamsSwapped))
    {
      if (upPressed) {
        j = 0;
      } else if (rightPressed) {
        j = 2;
      } else if (downPressed) {
        j = 4;
      } else if (leftPressed) {
        j = 6;
      }
    }
    else if (((phase == 2) || (phase == 4)) && (!teamsSwapped))
    {
      if (upPressed) {
        j = 4;
      } else if (rightPressed) {
        j = 6;
      } else if (downPressed) {
        j = 0;
      } else if (leftPressed) {
        j = 2;
      }
    }
    else if (!teamsSwapped)
    {
      if (upPressed) {
        j = 0;
      } else if (rightPressed) {
        j = 2;
      } else if (downPressed) {
        j = 4;
      } else if (leftPressed) {
        j = 6;
      }
    }
    else if (upPressed) {
      j = 4;
    } else if (rightPressed) {
      j = 6;
    } else if (downPressed) {
      j = 0;
    } else if (leftPressed) {
      j = 2;
    }
    // Other camera indices keep the previous viewSector.
    if ((cameraIndex == 2) || (cameraIndex == 4)) {
      viewSector = 2;
    } else if ((cameraIndex == 6) || (cameraIndex == 8)) {
      viewSector = 6;
    }

    if (j != -1)
    {
      // Wraps into 0..7, the rows of control, which run clockwise from (0, 1).
      int moveDirection = j + viewSector;
      if (moveDirection > 7) {
        moveDirection -= 8;
      } else if (moveDirection < 0) {
        moveDirection += 8;
      }
      // While aimPoint[2] is positive, input adjusts aimPoint[2] and aimPoint[0] in steps of 65536
      // and 131072 instead of moving; aimPoint[2] never drops below 0.
      if ((canAimUp) && (aimPoint[2] > 0)) {
        switch (j)
        {
          case 0:
            aimPoint[2] += 64 * 1024;
            break;
          case 2:
            if (teamState[side][6] == 0) {
              aimPoint[0] += 64 * 1024 * 2;
            } else {
              aimPoint[0] -= 64 * 1024 * 2;
            }
            break;
          case 4:
            aimPoint[2] -= 64 * 1024;
            if (aimPoint[2] < 0) {
              aimPoint[2] = 0;
            }
            break;
          case 6:
            if (teamState[side][6] == 0) {
              aimPoint[0] -= 64 * 1024 * 2;
            } else {
              aimPoint[0] += 64 * 1024 * 2;
            }
            break;
        }
      }
      int vel = aimPoint[1];
      int m = 0;
      if ((!canAimUp) || (aimPoint[2] == 0))
      {
        aimPoint[0] += 64 * 1024 * 2 * control[moveDirection][0];
        aimPoint[1] += 64 * 1024 * 2 * control[moveDirection][1];
      }
      if ((aimPoint[1] != vel) && (aimPoint[1] > vel)) {
        m = 1;
      }
      if (canAimUp)
      {
        if (teamState[side][6] == 0){
          // 10485660 is 100 below 160 << 16. Reaching it while aimPoint[1] grows caps it and
          // raises aimPoint[2]. The other side floors at 100 without checking direction.
          if ((aimPoint[1] >= 10485660) && (m == 1)) {
            aimPoint[2] += 64 * 1024;
            aimPoint[1] = 10485660;
          }
        }else if (aimPoint[1] <= 100){
          aimPoint[2] += 64 * 1024;
          aimPoint[1] = 100;
        }
      }
    }
    // Cleared so each input acts on one call only.
    upPressed = false;
    rightPressed = false;
    downPressed = false;
    leftPressed = false;
  }
  private static int resolveCell(int unitIndex) {
    // unitIndex packs the group as unitIndex / 11 and the member as unitIndex % 11. animTable[...][4] and
    // animTable[...][1] must be nonzero, as both are divisors.
    int[] unit = units[(unitIndex / 11)][(unitIndex % 11)];
    int j = 0;
    int k = 0;
    // k is the middle index of animTable[...][1] entries: 5 gives 2, 4 gives 1.
    if ((animTable[unit[23]][1] & 0x1) != 0) {
      k = animTable[unit[23]][1] / 2;
    } else {
      k = animTable[unit[23]][1] / 2 - 1;
    }
    int m;
    // A non-negative mode picks from row m of frameSequences. Negative modes compute the index: -1
    // loops, -2 stops at the last entry, -3 stops at k, -4 holds between k and the last entry, and
    // -5 counts downward as the counter rises. Other negative values give 0.
    if ((m = animTable[unit[23]][5]) >= 0) {
      j = frameSequences[m][(unit[22] / animTable[unit[23]][4])];
    } else{
      switch (m)
      {
        case -4:
          j = unit[22] / animTable[unit[23]][4];
          if (j < k) { j = k;
          }
          if (j > animTable[unit[23]][1] - 1) {
            j = animTable[unit[23]][1] - 1;
          }
          break;
        case -3:
          j = unit[22] / animTable[unit[23]][4];
          if (j > k) { j = k;
          }
          break;
        case -5:
          j = animTable[unit[23]][1] - 1 - unit[22] / animTable[unit[23]][4] % animTable[unit[23]][1];
          break;
        case -1:
          j = unit[22] / animTable[unit[23]][4] % animTable[unit[23]][1];
          break;
        case -2:
          j = unit[22] / animTable[unit[23]][4];
          if (j > animTable[unit[23]][1] - 1) {
            j = animTable[unit[23]][1] - 1;
          }
          break;
      }
    }
    // The result is also kept in eventIndex.
    eventIndex = (j + segmentTable[unit[23]][2]);
    return eventIndex;
  }
  private static void updateSway() {
    angleOffset = 0;
    // swaySweep sweeps in steps of 5 and turns once it passes a bound, so it can exceed
    // swayLimit by up to 5. Example with swayLimit 20: 15, 20, 25, 20, 15.
    if (swayDecreasing)
    {
      swaySweep -= 5;
      if (swaySweep < 0 - swayLimit) {
        swayDecreasing = false;
      }
    }
    else
    {
      swaySweep += 5;
      if (swaySweep > swayLimit) {
        swayDecreasing = true;
      }
    }
    // An alternating +10 or -10 is added on each call on top of the sweep.
    angleOffset = swaySweep;
    if (swayJitterDown) {
      angleOffset -= 10;
    } else {
      angleOffset += 10;
    }
    swayJitterDown = !swayJitterDown;
  }
  private static void updateClampedPoints() {
    boolean bool = false;
    float[] worldPoint = new float[2];
    float[] screenPoint = new float[2];

    bool = false;
    // Cleared first so a source that is now null shows no marker.
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 2; j++) {
        markerEnabled[i][j] = false;
      }
    }
    for (int i = 0; i < 3; i++) {
      bool = false;
      switch (i) {
        case 0:
          if (controlledPlayer != null) {
            bool = true;
            worldPoint[0] = (float)controlledPlayer[0];
            worldPoint[1] = controlledPlayer[1];
          }
          break;
        case 1:
          if (shortPassReceiver != null)
          {
            bool = true;
            worldPoint[0] = (float)shortPassReceiver[0];
            worldPoint[1] = shortPassReceiver[1];
          }
          else if (((matchState == 8192) || (matchState == 262144) || (matchState == 524288)) && (
                  (side ==0) && (shortKickReceiver != null)))
          {
            bool = true;
            worldPoint[0] = shortKickReceiver[0];
            worldPoint[1] = shortKickReceiver[1];
          }
          break;
        case 2:
          if (longPassReceiver != null) {
            bool = true;
            worldPoint[0] = longPassReceiver[0];
            worldPoint[1] = longPassReceiver[1];
          }
          break;
      }
      if (bool)
      {
        // Converts 16.16 coordinates to world units centred at 48 and 80 on the two axes, then
        // projects them onto the z = 0 plane.
        worldPoint[0] = ((worldPoint[0] / 65536.0F - 48.0F) * 85.604164F);
        worldPoint[1] = ((worldPoint[1] / 65536.0F - 80.0F) * 75.675F);
        projectPoint(worldPoint[0], worldPoint[1], 0.0F, screenPoint);

        // Inside the visible area: draw the marker at the point itself.
        if ((screenPoint[0] < 230.0F) && (screenPoint[0] > 10.0F) && (screenPoint[1] > 10.0F) && (screenPoint[1] < 310.0F))
        {
          // This branch stores world coordinates. The other branch stores screen coordinates and a
          // table offset.
          markerEnabled[i][1] = true;
          clampedPoints[i][0] = worldPoint[0];
          clampedPoints[i][1] = worldPoint[1];
        }
        else
        {
          markerEnabled[i][0] = true;
          // Bits of m: 1 top, 2 right, 4 bottom, 8 left. A point in the 10-pixel margin sets none
          // of them, leaving m at 0 and the projected position unchanged.
          int m = 0;
          if (screenPoint[0] > 240.0F)
          {
            screenPoint[0] = 239.0F;
            m |= 2;
          }
          else if (screenPoint[0] < 0.0F)
          {
            screenPoint[0] = 1.0F;
            m |= 8;
          }
          if (screenPoint[1] > 320.0F)
          {
            screenPoint[1] = 319.0F;
            m |= 4;
          }
          else if (screenPoint[1] < 0.0F)
          {
            screenPoint[1] = 1.0F;
            m |= 1;
          }
          int frameOffset = 0;
          // Each source owns 24 bytes of pointerFrames in four 6-byte blocks: 0 bottom, 6 left, 12
          // top, 18 right. Bottom-right uses the right block, top-right the top block, and both
          // left corners the left block.
          frameOffset = i * 4 * 6;
          switch (m)
          {
            case 1:
              frameOffset += 12;
              screenPoint[1] = 0.0F + pointerFrames[(frameOffset + 5)];
              break;
            case 6:
              frameOffset += 18;
              screenPoint[0] = 240.0F;
              screenPoint[1] = (320 - pointerFrames[(frameOffset + 5)]);
              break;
            case 4:
              frameOffset += 0;
              screenPoint[1] = 320.0F;
              break;
            case 8:
              frameOffset += 6;
              screenPoint[0] = (0.0F + (pointerFrames[(frameOffset + 4)] & 0xFF));
              break;
            case 2:
              frameOffset += 18;
              screenPoint[0] = 240.0F;
              break;
            case 12:
              frameOffset += 6;
              screenPoint[0] = (0.0F + (pointerFrames[(frameOffset + 4)] & 0xFF));
              screenPoint[1] = (320 - (pointerFrames[(frameOffset + 5)] & 0xFF));
              break;
            case 9:
              frameOffset += 6;
              screenPoint[0] = (0.0F + (pointerFrames[(frameOffset + 4)] & 0xFF));
              screenPoint[1] = (0.0F + (pointerFrames[(frameOffset + 5)] & 0xFF));
              break;
            case 3:
              frameOffset += 12;
              screenPoint[0] = 240.0F;
              screenPoint[1] = 0.0F + pointerFrames[(frameOffset + 5)];
          }
          clampedPoints[i][0] = screenPoint[0];
          clampedPoints[i][1] = screenPoint[1];
          clampedPoints[i][2] = frameOffset;
        }
      }
    }
  }
	/**
	 * Draws up to three markers from one sheet. The clip is set to the frame size
	 * (pointerFrames[index], [index + 1]) and the sheet shifted by its offset ([index + 2], [index +
	 * 3]), so only that frame shows. [index + 4] and [index + 5] anchor it at the marker point; 20
	 * is TOP | LEFT.
	 */
	private static void drawSprites(Graphics g) {
		int i;
		for (i = 0; i < 3; i++) {
			if (markerEnabled[i][0]) {
				// With side 1 only marker 0 is drawn.
				if ((i != 0) && (side == 1)) {
					continue;
				}
				final int index = (int) clampedPoints[i][2];
				g.setClip((int) clampedPoints[i][0] - (pointerFrames[index + 4] & 0xff),
						  (int) clampedPoints[i][1] - (pointerFrames[index + 5] & 0xff), pointerFrames[index + 0],
						  pointerFrames[index + 1]);
				g.drawImage(pointerImage,
							(int) clampedPoints[i][0] - (pointerFrames[index + 4] & 0xff) - (pointerFrames[index + 2]
									& 0xff), (int) clampedPoints[i][1] - (pointerFrames[index + 5] & 0xff)
									- (pointerFrames[index + 3] & 0xff), 20);
			}
		}
	}
	private static void setCameraDirection(boolean b) {
		if (b) {
			// 90 or 270 apply only in stages 0 and 2; other stages always get 0.
			cameraSlots[0][8] = (cameraView == 0 || cameraView == 2) ? 90.0f : 0.0f;

		} else {
			cameraSlots[0][8] = (cameraView == 0 || cameraView == 2) ? 270.0f : 0.0f;
		}
	}
	/**
	 * Places result at distance radius from (toX, toY) at the angle of (toX - fromX, toY - fromY). Sin gives x and
	 * cos gives y, so 0 degrees points along +y. Integer math truncates, e.g. 256 gives 90 and
	 * 1023 gives 359.
	 */
	private static void computeEndpoint(final int fromX, final int fromY, final int toX, final int toY, final int radius, final int[] result) {
		// angle in 1024 steps per turn, converted to degrees
		final int value = lookupAngle(toX - fromX, toY - fromY) * 360 / 1024;
		final float[] offset = new float[2];
		// 0.01745328 converts degrees to radians (pi / 180).
		offset[0] = (float) Math.sin(value * 0.01745328F) * radius;
		offset[1] = (float) Math.cos(value * 0.01745328F) * radius;
		result[0] = (int) (toX + offset[0]);
		result[1] = (int) (toY + offset[1]);
	}
	/**
	 * An exception in any step ends this paint silently, so later overlays are skipped for the
	 * frame.
	 */
	private static void paintGame(final Graphics g) {
		try {
			// Bit 1 resets substitutions, marks only player 10, and starts tourShotTimer at -50.
			if ((matchState & 1) != 0x0) {
				for (int i = 0; i < 22; ++i) {
					touredPlayers[i] = false;
				}
				tourPlayer = 10;
				touredPlayers[10] = true;
				tourCameraPitch = 90;
				tourCameraYaw = 90;
				tourShotTimer = -50;
				resetTourAnimation();
			}

			if (matchState != 8 && matchState != 16) {
				hudVisible = true;
			} else {
				hudVisible = false;
			}
			if (matchState == 64 && cameraView != 2) {
				g.setClip(0, 0, 240, 320);
				g.setColor(64, 35, 33);
				g.fillRect(0, 0, 240, 320);
			} else {
				drawBackground(g);
			}
			try {
				drawScene(g);
			} catch (Exception ex5) {
			}

			if (!hideMarkers && hudVisible) {
				drawSprites(g);
			}

			if (hudVisible) {
				drawHud(g);
			}

			if (replayRecording && currentScreen != 7) {
				recordReplayFrame();
			}

			if (gameMode != 5) {
				int hintTextIndex = -1;
				if (matchState == 2048 || matchState == 1024) {
					hintTextIndex = 2;
				} else if (matchState == 65536 || matchState == 131072 || gameMode == 4) {
					if (aimPoint[2] > 0) {
						hintTextIndex = 6;
					} else {
						hintTextIndex = 8;
					}
				} else if (matchState == 8192 || matchState == 524288) {
					hintTextIndex = 1;
				} else if (matchState == 256) {
					hintTextIndex = 0;
				} else if (matchState == 2 || matchState == 1) {
					hintTextIndex = 3;
				} else if (matchState == 8 || matchState == 16) {
					hintTextIndex = 4;
				} else if (gameMode == 2) {
					hintTextIndex = 5;
				} else if (matchState == 134217728) {
					hintTextIndex = 7;
				}
				// No text is shown while teamState[side][0] is 0.
				if (teamState[side][0] == 0) {
					hintTextIndex = -1;
				}
				if (hintTextIndex != -1) {
					final char[] text = GameEngine.textBuffer;
					GameEngine.loadText(text, 0, 10, hintTextIndex);
					drawScrollingText(g, text, 305, 60, true, 0);
				}
			}
			if (cameraIndex != 10 && cameraIndex != 18 && gameMode != 4) {
				drawEventBanner(g);
			}
			if (currentScreen != 7 && gameMode == 5) {
				drawMessageTicker(g);
			}
			if (currentScreen != 7 && currentScreen != 13) {
				drawTimerBox(g);
			}
			if (matchMinute == 0 && matchState != 64 && (cameraIndex == 10 || cameraIndex == 18)) {
				paintText(g);
			}
			if (gameMode == 2) {
				++tourShotTimer;
				if (tourShotTimer > 9999) {
					tourShotTimer = 0;
				}
			}
			// From the -50 reset, the screen stays black for the first four increments, which
			// happen only while gameMode is 2.
			if (tourShotTimer < -46) {
				g.setClip(0, 0, 240, 320);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 240, 320);
			}
		} catch (Exception ex6) {
			return;
		}
	}
	/**
	 * Saves the last frames of the live ring (at most 120) as a clip. It leaves the live position
	 * at the oldest of them.
	 */
	private static void snapshotReplay() {
		replayCaptionTeam = -1;
		replayCaptionPlayer = -1;

		final int[] liveRing = replayRing;

		// search backwards for the newest frame marker
		int newestPos = replayRingPos - 4;
		if (newestPos < 0) {
			newestPos += 6500;
		}
		while (liveRing[newestPos + 0] != -32768) {
			if ((newestPos -= 4) < 0) {
				newestPos += 6500;
			}


		}
		ringNewestFrame = newestPos;

		// go back up to 120 frames from there
		int scanPos;
		if ((scanPos = newestPos - 4) < 0) {
			scanPos += 6500;
		}
		int i = 0;
		// Stops early if it wraps back to the newest marker, so a ring with fewer frames yields
		// all of them.
		while (i < 120 && scanPos != ringNewestFrame) {
			if (liveRing[scanPos + 0] == -32768) {
				ringOldestFrame = scanPos;
				++i;
			}
			if ((scanPos -= 4) < 0) {
				scanPos += 6500;
			}
		}
		replayRingPos = ringOldestFrame;
		keyState = 0;
		int copyPos = replayRingPos;
		// A new clip follows the previous one. When fewer than 6500 ints would remain below 30000,
		// older clips are dropped first.
		if (clipCount > 0) {
			replayPos = clipTable[3 * (clipCount - 1) + 1];
			if (replayPos + 6500 >= 30000) {
				trimReplay();
			}
		} else {
			replayPos = 0;
		}

		clipTable[3 * clipCount + 0] = replayPos;
		// The 30000 bound cuts a clip short rather than overrun clipBuffer.
		while (copyPos != ringNewestFrame && replayPos < 30000) {
			clipBuffer[replayPos++] = replayRing[copyPos + 0];
			clipBuffer[replayPos++] = replayRing[copyPos + 1];
			clipBuffer[replayPos++] = replayRing[copyPos + 2];
			clipBuffer[replayPos++] = replayRing[copyPos + 3];
			copyPos = (copyPos + 4) % 6500;
		}
		clipTable[3 * clipCount + 1] = replayPos;
		// The clip type is replayClipType. clipTypeCounts counts clips per type so trimReplay can choose
		// which to drop.
		clipTable[3 * clipCount + 2] = replayClipType;
		clipTypeCounts[replayClipType]++;
		clipCount++;
		// Terminator, so playback of the last clip stops at its end.
		clipBuffer[replayPos] = -32768;
		clipsEnd = replayPos;
		replayPos = 0;
	}
	// Drops some saved clips to make room and packs the rest to the front.
	private static void trimReplay() {
		// droppedClips collects the dropped clip indices in ascending order.
		final int[] droppedClips = new int[clipCount];
		final int[] packedTable = new int[120];
		int dropToggle = 0;
		int typeOneToggle = 0;
		int packedEnd = 0;
		int length = 0;
		int droppedCount;
		// Clips of type 2 are dropped first, then type 3: all of them when 3 or fewer remain,
		// otherwise every second one. Next, every second clip of whichever of types 0 and 1 is at
		// least twice as common. Otherwise every second clip of both is dropped.
		if (clipTypeCounts[2] > 0) {
			for (int i = 0; i < clipCount; ++i) {
				if (clipTable[i * 3 + 2] == 2) {
					if (dropToggle == 1 || clipTypeCounts[2] <= 3) {
						droppedClips[length++] = i;
					}
					dropToggle = ((dropToggle == 0) ? 1 : 0);
				}
			}
			droppedCount = length;
			clipTypeCounts[2] -= droppedCount;
		} else if (clipTypeCounts[3] > 0) {
			for (int j = 0; j < clipCount; ++j) {
				if (clipTable[j * 3 + 2] == 3) {
					if (dropToggle == 1 || clipTypeCounts[3] <= 3) {
						droppedClips[length++] = j;
					}
					dropToggle = ((dropToggle == 0) ? 1 : 0);
				}
			}
			droppedCount = length;
			clipTypeCounts[3] -= droppedCount;
		} else if (clipTypeCounts[0] * 2 <= clipTypeCounts[1]) {
			for (int k = 0; k < clipCount; ++k) {
				if (clipTable[k * 3 + 2] == 1) {
					if (dropToggle == 1) {
						droppedClips[length++] = k;
					}
					dropToggle = ((dropToggle == 0) ? 1 : 0);
				}
			}
			droppedCount = length;
			clipTypeCounts[1] -= droppedCount;
		} else if (clipTypeCounts[1] * 2 <= clipTypeCounts[0]) {
			for (int l = 0; l < clipCount; ++l) {
				if (clipTable[l * 3 + 2] == 0) {
					if (dropToggle == 1) {
						droppedClips[length++] = l;
					}
					dropToggle = ((dropToggle == 0) ? 1 : 0);
				}
			}
			droppedCount = length;
			clipTypeCounts[0] -= droppedCount;
		} else {
			for (int clipIndex = 0; clipIndex < clipCount; ++clipIndex) {
				if (clipTable[clipIndex * 3 + 2] == 0) {
					if (dropToggle == 1) {
						droppedClips[length++] = clipIndex;
						--clipTypeCounts[0];
					}
					dropToggle = ((dropToggle == 0) ? 1 : 0);
				}
				if (clipTable[clipIndex * 3 + 2] == 1) {
					if (typeOneToggle == 1) {
						droppedClips[length++] = clipIndex;
						--clipTypeCounts[1];
					}
					typeOneToggle = ((typeOneToggle == 0) ? 1 : 0);
				}
			}
			droppedCount = length;
		}
		int dropPos = 0;
		int keptCount = 0;
		for (int oldClip = 0; oldClip < clipCount; ++oldClip) {
			// dropPos advances only up to the last dropped index, so droppedClips[dropPos] stays in range after
			// the final drop.
			if (oldClip != droppedClips[dropPos]) {
				// Clips are stored back to back, so packedEnd never exceeds a kept clip's start and data
				// only moves toward the front.
				System.arraycopy(clipBuffer, clipTable[oldClip * 3 + 0], clipBuffer, packedEnd,
								 clipTable[oldClip * 3 + 1] - clipTable[oldClip * 3 + 0]);
				packedTable[keptCount * 3 + 0] = packedEnd;
				packedEnd += clipTable[oldClip * 3 + 1] - clipTable[oldClip * 3 + 0];
				packedTable[keptCount * 3 + 1] = packedEnd;
				packedTable[keptCount * 3 + 2] = clipTable[oldClip * 3 + 2];
				++keptCount;
			} else if (dropPos < droppedCount - 1) {
				++dropPos;
			}
		}
		clipTable = null;
		System.gc();
		// 120 ints hold 40 clips of start, end and type.
		clipTable = new int[120];
		for (int newClip = 0; newClip < keptCount; ++newClip) {
			clipTable[newClip * 3 + 0] = packedTable[newClip * 3 + 0];
			clipTable[newClip * 3 + 1] = packedTable[newClip * 3 + 1];
			clipTable[newClip * 3 + 2] = packedTable[newClip * 3 + 2];
		}
		replayPos = packedEnd;
		clipCount -= droppedCount;
	}
	private static void drawReplayFrame(final Graphics g, final int replaySource) {
		int holdPos = 0;
		int frameStart;
		int[] frameData;
		if (replaySource == 0) {
			frameStart = replayRingPos;
			frameData = replayRing;
		} else if (clipCount > 0) {
			frameStart = replayPos;
			frameData = clipBuffer;
			for (int i = 0; i < clipTable.length; ++i) {
				if (replayPos == clipTable[i]) {
					randomIndex = randomInRange(0, highlightCameraChoices.length - 1, highlightCameraChoices.length);
					replayCameraChoice = highlightCameraChoices[randomIndex];
				}
			}
		} else {
			frameStart = -1;
			frameData = null;
		}
		int n4, seconds;
		if (frameData != null) {
			holdPos = frameStart;
			// The header's fourth int carries two fields, the low 8 bits and the value shifted
			// down by 8, formatted as zero-padded "mm:ss".
			seconds = (frameData[frameStart + 3] & 0xFF);
			n4 = (frameData[frameStart + 3] >> 8);
		} else {
			seconds = -1;
			n4 = -1;
		}
		int entryPos;
		if (replaySource == 0) {
			// Entries start one 5-int slot after the frame marker.
			entryPos = (frameStart + 5) % 6500;
		} else {
			entryPos = (frameStart + 5);
		}
		// keep the live positions while the frame is drawn
		final int[][][] liveUnits = new int[2][11][6];
		for (int j = 0; j < 2; ++j) {
			for (int k = 0; k < 11; ++k) {
				liveUnits[j][k][0] = units[j][k][0];
				liveUnits[j][k][1] = units[j][k][1];
				liveUnits[j][k][2] = units[j][k][2];
				liveUnits[j][k][3] = units[j][k][17];
				liveUnits[j][k][4] = units[j][k][23];
				liveUnits[j][k][5] = units[j][k][22];
			}
		}
		final int[] liveBall = {0, 0, 0};
		liveBall[0] = ballState[0];
		liveBall[1] = ballState[1];
		liveBall[2] = ballState[2];
		// Entries run until the next frame marker. Live-ring reads wrap at 6500; saved clips are
		// read linearly.
		while (frameData != null && frameData[entryPos + 0] != -32768) {
			final int entryId;
			// Ids 0..21 map to team entryId / 11 and player entryId % 11, e.g. 14 is team 1, player 3.
			if ((entryId = frameData[entryPos + 0]) <= 21) {
				units[entryId / 11][entryId % 11][0] = frameData[entryPos + 1];
				units[entryId / 11][entryId % 11][1] = frameData[entryPos + 2];
				units[entryId / 11][entryId % 11][2] = frameData[entryPos + 3];
				units[entryId / 11][entryId % 11][17] = (frameData[entryPos + 4] >> 16 & 0xFF);
				units[entryId / 11][entryId % 11][23] = (frameData[entryPos + 4] >> 8 & 0xFF);
				units[entryId / 11][entryId % 11][22] = (frameData[entryPos + 4] >> 0 & 0xFF);
			} else if (entryId == 22) {
				ballState[0] = frameData[entryPos + 1];
				ballState[1] = frameData[entryPos + 2];
				ballState[2] = frameData[entryPos + 3];
			}
			if (replaySource == 0) {
				entryPos = (entryPos + 5) % 6500;
			} else {
				entryPos += 5;
			}
		}
		drawBackground(g);
		drawScene(g);
		for (int l = 0; l < 2; ++l) {
			for (int playerIndex = 0; playerIndex < 11; ++playerIndex) {
				units[l][playerIndex][0] = liveUnits[l][playerIndex][0];
				units[l][playerIndex][1] = liveUnits[l][playerIndex][1];
				units[l][playerIndex][2] = liveUnits[l][playerIndex][2];
				units[l][playerIndex][17] = liveUnits[l][playerIndex][3];
				units[l][playerIndex][23] = liveUnits[l][playerIndex][4];
				units[l][playerIndex][22] = liveUnits[l][playerIndex][5];
			}
		}
		ballState[0] = liveBall[0];
		ballState[1] = liveBall[1];
		ballState[2] = liveBall[2];
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 17);
		// Clears the bottom bar, buttonData[5] * 2 + 5 pixels high.
		g.fillRect(0, 320 - (buttonData[5] * 2 + 5), 240, buttonData[5] * 2 + 5);
		if (replaySource == 0) {
			if (replayCaptionTeam != -1) {
				g.setClip(0, 0, 240, 320);
				final char[] captionName = matchPlayerNames[replayCaptionTeam][replayCaptionPlayer * 3 + 0];
				GameEngine.drawChars(g, 3, 0, 1, captionName, 0, captionName.length, 0, 4);

			}
			g.setClip(0, 0, 240, 320);
			final char[] clockText = new StringBuffer().append("").append(
					n4 > 9 ? new StringBuffer().append("").append(n4).toString()
						: new StringBuffer().append("0").append(n4).toString()).append(":").append(
					seconds > 9 ? new StringBuffer().append("").append(seconds).toString()
						: new StringBuffer().append("0").append(seconds).toString()).toString().toCharArray();
			GameEngine.drawChars(g, 237, 0, 1, clockText, 0, clockText.length, 0, 8);
		} else {
			g.setClip(0, 0, 240, 320);
			drawScrollingText(g, matchTitle, 0, 60, true, 1);
		}
		if (frameData != null && (replayIconBlink++ & 0xF) > 7) {
			int iconFrame;
			if (replaySource == 0) {
				iconFrame = 1;
			} else {
				iconFrame = 0;
			}
			g.setClip(5, 29, replayIconData[iconFrame * 4 + 0], replayIconData[iconFrame * 4 + 1]);
			g.drawImage(replayIconImage, 5 - replayIconData[iconFrame * 4 + 2], 29 - replayIconData[iconFrame * 4 + 3], 0);
		}
		if (replaySource == 0 && (replayClipType == 0 || replayClipType == 1)) {
			final int backButtonX = 120 - buttonData[0] * 2;
			final int buttonBarY = 320 - (buttonData[5] * 2 + 5);
			g.setClip(backButtonX, buttonBarY, buttonData[0], buttonData[1]);
			int buttonFrame;
			if ((keyState & 0x1) != 0x0) {
				buttonFrame = 1;
			} else {
				buttonFrame = 0;
			}
			g.drawImage(buttonImages[buttonFrame], backButtonX - buttonData[2], buttonBarY - buttonData[3], 0);
			final char[] backLabel;
			(backLabel = new char[1])[0] = '4';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, backButtonX + buttonData[0] / 2, buttonBarY + buttonData[5], 1, backLabel, 0, backLabel.length, 0, 1);
			if ((keyState & 0x10) != 0x0) {
				buttonFrame = 1;
			} else {
				buttonFrame = 0;
			}
			if (replayPaused) {
				final int pausedButtonX = 120 - buttonData[4] / 2;
				g.setClip(pausedButtonX, buttonBarY, buttonData[4], buttonData[5]);
				g.drawImage(buttonImages[buttonFrame], pausedButtonX - buttonData[6], buttonBarY - buttonData[7], 0);
			} else {
				final int playingButtonX = 120 - buttonData[8] / 2;
				g.setClip(playingButtonX, buttonBarY, buttonData[8], buttonData[9]);
				g.drawImage(buttonImages[buttonFrame], playingButtonX - buttonData[10], buttonBarY - buttonData[11], 0);
			}
			final char[] pauseLabel;
			(pauseLabel = new char[1])[0] = '5';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, 120, buttonBarY + buttonData[5], 1, pauseLabel, 0, pauseLabel.length, 0, 1);
			final int forwardButtonX = 120 + buttonData[12];
			g.setClip(forwardButtonX, buttonBarY, buttonData[12], buttonData[13]);
			if ((keyState & 0x2) != 0x0) {
				buttonFrame = 1;
			} else {
				buttonFrame = 0;
			}
			g.drawImage(buttonImages[buttonFrame], forwardButtonX - buttonData[14], buttonBarY - buttonData[15], 0);
			final char[] forwardLabel;
			(forwardLabel = new char[1])[0] = '6';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, forwardButtonX + buttonData[12] / 2, buttonBarY + buttonData[5], 1, forwardLabel, 0, forwardLabel.length, 0, 1);
			final int hintLength = GameEngine.loadText(GameEngine.textBuffer, 0, 11, 0);
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, 0, 320, 1, GameEngine.textBuffer, 0, hintLength, 0, 36);
			final char[] cameraLabel;
			(cameraLabel = new char[1])[0] = '8';
			final int cameraButtonX = 120 + buttonData[12] * 3;
			g.setClip(cameraButtonX, buttonBarY - buttonData[15], replayIconData[0], replayIconData[1]);
			g.drawImage(replayIconImage, cameraButtonX - replayIconData[2], buttonBarY - buttonData[15] - replayIconData[3], 0);
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, cameraButtonX + buttonData[12] / 2, buttonBarY + buttonData[5], 1, cameraLabel, 0, 1, 0, 20);
		} else if (replaySource == 1) {
			drawScrollingText(g, statsTitle, 320 - (buttonData[5] * 2 + 5), 60, false, 0);
		}
		// While paused (replayPaused true) the position stays on this frame; otherwise it moves to
		// the next frame's marker.
		if (replaySource == 0) {
			if (replayPaused) {
				n4 = holdPos;
			} else {
				n4 = entryPos;
			}
			replayRingPos = n4;
		} else {
			replayPos = entryPos;
		}
	}
	/**
	 * The value 2097152 selects the live-ring viewer. Any other value only handles leaving, and
	 * loops clip playback back to 0 once it reaches clipsEnd.
	 */
	private static void handleKey(int replayMode) {
		if (replayMode != 2097152) {
			if ((keyState & 0x50) != 0x0) {
				keyState = 0;
				if (currentScreen != 13) {
					changeScreen(14);
				}
			}
			if (replayPos >= clipsEnd) {
				replayPos = 0;
			}
			return;
		}
		final int startPos = replayRingPos;
		// For these two types, keyState bits act as controls: 0x40 leaves, 0x1 and 0x2 step back
		// or forward two frames, and 0x10 toggles pause.
		if (replayClipType == 0 || replayClipType == 1) {
			if ((keyState & 0x40) != 0x0) {
				replayRingPos = ringNewestFrame;
				keyState = 0;
				replayPos = 0;
				replayPaused = false;
				changeState(pendingState, 0);
				return;
			}
			if ((keyState & 0x1) != 0x0) {
				replayPaused = true;
				int stepsTaken = 0;
				while (stepsTaken < 2) {
					// Adding 6500 before % keeps the index non-negative.
					replayRingPos = (replayRingPos + 6500 - 4) % 6500;
					while (replayRing[replayRingPos] != -32768) {
						replayRingPos = (replayRingPos + 6500 - 4) % 6500;
					}
					// Reaching the newest frame cancels the step and restores the start position.
					if (replayRingPos == ringNewestFrame) {
						replayRingPos = startPos;
					}
					++stepsTaken;
				}
			} else if ((keyState & 0x2) != 0x0) {
				replayPaused = true;
				int stepsTaken = 0;
				while (stepsTaken < 2) {
					replayRingPos = (replayRingPos + 4) % 6500;
					while (replayRing[replayRingPos] != -32768) {
						replayRingPos = (replayRingPos + 4) % 6500;
					}
					if (replayRingPos == ringNewestFrame) {
						replayRingPos = startPos;
					}
					++stepsTaken;
				}
			} else if ((keyState & 0x10) != 0x0) {
				replayPaused = !replayPaused;
				keyState = 0;
			}
			// At the newest frame, playback restarts from the oldest saved frame and pauses.
			if (replayRingPos == ringNewestFrame) {
				if (!replayPaused) {
					replayRingPos = ringOldestFrame;
				}
				replayPaused = true;
				keyState = 0;
			}
		} else if (replayRingPos == ringNewestFrame || (keyState & 0x50) != 0x0) {
			replayRingPos = ringNewestFrame;
			keyState = 0;
			changeState(pendingState, 0);
			return;
		}
		if ((keyState & 0x8) != 0x0) {
			replayCameraChoice++;
			if (replayCameraChoice >= replayCameraSlots[0].length) {
				replayCameraChoice = 0;
			}
			keyState = 0;
		}
	}
	// Appends the current positions of all players and the ball as one replay frame.
	private static void recordReplayFrame() {
		// Each entry is 5 ints, so a frame is 24 slots (marker, 22 players, ball), or 120 ints.
		// The 6500-int ring therefore holds about 54 frames. 6500 is a multiple of 5, so an entry
		// never straddles the wrap.
		replayRing[replayRingPos + 0] = -32768;
		replayRing[replayRingPos + 1] = 0;
		replayRing[replayRingPos + 2] = 0;
		replayRing[replayRingPos + 3] = 0;
		replayRingPos = (replayRingPos + 5) % 6500;
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 11; ++j) {
				replayRing[replayRingPos + 0] = i * 11 + j;
				replayRing[replayRingPos + 1] = units[i][j][0];
				replayRing[replayRingPos + 2] = units[i][j][1];
				replayRing[replayRingPos + 3] = units[i][j][2];
				// The three values share one int, 8 bits each. drawReplayFrame unpacks them with &
				// 0xFF, so each must stay within 0..255 or it bleeds into its neighbour.
				replayRing[replayRingPos + 4] = units[i][j][17] << 16;
				replayRing[replayRingPos + 4] |= units[i][j][23] << 8;
				replayRing[replayRingPos + 4] |= units[i][j][22];
				replayRingPos = (replayRingPos + 5) % 6500;
			}
		}
		// Id 22 is the ball; ids 0..21 are team * 11 + player.
		replayRing[replayRingPos + 0] = 22;
		replayRing[replayRingPos + 1] = ballState[0];
		replayRing[replayRingPos + 2] = ballState[1];
		replayRing[replayRingPos + 3] = ballState[2];
		replayRingPos = (replayRingPos + 5) % 6500;
	}
    private static void loadSceneStep(final int step, final boolean reallocate) {

        final int[] kitColors =
        {
            0xFDC3C3, 0x775441
        };

        final int[] variantColors =
        {
            0xEEDD66, 0x775441, 0x222222, 0xCA6922
        };
        final int[] palette = new int[10];

        try {
            switch (step) {
                case 0: {
                    initRenderState();
                    loadLevelAssets();
                    buildWorlds();
                    initTrigTables();
                    pitchPaletteVariant = randomInRange(0, 3, 3);
                    loadBackgrounds(colorTheme);

                    // Texture index packs theme and kit, e.g. theme 2, kit 1 gives 9.
                    loadTexture(colorTheme * 4 + pitchPaletteVariant);

                    // teamIntroShot is only ever set here, never cleared, so it persists across later
                    // calls.
                    if (gameMode == 1 || gameMode == 5 || gameMode == 2) {
                        teamIntroShot = true;
                    }
                    return;
                }
                case 1: {
                    try {
                        appearances = null;
                        appearances = new Appearance[2][2][4];

                        // Every slot gets its modes before textures are built, so a failure below
                        // still leaves usable appearances.
                        for (int team = 0; team < 2; team++) {
                            for (int kit = 0; kit < 2; kit++) {
                                for (int variant = 0; variant < 4; variant++) {
                                    appearances[team][kit][variant] = new Appearance();
                                    appearances[team][kit][variant].setPolygonMode(flatPolygonMode);
                                    appearances[team][kit][variant].setCompositingMode(solidCompositing);
                                    appearances[team][kit][variant].setMaterial(null);
                                }
                            }
                        }

                        final byte[] pngData = ResourceLoader.loadResource("/player.png", SPRITE_DATA_SIZE);

                        for (int team = 0; team < 2; team++) {
                            // Copies the team row into palette; teamColors rows must not exceed 10
                            // entries, and entries past the row keep their earlier values.
                            for (int i = 0; i < teamColors[0].length; i++) {
                                palette[i] = teamColors[team][i];
                            }

                            // swap the first two palette colours
                            final int[] swap = new int[8];

                            for (int i = 0; i < 1; i++) {
                                swap[i] = palette[0 + i];
                            }
                            for (int i = 0; i < 1; i++) {
                                palette[0 + i] = palette[1 + i];
                            }
                            for (int i = 0; i < 1; i++) {
                                palette[1 + i] = swap[i];
                            }
                            for (int kit = 0; kit < 2; kit++) {
                                // Themes 0, 3 and 4 take group 5 from the team's fourth colour;
                                // the others use the kit colour.
                                if (colorTheme == 4 || colorTheme == 3 || colorTheme == 0) {
                                    palette[5] = teamColors[team][3];
                                } else {
                                    palette[5] = kitColors[kit];
                                }
                                palette[6] = kitColors[kit];
                                for (int variant = 0; variant < 4; variant++) {
                                    // Collects before each of the 16 textures to lower peak memory
                                    // while decoding.
                                    System.gc();
                                    palette[9] = variantColors[variant];
                                    final Image image = createTeamImage(pngData, SPRITE_DATA_SIZE, palette);
                                    final Image2D image2D = new Image2D(Image2D.RGB, image);
                                    final Texture2D texture = new Texture2D(image2D);

                                    appearances[team][kit][variant].setTexture(0, texture);
                                }
                            }
                        }
                        return;
                    } catch (Exception exception) {
                        return;
                    }
                }
                case 2: {
                    return;
                }
                case 3: {
                    return;
                }
                case 4: {
                    // Old buffers are dropped and collected before the new ones are allocated, so
                    // both sets never need to fit at once.
                    if (reallocate) {
                        replayRing = null;
                        replayRing = new int[6500];
                        clipBuffer = null;
                        clipTable = null;
                        clipTypeCounts = null;
                        System.gc();
                        clipBuffer = new int[30000];
                        clipTable = new int[120];
                        clipTypeCounts = new byte[4];
                        clipCount = 0;
                    }
                    Object ref = null;
                    System.gc();
                    return;
                }
                case 5: {
                    Object ref = null;
                    System.gc();
                    break;
                }
            }
            return;
        } catch (Exception exception) {
            // Any failure in the other steps is reported only through errorCode.
            errorCode = 1;
            return;
        }
    }

    private static void loadOverlayImages() {
        int index = 0;
        // A failure stops loading at that point; fields loaded earlier stay set and the rest keep
        // their previous values.
        try {
            pointerFrames = ResourceLoader.loadResource("/pointers.bin", 72);
            pointerImage = Image.createImage("/pointers.png");
            targetImage = Image.createImage("/freekick.png");
            targetFrames = ResourceLoader.loadResource("/freekick.bin", 24);
            replayIconImage = Image.createImage("/replay_icons.png");
            replayIconData = ResourceLoader.loadResource("/replay_icons.bin", 8);
            buttonImages = new Image[4];
            final byte[] paletteData = ResourceLoader.loadResource("/replaypal.bin", 144);
            final byte[] pngData = ResourceLoader.loadResource("/replay.png", 288);
            // Only the first two of the four slots are filled here.
            for (int i = 0; i < 2; i++) {
                buttonImages[i] = ResourceLoader.loadPalettedImage(pngData, paletteData, 288, i);
            }

            buttonData = ResourceLoader.loadResource("/replay.bin", 16);

            System.gc();
        } catch (Exception exception) {
            return;
        }
    }
    // Rewrites the PLTE chunk of the PNG in place with shaded colours and updates its CRC.
    public static Image createPaletteImage(final byte[] png, final int length, final int[] colors) {

        int pos = 0;
        int colorIndex = 0;

        // Byte offset into the palette data; starting at 3 leaves palette entry 0 unchanged.
        int entry = 3;

        // Big-endian length of the chunk after IHDR (8-byte signature + 25-byte IHDR = offset 33);
        // its data starts at 41, after the 4-byte length and 4-byte type, and its CRC follows the
        // data.
        final int paletteLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8
                | png[36] & 0xFF;

        // colors needs 10 entries, one per group, because colorIndex advances even for groups that
        // write nothing.
        for (int group = 0; group < 10; group++) {

            final int shades;

            if (group == 6) {
                shades = 6;
            } else if (group == 8) {
                shades = 2;
            } else if (group == 7) {
                shades = 1;
            } else {
                shades = 3;
            }

            for (int shade = 0; shade < shades; shade++) {
                // Groups 7 and 8 keep their palette entries and only advance the offset.
                if (group == 7 || group == 8) {
                    entry += 3;
                } else {
                    for (int channel = 0; channel < 3; channel++) {
                        final int base = colors[colorIndex] >> (2 - channel) * 8 & 0xFF;

                        int value;

                        // Six-shade ramp: a base of 200 gives 200, 175, 150, 125, 100, 75; bases
                        // of 80 or less step by 15 instead.
                        if (shades == 6) {
                            if (base > 80) {
                                value = base - 25 * shade;
                            } else {
                                value = base - 15 * shade;
                            }
                        } else {
                            // Three-shade ramp drops by 0, 40, 60, so a base of 200 gives 200,
                            // 160, 140.
                            value = base - (50 - 10 * shade) * shade;
                        }
                        if (value < 0) {
                            value = 0;
                        }

                        // Skips writes past the chunk length so a short palette does not spill
                        // into the CRC or later chunks.
                        if (entry < paletteLength) {
                            png[41 + entry + channel] = (byte) (value & 255);
                        }

                    }

                    entry += 3;
                }
            }

            colorIndex++;

        }

        // The CRC must match the edited bytes or the PNG decoder may reject the image.
        final int crc = crc32(png, 41, 41 + paletteLength);
        png[41 + paletteLength + 0] = (byte) (crc >> 24 & 255);
        png[41 + paletteLength + 1] = (byte) (crc >> 16 & 255);
        png[41 + paletteLength + 2] = (byte) (crc >> 8 & 255);
        png[41 + paletteLength + 3] = (byte) (crc >> 0 & 255);

        try {
            // png is changed in place, so reusing one buffer keeps only the latest colours.
            return Image.createImage(png, 0, length);
        } catch (Exception exception) {
        }
        return null;
    }
    // Rewrites the PLTE chunk of the player PNG with kit shades and the theme colour, then updates its CRC.
    private static Image createTeamImage(final byte[] png, final int length, final int[] colors) {

        int pos = 0;
        int colorIndex = 0;

        // Counts palette entries, not bytes; each entry is 3 bytes.
        int entry = 0;

        final int paletteLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8
                | png[36] & 0xFF;

        // Groups 0-6 and 9 write 8 shades each, group 7 skips 8 entries and group 8 writes none,
        // so the theme colour lands at entry 72 and the palette must hold at least 73 entries (219
        // bytes).
        for (int group = 0; group < 10; group++) {

            final int shades;

            if (group == 8) {
                shades = 0;
            } else if (group == 7) {
                shades = 0;
                entry += 8;
            } else {
                shades = 8;
            }

            for (int shade = 0; shade < shades; shade++) {
                for (int channel = 0; channel < 3; channel++) {

                    final int base = colors[colorIndex] >> (2 - channel) * 8 & 0xFF;

                    int value;

                    // Step 12 for group 6, group 9, and group 5 when it matches colors[1]; other
                    // groups step 15, e.g. base 253 at shade 7 gives 148.
                    if (group == 5 && colors[5] == colors[1] || group == 6) {
                        value = base - 12 * shade;
                    } else if (group == 9) {
                        value = base - 12 * shade;
                    } else {
                        value = base - 15 * shade;
                    }

                    if (value < 0) {
                        value = 0;
                    }

                    png[41 + entry * 3 + channel] = (byte) (value & 255);
                }

                entry++;
            }

            colorIndex++;

        }

        int themeColor = 0;
        // Themes outside 0-4 leave the last entry black.
        switch (colorTheme) {

            case 0: {
                themeColor = 0x6D6C31;
            }
            break;
            case 1: {
                themeColor = 0x628A5A;
            }
            break;
            case 2: {
                themeColor = 0x678E33;
            }
            break;
            case 3: {
                themeColor = 0x788E61;
            }
            break;
            case 4: {
                themeColor = 0x577A37;
            }
            break;

        }

        for (int channel = 0; channel < 3; channel++) {
            png[41 + entry * 3 + channel] = (byte) ((themeColor >> (2 - channel) * 8 & 0xFF) & 0xFF);
        }

        final int crc = crc32(png, 41, 41 + paletteLength);

        png[41 + paletteLength + 0] = (byte) (crc >> 24 & 255);
        png[41 + paletteLength + 1] = (byte) (crc >> 16 & 255);
        png[41 + paletteLength + 2] = (byte) (crc >> 8 & 255);
        png[41 + paletteLength + 3] = (byte) (crc >> 0 & 255);

        try {
            return Image.createImage(png, 0, length);
        } catch (Exception exception) {
        }

        return null;
    }
    // CRC-32 over the chunk type (4 bytes before start) and data up to end.
    static int crc32(byte[] data, int start, int end ) {
        // Moves back over the 4-byte chunk type, which the PNG CRC covers along with the data.
        start -= 4;
        final int length = end - start;
        int crc = -1;
        for (int i = 0; i < length; i++) {
            int c = (crc ^ (byte) (data[i + start] & 255)) & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((c & 1) != 0) {
                    // Bitwise CRC-32 with the reflected polynomial, starting from all ones and
                    // inverted at the end.
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crc = c ^ crc >>> 8;
        }
        return ~crc;
    }
    private static void paintText(final Graphics graphics) {

        Object ref = null;

        final int lineHeight = GameEngine.lineHeight(0);

        int messageId = -1;

        // Resets the clip to the full 240x320 screen before drawing text.
        graphics.setClip(0, 0, 240, 320);

        if (!teamIntroShot && matchMinute == 0) {
            if (cursor >= 0) {
                final int row = teamState[0][0] == 1 ? 0 : 1;


                final char[] text = matchPlayerNames[row][textIndex * 3 + 0];

                int length;
                // Length stops at the first NUL or the end of the array.
                for (length = 0; length < text.length && text[length] != '\0';) {
                    length++;
                }

                int count = 0;


                // Each text is drawn twice: style 3 offset by one pixel right and two down as a
                // shadow, then style 1 on top; 240 >> 1 ^ 1 is 121.
                GameEngine.drawChars(graphics, 240 >> 1 ^ 1, (320>> 2) - lineHeight + 2, 0, text, 0, length, 3, 1);
                GameEngine.drawChars(graphics, 240 >> 1, (320>> 2) - lineHeight, 0, text, 0, length, 1, 1);
            }
        } else if (teamIntroShot && matchMinute == 0 && gameMode == 1) {

            int length = 0;
            int line = 0;

            // teamsSwapped swaps which commentary line goes above the centre and which below.
            if (teamsSwapped) {
                line = 1;
            }
            // This scan has no array-end bound, so each commentary line must contain a NUL.
            for (; matchTeamNames[line][length] != '\0';) {
                length++;
            }

            final char[] text = new char[length];
            for (int i = 0; i < length; i++) {
                text[i] = matchTeamNames[line][i];
            }

            GameEngine.drawChars(graphics, 121, (320>> 1) - lineHeight + 2, 0, text, 0, text.length, 3, 1);
            GameEngine.drawChars(graphics, 120, (320>> 1) - lineHeight, 0, text, 0, text.length, 1, 1);

            int secondLength = 0;
            int secondLine = 1;

            if (teamsSwapped) {
                secondLine = 0;
            }

            for (; matchTeamNames[secondLine][secondLength] != '\0';) {
                secondLength++;
            }

            final char[] secondText = new char[secondLength];
            for (int i = 0; i < secondLength; i++) {
                secondText[i] = matchTeamNames[secondLine][i];
            }

            GameEngine.drawChars(graphics, 121, 160 + lineHeight + 2, 0, secondText, 0, secondText.length, 3, 1);
            GameEngine.drawChars(graphics, 120, 160 + lineHeight, 0, secondText, 0, secondText.length, 1, 1);
            messageId = 7;
        }

        if (messageId >= 0) {
            final char[] message = GameEngine.textBuffer;

            // Loads into the shared GameEngine.textBuffer, overwriting its previous content.
            GameEngine.loadText(message, 0, 13, messageId);

            int length;
            for (length = 0; length < message.length && message[length] != '\0';) {
                length++;
            }
            GameEngine.drawChars(graphics, 121, (320>> 1)+2, 0, message, 0, length, 3, 1);
            GameEngine.drawChars(graphics, 120, (320>> 1), 0, message, 0, length, 1, 1);
        }
    }
    private static void updateMatch() {
        // Once bit 0x40 of keyState is seen, pauseRequested latches and keyState is reset to 0 on
        // every later call.
        if((keyState & 0x40) != 0 || pauseRequested)
        	{
            	pauseRequested = true;
            	keyState = 0; 
            }

        try {
            // Exceptions from the game logic are swallowed so the caller keeps running.
            updateGameLogic();
        } catch (Exception exception) {
        }

    }
    public static void readMoreGamesConfig() {
        final int MoreGamesOFF = -1;
        final int MoreGamesSTATIC = 0;
        final int MoreGamesWAP = 1;

        String url = null;
        final String appProperty = midlet.getAppProperty("MoreGames_Impl");

        String mode;

        if (appProperty == null) {
            mode = "off";
        } else {
            // Property values are matched case-insensitively; unknown values turn the feature off.
            mode = appProperty.toLowerCase();
            if (mode.equals("static") || mode.equals("wap") || mode.equals("wapstatic")) {
                url = midlet.getAppProperty("MoreGames_WAP_URI");

                // "wap" needs a non-blank URL or it falls back to off; "wapstatic" falls back to
                // static instead.
                if (mode.equals("wap") && (url == null || url.trim().equals(""))) {
                    mode = "off";
                }

                if (mode.equals("wapstatic")) {
                    if (url == null || url.trim().equals("")) {
                        mode = "static";
                    } else {
                        mode = "wap";
                    }
                }

            } else {
                mode = "off";
            }
        }

        if (mode.equals("off")) {
            GameEngine.moreGamesMode = MoreGamesOFF;
        } else if (mode.equals("static")) {
            GameEngine.moreGamesMode = MoreGamesSTATIC;
        } else {
            GameEngine.moreGamesMode = MoreGamesWAP;
            GameEngine.moreGamesUrl = url;
        }
    }
}
