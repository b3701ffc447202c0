/* Stand-in for JSR-184 (M3G): keeps the scene graph the game builds; renders nothing. */
package javax.microedition.m3g;

/** A 4x4 float matrix, row-major as in M3G's get/set. */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] { sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1 });
    }

    /** angle in degrees about the axis (ax, ay, az), which is normalised. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0) {
            return;
        }
        if (len == 0) {
            throw new IllegalArgumentException("rotation axis is zero");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1 - c;
        postMultiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1 });
    }

    /** Gauss-Jordan elimination with partial pivoting; ArithmeticException if singular. */
    public void invert() {
        double[] a = new double[16], r = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            r[i] = i % 5 == 0 ? 1 : 0;
        }
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int i = c + 1; i < 4; i++) {
                if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = i;
                }
            }
            if (a[p * 4 + c] == 0) {
                throw new ArithmeticException("matrix is not invertible");
            }
            for (int j = 0; j < 4; j++) {
                double t = a[p * 4 + j]; a[p * 4 + j] = a[c * 4 + j]; a[c * 4 + j] = t;
                t = r[p * 4 + j]; r[p * 4 + j] = r[c * 4 + j]; r[c * 4 + j] = t;
            }
            double d = a[c * 4 + c];
            for (int j = 0; j < 4; j++) {
                a[c * 4 + j] /= d;
                r[c * 4 + j] /= d;
            }
            for (int i = 0; i < 4; i++) {
                double f = a[i * 4 + c];
                if (i != c && f != 0) {
                    for (int j = 0; j < 4; j++) {
                        a[i * 4 + j] -= f * a[c * 4 + j];
                        r[i * 4 + j] -= f * r[c * 4 + j];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) r[i];
        }
    }

    /** this = this * b */
    private void postMultiply(float[] b) {
        // M3G exposes postMultiply(Transform) publicly; here it is private and takes a raw
        // row-major array.
        float[] t = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += m[i * 4 + k] * b[k * 4 + j];
                }
                t[i * 4 + j] = sum;
            }
        }
        System.arraycopy(t, 0, m, 0, 16);
    }
}
