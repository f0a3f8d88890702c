package app.physics;

/**
 * Six clipping planes plus per-plane lookup tables that pick, for each axis, which box corner lies
 * furthest along or against the plane normal.
 */
public final class Frustum {
    public Plane[] planes;

    /** 0 para normal positiva, 1 para normal negativa. */
    public int[][] planeSigns;
    public int[][] planeIndices; // índices vértice extremo por normal

    /** Esquinas del volumen de visión y ejes de la cámara. */
    public FixedVec3 vecA, vecB, vecC, vecD, vecE, vecF, vecG, vecH, vecI, vecJ, vecK;
    public int focalX;
    public int focalY;
    public int offsetX, offsetY, extentX, extentY;
    /**
     * Set by cullBoxMask: bit i is set when plane i cuts the last box tested. Shared by every
     * instance.
     */
    public static int clipMask;

    // Vectores auxiliares estáticos
    private static FixedVec3 scratchA = new FixedVec3();
    private static FixedVec3 scratchB = new FixedVec3();
    private static FixedVec3 scratchC = new FixedVec3();
    private static FixedVec3 scratchD = new FixedVec3();
    private static FixedVec3 scratchE = new FixedVec3();
    private static FixedVec3 scratchF = new FixedVec3();
    private static FixedVec3 scratchG = new FixedVec3();

    public Frustum() {
        planes = new Plane[6];
        planeSigns = new int[6][3];
        planeIndices = new int[6][3];
        for (int i = 0; i < planes.length; i++) {
            planes[i] = new Plane();
        }

        vecA = new FixedVec3();
        vecB = new FixedVec3();
        vecC = new FixedVec3();
        vecD = new FixedVec3();
        vecE = new FixedVec3();
        vecF = new FixedVec3();
        vecG = new FixedVec3();
        vecH = new FixedVec3();
        vecI = new FixedVec3();
        vecJ = new FixedVec3();
        vecK = new FixedVec3();
    }

    /** Configura los parámetros de proyección a partir de campo de visión y relación de aspecto. */
    public final void setProjection(int fov, int nearClip, int farClip, int aspectW, int aspectH) {
        // ratio is aspectW/aspectH in 16.16 and fails with ArithmeticException if aspectH is zero;
        // e.g. 240 and 320 give 49152 (0.75).
        int ratio = (int)((((long)aspectW << 32) / (long)aspectH) >> 16);
        // focalX keeps the near distance and focalY the far distance; buildFrustum reads them
        // under these names.
        focalX = nearClip;
        focalY = farClip;
        int angle = (int)((((long)(int)((fov * 205887L) >> 16) << 32) / 23592960L) >> 16);
        int s = FixedMath.tangent(angle);
        // Half-sizes of the near rectangle: near 65536 with s 32768 gives offsetY 32768, and ratio
        // 49152 then gives offsetX 24576.
        offsetY = (int)(((long)focalX * s) >> 16);
        offsetX = (int)(((long)offsetY * ratio) >> 16);
        extentY = (int)(((long)focalY * s) >> 16);
        extentX = (int)(((long)extentY * ratio) >> 16);
    }

