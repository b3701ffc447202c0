import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** A match as the player sees it: kick-off, play, the clock, half-time, full time, the tie-break rule. */
public class MatchTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    private static void startMatch() throws Exception {
        Phone.waitForScreen(4, 30000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 30000);
    }

    private static int flags() throws Exception {
        return ((Integer) Phone.get("flags")).intValue();
    }

    @Test
    public void aMatchPlaysFromKickOffToFullTimeAndBackToTheMenu() throws Exception {
        startMatch();
        GameCanvas.gameVariant = 0;
        Phone.set("tickMillis", Integer.valueOf(60));
        boolean played = false;
        boolean secondHalf = false;
        long end = System.currentTimeMillis() + 120000;
        while (GameCanvas.currentScreen != 4 && System.currentTimeMillis() < end) {
            played |= flags() == 64 && ((Integer) Phone.get("phase2")).intValue() > 0;
            secondHalf |= GameCanvas.phase == 2 && flags() == 64;
            if (GameCanvas.currentScreen == 6 && GameCanvas.tickCount == 0) {
                Phone.set("tickMillis", Integer.valueOf(60));
            }
            Phone.press(GameCanvas.currentScreen == 14 ? Phone.STAR : Phone.FIRE);
        }
        assertTrue("open play with the clock running", played);
        assertTrue("the second half", secondHalf);
        assertEquals(4, GameCanvas.currentScreen);
    }

    @Test
    public void aDrawGoesOnAsTheTieBreakRuleSays() throws Exception {
        startMatch();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 2000);
        Method nextPeriod = GameCanvas.class.getDeclaredMethod("nextPeriod");
        nextPeriod.setAccessible(true);
        int[][] rules = {{1, 3, 8}, {3, 3, 8}, {2, 5, 0}};
        for (int[] rule : rules) {
            GameCanvas.gameVariant = rule[0];
            GameCanvas.phase = 2;
            GameCanvas.gameMode = 1;
            GameCanvas.playerState[0][8] = GameCanvas.playerState[1][8] = 1;
            nextPeriod.invoke(null);
            if (rule[2] == 8) {
                assertEquals("extra time, rule " + rule[0], rule[1], GameCanvas.phase);
                assertEquals(8, flags());
            } else {
                assertEquals("penalties, rule " + rule[0], 3, GameCanvas.gameMode);
            }
        }
        // A draw with no tie-break, or a winner, ends the match.
        GameCanvas.gameVariant = 0;
        GameCanvas.phase = 2;
        GameCanvas.gameMode = 1;
        nextPeriod.invoke(null);
        Phone.waitForScreen(4, 30000);
    }
}
