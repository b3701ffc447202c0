import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
	private static int[][] grid;
	private static int[][][] units;
	private static int viewMode;
	private static int[] angleTable;
	public static int[][] playerState;
	private static int[] position;
	private static int side;
	private static int[] dirTableFwd;
	private static int[] dirTableRev;
	public static int gameMode;
	private static int countdown;
	public static int phase;
	private static int cursor = 0;
	private static int[] ballSprite;
	private static int[] layout;
	private static int[] target;
	private static int[] ballVelZ;
	private static int flags;
	public static byte[][] animIndex;
	public static byte[] byteBuffer;

	// Camera
	private static float angleTarget;
	private static float cameraPitch;
	private static float cameraHeight2;
	private static float[] cameraPos;
	private static float[] cameraPrev;
	private static float angleOld;
	private static float distanceOld;
	private static boolean isBallInAir;
	private static float gravity;
	private static float heightOld;
	private static boolean isGoalKick;
	private static int[] thresholds;
	private static boolean isCorner;
	private static boolean groundSnap;
	private static float fieldOfView;
	private static float climbOffset;
	private static float climbStep;
	private static float lightIntensity;
	public static int gameStage;
	public static int offsetY;
	private static int[][] cameraDistances;
	private static int cameraIndex;
	private static int previousCameraIndex;
	private static float[][] angles;
	private static int listIndex;
	private static int[][] listItems;
	private static float[][] history;
	private static int historyIndex;
	private static float[] laneOffset;
	private static float[] focusPoint;
	private static int previousFlags;
	private static float[] fixedPos;
	private static float fixedAngle;

	// Camera sequence
	private static int cursor2;
	private static boolean[] substitutedPlayers;
	private static int blinkCounter;
	private static int dribbleTimer;
	private static int offsetB;
	private static boolean chaseMode;
	private static int focusIndex;
	private static int angleIndex;
	private static boolean chaseFlag;
	private static float[][] clampBounds;
	private static int redCards;
	private static float ambientLight;
	private static float diffuseLight;
	private static int[][] neighborTable;
	private static boolean hideBallShadow;
	private static int rollIndex;
	private static boolean isHeaderPending;
	private static int[] goalEvents;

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
			setDirection( true );
		else 
			setDirection( false );
		hideBallShadow = false;
		focusIndex = -1;
		
		if(flags == 64)
			angles[0][9] = cameraDistances[gameStage][offsetY];
		
		if(flags == 2097152 || flags == 4194304) {
			int row = 0;
			if(position[1] > (80 << 16))
				row = 1;
		
			cameraIndex = listItems[row][listIndex];
			
			if(cameraIndex == 27)	{		
				targetX = (((float)position[0] / 65536f) - 48f) * 85.604164f;
				targetY = (((float)position[1] / 65536f) - 80f) * 75.675f;
				targetZ = ((float)position[2] / 65536f) * 37.4f + 30f;			
				
				// historyIndex is the slot about to be written, so stepping back two (mod 3) gives
				// the sample from two calls ago. With historyIndex 0 that is slot 1.
				int ind = historyIndex - 2;
				if(ind < 0) ind += 3;
				
				// Places the camera 15 times the ball's two-call displacement behind it, on the
				// side it came from, then 74 units higher.
				angles[27][1] = targetX + (history[ind][0] - targetX) * 15f;
				angles[27][2] = targetY + (history[ind][1] - targetY) * 15f;
				angles[27][3] = targetZ + (history[ind][2] - targetZ) * 15f;
				
				angles[27][3] += 74f;
			
				history[historyIndex][0] = targetX;
				history[historyIndex][1] = targetY;
				history[historyIndex][2] = targetZ;
				
				historyIndex++;
				if(historyIndex > 2) historyIndex = 0;	
				
				// Forces a hard cut further down, so this chase camera never eases in from the
				// previous shot.
				isBallInAir = true;		
			} 
		}
		else if(flags == 32 && countdown < (50 + 20)) {
			int member = (position[18] >> 1);
			int team = position[18] & 1;		
		
			// Orbit yaw in degrees, advancing 3 per call and wrapping below 360.
			lightIntensity += 3;
			if(lightIntensity >= 360) lightIntensity -= 360;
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
			angles[cameraIndex][7] = 90f;
			angles[cameraIndex][8] = lightIntensity;
			angles[cameraIndex][9] = 900;
			
			// Pulls back 30 units per tick in the last 60 ticks. Countdown 50 gives 900 + 300 =
			// 1200.
			if(countdown < 60)
				angles[cameraIndex][9] = 900 + ((60 - countdown) * 30);
			
			diffuseLight = 1.5f;
			ambientLight = 0.5f;
		}
		else if((flags == 1024 || flags == 2048) && side == 0) {
			focusPoint = null;
			focusPoint = new float[3];
			focusPoint[0] = (((float)ballVelZ[0] / 65536f) - 48f) * 85.604164f;
			focusPoint[1] = (((float)ballVelZ[1] / 65536f) - 80f) * 75.675f;
			focusPoint[2] = 0f;		
			
			targetX = focusPoint[0];
			targetY = focusPoint[1];
			targetZ = focusPoint[2];
			
			diffuseLight = 1.0f;
			ambientLight = 1.0f;
			
			float cornerX;
			float cornerY;
			if(position[0] < (5 << 16)) {
				if(position[1] < (5 << 16)) {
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
			else if(position[1] < (5 << 16)) {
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
				if(position[0] < (5 << 16))
					cornerX += ((dist - 6156f) / 3f) * 5f;
				else
					cornerX -= ((dist - 6156f) / 3f) * 5f;
			}
			angles[cameraIndex][1] = cornerX;
		}
		else if((flags == 65536 || flags == 134217728 || flags == 268435456) && side == 0) {
			focusPoint = null;
			focusPoint = new float[3];
			focusPoint[0] = (((float)ballVelZ[0] / 65536f) - 48f) * 85.604164f;
			focusPoint[1] = (((float)ballVelZ[1] / 65536f) - 80f) * 75.675f;
			focusPoint[2] = 0f;		
			
			targetX = focusPoint[0];
			targetY = focusPoint[1];
			targetZ = focusPoint[2];
			
			diffuseLight = 1.0f;
			ambientLight = 1.0f;
			
			cameraIndex = 11;
			int[] endpoint = new int[2];
			
			if(position[1] > (80 << 16))
				computeEndpoint((48 << 16), (160 << 16), position[0], position[1], (20 << 16), endpoint);
			else
				computeEndpoint((48 << 16), 0, position[0], position[1], (20 << 16), endpoint);
	
			angles[11][1] = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
			angles[11][2] = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
			angles[11][3] = 750.0f;		
		}
		else if(gameMode == 3) {
			if(position[1] > (80 << 16)) {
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
			diffuseLight = 1.0f;
			ambientLight = 1.0f;
			
			// Player index 0..21: side picks the block of 11.
			focusIndex = layout[13] + side * 11;
		}
		else if((flags == 8192 || flags == 262144 || flags == 524288) && side == 0) {
			targetX = (((float)target[0] / 65536f) - 48f) * 85.604164f;
			targetY = (((float)target[1] / 65536f) - 80f) * 75.675f;
			targetZ = 0f;
			int[] endpoint = new int[2];
			
			if(position[1] > (80 << 16))
				cameraIndex = 16;
			else
				cameraIndex = 15;
			
			computeEndpoint(target[0], target[1], position[0], position[1], (20 << 16), endpoint);
			angles[cameraIndex][1] = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
			angles[cameraIndex][2] = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
			angles[cameraIndex][3] = 500.0f;
			diffuseLight = 1.0f;
			ambientLight = 1.0f;
		}
		else if(flags == 256 && side == 0 && layout != null) {
			focusIndex = layout[13] + side * 11;
			
			if(layout[25] == 11) {
				if(position[0] > (48 << 16))
					angleIndex = 192;
				else
					angleIndex = 64;
			}
			
			// Integer arithmetic before the float store. angleIndex 64 gives 90 and 192 gives 270,
			// so the stored yaw is 270 or 90.
			float yaw = angleIndex * 360 / 256;
			targetZ = 500f;
			
			angles[17][8] = 360 - yaw;
			
			if(angles[17][8] > 359)
				angles[17][8] -= 360;
			else if(angles[17][8] < 0)
				angles[17][8] += 360;
			
			cameraIndex = 17;
			
			angles[17][1] = (((float)position[0] / 65536f) - 48f) * 85.604164f;
			if(position[0] > (48 << 16))
				angles[17][1] += 550f;
			else
				angles[17][1] -= 550f;
			
			angles[17][2] = (((float)position[1] / 65536f) - 80f) * 75.675f;
			angles[17][3] = 500f;					
			
			diffuseLight = 1.0f;
			ambientLight = 2.0f;
		}
		else if(viewMode == 0 && (flags == 8 || flags == 16)) {
			
			cameraIndex = 10;
			
			rollIndex += 49152;
			// 49152 is 0.75 in 16.16. The counter wraps once it reaches goalEvents.length + 15
			// whole steps.
			if(rollIndex >= (goalEvents.length + 15) << 16) rollIndex = 0;
			
			targetX = 
				(((float)units[cursor2 / 11][cursor2 % 11][0] / 65536f) - 48f) * 85.604164f;
			targetY = 
				(((float)units[cursor2 / 11][cursor2 % 11][1] / 65536f) - 80f) * 75.675f;
			targetZ = 2.5f * 100f;
			
			angles[10][7] = dribbleTimer;
			angles[10][8] = offsetB;
			
			angles[10][9] = 900f * 1f;		
			
			diffuseLight = 0.1f;
			ambientLight = 1.0f;
			
			if(chaseFlag == true) {
				isBallInAir = true;
				chaseFlag = false;
			}
			
			if(chaseMode == true) {
				cameraIndex = 18;
				isBallInAir = true;	
				
				chaseFlag = true;
			}
			else {
				// turn toward the target from the previous camera position
				if(isCorner == false) {
					int var20;
					int var21;
					var20 = (int)cameraPrev[0] - (int)targetX;	
					var21 = (int)cameraPrev[1] - (int)targetY;
					
					angles[10][8] = (float)lookupAngle(var20, -var21);	
					angles[10][8] = (angles[10][8] * 360f) / 1024f;
					
					ambientLight = 6.0f;
				}				
				isCorner = false;
				isGoalKick = true;
				thresholds[0] = 300;
				thresholds[1] = 300;
			}	
			blinkCounter++;
			if(blinkCounter > 120 || (chaseMode == true && blinkCounter > 0)) {
				blinkCounter = 0;
				int counter = 0;
				int i;			
				
				// Finds whether any of the first 11 entries is still unflagged. Setting i to 99
				// ends the scan at the first one.
				for(i = 0; i < 11; i++) {
					if(substitutedPlayers[i] == false) {
						if(i < 11) {
							counter = 1;
							i = 99;
						}
						else 
							substitutedPlayers[i] = true;
					}
				}
				// All 11 were shown. Flagging 10 and the second team's 11..21 keeps them out of
				// the random pick that follows the reset.
				if(counter == 0) { // everyone done
					
					cursor2 = 10;
					
					for(i = 0; i < 22 /* both teams */; i++) {
						substitutedPlayers[i] = false;
					}
					for(i = 11; i < 22; i++) {
						substitutedPlayers[i] = true;
					}
					substitutedPlayers[10] = true;
				}
				else {
					int newSelection = 0;
					counter = 0;
					// This terminates only because the scan above proved at least one of 0..10 is
					// unflagged.
					while(counter == 0) {
						newSelection = randomInRange(0, 10, 11);
						if(substitutedPlayers[newSelection] == false) {
							counter = 1;
							cursor2 = newSelection;
							substitutedPlayers[newSelection] = true;
							
							if(randomInRange(0, 100, 101) <= 40)
								isHeaderPending = true;
							else	
								isHeaderPending = false;
						}						
					}					
				}
			
				// The parity of the draw decides the sign, so the pitch lands on either side of 90
				// by the drawn amount.
				int randRange = randomInRange(0, 16, 16);
				if((randRange & 1) == 0)
					dribbleTimer = 90 - randRange;
				else
					dribbleTimer = 90 + randRange;
				
				// Heading 0..255 to degrees, taken from behind the player and wrapped into 0..359.
				// Heading 64 gives 180 - 90 = 90.
				offsetB = units[cursor2 / 11][cursor2 % 11][17];
				offsetB = 180 - ((offsetB * 360) / 256);
				if(offsetB < 0) offsetB += 360;
				else if(offsetB >= 360) offsetB -= 360;
				if(chaseMode == true)
					cursor2 = 5;
				
				chaseMode = false;
			}
		}
		else if(flags != 8 && flags != 16) {
			if(cameraIndex == 9) {
				targetX = fixedPos[0];
				targetY = fixedPos[1];
				targetZ = 20.0f;
				
				angles[9][8] = fixedAngle;
				
				diffuseLight = 1.0f;
				ambientLight = 1.0f;
			}
			else {
				// Leaving any of these states cuts straight to the new shot instead of easing out
				// of it.
				if(previousFlags != flags) {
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
						isBallInAir = true;
					break;
					}
				}			
				
				cameraIndex = 0;
				diffuseLight = 1.5f;
				ambientLight = 1.5f;
			}
		}
		else {
			targetX = 0f;
			targetY = 0f;
			targetZ = 0f;
			cameraIndex = 0;
			diffuseLight = 1.5f;
			ambientLight = 1.5f;
			isBallInAir = true;
		}
		
		if(gameStage == 2 && flags == 64 && side == 0 && ballSprite != null) {
			ambientLight = 4.0f;
			// Same heading conversion, then snapped to the nearest 45 degrees so the view only
			// takes eight fixed yaws.
			angles[0][8] = ballSprite[17];
			angles[0][8] /= 256f;
			angles[0][8] *= 360f;
			angles[0][8] = 360f - angles[0][8];
			if(angles[0][8] < 0f)
				angles[0][8] += 360f;
			else if(angles[0][8] >= 360f)
				angles[0][8] -= 360f;
			
			// snap to the nearest 45 degrees
			if(angles[0][8] <= 22.5f)
				angles[0][8] = 0f;
			else if(angles[0][8] <= 67.5f)
				angles[0][8] = 45f;
			else if(angles[0][8] <= 112.5f)
				angles[0][8] = 90f;
			else if(angles[0][8] <= 157.5f)
				angles[0][8] = 135f;
			else if(angles[0][8] <= 202.5f)
				angles[0][8] = 180f;
			else if(angles[0][8] <= 247.5f)
				angles[0][8] = 225f;
			else if(angles[0][8] <= 292.5f)
				angles[0][8] = 270f;
			else if(angles[0][8] <= 337.5f)
				angles[0][8] = 315f;
			else
				angles[0][8] = 0f;
			
			angles[0][7] = 75f;
		}
		else if(gameStage == 3)
			angles[0][7] = 15f;
		else
			angles[0][7] = 50f;
		
		if(gameMode == 5) {
			angles[0][7] = 15f;
			angles[0][8] = 0f;
			angles[0][9] = cameraDistances[3][1];
		}
			
		// When moving from a follow slot (type 0) to a fixed-position slot (type 2), easing has to
		// start from where the view really is.
		if(cameraIndex != previousCameraIndex
			&& ((int)angles[previousCameraIndex][0]) == 0
			&& ((int)angles[cameraIndex][0]) == 2) 
		{
			float[] cameraPosition =
				getViewPosition();
			cameraPrev[0] = cameraPosition[0];
			cameraPrev[1] = cameraPosition[1];
			cameraPrev[2] = cameraPosition[2];
		}
		previousCameraIndex = cameraIndex;
		
		if(flags == 64) {
			chaseMode = false;
		}
	
		if(cameraIndex == 0 && flags == 64) { 
			int[] endpoint = new int[2];
			
			if(ballSprite != null) {
				if(side == 0) {
					computeEndpoint(ballSprite[0], ballSprite[1], 
							position[0], position[1], (10 << 16), endpoint);
					
					targetX = (((float)endpoint[0] / 65536f) - 48f) * 85.604164f;
					targetY = (((float)endpoint[1] / 65536f) - 80f) * 75.675f;
					ballOver = true;
				}
				else {
					if(playerState[0][6] == 0) {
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
				targetX = (((float)position[0] / 65536f) - 48f) * 85.604164f;
				targetY = (((float)position[1] / 65536f) - 80f) * 75.675f;
				targetZ = 0f;
			}
		}		

		// Slot type 0 follows the target with the slot's own pitch, yaw and distance. Types 1 and
		// 2 derive them from computeVector, and type 2 then sits at the slot's stored point. A
		// type outside 0..2 leaves gravity at its last value.
		switch((int)angles[cameraIndex][0]) {
			case 0:
				cameraPos[0] = targetX;
				cameraPos[1] = targetY;
				cameraPos[2] = targetZ;
				cameraPitch = angles[cameraIndex][7];
				angleTarget = angles[cameraIndex][8];
				cameraHeight2 = angles[cameraIndex][9];				
				gravity = 5.0f;
				
				break;
				
			case 1:
				cameraPos[0] = angles[cameraIndex][4];
				cameraPos[1] = angles[cameraIndex][5];
				cameraPos[2] = angles[cameraIndex][6];	
				vec = 
					computeVector((int)angles[cameraIndex][1], (int)angles[cameraIndex][2], (int)angles[cameraIndex][3], 
							(int)cameraPos[0], (int)cameraPos[1], (int)cameraPos[2]);

				cameraPitch = vec[0];
				angleTarget = vec[1];
				cameraHeight2 = vec[2];					
				gravity = 5.0f;
				
				break;
				
			case 2:
				cameraPos[0] = targetX;
				cameraPos[1] = targetY;
				cameraPos[2] = targetZ;
				
				vec = computeVector( (int)angles[cameraIndex][1], (int)angles[cameraIndex][2], (int)angles[cameraIndex][3],
						(int)cameraPos[0], (int)cameraPos[1], (int)cameraPos[2] );
				
				cameraPitch = vec[0];
				angleTarget = vec[1];
				cameraHeight2 = vec[2];
				
				cameraPos[0] = angles[cameraIndex][1];
				cameraPos[1] = angles[cameraIndex][2];
				cameraPos[2] = angles[cameraIndex][3];
				
				gravity = 25.0f;			
				
				break;			
		}
		
		if(cameraIndex == 27)
			cameraPitch = 90f;
		
		if(cameraIndex == 0 && gameStage != 2) {
			if(phase != 2 && phase != 4) {
				if(cameraPos[0] > clampBounds[gameStage][2]) cameraPos[0] = clampBounds[gameStage][2];
				else if(cameraPos[0] < clampBounds[gameStage][0]) cameraPos[0] = clampBounds[gameStage][0];
				
				if(cameraPos[1] > clampBounds[gameStage][3]) cameraPos[1] = clampBounds[gameStage][3];
				else if(cameraPos[1] < clampBounds[gameStage][1]) cameraPos[1] = clampBounds[gameStage][1];
			}
			else {
				// Mirrored phases negate and swap the x bounds.
				if(cameraPos[0] < -clampBounds[gameStage][2]) cameraPos[0] = -clampBounds[gameStage][2];
				else if(cameraPos[0] > -clampBounds[gameStage][0]) cameraPos[0] = -clampBounds[gameStage][0];
				
				if(cameraPos[1] > clampBounds[gameStage][3]) cameraPos[1] = clampBounds[gameStage][3];
				else if(cameraPos[1] < clampBounds[gameStage][1]) cameraPos[1] = clampBounds[gameStage][1];
			}
		}
		
		// vec is reused as projectPoint's output. ±4965.0415 is x = ±58 in pitch units. The climb
		// offset grows while vec[1] is positive and shrinks below -5, and pitch never drops under
		// fieldOfView.
		if(groundSnap == true && cameraIndex == 0 && (angleTarget == 90f || angleTarget == 270f)) {
			if(angleTarget == 90f) {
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
				if((cameraPitch - climbOffset) < fieldOfView)
					climbOffset = cameraPitch - fieldOfView;
			}
			else if(vec[1] < -5f) {
				climbOffset -= climbStep;
				if(climbOffset < 0f)
					climbOffset = 0f;
			}
			
			cameraPitch -= climbOffset;
			if(cameraPitch < fieldOfView) cameraPitch = fieldOfView;
		}
		
		// These overrides run in order, so the last matching one sets the easing divisor.
		if(cameraIndex == 10) {
			if(chaseMode == true)
				gravity = 150.0f;
			else
				gravity = 15f;
		}

		if(ballOver == true) {
			gravity = 8.0f;
		}
		if(flags == 2097152 || flags == 4194304) {
			isBallInAir = true;
		}
		
		if((position[10] & 0x40) != 0) {
			gravity = 3f;
		}
		
		// Copying the targets into the "previous" values makes every easing difference below zero,
		// which turns this call into an instant cut. It must stay before the easing.
		if(isBallInAir == true) {
			for(int i = 0; i < 3; i++) 
				cameraPrev[i] = cameraPos[i];
			
			distanceOld = cameraPitch;
			angleOld = angleTarget;
			heightOld = cameraHeight2;
			
			isBallInAir = false;
		}		
		
		// If the retarget moved the camera less than the thresholds on both axes, isCorner skips
		// the yaw recalculation on the next call. A cut this call gives a distance of 0, so it
		// always sets isCorner.
		if(isGoalKick == true) {
			float[] dist;
			(dist = new float[2])[0] = cameraPos[0] - cameraPrev[0];
			dist[1] = cameraPos[1] - cameraPrev[1];
			
			if(dist[0] < 0) dist[0] = -dist[0];
			if(dist[1] < 0) dist[1] = -dist[1];
			
			if(dist[0] < thresholds[0] && dist[1] < thresholds[1])
				isCorner = true;
			isGoalKick = false;
		}	

		// ease position and height toward their targets
		if(cameraPos[0] != cameraPrev[0]) {
			// gravity is a divisor: each call covers 1/gravity of the gap. With previous 0, target
			// 100 and gravity 5, the result is 20. Every value assigned here is nonzero.
			cameraPos[0] = cameraPrev[0] + ((cameraPos[0] - cameraPrev[0]) / gravity);
		}
		if(cameraPos[1] != cameraPrev[1]) {
			cameraPos[1] = cameraPrev[1] + ((cameraPos[1] - cameraPrev[1]) / gravity);
		}
		if(cameraPos[2] != cameraPrev[2]) {
			cameraPos[2] = cameraPrev[2] + ((cameraPos[2] - cameraPrev[2]) / gravity);
		}
		if(heightOld != cameraHeight2) {
			cameraHeight2 = heightOld + ((cameraHeight2 - heightOld) / gravity);
		}
	
		if(angleOld != angleTarget) {
			float step;
			float diff;
			diff = angleTarget - angleOld;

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
			
			// ambientLight doubles as the yaw step in degrees per call, and diffuseLight as the
			// pitch step below.
			step = ambientLight;
			// Within one step the target is kept as is, which lets the angle settle exactly.
			if(diff <= step);
			else {
				// turn twice as fast while far from the target
				if(diff > (step * 2)) {
					step *= 2;
				}			
				
				if(forward == 1)
					angleTarget = angleOld + step;
				else
					angleTarget = angleOld - step;				
					
				if(angleTarget >= 360)
					angleTarget -= 360;
				else if(angleTarget < 0)
					angleTarget += 360;
			}
		}
		
		if(distanceOld != cameraPitch) {
			float step;
			float diff;
			diff = cameraPitch - distanceOld;

			int forward = 0;
			if (diff < 0F) {
				diff = -diff;
				if (diff > 180F)
					forward = 1;
			}
			else if (diff < 180F)
				forward = 1;
			
			step = diffuseLight;
			if(diff <= step);
			else {
				// turn twice as fast while far from the target
				if(diff > (step * 2)) {
					step *= 2;
				}			
				
				if(forward == 1)
					cameraPitch = distanceOld + step;
				else
					cameraPitch = distanceOld - step;				
					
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
		
		heightOld = cameraHeight2;
		angleOld = angleTarget;
		distanceOld = cameraPitch;
		
		previousFlags = flags;
		
		// pick one of eight view directions from the yaw
		if(angleTarget <= 22f)
			redCards = 0;
		else if(angleTarget <= 67f)
			redCards = 7;
		else if(angleTarget <= 112f)
			redCards = 6;
		else if(angleTarget <= 157f)
			redCards = 5;
		else if(angleTarget <= 202f)
			redCards = 4;
		else if(angleTarget <= 247f)
			redCards = 3;
		else if(angleTarget <= 292f)
			redCards = 2;
		else if(angleTarget <= 337f)
			redCards = 1;
		else
			redCards = 0;
		// The sector index runs opposite to yaw: 45 degrees gives 7 and 315 gives 1. Each
		// neighborTable row must hold at least 16 entries, and both direction tables must have
		// room for 16.
		System.arraycopy( neighborTable[redCards], 0, dirTableFwd, 0, 16 );
		System.arraycopy( neighborTable[redCards], 0, dirTableRev, 0, 16 );
	}
	
}
