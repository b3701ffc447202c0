import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Runs the game as MicroEmulator runs it, headless, once per test JVM, and presses its keys.
 */
final class Phone {
    static final int LEFT_SOFT = -6, FIRE = 53, DOWN = 56, UP = 50, LEFT = 52, RIGHT = 54, STAR = 42;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (FIFA2007.instance == null) {
            Thread phone = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "FIFA2007"});
                }
            });
            phone.setDaemon(true);
            phone.start();
        }
        waitForScreen(4, 30000);
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(FIFA2007.instance).getCurrent();
    }

    /** Holds a key for a few frames, then lets it go. */
    static void press(int keyCode) throws InterruptedException {
        canvas().keyPressed(keyCode);
        Thread.sleep(250);
        canvas().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end
                && (GameCanvas.currentScreen != screen || FIFA2007.instance == null)) {
            Thread.sleep(20);
        }
        if (GameCanvas.currentScreen != screen) {
            throw new AssertionError("screen " + GameCanvas.currentScreen + ", not " + screen);
        }
    }

    /** A private static field of GameCanvas. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
