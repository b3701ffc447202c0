/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /** image must be an lcdui Image; only its size is kept. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("not an lcdui Image: " + image.getClass().getName());
        }
        this.format = checkFormat(format);
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }

    /** Palettised: one index byte per pixel into palette. */
    public Image2D(int format, int width, int height, byte[] pixels, byte[] palette) {
        this(format, width, height, pixels, 1);
        if (palette == null) {
            throw new NullPointerException("palette is null");
        }
    }

    /** Stand-in helper (M3G's public 4-argument form): bytesPerPixel bytes per pixel, no palette. */
    Image2D(int format, int width, int height, byte[] pixels) {
        this(format, width, height, pixels, bytesPerPixel(format));
    }

    private Image2D(int format, int width, int height, byte[] pixels, int bytesPerPixel) {
        if (pixels == null) {
            throw new NullPointerException("pixels is null");
        }
        if (width <= 0 || height <= 0 || pixels.length < width * height * bytesPerPixel) {
            throw new IllegalArgumentException("bad size " + width + "x" + height);
        }
        this.format = checkFormat(format);
        this.width = width;
        this.height = height;
    }

    /** ALPHA 96, LUMINANCE 97, LUMINANCE_ALPHA 98, RGB 99, RGBA 100 */
    private static int checkFormat(int format) {
        if (format < 96 || format > RGBA) {
            throw new IllegalArgumentException("format " + format);
        }
        return format;
    }

    private static int bytesPerPixel(int format) {
        return format == RGB ? 3 : format == RGBA ? 4 : format == 98 ? 2 : 1;
    }
}