    /** Construye los seis planos de recorte a partir de los vectores base y del origen. */
    public final void buildFrustum(int rx, int ry, int rz, int ux, int uy, int uz, int fx, int fy, int fz, int px, int py, int pz) {
        scratchC.set(px, py, pz);
        vecI.set(rx, ry, rz);
        vecJ.set(ux, uy, uz);
        vecK.set(fx, fy, fz);

        // Esquinas del plano próximo
        FixedVec3.scale(focalX, vecK, scratchF);
        FixedVec3.subtract(scratchC, scratchF, scratchA);
        FixedVec3.scale(focalY, vecK, scratchF);
        FixedVec3.subtract(scratchC, scratchF, scratchB);
        FixedVec3.scale(offsetY, vecJ, scratchG);
        FixedVec3.scale(offsetX, vecI, scratchD);
        FixedVec3.subtract(scratchG, scratchD, scratchE);
        // Near corners: A = up minus right, B = up plus right, C = down minus right, D = down plus
        // right, all offset from the near centre.
        FixedVec3.add(scratchA, scratchE, vecA);
        FixedVec3.add(scratchG, scratchD, scratchF);
        FixedVec3.add(scratchA, scratchF, vecB);
        FixedVec3.subtract(scratchA, scratchF, vecC);
        FixedVec3.subtract(scratchA, scratchE, vecD);

        // Esquinas del plano lejano
        FixedVec3.scale(extentY, vecJ, scratchG);
        FixedVec3.scale(extentX, vecI, scratchD);
        FixedVec3.subtract(scratchG, scratchD, scratchE);
        FixedVec3.add(scratchB, scratchE, vecE);
        FixedVec3.add(scratchG, scratchD, scratchF);
        FixedVec3.add(scratchB, scratchF, vecF);
        FixedVec3.subtract(scratchB, scratchF, vecG);
        FixedVec3.subtract(scratchB, scratchE, vecH);

        // Crear planos
        planes[0].setFromPoints(vecB, vecA, vecE);
        planes[1].setFromPoints(vecC, vecD, vecH);
        planes[2].setFromPoints(vecA, vecC, vecG);
        planes[3].setFromPoints(vecD, vecB, vecH);
        // 0xFFFF0000 is -1.0 in 16.16, so the near plane uses the reversed forward axis and the
        // far plane the forward axis itself.
        FixedVec3.scale(0xFFFF0000, vecK, scratchG);
        planes[4].setFromPoint(scratchG, scratchA);
        planes[5].setFromPoint(vecK, scratchB);

        // For a positive normal component, planeIndices picks corner 1 and planeSigns corner 0,
        // and the reverse otherwise. This relies on corners[1] holding the larger coordinate on
        // each axis.
        for (int i = 0; i <= 5; i++) {
            FixedVec3 n = planes[i].normal;
            if (n.x > 0) { planeSigns[i][0] = 0; planeIndices[i][0] = 1; } else { planeSigns[i][0] = 1; planeIndices[i][0] = 0; }
            if (n.y > 0) { planeSigns[i][1] = 0; planeIndices[i][1] = 1; } else { planeSigns[i][1] = 1; planeIndices[i][1] = 0; }
            if (n.z > 0) { planeSigns[i][2] = 0; planeIndices[i][2] = 1; } else { planeSigns[i][2] = 1; planeIndices[i][2] = 0; }
        }
    }

    /** Devuelve -1 si queda fuera, 0 si corta algún plano y 1 si queda dentro. */
    public final int cullBox(BoundingBox bb) {
        return cullBoxMask(bb, 0x3F);
    }

    /**
     * bb.cornerCount is used as the index of the plane to test first and must be in 0..5. When
     * another plane rejects the box, its index is stored there so the next call starts with that
     * plane.
     */
    private int cullBoxMask(BoundingBox bb, int clipMaskIn) {
        int planeIdx = bb.cornerCount;
        int bit = 1 << planeIdx;
        Plane p = planes[planeIdx];
        FixedVec3 n = p.normal;
        int[] s = planeSigns[planeIdx];
        int[] idx = planeIndices[planeIdx];

        boolean inside = true;
        // Cleared on every call; after an early -1 it holds only the bits found so far.
        clipMask = 0;

        if ((bit & clipMaskIn) != 0) {
            // Vértice más adelantado según la normal: si queda detrás, todo queda fuera
            scratchC.set(bb.corners[idx[0]].x, bb.corners[idx[1]].y, bb.corners[idx[2]].z);
            int dot = FixedVec3.dot(n, scratchC);
            // Outside means dot(n, point) < -distance. If even the corner furthest along the
            // normal is outside, the whole box is.
            if (dot < -p.distance) return -1;

            // Vértice más atrasado: si queda detrás, el plano corta la caja
            scratchC.set(bb.corners[s[0]].x, bb.corners[s[1]].y, bb.corners[s[2]].z);
            dot = FixedVec3.dot(n, scratchC);
            if (dot < -p.distance) {
                clipMask |= bit;
                inside = false;
            }
        }

        // Probar con el resto de planos
        int j = 0;
        int bitJ = 1;
        // Stops after the highest bit set in clipMaskIn; with 0x3F this tests planes 0..5,
        // skipping the one already tested.
        while (bitJ <= clipMaskIn) {
            if (j != planeIdx && (bitJ & clipMaskIn) != 0) {
                p = planes[j];
                n = p.normal;
                s = planeSigns[j];
                idx = planeIndices[j];

                scratchC.set(bb.corners[idx[0]].x, bb.corners[idx[1]].y, bb.corners[idx[2]].z);
                int dot = FixedVec3.dot(n, scratchC);
                if (dot < -p.distance) {
                    bb.cornerCount = j;
                    return -1;
                }
                scratchC.set(bb.corners[s[0]].x, bb.corners[s[1]].y, bb.corners[s[2]].z);
                dot = FixedVec3.dot(n, scratchC);
                if (dot < -p.distance) {
                    clipMask |= bitJ;
                    inside = false;
                }
            }
            j++;
            bitJ <<= 1;
        }
        return inside ? 1 : 0;
    }
}
