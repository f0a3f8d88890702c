/*
 * Wraps an M3G Transform as a 4x4 matrix whose inputs and outputs are 16.16 fixed-point values,
 * converting by dividing or multiplying by 65536. Every mutating method changes t and clears
 * fixedValid. transformPoint then rebuilds an int copy through toFixed only while that flag is
 * false, so points can be transformed in integer math. The float array f, the scratch vectors and
 * a twelve-slot stack are static and shared by every instance; push and pop save and restore
 * matrices by copy.
 */
package app.physics;

import javax.microedition.m3g.Transform;

public final class Matrix {
    public Transform t = null; // JSR-184
    /**
     * Row-major staging array for Transform.set and Transform.get; each method that uses it writes
     * or reads all 16 entries in the same call, so nothing carries over between calls.
     */
    private static float[] f = new float[16];
    /**
     * Integer 16.16 copy of t in row-major order, filled lazily by transformPoint while fixedValid
     * is false.
     */
    private int[] fixedBuffer = new int[16];

    // Vectores reutilizables
    private static FixedVec3 tmpVecA = new FixedVec3();
    private static FixedVec3 tmpVecB = new FixedVec3();

    // Pila estática para operaciones temporales
    private static Matrix[] stack = new Matrix[12];
    private static int stackIndex = 0;
    /**
     * Receives a copy of m2 when setProduct would otherwise overwrite its own right-hand operand.
     */
    private static Matrix productTmp = new Matrix();

    // Inicializa la pila
    static {
        for (int i = 0; i < 12; i++) {
            stack[i] = new Matrix();
        }
    }

    {
        // Runs before any constructor body, so every instance, including the ones built in the
        // static initializer, has a Transform.
        t = new Transform();
        fixedValid = false;
    }

    public Matrix() {
    }

    public final void setIdentity() {
        t.setIdentity();
        fixedValid = false;
    }

    public final void translate(int dx, int dy, int dz) {
        // postTranslate multiplies on the right, so the offset is applied in the matrix's local
        // frame before the existing transform.
        t.postTranslate(dx / 65536.0f, dy / 65536.0f, dz / 65536.0f);
        fixedValid = false;
    }

    public final void translateVec(FixedVec3 off) {
        t.postTranslate(off.x / 65536.0f, off.y / 65536.0f, off.z / 65536.0f);
        fixedValid = false;
    }

    public final void setTranslation(int dx, int dy, int dz) {
        t.setIdentity();
        t.postTranslate(dx / 65536.0f, dy / 65536.0f, dz / 65536.0f);
        fixedValid = false;
    }

    public final void setRotationX(int angleFixed) {
        t.setIdentity();
        // M3G's postRotate takes degrees, so angleFixed is 16.16 degrees; for example, 90 * 65536
        // gives a quarter turn about X.
        t.postRotate(angleFixed / 65536.0f, 1.0f, 0.0f, 0.0f);
        fixedValid = false;
    }

    public final void rotateY(int angleFixed) {
        t.postRotate(angleFixed / 65536.0f, 0.0f, 1.0f, 0.0f);
        fixedValid = false;
    }

    public final void setRotationY(int angleFixed) {
        t.setIdentity();
        t.postRotate(angleFixed / 65536.0f, 0.0f, 1.0f, 0.0f);
        fixedValid = false;
    }

    public final void multiply(Matrix m) {
        t.postMultiply(m.t);
        fixedValid = false;
    }

    public final void setProduct(Matrix m1, Matrix m2) {
        // m2 may be this matrix, so it is copied before t is overwritten.
        if (m2 == this) {
            productTmp.set(m2);
            m2 = productTmp;
        }
        // Computes t = m1 * m2; when m1 is this matrix the set is a self-copy and the product
        // still holds.
        t.set(m1.t);
        t.postMultiply(m2.t);
        fixedValid = false;
    }

    public final void transformPoint(FixedVec3 in, FixedVec3 out) {
        long x = in.x;
        long y = in.y;
        long z = in.z;

        // Rebuilds the integer copy only after a mutation. With an identity matrix and in.x = 2.0
        // (131072), row 0 gives (65536 * 131072) >> 16 = 131072 plus a translation of 0.
        if (!fixedValid) {
            toFixed(fixedBuffer);
            fixedValid = true;
        }

        // The inputs were widened to long, so each product is formed in long, shifted back to
        // 16.16 and summed as int with the translation column.
        out.set(
            (int)((fixedBuffer[0] * x) >> 16) + (int)((fixedBuffer[1] * y) >> 16) + (int)((fixedBuffer[2] * z) >> 16) + fixedBuffer[3],
            (int)((fixedBuffer[4] * x) >> 16) + (int)((fixedBuffer[5] * y) >> 16) + (int)((fixedBuffer[6] * z) >> 16) + fixedBuffer[7],
            (int)((fixedBuffer[8] * x) >> 16) + (int)((fixedBuffer[9] * y) >> 16) + (int)((fixedBuffer[10] * z) >> 16) + fixedBuffer[11]
        );
    }

    // Indica si fixedBuffer refleja la transformación actual.
    public boolean fixedValid = false;

    public final void setFromFixed(int[] src) {
        f[0]  = src[0]  / 65536.0f;
        f[4]  = src[4]  / 65536.0f;
        f[8]  = src[8]  / 65536.0f;
        f[1]  = src[1]  / 65536.0f;
        f[5]  = src[5]  / 65536.0f;
        f[9]  = src[9]  / 65536.0f;
        f[2]  = src[2]  / 65536.0f;
        f[6]  = src[6]  / 65536.0f;
        f[10] = src[10] / 65536.0f;
        f[3]  = src[3]  / 65536.0f;
        f[7]  = src[7]  / 65536.0f;
        f[11] = src[11] / 65536.0f;
        f[12] = src[12] / 65536.0f;
        f[13] = src[13] / 65536.0f;
        f[14] = src[14] / 65536.0f;
        f[15] = src[15] / 65536.0f;
        t.set(f);
        fixedValid = false;
    }

