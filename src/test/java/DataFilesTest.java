import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.junit.Assume;
import org.junit.Test;

public class DataFilesTest {
    static byte[] read(String path) throws Exception {
        InputStream in = DataFilesTest.class.getResourceAsStream(path);
        assertTrue(path + " is missing", in != null);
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

    // Every file GameCanvas reads with a length holds exactly that many bytes (PNGs among them go
    // to Image.createImage(bytes, 0, length)).
    @Test
    public void filesHaveTheLengthsTheCodePasses() throws Exception {
        Object[] sizes = {"/allformationsexport.bin", 120, "/statetable", 356, "/anims.bin", 1536,
            "/goalies.bin", 588, "/shots.bin", 168, "/seq.bin", 72, "/tutorial", 1121, "/accatantab.bin", 80,
            "/hud.bin", 44, "/hud.png", 204, "/goal.png", 1390, "/goal.bin", 66, "/penalties.bin", 12,
            "/penalties.png", 212, "/pointers.bin", 72, "/freekick.bin", 24, "/replay_icons.bin", 8,
            "/replaypal.bin", 144, "/replay.png", 288, "/replay.bin", 16, "/background01.png", 1835,
            "/background02.png", 1897, "/background01pal.bin", 268, "/threedpitchpal.bin", 2488,
            "/threedpitch.png", 10475, "/player.png", 2072, "/compmarksoff.bin", 30, "/compmarkspal.bin", 768,
            "/compmarksdata.bin", 4096};
        for (int i = 0; i < sizes.length; i += 2) {
            assertEquals((String) sizes[i], ((Integer) sizes[i + 1]).intValue(), read((String) sizes[i]).length);
        }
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

    // Each of the nine scripts, read with the operand counts of executeScript, ends with command 16
    // exactly at the length its header gives.
    @Test
    public void tutorialScriptsEndWithCommand16() throws Exception {
        byte[] data = read("/tutorial");
        int[] operands = {0, 4, 3, 1, 1, 1, 2, 1, 2, 1, 1, 2, 0, 0, 0, 2, 0};
        int start = 36;
        for (int n = 0; n < 9; n++) {
            int end = start + le(data, n * 4);
            assertTrue(end <= data.length);
            int pos = start;
            while (data[pos] != 16) {
                pos += 1 + operands[data[pos]];
            }
            assertEquals("script " + n, end - 1, pos);
            start = end;
        }
    }

    // initTrigTables expands the file; lookupAngle(x, y) must give atan2(x, y) in 1024ths of a turn.
    // Runs once GameCanvas and ResourceLoader are in the build.
    @Test
    public void arctangentTableGivesAngles() throws Exception {
        Class<?> canvas;
        try {
            canvas = Class.forName("GameCanvas");
        } catch (ClassNotFoundException e) {
            Assume.assumeNoException(e);
            return;
        }
        Class.forName("ResourceLoader").getConstructor(MIDlet.class).newInstance(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
        Method init = canvas.getDeclaredMethod("initTrigTables");
        init.setAccessible(true);
        init.invoke(null);
        Method angle = canvas.getDeclaredMethod("lookupAngle", int.class, int.class);
        angle.setAccessible(true);
        int[][] cases = {{0, 10, 0}, {10, 0, 256}, {0, -10, 512}, {-10, 0, 768}, {5, 5, 128}, {-7, -7, 640},
            {100, 173, 85}, {-173, 100, 853}};
        for (int[] c : cases) {
            assertEquals(c[0] + "," + c[1], c[2], ((Integer) angle.invoke(null, c[0], c[1])).intValue());
        }
    }
}
