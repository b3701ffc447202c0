/*
 * Runs the whole game inside MicroEmulator and plays it through Phone, which presses keys, waits
 * for screens, and reads or writes engine fields by name. The tests run in name order, so the
 * check on the first match runs first. After each test Phone.leave goes back to the main menu, so
 * the next test starts from there. Between them the tests cover a full match on a speeded-up
 * clock, the pause menu, the unlock code and its pause-menu code, and settings that are saved and
 * then reloaded.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game run as a player runs it: started by MicroEmulator, driven by its keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameRunTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // The emulator and the game start once for the class, and every test reuses that running
        // instance.
        Phone.start();
    }

    @After
    public void backToTheMenu() throws Exception {
        Phone.leave();
    }

    // Runs first (by name), on the first match since the start.
    @Test
    public void aMatchOpensInPlay() throws Exception {
        Phone.choose(0);
        // Waits up to 30 s for screen 6, then half a second more, so the check also shows that the
        // screen stays rather than changing at once.
        Phone.waitForScreen(6, 30000);
        Thread.sleep(500);
        assertEquals(6, GameCanvas.currentScreen);
    }

    @Test
    public void aMatchPlaysFromKickOffThroughHalfTimeToFullTimeAndBackToTheMenu() throws Exception {
        Phone.play(0);
        boolean halfTime = false;
        boolean secondHalf = false;
        // The loop stops after 90 s of wall-clock time, or sooner once screen 3 or 4 is showing.
        long end = System.currentTimeMillis() + 90000;
        for (int i = 0; System.currentTimeMillis() < end && GameCanvas.currentScreen != 3
                && GameCanvas.currentScreen != 4; i++) {
            // A game minute in 5 ms; in the second half the visitors lead, so full time ends the match.
            Phone.set("millisPerMinute", 5);
            int flags = Phone.num("matchState");
            if (Phone.num("phase") == 2) {
                GameCanvas.teamState[1][8] = 1;
                // Records that state 64, the state in which the loop below only waits, was reached
                // in phase 2.
                secondHalf |= flags == 64;
            }
            halfTime |= GameCanvas.currentScreen == 13 && GameEngine.menuPage == 0 && GameEngine.messageArgs[1] == 1;
            // During the instant replay (2097152) and the highlights (4194304) the left soft key
            // moves on. On any other screen or state, Fire and Star go in turn to get past banners
            // and menus. In plain play the loop only sleeps.
            if (GameCanvas.currentScreen == 6 && (flags == 2097152 || flags == 4194304)) {
                Phone.press(Phone.LEFT_SOFT);
            } else if (GameCanvas.currentScreen != 6 || flags != 64) {
                Phone.press(i % 2 == 0 ? Phone.FIRE : Phone.STAR);
            } else {
                Thread.sleep(30);
            }
        }
        assertTrue("half-time", halfTime);
        assertTrue("second half", secondHalf);
        // The match must have ended in phase 2 with screen 4, the menu, queued next, and that
        // screen must show within 30 s.
        assertEquals(2, Phone.num("phase"));
        assertEquals(4, GameCanvas.nextScreen);
        Phone.waitForScreen(4, 30000);
    }

    @Test
    public void pauseOffersResumeAndQuittingTheMatch() throws Exception {
        Phone.play(0);
        assertEquals(1, GameCanvas.gameMode);
        // The left soft key opens pause screen 7 and Fire resumes on screen 6. Pausing again,
        // moving down and pressing Fire picks quitting, which leads to screen 4.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 2000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 2000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(4, 30000);
    }

    @Test
    public void theUnlockTypedOnTrainingLetsThePauseCodeWinTheMatchByTwo() throws Exception {
        // Opens the second main-menu item without starting play, and the six keys typed there must
        // set cheatUnlocked.
        Phone.choose(1, false);
        for (int key : new int[] {Phone.STAR, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT, Phone.STAR}) {
            Phone.press(key);
        }
        assertTrue(GameCanvas.cheatUnlocked);
        Phone.play(0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 2000);
        // With the unlock set, the six keys typed on the pause screen end the match. Fire is
        // pressed up to 40 times to get past what follows, and the score fields at index 8 must
        // then differ by 2 for team 0.
        for (int key : new int[] {Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.STAR, Phone.STAR}) {
            Phone.press(key);
        }
        for (int i = 0; i < 40 && GameCanvas.currentScreen != 3 && GameCanvas.currentScreen != 4; i++) {
            Phone.press(Phone.FIRE);
        }
        assertEquals(2, GameCanvas.teamState[0][8] - GameCanvas.teamState[1][8]);
        assertEquals(4, GameCanvas.nextScreen);
        Phone.waitForScreen(4, 30000);
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        // On settings page 7, Fire toggles the sound. Down and then Fire toggle the vibration.
        Phone.choose(5);
        assertEquals(7, GameEngine.menuPage);
        boolean sound = AudioManager.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, AudioManager.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        int vibration = GameCanvas.vibrationEnabled;
        GameEngine.saveSettings();
        // The values in memory are overwritten after saving, so the assertions below pass only if
        // new GameEngine() reads the settings back from the record store.
        AudioManager.soundOn = sound;
        GameCanvas.vibrationEnabled = 1 - vibration;
        new GameEngine();
        assertEquals(!sound, AudioManager.soundOn);
        assertEquals(vibration, GameCanvas.vibrationEnabled);
    }
}
