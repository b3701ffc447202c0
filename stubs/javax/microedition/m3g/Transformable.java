/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/**
 * Only setters exist here: M3G's getters, translate, scale, postRotate and getCompositeTransform
 * are absent, and the stored components are never combined into one matrix.
 */
public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
    final float[] scale = { 1, 1, 1 };
    final float[] orientation = { 0, 0, 0, 1 }; // unit quaternion x, y, z, w
    final Transform transform = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        quaternion(angle, ax, ay, az, orientation);
    }

    /** Composes from the left: the new rotation is applied after the current orientation. */
    public void preRotate(float angle, float ax, float ay, float az) {
        float[] r = new float[4];
        quaternion(angle, ax, ay, az, r);
        float[] q = orientation;
        float x = r[3] * q[0] + r[0] * q[3] + r[1] * q[2] - r[2] * q[1];
        float y = r[3] * q[1] + r[1] * q[3] + r[2] * q[0] - r[0] * q[2];
        float z = r[3] * q[2] + r[2] * q[3] + r[0] * q[1] - r[1] * q[0];
        q[3] = r[3] * q[3] - r[0] * q[0] - r[1] * q[1] - r[2] * q[2];
        q[0] = x;
        q[1] = y;
        q[2] = z;
    }

    /** null resets the matrix to identity, as in M3G. */
    public void setTransform(Transform t) {
        if (t == null) {
            transform.setIdentity();
        } else {
            System.arraycopy(t.m, 0, transform.m, 0, 16);
        }
    }

    private static void quaternion(float angle, float ax, float ay, float az, float[] q) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle != 0 && len == 0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        double half = Math.toRadians(angle) / 2;
        float s = angle == 0 ? 0 : (float) Math.sin(half) / len;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = (float) Math.cos(half);
    }

    void copyTo(Transformable t) {
        System.arraycopy(translation, 0, t.translation, 0, 3);
        System.arraycopy(scale, 0, t.scale, 0, 3);
        System.arraycopy(orientation, 0, t.orientation, 0, 4);
        System.arraycopy(transform.m, 0, t.transform.m, 0, 16);
    }
}
