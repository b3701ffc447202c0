/*
 * Checks, in a match loaded through Phone, that each staged event asks AudioManager for a sound
 * only while soundOn is set, and that a missing resource is swallowed. A proxy Player put in
 * AudioManager.player records whether it is closed; start closes the current player before every
 * sound it plays.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sounds a match asks for, frame by frame in a match loaded through the menu. */
public class AudioManagerTest {
    /**
     * The match's live ballState array, so writes here move the real ball; values are 16.16 fixed
     * point.
     */
    static int[] ball;

    @BeforeClass
    public static void startMatch() throws Exception {
        Phone.start();
        Phone.match();
        ball = (int[]) Phone.get("ballState");
    }

    @After
    public void soundOn() {
        // Tests switch sound off, and restoring it here keeps the next test from starting silent.
        AudioManager.soundOn = true;
    }

    interface Step {
        void run() throws Exception;
    }

    /** Whether step asks for a sound: AudioManager stops the sound that plays before it starts one. */
    static boolean asks(Step step) throws Exception {
        final boolean[] stopped = {false};
        // With soundOn false, start returns before stopAll, so close is never reached and asks
        // gives false.
        AudioManager.player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> stopped[0] |= method.getName().equals("close"));
        step.run();
        return stopped[0];
    }

    /** Open play in the first half with the ball loose at (x, y) units, moving vy units a frame. */
    static void openPlay(int x, int y, int vx, int vy) throws Exception {
        GameCanvas.currentScreen = 6;
        Phone.set("phase", 1);
        Phone.set("matchMinute", 10);
        // A very long minute keeps the clock from moving during a step's frames, so only the
        // staged event happens.
        Phone.set("millisPerMinute", 100000);
        Phone.call("restartPlay", 64);
        // Shifted by 16 into 16.16, so x 1 is stored as 65536.
        ball[0] = x << 16;
        ball[1] = y << 16;
        ball[3] = vx << 16;
        ball[4] = vy << 16;
        ball[10] = 0;
    }

    @Test
    public void theWhistleTheCrowdAndTheMusicAreAskedForAndNothingWithSoundOff() throws Exception {
        // Sound off runs first, so each event is checked both ways.
        for (final boolean on : new boolean[] {false, true}) {
            AudioManager.soundOn = on;
            assertEquals("whistle: ball out", on, asks(() -> {
                openPlay(1, 40, -2, 0);
                Phone.frames(1);
                assertEquals(16384, Phone.num("matchState"));
            }));
            assertEquals("crowd: goal", on, asks(() -> {
                openPlay(44, 1, 0, -3);
                Phone.frames(1);
                assertEquals(32, Phone.num("matchState"));
            }));
            assertEquals("whistle: end of the half", on, asks(() -> {
                openPlay(48, 80, 0, 0);
                // One millisecond a minute lets the half run out in the next frame.
                Phone.set("millisPerMinute", 1);
                Phone.frames(1);
                assertEquals(1048576, Phone.num("matchState"));
            }));
            assertEquals("music: back to the menu", on, asks(() -> {
                GameCanvas.nextScreen = 4;
                GameCanvas.changeScreen(3);
                while (GameCanvas.currentScreen == 3) {
                    Phone.call("updateTransitionOut");
                }
                assertEquals(4, GameCanvas.currentScreen);
            }));
        }
    }

    @Test
    public void aSoundThatCannotPlayDoesNotStopTheGame() {
        // No "/absent.wav" resource exists, so createPlayer fails and start catches it; the test
        // passes by not throwing.
        AudioManager.setup(new String[] {"absent"}, 1, new String[] {"absent"}, 1);
        AudioManager.play(0, true);
        AudioManager.playTrack(0, false);
        // Puts back the whistle, crowd and music labels for the tests that run after this one.
        AudioManager.setup(new String[] {"whistle1", "whistle2", "crowd"}, 3, new String[] {"music"}, 1);
    }
}
