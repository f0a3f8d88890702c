package app.physics;

/**
 * Oriented box body used for the vehicle chassis — computes the moment of inertia,
 * updates oriented local axes, and generates collision contact points.
 *
 * @see app.physics.Body
 */
public final class Chassis extends Body {
    /**
     * These temporaries are shared by every Chassis instance. computeCorner and findContacts
     * overwrite them on each call, so their contents hold only until the next call on any
     * instance.
     */
    private static FixedVec3 tmpA = new FixedVec3();
    private static FixedVec3 tmpB = new FixedVec3();
    private static FixedVec3 tmpC = new FixedVec3();

    /**
     * Box corner positions in local space (unit cube, ±1.0 in fixed-point)
     */
    private static final FixedVec3[] corners = {
            new FixedVec3(-65536, -65536, -65536), // 0: left bottom back
            new FixedVec3(65536, -65536, -65536), // 1: right bottom back
            new FixedVec3(65536, -65536, 65536), // 2: right bottom front
            new FixedVec3(-65536, -65536, 65536), // 3: left bottom front
            new FixedVec3(-65536, 65536, -65536), // 4: left top back
            new FixedVec3(65536, 65536, -65536), // 5: right top back
            new FixedVec3(65536, 65536, 65536), // 6: right top front
            new FixedVec3(-65536, 65536, 65536) // 7: left top front
    };

    /**
     * Face vertex indices (4 vertices per face)
     * Order: -X, +X, -Y, +Y, -Z, +Z
     */
    private static final int[][] faces = {
            { 4, 0, 3, 7 }, // -X face
            { 1, 5, 6, 2 }, // +X face
            { 0, 1, 2, 3 }, // -Y face (bottom)
            { 7, 6, 5, 4 }, // +Y face (top)
            { 5, 1, 0, 4 }, // -Z face (back)
            { 6, 7, 3, 2 }, // +Z face (front)
    };

    /**
     * Dimensions (half-extents) in fixed-point
     */
    public FixedVec3 size;

    /**
     * Negated mass-center offset in local space
     */
    private final FixedVec3 negatedMassCenter = new FixedVec3();

    /**
     * Box axes (rotated local X, Y, Z)
     */
    public FixedVec3[] axes;

    /**
     * Box center: position plus the rotated mass-center offset
     */
    private FixedVec3 center;

    /**
     * Constructs a chassis box body with rotation, inverse mass, half-extents and
     * mass-center offset.
     */
    public Chassis(Quaternion orientation, int invMass, FixedVec3 dims, FixedVec3 massCenter) {
        negatedMassCenter.subtract(massCenter);
        center = new FixedVec3();
        axes = new FixedVec3[3];
        axes[0] = new FixedVec3();
        axes[1] = new FixedVec3();
        axes[2] = new FixedVec3();
        size = new FixedVec3();

        if (dims != null) {
            size.set(dims);
        } else {
            size.set(65536, 65536, 65536); // unit size (1.0 in fixed-point)
        }

        init(invMass);

        if (orientation != null) {
            // center is the translation passed to toMatrix, so syncState must run first or the
            // matrix carries a stale center.
            syncState();
            // Update rotation matrix
            Quaternion.toMatrix(orientation, center, rotation);
            rotation.toFixed(scratchInts);
            applyRotation(scratchInts);
        } else {
            // Without an orientation the axes are the identity and rotation is not rebuilt here.
            axes[0].set(65536, 0, 0);
            axes[1].set(0, 65536, 0);
            axes[2].set(0, 0, 65536);
        }
    }

    /**
     * Updates the 3 local axes from a fixed-point rotation matrix.
     */
    private void applyRotation(int[] fixedValues) {
        Matrix.extractAxisX(fixedValues, axes[0]);
        Matrix.extractAxisY(fixedValues, axes[1]);
        Matrix.extractAxisZ(fixedValues, axes[2]);
    }

    /**
     * Returns the Body local axis (0=right, 1=up, 2=forward) in world space.
     */
    public final FixedVec3 getAxis(int index) {
        // Returns the live axis vector, so changing it changes the box until the next transform
        // update.
        return axes[index];
    }

    /**
     * Recomputes the box center from the position and the rotated mass-center offset.
     */
    private void syncState() {
        rotateToWorld(this, negatedMassCenter, scratchVecA);
        center.set(position);
        center.add(scratchVecA);
    }

    /**
     * Recomputes center, rotation matrix, and local axes from current orientation.
     */
    public final void updateTransform() {
        syncState();
        Quaternion.toMatrix(orientation, center, rotation);
        rotation.toFixed(scratchInts);
        applyRotation(scratchInts);
    }

