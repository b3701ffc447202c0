/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * M3G's culling setting (setCulling, default CULL_BACK) and its getters are absent from this stub.
 */
public class PolygonMode extends Object3D {
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;
    public static final int WINDING_CCW = 168;
    public static final int WINDING_CW = 169;

    private int shading = SHADE_SMOOTH;
    private int winding = WINDING_CCW;
    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setShading(int mode) {
        if (mode != SHADE_FLAT && mode != SHADE_SMOOTH) {
            throw new IllegalArgumentException("shading " + mode);
        }
        shading = mode;
    }

    public void setWinding(int mode) {
        if (mode != WINDING_CCW && mode != WINDING_CW) {
            throw new IllegalArgumentException("winding " + mode);
        }
        winding = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
