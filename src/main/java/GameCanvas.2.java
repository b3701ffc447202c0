import javax.microedition.lcdui.Canvas;

/*
 * Game canvas: loads the data tables and applies state codes to units.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static boolean stateChanged;
    public static int tickCount;
    private static int[][] grid;
    private static int[][] paletteData;
    private static byte[] byteBuffer2;
    private static int[] playerIndices;
    private static int[][][] units;
    private static int[][][] entityParts;
    public static int difficulty2 = 3;
    private static int cursorX;
    private static int cursorY;
    private static boolean firstFrame = true;
    public static int difficulty3;
    private static int[] ballFlags;
    private static int[] posX;
    private static int[] posY;
    private static int[] destination;
    private static int[] awayShots;
    private static int[] cardFlags;
    private static int[] awayFouls;
    public static int[][] playerState;
    private static int[] cursor3;
    private static int bonusA;
    private static int actionTimer;
    private static int side;
    private static int[] carSpeeds;
    private static int[] dirTableFwd;
    private static int[] dirTableRev;
    private static int selectedMenu;
    private static int clockTick;
    private static int goalCount;
    private static int delay;
    public static int phase;
    private static int[] sinTable;
    private static int[] cameraDist;
    private static int[] ballSprite;
    private static int[] ballX;
    private static int[] ballY;
    private static int[] ballZ;
    private static int[] ballVelZ;
    private static int[] cameraState;
    private static int[][] passTable;
    private static int[][] order;
    private static int[] counts;
    private static int crowdNoise;
    private static int crowdLevel;
    private static int cooldown;
    private static int lastDirection;
    private static int[] boundary;
    private static byte[][][] gridCells;
    private static boolean aggressive;
    private static boolean boosting;
    private static boolean blockedA;
    private static boolean launchPending;
    private static boolean isNight;
    private static boolean actionQueued;
    private static boolean canEvade;
    private static boolean alertFlag;
    private static int difficulty;
    private static boolean actionPending;
    private static int[][][] kitTextures;
    private static int[][][] baseBounds;
    private static int[][][] barBounds;
    private static int[][] playerSkills;
    private static int[][] formationTable;
    private static int[][] kickoffPositions;
    private static int[] anchors;
    private static boolean[][] flagBuffer;
    private static int turnFlags;
    private static int[] crowdPositions;
    private static int flags;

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
byteBuffer2 = null;
grid = (int[][])null;
paletteData = (int[][])null;
System.gc();
byteBuffer2 = ResourceLoader.loadResource("/statetable", 356);
grid = new int[48][8];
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
grid[row][col] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
}
crowdPositions = new int[147];
byte[] goalData;
if ((goalData = ResourceLoader.loadResource("/goalies.bin", 588)) != null) {
pos = 0;
for (int i = 0; i < 147; ++i) {
int b0 = goalData[pos++] & 255;
int b1 = goalData[pos++] & 255;
int b2 = goalData[pos++] & 255;
int b3 = goalData[pos++] & 255;
crowdPositions[i] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
playerIndices = new int[39];
byte[] shotData;
if ((shotData = ResourceLoader.loadResource("/shots.bin", 168)) != null) {
pos = 0;
for (int i = 0; i < 39; ++i) {
int b0 = shotData[pos++] & 255;
int b1 = shotData[pos++] & 255;
int b2 = shotData[pos++] & 255;
int b3 = shotData[pos++] & 255;
playerIndices[i] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
System.gc();
paletteData = new int[3][6];
byte[] seqData;
if ((seqData = ResourceLoader.loadResource("/seq.bin", 72)) != null) {
pos = 0;
for (int row = 0; row < 3; ++row) {
for (int col = 0; col < 6; ++col) {
int b0 = seqData[pos++] & 255;
int b1 = seqData[pos++] & 255;
int b2 = seqData[pos++] & 255;
int b3 = seqData[pos++] & 255;
paletteData[row][col] = b3 << 24 | b2 << 16 | b1 << 8 | b0 << 0;
}
}
}
difficulty3 = 3;
playerState = new int[2][16];
units = new int[2][11][52];
entityParts = new int[2][2][13];
sinTable = null;
bonusA = 0;
actionTimer = 0;
sinTable = ResourceLoader.loadSineTable();
ResourceLoader.loadBanks();
ResourceLoader.loadImages();
playerSkills = new int[3][3];
formationTable = (int[][])null;
formationTable = new int[5][6];
baseBounds = (int[][][])null;
baseBounds = new int[10][3][3];
GameCanvas.loadFormations();
}
private static void collectGarbage() {
System.gc();
}
private static void resetMatch2() {
ballX = null;
ballY = null;
dirTableFwd = null;
GameCanvas.dirTableFwd = new int[]{0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
dirTableRev = null;
GameCanvas.dirTableRev = new int[]{0, 1, 5, 0, 3, 2, 4, 0, 7, 0, 6, 0, 0, 0, 0, 0};
ballFlags = null;
ballFlags = new int[13];
boundary = new int[2];
cursor3 = null;
cursor3 = new int[21];
carSpeeds = null;
carSpeeds = new int[64];
gridCells = (byte[][][])null;
gridCells = new byte[13][21][10];
anchors = new int[2];
flagBuffer = new boolean[2][8];
turnFlags = 0;
bonusA = 0;
actionTimer = 0;
side = 0;
posX = null;
posY = null;
destination = null;
posX = new int[4];
posY = new int[4];
destination = new int[4];
awayShots = null;
cardFlags = null;
awayFouls = null;
awayShots = new int[4];
cardFlags = new int[4];
awayFouls = new int[4];
counts = null;
GameCanvas.counts = new int[]{1, 2, 5, 2, 1, 3, 4, 3, 2};
kitTextures = (int[][][])null;
kitTextures = new int[2][3][3];
barBounds = (int[][][])null;
barBounds = new int[2][3][3];
kickoffPositions = (int[][])null;
kickoffPositions = new int[3][5];
ballVelZ = null;
ballVelZ = new int[13];
cameraState = null;
cameraState = new int[13];
passTable = (int[][])null;
passTable = new int[9][4];
order = (int[][])null;
order = new int[2][10];
// This reads playerState and units, so loadTables must run first.
if (playerState[0][0] == 1) {
GameCanvas.cameraDist = units[0][1];
} else {
GameCanvas.cameraDist = units[1][1];
}
ballSprite = null;
side = 0;
selectedMenu = 0;
difficulty = 0;
clockTick = 0;
aggressive = false;
boosting = false;
blockedA = false;
launchPending = false;
actionQueued = false;
canEvade = false;
alertFlag = false;
isNight = false;
actionPending = false;
alertFlag = false;
phase = 0;
flags = 0;
GameCanvas.copyBounds(0, 0);
GameCanvas.copyBounds(1, 0);
GameCanvas.initZones();
GameCanvas.computeBars();
GameCanvas.layoutUnits();
cursor3[0] = 0;
cursor3[1] = 0;
cursor3[11] = 75;
cursor3[12] = 75;
for (int zone = 0; zone < 13; ++zone) {
for (int slot = 0; slot < 21; ++slot) {
gridCells[zone][slot][0] = 0;
}
}
// Columns 0 and 2 give three bands, 0–24, 72–96 and 24–72, which together span the full 0–96
// width.
kickoffPositions[0][0] = 0;
kickoffPositions[0][2] = 24;
kickoffPositions[0][1] = 0;
kickoffPositions[0][3] = 26;
kickoffPositions[1][0] = 72;
kickoffPositions[1][2] = 96;
kickoffPositions[1][1] = 0;
kickoffPositions[1][3] = 26;
kickoffPositions[2][0] = 24;
kickoffPositions[2][2] = 72;
kickoffPositions[2][1] = 0;
kickoffPositions[2][3] = 26;
crowdNoise = 6266880;
crowdLevel = 1572880;
GameCanvas.initSpriteOrder();
lastDirection = cooldown = 0;
// With difficulty2 at 3, cursorY is 768000 / 90 = 8533, shifted right by 8 to give 33. cursorX is
// 46080 / 90 = 512, times 1000 is 512000, shifted right by 8 to give 2000.
cursorY = difficulty2 * 256 * 1000 / 90 >> 8;
cursorX = difficulty2 * 60 * 256 / 90 * 1000 >> 8;
if (playerState[0][0] == 1) {
GameCanvas.cameraDist = units[0][1];
} else {
GameCanvas.cameraDist = units[1][1];
}
// These are 48 << 16 and 80 << 16, the centre of the area setPosition accepts.
cursor3[0] = 3145728;
cursor3[1] = 5242880;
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
if (x >= 0 && x <= 6291456 && y >= 0 && y <= 10485760 || (flags & 3968) != 0) {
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
if (byteBuffer2[offset + 0] >= 0) {
GameCanvas.setPlayerState(unit, byteBuffer2[offset + 0]);
}
if (byteBuffer2[offset + 2] >= 0) {
unit[27] = byteBuffer2[offset + 2];
}
if (byteBuffer2[offset + 3] >= 0) {
unit[26] = byteBuffer2[offset + 3];
}
byte flagsByte;
if (((flagsByte = byteBuffer2[offset + 1]) & 1) != 0) {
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
ballZ = unit;
}
if (state == 9) {
unit[10] = unit[10] | 1;
// Coming from state 32, unit[48] is kept and bit 0x200 of cursor3[10] is cleared instead.
if (prevState != 32) {
unit[48] = 0;
} else {
cursor3[10] = cursor3[10] & -513;
}
ballSprite = unit;
if (playerState[team][0] == 1) {
goalCount = -1;
}
} else if (state == 48) {
// Aims at where cursor3 will be after unit[30] steps of its velocity. The heading is refreshed
// only for leads under 10, but the speed is scaled by 3/2 either way, so 100 becomes 150.
if (unit[30] < 10) {
int angle = ResourceLoader.angleOf(cursor3[0] + cursor3[3] * unit[30] - unit[0] >> 8, cursor3[1] + cursor3[4] * unit[30] - unit[1] >> 8);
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
if (difficulty3 == 3) {
limit = 10;
}
unit[49] = unit[30];
// Clamps unit[49] to (limit-2)*difficulty3 through limit*difficulty3: 24 to 30 at difficulty 3,
// and 6 to 10 at difficulty 2.
if (unit[49] > limit * difficulty3) {
unit[49] = limit * difficulty3;
}
if (unit[49] < (limit - 2) * difficulty3) {
unit[49] = (limit - 2) * difficulty3;
}
// At difficulty 3, unit[39] of 0 gives 1 + 75 = 76, and unit[39] of 256 gives 1.
unit[50] = 1 + (25 * difficulty3 * (256 - unit[39]) >> 8);
unit[28] = cursor3[18];
} else if (state == 75) {
if (cursor3[2] >= 313344) {
GameCanvas.setPlayerState(unit, 2);
} else {
GameCanvas.setPlayerState(unit, 3);
}
} else if (state == 79) {
if (flags == 32 || flags == 8388608) {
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
cursor3[19] = unit[16] = unit[20];
unit[17] = unit[29];
cooldown = 0;
lastDirection = unit[17];
} else if (state == 13) {
unit[17] = unit[16] = unit[29];
goalCount = -1;
} else if (state == 26) {
entityParts[team][0][10] = 0;
} else if (state == 27) {
unit[49] = unit[30] >> 1;
unit[50] = 4;
} else if (state == 30) {
if (aggressive) {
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
GameCanvas.clearMotion(cursor3);
} else if (state == 36) {
unit[50] = 0;
} else if (state == 37 || state == 38) {
// Halves the velocity; the arithmetic shift rounds negative values down.
unit[3] = unit[3] >> 1;
unit[4] = unit[4] >> 1;
} else if (state >= 39 && state <= 59) {
// crowdPositions holds 147 ints, seven per state for the 21 states 39 to 59. Entry 0 is used when
// unit[20] is 0 and entry 1 otherwise; entry 2 drives copyRange.
int base = (state - 39) * 7;
if (crowdPositions[base + 0] >= 0) {
GameCanvas.setPlayerState(unit, unit[20] == 0 ? crowdPositions[base + 0] : crowdPositions[base + 1]);
}
if (crowdPositions[base + 2] >= 0) {
GameCanvas.copyRange(unit, entityParts[team][0], entityParts[team][1], crowdPositions[base + 2]);
}
if (state == 40 || state == 42 || state == 44 || state == 46) {
cursor3[10] = 0;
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
int angle = ResourceLoader.angleOf(cursor3[0] + cursor3[3] * unit[30] - unit[0] >> 8, cursor3[1] + cursor3[4] * unit[30] - unit[1] >> 8);
unit[3] = sinTable[angle & 255] * 3 >> 1;
unit[4] = sinTable[angle + 64 & 255] * 3 >> 1;
unit[17] = angle;
}
// This runs last, so flag 64 overrides any unit[27] set by the table or by states 10, 86 and 87;
// unit[23] must then be a row 0 to 47 of grid.
if ((flagsByte & 64) != 0) {
unit[27] = grid[unit[23]][3];
}
}
}