    /**
     * Transforms the position by the matrix, takes the matrix as the new rotation
     * and recomputes derived state.
     */
    public final void transform(Matrix mat) {
        mat.transformPoint(position, position);
        // Unlike updateTransform, rotation becomes mat itself, translation included, rather than a
        // matrix built around center.
        rotation.set(mat);
        mat.toFixed(scratchInts);
        Quaternion.fromMatrix(scratchInts, orientation);
        applyRotation(scratchInts);
        // This runs last so center is derived from the already transformed position.
        syncState();
    }

    /**
     * Diagonal moment of inertia computed from box dimensions and mass.
     */
    private void computeInertia(FixedVec3 out) {
        // The 64-bit product before the shift keeps large extents from overflowing. A size.x of
        // 2.0 (131072) gives 262144, which is 4.0.
        int sqX = (int) ((long) size.x * (long) size.x >> 16);
        int sqY = (int) ((long) size.y * (long) size.y >> 16);
        int sqZ = (int) ((long) size.z * (long) size.z >> 16);
        // This works out to mass / 3, that is 4.0 (0x40000) times mass divided by
        // 12.0 (786432). With mass 1.0 (65536) the factor is 21845, about 0.333.
        int factor = (int) (((long) (int) ((long) 0x40000L * mass >> 16) << 32) / 786432L >> 16);
        // Each axis uses the squared half-extents of the other two axes. A cube with half-extents
        // 1.0 and mass 1.0 gives 43690, about 0.667, on every axis.
        out.set((int) ((long) (sqY + sqZ) * (long) factor >> 16), (int) ((long) (sqX + sqZ) * (long) factor >> 16),
                (int) ((long) (sqX + sqY) * (long) factor >> 16));
    }

    /**
     * Diagonal moment of inertia including the term for the mass-center offset.
     */
    public final void fillInertia(FixedVec3 out) {
        computeInertia(out);
        // Adds mass times the squared offset across the other two axes. The stored offset
        // is negated, but the sign drops out in the squares.
        int offX = (int) ((long) mass * ((int) ((long) negatedMassCenter.y * (long) negatedMassCenter.y >> 16)
                + (int) ((long) negatedMassCenter.z * (long) negatedMassCenter.z >> 16)) >> 16);
        int offY = (int) ((long) mass * ((int) ((long) negatedMassCenter.x * (long) negatedMassCenter.x >> 16)
                + (int) ((long) negatedMassCenter.z * (long) negatedMassCenter.z >> 16)) >> 16);
        int offZ = (int) ((long) mass * ((int) ((long) negatedMassCenter.x * (long) negatedMassCenter.x >> 16)
                + (int) ((long) negatedMassCenter.y * (long) negatedMassCenter.y >> 16)) >> 16);
        out.set(out.x + offX, out.y + offY, out.z + offZ);
    }

    /**
     * Computes the world-space position of a corner by transforming from local
     * space.
     */
    private void computeCorner(int index, FixedVec3 out) {
        // Start with corner coordinate and scale by box size
        FixedVec3 corner = corners[index];
        // Corners are ±1.0, so each product below is ±half-extent. With size.x 2.0 (131072),
        // corner 0 gives -131072 along axes[0].
        out.set(corner);

        FixedVec3.scale((int) ((long) out.x * (long) size.x >> 16), axes[0],
                tmpA);
        FixedVec3.scale((int) ((long) out.y * (long) size.y >> 16), axes[1],
                tmpB);
        FixedVec3.scale((int) ((long) out.z * (long) size.z >> 16), axes[2],
                tmpC);

        FixedVec3.add(center, tmpA, out);
        out.add(tmpB);
        FixedVec3.add(out, tmpC, out);
    }

