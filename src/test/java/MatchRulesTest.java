/*
 * Checks the rules of a match frame by frame by writing engine state directly and then stepping
 * frames through Phone. The class setup starts the phone, opens a match, and keeps the unit
 * records (indexed by team, player and field) and an off-screen image. Before each test openPlay
 * resets the match to open play. The helpers place the ball with a velocity, step frames with key
 * bits, and read matchState, pendingState and side to see which rule fired. The drawing helpers
 * paint into the shared image and count the pixels of one colour.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of a match, frame by frame, in a match loaded through the menu. */
public class MatchRulesTest {
    /**
     * One pitch unit in the 16-fraction-bit fixed point of ball and unit coordinates. Multiplying
     * by UNIT turns units into engine values, and shifting right by 16 turns them back, so 48
     * units is 3145728.
     */
    static final int UNIT = 65536;
    /**
     * The engine's live ball record, fetched again in every openPlay, so writing through it moves
     * the real ball.
     */
    static int[] ball;
    /**
     * The unit records of both teams. Index 0 is the keeper, which is how topTeam reads it.
     */
    static int[][][] units;
    /**
     * A 240 by 320 image that the drawing checks paint into and that pixels reads back.
     */
    static Image screen;

    @BeforeClass
    public static void startMatch() throws Exception {
        Phone.start();
        Phone.match();
        units = (int[][][]) Phone.get("units");
        screen = Image.createImage(240, 320);
    }

    @Before
    public void setUp() throws Exception {
        openPlay();
    }

    /**
     * Open play at minute 10 of the first half, 0-0, every player at his place, the ball loose at
     * the centre, a slow clock.
     */
    static void openPlay() throws Exception {
        // Game mode 1 and screen 6 are the values a normal match shows during play.
        GameCanvas.gameMode = 1;
        GameCanvas.currentScreen = 6;
        GameCanvas.teamState[0][8] = GameCanvas.teamState[1][8] = 0;
        Phone.set("phase", 1);
        Phone.set("matchMinute", 10);
        // At 100000 ms per game minute, the clock does not advance during the few frames a test
        // steps.
        Phone.set("millisPerMinute", 100000);
        Phone.set("side", 0);
        Phone.set("replayCameraChoice", 0);
        ball = (int[]) Phone.get("ballState");
        // The ball is placed first because restartPlay(64) resumes play from wherever the ball
        // stands.
        roll(48, 80, 0, 0);
        Phone.call("restartPlay", 64);
        for (int t = 0; t < 2; t++) {
            for (int i = 1; i < 11; i++) {
                // Clearing field 27 and calling applyState with zeros puts each outfield player
                // back in his starting state. The keepers at index 0 are left as they are.
                units[t][i][27] = 0;
                Phone.call("applyState", units[t][i], t, 0, 0, 0);
            }
        }
    }

    /** The ball loose at (x, y) units, moving (vx, vy) units a frame, last touched by team's player 5. */
    static void roll(int x, int y, int vx, int vy, int... team) {
        // Positions and velocities are given in whole units and scaled by UNIT. Slots 2, 5 and 10
        // are cleared so that no earlier flight or flag carries over.
        ball[0] = x * UNIT;
        ball[1] = y * UNIT;
        ball[2] = 0;
        ball[3] = vx * UNIT;
        ball[4] = vy * UNIT;
        ball[5] = 0;
        ball[10] = 0;
        // The last toucher is packed as player << 1 | team, so team 0's player 5 is 10 and team
        // 1's is 11. With no team given the slot is 0.
        ball[18] = team.length == 0 ? 0 : 5 << 1 | team[0];
    }

    /** The team whose keeper stands in the goal at the top (y 0). */
    static int topTeam() {
        // A keeper whose y is below 80 units, the centre row, is in the top half, so his team
        // defends the goal at y 0.
        return units[0][0][1] < 80 * UNIT ? 0 : 1;
    }

    /** After a few frames of play (for the replay), team 1's player 9 puts the ball between the top posts. */
    static void scoreAtTheTop() throws Exception {
        // Ten frames of play come first so the replay has something to show before the goal.
        Phone.frames(10);
        openPlay();
        // The ball at (44, 1), moving 3 units a frame toward y 0, crosses the line in the next
        // frame. The last touch goes to team 1's player 9, packed as 9 << 1 | 1 = 19.
        roll(44, 1, 0, -3);
        ball[18] = 9 << 1 | 1;
        Phone.frames(1);
    }

