import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as MicroEmulator runs it, headless, once per test JVM, and presses its keys. Tests
 * that need the game frame by frame stop its thread and run the frames themselves.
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

    /** From the main menu's first item, chooses item; item 0 (a match) takes the first two teams. */
    static void choose(int item) throws Exception {
        choose(item, true);
    }

    /** Moves the main menu's selection to item, and chooses it if fire is true. */
    static void choose(int item, boolean fire) throws Exception {
        waitForScreen(4, 30000);
        while (GameEngine.menuPage != 1) {
            press(STAR);
        }
        while (GameEngine.menuIndex != item) {
            press(GameEngine.menuIndex < item ? DOWN : UP);
        }
        if (!fire) {
            return;
        }
        press(FIRE);
        if (item == 0) {
            press(RIGHT);
            press(FIRE);
            press(FIRE);
        }
    }

    /**
     * Chooses the mode (menu item) and waits until its first frames have run; resumes it if it
     * opened paused.
     */
    static void play(int item) throws Exception {
        choose(item);
        waitForScreen(6, 30000);
        Thread.sleep(300);
        if (GameCanvas.currentScreen == 7) {
            press(FIRE);
            waitForScreen(6, 2000);
        }
    }

    /** A match between the first two teams, its thread stopped once play is open (matchState 64). */
    static void match() throws Exception {
        play(0);
        stop();
        for (int i = 0; i < 500 && num("matchState") != 64; i++) {
            frames(1, i % 2 == 0 ? 16 : 0);
        }
    }

    /** Back to the main menu from a match, quitting it through the pause menu; restarts a stopped thread. */
    static void leave() throws Exception {
        if (GameCanvas.gameThread == null) {
            canvas().startThread();
        }
        if (GameCanvas.currentScreen == 6) {
            press(LEFT_SOFT);
            waitForScreen(7, 2000);
        }
        if (GameCanvas.currentScreen == 7) {
            press(DOWN);
            press(FIRE);
        }
        waitForScreen(4, 30000);
    }

    /** Stops the game's thread after its current frame. */
    static void stop() throws InterruptedException {
        Thread thread = GameCanvas.gameThread;
        GameCanvas.stopThread();
        thread.join();
    }

    private static Image screen;

    /** Runs n frames of a match as the game's thread does, keys[i % keys.length] held in frame i. */
    static void frames(int n, int... keys) throws Exception {
        if (screen == null) {
            screen = Image.createImage(240, 320);
        }
        for (int i = 0; i < n; i++) {
            GameCanvas.keyState = keys.length == 0 ? 0 : keys[i % keys.length];
            call("updateMatch");
            canvas().paint(screen.getGraphics());
        }
        GameCanvas.keyState = 0;
    }

    /** A private static field of GameCanvas. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a private static method of GameCanvas, by its name and number of arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
