import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest {
    @BeforeClass
    public static void setUp() {
        EmulatorSetup.init();
        new ResourceLoader(new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        });
    }

    // A unit at (0, 0) heading for (dx, dy) steps by sin[a], sin[a + 64]: both parts must have the
    // signs of dx and dy, and a must be the true direction within a step.
    @Test
    public void angleAndSineStepTowardsTheTarget() {
        int[] sin = ResourceLoader.loadSineTable();
        for (int deg = 0; deg < 360; deg += 5) {
            int dx = (int) Math.round(1000 * Math.sin(Math.toRadians(deg)));
            int dy = (int) Math.round(1000 * Math.cos(Math.toRadians(deg)));
            int a = ResourceLoader.angle(dx, dy);
            int error = (a - (int) Math.round(deg * 256 / 360.0)) & 255;
            assertTrue("angle of " + deg, error <= 1 || error >= 255);
            assertEquals("x part at " + deg, Integer.signum(dx), Integer.signum(sin[a]));
            assertEquals("y part at " + deg, Integer.signum(dy), Integer.signum(sin[(a + 64) & 255]));
        }
        assertEquals(65536, sin[64]);
    }

    @Test
    public void sqrtRoundsDown() {
        assertEquals(12, ResourceLoader.sqrt(144));
        assertEquals(46340, ResourceLoader.sqrt(46340 * 46340));
        assertEquals(11, ResourceLoader.sqrt(143));
        assertEquals(12, ResourceLoader.sqrt(145));
        assertEquals(46340, ResourceLoader.sqrt(Integer.MAX_VALUE));
    }

    @Test
    public void loadResourceReadsFromTheJarRoot() {
        assertArrayEquals("RIFF".getBytes(), ResourceLoader.loadResource("whistle1.wav", 4));
        assertNull(ResourceLoader.loadResource("/absent.bin", 4));
    }

    // A 1x1 PNG of palette entry 0 whose PLTE holds one black entry; the palette file has two
    // palettes of three colours, more than the PLTE holds.
    @Test
    public void loadPalettedImageDrawsWithTheChosenPalette() {
        byte[] png = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0, 0, 1, 8, 3,
            0, 0, 0, 40, -53, 52, -69, 0, 0, 0, 3, 80, 76, 84, 69, 0, 0, 0, -89, 122, 61, -38, 0, 0, 0, 10, 73, 68,
            65, 84, 120, -100, 99, 96, 0, 0, 0, 2, 0, 1, 72, -81, -92, 113, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96,
            -126};
        byte[] palettes = {0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1};
        Image image = ResourceLoader.loadPalettedImage(png, palettes, png.length, 1);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

    // The line from (48, 100) through (40, 120) meets the goal line y = 160 at x = 24.
    @Test
    public void intersectLinesMeetsTheGoalLine() {
        int[] out = {0, 0};
        ResourceLoader.intersectLines(new int[][] {{48, 100}, {40, 120}, {0, 160}, {96, 160}}, out);
        assertArrayEquals(new int[] {24, 160}, out);
        out[0] = 7;
        ResourceLoader.intersectLines(new int[][] {{0, 100}, {96, 100}, {0, 160}, {96, 160}}, out);
        assertEquals(7, out[0]);
    }
}
