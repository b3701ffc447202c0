import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game run as a player runs it: started by MicroEmulator, driven by its keys. */
public class GameRunTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    /** Back on the main menu's first item. */
    private static void toMenu() throws Exception {
        Phone.waitForScreen(4, 30000);
        while (GameEngine.menuPage != 1) {
            Phone.press(Phone.STAR);
        }
        while (GameEngine.menuIndex != 0) {
            Phone.press(Phone.UP);
        }
    }

    private static void choose(int item) throws Exception {
        toMenu();
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aMatchBetweenTwoChosenTeamsPausesResumesAndQuits() throws Exception {
        choose(0);
        assertEquals(6, GameEngine.menuPage);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 30000);
        assertEquals(1, GameCanvas.gameMode);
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
    public void eachModeStartsFromTheMenu() throws Exception {
        for (int mode = 2; mode <= 5; mode++) {
            choose(mode - 1);
            Phone.waitForScreen(6, 30000);
            assertEquals(mode, GameCanvas.gameMode);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForScreen(7, 2000);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        choose(5);
        assertEquals(7, GameEngine.menuPage);
        boolean sound = AudioManager.soundOn;
        Phone.press(Phone.FIRE);
        assertEquals(!sound, AudioManager.soundOn);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        int vibration = GameCanvas.frameDelay;
        GameEngine.saveSettings();
        AudioManager.soundOn = sound;
        GameCanvas.frameDelay = 1 - vibration;
        new GameEngine();
        assertEquals(!sound, AudioManager.soundOn);
        assertEquals(vibration, GameCanvas.frameDelay);
    }
}
