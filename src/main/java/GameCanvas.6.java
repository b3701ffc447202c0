import javax.microedition.lcdui.Canvas;

/**
 * Match logic kept in static state. Pitch is 96 by 160 units in 16.16 fixed point, so x runs 0 to
 * 6291456 and y 0 to 10485760.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static int setPieceStep;
   private static int[][] tableData;
   private static byte[] byteData;
   private static int[][][] players;
   private static int offsetScale;
   private static int elapsedScale;
   private static int clockStart;
   private static int periodOffset;
   private static int elapsedUnits;
   private static int[] savedBallPos;
   private static int[] intBuffer;
   public static int[][] teamStats;
   private static int[] ball;
   private static int chargePower;
   private static int chargeTime;
   private static int activeTeam;
   private static int nextState;
   public static int gameMode;
   public static int matchType;
   private static int delayTimer;
   private static int stateTimer;
   public static int period;
   public static int tieBreakMode;
   private static int[] sinTable;
   private static int[] ballOwner;
   private static int[] markedPlayer;
   private static int[] passTarget;
   private static int[] altPassTarget;
   private static int[] kickTaker;
   private static int[] receiver;
   private static int[] nearestPlayer;
   private static int[] focusPoint;
   private static int[] centerMarker;
   private static int foulX;
   private static int foulY;
   private static int[] foulPlayer;
   private static int foulTeam;
   private static int[] sideActor;
   private static int foulType;
   private static int pauseCounter;
   private static boolean aiPass;
   private static boolean aiAltPass;
   private static boolean aiDribble;
   private static boolean aiShoot;
   private static boolean pressing;
   private static int pressMode;
   private static boolean keyUp;
   private static boolean keyDown;
   private static boolean keyLeft;
   private static boolean keyRight;
   private static boolean[][] buttonStates = {{false, false, false}, {false, false, false}};
   private static int[] penaltyTakers;
   private static int cursorX;
   private static int cursorY;
   private static int nearestDistance;
   private static int avoidCooldown = 0;
   private static int frameCount;
   public static boolean flashEnabled;
   private static int gameState;
   public static int menuScreen;
   public static boolean sidesSwapped;
   public static char[][][] animFrames;
   public static byte[][] animIndex;
   public static int resultMessage;
   private static int[] hintTimer;
   private static boolean clockRunning;

   // Pitch coordinates are 16.16 fixed point; (3145728, 5242880) is the centre spot.
   private static void changeState(int newState, int followState) {
      int[] probe = new int[13];
      // Read before gameState is overwritten; case 16384 needs it to tell whether play came from
      // state 64.
      int previousState = gameState;
      gameState = newState;
      nextState = followState;
      switch(newState) {
      case 1:
         setTeamState(0, 4);
         setTeamState(1, 4);
         stateTimer = 70;
         return;
      case 2:
         startHalfTime();
         stateTimer = 250;
         return;
      case 4: {
         setTeamState(0, 0);
         setTeamState(1, 0);
         stateTimer = 50;
         // The shirt index is taken before [51] is raised. A player whose [51] reaches 2 is
         // skipped by every kickoff and set-piece search below.
         byte shirt = animIndex[foulTeam ^ 1][foulPlayer[13]];
         if(++foulPlayer[51] == 2) {
            ++teamStats[foulTeam ^ 1][13];
            setPlayerAction(foulPlayer, foulTeam, 0, 5242880, 80);
         } else {
            ++teamStats[foulTeam ^ 1][14];
            setPlayerAction(foulPlayer, foulTeam, 0, 0, 81);
            if(sideActor != null && sideActor[25] == 86) {
               sideActor[0] = -262144;
            }
         }

         // The new [51] count is kept in the animFrames cell and, for a team whose
         // teamStats[..][0] is 1, also in SaveData.playerCards.
         animFrames[foulTeam ^ 1][shirt * 3 + 2][0] = (char)foulPlayer[51];
         if(teamStats[foulTeam ^ 1][0] == 1) {
            SaveData.playerCards[shirt] = (byte)animFrames[foulTeam ^ 1][shirt * 3 + 2][0];
         }
         break;
      }
      case 8: {
         stateTimer = 50;
         int first = 0;
         // Picks the highest-numbered eligible outfielder: keeper 0 excluded, [51] below 2, bit 24
         // of [10] clear. They go to x 47, and a second one goes to x 53.
         for(int i = 10; i > 0; --i) {
            if(players[activeTeam][i][51] < 2 && (players[activeTeam][i][10] & 16777216) == 0) {
               setPlayerAction(players[activeTeam][i], activeTeam, 3080192, 5242880, 5);
               first = i;
               break;
            }
         }

         for(int i = 10; i > 0; --i) {
            if(players[activeTeam][i][51] < 2 && i != first && (players[activeTeam][i][10] & 16777216) == 0) {
               setPlayerAction(players[activeTeam][i], activeTeam, 3473408, 5242880, 6);
               return;
            }
         }
         break;
      }
      case 16:
         ball[0] = 3145728;
         ball[1] = 5242880;
         ball[2] = 0;
         placeBall(ball);
         ball[10] = 0;
         stateTimer = 20;
         return;
      case 32:
      case 8388608:
         centerMarker[0] = 3145728;
         centerMarker[1] = 5242880;
         centerMarker[6] = -5;
         SoundPlayer.play(2, false);
         vibrate(1000);
         stateTimer = 80;
         if(gameMode != 4 && gameMode != 3) {
            int scoringTeam;
            // Which team is credited comes from the half the ball is in and teamStats[0][6]. Modes
            // 3 and 4 keep no tally.
            if(ball[1] < 5242880) {
               scoringTeam = teamStats[0][6] == 0 ? 0 : 1;
            } else {
               scoringTeam = teamStats[0][6] == 1 ? 0 : 1;
            }

            // Counter [8] is the one nextPeriod compares to detect a draw.
            ++teamStats[scoringTeam ^ 1][8];
            setTeamState(scoringTeam, 7);
            return;
         }
         break;
      case 64:
         pauseCounter = 0;
         clockRunning = true;
         // Backdates the start so the clock resumes at periodOffset plus elapsedUnits rather than
         // zero. The int cast wraps, but later int subtraction still gives the right difference.
         clockStart = (int)System.currentTimeMillis() - periodOffset * offsetScale - elapsedUnits * elapsedScale;
         ball[10] &= ~0x100;

         for(int team = 0; team < 2; ++team) {
            if(players[team][0][25] != 68 && players[team][0][25] != 38) {
               setPlayerAction(players[team][0], 0, 0, 0, 26);
            }
         }
         break;
      case 128:
         stateTimer = 5;
         return;
      case 256:
         hintTimer[0] = 300;
         ballOwner = null;
         passTarget = null;
         altPassTarget = null;
         ball[0] = savedBallPos[0];
         ball[1] = savedBallPos[1];
         ball[2] = savedBallPos[2];
         placeBall(ball);

         for(int i = 1; i < 11; ++i) {
            int[] player = players[activeTeam][i];
            // Prefers an outfielder on the same side of the centre line as the saved ball. Player
            // 10 is always accepted, so the search ends at the last index.
            if((i == 10 || player[0] < 3145728 && savedBallPos[0] < 3145728 || player[0] > 3145728 && savedBallPos[0] > 3145728)
                  && player[51] < 2 && (player[10] & 16777216) == 0) {
               setPlayerAction(player, -1, savedBallPos[0] + (savedBallPos[0] < 3145728 ? -196608 : 196608), savedBallPos[1], 11);
               return;
            }
         }
         break;
      case 512:
         stateTimer = 5;
         return;
      case 1024: {
         hintTimer[0] = 300;
         ballOwner = null;
         // Corner spot on the saved ball's side. The taker stands 4 units (262144) further out.
         ball[0] = savedBallPos[0] < 3145728 ? 1 : 6225920;
         ball[1] = savedBallPos[1] < 5242880 ? 1 : 10420224;
         ball[2] = 0;
         placeBall(ball);
         int[] taker;
         kickTaker = taker = pickTaker(0, activeTeam);
         resetPlayers();
         setPlayerAction(taker, -1, ball[0] + (ball[0] < 3145728 ? -262144 : 262144), ball[1], 11);
         arrangeTeams();
         // The camera point is 21 units from the ball's end line, or 160 - 21 = 139 when the ball
         // is in the far half.
         focusPoint[0] = 3145728;
         focusPoint[1] = 1376256;
         focusPoint[2] = 0;
         if(ball[1] > 5242880) {
            focusPoint[1] = 10485760 - focusPoint[1];
            return;
         }
         break;
      }
      // Falls through so these states also clear the direction keys and set the focus point.
      case 33554432:
         stateTimer = 20;
      case 2048:
      case 65536:
         keyUp = false;
         keyDown = false;
         keyLeft = false;
         keyRight = false;
         focusPoint[0] = 3145728;
         focusPoint[1] = 1376256;
         focusPoint[2] = 0;
         if(ball[1] > 5242880) {
            focusPoint[1] = 10485760 - focusPoint[1];
            return;
         }
         break;
      case 4096:
         stateTimer = 10;
         return;
      case 8192: {
         hintTimer[0] = 300;
         kickTaker = null;
         ballOwner = null;
         receiver = null;
         nearestPlayer = null;
         stateTimer = 40;
         // The ball goes 14 units (917504) off centre, at y 9 or 151. The keeper goes to y 2 or
         // 158.
         ball[0] = 3145728 + (savedBallPos[0] < 3145728 ? -917504 : 917504);
         ball[1] = savedBallPos[1] < 5242880 ? 589824 : 9895936;
         ball[2] = 0;
         placeBall(ball);
         resetPlayers();
         int keeperX = 3145728 + (savedBallPos[0] < 3145728 ? -917504 : 917504);
         int keeperY = savedBallPos[1] < 5242880 ? 131072 : 10354688;
         setPlayerAction(players[activeTeam][0], activeTeam, keeperX, keeperY, 11);
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = players[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == activeTeam && receiverFound == 0
                        && (i == 1 && ball[0] <= 3145728 || i == formationTable[teamStats[team][1]][1] && ball[0] > 3145728)) {
                     receiver = player;
                     setPlayerAction(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     setPlayerAction(player, team, player[18], player[19], 76);
                  }
               }
            }
         }

         probe[0] = ball[0];
         // Random row 0 to 9 units past the centre line when random() is non-negative.
         probe[1] = 5242880 + (MathUtil.random() % 10 << 16);
         int[] ownNearest = findNearestPlayer(probe, activeTeam, 1);
         int[] otherNearest = findNearestPlayer(probe, activeTeam ^ 1, 1);
         // findNearestPlayer reports distance only through nearestDistance. The calls are repeated
         // so the own-team distance is captured before the opposing call overwrites it.
         findNearestPlayer(probe, activeTeam, 1);
         int ownDistance = nearestDistance;
         findNearestPlayer(probe, activeTeam ^ 1, 1);
         if(ownDistance > nearestDistance) {
            nearestPlayer = otherNearest;
         } else {
            nearestPlayer = ownNearest;
         }

         // In mode 2 the distance test is ignored and the pick follows activeTeam.
         if(gameMode == 2) {
            if(activeTeam == 1) {
               nearestPlayer = otherNearest;
               return;
            }

            nearestPlayer = ownNearest;
            return;
         }
         break;
      }
      case 16384: {
         SoundPlayer.play(0, false);
         savedBallPos[0] = ball[0];
         savedBallPos[1] = ball[1];
         savedBallPos[2] = ball[2];
         stateTimer = 25;
         // ball[18] packs index << 1 | team. For example, player 7 of team 1 is stored as 15.
         int lastTouch = ball[18];
         if(players[lastTouch & 1][lastTouch >> 1][25] == 9) {
            setPlayerAction(players[lastTouch & 1][lastTouch >> 1], lastTouch & 1, 0, 0, 0);
         }

         // Only mode 1 hands the restart to the other side; every other mode gives it to team 0.
         if(gameMode == 1) {
            activeTeam ^= 1;
            teamStats[0][5] = activeTeam;
            teamStats[1][5] = activeTeam;
         } else {
            activeTeam = 0;
         }

         if(gameMode == 4 && previousState == 64) {
            delayTimer = 20;
         }

         ball[10] = 0;
         return;
      }
      case 131072: {
         setPieceStep = 0;
         kickTaker = null;
         ballOwner = null;
         hintTimer[0] = 300;

         for(int i = 0; i < 5; ++i) {
            ball[i] = 0;
         }

         ball[0] = foulX;
         ball[1] = foulY;
         resetPlayers();
         arrangeGoalKick();
         // The aim point lies 7.5 units (491520) past centre on the far side, at the attacked end
         // line. The taker stands 10 sine steps behind the ball on that line.
         int side = ball[0] < 3145728 ? 1 : -1;
         int aimX = side * 491520 + 3145728;
         int aimY;
         if(activeTeam == 0 && teamStats[0][6] == 1 || activeTeam == 1 && teamStats[1][6] == 1) {
            aimY = 0;
         } else {
            aimY = 10485760;
         }

         // Deltas are cut to 8.8 before MathUtil.angle. The angle is in 256 steps, so sinTable[a +
         // 64 & 255] is the cosine.
         int angle = MathUtil.angle(aimX - ball[0] >> 8, aimY - ball[1] >> 8);
         int[] taker;
         setPlayerAction(taker = pickTaker(1, activeTeam), activeTeam, ball[0] - sinTable[angle & 255] * 10, ball[1] - sinTable[angle + 64 & 255] * 10, 11);
         // Mode 4 puts the taker straight onto [14],[15] instead of walking there.
         if(gameMode == 4) {
            taker[0] = taker[14];
            taker[1] = taker[15];
         }

         arrangeTeams();
         return;
      }
      case 262144: {
         kickTaker = null;
         if(ball[0] < 3145728) {
            // Keeper targets are x 32 or 64 and y 20 or 140, on the ball's quarter.
            players[activeTeam][0][14] = 2097152;
         } else {
            players[activeTeam][0][14] = 4194304;
         }

         if(ball[1] < 5242880) {
            players[activeTeam][0][15] = 1310720;
         } else {
            players[activeTeam][0][15] = 9175040;
         }

         resetPlayers();
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = players[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == activeTeam && receiverFound == 0
                        && (i == 1 && ball[0] <= 3145728 || i == formationTable[teamStats[team][1]][1] && ball[0] > 3145728)) {
                     receiver = player;
                     setPlayerAction(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     setPlayerAction(player, team, player[18], player[19], 76);
                  }
               }
            }
         }
         break;
      }
      case 524288: {
         hintTimer[0] = 300;
         kickTaker = null;
         ballOwner = null;
         receiver = null;
         nearestPlayer = null;
         stateTimer = 40;
         setPlayerAction(players[activeTeam][0], activeTeam, 0, 0, 12);
         resetPlayers();
         int receiverFound = 0;

         for(int team = 0; team < 2; ++team) {
            for(int i = 1; i < 11; ++i) {
               int[] player;
               if((player = players[team][i])[51] < 2 && (player[10] & 16777216) == 0) {
                  if(team == activeTeam && receiverFound == 0
                        && (i == 1 && ball[0] <= 3145728 || i == formationTable[teamStats[team][1]][1] && ball[0] > 3145728)) {
                     receiver = player;
                     setPlayerAction(player, -1, player[18], player[19] + -sinTable[player[20] + 64 & 255] * 20, 17);
                     receiverFound = 1;
                  } else {
                     setPlayerAction(player, team, player[18], player[19], 76);
                  }
               }
            }
         }

         probe[0] = ball[0];
         probe[1] = 5242880 + (MathUtil.random() % 10 << 16);
         int[] ownNearest = findNearestPlayer(probe, activeTeam, 0);
         int[] otherNearest = findNearestPlayer(probe, activeTeam ^ 1, 0);
         findNearestPlayer(probe, activeTeam, 0);
         int ownDistance = nearestDistance;
         findNearestPlayer(probe, activeTeam ^ 1, 0);
         if(ownDistance > nearestDistance) {
            nearestPlayer = otherNearest;
         } else {
            nearestPlayer = ownNearest;
         }

         if(gameMode == 2) {
            if(activeTeam == 1) {
               nearestPlayer = otherNearest;
               return;
            }

            nearestPlayer = ownNearest;
            return;
         }
         break;
      }
      case 1048576:
         centerMarker[0] = 3145728;
         centerMarker[1] = 5242880;
         centerMarker[6] = -5;
         SoundPlayer.play(1, false);
         setTeamState(0, 6);
         setTeamState(1, 6);
         stateTimer = 100;
         return;
      case 2097152:
         startReplay();
         // Set again after startReplay so the state is 2097152 whatever that call leaves.
         gameState = 2097152;
         return;
      case 4194304:
         finishMatch();
         return;
      case 16777216: {
         hintTimer[0] = 300;
         ballOwner = null;
         ball[0] = 3145728;
         // Penalty spot at y 17 or 143. The taker starts 6 units (393216) nearer the centre.
         ball[1] = ball[1] < 5242880 ? 1114112 : 9371648;
         ball[10] = 0;
         ball[2] = 0;
         placeBall(ball);
         int[] taker;
         if(gameMode == 3) {
            taker = players[activeTeam][penaltyTakers[activeTeam]];
         } else {
            taker = pickTaker(2, activeTeam);
         }

         kickTaker = taker;
         setPlayerAction(taker, -1, ball[0], ball[1] + (ball[1] < 5242880 ? 393216 : -393216), 11);
         focusPoint[0] = 3145728;
         focusPoint[1] = 1376256;
         focusPoint[2] = 0;
         if(ball[1] > 5242880) {
            focusPoint[1] = 10485760 - focusPoint[1];
            return;
         }
         break;
      }
      case 134217728:
         keyUp = false;
         keyDown = false;
         keyLeft = false;
         keyRight = false;
         cursorX = 50;
         cursorY = 50;
         return;
      case 268435456:
         return;
      default:
         break;
      }

   }

   /**
    * Advances period and sets up its start. Period 3 ends the match unless scores in [8] are level
    * and tieBreakMode is set; period 5 always goes to the shootout.
    */
   private static void nextPeriod() {
      ++period;
      elapsedUnits = 0;
      sideActor = null;
      switch(period) {
      case 1:
         periodOffset = 0;
         // Periods 1 and 3 give team 0 the kickoff, and periods 2 and 4 team 1. sidesSwapped
         // inverts this.
         activeTeam = period + 1 & 1;
         if(sidesSwapped) {
            activeTeam = 1 - activeTeam;
         }

         changeState(1, 0);
         return;
      case 2:
      case 4:
         if(period == 2) {
            periodOffset = 45;
         } else {
            periodOffset = 15;
         }

         activeTeam = period + 1 & 1;
         if(sidesSwapped) {
            activeTeam = 1 - activeTeam;
         }

         ball[0] = 3145728;
         ball[1] = 5242880;
         ball[10] &= ~0x60;
         setTeamState(0, 1);
         setTeamState(1, 1);
         changeState(8, 0);
         // Overrides the 50 set by state 8, so the kickoff waits on a different trigger.
         stateTimer = -1;
         return;
      case 3:
         if(teamStats[0][8] == teamStats[1][8] && tieBreakMode != 0) {
            switch(tieBreakMode) {
            case 1:
            case 3:
               periodOffset = 0;
               activeTeam = period + 1 & 1;
               if(sidesSwapped) {
                  activeTeam = 1 - activeTeam;
               }

               ball[0] = 3145728;
               ball[1] = 5242880;
               ball[10] &= ~0x60;
               setTeamState(0, 1);
               setTeamState(1, 1);
               changeState(8, 0);
               stateTimer = -1;
               return;
            case 2:
               ball[0] = 3145728;
               ball[1] = 10354688;
               // Mode 3 is the shootout. The ball is put at y 158 before screen 6 opens.
               gameMode = 3;
               openScreen(6);
               break;
            default:
               break;
            }

            return;
         }

         menuScreen = 4;
         resultMessage = -1;
         if(matchType == 1) {
            resultMessage = 23;
         }

         openScreen(3);
         return;
      case 5:
         ball[0] = 3145728;
         ball[1] = 10354688;
         gameMode = 3;
         openScreen(6);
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
      int offsetX = foulX - 3145728;
      int depth = foulY;
      if(teamStats[foulTeam][6] == 0) {
         // depth becomes the distance from the end line the fouling team defends, per
         // teamStats[foulTeam][6].
         depth = 10485760 - depth;
      }

      activeTeam = foulTeam ^ 1;
      if(foulType == 4) {
         ++teamStats[foulTeam ^ 1][15];
      } else {
         ++teamStats[foulTeam ^ 1][12];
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
      if(ballOwner != null) {
         setPlayerAction(ballOwner, -1, 0, 0, 0);
         ballOwner = null;
      }

   }

   /**
    * Hands the ball to player. ball[18] is read for the previous toucher before it is rewritten
    * below, so this order must stay.
    */
   private static void takePossession(int[] player, int team) {
      boolean teamChanged = false;
      if(activeTeam != team) {
         teamChanged = true;
      }

      teamStats[0][3] = 0;
      teamStats[1][3] = 0;
      int lastTouch = ball[18];
      int action;
      if((action = players[lastTouch & 1][lastTouch >> 1][25]) == 9 || action == 38 || action == 37) {
         if(team == activeTeam) {
            setPlayerAction(players[lastTouch & 1][lastTouch >> 1], -1, 0, 0, 0);
         } else {
            // Lost to the other team: the previous holder gets action 14.
            setPlayerAction(players[lastTouch & 1][lastTouch >> 1], -1, 0, 0, 14);
            if(teamStats[lastTouch & 1][0] == 1 && players[lastTouch & 1][lastTouch >> 1] == ballOwner) {
               ballOwner = null;
            }
         }
      }

      boolean resetAi = true;
      // A pass in flight (bits 0x460 of ball[10]) that reaches its intended target, coded in [28]
      // like ball[18], keeps the AI charge and intent.
      if((ball[10] & 1120) != 0) {
         int intended = players[lastTouch & 1][lastTouch >> 1][28];
         if(team == (intended & 1) && player[13] == intended >> 1) {
            resetAi = false;
         }
      }

      if(resetAi) {
         chargeTime = 0;
         chargePower = 0;
         aiDribble = false;
         aiShoot = false;
         aiPass = false;
      }

      copyValues(player, ball, 3, 2);
      // The ball sits 200 * sin >> 8 ahead of the player along heading [17].
      ball[0] = player[0] + (sinTable[player[17] & 255] * 200 >> 8);
      ball[1] = player[1] + (sinTable[player[17] + 64 & 255] * 200 >> 8);
      ball[6] = 0;
      ball[10] = 0;
      ball[10] |= 128;
      activeTeam = team;
      ball[18] = player[13] << 1 | team;
      // A keeper gets [26] = 29 instead of a carrying action.
      if(player[13] == 0) {
         player[26] = 29;
      } else if(ball[2] >= 313344) {
         setPlayerAction(player, team, 0, 0, 75);
         if(teamStats[team][0] == 1) {
            ballOwner = player;
         }
      } else {
         setPlayerAction(player, team, 0, 0, 9);
         if(teamStats[team][0] == 1) {
            ballOwner = player;
         }
      }

      if(teamChanged) {
         passTarget = null;
         altPassTarget = null;
      }

      if(gameMode == 4 && teamChanged) {
         delayTimer = 20;
      } else if(gameMode == 3) {
         updateShootout(false);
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
      if(dx * dx + dy * dy > 26214400 && (dy < 0 && teamStats[activeTeam][6] == 1 || dy > 0 && teamStats[activeTeam][6] == 0 || carrier[48] > 100) && carrier[48] > 15) {
         farAdvance = 1;
      }

      if(pressing && (pressMode == 0 || pressMode == 1)) {
         underPressure = 1;
      }

      int offsetX;
      // Near goal means within 26 units of the attacked end line and within 40 units of centre.
      if((teamStats[activeTeam][6] == 0 && ball[1] > 8716288 || teamStats[activeTeam][6] == 1 && ball[1] < 1703936) && (offsetX = ball[0] - 3145728) > -2621440 && offsetX < 2621440) {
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
               if(players[activeTeam ^ 1][i][30] < 15) {
                  int diff;
                  // Compares the opponent's reversed facing with the carrier's heading. diff ends
                  // up as 0 to 128 and turnSign picks the shorter turn.
                  int turnSign = (diff = (players[activeTeam ^ 1][i][29] + 128 & 255) - heading) > 0 ? 1 : -1;
                  if(diff < -128 || diff > 128) {
                     turnSign *= -1;
                  }

                  if(diff < 0) {
                     diff = -diff;
                  }

                  if(diff > 128) {
                     diff = 255 - diff;
                  }

                  // The cooldown drops once per nearby opponent checked, not once per frame. A
                  // head-on opponent within 16 steps triggers a 32-step (45°) swerve.
                  if(--avoidCooldown <= 0 && diff <= 16) {
                     turned = 1;
                     ball[19] = heading + 32 * (-1 * turnSign) & 255;
                     avoidCooldown = 15;
                  }
               }
            }
         } else if(carrier[20] == 0 && aheadX < 3145728 || carrier[20] == 128 && aheadX > 3145728) {
            ball[19] = heading + 32 & 255;
         } else {
            ball[19] = heading - 32 & 255;
         }
      } else {
         if(carrier[20] == 0 && aheadX < 0 || carrier[20] == 128 && aheadX > 6291456) {
            ball[19] = heading + 32 & 255;
         } else {
            ball[19] = heading - 32 & 255;
         }

         turned = 1;
      }

      findNearestPlayer(carrier, activeTeam ^ 1, 0);
      // With no swerve, a low [48] or no opponent within 15 units (983040) steers toward the
      // attacked end line at x [18].
      if(turned == 0 && (carrier[48] < 5 || nearestDistance > 983040)) {
         int goalDx = carrier[18] - carrier[0] >> 8;
         int goalDy = (teamStats[activeTeam][6] == 1 ? 0 : 10485760) - carrier[1] >> 8;
         ball[19] = MathUtil.angle(goalDx, goalDy);
      }

      // Shooting wins over passing. Targets with index 0, the keeper, are never chosen.
      if(nearGoal != 0) {
         aiShoot = true;
      } else if(underPressure != 0 || farAdvance != 0) {
         if(passTarget != null && passTarget[13] > 0) {
            carrier[28] = passTarget[13] << 1 | activeTeam;
            aiPass = true;
         } else if(altPassTarget != null && altPassTarget[13] > 0) {
            carrier[28] = altPassTarget[13] << 1 | activeTeam;
            aiAltPass = true;
         }
      }

   }

}
