/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    /** ambient, diffuse, emissive, specular, with M3G's defaults */
    private final int[] colors = { 0x00333333, 0xFFCCCCCC, 0, 0 };
    private float shininess;

    public Material() {
    }

    /** target is an OR of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR. */
    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException("target " + target);
        }
        for (int i = 0; i < 4; i++) {
            if ((target & (AMBIENT << i)) != 0) {
                colors[i] = argb;
            }
        }
    }

    public void setShininess(float shininess) {
        if (shininess < 0 || shininess > 128) {
            throw new IllegalArgumentException("shininess " + shininess);
        }
        this.shininess = shininess;
    }
}
