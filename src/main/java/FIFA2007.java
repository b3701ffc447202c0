import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFA2007 extends MIDlet {
    private MainScreen mainScreen;

    public FIFA2007() {
        System.gc();
        mainScreen = new MainScreen(this);
    }

    /**
     * MIDP calls this on start and again after each pause, repeating show.
     */
    public void startApp() {
        if (mainScreen != null) {
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.show();
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean forcedClose) {
        // Settings are saved on every exit, whether forced or not.
        GameMenu.saveSettings();
    }
}
