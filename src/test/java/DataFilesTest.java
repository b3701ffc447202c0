import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** The values in the shipped tables that the code divides by, indexes with, or turns into angles. */
public class DataFilesTest {
    static byte[] read(String path) throws Exception {
        InputStream in = DataFilesTest.class.getResourceAsStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static int le(byte[] b, int i) {
        return b[i] & 255 | (b[i + 1] & 255) << 8 | (b[i + 2] & 255) << 16 | b[i + 3] << 24;
    }

    // advanceAnimation and resolveCell divide by ticks per frame [4] and frame count [1], and the
    // next row [7] and the rows statetable and goalies.bin set must be rows 0..47.
    @Test
    public void animationRowsAreUsable() throws Exception {
        byte[] anims = read("/anims.bin");
        for (int row = 0; row < 48; row++) {
            assertTrue("row " + row, le(anims, row * 32 + 16) > 0 && le(anims, row * 32 + 4) > 0);
            assertTrue("row " + row, le(anims, row * 32 + 28) >= 0 && le(anims, row * 32 + 28) < 48);
        }
        byte[] states = read("/statetable");
        for (int s = 0; s < 89; s++) {
            assertTrue("state " + s, states[s * 4] >= -1 && states[s * 4] < 48);
        }
        byte[] goalies = read("/goalies.bin");
        for (int s = 0; s < 21; s++) {
            assertTrue("state " + (39 + s), le(goalies, s * 28) < 48 && le(goalies, s * 28 + 4) < 48);
        }
    }

    // initTrigTables expands the file; lookupAngle(x, y) must give atan2(x, y) in 1024ths of a turn.
    @Test
    public void arctangentTableGivesAngles() throws Exception {
        new ResourceLoader(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        Phone.call("initTrigTables");
        int[][] cases = {{0, 10, 0}, {10, 0, 256}, {0, -10, 512}, {-10, 0, 768}, {5, 5, 128}, {-7, -7, 640},
            {100, 173, 85}, {-173, 100, 853}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], ((Integer) Phone.call("lookupAngle", c[0], c[1])).intValue());
        }
    }
}
