import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Training, the shoot-out, set-piece practice and the tutorial, each chosen from the menu and run frame by frame. */
public class ModesTest {
    /** Taps and holds of 5 and *, one key state a frame. */
    static final int[] KEYS = {16, 0, 0, 16, 16, 16, 0, 0, 32, 0, 0, 32, 32, 32, 0, 0};

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @After
    public void backToTheMenu() throws Exception {
        Phone.leave();
    }

    /** Runs frames with KEYS until flags is the given state, at most max frames; returns the frames run. */
    static int until(int flags, int max) throws Exception {
        int i = 0;
        while (i < max && Phone.num("matchState") != flags) {
            Phone.frames(1, KEYS[i++ % KEYS.length]);
        }
        assertEquals(flags, Phone.num("matchState"));
        return i;
    }

    @Test
    public void trainingPlaysAgainstTheKeeperAloneAndRestartsWithAGoalKick() throws Exception {
        Phone.play(1);
        Phone.stop();
        until(64, 300);
        // Only the other side's keeper plays: an outfielder off his place stays there.
        int[] player = ((int[][][]) Phone.get("units"))[1][5];
        int x = player[0] += 10 << 16;
        Phone.frames(20);
        assertEquals(x, player[0]);
        int[] ball = (int[]) Phone.get("ballState");
        ball[0] = 10 << 16;
        ball[1] = 1 << 16;
        ball[4] = -2 << 16;
        ball[10] = 0;
        until(8192, 30);
        until(64, 500);
    }

    @Test
    public void setPiecePracticeSetsAFreshFreeKickAfterEachShot() throws Exception {
        Phone.play(3);
        Phone.stop();
        for (int kick = 0; kick < 3; kick++) {
            until(268435456, 1000);
            until(65536, 1000);
            // The taker is put on his spot: he is ready within a second (15 frames).
            Phone.frames(15);
            assertEquals("the taker is ready", 12, ((int[]) Phone.get("setPieceTaker"))[25]);
        }
    }

    /** Runs frames with no key until flags is the given state and the set piece's taker is ready (12). */
    static void ready(int flags) throws Exception {
        for (int i = 0; i < 2000 && (Phone.num("matchState") != flags || ((int[]) Phone.get("setPieceTaker"))[25] != 12); i++) {
            Phone.frames(1);
        }
        assertEquals(flags, Phone.num("matchState"));
    }

    /** Runs frames until a shot flies; returns its end (x, y, height). */
    static int[] shotEnd() throws Exception {
        int[] ball = (int[]) Phone.get("ballState");
        for (int i = 0; i < 200 && (ball[10] & 64) == 0; i++) {
            Phone.frames(1);
        }
        return new int[] {((int[]) Phone.get("ballCurveX"))[3], ((int[]) Phone.get("ballCurveY"))[3],
                ((int[]) Phone.get("ballCurveZ"))[3]};
    }

    /** The player's shot from a ready free kick or penalty, the mark moved by keys; returns its end. */
    static int[] shoot(int keys) throws Exception {
        Phone.frames(1, 32, 0);
        assertEquals("the target frame", 134217728, Phone.num("matchState"));
        Phone.frames(12, keys);
        Phone.frames(1, 32, 0);
        Phone.frames(3, 32, 32, 32, 0);
        return shotEnd();
    }

    @Test
    public void theMarkOnTheTargetFrameMovesTheShot() throws Exception {
        Phone.play(3);
        Phone.stop();
        ready(65536);
        int[] highLeft = shoot(1 | 4);
        ready(65536);
        int[] lowRight = shoot(2 | 8);
        // The player attacks the goal at 160, where his right is +x.
        assertTrue(highLeft[0] < lowRight[0]);
        assertTrue(highLeft[2] > lowRight[2]);
    }

    @Test
    public void theComputersPenaltiesInTheShootOutFlyAtTheGoalBeingDefended() throws Exception {
        Phone.play(2);
        Phone.stop();
        for (int kick = 0; kick < 2; kick++) {
            ready(33554432);
            if (GameCanvas.teamState[Phone.num("side")][0] == 1) {
                shoot(0);
            } else {
                assertTrue("to the goal at 160", shotEnd()[1] >> 6 > 150);
            }
            for (int i = 0; i < 300 && Phone.num("matchState") == 64; i++) {
                Phone.frames(1);
            }
        }
    }

    @Test
    public void aShootOutCountsEachPenaltyAndEndsBackAtTheMenu() throws Exception {
        Phone.play(2);
        Phone.stop();
        until(1048576, 20000);
        int[][] score = GameCanvas.teamState;
        assertTrue((Integer) Phone.get("penaltyKicksTaken") >= 6);
        assertNotEquals(score[0][8], score[1][8]);
        Phone.canvas().startThread();
        for (int i = 0; i < 20 && GameCanvas.currentScreen != 3 && GameCanvas.currentScreen != 4; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(4, 30000);
    }

    /** Number of kicks after which the shoot-out is decided, the teams kicking in turn; -1 if not. */
    static int decidedAfter(String goals) throws Exception {
        GameCanvas.teamState[0][8] = GameCanvas.teamState[1][8] = 0;
        Phone.set("penaltyKicksTaken", 0);
        for (int i = 0; i < goals.length(); i++) {
            Phone.call("recordPenaltyResult", goals.charAt(i) == 'G');
            Phone.call("advanceTurn");
            if (Phone.num("matchState") == 1048576) {
                return i + 1;
            }
        }
        return -1;
    }

    @Test
    public void theShootOutEndsOnceTheLeaderCannotBeCaught() throws Exception {
        Phone.play(2);
        Phone.stop();
        assertEquals(6, decidedAfter("GMGMGM"));
        assertEquals(6, decidedAfter("MGMGMG"));
        assertEquals(10, decidedAfter("GGGGGGGGMG"));
        assertEquals(-1, decidedAfter("GGGGGGGGGGGG"));
        assertEquals(12, decidedAfter("GGGGGGGGGGGM"));
    }

    @Test
    public void theTutorialRunsItsNineLessonsAndReturnsToTheMenu() throws Exception {
        Phone.play(4);
        Phone.stop();
        for (int i = 0; i < 5000 && GameCanvas.currentScreen == 6; i++) {
            Phone.frames(1, KEYS[i % KEYS.length]);
        }
        assertEquals(9, Phone.num("messageIndex"));
        assertEquals(3, GameCanvas.currentScreen);
        assertEquals(4, GameCanvas.nextScreen);
    }
}
