/*
 * Runs one physics update over a static list of bodies. Every body is stepped first. Each awake
 * body is then tested against later bodies and against track surfaces, and finally each body
 * checks whether it can rest. For each intersecting pair, resolveCollision takes a shared
 * SolveResult from ContactSolver.intersects, drops near-duplicate contacts, queues impulses on the
 * movable bodies through Body.applyContact and pushes the overlap apart at once. Queued impulses
 * only change velocities when Body.step next calls applyPendingImpulses, so contacts found in one
 * update act in the following one.
 */
package app.physics;

import java.util.Vector;

public final class World2 {
    /**
     * -642252 is -9.8 in 16.16. Body.step adds it to each awake body's acceleration when gravity
     * is on.
     */
    public static final FixedVec3 GRAVITY = new FixedVec3(0, -642252, 0);
    /**
     * Scratch vectors shared by every pair. In solveContact, tmpVecB and tmpVecD carry the lever
     * arms from the velocity pass into the impulse pass, so nothing may overwrite them in between.
     */
    private static FixedVec3 tmpVecB = new FixedVec3();
    private static FixedVec3 tmpVecC = new FixedVec3();
    private static FixedVec3 tmpVecD = new FixedVec3();
    private static FixedVec3 tmpVecE = new FixedVec3();
    private static FixedVec3 tmpVecF = new FixedVec3();
    private static FixedVec3 tmpVecG = new FixedVec3();
    private static FixedVec3 tmpVecH = new FixedVec3();
    private static Matrix tmpMatrixA = new Matrix();
    private static Matrix tmpMatrixB = new Matrix();
    private static SolveResult tmpContacts = new SolveResult();
    /**
     * Static, so constructing a World2 replaces the list for all callers and drops earlier bodies.
     * Calling addBody before any construction throws NullPointerException.
     */
    public static Vector bodies;

    public World2() {
        bodies = new Vector();
    }

    public static void addBody(Body body) {
        bodies.addElement(body);
    }

    /**
     * Stepping first applies the previous update's queued contact impulses and moves the bodies.
     * Contacts are then found at the new positions, and rest is checked last.
     */
    public final void update(boolean applyGravity) {
        for (int i = 0; i < bodies.size(); i++) {
            Body body = (Body) bodies.elementAt(i);
            body.step(applyGravity);
        }
        resolveContacts();
        for (int i = 0; i < bodies.size(); i++) {
            Body body = (Body) bodies.elementAt(i);
            body.checkRest();
        }
    }

    private static void resolveContacts() {
        // Only an awake body (state 3) starts a test. It is paired with each later body not in
        // state 0, and that later body is passed as the first argument.
        for (int i = 0; i < bodies.size(); i++) {
            Body a = (Body) bodies.elementAt(i);
            if (a.state == 3) {
                for (int j = i + 1; j < bodies.size(); j++) {
                    Body b = (Body) bodies.elementAt(j);
                    if (b.state != 0) {
                        resolveCollision(b, a, tmpContacts);
                    }
                }
                // Every awake body is tested against both surface lists of the track slot
                // GameState.carSlot.
                int ti = GameState.carSlot;
                for (int s = 0; s < 2; s++) {
                    Matrix trackMat = GameState.trackMatrices[ti];
                    Vector extra = GameState.trackSurfaces[ti][s];
                    for (int k = 0; k < extra.size(); k++) {
                        Triangle seg = (Triangle) extra.elementAt(k);
                        // test against the surface in track space, then restore its own transform
                        Matrix.push(seg.rotation);
                        // tmpMatrixB is the track matrix times the surface's own rotation, so the
                        // surface is placed in track space for the test.
                        tmpMatrixB.setProduct(trackMat, seg.rotation);
                        seg.render(tmpMatrixB);
                        resolveCollision(seg, a, tmpContacts);
                        Matrix.pop(tmpMatrixA);
                        seg.render(tmpMatrixA);
                    }
                }
            }
        }
    }

    /**
     * tmpVecF, the reversed normal, is a's contact direction and outNormal is b's, so each contact
     * gives the two bodies the same kf in opposite directions. resolveContacts ignores the
     * returned boolean.
     */
    private static boolean resolveCollision(Body a, Body b, SolveResult out) {
        if (!ContactSolver.intersects(a, b, out)) {
            return false;
        }
        FixedVec3.scale(-0x10000, out.outNormal, tmpVecF);
        removeDuplicates(out);
        // out.result is the contact count after duplicates are removed. scratchA and scratchB hold
        // each contact's point for a and for b.
        for (int i = 0; i < out.result; i++) {
            solveContact(a, b, out.scratchA[i], out.scratchB[i], tmpVecF, out.outNormal);
        }
        correctPositions(a, b, out);
        return true;
    }

