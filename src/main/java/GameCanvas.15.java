import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[][] grid;
  private static int[][] paletteData;
  private static int[][][] units;
  private static boolean active = true;
  private static int[] stateValues;
  public static int[][] playerState;
  private static int side;
  private static int[] frameValues;
  public static int phase;
  private static int[] cameraDist;
  private static int[] ballX;
  private static int[] ballY;
  private static int[] target;
  private static int[] ballVelZ;
  private static boolean freezeA;
  private static boolean freezeB;
  private static boolean freezeC;
  private static boolean freezeD;
  private static boolean[][] cellFlags;
  private static int camSpeed = 0;
  private static int baseIndex;
  private static int loadTotal;
  private static int fieldLevel;
  private static int frameCounter;
  private static int flags;
  public static boolean mirrored;
  public static byte[][] byteTables;
  public static byte[] byteData;
  private static byte[] edgeTable;
  private static float angleTarget;
  private static float cameraPitch;
  private static int cameraIndex;
  private static float focalLength;
  private static float focalDistance;
  private static int directionOffset;
  public static Random random;
  private static int[][] directionTable;
  private static float[] cameraMatrix;
  private static float[] viewMatrix;
  private static Image[] backgroundImages;
  private static int[] backgroundSequence;
  private static int passCooldown;
  private static short[] angleLookup;
  private static int offsideCount;
  private static int maxPlayers;
  private static boolean isFirstHalf;
  private static boolean isSecondHalf;
  private static int angleOffset;
  private static boolean[][] markerEnabled;
  private static float[][] clampedPoints;
  private static int eventIndex;
  private static int[][] cellOffsets;

  // Returns {pitch in degrees, heading in degrees, distance} from the first point to the second.
  private static float[] computeAngles(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6)
  {
    float[] arrayOfFloat = new float[3];
    int[] arrayOfInt = new int[2];
    // Casting to int drops fractions, so offsets under one unit count as zero.
    arrayOfInt[0] = (int)(paramFloat4 - paramFloat1);
    arrayOfInt[1] = (int)(paramFloat5 - paramFloat2);
    arrayOfFloat[1] = lookupAngle(arrayOfInt[0], arrayOfInt[1]);
    // Converts 1024ths of a turn to degrees: 256 becomes 90.
    arrayOfFloat[1] = arrayOfFloat[1] * 360.0F / 1024.0F;
    float elevation = 0.0F;
    float horizontal = (float)Math.sqrt((paramFloat4 - paramFloat1) * (paramFloat4 - paramFloat1) + (paramFloat5 - paramFloat2) * (paramFloat5 - paramFloat2));
    arrayOfInt[0] = (int)horizontal;
    // Pitch uses the first z minus the second, the reverse of the x and y order above.
    arrayOfInt[1] = (int)(paramFloat3 - paramFloat6);
    arrayOfFloat[0] = lookupAngle(arrayOfInt[0], arrayOfInt[1]);
    arrayOfFloat[0] = arrayOfFloat[0] * 360.0F / 1024.0F;
    arrayOfFloat[2] = (paramFloat3 - paramFloat6) * (paramFloat3 - paramFloat6) + horizontal * horizontal;
    arrayOfFloat[2] = (float)Math.sqrt(arrayOfFloat[2]);
    // The heading is mirrored. A raw 0 becomes 360, and the modulo maps it back to 0.
    arrayOfFloat[1] = 360.0F - arrayOfFloat[1];
    if (arrayOfFloat[1] < 0.0F) {
      arrayOfFloat[1] += 360.0F;
    }
    arrayOfFloat[1] %= 360.0F;
    return arrayOfFloat;
  }

  private static float[] getCameraPosition()
  {
    float[] arrayOfFloat1 = new float[3];
    // Transforming the origin yields elements 3, 7 and 11 of cameraMatrix, its translation part.
    float[] arrayOfFloat2 = new float[] { 0.0F, 0.0F, 0.0F, 1.0F };
    transformVector(arrayOfFloat2, cameraMatrix, arrayOfFloat2, false);
    arrayOfFloat1[0] = arrayOfFloat2[0];
    arrayOfFloat1[1] = arrayOfFloat2[1];
    arrayOfFloat1[2] = arrayOfFloat2[2];
    return arrayOfFloat1;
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

  // Draws random values until one falls within [paramInt1, paramInt2].
  private static int randomInRange(int paramInt1, int paramInt2, int paramInt3)
  {
    int i = 0;
    int j = 0;
    while (j == 0)
    {
      // nextInt() % paramInt3 keeps the sign of nextInt(), so draws fall in (-paramInt3,
      // paramInt3). The range [paramInt1, paramInt2] must overlap that interval or the loop never
      // ends.
      if ((i = random.nextInt() % paramInt3) >= paramInt1 && i <= paramInt2) {
        j = 1;
      }
    }
    return i;
  }

  private static void drawBackground(Graphics g) {
    // Maps the heading onto the 768-pixel strip, and the upper 16 bits of passCooldown add a drift
    // in degrees. Example: angle 90 with no drift gives 768 * 270 / 360 = 576, so tile 9 starts at
    // screen x 120.
    int num = backgroundSequence.length * 64 * (360 - ((int)angleTarget + (passCooldown >> 16)) % 360) / 360;

    int x = 0;
    float f = 4.5F;
    int y = 0;
    int n = 0;
    // Adds half a degree per frame in 16.16. 23592960 is 360 << 16, so the drift wraps at a full
    // turn. The new value only affects the next frame, since num was already computed above.
    passCooldown += 32768;
    passCooldown %= 23592960;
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

  private static void loadBackgrounds(int paramInt) {
    try
    {
      // Old images are dropped and collected before decoding, so they can be reclaimed first. Both
      // images use the first palette. Any exception leaves the remaining slots null.
      backgroundImages[0] = null;
      backgroundImages[1] = null;
      System.gc();
      byte[] pngBackground1 = ResourceLoader.loadBytes("/background01.png", 1835);
      byte[] pngPal1 = ResourceLoader.loadBytes("/background01pal.bin", 268);
      backgroundImages[0] = ResourceLoader.createImage(pngBackground1, pngPal1, 1835, paramInt);
      System.gc();
      byte[] pngBackground2 = ResourceLoader.loadBytes("/background02.png", 1897);
      backgroundImages[1] = ResourceLoader.createImage(pngBackground2, pngPal1, 1897, paramInt);
    }
    catch (Exception localException)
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
    short[] arrayOfShort = ResourceLoader.loadShorts("/accatantab.bin", 80);
    // Shorts 32..39 are the diagonal values. Shorts 0..15 are start and step pairs for the eight
    // blocks.
    System.arraycopy(arrayOfShort, 32, angleLookup, 2048, 8);
    int i = 0; int j = 0;
    while (i < 16)
    {
      decodeAngleTable(arrayOfShort, arrayOfShort[i], j, arrayOfShort[(i + 1)]);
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
    } catch (Exception localException) {

    }
    System.gc();
  }

  // Expands one 256-entry block of the angle table from a start value, a step and a bit mask of increments.
  private static void decodeAngleTable(short[] paramArrayOfShort, int paramInt1, int paramInt2, int paramInt3) {
    // The running value wraps to 10 bits, so entries stay in 0..1023. Increment bits are read most
    // significant first, 16 per short, from shorts 16..31. Every block reads the same 256 bits, so
    // blocks differ only by their start and step.
    int j = paramInt1;
    int k = 16;
    int i1 = 15;
    for (int i = 0; i < 256; i++)
    {
      angleLookup[(paramInt2 + i)] = ((short)(j & 0x3FF));
      if ((paramArrayOfShort[k] & 1 << i1) != 0) {
        j += paramInt3;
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
  private static int lookupAngle(int paramInt1, int paramInt2)
  {
    // Folds the vector into one octant. Bit 1024 marks negative x, 512 marks negative y, and 256
    // marks |y| < |x|, in which case the two are swapped. The index is those bits plus (smaller <<
    // 8) / larger, which stays in 0..255, so every index is below 2048. Example: (10, 5) gives 256
    // + 128 = 384.
    int i = 0;
    if (paramInt1 < 0){
      i = 1024;
      paramInt1 = -paramInt1;
    }
    if (paramInt2 < 0)
    {
      i |= 512;
      paramInt2 = -paramInt2;
    }
    // Equal magnitudes, including (0, 0), read one of the diagonal entries at 2048..2055. Here i
    // >> 8 is 0..6 because bit 256 is never set on this path.
    if (paramInt1 == paramInt2)
    {
      paramInt1 = angleLookup[(2048 + (i >> 8))];
    }
    else
    {
      if (paramInt2 < paramInt1)
      {
        i |= 256;
        int j = paramInt1;
        paramInt1 = paramInt2;
        paramInt2 = j;
      }
      if (paramInt2 == 0) {
        paramInt1 = angleLookup[i];
      } else {
        paramInt1 = angleLookup[(i + (paramInt1 << 8) / paramInt2)];
      }
    }
    return paramInt1;
  }

  private static void projectPoint(float paramFloat1, float paramFloat2, float paramFloat3, float[] paramArrayOfFloat)
  {
    float[] arrayOfFloat = new float[] { paramFloat1, paramFloat2, paramFloat3, 1.0F };
    transformVector(arrayOfFloat, viewMatrix, arrayOfFloat, false);
    // Perspective divide by view-space depth, centred on (120, 160) of a 240 x 320 screen. This is
    // float division, so zero depth gives infinity or NaN rather than an exception.
    paramArrayOfFloat[0] = arrayOfFloat[0] * focalLength / arrayOfFloat[2] + 120.0F;
    paramArrayOfFloat[1] = arrayOfFloat[1] * focalDistance / arrayOfFloat[2] + 160.0F;
  }

  private static void makeRotationMatrix(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float[] paramArrayOfFloat1, float[] paramArrayOfFloat2)
  {
    float[] localObject = new float[16];

    // Axis-angle rotation. The angle is in degrees (0.01745328 is pi / 180), and the axis
    // (paramFloat2..4) needs unit length. r holds 1 - cos, c holds sin and s holds cos. The result
    // is input * rotation, written to paramArrayOfFloat2.
    float r = 1.0F - (float)Math.cos(0.01745328F * paramFloat1);
    float c = (float)Math.sin(0.01745328F * paramFloat1);
    float s = (float)Math.cos(0.01745328F * paramFloat1);

    localObject[0] = (r * (paramFloat2 * paramFloat2) + s);
    localObject[1] = (r * (paramFloat2 * paramFloat3) - c * paramFloat4);
    localObject[2] = (r * (paramFloat2 * paramFloat4) + c * paramFloat3);
    localObject[3] = 0.0F;

    localObject[4] = (r * (paramFloat2 * paramFloat3) + c * paramFloat4);
    localObject[5] = (r * (paramFloat3 * paramFloat3) + s);
    localObject[6] = (r * (paramFloat3 * paramFloat4) - c * paramFloat2);
    localObject[7] = 0.0F;

    localObject[8] = (r * (paramFloat2 * paramFloat4) - c * paramFloat3);
    localObject[9] = (r * (paramFloat3 * paramFloat4) + c * paramFloat2);
    localObject[10] = (r * (paramFloat4 * paramFloat4) + s);
    localObject[11] = 0.0F;

    localObject[12] = 0.0F;
    localObject[13] = 0.0F;
    localObject[14] = 0.0F;
    localObject[15] = 1.0F;

    multiplyMatrices(paramArrayOfFloat1, localObject, paramArrayOfFloat2);
  }

  private static void makeTranslationMatrix(float paramFloat1, float paramFloat2, float paramFloat3, float[] paramArrayOfFloat1, float[] paramArrayOfFloat2)
  {
    float[] localObject = new float[16];

    // Translation sits in elements 3, 7 and 11, matching M * v in transformVector. The result is
    // input * translation.
    localObject[0] = 1.0F;
    localObject[1] = 0.0F;
    localObject[2] = 0.0F;
    localObject[3] = paramFloat1;

    localObject[4] = 0.0F;
    localObject[5] = 1.0F;
    localObject[6] = 0.0F;
    localObject[7] = paramFloat2;

    localObject[8] = 0.0F;
    localObject[9] = 0.0F;
    localObject[10] = 1.0F;
    localObject[11] = paramFloat3;

    localObject[12] = 0.0F;
    localObject[13] = 0.0F;
    localObject[14] = 0.0F;
    localObject[15] = 1.0F;

    multiplyMatrices(paramArrayOfFloat1, localObject, paramArrayOfFloat2);
  }

  private static void multiplyMatrices(float[] paramArrayOfFloat1, float[] paramArrayOfFloat2, float[] paramArrayOfFloat3)
  {
    // The result is built in a temporary, so the output may be either input. Matrices are
    // row-major.
    float[] localObject = new float[16];

    localObject[0] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[0] + paramArrayOfFloat1[1] * paramArrayOfFloat2[4] + paramArrayOfFloat1[2] * paramArrayOfFloat2[8] + paramArrayOfFloat1[3] * paramArrayOfFloat2[12]);
    localObject[1] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[1] + paramArrayOfFloat1[1] * paramArrayOfFloat2[5] + paramArrayOfFloat1[2] * paramArrayOfFloat2[9] + paramArrayOfFloat1[3] * paramArrayOfFloat2[13]);
    localObject[2] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[2] + paramArrayOfFloat1[1] * paramArrayOfFloat2[6] + paramArrayOfFloat1[2] * paramArrayOfFloat2[10] + paramArrayOfFloat1[3] * paramArrayOfFloat2[14]);
    localObject[3] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[3] + paramArrayOfFloat1[1] * paramArrayOfFloat2[7] + paramArrayOfFloat1[2] * paramArrayOfFloat2[11] + paramArrayOfFloat1[3] * paramArrayOfFloat2[15]);

    localObject[4] = (paramArrayOfFloat1[4] * paramArrayOfFloat2[0] + paramArrayOfFloat1[5] * paramArrayOfFloat2[4] + paramArrayOfFloat1[6] * paramArrayOfFloat2[8] + paramArrayOfFloat1[7] * paramArrayOfFloat2[12]);
    localObject[5] = (paramArrayOfFloat1[4] * paramArrayOfFloat2[1] + paramArrayOfFloat1[5] * paramArrayOfFloat2[5] + paramArrayOfFloat1[6] * paramArrayOfFloat2[9] + paramArrayOfFloat1[7] * paramArrayOfFloat2[13]);
    localObject[6] = (paramArrayOfFloat1[4] * paramArrayOfFloat2[2] + paramArrayOfFloat1[5] * paramArrayOfFloat2[6] + paramArrayOfFloat1[6] * paramArrayOfFloat2[10] + paramArrayOfFloat1[7] * paramArrayOfFloat2[14]);
    localObject[7] = (paramArrayOfFloat1[4] * paramArrayOfFloat2[3] + paramArrayOfFloat1[5] * paramArrayOfFloat2[7] + paramArrayOfFloat1[6] * paramArrayOfFloat2[11] + paramArrayOfFloat1[7] * paramArrayOfFloat2[15]);

    localObject[8] = (paramArrayOfFloat1[8] * paramArrayOfFloat2[0] + paramArrayOfFloat1[9] * paramArrayOfFloat2[4] + paramArrayOfFloat1[10] * paramArrayOfFloat2[8] + paramArrayOfFloat1[11] * paramArrayOfFloat2[12]);
    localObject[9] = (paramArrayOfFloat1[8] * paramArrayOfFloat2[1] + paramArrayOfFloat1[9] * paramArrayOfFloat2[5] + paramArrayOfFloat1[10] * paramArrayOfFloat2[9] + paramArrayOfFloat1[11] * paramArrayOfFloat2[13]);
    localObject[10] = (paramArrayOfFloat1[8] * paramArrayOfFloat2[2] + paramArrayOfFloat1[9] * paramArrayOfFloat2[6] + paramArrayOfFloat1[10] * paramArrayOfFloat2[10] + paramArrayOfFloat1[11] * paramArrayOfFloat2[14]);
    localObject[11] = (paramArrayOfFloat1[8] * paramArrayOfFloat2[3] + paramArrayOfFloat1[9] * paramArrayOfFloat2[7] + paramArrayOfFloat1[10] * paramArrayOfFloat2[11] + paramArrayOfFloat1[11] * paramArrayOfFloat2[15]);

    localObject[12] = (paramArrayOfFloat1[12] * paramArrayOfFloat2[0] + paramArrayOfFloat1[13] * paramArrayOfFloat2[4] + paramArrayOfFloat1[14] * paramArrayOfFloat2[8] + paramArrayOfFloat1[15] * paramArrayOfFloat2[12]);
    localObject[13] = (paramArrayOfFloat1[12] * paramArrayOfFloat2[1] + paramArrayOfFloat1[13] * paramArrayOfFloat2[5] + paramArrayOfFloat1[14] * paramArrayOfFloat2[9] + paramArrayOfFloat1[15] * paramArrayOfFloat2[13]);
    localObject[14] = (paramArrayOfFloat1[12] * paramArrayOfFloat2[2] + paramArrayOfFloat1[13] * paramArrayOfFloat2[6] + paramArrayOfFloat1[14] * paramArrayOfFloat2[10] + paramArrayOfFloat1[15] * paramArrayOfFloat2[14]);
    localObject[15] = (paramArrayOfFloat1[12] * paramArrayOfFloat2[3] + paramArrayOfFloat1[13] * paramArrayOfFloat2[7] + paramArrayOfFloat1[14] * paramArrayOfFloat2[11] + paramArrayOfFloat1[15] * paramArrayOfFloat2[15]);

    for (int i = 0; i < 16; i++)
    {
      paramArrayOfFloat3[i] = localObject[i];
    }
  }

  private static void setIdentity(float[] paramArrayOfFloat)
  {
    paramArrayOfFloat[0] = 1.0F;
    paramArrayOfFloat[1] = 0.0F;
    paramArrayOfFloat[2] = 0.0F;
    paramArrayOfFloat[3] = 0.0F;

    paramArrayOfFloat[4] = 0.0F;
    paramArrayOfFloat[5] = 1.0F;
    paramArrayOfFloat[6] = 0.0F;
    paramArrayOfFloat[7] = 0.0F;

    paramArrayOfFloat[8] = 0.0F;
    paramArrayOfFloat[9] = 0.0F;
    paramArrayOfFloat[10] = 1.0F;
    paramArrayOfFloat[11] = 0.0F;

    paramArrayOfFloat[12] = 0.0F;
    paramArrayOfFloat[13] = 0.0F;
    paramArrayOfFloat[14] = 0.0F;
    paramArrayOfFloat[15] = 1.0F;
  }

  private static void transformVector(float[] paramArrayOfFloat1, float[] paramArrayOfFloat2, float[] paramArrayOfFloat3, boolean paramBoolean)
  {
    // With the flag set, the vector is treated as a row (v * M). Otherwise it is treated as a
    // column (M * v), which applies a translation stored in elements 3, 7 and 11. Results go to a
    // temporary first, so the output may be the input array, as projectPoint and getCameraPosition
    // pass it.
    double[] arrayOfDouble = new double[4];
    if (paramBoolean)
    {
      arrayOfDouble[0] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[0] + paramArrayOfFloat1[1] * paramArrayOfFloat2[4] + paramArrayOfFloat1[2] * paramArrayOfFloat2[8] + paramArrayOfFloat1[3] * paramArrayOfFloat2[12]);
      arrayOfDouble[1] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[1] + paramArrayOfFloat1[1] * paramArrayOfFloat2[5] + paramArrayOfFloat1[2] * paramArrayOfFloat2[9] + paramArrayOfFloat1[3] * paramArrayOfFloat2[13]);
      arrayOfDouble[2] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[2] + paramArrayOfFloat1[1] * paramArrayOfFloat2[6] + paramArrayOfFloat1[2] * paramArrayOfFloat2[10] + paramArrayOfFloat1[3] * paramArrayOfFloat2[14]);
      arrayOfDouble[3] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[3] + paramArrayOfFloat1[1] * paramArrayOfFloat2[7] + paramArrayOfFloat1[2] * paramArrayOfFloat2[11] + paramArrayOfFloat1[3] * paramArrayOfFloat2[15]);
    }
    else
    {
      arrayOfDouble[0] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[0] + paramArrayOfFloat1[1] * paramArrayOfFloat2[1] + paramArrayOfFloat1[2] * paramArrayOfFloat2[2] + paramArrayOfFloat1[3] * paramArrayOfFloat2[3]);
      arrayOfDouble[1] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[4] + paramArrayOfFloat1[1] * paramArrayOfFloat2[5] + paramArrayOfFloat1[2] * paramArrayOfFloat2[6] + paramArrayOfFloat1[3] * paramArrayOfFloat2[7]);
      arrayOfDouble[2] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[8] + paramArrayOfFloat1[1] * paramArrayOfFloat2[9] + paramArrayOfFloat1[2] * paramArrayOfFloat2[10] + paramArrayOfFloat1[3] * paramArrayOfFloat2[11]);
      arrayOfDouble[3] = (paramArrayOfFloat1[0] * paramArrayOfFloat2[12] + paramArrayOfFloat1[1] * paramArrayOfFloat2[13] + paramArrayOfFloat1[2] * paramArrayOfFloat2[14] + paramArrayOfFloat1[3] * paramArrayOfFloat2[15]);
    }
    paramArrayOfFloat3[0] = ((float)arrayOfDouble[0]);
    paramArrayOfFloat3[1] = ((float)arrayOfDouble[1]);
    paramArrayOfFloat3[2] = ((float)arrayOfDouble[2]);
    paramArrayOfFloat3[3] = ((float)arrayOfDouble[3]);
  }

  private static void stepPlayer(boolean paramBoolean)
  {
    int[][] control = { { 0, 1 }, { 1, 1 }, { 1, 0 },
            { 1, -1 }, { 0, -1 }, { -1, -1 },
            { -1, 0 }, { -1, 1 } };

    // Precedence is A, D, B, C, giving 0, 2, 4 or 6. The value is shifted by 4 when mirrored is
    // set, except in phases 2 and 4, where the shift applies when it is clear.
    int j = -1;
    if (((phase == 2) || (phase == 4)) && (mirrored))
    {
      if (freezeA) {
        j = 0;
      } else if (freezeD) {
        j = 2;
      } else if (freezeB) {
        j = 4;
      } else if (freezeC) {
        j = 6;
      }
    }
    else if (((phase == 2) || (phase == 4)) && (!mirrored))
    {
      if (freezeA) {
        j = 4;
      } else if (freezeD) {
        j = 6;
      } else if (freezeB) {
        j = 0;
      } else if (freezeC) {
        j = 2;
      }
    }
    else if (!mirrored)
    {
      if (freezeA) {
        j = 0;
      } else if (freezeD) {
        j = 2;
      } else if (freezeB) {
        j = 4;
      } else if (freezeC) {
        j = 6;
      }
    }
    else if (freezeA) {
      j = 4;
    } else if (freezeD) {
      j = 6;
    } else if (freezeB) {
      j = 0;
    } else if (freezeC) {
      j = 2;
    }
    // Other camera indices keep the previous directionOffset.
    if ((cameraIndex == 2) || (cameraIndex == 4)) {
      directionOffset = 2;
    } else if ((cameraIndex == 6) || (cameraIndex == 8)) {
      directionOffset = 6;
    }

    if (j != -1)
    {
      // Wraps into 0..7, the rows of control, which run clockwise from (0, 1).
      int n = j + directionOffset;
      if (n > 7) {
        n -= 8;
      } else if (n < 0) {
        n += 8;
      }
      // While ballVelZ[2] is positive, input adjusts ballVelZ[2] and ballVelZ[0] in steps of 65536
      // and 131072 instead of moving; ballVelZ[2] never drops below 0.
      if ((paramBoolean) && (ballVelZ[2] > 0)) {
        switch (j)
        {
          case 0:
            ballVelZ[2] += 64 * 1024;
            break;
          case 2:
            if (playerState[side][6] == 0) {
              ballVelZ[0] += 64 * 1024 * 2;
            } else {
              ballVelZ[0] -= 64 * 1024 * 2;
            }
            break;
          case 4:
            ballVelZ[2] -= 64 * 1024;
            if (ballVelZ[2] < 0) {
              ballVelZ[2] = 0;
            }
            break;
          case 6:
            if (playerState[side][6] == 0) {
              ballVelZ[0] -= 64 * 1024 * 2;
            } else {
              ballVelZ[0] += 64 * 1024 * 2;
            }
            break;
        }
      }
      int vel = ballVelZ[1];
      int m = 0;
      if ((!paramBoolean) || (ballVelZ[2] == 0))
      {
        ballVelZ[0] += 64 * 1024 * 2 * control[n][0];
        ballVelZ[1] += 64 * 1024 * 2 * control[n][1];
      }
      if ((ballVelZ[1] != vel) && (ballVelZ[1] > vel)) {
        m = 1;
      }
      if (paramBoolean)
      {
        if (playerState[side][6] == 0){
          // 10485660 is 100 below 160 << 16. Reaching it while ballVelZ[1] grows caps it and
          // raises ballVelZ[2]. The other side floors at 100 without checking direction.
          if ((ballVelZ[1] >= 10485660) && (m == 1)) {
            ballVelZ[2] += 64 * 1024;
            ballVelZ[1] = 10485660;
          }
        }else if (ballVelZ[1] <= 100){
          ballVelZ[2] += 64 * 1024;
          ballVelZ[1] = 100;
        }
      }
    }
    // Cleared so each input acts on one call only.
    freezeA = false;
    freezeD = false;
    freezeB = false;
    freezeC = false;
  }

  private static int resolveCell(int paramInt) {
    // paramInt packs the group as paramInt / 11 and the member as paramInt % 11. grid[...][4] and
    // grid[...][1] must be nonzero, as both are divisors.
    int[] localObject = units[(paramInt / 11)][(paramInt % 11)];
    int j = 0;
    int k = 0;
    // k is the middle index of grid[...][1] entries: 5 gives 2, 4 gives 1.
    if ((grid[localObject[23]][1] & 0x1) != 0) {
      k = grid[localObject[23]][1] / 2;
    } else {
      k = grid[localObject[23]][1] / 2 - 1;
    }
    int m;
    // A non-negative mode picks from row m of paletteData. Negative modes compute the index: -1
    // loops, -2 stops at the last entry, -3 stops at k, -4 holds between k and the last entry, and
    // -5 counts downward as the counter rises. Other negative values give 0.
    if ((m = grid[localObject[23]][5]) >= 0) {
      j = paletteData[m][(localObject[22] / grid[localObject[23]][4])];
    } else{
      switch (m)
      {
        case -4:
          j = localObject[22] / grid[localObject[23]][4];
          if (j < k) { j = k;
          }
          if (j > grid[localObject[23]][1] - 1) {
            j = grid[localObject[23]][1] - 1;
          }
          break;
        case -3:
          j = localObject[22] / grid[localObject[23]][4];
          if (j > k) { j = k;
          }
          break;
        case -5:
          j = grid[localObject[23]][1] - localObject[22] / grid[localObject[23]][4] % grid[localObject[23]][1];
          break;
        case -1:
          j = localObject[22] / grid[localObject[23]][4] % grid[localObject[23]][1];
          break;
        case -2:
          j = localObject[22] / grid[localObject[23]][4];
          if (j > grid[localObject[23]][1] - 1) {
            j = grid[localObject[23]][1] - 1;
          }
          break;
      }
    }
    // The result is also kept in eventIndex.
    eventIndex = (j + cellOffsets[localObject[23]][2]);
    return eventIndex;
  }

  private static void updateSway() {
    angleOffset = 0;
    // offsideCount sweeps in steps of 5 and turns once it passes a bound, so it can exceed
    // maxPlayers by up to 5. Example with maxPlayers 20: 15, 20, 25, 20, 15.
    if (isFirstHalf)
    {
      offsideCount -= 5;
      if (offsideCount < 0 - maxPlayers) {
        isFirstHalf = false;
      }
    }
    else
    {
      offsideCount += 5;
      if (offsideCount > maxPlayers) {
        isFirstHalf = true;
      }
    }
    // An alternating +10 or -10 is added on each call on top of the sweep.
    angleOffset = offsideCount;
    if (isSecondHalf) {
      angleOffset -= 10;
    } else {
      angleOffset += 10;
    }
    isSecondHalf = !isSecondHalf;
  }

  private static void updateClampedPoints() {
    boolean bool = false;
    float[] arrayOfFloat = new float[2];
    float[] localObject = new float[2];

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
          if (cameraDist != null) {
            bool = true;
            arrayOfFloat[0] = (float)cameraDist[0];
            arrayOfFloat[1] = cameraDist[1];
          }
          break;
        case 1:
          if (ballX != null)
          {
            bool = true;
            arrayOfFloat[0] = (float)ballX[0];
            arrayOfFloat[1] = ballX[1];
          }
          else if (((flags == 8192) || (flags == 262144) || (flags == 524288)) && (
                  (side ==0) && (target != null)))
          {
            bool = true;
            arrayOfFloat[0] = target[0];
            arrayOfFloat[1] = target[1];
          }
          break;
        case 2:
          if (ballY != null) {
            bool = true;
            arrayOfFloat[0] = ballY[0];
            arrayOfFloat[1] = ballY[1];
          }
          break;
      }
      if (bool)
      {
        // Converts 16.16 coordinates to world units centred at 48 and 80 on the two axes, then
        // projects them onto the z = 0 plane.
        arrayOfFloat[0] = ((arrayOfFloat[0] / 65536.0F - 48.0F) * 85.604164F);
        arrayOfFloat[1] = ((arrayOfFloat[1] / 65536.0F - 80.0F) * 75.675F);
        projectPoint(arrayOfFloat[0], arrayOfFloat[1], 0.0F, localObject);

        // Inside the visible area: draw the marker at the point itself.
        if ((localObject[0] < 230.0F) && (localObject[0] > 10.0F) && (localObject[1] > 10.0F) && (localObject[1] < 310.0F))
        {
          // This branch stores world coordinates. The other branch stores screen coordinates and a
          // table offset.
          markerEnabled[i][1] = true;
          clampedPoints[i][0] = arrayOfFloat[0];
          clampedPoints[i][1] = arrayOfFloat[1];
        }
        else
        {
          markerEnabled[i][0] = true;
          // Bits of m: 1 top, 2 right, 4 bottom, 8 left. A point in the 10-pixel margin sets none
          // of them, leaving m at 0 and the projected position unchanged.
          int m = 0;
          if (localObject[0] > 240.0F)
          {
            localObject[0] = 239.0F;
            m |= 2;
          }
          else if (localObject[0] < 0.0F)
          {
            localObject[0] = 1.0F;
            m |= 8;
          }
          if (localObject[1] > 320.0F)
          {
            localObject[1] = 319.0F;
            m |= 4;
          }
          else if (localObject[1] < 0.0F)
          {
            localObject[1] = 1.0F;
            m |= 1;
          }
          int n = 0;
          // Each source owns 24 bytes of edgeTable in four 6-byte blocks: 0 bottom, 6 left, 12
          // top, 18 right. Bottom-right uses the right block, top-right the top block, and both
          // left corners the left block.
          n = i * 4 * 6;
          switch (m)
          {
            case 1:
              n += 12;
              localObject[1] = 0.0F + edgeTable[(n + 5)];
              break;
            case 6:
              n += 18;
              localObject[0] = 240.0F;
              localObject[1] = (320 - edgeTable[(n + 5)]);
              break;
            case 4:
              n += 0;
              localObject[1] = 320.0F;
              break;
            case 8:
              n += 6;
              localObject[0] = (0.0F + (edgeTable[(n + 4)] & 0xFF));
              break;
            case 2:
              n += 18;
              localObject[0] = 240.0F;
              break;
            case 12:
              n += 6;
              localObject[0] = (0.0F + (edgeTable[(n + 4)] & 0xFF));
              localObject[1] = (320 - (edgeTable[(n + 5)] & 0xFF));
              break;
            case 9:
              n += 6;
              localObject[0] = (0.0F + (edgeTable[(n + 4)] & 0xFF));
              localObject[1] = (0.0F + (edgeTable[(n + 5)] & 0xFF));
              break;
            case 3:
              n += 12;
              localObject[0] = 240.0F;
              localObject[1] = 0.0F + edgeTable[(n + 5)];
          }
          clampedPoints[i][0] = localObject[0];
          clampedPoints[i][1] = localObject[1];
          clampedPoints[i][2] = n;
        }
      }
    }
  }
}
