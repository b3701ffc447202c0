import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AudioManagerTest {
    @Before
    public void setUp() {
        AudioManager.setup(new String[] {"whistle1", "whistle2", "crowd", "absent"}, 4, new String[] {"music"}, 1);
    }

    @After
    public void tearDown() {
        AudioManager.soundOn = true;
        AudioManager.stopAll();
    }

    // With sound off, play and playTrack leave the current sound alone; with it on, play replaces
    // it (here, without an audio device, the new player then fails inside AudioManager).
    @Test
    public void soundOffPlaysNothing() {
        final boolean[] closed = {false};
        Player current = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> closed[0] |= method.getName().equals("close"));
        AudioManager.player = current;
        AudioManager.soundOn = false;
        AudioManager.play(2, false);
        AudioManager.playTrack(0, true);
        assertSame(current, AudioManager.player);
        assertFalse(closed[0]);
        AudioManager.soundOn = true;
        AudioManager.play(0, false);
        assertTrue(closed[0]);
    }

    @Test
    public void missingSoundDoesNotThrow() {
        AudioManager.play(3, true);
    }
}
