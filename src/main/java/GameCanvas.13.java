import javax.microedition.lcdui.Canvas;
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
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public final class GameCanvas extends Canvas implements Runnable
{
   private static boolean followingChoreography;
   private static int[][] cellTable;
   private static int[][][] units;
   private static int[] cursor3;
   private static int side;
   public static int gameMode;
   private static int[] ballVelZ;
   private static int strikerOutcome;
   private static boolean[][] occupiedCells;
   private static int aimX2;
   private static int aimY2;
   private static int bestScore;
   private static int attackingPosition;
   private static int camTarget = 0;
   private static int difficulty;
   private static int fieldLevel;
   private static int flags;
   public static char[][][] animClips;
   public static int colorTheme;
   private static float angleTarget;
   private static float cameraPitch;
   private static float cameraHeight2;
   private static float[] cameraPos;
   public static int gameStage;
   public static int offsetY;
   private static int cameraIndex;
   private static float[][] angles;
   private static int cursor2;
   private static boolean wrapY;
   private static int focusedUnit;
   private static float[][] objectTransforms;
   private static boolean hideMarkers;
   private static float[] matrixA;
   private static float[] matrixB;
   private static float[] inverseMatrix;
   private static boolean hideBallShadow;
   private static int angleOffset;
   private static boolean[][] markerEnabled;
   private static float[][] clampedPoints;
   private static int     rollIndex;
   private static boolean isHeaderPending;
   private static int[] goalEvents;
   private static int[][] cellOffsets;
   private static Graphics3D graphics3D;
   private static Background background;
   private static PolygonMode polygonMode;
   private static Appearance ballAppearance;
   private static Texture2D ballTexture;
   private static Mesh infieldMesh;
   private static Mesh goalMesh;
   private static Mesh ballMesh2;
   private static Mesh crowdMesh;
   private static Mesh cornerMeshA;
   private static Camera mainCamera;
   private static Transform cameraTransform;
   private static Transform aimTransform;
   private static Transform compTransform;
   private static Transform instanceTransform;
   private static TriangleStripArray markStrip;
   private static VertexBuffer[] markVertexBuffers;
   private static Appearance hudAppearance;
   private static World hudWorld;
   private static Transform hudTransform;
   private static Camera hudCamera;
   private static Mesh fenceMeshSouth;
   private static Mesh cornerMeshB;
   private static Mesh cornerMeshC;
   private static Mesh cornerMeshD;
   private static World menuWorld;
   private static Camera menuCamera;
   private static float[][][][] cellList;
   private static Mesh[] playerMeshes;
   private static Mesh markerMesh;
   private static Appearance appearance;
   private static CompositingMode compositing;
   private static boolean isSetUp;
   private static Appearance[][][] playerAppearances;
   private static Mesh goalkeeperMesh;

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
         }

         for(int i = 0; i < 21; i += 3) {
            colors[i] = 70;
            colors[i + 1] = 100;
            colors[i + 2] = 70;
         }

         colorArray.set(0, 7, colors);
         markerMesh = null;
         appearance = null;
         appearance = new Appearance();
         appearance.setMaterial(null);
         appearance.setPolygonMode(polygonMode);
         appearance.setCompositingMode(compositing);
         appearance.setTexture(0, (Texture2D)null);
         // The marker is taken out of the world so it is drawn once per visible unit in
         // renderHighlights instead of once with the world.
         markerMesh = takeChildByUserId(world, 1);
         VertexBuffer vertexBuffer = markerMesh.getVertexBuffer();
         IndexBuffer indexBuffer = markerMesh.getIndexBuffer(0);
         vertexBuffer.setColors(colorArray);
         // The new mesh reuses the original vertex and index buffers but takes the new appearance
         // and the colours just set.
         markerMesh = new Mesh(vertexBuffer, indexBuffer, appearance);
         ((Node)markerMesh).setRenderingEnable(true);
      } catch (Exception e) {
         ;
      }
   }
       private static Mesh takeChildByUserId(World world, int userId) {
      int childCount = ((Group)world).getChildCount();
      
      for(int i = 0; i < childCount; ++i) {
         if (((Object3D)((Group)world).getChild(i)).getUserID() == userId) {
            childCount = i;
            break;
         }
      }

      // If no child has the id, the index stays at the child count and getChild throws. The child
      // is removed from the world, so the caller owns it and draws it separately.
      Mesh child = (Mesh)((Group)world).getChild(childCount);
      ((Group)world).removeChild(child);
      return child;
   }
       private static void loadTexture(int palette) {
      try {
         // The old texture is released and collected before decoding, so two pitch images never
         // sit in memory together.
         ballTexture = null;
         System.gc();
         byte[] paletteData = ResourceLoader.loadBytes("/threedpitchpal.bin", 2488);
         Image image = ResourceLoader.decodeImage(ResourceLoader.loadBytes("/threedpitch.png", 10475), paletteData, 10475, palette);
         // 99 is Image2D.RGB, and 228 below is Texture2D.FUNC_REPLACE, so the texture colour
         // replaces the vertex colour.
         Image2D image2D = new Image2D(99, image);
         ballTexture = new Texture2D(image2D);
         ballTexture.setBlending(228);
         ballAppearance.setTexture(0, ballTexture);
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
      mainCamera.getProjection(hudTransform);
      hudCamera.setGeneric(hudTransform);
      ((Transformable)hudCamera).setTransform(cameraTransform);
      ((Node)hudCamera).setRenderingEnable(true);
      graphics3D.render(hudWorld);
      background.setColorClearEnable(false);
      background.setDepthClearEnable(true);
      // Only depth is cleared here, so later marks and players draw over hudWorld without being
      // hidden by its depth.
      graphics3D.clear(background);
      compTransform.setIdentity();
      // The same 16.16 field-to-world mapping as the units, set 0.1 above the ground.
      compTransform.postTranslate((cursor3[0] / 65536.0f - 48.0f) * 85.604164f, (float)(cursor3[1] / 65536.0f - 80.0f) * 75.675f, 0.1f);
      compTransform.postScale(3.0f, 3.0f, 3.0f);
      compTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
      graphics3D.setCamera(mainCamera, cameraTransform);
      graphics3D.render(markVertexBuffers[3], markStrip, hudAppearance, compTransform);
      renderHighlights();
      menuCamera.setGeneric(hudTransform);
      ((Transformable)menuCamera).setTransform(cameraTransform);
      ((Node)menuCamera).setRenderingEnable(true);
      graphics3D.render(menuWorld);
      if ((flags == 2048 || flags == 65536 || flags == 33554432) && side == 0) {
         compTransform.setIdentity();
         if (ballVelZ[2] == 0 && flags != 33554432) {
            compTransform.postTranslate((ballVelZ[0] / 65536.0f - 48.0f) * 85.604164f, (float)(ballVelZ[1] / 65536.0f - 80.0f) * 75.675f, 0.1f);
         } else {
            compTransform.postTranslate((ballVelZ[0] / 65536.0f - 48.0f) * 85.604164f, (float)(ballVelZ[1] / 65536.0f - 80.0f) * 75.675f, (float)ballVelZ[2] / 65536.0f * 37.4f);
         }

         compTransform.postScale(25.0f, 25.0f, 25.0f);
         if (ballVelZ[2] == 0 && flags != 33554432) {
            compTransform.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);
         } else if (ballVelZ[1] < 5242880) {
            compTransform.postRotate(-180.0f, 0.0f, 0.0f, 1.0f);
         }

         graphics3D.render(markVertexBuffers[4], markStrip, hudAppearance, compTransform);
      }

      renderObjects();
      if (!hideMarkers && flags != 4194304 && flags != 2097152 && flags != 65536 && flags != 2048 && flags != 1024) {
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
      if (flags != 16 && flags != 8) {
         for(int i = 0; i < 3; ++i) {
            // Marker 0 is always a candidate, while markers 1 and 2 are only drawn when side is
            // not 1.
            if (markerEnabled[i][1] && (i == 0 || side != 1)) {
               compTransform.setIdentity();
               compTransform.postTranslate(clampedPoints[i][0], clampedPoints[i][1], 0.0f);
               compTransform.postRotate(180.0f, 1.0f, 0.0f, 0.0f);
               // The yaw and pitch terms undo the camera angles so each marker faces the camera.
               compTransform.postRotate(90.0f + (90.0f - angleTarget), 0.0f, 0.0f, 1.0f);
               compTransform.postRotate(90.0f - cameraPitch, 1.0f, 0.0f, 0.0f);
               compTransform.postTranslate(0.0f, 0.0f, -400.0f);
               compTransform.postScale(8.0f, 1.0f, 6.0f);
               graphics3D.render(markVertexBuffers[i], markStrip, hudAppearance, compTransform);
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
      updateCamera((float)(cursor3[0] / 65536.0f - 48.0f) * 85.604164f, (float)(cursor3[1] / 65536.0f - 80.0f) * 75.675f, 0.0f);
      float offsetX = 0.0F;
      float offsetY2 = 0.0F;
      float offsetZ = 0.0F;
      float camX = cameraPos[0];
      float camY = cameraPos[1];
      float camZ = cameraPos[2];
      // A camera whose first angle entry is 2 skips the cameraHeight2 offset along its own Z axis.
      // matrixB is the same as matrixA plus a 180 degree flip about X.
      if (angles[cameraIndex][0] == 2.0f) {
         setIdentity(matrixA);
         makeTranslationMatrix(camX, camY, camZ, matrixA, matrixA);
         makeRotationMatrix(angleTarget, 0.0f, 0.0f, 1.0f, matrixA, matrixA);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, matrixA, matrixA);
         cameraTransform.set(matrixA);
         setIdentity(matrixB);
         makeTranslationMatrix(camX, camY, camZ, matrixB, matrixB);
         makeRotationMatrix(angleTarget, 0.0f, 0.0f, 1.0f, matrixB, matrixB);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, matrixB, matrixB);
         makeRotationMatrix(180.0f, 1.0f, 0.0f, 0.0f, matrixB, matrixB);
      } else {
         setIdentity(matrixA);
         makeTranslationMatrix(camX, camY, camZ, matrixA, matrixA);
         makeRotationMatrix(angleTarget, 0.0f, 0.0f, 1.0f, matrixA, matrixA);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, matrixA, matrixA);
         makeTranslationMatrix(0.0f, 0.0f, cameraHeight2, matrixA, matrixA);
         cameraTransform.set(matrixA);
         setIdentity(matrixB);
         makeTranslationMatrix(camX, camY, camZ, matrixB, matrixB);
         makeRotationMatrix(angleTarget, 0.0f, 0.0f, 1.0f, matrixB, matrixB);
         makeRotationMatrix(cameraPitch, 1.0f, 0.0f, 0.0f, matrixB, matrixB);
         makeTranslationMatrix(0.0f, 0.0f, cameraHeight2, matrixB, matrixB);
         makeRotationMatrix(180.0f, 1.0f, 0.0f, 0.0f, matrixB, matrixB);
      }

      // If matrixB cannot be inverted, the exception is swallowed and inverseMatrix keeps the
      // previous frame's value.
      try {
         aimTransform.set(matrixB);
         aimTransform.invert();
         aimTransform.get(inverseMatrix);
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
         ((Node)crowdMesh).setRenderingEnable(true);
      } else {
         ((Node)crowdMesh).setRenderingEnable(false);
      }

      projectPoint(0.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 60.0F < 240.0F && screen[0] + 60.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         ((Node)fenceMeshSouth).setRenderingEnable(true);
      } else {
         ((Node)fenceMeshSouth).setRenderingEnable(false);
      }

      projectPoint(-4109.0F, -6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         ((Node)cornerMeshA).setRenderingEnable(true);
         ((Transformable)cornerMeshA).setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         ((Node)cornerMeshA).setRenderingEnable(false);
      }

      projectPoint(4109.0F, -6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         ((Node)cornerMeshB).setRenderingEnable(true);
         ((Transformable)cornerMeshB).setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         ((Node)cornerMeshB).setRenderingEnable(false);
      }

      projectPoint(-4109.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         ((Node)cornerMeshC).setRenderingEnable(true);
         ((Transformable)cornerMeshC).setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         ((Node)cornerMeshC).setRenderingEnable(false);
      }

      projectPoint(4109.0F, 6054.0F, 0.0F, screen);
      if (screen[0] - 20.0F < 240.0F && screen[0] + 20.0F > 0.0F && screen[1] + 20.0F > 0.0F && screen[1] - 20.0F < 320.0F) {
         ((Node)cornerMeshD).setRenderingEnable(true);
         ((Transformable)cornerMeshD).setOrientation(-60 + angleOffset, 0.0F, 0.0F, 1.0F);
      } else {
         ((Node)cornerMeshD).setRenderingEnable(false);
      }

      ((Transformable)ballMesh2).setTranslation((cursor3[0] / 65536.0F - 48.0F) * 85.604164F, (cursor3[1] / 65536.0F - 80.0F) * 75.675F, (float)cursor3[2] / 65536.0F * 37.4F + 30.0F);
      // Since cameraIndex must be 0, the last clause reduces to gameStage 0 or 3 or offsetY at
      // most 1.
      if (!hideBallShadow && cameraIndex == 0 && gameStage != 2 && (cameraIndex != 0 || gameStage == 0 || gameStage == 3 || offsetY <= 1)) {
         ((Node)infieldMesh).setRenderingEnable(false);
         ((Node)goalMesh).setRenderingEnable(false);
      } else {
         ((Node)infieldMesh).setRenderingEnable(true);
         ((Node)goalMesh).setRenderingEnable(true);
      }

      if ((flags == 65536 || flags == 2048) && side == 0) {
         ((Node)goalkeeperMesh).setRenderingEnable(true);
         ((Transformable)goalkeeperMesh).setTranslation((ballVelZ[0] / 65536.0F - 48.0F) * 85.604164F, (ballVelZ[1] / 65536.0F - 80.0F) * 75.675F, (float)ballVelZ[2] / 65536.0F * 37.4F + 30.0F);
      } else {
         ((Node)goalkeeperMesh).setRenderingEnable(false);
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
            float x = (float)(units[team][unit][0] / 65536.0F - 48.0F) * 85.604164F;
            float y = (float)(units[team][unit][1] / 65536.0F - 80.0F) * 75.675F;
            float z = (float)units[team][unit][2] / 65536.0F * 37.4F;
            projectPoint(x, y, 0.0F, screen);
            boolean onScreen = screen[0] - 10.0F < 240.0F && screen[0] + 10.0F > 0.0F && screen[1] + 10.0F > 0.0F && screen[1] - 10.0F < 320.0F;
            // A unit also qualifies when wrapY is set or it is the focused unit, even off screen.
            // Units with field 51 at 2 and field 25 not 80 are dropped, and mode 3 keeps only
            // units with y at or above 7864320, which is 120 in 16.16.
            if ((onScreen || wrapY || index == focusedUnit) && (units[team][unit][51] == 2 && units[team][unit][25] != 80) != true && (gameMode != 3 || units[team][unit][1] >= 7864320)) {
               objectTransforms[index][0] = x;
               objectTransforms[index][1] = y;
               objectTransforms[index][2] = z;
               // Field 17 is a heading in 256 steps per turn, mapped to degrees with integer
               // division, e.g. 64 gives 180 - 90 = 90.
               objectTransforms[index][3] = (float)(180 - units[team][unit][17] * 360 / 256);
               // rollIndex is 16.16 fixed point into goalEvents, so comparing it with length << 16
               // keeps rollIndex >> 16 a valid index.
               if (cameraIndex == 10 && index == cursor2 && isHeaderPending && rollIndex < goalEvents.length << 16) {
                  objectTransforms[index][4] = (float)(cellOffsets[48][2] + goalEvents[rollIndex >> 16]);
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
               float[] counts;
               (counts = cellList[bucketTeam][bucketRow][bucketSlot])[0] += 1.0F;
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
                  playerMeshes[(int)objectTransforms[index][4]].setAppearance(0, playerAppearances[team][row][slot]);
                  instanceTransform.setIdentity();
                  instanceTransform.postTranslate(objectTransforms[index][0], objectTransforms[index][1], objectTransforms[index][2]);
                  instanceTransform.postRotate(objectTransforms[index][3], 0.0F, 0.0F, 1.0F);
                  graphics3D.render(playerMeshes[(int)objectTransforms[index][4]], instanceTransform);
               }
            }
         }
      }

      // The far plane must be back at 23000 before the next frame, because drawScene copies this
      // projection into the HUD and menu cameras.
      mainCamera.setPerspective(45.0f, 0.75f, 1.0f, 23000.0f);
   }
       private static boolean debugOverlay;
}
