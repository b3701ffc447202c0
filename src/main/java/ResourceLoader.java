import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * Loads the game's data and images from the jar, and holds its integer maths: angles in 256 steps
 * (0 along +y, 64 a quarter turn towards +x), the 16.16 sine table, square roots and random numbers.
 */
public class ResourceLoader {
    private static MIDlet midlet;

    public ResourceLoader(MIDlet midlet) {
        ResourceLoader.midlet = midlet;
    }

    // Reads up to size bytes of a jar resource; a name without a leading slash ("tutorial") is
    // taken from the root of the jar. Returns null when the resource is absent.
    public static byte[] loadResource(String path, int size) {
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        InputStream in = midlet.getClass().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        byte[] data = new byte[size];
        try {
            int pos = 0;
            int n;
            while (pos < size && (n = in.read(data, pos, size - pos)) > 0) {
                pos += n;
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return data;
    }

    // The file's shorts are big-endian.
    public static short[] loadShorts(String path, int size) {
        byte[] data = loadResource(path, size);
        short[] values = new short[size / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 255);
        }
        return values;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    // Writes palette index of the palette file over the PLTE chunk of the PNG (the chunk after
    // IHDR: length at bytes 33..36, data from 41), updates its CRC and decodes the PNG. The palette
    // file holds two big-endian ints, the number of palettes and the colours in each, then every
    // palette's colours as big-endian 0x00RRGGBB ints.
    public static Image loadPalettedImage(byte[] png, byte[] palettes, int length, int index) {
        int paletteLength = (png[33] & 0xFF) << 24 | (png[34] & 0xFF) << 16 | (png[35] & 0xFF) << 8
                | png[36] & 0xFF;
        int colours = (palettes[4] & 0xFF) << 24 | (palettes[5] & 0xFF) << 16 | (palettes[6] & 0xFF) << 8
                | palettes[7] & 0xFF;
        int count = Math.min(colours, paletteLength / 3);
        for (int i = 0; i < count; i++) {
            System.arraycopy(palettes, 8 + (index * colours + i) * 4 + 1, png, 41 + i * 3, 3);
        }
        int crc = GameCanvas.crc32(png, 41, 41 + paletteLength);
        png[41 + paletteLength + 0] = (byte) (crc >> 24 & 255);
        png[41 + paletteLength + 1] = (byte) (crc >> 16 & 255);
        png[41 + paletteLength + 2] = (byte) (crc >> 8 & 255);
        png[41 + paletteLength + 3] = (byte) (crc & 255);
        return Image.createImage(png, 0, length);
    }

    // sin[a] in 16.16 for a in 256ths of a turn: sin[a] is the x part of a unit step along angle a
    // and sin[(a + 64) & 255] its y part.
    public static int[] loadSineTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 65536 + 0.5);
        }
        return table;
    }

    // Nothing in the game reads what these would load; they are kept as the calls loadTables makes.
    public static void loadBanks() {
    }

    public static void loadImages() {
    }

    // The direction of (dx, dy) in 256ths of a turn, 0 along +y and 64 along +x.
    public static int angle(int dx, int dy) {
        int x = dx < 0 ? -dx : dx;
        int y = dy < 0 ? -dy : dy;
        if (x == 0 && y == 0) {
            return 0;
        }
        int a = x <= y ? octant(x, y) : 64 - octant(y, x);
        if (dy < 0) {
            a = 128 - a;
        }
        if (dx < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    // atan(n / d) in 256ths of a turn for 0 <= n <= d, from t * (pi / 4 + 0.273 * (1 - t)) with
    // t = n / d in 16.16 (within 0.2 of a step).
    private static int octant(int n, int d) {
        long t = ((long) n << 16) / d;
        return (int) ((t << 5) + (t * (65536 - t) * 712 >> 22) + 32768 >> 16);
    }

    public static int sqrt(int n) {
        return (int) Math.sqrt(n);
    }

    public static int nextRandom() {
        return GameCanvas.random.nextInt();
    }

    // Where the line through points 0 and 1 meets the line through points 2 and 3, written to
    // out[0], out[1]; out is left as it is when the lines are parallel.
    public static void intersectLines(int[][] p, int[] out) {
        int ax = p[1][0] - p[0][0];
        int ay = p[1][1] - p[0][1];
        int bx = p[3][0] - p[2][0];
        int by = p[3][1] - p[2][1];
        int d = ax * by - ay * bx;
        if (d == 0) {
            return;
        }
        int t = (p[2][0] - p[0][0]) * by - (p[2][1] - p[0][1]) * bx;
        out[0] = p[0][0] + ax * t / d;
        out[1] = p[0][1] + ay * t / d;
    }
}