    /**
     * Finds contact points between this body and a given plane.
     */
    public final int findContacts(FixedVec3 point, FixedVec3[] contacts) {
        // Express plane in box's local space
        for (int axis = 0; axis < 3; axis++) {
            // scratchInts keeps all three projections for the edge and corner passes. A face
            // return leaves later entries unset, but nothing reads them afterwards.
            scratchInts[axis] = FixedVec3.dot(point, axes[axis]);

            // Check if normal aligns with axis (face collision)
            if (Math.abs(scratchInts[axis]) > 65500) {
                // For a unit-length direction, a projection above 65500 (about 0.9995) lies within
                // roughly 2 degrees of this axis. Index 2*axis picks the negative face and
                // 2*axis+1 the positive one, matching the order of faces.
                int faceIndex = (FixedMath.sign(scratchInts[axis]) == -65536)
                        ? (axis << 1) // -X, -Y, or -Z
                        : ((axis << 1) + 1); // +X, +Y, or +Z

                // Return all 4 vertices of the face
                for (int vertex = 0; vertex < 4; vertex++) {
                    // contacts must hold at least four vectors here, because they are written in
                    // place.
                    computeCorner(faces[faceIndex][vertex], contacts[vertex]);
                }
                return 4;
            }
        }

        // Check for edge collisions
        for (int axis = 0; axis < 3; axis++) {
            // A projection under 170 (about 0.0026) means the direction is nearly perpendicular to
            // this axis, so the contact is the edge running along it. Only the first such axis is
            // used.
            if (Math.abs(scratchInts[axis]) < 170) {
                // Neighbours are cyclic: axis 0 gives 1 and 2, axis 1 gives 2 and 0, and axis 2
                // gives 0 and 1. The switch picks sizes in the same order.
                int next = (axis + 1) % 3;
                int prev = (axis + 2) % 3;
                int ownSize = 0;
                int nextSize = 0;
                int prevSize = 0;

                switch (axis) {
                    case 0:
                        ownSize = size.x;
                        nextSize = size.y;
                        prevSize = size.z;
                        break;
                    case 1:
                        ownSize = size.y;
                        nextSize = size.z;
                        prevSize = size.x;
                        break;
                    case 2:
                        ownSize = size.z;
                        nextSize = size.x;
                        prevSize = size.y;
                        break;
                }

                // Offsets to the edge's midpoint
                int edgeX = (int) ((long) ((long) FixedMath.sign(scratchInts[next]) * (long) nextSize) >> 16);
                int edgeY = (int) ((long) ((long) FixedMath.sign(scratchInts[prev]) * (long) prevSize) >> 16);

                FixedVec3.scale(edgeX, axes[next], tmpA);
                FixedVec3.scale(edgeY, axes[prev], tmpB);
                FixedVec3.add(center, tmpA, scratchVecA);
                scratchVecA.add(tmpB);

                // The two endpoints lie ownSize on either side of the edge midpoint along this
                // axis.
                FixedVec3.scale(ownSize, axes[axis], tmpC);
                FixedVec3.add(scratchVecA, tmpC, contacts[0]);
                FixedVec3.subtract(scratchVecA, tmpC, contacts[1]);

                return 2;
            }
        }

        // Corner collision
        int scaleX = (int) ((long) ((long) FixedMath.sign(scratchInts[0]) * (long) size.x) >> 16);
        int scaleY = (int) ((long) ((long) FixedMath.sign(scratchInts[1]) * (long) size.y) >> 16);
        int scaleZ = (int) ((long) ((long) FixedMath.sign(scratchInts[2]) * (long) size.z) >> 16);

        FixedVec3.scale(scaleX, axes[0], tmpA);
        FixedVec3.scale(scaleY, axes[1], tmpB);
        FixedVec3.scale(scaleZ, axes[2], tmpC);

        FixedVec3.add(center, tmpA, scratchVecA);
        scratchVecA.add(tmpB);
        FixedVec3.add(scratchVecA, tmpC, contacts[0]);

        return 1;
    }

    /**
     * Projects the box onto a direction: the center's projection and the
     * box's half-extent along that direction.
     */
    public final void projectExtent(FixedVec3 point, int[] halves) {
        halves[0] = FixedVec3.dot(center, point);
        // The sum of |axis · direction| times the half-extent is the box's radius along the
        // direction. For a direction equal to a unit axes[0], it equals size.x. halves needs at
        // least two entries.
        halves[1] = (int) ((long) Math.abs(FixedVec3.dot(axes[0], point)) * (long) size.x >> 16)
                + (int) ((long) Math.abs(FixedVec3.dot(axes[1], point)) * (long) size.y >> 16)
                + (int) ((long) Math.abs(FixedVec3.dot(axes[2], point)) * (long) size.z >> 16);
    }

    public final int getFaceAxisCount() {
        return 3;
    }

    public final int getEdgeCount() {
        return 3;
    }

    /**
     * Points and normals are both the three live axes, so valid indices are 0 to 2.
     */
    public final FixedVec3 getFaceAxis(int index) {
        return axes[index];
    }

    public final FixedVec3 getEdgeDirection(int index) {
        return axes[index];
    }

    public final FixedVec3 getEdgePoint(int index) {
        // Every index returns the same center vector.
        return center;
    }
}
