// Stand-in for the device's 3D API (JSR 184): a 4x4 float matrix, row-major (element [row * 4 + col]),
// acting on column vectors, so translation sits in elements 3, 7 and 11. The post* operations
// multiply on the right: M = M * X.
package javax.microedition.m3g;

/**
 * Holds a 4x4 matrix that can be set, copied out, composed with translations and rotations,
 * transposed and inverted; unlike JSR 184's Transform it has no scaling, quaternion rotation or
 * vertex transformation, so code calling those does not compile against this stub.
 */
public class Transform {
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];
    private final float[] res = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    public void set(Transform other) {
        System.arraycopy(other.m, 0, m, 0, 16);
    }

    /**
     * Here and in get, a float array shorter than 16 ends in an ArrayIndexOutOfBoundsException
     * from System.arraycopy, where JSR 184 throws IllegalArgumentException.
     */
    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform other) {
        postMultiply(other.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        tmp[0] = 1; tmp[1] = 0; tmp[2] = 0; tmp[3] = tx;
        tmp[4] = 0; tmp[5] = 1; tmp[6] = 0; tmp[7] = ty;
        tmp[8] = 0; tmp[9] = 0; tmp[10] = 1; tmp[11] = tz;
        tmp[12] = 0; tmp[13] = 0; tmp[14] = 0; tmp[15] = 1;
        postMultiply(tmp);
    }

    /**
     * Counter-clockwise rotation of angle degrees about the axis (ax, ay, az), which is normalised.
     * A zero angle does nothing; a non-zero angle about a zero axis is an error.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        double len = Math.sqrt((double) ax * ax + (double) ay * ay + (double) az * az);
        if (len == 0.0) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double x = ax / len;
        double y = ay / len;
        double z = az / len;
        double r = Math.toRadians(angle);
        double c = Math.cos(r);
        double s = Math.sin(r);
        double t = 1.0 - c;
        tmp[0] = (float) (t * x * x + c);
        tmp[1] = (float) (t * x * y - s * z);
        tmp[2] = (float) (t * x * z + s * y);
        tmp[3] = 0;
        tmp[4] = (float) (t * x * y + s * z);
        tmp[5] = (float) (t * y * y + c);
        tmp[6] = (float) (t * y * z - s * x);
        tmp[7] = 0;
        tmp[8] = (float) (t * x * z - s * y);
        tmp[9] = (float) (t * y * z + s * x);
        tmp[10] = (float) (t * z * z + c);
        tmp[11] = 0;
        tmp[12] = 0; tmp[13] = 0; tmp[14] = 0; tmp[15] = 1;
        postMultiply(tmp);
    }

    public void transpose() {
        for (int row = 0; row < 4; row++) {
            for (int col = row + 1; col < 4; col++) {
                float v = m[row * 4 + col];
                m[row * 4 + col] = m[col * 4 + row];
                m[col * 4 + row] = v;
            }
        }
    }

    /** General 4x4 inverse by cofactors; throws ArithmeticException if the matrix is singular. */
    public void invert() {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
        }
        double[] inv = new double[16];
        inv[0] = a[5] * a[10] * a[15] - a[5] * a[11] * a[14] - a[9] * a[6] * a[15]
                + a[9] * a[7] * a[14] + a[13] * a[6] * a[11] - a[13] * a[7] * a[10];
        inv[4] = -a[4] * a[10] * a[15] + a[4] * a[11] * a[14] + a[8] * a[6] * a[15]
                - a[8] * a[7] * a[14] - a[12] * a[6] * a[11] + a[12] * a[7] * a[10];
        inv[8] = a[4] * a[9] * a[15] - a[4] * a[11] * a[13] - a[8] * a[5] * a[15]
                + a[8] * a[7] * a[13] + a[12] * a[5] * a[11] - a[12] * a[7] * a[9];
        inv[12] = -a[4] * a[9] * a[14] + a[4] * a[10] * a[13] + a[8] * a[5] * a[14]
                - a[8] * a[6] * a[13] - a[12] * a[5] * a[10] + a[12] * a[6] * a[9];
        inv[1] = -a[1] * a[10] * a[15] + a[1] * a[11] * a[14] + a[9] * a[2] * a[15]
                - a[9] * a[3] * a[14] - a[13] * a[2] * a[11] + a[13] * a[3] * a[10];
        inv[5] = a[0] * a[10] * a[15] - a[0] * a[11] * a[14] - a[8] * a[2] * a[15]
                + a[8] * a[3] * a[14] + a[12] * a[2] * a[11] - a[12] * a[3] * a[10];
        inv[9] = -a[0] * a[9] * a[15] + a[0] * a[11] * a[13] + a[8] * a[1] * a[15]
                - a[8] * a[3] * a[13] - a[12] * a[1] * a[11] + a[12] * a[3] * a[9];
        inv[13] = a[0] * a[9] * a[14] - a[0] * a[10] * a[13] - a[8] * a[1] * a[14]
                + a[8] * a[2] * a[13] + a[12] * a[1] * a[10] - a[12] * a[2] * a[9];
        inv[2] = a[1] * a[6] * a[15] - a[1] * a[7] * a[14] - a[5] * a[2] * a[15]
                + a[5] * a[3] * a[14] + a[13] * a[2] * a[7] - a[13] * a[3] * a[6];
        inv[6] = -a[0] * a[6] * a[15] + a[0] * a[7] * a[14] + a[4] * a[2] * a[15]
                - a[4] * a[3] * a[14] - a[12] * a[2] * a[7] + a[12] * a[3] * a[6];
        inv[10] = a[0] * a[5] * a[15] - a[0] * a[7] * a[13] - a[4] * a[1] * a[15]
                + a[4] * a[3] * a[13] + a[12] * a[1] * a[7] - a[12] * a[3] * a[5];
        inv[14] = -a[0] * a[5] * a[14] + a[0] * a[6] * a[13] + a[4] * a[1] * a[14]
                - a[4] * a[2] * a[13] - a[12] * a[1] * a[6] + a[12] * a[2] * a[5];
        inv[3] = -a[1] * a[6] * a[11] + a[1] * a[7] * a[10] + a[5] * a[2] * a[11]
                - a[5] * a[3] * a[10] - a[9] * a[2] * a[7] + a[9] * a[3] * a[6];
        inv[7] = a[0] * a[6] * a[11] - a[0] * a[7] * a[10] - a[4] * a[2] * a[11]
                + a[4] * a[3] * a[10] + a[8] * a[2] * a[7] - a[8] * a[3] * a[6];
        inv[11] = -a[0] * a[5] * a[11] + a[0] * a[7] * a[9] + a[4] * a[1] * a[11]
                - a[4] * a[3] * a[9] - a[8] * a[1] * a[7] + a[8] * a[3] * a[5];
        inv[15] = a[0] * a[5] * a[10] - a[0] * a[6] * a[9] - a[4] * a[1] * a[10]
                + a[4] * a[2] * a[9] + a[8] * a[1] * a[6] - a[8] * a[2] * a[5];
        double det = a[0] * inv[0] + a[1] * inv[4] + a[2] * inv[8] + a[3] * inv[12];
        if (det == 0.0 || Double.isNaN(det) || Double.isInfinite(det)) {
            throw new ArithmeticException("singular matrix");
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) (inv[i] / det);
        }
    }

    // m = m * b; b may be tmp or m itself.
    private void postMultiply(float[] b) {
        float[] r = res;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                r[row * 4 + col] = m[row * 4] * b[col] + m[row * 4 + 1] * b[4 + col]
                        + m[row * 4 + 2] * b[8 + col] + m[row * 4 + 3] * b[12 + col];
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
