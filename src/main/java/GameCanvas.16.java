import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class GameCanvas extends Canvas implements Runnable {

	private static boolean stateFlag;
	public static int tickCount;
	private static int[][] grid;
	private static byte[] byteBuffer2;
	private static int[][][] units;
	private static int phase2;
	private static int[] angleTable;
	private static int[] destination;
	private static int[] awayFouls;
	public static int[][] playerState;
	private static int[] cursor3;
	private static int side;
	private static int[] carSpeeds;
	private static int[] dirTableFwd;
	private static int[] dirTableRev;
	private static int selectedMenu, pendingMode;
	public static int gameMode;
	private static int[] shadowVector;
	private static int[] ballVelZ;
	private static int windScale, aiTimer;
	private static int fadeLevel, flags;
	public static int currentScreen;
	public static char[][][] animFrames;
	public static byte[] byteBuffer;
	private static char[] labelBuffer;
	private static Image iconImage;
	private static byte[] edgeTable;
	public static int gameStage;
	private static int cameraIndex;
	private static float[][] angles;
	private static int listIndex;
	private static int[][] listItems;
	private static int randomIndex;
	private static int[] dribbleStates;
	private static int cursor2;
	private static boolean[] substitutedPlayers;
	private static int blinkCounter, dribbleTimer, offsetB;
	private static boolean hideMarkers;
	private static boolean[][] markerEnabled;
	private static float[][] clampedPoints;
	private static boolean isInjured;
	// Replay ring buffer of 6500 ints; -32768 marks the start of a frame.
	private static int[] formationOrder;
	private static int resetTimer, cameraLock, selectedPlayer;
	private static byte musicVolume;
	private static Image headerImage;
	private static byte[] headerData;
	public static byte animTick2;
	private static Image[] buttonImages;
	private static byte[] buttonData;
	private static boolean isPlayerTurn;
	private static int idleCounter, lastSelected;
	private static boolean isGameOver;
	private static char[] charBuffer;
	// Saved replay clips; bannerWidths holds start, end and type per clip.
	private static int[] indexBuffer;
	private static int replayPos, flagIndex;
	private static byte bufferMode;
	private static byte[] bannerData;
	private static int[] bannerWidths;

	/**
	 * Draws up to three markers from one sheet. The clip is set to the frame size
	 * (edgeTable[index], [index + 1]) and the sheet shifted by its offset ([index + 2], [index +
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
				g.setClip((int) clampedPoints[i][0] - (edgeTable[index + 4] & 0xff),
						  (int) clampedPoints[i][1] - (edgeTable[index + 5] & 0xff), edgeTable[index + 0],
						  edgeTable[index + 1]);
				g.drawImage(iconImage,
							(int) clampedPoints[i][0] - (edgeTable[index + 4] & 0xff) - (edgeTable[index + 2]
									& 0xff), (int) clampedPoints[i][1] - (edgeTable[index + 5] & 0xff)
									- (edgeTable[index + 3] & 0xff), 20);
			}
		}
	}



	private static void setDirection(boolean b) {
		if (b) {
			// 90 or 270 apply only in stages 0 and 2; other stages always get 0.
			angles[0][8] = (gameStage == 0 || gameStage == 2) ? 90.0f : 0.0f;

		} else {
			angles[0][8] = (gameStage == 0 || gameStage == 2) ? 270.0f : 0.0f;
		}
	}

	/**
	 * Places array at distance n5 from (n3, n4) at the angle of (n3 - n, n4 - n2). Sin gives x and
	 * cos gives y, so 0 degrees points along +y. Integer math truncates, e.g. 256 gives 90 and
	 * 1023 gives 359.
	 */
	private static void computeEndpoint(final int n, final int n2, final int n3, final int n4, final int n5, final int[] array) {
		// angle in 1024 steps per turn, converted to degrees
		final int value = lookupAngle(n3 - n, n4 - n2) * 360 / 1024;
		final float[] array3 = new float[2];
		// 0.01745328 converts degrees to radians (pi / 180).
		array3[0] = (float) Math.sin(value * 0.01745328F) * n5;
		array3[1] = (float) Math.cos(value * 0.01745328F) * n5;
		array[0] = (int) (n3 + array3[0]);
		array[1] = (int) (n4 + array3[1]);
	}

	/**
	 * An exception in any step ends this paint silently, so later overlays are skipped for the
	 * frame.
	 */
	private static void paintGame(final Graphics g) {
		try {
			// Bit 1 resets substitutions, marks only player 10, and starts blinkCounter at -50.
			if ((flags & 1) != 0x0) {
				for (int i = 0; i < 22; ++i) {
					substitutedPlayers[i] = false;
				}
				cursor2 = 10;
				substitutedPlayers[10] = true;
				dribbleTimer = 90;
				offsetB = 90;
				blinkCounter = -50;
				reload();
			}

			if (flags != 8 && flags != 16) {
				isInjured = true;
			} else {
				isInjured = false;
			}
			if (flags == 64 && gameStage != 2) {
				g.setClip(0, 0, 240, 320);
				g.setColor(64, 35, 33);
				g.fillRect(0, 0, 240, 320);
			} else {
				drawPitch(g);
			}
			try {
				spawnActor(g);
			} catch (Exception ex5) {
			}

			if (!hideMarkers && isInjured) {
				drawSprites(g);
			}

			if (isInjured) {
				adjustGrid(g);
			}

			if (isGameOver && currentScreen != 7) {
				defaultState();
			}

			if (gameMode != 5) {
				int n2 = -1;
				if (flags == 2048 || flags == 1024) {
					n2 = 2;
				} else if (flags == 65536 || flags == 131072 || gameMode == 4) {
					if (ballVelZ[2] > 0) {
						n2 = 6;
					} else {
						n2 = 8;
					}
				} else if (flags == 8192 || flags == 524288) {
					n2 = 1;
				} else if (flags == 256) {
					n2 = 0;
				} else if (flags == 2 || flags == 1) {
					n2 = 3;
				} else if (flags == 8 || flags == 16) {
					n2 = 4;
				} else if (gameMode == 2) {
					n2 = 5;
				} else if (flags == 134217728) {
					n2 = 7;
				}
				// No text is shown while playerState[side][0] is 0.
				if (playerState[side][0] == 0) {
					n2 = -1;
				}
				if (n2 != -1) {
					final char[] text = GameEngine.textBuffer;
					GameEngine.loadText(text, 0, 10, n2);
					draw_Text(g, text, 305, 60, true, 0);
				}
			}
			if (cameraIndex != 10 && cameraIndex != 18 && gameMode != 4) {
				drawMatchEvent(g);
			}
			if (currentScreen != 7 && gameMode == 5) {
				drawMessage(g);
			}
			if (currentScreen != 7 && currentScreen != 13) {
				drawTimerBox(g);
			}
			if (phase2 == 0 && flags != 64 && (cameraIndex == 10 || cameraIndex == 18)) {
				paintText(g);
			}
			if (gameMode == 2) {
				++blinkCounter;
				if (blinkCounter > 9999) {
					blinkCounter = 0;
				}
			}
			// From the -50 reset, the screen stays black for the first four increments, which
			// happen only while gameMode is 2.
			if (blinkCounter < -46) {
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
		idleCounter = -1;
		lastSelected = -1;

		final int[] array = formationOrder;
		final int n = resetTimer;

		// search backwards for the newest frame marker
		int n3 = n - 4;
		if (n3 < 0) {
			n3 += 6500;
		}
		while (array[n3 + 0] != -32768) {
			if ((n3 -= 4) < 0) {
				n3 += 6500;
			}


		}
		selectedPlayer = n3;

		// go back up to 120 frames from there
		int n4;
		if ((n4 = n3 - 4) < 0) {
			n4 += 6500;
		}
		int i = 0;
		// Stops early if it wraps back to the newest marker, so a ring with fewer frames yields
		// all of them.
		while (i < 120 && n4 != selectedPlayer) {
			if (array[n4 + 0] == -32768) {
				cameraLock = n4;
				++i;
			}
			if ((n4 -= 4) < 0) {
				n4 += 6500;
			}
		}
		resetTimer = cameraLock;
		tickCount = 0;
		int n5 = resetTimer;
		// A new clip follows the previous one. When fewer than 6500 ints would remain below 30000,
		// older clips are dropped first.
		if (bufferMode > 0) {
			replayPos = bannerWidths[3 * (bufferMode - 1) + 1];
			if (replayPos + 6500 >= 30000) {
				trimReplay();
			}
		} else {
			replayPos = 0;
		}

		bannerWidths[3 * bufferMode + 0] = replayPos;
		// The 30000 bound cuts a clip short rather than overrun indexBuffer.
		while (n5 != selectedPlayer && replayPos < 30000) {
			indexBuffer[replayPos++] = formationOrder[n5 + 0];
			indexBuffer[replayPos++] = formationOrder[n5 + 1];
			indexBuffer[replayPos++] = formationOrder[n5 + 2];
			indexBuffer[replayPos++] = formationOrder[n5 + 3];
			n5 = (n5 + 4) % 6500;
		}
		bannerWidths[3 * bufferMode + 1] = replayPos;
		// The clip type is musicVolume. bannerData counts clips per type so trimReplay can choose
		// which to drop.
		bannerWidths[3 * bufferMode + 2] = musicVolume;
		bannerData[musicVolume]++;
		bufferMode++;
		// Terminator, so playback of the last clip stops at its end.
		indexBuffer[replayPos] = -32768;
		flagIndex = replayPos;
		replayPos = 0;
	}

	// Drops some saved clips to make room and packs the rest to the front.
	private static void trimReplay() {
		// array collects the dropped clip indices in ascending order.
		final int[] array = new int[bufferMode];
		final int[] array2 = new int[120];
		int n10 = 0;
		int n11 = 0;
		int n5 = 0;
		int length = 0;
		int n9;
		// Clips of type 2 are dropped first, then type 3: all of them when 3 or fewer remain,
		// otherwise every second one. Next, every second clip of whichever of types 0 and 1 is at
		// least twice as common. Otherwise every second clip of both is dropped.
		if (bannerData[2] > 0) {
			for (int i = 0; i < bufferMode; ++i) {
				if (bannerWidths[i * 3 + 2] == 2) {
					if (n10 == 1 || bannerData[2] <= 3) {
						array[length++] = i;
					}
					n10 = ((n10 == 0) ? 1 : 0);
				}
			}
			n9 = length;
			bannerData[2] -= n9;
		} else if (bannerData[3] > 0) {
			for (int j = 0; j < bufferMode; ++j) {
				if (bannerWidths[j * 3 + 2] == 3) {
					if (n10 == 1 || bannerData[3] <= 3) {
						array[length++] = j;
					}
					n10 = ((n10 == 0) ? 1 : 0);
				}
			}
			n9 = length;
			bannerData[3] -= n9;
		} else if (bannerData[0] * 2 <= bannerData[1]) {
			for (int k = 0; k < bufferMode; ++k) {
				if (bannerWidths[k * 3 + 2] == 1) {
					if (n10 == 1) {
						array[length++] = k;
					}
					n10 = ((n10 == 0) ? 1 : 0);
				}
			}
			n9 = length;
			bannerData[1] -= n9;
		} else if (bannerData[1] * 2 <= bannerData[0]) {
			for (int l = 0; l < bufferMode; ++l) {
				if (bannerWidths[l * 3 + 2] == 0) {
					if (n10 == 1) {
						array[length++] = l;
					}
					n10 = ((n10 == 0) ? 1 : 0);
				}
			}
			n9 = length;
			bannerData[0] -= n9;
		} else {
			for (int n12 = 0; n12 < bufferMode; ++n12) {
				if (bannerWidths[n12 * 3 + 2] == 0) {
					if (n10 == 1) {
						array[length++] = n12;
						--bannerData[0];
					}
					n10 = ((n10 == 0) ? 1 : 0);
				}
				if (bannerWidths[n12 * 3 + 2] == 1) {
					if (n11 == 1) {
						array[length++] = n12;
						--bannerData[1];
					}
					n11 = ((n11 == 0) ? 1 : 0);
				}
			}
			n9 = length;
		}
		int n15 = 0;
		int n16 = 0;
		for (int n17 = 0; n17 < bufferMode; ++n17) {
			// n15 advances only up to the last dropped index, so array[n15] stays in range after
			// the final drop.
			if (n17 != array[n15]) {
				// Clips are stored back to back, so n5 never exceeds a kept clip's start and data
				// only moves toward the front.
				System.arraycopy(indexBuffer, bannerWidths[n17 * 3 + 0], indexBuffer, n5,
								 bannerWidths[n17 * 3 + 1] - bannerWidths[n17 * 3 + 0]);
				array2[n16 * 3 + 0] = n5;
				n5 += bannerWidths[n17 * 3 + 1] - bannerWidths[n17 * 3 + 0];
				array2[n16 * 3 + 1] = n5;
				array2[n16 * 3 + 2] = bannerWidths[n17 * 3 + 2];
				++n16;
			} else if (n15 < n9 - 1) {
				++n15;
			}
		}
		bannerWidths = null;
		System.gc();
		// 120 ints hold 40 clips of start, end and type.
		bannerWidths = new int[120];
		for (int n18 = 0; n18 < n16; ++n18) {
			bannerWidths[n18 * 3 + 0] = array2[n18 * 3 + 0];
			bannerWidths[n18 * 3 + 1] = array2[n18 * 3 + 1];
			bannerWidths[n18 * 3 + 2] = array2[n18 * 3 + 2];
		}
		replayPos = n5;
		bufferMode -= n9;
	}

	private static void drawReplayFrame(final Graphics g, final int n) {
		int n18 = 0;
		int n3;
		int[] array;
		if (n == 0) {
			n3 = resetTimer;
			array = formationOrder;
		} else if (bufferMode > 0) {
			n3 = replayPos;
			array = indexBuffer;
			for (int i = 0; i < bannerWidths.length; ++i) {
				if (replayPos == bannerWidths[i]) {
					randomIndex = randomInRange(0, dribbleStates.length - 1, dribbleStates.length);
					listIndex = dribbleStates[randomIndex];
				}
			}
		} else {
			n3 = -1;
			array = null;
		}
		int n4, n5;
		if (array != null) {
			n18 = n3;
			// The header's fourth int carries two fields, the low 8 bits and the value shifted
			// down by 8, formatted as zero-padded "n4:n5".
			n5 = (array[n3 + 3] & 0xFF);
			n4 = (array[n3 + 3] >> 8);
		} else {
			n5 = -1;
			n4 = -1;
		}
		int n6;
		if (n == 0) {
			// Entries start one 5-int slot after the frame marker.
			n6 = (n3 + 5) % 6500;
		} else {
			n6 = (n3 + 5);
		}
		// keep the live positions while the frame is drawn
		final int[][][] array2 = new int[2][11][6];
		for (int j = 0; j < 2; ++j) {
			for (int k = 0; k < 11; ++k) {
				array2[j][k][0] = units[j][k][0];
				array2[j][k][1] = units[j][k][1];
				array2[j][k][2] = units[j][k][2];
				array2[j][k][3] = units[j][k][17];
				array2[j][k][4] = units[j][k][23];
				array2[j][k][5] = units[j][k][22];
			}
		}
		final int[] array3 = {0, 0, 0};
		array3[0] = cursor3[0];
		array3[1] = cursor3[1];
		array3[2] = cursor3[2];
		// Entries run until the next frame marker. Live-ring reads wrap at 6500; saved clips are
		// read linearly.
		while (array[n6 + 0] != -32768) {
			final int n7;
			// Ids 0..21 map to team n7 / 11 and player n7 % 11, e.g. 14 is team 1, player 3.
			if ((n7 = array[n6 + 0]) <= 21) {
				units[n7 / 11][n7 % 11][0] = array[n6 + 1];
				units[n7 / 11][n7 % 11][1] = array[n6 + 2];
				units[n7 / 11][n7 % 11][2] = array[n6 + 3];
				units[n7 / 11][n7 % 11][17] = (array[n6 + 4] >> 16 & 0xFF);
				units[n7 / 11][n7 % 11][23] = (array[n6 + 4] >> 8 & 0xFF);
				units[n7 / 11][n7 % 11][22] = (array[n6 + 4] >> 0 & 0xFF);
			} else if (n7 == 22) {
				cursor3[0] = array[n6 + 1];
				cursor3[1] = array[n6 + 2];
				cursor3[2] = array[n6 + 3];
			}
			if (n == 0) {
				n6 = (n6 + 5) % 6500;
			} else {
				n6 += 5;
			}
		}
		drawPitch(g);
		spawnActor(g);
		for (int l = 0; l < 2; ++l) {
			for (int n9 = 0; n9 < 11; ++n9) {
				units[l][n9][0] = array2[l][n9][0];
				units[l][n9][1] = array2[l][n9][1];
				units[l][n9][2] = array2[l][n9][2];
				units[l][n9][17] = array2[l][n9][3];
				units[l][n9][23] = array2[l][n9][4];
				units[l][n9][22] = array2[l][n9][5];
			}
		}
		cursor3[0] = array3[0];
		cursor3[1] = array3[1];
		cursor3[2] = array3[2];
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 17);
		// Clears the bottom bar, buttonData[5] * 2 + 5 pixels high.
		g.fillRect(0, 320 - (buttonData[5] * 2 + 5), 240, buttonData[5] * 2 + 5);
		if (n == 0) {
			if (idleCounter != -1) {
				g.setClip(0, 0, 240, 320);
				final char[] array4 = animFrames[idleCounter][lastSelected * 3 + 0];
				GameEngine.drawChars(g, 3, 0, 1, array4, 0, array4.length, 0, 4);

			}
			g.setClip(0, 0, 240, 320);
			new StringBuffer().append("").append(
					n4 > 9 ? new StringBuffer().append("").append(n4).toString()
						: new StringBuffer().append("0").append(n4).toString()).append(":").append(
					n5 > 9 ? new StringBuffer().append("").append(n5).toString()
						: new StringBuffer().append("0").append(n5).toString()).toString().toCharArray();
		} else {
			g.setClip(0, 0, 240, 320);
			draw_Text(g, charBuffer, 0, 60, true, 1);
		}
		if (array != null && (animTick2++ & 0xF) > 7) {
			int n10;
			if (n == 0) {
				n10 = 1;
			} else {
				n10 = 0;
			}
			g.setClip(5, 29, headerData[n10 * 4 + 0], headerData[n10 * 4 + 1]);
			g.drawImage(headerImage, 5 - headerData[n10 * 4 + 2], 29 - headerData[n10 * 4 + 3], 0);
		}
		if (n == 0 && (musicVolume == 0 || musicVolume == 1)) {
			final int n13 = 120 - buttonData[0] * 2;
			final int n14 = 320 - (buttonData[5] * 2 + 5);
			g.setClip(n13, n14, buttonData[0], buttonData[1]);
			int n15;
			if ((tickCount & 0x1) != 0x0) {
				n15 = 1;
			} else {
				n15 = 0;
			}
			g.drawImage(buttonImages[n15], n13 - buttonData[2], n14 - buttonData[3], 0);
			final char[] array6;
			(array6 = new char[1])[0] = '4';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, n13 + buttonData[0] / 2, n14 + buttonData[5], 1, array6, 0, array6.length, 0, 1);
			if ((tickCount & 0x10) != 0x0) {
				n15 = 1;
			} else {
				n15 = 0;
			}
			if (isPlayerTurn) {
				final int n16 = 120 - buttonData[4] / 2;
				g.setClip(n16, n14, buttonData[4], buttonData[5]);
				g.drawImage(buttonImages[n15], n16 - buttonData[6], n14 - buttonData[7], 0);
			} else {
				final int n17 = 120 - buttonData[8] / 2;
				g.setClip(n17, n14, buttonData[8], buttonData[9]);
				g.drawImage(buttonImages[n15], n17 - buttonData[10], n14 - buttonData[11], 0);
			}
			final char[] array7;
			(array7 = new char[1])[0] = '5';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, 120, n14 + buttonData[5], 1, array7, 0, array7.length, 0, 1);
			final int n19 = 120 + buttonData[12];
			g.setClip(n19, n14, buttonData[12], buttonData[13]);
			if ((tickCount & 0x2) != 0x0) {
				n15 = 1;
			} else {
				n15 = 0;
			}
			g.drawImage(buttonImages[n15], n19 - buttonData[14], n14 - buttonData[15], 0);
			final char[] array8;
			(array8 = new char[1])[0] = '6';
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, n19 + buttonData[12] / 2, n14 + buttonData[5], 1, array8, 0, array8.length, 0, 1);
			final char[] array9;
			final int length9 = GameEngine.loadText(array9 = GameEngine.textBuffer, 0, 11, 0);
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, 0, 320, 1, array9, 0, length9, 0, 36);
			final char[] array10;
			(array10 = new char[1])[0] = '8';
			final int n20 = 120 + buttonData[12] * 3;
			g.setClip(n20, n14 - buttonData[15], headerData[0], headerData[1]);
			g.drawImage(headerImage, n20 - headerData[2], n14 - buttonData[15] - headerData[3], 0);
			g.setClip(0, 0, 240, 320);
			GameEngine.drawChars(g, n20 + buttonData[12] / 2, n14 + buttonData[5], 1, array10, 0, 1, 0, 20);
		} else if (n == 1) {
			draw_Text(g, labelBuffer, 320 - (buttonData[5] * 2 + 5), 60, false, 0);
		}
		// While paused (isPlayerTurn true) the position stays on this frame; otherwise it moves to
		// the next frame's marker.
		if (n == 0) {
			if (isPlayerTurn) {
				n4 = n18;
			} else {
				n4 = n6;
			}
			resetTimer = n4;
		} else {
			replayPos = n6;
		}
	}

	/**
	 * The value 2097152 selects the live-ring viewer. Any other value only handles leaving, and
	 * loops clip playback back to 0 once it reaches flagIndex.
	 */
	private static void handleKey(int n) {
		if (n != 2097152) {
			if ((tickCount & 0x50) != 0x0) {
				tickCount = 0;
				if (currentScreen != 13) {
					changeScreen(14);
				}
			}
			if (replayPos >= flagIndex) {
				replayPos = 0;
			}
			return;
		}
		final int n3 = resetTimer;
		// For these two types, tickCount bits act as controls: 0x40 leaves, 0x1 and 0x2 step back
		// or forward two frames, and 0x10 toggles pause.
		if (musicVolume == 0 || musicVolume == 1) {
			if ((tickCount & 0x40) != 0x0) {
				resetTimer = selectedPlayer;
				tickCount = 0;
				replayPos = 0;
				isPlayerTurn = false;
				changeMode(pendingMode, 0);
				return;
			}
			if ((tickCount & 0x1) != 0x0) {
				isPlayerTurn = true;
				int n4 = 0;
				while (n4 < 2) {
					// Adding 6500 before % keeps the index non-negative.
					resetTimer = (resetTimer + 6500 - 4) % 6500;
					while (formationOrder[resetTimer] != -32768) {
						resetTimer = (resetTimer + 6500 - 4) % 6500;
					}
					// Reaching the newest frame cancels the step and restores the start position.
					if (resetTimer == selectedPlayer) {
						resetTimer = n3;
					}
					++n4;
				}
			} else if ((tickCount & 0x2) != 0x0) {
				isPlayerTurn = true;
				int n4 = 0;
				while (n4 < 2) {
					resetTimer = (resetTimer + 4) % 6500;
					while (formationOrder[resetTimer] != -32768) {
						resetTimer = (resetTimer + 4) % 6500;
					}
					if (resetTimer == selectedPlayer) {
						resetTimer = n3;
					}
					++n4;
				}
			} else if ((tickCount & 0x10) != 0x0) {
				isPlayerTurn = !isPlayerTurn;
				tickCount = 0;
			}
			// At the newest frame, playback restarts from the oldest saved frame and pauses.
			if (resetTimer == selectedPlayer) {
				if (!isPlayerTurn) {
					resetTimer = cameraLock;
				}
				isPlayerTurn = true;
				tickCount = 0;
			}
		} else if (resetTimer == selectedPlayer || (tickCount & 0x50) != 0x0) {
			resetTimer = selectedPlayer;
			tickCount = 0;
			changeMode(pendingMode, 0);
			return;
		}
		if ((tickCount & 0x8) != 0x0) {
			listIndex++;
			if (listIndex >= listItems[0].length) {
				listIndex = 0;
			}
			tickCount = 0;
		}
	}

	// Appends the current positions of all players and the ball as one replay frame.
	private static void defaultState() {
		// Each entry is 5 ints, so a frame is 24 slots (marker, 22 players, ball), or 120 ints.
		// The 6500-int ring therefore holds about 54 frames. 6500 is a multiple of 5, so an entry
		// never straddles the wrap.
		formationOrder[resetTimer + 0] = -32768;
		formationOrder[resetTimer + 1] = 0;
		formationOrder[resetTimer + 2] = 0;
		formationOrder[resetTimer + 3] = 0;
		resetTimer = (resetTimer + 5) % 6500;
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 11; ++j) {
				formationOrder[resetTimer + 0] = i * 11 + j;
				formationOrder[resetTimer + 1] = units[i][j][0];
				formationOrder[resetTimer + 2] = units[i][j][1];
				formationOrder[resetTimer + 3] = units[i][j][2];
				// The three values share one int, 8 bits each. drawReplayFrame unpacks them with &
				// 0xFF, so each must stay within 0..255 or it bleeds into its neighbour.
				formationOrder[resetTimer + 4] = units[i][j][17] << 16;
				final int[] array = formationOrder;
				final int n = resetTimer + 4;
				array[(n)] |= units[i][j][23] << 8;
				final int[] array2 = formationOrder;
				final int n2 = resetTimer + 4;
				array2[(n2)] |= units[i][j][22];
				resetTimer = (resetTimer + 5) % 6500;
			}
		}
		// Id 22 is the ball; ids 0..21 are team * 11 + player.
		formationOrder[resetTimer + 0] = 22;
		formationOrder[resetTimer + 1] = cursor3[0];
		formationOrder[resetTimer + 2] = cursor3[1];
		formationOrder[resetTimer + 3] = cursor3[2];
		resetTimer = (resetTimer + 5) % 6500;
	}
}
