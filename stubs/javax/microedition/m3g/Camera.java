/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * Keeps the projection as a 16-float matrix: setPerspective fills the perspective terms,
 * setGeneric copies a matrix in, getProjection copies it out with the type, and copy duplicates
 * both.
 */
public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;
    private float fovy, aspectRatio, near, far;
    private final Transform projection = new Transform();

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0 || fovy >= 180 || aspectRatio <= 0 || near <= 0 || far <= 0 || near == far) {
            throw new IllegalArgumentException("bad perspective parameters");
        }
        type = PERSPECTIVE;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
        float h = (float) Math.tan(Math.toRadians(fovy) / 2);
        float d = far - near;
        float[] p = projection.m;
        for (int i = 0; i < 16; i++) {
            p[i] = 0;
        }
        p[0] = 1 / (aspectRatio * h);
        p[5] = 1 / h;
        p[10] = -(near + far) / d;
        p[11] = -2 * near * far / d;
        p[14] = -1;
    }

    public void setGeneric(Transform transform) {
        System.arraycopy(transform.m, 0, projection.m, 0, 16);
        type = GENERIC;
    }

    /** Copies the projection matrix into transform (if not null) and returns the projection type. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            System.arraycopy(projection.m, 0, transform.m, 0, 16);
        }
        return type;
    }

    Object3D copy() {
        Camera c = new Camera();
        copyTo(c);
        c.type = type;
        c.fovy = fovy;
        c.aspectRatio = aspectRatio;
        c.near = near;
        c.far = far;
        System.arraycopy(projection.m, 0, c.projection.m, 0, 16);
        return c;
    }
}
