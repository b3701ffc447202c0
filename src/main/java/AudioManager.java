import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/*
 * Plays the game's sound effects and music, one sound at a time, each from the WAV resource named
 * after its label (/whistle1.wav, ..., /music.wav). While soundOn is false nothing plays. A failure
 * of the device's audio is caught here, so sound never stops the game.
 */
public class AudioManager {
    public static boolean soundOn = true;
    private static String[] effects;
    private static String[] music;
    static Player player;

    public AudioManager(MIDlet midlet) {
    }

    public static void setup(String[] effectLabels, int effectCount, String[] musicLabels, int musicCount) {
        effects = effectLabels;
        music = musicLabels;
    }

    public static void play(int id, boolean loop) {
        start(effects[id], loop);
    }

    public static void playTrack(int id, boolean loop) {
        start(music[id], loop);
    }

    public static void stopAll() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    private static void start(String label, boolean loop) {
        if (!soundOn) {
            return;
        }
        stopAll();
        try {
            player = Manager.createPlayer(AudioManager.class.getResourceAsStream("/" + label + ".wav"), "audio/x-wav");
            // A player plays once unless told otherwise; -1 repeats until it is stopped.
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }
}