    /**
     * Counts the pixels in rows top to bottom - 1 whose RGB, with alpha masked off, equals the
     * colour.
     */
    static int pixels(int colour, int top, int bottom) {
        int[] rgb = new int[240 * (bottom - top)];
        screen.getRGB(rgb, 0, 240, 0, top, 240, bottom - top);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xFFFFFF) == colour ? 1 : 0;
        }
        return n;
    }

    static int[] draw(String method, Object... args) throws Exception {
        // Clears the whole image with the graphics' current colour before the named method draws,
        // so each result starts from the same background.
        screen.getGraphics().fillRect(0, 0, 240, 320);
        Phone.call(method, args);
        int[] rgb = new int[240 * 320];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /** A key in the instant replay (matchState 2097152) or the highlights (4194304). */
    static void replayKey(int bits) throws Exception {
        // keyState is set first, and handleKey gets the current matchState so that it acts for
        // whichever replay is running.
        GameCanvas.keyState = bits;
        Phone.call("handleKey", Phone.num("matchState"));
    }

    @Test
    public void aGoalCountsForTheAttackersShowsTheScorerAndTheConcedingSideKicksOff() throws Exception {
        // The defending team is read before the goal, because a goal stops play before the
        // kick-off, which is what decides the ends.
        int defenders = topTeam();
        scoreAtTheTop();
        assertEquals(32, Phone.num("matchState"));
        assertEquals(1, GameCanvas.teamState[1 - defenders][8]);
        assertEquals(0, GameCanvas.teamState[defenders][8]);
        // Stepping until the countdown reaches 40 gives the goal banner time to show the scorer's
        // name in 0xFCE800, two lines below row 160.
        while (Phone.num("countdown") > 40) {
            Phone.frames(1);
        }
        Phone.canvas().paint(screen.getGraphics());
        int y = 160 + 2 * GameEngine.lineHeight(0);
        assertTrue("the scorer's name", pixels(0xFCE800, y, y + GameEngine.lineHeight(0)) > 0);
        // When the goal state 32 ends, the instant replay starts with the kick-off (8) pending,
        // and the conceding side is to take it.
        while (Phone.num("matchState") == 32) {
            Phone.frames(1);
        }
        assertEquals(2097152, Phone.num("matchState"));
        assertEquals(8, Phone.num("pendingState"));
        assertEquals(defenders, Phone.num("side"));
    }

    /**
     * The ball goes over a line, last touched by team last: play stops with the restart's banner,
     * then the restart is set.
     */
    static void out(int last, int x, int y, int vx, int vy, int restart) throws Exception {
        openPlay();
        // Side is set to the team that touched the ball last, so the check at the end shows that
        // the restart passes to 1 - last.
        Phone.set("side", last);
        roll(x, y, vx, vy, last);
        Phone.frames(1);
        // State 16384 is the stoppage that shows the banner, and pendingState already names the
        // restart that will follow.
        assertEquals(16384, Phone.num("matchState"));
        assertEquals(restart, Phone.num("pendingState"));
        Phone.canvas().paint(screen.getGraphics());
        assertTrue("banner", pixels(0xFCE800, 160, 160 + GameEngine.lineHeight(0)) > 0);
        while (Phone.num("matchState") == 16384) {
            Phone.frames(1);
        }
        // Once the banner state ends, the pending restart becomes the match state.
        assertEquals(restart, Phone.num("matchState"));
        assertEquals(1 - last, Phone.num("side"));
    }

    @Test
    public void theBallOverALineGivesTheOtherSideAThrowInACornerOrAGoalKick() throws Exception {
        int top = topTeam();
        // Team 0 puts the ball over the left touchline at x 1, which gives throw-in 256. The ball
        // is set on the line at x 0 or less and within 2 units of y 40.
        out(0, 1, 40, -2, 0, 256);
        assertTrue(ball[0] <= 0 && ball[1] > 38 * UNIT && ball[1] < 42 * UNIT);
        // The top team over its own goal line gives corner 1024, with the ball set at raw (1, 1)
        // next to the origin. The other side over the same line gives goal kick 8192, with the
        // ball 9 units from the line.
        out(top, 10, 1, 0, -2, 1024);
        assertEquals(1, ball[0]);
        assertEquals(1, ball[1]);
        out(1 - top, 10, 1, 0, -2, 8192);
        assertEquals(9 * UNIT, ball[1]);
    }

    /** The computer puts the ball over its own goal line: the player's corner, its taker walking to the flag. */
    static int corner() throws Exception {
        // The computer's own goal line is y 1 if it defends the top and y 159 otherwise. The ball
        // goes toward it from x 10 at 2 units a frame.
        int end = topTeam() == 1 ? 1 : 159;
        Phone.set("side", 1);
        roll(10, end, 0, end == 1 ? -2 : 2, 1);
        // Allows 30 frames for the ball to cross, the stoppage to run and the corner state 1024 to
        // begin.
        for (int i = 0; i < 30 && Phone.num("matchState") != 1024; i++) {
            Phone.frames(1);
        }
        assertEquals(1024, Phone.num("matchState"));
        return end;
    }

    @Test
    public void thePlayerTakesACornerWithFire() throws Exception {
        corner();
        // The state stays 1024 while the taker walks to the flag and becomes 2048 when he is
        // ready. It then holds for 20 frames with no key.
        for (int i = 0; i < 300 && Phone.num("matchState") == 1024; i++) {
            Phone.frames(1);
        }
        assertEquals(2048, Phone.num("matchState"));
        Phone.frames(20);
        assertEquals("waits for the key", 2048, Phone.num("matchState"));
        for (int i = 0; i < 300 && Phone.num("matchState") != 64; i++) {
            // The extra arguments to frames are key bits. Pressing 16 on each frame takes the
            // corner, and play returns to 64.
            Phone.frames(1, 16, 0, 0);
        }
        assertEquals(64, Phone.num("matchState"));
    }

    @Test
    public void fireWhileTheTakerWalksUpIsTakenOnceHeIsReady() throws Exception {
        corner();
        // A 16 pressed in the corner's first frame is kept until the taker is ready. The kick then
        // counts as a pass, which is bit 32 of ball[10] under mask 96.
        Phone.frames(1, 16);
        for (int i = 0; i < 400 && Phone.num("matchState") != 64; i++) {
            Phone.frames(1);
        }
        assertEquals(64, Phone.num("matchState"));
        assertEquals("a pass", 32, ball[10] & 96);
    }

    @Test
    public void aCornerGoesWhereThePlayerAimsIt() throws Exception {
        int[] to = new int[2];
        for (int post = 0; post < 2; post++) {
            openPlay();
            int end = corner();
            int[] aim = (int[]) Phone.get("aimPoint");
            for (int i = 0; i < 300 && Phone.num("matchState") != 64; i++) {
                // A team-mate at each post, 6 units out.
                for (int p = 0; p < 2; p++) {
                    units[0][9 + p][0] = (42 + 12 * p) * UNIT;
                    units[0][9 + p][1] = (end == 1 ? 6 : 154) * UNIT;
                }
                // aimPoint is rewritten on every frame to the chosen post, 6 units from the line,
                // and 16 alternates with 0, so the key is pressed and released in turn.
                aim[0] = (post == 0 ? 42 : 54) * UNIT;
                aim[1] = (end == 1 ? 6 : 154) * UNIT;
                Phone.frames(1, i % 2 == 0 ? 16 : 0);
            }
            // ballCurveX[3] is the curve's end point in 1/64 units, the scale the curving-shot
            // check builds, so shifting right by 6 gives whole units.
            to[post] = ((int[]) Phone.get("ballCurveX"))[3] >> 6;
        }
        assertEquals(42, to[0], 2);
        assertEquals(54, to[1], 2);
    }

    /** The player's free kick, y units from the goal he attacks, once its taker is ready. */
    static void freeKick(int y) throws Exception {
        // The spot is 30 units across and y units from the goal the player attacks. That goal is
        // at 160 if team 0 defends the top, so a kick 70 units out is set at 90.
        Phone.set("freeKickX", 30 * UNIT);
        Phone.set("freeKickY", (topTeam() == 0 ? 160 - y : y) * UNIT);
        // changeState(131072) starts the free kick. Up to 300 frames are allowed for the state to
        // reach 65536, the taker ready.
        Phone.call("changeState", 131072, 0);
        for (int i = 0; i < 300 && Phone.num("matchState") != 65536; i++) {
            Phone.frames(1);
        }
        assertEquals(65536, Phone.num("matchState"));
    }

    @Test
    public void aFreeKickFarFromGoalIsPassedWithFireAndOneNearItShotWithStar() throws Exception {
        freeKick(70);
        // Field 28 of the taker packs the receiver as player << 1 | team, and after the pass that
        // receiver's field 25 must be 10.
        int[] taker = (int[]) Phone.get("setPieceTaker");
        for (int i = 0; i < 100 && Phone.num("matchState") != 64; i++) {
            Phone.frames(1, i % 2 == 0 ? 16 : 0);
        }
        assertEquals(64, Phone.num("matchState"));
        assertEquals("a pass", 32, ball[10] & 96);
        assertEquals("to a team-mate", 10, units[taker[28] & 1][taker[28] >> 1][25]);
        openPlay();
        freeKick(25);
        // Near goal, ten frames with 16 leave the state at 65536. One frame with 32 moves it on to
        // 134217728, where the shot's target is chosen.
        Phone.frames(10, 16, 0);
        assertEquals(65536, Phone.num("matchState"));
        Phone.frames(1, 32, 0);
        assertEquals("the shot's target frame", 134217728, Phone.num("matchState"));
    }

    @Test
    public void theKeeperCarriesTheBallHeHoldsToHisSpotAndKicksItOut() throws Exception {
        int top = topTeam();
        int[] keeper = units[top][0];
        // The ball is set 8 units in front of the top keeper, rolling at him at 1 unit a frame,
        // and was last touched by the other team.
        roll(keeper[0] >> 16, (keeper[1] >> 16) + 8, 0, -1, 1 - top);
        for (int i = 0; i < 60 && Phone.num("matchState") != 262144; i++) {
            Phone.frames(1);
        }
        assertEquals("caught", 262144, Phone.num("matchState"));
        // Fields 14 and 15 hold the keeper's spot. Setting him 5 units across and 1/8 unit down
        // from it shortens his carry, after which he kicks out in state 524288.
        keeper[0] = keeper[14] + 5 * UNIT;
        keeper[1] = keeper[15] + UNIT / 8;
        for (int i = 0; i < 200 && Phone.num("matchState") == 262144; i++) {
            Phone.frames(1);
        }
        assertEquals("kicked out", 524288, Phone.num("matchState"));
    }

    /**
     * The player's 5 dribbles at (20, y) towards the goal he attacks; the computer's 7 slides into
     * him from behind. Returns where the carrier was in the last frame of play.
     */
    static int[] slideFromBehind(int y) throws Exception {
        openPlay();
        // The y step toward the goal team 0 attacks: +1 when team 0 defends the top and -1
        // otherwise.
        int ahead = topTeam() == 0 ? 1 : -1;
        int[] carrier = units[0][5];
        int[] tackler = units[1][7];
        carrier[0] = 20 * UNIT;
        carrier[1] = y * UNIT;
        // The carrier's two facing fields and ball[19] all take the same value, chosen by the
        // direction he is heading.
        carrier[16] = carrier[17] = ball[19] = ahead == 1 ? 0 : 128;
        roll(20, y + ahead, 0, 0);
        // The ball is set one unit ahead of him before takePossession hands it over.
        Phone.call("takePossession", carrier, 0);
        tackler[0] = 20 * UNIT;
        // The tackler starts 3 units behind the carrier. With field 30 at 3, applyState puts him
        // in state 48 for the slide.
        tackler[1] = (y - 3 * ahead) * UNIT;
        tackler[30] = 3;
        Phone.call("applyState", tackler, 1, 0, 0, 48);
        int[] at = new int[2];
        // Saves the carrier's position before each frame, so the value returned is from the last
        // frame of open play, where the free kick should be placed.
        for (int i = 0; i < 15 && Phone.num("matchState") == 64; i++) {
            at[0] = carrier[0];
            at[1] = carrier[1];
            Phone.frames(1);
        }
        return at;
    }

    @Test
    public void aSlideIntoTheCarrierIsAFoulBookedThenAFreeKickOrInTheBoxAPenalty() throws Exception {
        int[] tackler = units[1][7];
        // Clearing the booking in field 51 makes the first foul give a yellow (1) and the second a
        // red (2).
        tackler[51] = 0;
        int[] at = slideFromBehind(80);
        assertEquals("foul", 4, Phone.num("matchState"));
        // The fouled carrier goes to state 86, and the card is drawn in 0xFFFF00 in rows 49 to
        // 158.
        assertEquals("down", 86, units[0][5][25]);
        assertEquals("yellow", 1, tackler[51]);
        Phone.canvas().paint(screen.getGraphics());
        assertTrue("the card", pixels(0xFFFF00, 49, 159) > 0);
        // Steps through the foul (4) and its banner (16384) until the restart takes over.
        while (Phone.num("matchState") == 4 || Phone.num("matchState") == 16384) {
            Phone.frames(1);
        }
        assertEquals("free kick", 131072, Phone.num("matchState"));
        assertEquals(0, Phone.num("side"));
        // The free kick must be placed within 2 units of where the carrier was.
        assertEquals(at[0], ball[0], 2 * UNIT);
        assertEquals(at[1], ball[1], 2 * UNIT);

        // The second slide is at y 150 or 10, inside the box at the goal the player attacks. It
        // brings a red card, state 80 for the tackler, and penalty 16777216.
        slideFromBehind(topTeam() == 0 ? 150 : 10);
        assertEquals("red", 2, tackler[51]);
        assertEquals(80, tackler[25]);
        while (Phone.num("matchState") == 4 || Phone.num("matchState") == 16384) {
            Phone.frames(1);
        }
        assertEquals("penalty", 16777216, Phone.num("matchState"));
        // The booking is cleared again so the later tests start with no cards.
        tackler[51] = 0;
    }

    @Test
    public void theInstantReplayStepsPausesChangesCameraAndLeavesForTheKickOff() throws Exception {
        scoreAtTheTop();
        while (Phone.num("matchState") == 32) {
            Phone.frames(1);
        }
        assertEquals(2097152, Phone.num("matchState"));
        // The first 16 pauses the replay, so drawing a frame leaves replayRingPos where it was.
        // The second 16 resumes it, so the next drawn frame moves the position on.
        int start = Phone.num("replayRingPos");
        replayKey(16);
        assertTrue((Boolean) Phone.get("replayPaused"));
        draw("drawReplayFrame", screen.getGraphics(), 0);
        assertEquals("paused", start, Phone.num("replayRingPos"));
        replayKey(16);
        draw("drawReplayFrame", screen.getGraphics(), 0);
        assertNotEquals("playing", start, Phone.num("replayRingPos"));
        int now = Phone.num("replayRingPos");
        // Key 2 moves the position and key 1 brings it back to the same frame. Key 8 changes the
        // camera, and 64 leaves the replay for the pending kick-off, state 8.
        replayKey(2);
        assertNotEquals(now, Phone.num("replayRingPos"));
        replayKey(1);
        assertEquals(now, Phone.num("replayRingPos"));
        int camera = Phone.num("replayCameraChoice");
        replayKey(8);
        assertNotEquals(camera, Phone.num("replayCameraChoice"));
        replayKey(64);
        assertEquals(8, Phone.num("matchState"));
    }

    @Test
    public void afterThePeriodItsHighlightsPlayUntilAKeyOpensTheStatistics() throws Exception {
        scoreAtTheTop();
        while (Phone.num("matchState") == 32) {
            Phone.frames(1);
        }
        replayKey(64);
        // With the ball back at the centre, play resumed and one millisecond per game minute, the
        // next frame ends the period, which gives half-time state 1048576.
        roll(48, 80, 0, 0);
        Phone.call("changeState", 64, 0);
        Phone.set("millisPerMinute", 1);
        Phone.frames(1);
        assertEquals("half-time", 1048576, Phone.num("matchState"));
        while (Phone.num("matchState") == 1048576) {
            Phone.frames(1);
        }
        // After half-time the highlights (4194304) play on screen 6 and each drawn frame advances
        // replayPos. Key 16 then opens the statistics on screen 14.
        assertEquals(4194304, Phone.num("matchState"));
        assertEquals(6, GameCanvas.currentScreen);
        int at = Phone.num("replayPos");
        draw("drawReplayFrame", screen.getGraphics(), 1);
        assertNotEquals(at, Phone.num("replayPos"));
        replayKey(16);
        assertEquals(14, GameCanvas.currentScreen);
    }

    /** What follows the end of period phase in game mode with the score home-away under tie-break rule variant. */
    static String after(int mode, int phase, int variant, int home, int away) throws Exception {
        // changeScreen(13) forces the end of the period. If it goes straight to screen 3 with
        // screen 4 next, the match is over. Otherwise the break page and its reason in
        // messageArgs[1] are recorded and the page is confirmed with 16. The result is then
        // penalties (game mode 3) or the next phase, with a note when the kick-off (8) is set.
        openPlay();
        GameCanvas.gameMode = mode;
        Phone.set("phase", phase);
        GameCanvas.tieBreakRule = variant;
        GameCanvas.teamState[0][8] = home;
        GameCanvas.teamState[1][8] = away;
        GameCanvas.changeScreen(13);
        if (GameCanvas.currentScreen == 3) {
            return GameCanvas.nextScreen == 4 ? "menu" : "?";
        }
        String pause = GameEngine.menuPage + ":" + GameEngine.messageArgs[1];
        GameEngine.handleInput(16);
        if (GameCanvas.gameMode == 3) {
            return pause + " penalties";
        }
        return pause + " period " + Phone.num("phase") + (Phone.num("matchState") == 8 ? " kick-off" : "");
    }

    @Test
    public void theTieBreakRuleDecidesWhatFollowsADraw() throws Exception {
        // Rules: 0 none, 1 extra time, 2 penalties, 3 extra time then penalties.
        assertEquals("menu", after(1, 2, 0, 1, 1));
        // For example, a 1-1 draw after phase 2 under rule 1 gives reason 2 and period 3. After
        // phase 4, rule 3 moves on to penalties with reason 4, while rule 1 ends the match.
        assertEquals("0:2 period 3 kick-off", after(1, 2, 1, 1, 1));
        assertEquals("0:4 penalties", after(1, 2, 2, 1, 1));
        assertEquals("0:2 period 3 kick-off", after(1, 2, 3, 1, 1));
        assertEquals("menu", after(1, 2, 3, 2, 1));
        assertEquals("0:3 period 4 kick-off", after(1, 3, 3, 1, 1));
        assertEquals("menu", after(1, 4, 1, 1, 1));
        assertEquals("0:4 penalties", after(1, 4, 3, 1, 1));
        assertEquals("menu", after(1, 4, 3, 0, 1));
    }

    @Test
    public void theMatchEndsAfterItsShootOut() throws Exception {
        // In shoot-out mode 3, both of these calls end in the menu, whatever phase and rule are
        // set.
        assertEquals("menu", after(3, 5, 3, 4, 3));
        assertEquals("menu", after(3, 3, 2, 4, 3));
    }

    @Test
    public void aComputerPlayerTurnsAndRunsToALooseBall() throws Exception {
        int[] p = units[1][9];
        // The ball is set 5 units across and 3 down from team 1's unit 9. dx and dy are the
        // offsets in 1/256 units, the values passed to ResourceLoader.angle.
        roll((p[0] >> 16) + 5, (p[1] >> 16) + 3, 0, 0);
        int dx = ball[0] - p[0] >> 8;
        int dy = ball[1] - p[1] >> 8;
        Phone.frames(1);
        // After one frame his facing in field 17 must be within 2 steps of that angle. Four frames
        // later he must be nearer the ball, compared by squared distance.
        assertEquals(ResourceLoader.angle(dx, dy), p[17], 2);
        Phone.frames(4);
        int ex = ball[0] - p[0] >> 8;
        int ey = ball[1] - p[1] >> 8;
        assertTrue(ex * ex + ey * ey < dx * dx + dy * dy);
    }

    @Test
    public void theLoadingCaptionAndTheHudShowTheirText() throws Exception {
        GameCanvas.releaseTitleImage();
        // The title image is released and built again before drawTransition, so the caption is
        // drawn in white in the line that ends at row 160.
        GameCanvas.buildTitleImage();
        draw("drawTransition", screen.getGraphics());
        assertTrue("caption", pixels(0xFFFFFF, 160 - GameEngine.lineHeight(1), 160) > 0);
        int[] hud = draw("drawHud", screen.getGraphics());
        // The radar draws the two sides in pure red and pure blue. Changing the away score, or the
        // minute, must change the HUD image.
        assertTrue("the player's side on the radar", pixels(0xFF0000, 0, 320) > 0);
        assertTrue("the computer's side on the radar", pixels(0x0000FF, 0, 320) > 0);
        GameCanvas.teamState[1][8] = 3;
        assertFalse("score", Arrays.equals(hud, draw("drawHud", screen.getGraphics())));
        // The baseline is redrawn after the score change, so the next comparison sees only the
        // clock.
        hud = draw("drawHud", screen.getGraphics());
        Phone.set("matchMinute", 20);
        assertFalse("clock", Arrays.equals(hud, draw("drawHud", screen.getGraphics())));
    }

    @Test
    public void aBallIsJudgedWhereItCrossesTheTopLine() throws Exception {
        // From outside the left post, it crosses the line half a frame on, 4 units inside it.
        roll(39, 0, 8, -1, 1);
        // Starting half a unit above the line and moving 1 unit up a frame, the ball crosses y 0
        // halfway through the frame, at x 39 + 8 / 2 = 43 units.
        ball[1] = UNIT / 2;
        Phone.frames(1);
        assertEquals("goal", 32, Phone.num("matchState"));
    }

    @Test
    public void aShotThatCurvesIntoTheNetStaysInIt() throws Exception {
        // A shot along a curve from (44, 10) to 3 units behind the top line.
        int[][] curve = {(int[]) Phone.get("ballCurveX"), (int[]) Phone.get("ballCurveY"), (int[]) Phone.get("ballCurveZ")};
        int[] from = {44, 10, 0}, to = {46, -3, 0};
        for (int a = 0; a < 3; a++) {
            for (int i = 0; i < 4; i++) {
                // Four points, evenly spaced in whole units before scaling by 64. With integer
                // division, x runs 44, 44, 45, 46 and y runs 10, 6, 2, -3, so y goes 640, 384,
                // 128, -192.
                curve[a][i] = (from[a] + (to[a] - from[a]) * i / 3) * 64;
            }
        }
        roll(44, 10, 0, 0, 1);
        ball[4] = 256 / 5;
        ball[10] = 64;
        for (int i = 0; i < 10 && Phone.num("matchState") == 64; i++) {
            Phone.frames(1);
        }
        assertEquals("goal", 32, Phone.num("matchState"));
        Phone.frames(5);
        // Five frames after the goal the ball must still be in the net: x between 40.5 and 55.5
        // units (2654208 to 3637248 raw), and y between about -5.47 units and 0.
        assertTrue("x " + ball[0] / (double) UNIT, ball[0] >= 2654208 && ball[0] <= 3637248);
        assertTrue("y " + ball[1] / (double) UNIT, ball[1] >= -358400 && ball[1] <= 0);
    }

    @Test
    public void theKeeperComingOutToTheCarrierGoesForTheBallAtHisFeet() throws Exception {
        int top = topTeam();
        int[] keeper = units[top][0];
        int[] carrier = units[1 - top][5];
        // Four units off his spot, the carrier half a unit from him.
        keeper[0] = keeper[14] - 4 * UNIT;
        carrier[0] = keeper[0];
        carrier[1] = keeper[1] + UNIT / 2;
        roll(carrier[0] >> 16, carrier[1] >> 16, 0, 0);
        ball[1] = carrier[1];
        Phone.call("takePossession", carrier, 1 - top);
        // applyState with 27 sends the keeper out. After one frame his state must still be 27,
        // with his target in fields 18 and 19 within a unit of the ball.
        Phone.call("applyState", keeper, top, 0, 0, 27);
        Phone.frames(1);
        int[] at = {keeper[25], keeper[18], keeper[19]};
        // He is put back on his spot in state 26 and launchPending is cleared, so the later tests
        // start from a settled keeper.
        keeper[0] = keeper[14];
        keeper[1] = keeper[15];
        Phone.call("applyState", keeper, top, 0, 0, 26);
        Phone.set("launchPending", false);
        assertEquals(27, at[0]);
        assertEquals(ball[0], at[1], UNIT);
        assertEquals(ball[1], at[2], UNIT);
    }

    @Test
    public void eachSideLinesUpByTheBallFromItsOwnEnd() throws Exception {
        // The ends are saved here and restored in the finally block, because teamState and the
        // units are shared by every test.
        int[] ends = {GameCanvas.teamState[0][6], GameCanvas.teamState[1][6]};
        // The second half: team 0 defends the bottom end, team 1 the top.
        GameCanvas.teamState[0][6] = 1;
        GameCanvas.teamState[1][6] = 0;
        try {
            for (int t = 0; t < 2; t++) {
                int[] mid = units[t][6];
                roll(48, 140, 0, 0);
                // layoutUnits sets each unit's target. With the ball moved from y 140 to y 20,
                // unit 6's target y in field 19 must drop for both teams.
                Phone.call("layoutUnits");
                int far = mid[19];
                roll(48, 20, 0, 0);
                Phone.call("layoutUnits");
                assertTrue("team " + t + " from " + (far >> 16) + " to " + (mid[19] >> 16), mid[19] < far);
            }
            // The defending side's back line, pushed up to rows 100 to 120 with the ball on it,
            // stays centred inside the pitch.
            int t = 1 - Phone.num("side");
            int[] lane = ((int[][][]) Phone.get("laneBounds"))[t][0];
            int[] kept = lane.clone();
            // The defending team's first lane is narrowed to rows 100 to 120 for one layout, then
            // put back.
            lane[0] = 100;
            lane[1] = 120;
            roll(48, t == 0 ? 50 : 110, 0, 0);
            Phone.call("layoutUnits");
            lane[0] = kept[0];
            lane[1] = kept[1];
            int sum = 0, n = 0;
            for (int i = 1; i < 11; i++) {
                // Units with 1 in field 43 belong to that line. Each target x must fall in 1 to 94
                // units, and the line's mean must be within 3 units of 48.
                if (units[t][i][43] == 1) {
                    int x = units[t][i][18] >> 16;
                    assertTrue("x " + x, x > 0 && x < 95);
                    sum += x;
                    n++;
                }
            }
            assertEquals(48, sum / n, 3);
        } finally {
            GameCanvas.teamState[0][6] = ends[0];
            GameCanvas.teamState[1][6] = ends[1];
        }
    }

    @Test
    public void theForwardsOfASideAttackingNearGoalMakeTheirRuns() throws Exception {
        // Formation, strategy and field 5 of team 1 are saved, and the finally block restores them
        // and lays the teams out again.
        int[] kept = {GameCanvas.teamState[1][1], GameCanvas.teamState[1][2], GameCanvas.teamState[1][5]};
        // Formation 8 lines up 4, 3, 2 and 1; strategy 1 sends no midfielder.
        GameCanvas.teamState[1][1] = 8;
        GameCanvas.teamState[1][2] = 1;
        try {
            Phone.call("layoutUnits");
            Phone.set("side", 1);
            GameCanvas.teamState[1][5] = 1;
            roll(48, GameCanvas.teamState[1][6] == 0 ? 150 : 10, 0, 0);
            // With team 1 on the attack near the goal it attacks, aiTurn must put every unit of
            // group 3 or above in state 74, and none below that.
            Phone.set("inAttackingThird", true);
            Phone.call("aiTurn");
            for (int i = 1; i < 11; i++) {
                assertEquals("unit " + i + " of group " + units[1][i][43], units[1][i][43] >= 3,
                        units[1][i][25] == 74);
            }
        } finally {
            GameCanvas.teamState[1][1] = kept[0];
            GameCanvas.teamState[1][2] = kept[1];
            GameCanvas.teamState[1][5] = kept[2];
            Phone.call("layoutUnits");
        }
    }

    @Test
    public void theWalkOnNamesTheCaptainOfTheSideItShows() throws Exception {
        // Nobody plays team 0, so the walk-on shows team 1's first player.
        int human = GameCanvas.teamState[0][0];
        // With no human on team 0, the walk-on (matchState 2) shows team 1. The name at its first
        // slot's index, slot id times 3, is swapped, and the banner must change.
        GameCanvas.teamState[0][0] = 0;
        Phone.set("matchState", 2);
        char[][] names = ((char[][][]) Phone.get("matchPlayerNames"))[1];
        int shown = GameCanvas.slotPlayerIds[1][0] * 3;
        char[] name = names[shown];
        try {
            int[] before = draw("drawEventBanner", screen.getGraphics());
            names[shown] = names[shown == 0 ? 3 : 0];
            assertFalse(Arrays.equals(before, draw("drawEventBanner", screen.getGraphics())));
        } finally {
            names[shown] = name;
            GameCanvas.teamState[0][0] = human;
        }
    }

    @Test
    public void theStatisticsOfAPeriodWithoutClipsDrawWhenThePhoneShowsTheGameAgain() throws Exception {
        // With clipCount at 0 there are no highlights, so finishMatch goes straight to statistics
        // screen 14. showNotify and paint must then run without throwing.
        Phone.set("clipCount", (byte) 0);
        Phone.call("finishMatch");
        assertEquals(14, GameCanvas.currentScreen);
        Phone.canvas().showNotify();
        Phone.canvas().paint(screen.getGraphics());
    }
}
