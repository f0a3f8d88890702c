/*
 * Fixed-point 16.16 quaternion math for body orientation. It builds a quaternion from three angles
 * or from the rotation part of a row-major 4x4 matrix, and writes a rotation-plus-translation
 * matrix back out. It also provides the Hamilton product and the first and second time-derivative
 * terms that Body.step adds into an orientation. Results always go into caller-supplied objects.
 * The static scratch arrays and tmpQuat are shared by every call, so these methods must not run
 * concurrently. Each product is shifted right by 16 term by term, so results truncate slightly.
 */
package app.physics;

public final class Quaternion {
    /**
     * All four components are 16.16, so 0x10000 is 1.0; a new instance is the identity rotation.
     */
    public int w, x, y, z;
    private static int[] tmpMatrix = new int[16];
    private static Quaternion tmpQuat = new Quaternion();
    /**
     * Cyclic successor of an axis index, x to y to z and back to x, so fromMatrix can find the two
     * other diagonal entries of any axis.
     */
    private static final int[] NEXT_AXIS = {1, 2, 0};
    /**
     * fromMatrix writes x, y and z at indices 0 to 2 and w at 3, so the largest-axis branch can
     * address components by axis number.
     */
    private static int[] tmpQuatData = new int[4];

    public Quaternion() {
        this.w = 0x10000;
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public final void set(int w, int x, int y, int z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Makes a pure quaternion (w = 0), the form multiply needs in order to rotate a vector or
     * combine it with angular velocity.
     */
    public final void setVector(FixedVec3 vec) {
        this.w = 0;
        this.x = vec.x;
        this.y = vec.y;
        this.z = vec.z;
    }

    /**
     * Each angle is scaled by 571/65536 in long arithmetic before its cosine and sine are taken.
     * The result equals the product of a yaw rotation about z, a pitch rotation about y and a roll
     * rotation about x, in that order.
     */
    public static void fromRotationVector(int pitch, int yaw, int roll, Quaternion result) {
        long angleScale = 571L;
        int halfRoll = (int) ((roll * angleScale) >> 16);
        int halfPitch = (int) ((pitch * angleScale) >> 16);
        int halfYaw = (int) ((yaw * angleScale) >> 16);
        long cosRoll = FixedMath.cosine(halfRoll);
        long cosPitch = FixedMath.cosine(halfPitch);
        long cosYaw = FixedMath.cosine(halfYaw);
        long sinRoll = FixedMath.sine(halfRoll);
        long sinPitch = FixedMath.sine(halfPitch);
        long sinYaw = FixedMath.sine(halfYaw);
        long cc = (cosPitch * cosYaw) >> 16;
        long ss = (sinPitch * sinYaw) >> 16;
        result.w = (int) ((cosRoll * cc) >> 16) + (int) ((sinRoll * ss) >> 16);
        result.x = (int) ((sinRoll * cc) >> 16) - (int) ((cosRoll * ss) >> 16);
        result.y = (int) ((cosRoll * sinPitch >> 16) * cosYaw >> 16)
                + (int) ((sinRoll * cosPitch >> 16) * sinYaw >> 16);
        result.z = (int) ((cosRoll * cosPitch >> 16) * sinYaw >> 16)
                - (int) ((sinRoll * sinPitch >> 16) * cosYaw >> 16);
    }

    /**
     * The 16.16 squared length goes through sqrtFixed, and 2^48 / root >> 16 is its 16.16
     * reciprocal. For example, a root of 0x20000 (2.0) gives 0x8000 (0.5), and all four components
     * are then halved. A zero-length quaternion is left unchanged.
     */
    public final void normalize() {
        long lenSq = squaredNorm();
        if (lenSq != 0) {
            long sqrt = FixedMath.sqrtFixed(lenSq);
            long inv = (0x1000000000000L / sqrt) >> 16;
            this.x = (int) ((inv * this.x) >> 16);
            this.y = (int) ((inv * this.y) >> 16);
            this.z = (int) ((inv * this.z) >> 16);
            this.w = (int) ((inv * this.w) >> 16);
        }
    }

    /**
     * Reads the same row-major layout toMatrix writes, with the diagonal at 0, 5 and 10, and
     * ignores the translation column. A positive trace takes the w-first path; otherwise the
     * largest diagonal axis leads.
     */
    public static void fromMatrix(int[] m, Quaternion result) {
        int trace = m[0] + m[5] + m[10];
        if (trace > 0) {
            long s = FixedMath.sqrtFixed((long) (trace + 0x10000));
            result.w = (int) ((32768L * s) >> 16);
            // 2^47 / s >> 16 is 0.5/s in 16.16.
            long t = (0x800000000000L / s) >> 16;
            result.x = (int) (((m[9] - m[6]) * t) >> 16);
            result.y = (int) (((m[2] - m[8]) * t) >> 16);
            result.z = (int) (((m[4] - m[1]) * t) >> 16);
            return;
        }
        // pick the largest diagonal element for numerical stability
        int idx = 0;
        // For a diagonal of (-1, -1, 1) the trace is -1. idx stays 0 because m[5] is not greater
        // than m[0], then becomes 2 because m[10] is larger, so next is 0 and next2 is 1.
        if (m[5] > m[0]) {
            idx = 1;
        }
        if (m[10] > m[(idx << 2) + idx]) {
            idx = 2;
        }
        int next = NEXT_AXIS[idx];
        int next2 = NEXT_AXIS[next];
        long s2 = FixedMath.sqrtFixed((long) (m[(idx << 2) + idx] - (m[(next << 2) + next] + m[(next2 << 2) + next2]) + 0x10000));
        tmpQuatData[idx] = (int) ((32768L * s2) >> 16);
        // A zero root skips the division and leaves s2 at zero, so the other three components come
        // out zero.
        if (s2 != 0) {
            s2 = (0x800000000000L / s2) >> 16;
        }
        tmpQuatData[3] = (int) (((m[(next2 << 2) + next] - m[(next << 2) + next2]) * s2) >> 16);
        tmpQuatData[next] = (int) (((m[(idx << 2) + next] + m[(next << 2) + idx]) * s2) >> 16);
        tmpQuatData[next2] = (int) (((m[(next2 << 2) + idx] + m[(idx << 2) + next2]) * s2) >> 16);
        result.x = tmpQuatData[0];
        result.y = tmpQuatData[1];
        result.z = tmpQuatData[2];
        result.w = tmpQuatData[3];
    }

    /**
     * Each component is read before its own field is written, so out may be the same object as in.
     */
    public static void scale(int scalar, Quaternion in, Quaternion out) {
        long s = scalar;
        out.w = (int) ((s * in.w) >> 16);
        out.x = (int) ((s * in.x) >> 16);
        out.y = (int) ((s * in.y) >> 16);
        out.z = (int) ((s * in.z) >> 16);
    }

    public static void add(Quaternion a, Quaternion b, Quaternion result) {
        result.w = a.w + b.w;
        result.x = a.x + b.x;
        result.y = a.y + b.y;
        result.z = a.z + b.z;
    }

    /**
     * result may be this. For a unit quaternion the conjugate is its inverse, which is how Body
     * keeps inverseOrientation.
     */
    public final void conjugate(Quaternion result) {
        result.w = this.w;
        result.x = -this.x;
        result.y = -this.y;
        result.z = -this.z;
    }

    private static int dot(Quaternion a, Quaternion b) {
        return (int) (((long) a.w * b.w) >> 16)
                + (int) (((long) a.x * b.x) >> 16)
                + (int) (((long) a.y * b.y) >> 16)
                + (int) (((long) a.z * b.z) >> 16);
    }

    /**
     * result is half of q times the pure quaternion of vec: the rate of change of q for an angular
     * velocity given in body space. Body.step then scales it by its time step. tmpQuat is shared
     * with rotateAndAccelerate.
     */
    public static void rotate(Quaternion q, FixedVec3 vec, Quaternion result) {
        tmpQuat.setVector(vec);
        scale(32768, q, result);
        multiply(result, tmpQuat, result);
    }

    /**
     * With q0 the rate from rotate and q1 of unit length, half of q1 times (-2|q0|², vec) is the
     * second derivative of q1. The vec part carries the angular acceleration, and the scalar part
     * carries the angular-velocity-squared term.
     */
    public static void rotateAndAccelerate(Quaternion q1, Quaternion q0, FixedVec3 vec, Quaternion result) {
        tmpQuat.set(
                (int) ((-131072L * dot(q0, q0)) >> 16),
                vec.x, vec.y, vec.z);
        scale(32768, q1, result);
        multiply(result, tmpQuat, result);
    }

    private long squaredNorm() {
        long w = this.w;
        long x = this.x;
        long y = this.y;
        long z = this.z;
        return ((w * w) >> 16) + ((x * x) >> 16) + ((y * y) >> 16) + ((z * z) >> 16);
    }

    /**
     * All eight inputs are copied to longs before any field is written, so result may be a or b;
     * Body.rotateToWorld and rotate rely on this.
     */
    public static void multiply(Quaternion a, Quaternion b, Quaternion result) {
        long aw = a.w, ax = a.x, ay = a.y, az = a.z;
        long bw = b.w, bx = b.x, by = b.y, bz = b.z;
        result.w = (int) ((aw * bw) >> 16) - (int) ((ax * bx) >> 16) - (int) ((ay * by) >> 16) - (int) ((az * bz) >> 16);
        result.x = (int) ((aw * bx) >> 16) + (int) ((ax * bw) >> 16) + (int) ((ay * bz) >> 16) - (int) ((az * by) >> 16);
        result.y = (int) ((aw * by) >> 16) + (int) ((ay * bw) >> 16) + (int) ((az * bx) >> 16) - (int) ((ax * bz) >> 16);
        result.z = (int) ((aw * bz) >> 16) + (int) ((az * bw) >> 16) + (int) ((ax * by) >> 16) - (int) ((ay * bx) >> 16);
    }

    /**
     * 131072 is 2.0, so these are the doubled products of the standard rotation matrix. The
     * quaternion (0xB505, 0, 0, 0xB505) gives zz2 = zd = 0x10000, so m[0] = m[5] = 0, m[1] = -1.0
     * and m[4] = 1.0, a quarter turn about z. pos fills the translation column at 3, 7 and 11.
     */
    public static void toMatrix(Quaternion q, FixedVec3 pos, Matrix result) {
        long x = q.x;
        long y = q.y;
        long z = q.z;
        int xx2 = (int) (((x * x) >> 16) * 131072 >> 16);
        int yy2 = (int) (((y * y) >> 16) * 131072 >> 16);
        int zz2 = (int) (((z * z) >> 16) * 131072 >> 16);
        int xd = (int) ((x * (q.w * 131072L >> 16)) >> 16);
        int yd = (int) ((y * (q.w * 131072L >> 16)) >> 16);
        int zd = (int) ((z * (q.w * 131072L >> 16)) >> 16);
        int xy = (int) (((x * y) >> 16) * 131072 >> 16);
        int xz = (int) (((x * z) >> 16) * 131072 >> 16);
        int yz = (int) (((y * z) >> 16) * 131072 >> 16);
        // The diagonal uses 1 - 2(y² + z²) with no w² term, which is only a pure rotation when q
        // has unit length.
        tmpMatrix[0] = 0x10000 - yy2 - zz2;
        tmpMatrix[1] = xy - zd;
        tmpMatrix[2] = xz + yd;
        tmpMatrix[3] = pos.x;
        tmpMatrix[4] = xy + zd;
        tmpMatrix[5] = 0x10000 - xx2 - zz2;
        tmpMatrix[6] = yz - xd;
        tmpMatrix[7] = pos.y;
        tmpMatrix[8] = xz - yd;
        tmpMatrix[9] = yz + xd;
        tmpMatrix[10] = 0x10000 - xx2 - yy2;
        tmpMatrix[11] = pos.z;
        tmpMatrix[12] = 0;
        tmpMatrix[13] = 0;
        tmpMatrix[14] = 0;
        tmpMatrix[15] = 0x10000;
        result.setFromFixed(tmpMatrix);
    }
}
