/*
 * Boots MicroEmulator once per JVM with its default device description and no window, so the tests
 * can create Font, Image and RecordStore objects. init builds the single context, hands it to
 * Common.initParams with record stores kept in memory, and the getters then serve the display,
 * device display and font manager that the context holds. GameEngineTest calls init in its class
 * setup before it builds the engine.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** MicroEmulator's default device without a window, for Font, Image and RecordStore (kept in memory). */
public final class EmulatorSetup implements EmulatorContext {
    /**
     * Set by the first init call. The null check turns every later call into a no-op, so the
     * emulator is configured once.
     */
    private static EmulatorSetup instance;
    private final DisplayComponent display = new NoUiDisplayComponent();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();

    /**
     * Being synchronized keeps two threads from both seeing null and each building a context.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new EmulatorSetup();
            new Common(instance).initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
    }

    public DisplayComponent getDisplayComponent() { return display; }
    // No key input: MicroEmulator's input method starts a timer thread that keeps the JVM alive.
    public InputMethod getDeviceInputMethod() { return null; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    /**
     * Resources are looked up on the classpath relative to this class, where the game's data files
     * are found.
     */
    public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
    public boolean platformRequest(String url) { return false; }
}
