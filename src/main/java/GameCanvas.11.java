import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   private static boolean optionFlag;
   private static int[][] tableData;
   private static byte[] rawData;

   /** Current match minute */
   private static int matchMinute;
   private static boolean firstRun = true;
   private static int[] valueTable;
   private static int[] indexTable;

   /** Per-team statistics; index 8 holds the score */
   public static int[][] teamStats;
   private static int[] matchData;
   private static int selectedAction;
   public static int matchMode;
   public static int competitionType;
   private static int bannerTimer;
   public static int matchPeriod;
   public static int tieBreakMode;
   private static int eventIndex = 0;
   private static int frameCount;
   private static int tickCount;
   private static int[] settings;
   private static int subState;

   /** Penalty outcomes per team and kick */
   private static boolean[][] penaltyScored;
   private static int penaltyCount;
   private static int targetX;
   private static int targetY;
   private static int messageIndex;
   private static int messageKind;
   private static int messageType;
   private static char[] tickerText;
   private static int gameState;
   public static int screenMode;
   public static boolean teamsSwapped;
   public static char[][] teamCodes;
   public static char[][] teamNames;
   public static char[][][] playerNames;
   public static byte[][] scorerIds;
   private static int loadError;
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
   private static byte[] hudData;
   private static int hudWidth;
   private static int hudHeight;
   private static int hudX;
   private static int penaltyRowY;
   private static char[] statsTitle;
   private static int[] tickerOffsets;
   private static Image targetImage;
   private static byte[] targetFrames;
   private static char[] matchTitle;


   /**
    * Renders the message dialog for the current message type and scrolls its text along the bottom.
    */
   private static void drawMessageTicker(Graphics g) {
      if(messageType == 1) {
         GameEngine.paramValues[200] = messageIndex;
         GameEngine.buildMessage(3);
         GameEngine.formatArgs[200] = messageIndex + 1;
         GameEngine.drawMode = 1;
         GameEngine.drawDialog(g);
         tickerText = null;
      } else if(messageType != 2 && (messageType != 3 || messageKind != 7)) {
         if(messageType == 4) {
            GameEngine.paramValues[2] = 24;
            GameEngine.paramValues[3] = 0;
            GameEngine.buildMessage(2);
            GameEngine.drawMode = 1;
            GameEngine.drawDialog(g);
            tickerText = null;
         }
      } else {
         GameEngine.drawMode = 1;
         GameEngine.drawDialog(g);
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
      GameEngine.drawText(g, 40, 305, 1, GameEngine.textBuffer, 0, length, 0, 17);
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
      GameEngine.stringArgs[0][3] = (byte)teamCodes[team][0];
      GameEngine.stringArgs[0][4] = (byte)teamCodes[team][1];
      GameEngine.stringArgs[0][5] = (byte)teamCodes[team][2];
      GameEngine.stringArgs[0][6] = 3;
      GameEngine.stringArgs[0][7] = 0;
      GameEngine.stringArgs[0][8] = (byte)teamCodes[1 - team][0];
      GameEngine.stringArgs[0][9] = (byte)teamCodes[1 - team][1];
      GameEngine.stringArgs[0][10] = (byte)teamCodes[1 - team][2];
      if(teamStats[team][9] > 0) {
         // This is a team's share of the index 9 statistic as a percentage. The other team gets
         // the rest, so the two add up to 100; e.g. 30 and 45 give 40 and 60. The check avoids
         // dividing when this team has 0, so two zeros give 0 and 100.
         GameEngine.formatArgs[100] = teamStats[team][9] * 100 / (teamStats[team][9] + teamStats[1 - team][9]);
      } else {
         GameEngine.formatArgs[100] = 0;
      }

      GameEngine.formatArgs[101] = 100 - GameEngine.formatArgs[100];
      GameEngine.formatArgs[102] = teamStats[team][8];
      GameEngine.formatArgs[103] = teamStats[1 - team][8];
      GameEngine.formatArgs[104] = teamStats[team][10];
      GameEngine.formatArgs[105] = teamStats[1 - team][10];
      GameEngine.formatArgs[106] = teamStats[team][11];
      GameEngine.formatArgs[107] = teamStats[1 - team][11];
      GameEngine.formatArgs[108] = teamStats[team][12];
      GameEngine.formatArgs[109] = teamStats[1 - team][12];
   }


   /**
    * Fills the message arguments with both team names and loads the match and statistics titles.
    */
   private static void buildTeamHeader() {
      int pos = 0;
      byte[] args = GameEngine.stringArgs[0];
      // Byte 0 is set to 2 and entries start at byte 1. Each entry is a name length, a zero byte,
      // then the name cut to 8 bits.
      pos++;
      args[0] = 2;

      for(int slot = 0; slot < 2; ++slot) {
         int team = slot;
         if(teamsSwapped) {
            team = 1 - slot;
         }

         int nameLength;
         // This relies on a zero terminator in each team name, since the loop has no bounds check.
         for(nameLength = 0; teamNames[team][nameLength] != 0; ++nameLength) {
            ;
         }

         GameEngine.stringArgs[0][pos] = (byte)nameLength;
         GameEngine.stringArgs[0][pos + 1] = 0;
         pos += 2;

         for(int c = 0; c < nameLength; ++c) {
            GameEngine.stringArgs[0][pos + c] = (byte)teamNames[team][c];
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
      if(screenMode == 7 || screenMode == 13) {
         return;
      }

      // Calculate text length and width
      int length;
      for(length = 0; length < text.length && text[length] != 0; ++length) {
         ;
      }

      int width = GameEngine.textWidth(1, text, 0, length);

      if(drawBackground) {
         int top = y;
         g.setClip(0, 0, 240, 320);
         // A light grey one-pixel line runs on top, with black below it.
         g.setColor(12303291);
         g.fillRect(0, top, 240, GameEngine.fontHeight(1) - 1);
         g.setColor(0);
         g.fillRect(0, top + 1, 240, GameEngine.fontHeight(1) - 3);
      }

      y--;
      g.setClip(0, 0, 240, 320);
      // A second copy follows gap pixels after the end of the text once that end is on screen.
      if(tickerOffsets[slot] + width < 240) {
         GameEngine.drawText(g, tickerOffsets[slot] + width + gap, y, 1, text, 0, length, 0, 4);
      }

      if(tickerOffsets[slot] + width < 0) {
         // Once the first copy has scrolled fully off the left, it restarts near where the
         // trailing copy was, so the loop stays continuous. The text moves 3 px per frame.
         tickerOffsets[slot] = (short)(gap - 3);
      } else {
         GameEngine.drawText(g, tickerOffsets[slot], y, 1, text, 0, length, 0, 4);
      }

      tickerOffsets[slot] -= 3;
   }


   /**
    * Draws the centre banner for match events: the animated goal letters with the scorer,
    * team names at kick-off and the various event messages.
    */
   private static void drawEventBanner(Graphics g) {
      int lineHeight = GameEngine.fontHeight(0);
      int messageId = -1;
      g.setClip(0, 0, 240, 320);
      if(gameState != 32) {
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

      if(gameState == 32) {
         // Nothing is drawn while bannerTimer exceeds 50, and above 40 only the letters are drawn,
         // without the scorer name.
         if(bannerTimer > 50) {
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

         if(bannerTimer > 40) {
            return;
         }

         // matchData[18] packs the team in bit 0 and the player slot above it. When the slot is 0,
         // eventIndex is read with the same packing.
         int scorer = matchData[18] >> 1;
         int team = matchData[18] & 1;
         byte playerId;
         if(scorer != 0) {
            playerId = scorerIds[matchData[18] & 1][matchData[18] >> 1];
         } else {
            team = eventIndex & 1;
            playerId = scorerIds[eventIndex & 1][eventIndex >> 1];
         }

         // Each player has three entries in playerNames, and the first is the name.
         char[] name = playerNames[team][playerId * 3 + 0];
         int length;
         for(length = 0; length < name.length && name[length] != 0; ++length) {
            ;
         }

         g.setClip(0, 0, 240, 320);
         // The shadow is drawn first, one pixel right and two down in colour 3, so the main text
         // sits over it.
         GameEngine.drawText(g, 121, 160 + (lineHeight << 1) + 2, 0, name, 0, length, 3, 1);
         GameEngine.drawText(g, 120, 160 + (lineHeight << 1), 0, name, 0, length, 1, 1);
      } else if(gameState == 8388608) {
         messageId = 15;
      } else if(gameState == 16384) {
         switch(selectedAction) {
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
         if(matchMode == 3 || matchMode == 4) {
            messageId = -1;
         }
      } else if(gameState == 16777216) {
         messageId = 17;
      } else if(gameState == 16) {
         switch(matchPeriod) {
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
            if(matchMinute >= 1 && (matchMinute >= 16 || matchPeriod != 4)) {
               break;
            }

            messageId = 6;
            break;
         default:
            break;
         }
      } else if(gameState == 2) {
         if(eventIndex >= 0) {
            int team = 0;
            if(teamStats[0][0] != 1) {
               team = 1;
            }

            char[] name = playerNames[team][scorerIds[0][eventIndex] * 3 + 0];
            int length;
            for(length = 0; length < name.length && name[length] != 0; ++length) {
               ;
            }

            g.setClip(0, 0, 240, 320);
            GameEngine.drawText(g, 121, 160 - lineHeight + 2, 0, name, 0, length, 3, 1);
            GameEngine.drawText(g, 120, 160 - lineHeight, 0, name, 0, length, 1, 1);
         }
      } else if(gameState == 1 && matchMode == 1) {
         int team = 0;
         if(teamsSwapped) {
            team = 1;
         }

         int homeLength;
         for(homeLength = 0; teamNames[team][homeLength] != 0; ++homeLength) {
            ;
         }

         char[] homeName = new char[homeLength];

         for(int c = 0; c < homeLength; ++c) {
            homeName[c] = teamNames[team][c];
         }

         g.setClip(0, 0, 240, 320);
         GameEngine.drawText(g, 121 + homeNameOffset, 160 - lineHeight + 2, 0, homeName, 0, homeName.length, 0, 1);
         GameEngine.drawText(g, 120 + homeNameOffset, 160 - lineHeight, 0, homeName, 0, homeName.length, 1, 1);

         int awayLength;
         for(awayLength = 0; teamNames[1 - team][awayLength] != 0; ++awayLength) {
            ;
         }

         char[] awayName = new char[awayLength];

         for(int c = 0; c < awayLength; ++c) {
            awayName[c] = teamNames[1 - team][c];
         }

         g.setClip(0, 0, 240, 320);
         GameEngine.drawText(g, 121 + awayNameOffset, 160 + lineHeight + 2, 0, awayName, 0, awayName.length, 3, 1);
         GameEngine.drawText(g, 120 + awayNameOffset, 160 + lineHeight, 0, awayName, 0, awayName.length, 1, 1);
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
      } else if(gameState == 1048576) {
         if(matchMode == 3) {
            if(teamStats[0][8] > teamStats[1][8]) {
               messageId = 9;
            } else {
               messageId = 11;
            }
         } else {
            switch(matchPeriod) {
            case 1:
               messageId = 8;
               break;
            case 2:
               if(teamStats[0][8] > teamStats[1][8]) {
                  messageId = 9;
                  break;
               }

               if(teamStats[0][8] == teamStats[1][8]) {
                  // A level score after period 2 gives message 10 when tieBreakMode is 0 or
                  // competitionType is 1. Otherwise it gives message 6 for modes 1 and 3, and
                  // message 14 for any other mode.
                  if(tieBreakMode != 0 && competitionType != 1) {
                     if(tieBreakMode != 1 && tieBreakMode != 3) {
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
               if(teamStats[0][8] > teamStats[1][8]) {
                  messageId = 9;
                  break;
               }

               if(teamStats[0][8] < teamStats[1][8]) {
                  messageId = 11;
                  break;
               }

               if(tieBreakMode == 3) {
                  messageId = 14;
                  break;
               }

               messageId = 10;
               break;
            default:
               break;
            }
         }
      } else if(gameState == 4 && subState == 3) {
         int color = 16776960;
         messageId = 12;
         g.setColor(0);
         g.fillRoundRect(78, 48, 84, 112, 5, 5);
         // A setting of 2 turns the filled panel from yellow to red and switches the message.
         if(settings[51] == 2) {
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
         GameEngine.drawText(g, 121, 162, 0, text, 0, length, 3, 1);
         GameEngine.drawText(g, 120, 160, 0, text, 0, length, 1, 1);
      }

   }


   /**
    * Draws the target frame and the marker placed inside it from the target position.
    */
   private static void drawTargetMarker(Graphics g) {
      // The marker spans 90% of the frame, starting 10% in. For width 60 and targetX 50,
      // 60*50*9/1000 = 27, plus 6 gives 33.
      int offsetX = targetFrames[0] * targetX * 9 / 1000;
      int offsetY = targetFrames[1] * targetY * 9 / 1000;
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
         if(penaltyCount < 10) {
            round = kick;
         } else {
            // After ten kicks the row shows the last five rounds from a ring of eight, so rounds
            // wrap modulo 8. With 13 kicks taken, (6 - 4) & 7 = 2, so rounds 2 to 6 are shown.
            round = ((penaltyCount >> 1) - 4 & 7) + kick & 7;
         }

         for(int team = 0; team < 2; ++team) {
            int frame;
            // Each round is a home kick then an away kick. Beyond ten kicks the newest slot shows
            // only when the count is odd, meaning home has kicked in that round and away has not.
            // Otherwise that round has not begun and stays blank.
            if(kick * 2 + team < penaltyCount && (penaltyCount < 10 || kick != 4 || (penaltyCount & 1) != 0 && team != 1)) {
               if(penaltyScored[team][round]) {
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
   private static void loadResources(int set) {
      try {
         switch(set) {
         case 0:
            hudData = ResourceLoader.loadBytes("/hud.bin", 44);
            hudImage = Image.createImage(ResourceLoader.loadBytes("/hud.png", 204), 0, 204);
            goalImage = Image.createImage(ResourceLoader.loadBytes("/goal.png", 1390), 0, 1390);
            goalFrames = ResourceLoader.loadBytes("/goal.bin", 66);
            penaltiesFrames = ResourceLoader.loadBytes("/penalties.bin", 12);
            penaltiesImage = Image.createImage(ResourceLoader.loadBytes("/penalties.png", 212), 0, 212);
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
            hudWidth = 96;
            hudHeight = 58;
            hudX = 240 - hudWidth - 4;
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
         loadError = 1;
      }
   }


   /**
    * Releases all image assets to free memory.
    */
   private static void releaseResources() {
      hudData = null;
      hudImage = null;
      goalImage = null;
      goalFrames = null;
      penaltiesImage = null;
      penaltiesFrames = null;
      letterPositions = null;
      letterStates = null;
      tickerOffsets = null;
   }
}