    public final void set(Matrix other) {
        t.set(other.t);
        fixedValid = false;
    }

    /**
     * Configura la matriz para mirar desde eye hacia lookDir, utilizando una dirección "up".
     * Todos los vectores están en formato fijo 16.16.
     */
    public final void lookAt(FixedVec3 eye, FixedVec3 lookDir, FixedVec3 upRef) {
        // right = lookDir x upRef, normalized; up = right x lookDir, whose length matches
        // lookDir's because right is unit length and perpendicular to it.
        FixedVec3.cross(lookDir, upRef, tmpVecA);
        tmpVecA.normalize();
        FixedVec3.cross(tmpVecA, lookDir, tmpVecB);

        // The columns of the result are right, up, the negated look direction and the eye
        // position, matching M3G cameras that look down negative Z.
        f[0] = tmpVecA.x / 65536.0f;
        f[4] = tmpVecA.y / 65536.0f;
        f[8] = tmpVecA.z / 65536.0f;
        f[1] = tmpVecB.x / 65536.0f;
        f[5] = tmpVecB.y / 65536.0f;
        f[9] = tmpVecB.z / 65536.0f;
        f[2] = -(float) lookDir.x / 65536.0f;
        f[6] = -(float) lookDir.y / 65536.0f;
        f[10] = -(float) lookDir.z / 65536.0f;
        f[3] = eye.x / 65536.0f;
        f[7] = eye.y / 65536.0f;
        f[11] = eye.z / 65536.0f;
        f[12] = 0;
        f[13] = 0;
        f[14] = 0;
        f[15] = 1;

        t.set(f);
        fixedValid = false;
    }

    public final void toFixed(int[] destArray) {
        // The float-to-int cast truncates toward zero and saturates at the int limits, so 0.5
        // becomes 32768 and values past about 32768.0 clamp.
        t.get(f);
        destArray[0]  = (int)(f[0]  * 65536);
        destArray[4]  = (int)(f[4]  * 65536);
        destArray[8]  = (int)(f[8]  * 65536);
        destArray[1]  = (int)(f[1]  * 65536);
        destArray[5]  = (int)(f[5]  * 65536);
        destArray[9]  = (int)(f[9]  * 65536);
        destArray[2]  = (int)(f[2]  * 65536);
        destArray[6]  = (int)(f[6]  * 65536);
        destArray[10] = (int)(f[10] * 65536);
        destArray[3]  = (int)(f[3]  * 65536);
        destArray[7]  = (int)(f[7]  * 65536);
        destArray[11] = (int)(f[11] * 65536);
        destArray[12] = (int)(f[12] * 65536);
        destArray[13] = (int)(f[13] * 65536);
        destArray[14] = (int)(f[14] * 65536);
        destArray[15] = (int)(f[15] * 65536);
    }

    /**
     * Axes are read as columns of a row-major fixed array, such as one filled by toFixed.
     */
    public static void extractAxisX(int[] m, FixedVec3 out) {
        out.set(m[0], m[4], m[8]);
    }

    public static void extractAxisY(int[] m, FixedVec3 out) {
        out.set(m[1], m[5], m[9]);
    }

    public static void extractAxisZ(int[] m, FixedVec3 out) {
        out.set(m[2], m[6], m[10]);
    }

    public static void extractTranslation(int[] m, FixedVec3 out) {
        out.set(m[3], m[7], m[11]);
    }

    /**
     * Construye la matriz a partir de 4 vectores fijos columna1..columna4.
     */
    public final void setFromVectors(FixedVec3 c1, FixedVec3 c2, FixedVec3 c3, FixedVec3 c4) {
        f[0] = c1.x / 65536.0f;
        f[4] = c1.y / 65536.0f;
        f[8] = c1.z / 65536.0f;
        f[1] = c2.x / 65536.0f;
        f[5] = c2.y / 65536.0f;
        f[9] = c2.z / 65536.0f;
        f[2] = c3.x / 65536.0f;
        f[6] = c3.y / 65536.0f;
        f[10] = c3.z / 65536.0f;
        f[3] = c4.x / 65536.0f;
        f[7] = c4.y / 65536.0f;
        f[11] = c4.z / 65536.0f;
        f[12] = 0;
        f[13] = 0;
        f[14] = 0;
        f[15] = 1;
        t.set(f);
        fixedValid = false;
    }

    private void invert() {
        t.invert();
        fixedValid = false;
    }

    public final void invertInto(Matrix dst) {
        // Copies first, so only dst is inverted and this matrix keeps its value.
        dst.set(this);
        dst.invert();
    }

    public final void transpose() {
        t.transpose();
        fixedValid = false;
    }

    public final void transposeInto(Matrix dst) {
        dst.set(this);
        dst.transpose();
    }

    public static void push(Matrix m) {
        // When all 12 slots are used, the matrix is not saved and only a message is printed.
        if (stackIndex < stack.length) {
            stack[stackIndex++].set(m);
        } else {
            System.out.println("No caben mas matrices en la pilaaa!!!");
        }
    }

    public static void pop(Matrix m) {
        // An empty stack leaves m unchanged after printing a message.
        if (stackIndex > 0) {
            m.set(stack[--stackIndex]);
        } else {
            System.out.println("No hacer un pop sin hacer un push");
        }
    }
}
