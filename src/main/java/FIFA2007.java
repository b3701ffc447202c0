/*
 * MIDlet entry point that builds the game canvas once, then shows it and starts its thread when
 * started, saving settings on destroy or quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2007 extends MIDlet {
    public static FIFA2007 instance;
    private GameCanvas mainScreen;

    public FIFA2007() {
        System.gc();
        instance = this;
        mainScreen = new GameCanvas(this);
    }

    public void startApp() {
        if (mainScreen != null) {
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.startThread();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean forcedClose) {
        GameEngine.saveSettings();
    }

    public void quit() {
        // notifyDestroyed does not trigger destroyApp, so it is called here to save settings.
        destroyApp(true);
        notifyDestroyed();
    }
}
