import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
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

	private static boolean stateFlag;

	private static int[][] intTable;

	private static byte[] byteData;

	private static int[] intData;

	private static int stateValue0;

	private static int stateValue1;

	private static int stateValue2;

	private static int stateValue3;

	private static int stateValue4;

	private static int stateValue5;

	private static int stateCounter = 0;

	public static char[][][] charTables;

	public static byte[] sharedBytes;

	private static float fovTangent;

	private static float projectionScaleX;

	private static float projectionScaleY;

	public static Random random;

	private static float[] matrixBuffer1;

	private static float[] matrixBuffer2;

	private static float[] matrixBuffer3;

	private static int goalPostAngle;

	private static int pitchVariant;

	// rows of { mesh count, first user id, first slot in segmentMeshes }
	private static int[][] segmentTable;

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

	private static Mesh ballMesh;

	private static Appearance ballAppearance;

	private static Transform ballTransform;

	private static Texture2D ballTexture;

	private static Mesh pitchMesh;

	private static Appearance pitchAppearance;

	private static Transform pitchTransform;

	private static Mesh pitchOverlayMesh;

	private static Mesh sideMesh;

	private static Appearance sideAppearance;

	private static Material sideMaterial;

	private static Transform sideTransform;

	private static PolygonMode sidePolygonMode;

	private static Mesh crossbarMesh;

	private static Appearance crossbarAppearance;

	private static Transform crossbarTransform;

	private static Transform crossbarTransform2;

	private static Mesh goalPostMesh;

	private static Appearance goalPostAppearance;

	private static Material goalPostMaterial;

	private static Transform goalPostTransform;

	private static Camera camera;

	private static Transform cameraTransform;

	private static Transform viewTransform;

	private static Transform markTransform;

	private static Transform spriteTransform;

	private static TriangleStripArray markStrip;

	private static VertexArray markPositions;

	private static VertexArray[] markTexCoords;

	private static VertexBuffer[] markVertexBuffers;

	private static Appearance markAppearance;

	private static World overlayWorld;

	private static Transform overlayTransform;

	private static Camera overlayCamera;

	private static Mesh crossbarMesh2;

	private static Mesh goalPostMesh2;

	private static Mesh goalPostMesh3;

	private static Mesh goalPostMesh4;

	private static World sceneWorld;

	private static Camera sceneCamera;

	private static Mesh[] segmentMeshes;

	private static CompositingMode overlayCompositing;

	private static Appearance[][][] appearanceSets;

	private static Mesh trophyMesh;

	private static void initRenderState() {
		resetGameState();
		// random must already be non-null here.
		random.setSeed(System.currentTimeMillis());
		matrixBuffer1 = null;
		matrixBuffer2 = null;
		matrixBuffer3 = null;
		matrixBuffer1 = new float[16];
		matrixBuffer2 = new float[16];
		matrixBuffer3 = new float[16];
		fovTangent = 22.5F;
		// 0.01745328 converts degrees to radians, so this is tan(22.5°), about 0.4142, half of the
		// 45° field of view given to the camera below. projectionScaleX then comes to about 386.3.
		fovTangent = (float) Math.tan(fovTangent * 0.01745328F);
		projectionScaleX = 160.0F / fovTangent;
		projectionScaleY = projectionScaleX;
		perspectivePolygonMode = new PolygonMode();
		perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
		// 168 is WINDING_CCW and 165 is SHADE_SMOOTH. The three modes differ only in perspective
		// correction.
		perspectivePolygonMode.setWinding(168);
		perspectivePolygonMode.setShading(165);
		sidePolygonMode = new PolygonMode();
		sidePolygonMode.setPerspectiveCorrectionEnable(true);
		sidePolygonMode.setWinding(168);
		sidePolygonMode.setShading(165);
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
		camera = new Camera();
		camera.setPerspective(45.0F, 0.75F, 1.0F, 23000.0F);
		cameraTransform = new Transform();
		viewTransform = new Transform();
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
			spriteTransform = new Transform();
			buildSprite(0);
			Object3D[] shadowObjects = Loader.load("/basicshadows.m3g");
			loadedWorld = (World) shadowObjects[0];
			setupShadows(loadedWorld);
			// Each parsed world is dropped and collected before the next file is loaded, keeping
			// only one file's scene graph in memory at a time.
			loadedWorld = null;
			System.gc();
			loadedWorld = (World) Loader.load("/pitch.m3g")[0];
			setupBall(loadedWorld);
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
			placeGoalPosts(loadedWorld);
			styleSideMeshes(loadedWorld);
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
		overlayTransform = null;
		overlayTransform = new Transform();
		overlayWorld.addChild(pitchOverlayMesh);
		overlayWorld.addChild(ballMesh);
		sceneWorld = null;
		sceneWorld = new World();
		sceneCamera = null;
		sceneCamera = new Camera();
		new Transform();
		sceneWorld.addChild(crossbarMesh);
		sceneWorld.addChild(crossbarMesh2);
		sceneWorld.addChild(goalPostMesh);
		sceneWorld.addChild(goalPostMesh2);
		sceneWorld.addChild(goalPostMesh3);
		sceneWorld.addChild(goalPostMesh4);
		sceneWorld.addChild(sideMesh);
		sceneWorld.addChild(spriteMesh);
		sceneWorld.addChild(pitchMesh);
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
		ballMesh = null;
		ballAppearance = null;
		ballTransform = null;
		ballTexture = null;
		pitchMesh = null;
		pitchAppearance = null;
		pitchTransform = null;
		pitchOverlayMesh = null;
		sideMesh = null;
		sideAppearance = null;
		sideMaterial = null;
		sideTransform = null;
		sidePolygonMode = null;
		crossbarMesh = null;
		crossbarAppearance = null;
		crossbarTransform = null;
		crossbarTransform2 = null;
		goalPostMesh = null;
		goalPostAppearance = null;
		goalPostMaterial = null;
		goalPostTransform = null;
		camera = null;
		cameraTransform = null;
		viewTransform = null;
		markTransform = null;
		spriteTransform = null;
		markStrip = null;
		markPositions = null;
		markTexCoords = null;
		markVertexBuffers = null;
		markAppearance = null;
		overlayWorld = null;
		overlayTransform = null;
		overlayCamera = null;
		crossbarMesh2 = null;
		goalPostMesh2 = null;
		goalPostMesh3 = null;
		goalPostMesh4 = null;
		sceneWorld = null;
		sceneCamera = null;
		System.gc();
		appearanceSets = (Appearance[][][]) null;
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
			byte[] offsets = ResourceLoader.loadBytes("/compmarksoff.bin", 30);
			markTransform = new Transform();
			int[] stripLengths = new int[] { 4 };
			markStrip = null;
			System.gc();
			markStrip = new TriangleStripArray(0, stripLengths);
			byte[] rawPalette = ResourceLoader.loadBytes("/compmarkspal.bin", 768);
			byte[] pixels = ResourceLoader.loadBytes("/compmarksdata.bin", 4096);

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
			markAppearance.setMaterial((Material) null);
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
				markVertexBuffers[i].setTexCoords(0, markTexCoords[i], texScale, (float[]) null);
				markVertexBuffers[i].setPositions(markPositions, 1.0F, bias);
			}

		} catch (Exception e) {
		}
	}

	private static void styleSideMeshes(World world) {
		sideMaterial = new Material();
		sideMaterial.setColor(2048, -1);
		sideMaterial.setColor(8192, -1);
		sideMaterial.setShininess(100.0F);
		sideTransform = new Transform();
		sideTransform.setIdentity();
		sideMesh = takeChildByUserId(world, 5);
		sideAppearance = sideMesh.getAppearance(0);
		sideAppearance.setPolygonMode(sidePolygonMode);
		sideAppearance.setMaterial((Material) null);
		sideMesh.setAppearance(0, sideAppearance);
		sideAppearance = null;
		// Scales the side mesh to 83 percent in all three axes.
		sideMesh.setScale(0.83F, 0.83F, 0.83F);
	}

	private static void styleTrophy(World world) {
		try {
			sideTransform = new Transform();
			sideTransform.setIdentity();
			trophyMesh = takeChildByUserId(world, 9);
			Appearance appearance = trophyMesh.getAppearance(0);
			appearance.setPolygonMode(flatPolygonMode);
			appearance.setMaterial((Material) null);
			trophyMesh.setAppearance(0, appearance);
			System.gc();
		} catch (Exception e) {
		}
	}

	private static void placeGoalPosts(World world) {
		goalPostMaterial = new Material();
		goalPostMaterial.setColor(2048, -1);
		goalPostMaterial.setColor(8192, -1);
		goalPostMaterial.setShininess(100.0F);
		goalPostTransform = new Transform();
		goalPostTransform.setIdentity();
		goalPostMesh = takeChildByUserId(world, 6);
		goalPostAppearance = goalPostMesh.getAppearance(0);
		goalPostAppearance.setPolygonMode(flatPolygonMode);
		goalPostAppearance.setMaterial((Material) null);
		goalPostMesh.setAppearance(0, goalPostAppearance);
		goalPostAppearance = null;
		// Copies are made before any rotation, so each post gets exactly one turn of
		// (goalPostAngle - 60) degrees instead of stacking rotations.
		goalPostMesh2 = (Mesh) goalPostMesh.duplicate();
		goalPostMesh3 = (Mesh) goalPostMesh.duplicate();
		goalPostMesh4 = (Mesh) goalPostMesh.duplicate();
		// The four posts sit at (±4109, ±6054).
		goalPostMesh.setTranslation(-4109.0F, -6054.0F, 0.0F);
		goalPostMesh.preRotate((float) (-60 + goalPostAngle), 0.0F, 0.0F, 1.0F);
		goalPostMesh2.setTranslation(4109.0F, -6054.0F, 0.0F);
		goalPostMesh2.preRotate((float) (-60 + goalPostAngle), 0.0F, 0.0F, 1.0F);
		goalPostMesh3.setTranslation(-4109.0F, 6054.0F, 0.0F);
		goalPostMesh3.preRotate((float) (-60 + goalPostAngle), 0.0F, 0.0F, 1.0F);
		goalPostMesh4.setTranslation(4109.0F, 6054.0F, 0.0F);
		goalPostMesh4.preRotate((float) (-60 + goalPostAngle), 0.0F, 0.0F, 1.0F);
	}

	private static void placeCrossbar(World world) {
		try {
			crossbarTransform = new Transform();
			crossbarTransform.setIdentity();
			crossbarTransform.postTranslate(0.0F, -6054.0F, 0.0F);
			crossbarTransform2 = new Transform();
			crossbarTransform2.setIdentity();
			crossbarTransform2.postTranslate(0.0F, 6054.0F, 0.0F);
			crossbarTransform2.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
			crossbarMesh = takeChildByUserId(world, 4);
			crossbarAppearance = crossbarMesh.getAppearance(0);
			crossbarAppearance.setPolygonMode(flatPolygonMode);
			crossbarAppearance.setCompositingMode(alphaCompositing);
			Texture2D texture = crossbarAppearance.getTexture(0);
			crossbarAppearance.setTexture(0, texture);
			crossbarMesh.setAppearance(0, crossbarAppearance);
			crossbarAppearance = null;
			crossbarMesh2 = null;
			// Duplicated before translation and rotation. The copy is turned 180° about Z so it
			// faces the opposite way at y = +6054.
			crossbarMesh2 = (Mesh) crossbarMesh.duplicate();
			crossbarMesh.setTranslation(0.0F, -6054.0F, 0.0F);
			crossbarMesh2.setTranslation(0.0F, 6054.0F, 0.0F);
			crossbarMesh2.preRotate(180.0F, 0.0F, 0.0F, 1.0F);
		} catch (Exception e) {
		}
	}

	private static void setupBall(World world) {
		ballTransform = new Transform();
		ballTransform.setIdentity();
		ballMesh = takeChildByUserId(world, 1);
		ballAppearance = ballMesh.getAppearance(0);
		ballTexture = ballAppearance.getTexture(0);
		ballAppearance.setMaterial((Material) null);
		ballAppearance.setPolygonMode(perspectivePolygonMode);
		ballAppearance.setCompositingMode(replaceCompositing);
		ballMesh.setAppearance(0, ballAppearance);
	}

	private static void addPitchMesh(World world, int userId) {
		pitchTransform = new Transform();
		pitchTransform.setIdentity();
		pitchTransform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
		pitchMesh = takeChildByUserId(world, userId);
		pitchAppearance = pitchMesh.getAppearance(0);
		pitchAppearance.setPolygonMode(flatPolygonMode);
		pitchAppearance.setCompositingMode(replaceCompositing);
		pitchAppearance.setMaterial((Material) null);
		Texture2D texture = pitchAppearance.getTexture(0);
		// 228 is FUNC_REPLACE, so texel colour replaces the fragment colour.
		texture.setBlending(228);
		pitchAppearance.setTexture(0, texture);
		pitchMesh.setAppearance(0, pitchAppearance);
		pitchAppearance = null;
		System.gc();
	}

	private static void addMeshWithAppearance(World world, int userId) {
		try {
			// The overlay mesh shares the pitch's Appearance object, so changing one changes both.
			// addPitchMesh must run first. Otherwise the exception is swallowed and
			// pitchOverlayMesh is not set.
			Appearance appearance = pitchMesh.getAppearance(0);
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

}