    /**
     * Two contacts are duplicates when either their A points or their B points are under 32 apart
     * in squared length. The later one is removed and the rest shift down in order; the one
     * shifted into its place is compared next.
     */
    private static void removeDuplicates(SolveResult result) {
        for (int i = 0; i < result.result; i++) {
            for (int j = i + 1; j < result.result; j++) {
                FixedVec3.subtract(result.scratchA[i], result.scratchA[j], tmpVecB);
                FixedVec3.subtract(result.scratchB[i], result.scratchB[j], tmpVecC);
                if (tmpVecB.lengthSquared() < 32 || tmpVecC.lengthSquared() < 32) {
                    for (int k = j + 1; k < result.result; k++) {
                        result.scratchA[k - 1].set(result.scratchA[k]);
                        result.scratchB[k - 1].set(result.scratchB[k]);
                    }
                    result.result--;
                    j--;
                }
            }
        }
    }

    private static void correctPositions(Body a, Body b, SolveResult result) {
        // A squared overlap of 65 or less leaves both positions as they are.
        if (result.outPoint.lengthSquared() <= 65) {
            return;
        }
        // Each movable body is pushed by 30% (19660) of outPoint, split by its share of
        // mass. With equal masses each moves 15%, a against outPoint and b along
        // it. A static body has zero share, and when both are static neither branch divides by
        // total.
        int total = a.mass + b.mass;
        if (a.mass > 0) {
            long weight = (19660L * -(long) a.mass) >> 16;
            FixedVec3.scale((int) ((weight << 32) / total >> 16), result.outPoint, tmpVecB);
            a.position.add(tmpVecB);
        }
        if (b.mass > 0) {
            long weight = (19660L * b.mass) >> 16;
            FixedVec3.scale((int) ((weight << 32) / total) >> 16, result.outPoint, tmpVecB);
            b.position.add(tmpVecB);
        }
    }

    /**
     * The first half finds each body's velocity at its contact point: its linear velocity plus its
     * angular velocity, rotated to world space, crossed with the lever arm. A static body counts
     * as still, and k is the relative velocity along n.
     */
    private static void solveContact(Body a, Body b, FixedVec3 pa, FixedVec3 pb, FixedVec3 n, FixedVec3 out) {
        if (a.mass > 0) {
            FixedVec3.subtract(pa, a.position, tmpVecB);
            Body.rotateToWorld(a, a.angularVelocity, tmpVecC);
            FixedVec3.cross(tmpVecC, tmpVecB, tmpVecC);
            FixedVec3.add(a.velocity, tmpVecC, tmpVecC);
        } else {
            tmpVecC.set(0, 0, 0);
        }
        if (b.mass > 0) {
            FixedVec3.subtract(pb, b.position, tmpVecD);
            Body.rotateToWorld(b, b.angularVelocity, tmpVecE);
            FixedVec3.cross(tmpVecE, tmpVecD, tmpVecE);
            FixedVec3.add(b.velocity, tmpVecE, tmpVecE);
        } else {
            tmpVecE.set(0, 0, 0);
        }
        FixedVec3.subtract(tmpVecC, tmpVecE, tmpVecE);
        int k = FixedVec3.dot(tmpVecE, n);
        if (k < 0) {
            // kf is -k times 92405/65536; for example, k = -0x10000 gives kf = 92405.
            int kf = (int) ((-92405L * k) >> 16);
            int kb = 0;
            // The angular term works in body space. The lever arm and the normal are rotated into
            // it and inverseInertia is applied per axis, giving ((I⁻¹(r × n)) × r) · n.
            if (a.mass > 0) {
                Body.rotateToLocal(a, tmpVecB, tmpVecB);
                Body.rotateToLocal(a, n, tmpVecG);
                FixedVec3.cross(tmpVecB, tmpVecG, tmpVecC);
                FixedVec3.multiplyComponents(tmpVecC, a.inverseInertia, tmpVecC);
                FixedVec3.cross(tmpVecC, tmpVecB, tmpVecC);
                kb = FixedVec3.dot(tmpVecC, tmpVecG);
            }
            int kt = 0;
            if (b.mass > 0) {
                Body.rotateToLocal(b, tmpVecD, tmpVecD);
                Body.rotateToLocal(b, out, tmpVecH);
                FixedVec3.cross(tmpVecD, tmpVecH, tmpVecC);
                FixedVec3.multiplyComponents(tmpVecC, b.inverseInertia, tmpVecC);
                FixedVec3.cross(tmpVecC, tmpVecD, tmpVecC);
                kt = FixedVec3.dot(tmpVecC, tmpVecH);
            }
            // A 16.16 division: shifting left 32 and then right 16 keeps 16 fraction bits. With
            // two bodies of inverseMass 1.0 and no angular terms, kf is halved.
            kf = (int) ((((long) kf << 32) / (a.inverseMass + b.inverseMass + kb + kt)) >> 16);
            if (a.mass > 0) {
                // applyContact only queues the impulse, clamped to each body's own maxImpulse, so
                // the two bodies can receive different amounts.
                a.applyContact(kf, tmpVecB, n, tmpVecG);
            }
            if (b.mass > 0) {
                b.applyContact(kf, tmpVecD, out, tmpVecH);
            }
        }
    }
}
