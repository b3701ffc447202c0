import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

// Sets up MicroEmulator's device with the context of its headless launcher (for lcdui Images),
// and a MIDlet for the loaders.
class Emulator {
    static void start() throws Exception {
        if (DeviceFactory.getDevice() == null) {
            Field context = Headless.class.getDeclaredField("context");
            context.setAccessible(true);
            J2SEDevice device = new J2SEDevice();
            device.init((EmulatorContext) context.get(new Headless()));
            DeviceFactory.setDevice(device);
        }
        new ResourceLoader(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
    }
}
