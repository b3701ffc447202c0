/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;

    private final Image2D image;
    private int blending = FUNC_MODULATE;

    /**
     * Unlike M3G, which throws IllegalArgumentException for a width or height that is not a power
     * of two, this stub checks only for null.
     */
    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException("image is null");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("blending " + func);
        }
        blending = func;
    }
}
