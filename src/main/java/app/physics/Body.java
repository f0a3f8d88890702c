package app.physics;

import z.playw.pureRally3d.Mid;

/**
 * Fixed-point rigid body: every int here is 16.16, so 0x10000 is 1.0. Only state 3 integrates;
 * states 0, 1 and 2 are skipped by step, and any impulse or contact sets the state back to 3.
 */
public abstract class Body {
    /**
     * Shared by every body, so no method that uses them may be re-entered or run concurrently.
     */
    public static int[] scratchInts = new int[16];
    public static FixedVec3 scratchVecA = new FixedVec3();
    public static FixedVec3 scratchVecB = new FixedVec3();

    public int state;
    public int maxImpulse;
    public int mass;
    public int inverseMass;
    /**
     * 1.5 in 16.16. Only init reads it, so a change must come before init is called.
     */
    public long friction = 98304;

    public FixedVec3 position;
    public FixedVec3 velocity;
    public FixedVec3 inertia;
    public FixedVec3 inverseInertia;
    public FixedVec3 force;
    public FixedVec3 torque;
    public FixedVec3 impulse;
    public FixedVec3 angularImpulse;
    public FixedVec3 angularVelocity;
    public FixedVec3 angularAccel;
    public Quaternion orientation;
    public Quaternion inverseOrientation;
    public Matrix rotation;

    public boolean pendingImpulse = false;
    public FixedVec3 pendingLinearImpulse = new FixedVec3();
    public FixedVec3 pendingAngularImpulse = new FixedVec3();
    private static Quaternion tmpQuatA = new Quaternion();
    private static Quaternion tmpQuatB = new Quaternion();
    public int vertexCount;

    public final void init(int inverseMass) {
        this.rotation = new Matrix();
        this.state = 3;
        this.inverseMass = inverseMass;
        this.position = new FixedVec3();
        this.velocity = new FixedVec3();
        this.orientation = new Quaternion();
        this.inverseOrientation = new Quaternion();
        this.angularVelocity = new FixedVec3();
        this.angularAccel = new FixedVec3();
        // 2^48 / inverseMass >> 16 is 1/inverseMass in 16.16, e.g. inverseMass 0x20000 (2.0) gives a
        // mass of 0x8000 (0.5) and a maxImpulse of 0.75. An inverseMass of zero or less makes the
        // body static (state 1) with no inverse inertia.
        if (inverseMass > 0) {
            this.mass = (int) ((0x1000000000000L / inverseMass) >> 16);
            this.maxImpulse = (int) ((this.mass * friction) >> 16);
        } else {
            this.mass = 0;
            this.state = 1;
        }
        this.impulse = new FixedVec3();
        this.angularImpulse = new FixedVec3();
        this.force = new FixedVec3();
        this.torque = new FixedVec3();
        this.inertia = new FixedVec3();
        this.inverseInertia = new FixedVec3();
        // Each inertia component is divided into 2^48, so fillInertia must not write a zero here or
        // the long division throws ArithmeticException.
        if (inverseMass > 0) {
            fillInertia(this.inertia);
            this.inverseInertia.set(
                    (int) ((0x1000000000000L / this.inertia.x) >> 16),
                    (int) ((0x1000000000000L / this.inertia.y) >> 16),
                    (int) ((0x1000000000000L / this.inertia.z) >> 16));
        }
    }

    /**
     * Position and queued contact impulses are kept. inverseOrientation is re-derived so it stays
     * the conjugate of the identity orientation.
     */
    public final void reset() {
        this.rotation.setIdentity();
        this.velocity.set(0, 0, 0);
        this.orientation.set(0x10000, 0, 0, 0);
        this.orientation.conjugate(this.inverseOrientation);
        this.angularVelocity.set(0, 0, 0);
        this.angularAccel.set(0, 0, 0);
        this.impulse.set(0, 0, 0);
        this.angularImpulse.set(0, 0, 0);
        this.force.set(0, 0, 0);
        this.torque.set(0, 0, 0);
    }

    public void updateTransform() {
        Quaternion.toMatrix(this.orientation, this.position, this.rotation);
    }

    public static void average(FixedVec3[] points, FixedVec3 result) {
        result.set(points[0]);
        for (int i = 1; i < points.length; i++) {
            result.add(points[i]);
        }
        // Multiplies by 1/n in 16.16, e.g. 4 points give 0x4000 (0.25). points must not be empty.
        result.scale((int) ((0x1000000000000L / ((long) points.length << 16)) >> 16));
    }

    public final void addImpulse(FixedVec3 impulseVec) {
        if (this.mass > 0) {
            this.state = 3;
            this.impulse.add(impulseVec);
        }
    }

    /**
     * Wakes the body. The force goes into the linear impulse; its torque is computed in body
     * space, with lever arm and force rotated by rotateToLocal, and goes into the angular
     * impulse.
     */
    public final void applyForceAt(FixedVec3 force, FixedVec3 point) {
        if (this.mass > 0) {
            this.state = 3;
            this.impulse.add(force);
            FixedVec3.subtract(point, this.position, scratchVecB);
            rotateToLocal(this, scratchVecB, scratchVecB);
            rotateToLocal(this, force, scratchVecA);
            FixedVec3.cross(scratchVecB, scratchVecA, scratchVecB);
            this.angularImpulse.add(scratchVecB);
        }
    }

    /**
     * There is no mass check here, so callers must skip static bodies. The impulse is
     * clamped to plus or minus maxImpulse and only queued until applyPendingImpulses runs.
     */
    public final void applyContact(int impulse, FixedVec3 relPoint, FixedVec3 normal, FixedVec3 axis) {
        int clamped = Math.max(-maxImpulse, Math.min(maxImpulse, impulse));
        this.state = 3;
        this.pendingImpulse = true;
        FixedVec3.scale(clamped, normal, scratchVecB);
        this.pendingLinearImpulse.add(scratchVecB);
        FixedVec3.scale(clamped, axis, scratchVecB);
        FixedVec3.cross(relPoint, scratchVecB, scratchVecB);
        this.pendingAngularImpulse.add(scratchVecB);
    }

    /**
     * The linear part is multiplied by inverseMass and the angular part by inverseInertia per axis.
     * Both velocities are damped, and the vibration fires, once per batch rather than once per
     * contact.
     */
    public final void applyPendingImpulses() {
        if (this.pendingImpulse) {
            this.pendingLinearImpulse.scale(this.inverseMass);
            this.velocity.add(this.pendingLinearImpulse);
            if (Mid.vibrationEnabled) {
                Mid.display.vibrate(500);
            }
            this.pendingLinearImpulse.set(0, 0, 0);
            FixedVec3.multiplyComponents(this.pendingAngularImpulse, this.inverseInertia, this.pendingAngularImpulse);
            this.angularVelocity.add(this.pendingAngularImpulse);
            this.pendingAngularImpulse.set(0, 0, 0);
            dampenVelocities();
            this.pendingImpulse = false;
        }
    }

    /**
     * Only state 3 integrates; in other states queued impulses stay queued.
     */
    public final void step(boolean applyGravity) {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                applyPendingImpulses();
                // inverseMass times impulse, plus gravity, is used as an acceleration below.
                FixedVec3.scale(this.inverseMass, this.impulse, this.force);
                if (applyGravity) {
                    this.force.add(World2.GRAVITY);
                }
                this.impulse.set(0, 0, 0);
                FixedVec3.multiplyComponents(this.inverseInertia, this.angularImpulse, this.angularAccel);
                this.angularImpulse.set(0, 0, 0);
                // 2621 is a 0.04 step (dt) and 52 is dt²/2 = 0.0008, so position gains v·dt +
                // a·dt²/2 using the velocity from before this step.
                FixedVec3.scale(2621, this.velocity, scratchVecA);
                this.position.add(scratchVecA);
                FixedVec3.scale(52, this.force, scratchVecA);
                this.position.add(scratchVecA);
                // tmpQuatA is the orientation rate 0.5·q·ω and tmpQuatB its second derivative. B
                // must be built before A is scaled because it reads A's squared length.
                Quaternion.rotate(this.orientation, this.angularVelocity, tmpQuatA);
                Quaternion.rotateAndAccelerate(this.orientation, tmpQuatA, this.angularAccel, tmpQuatB);
                Quaternion.scale(2621, tmpQuatA, tmpQuatA);
                Quaternion.add(this.orientation, tmpQuatA, this.orientation);
                Quaternion.scale(52, tmpQuatB, tmpQuatB);
                Quaternion.add(this.orientation, tmpQuatB, this.orientation);
                // Renormalizing keeps accumulated fixed-point error from scaling the rotation
                // matrix.
                this.orientation.normalize();
                FixedVec3.scale(2621, this.force, scratchVecA);
                this.velocity.add(scratchVecA);
                FixedVec3.scale(2621, this.angularAccel, scratchVecB);
                this.angularVelocity.add(scratchVecB);
                updateTransform();
                // Kept as the inverse of the unit orientation for rotateToWorld and
                // rotateToLocal.
                this.orientation.conjugate(this.inverseOrientation);
                break;
        }
    }

    /**
     * 55705 is about 0.85 of the previous speed.
     */
    public final void dampenVelocities() {
        this.angularVelocity.scale(55705);
        this.velocity.scale(55705);
    }

    /**
     * Only active bodies are tested; a body in state 2 stays there until something wakes it.
     */
    public final void checkRest() {
        if (this.state != 3) {
            return;
        }
        int wx = this.angularVelocity.x;
        int wy = this.angularVelocity.y;
        int wz = this.angularVelocity.z;
        // linear plus rotational energy; below the threshold the body goes to rest
        int energy = (int) (32768L * ((int) (((long) this.mass * FixedVec3.dot(this.velocity, this.velocity)) >> 16)
                + ((int) (((long) (int) (((long) this.inertia.x * wx) >> 16) * wx) >> 16)
                + (int) (((long) (int) (((long) this.inertia.y * wy) >> 16) * wy) >> 16)
                + (int) (((long) (int) (((long) this.inertia.z * wz) >> 16) * wz) >> 16))) >> 16);
        // energy = 0.5·(mass·|v|² + Σ inertia·ω²). Below 50.0 (3276800) the body stops
        // integrating. All terms are 16.16 ints, so the sum must stay under 32768.0.
        if (energy < 3276800) {
            this.state = 2;
        }
    }

    /**
     * Rotates point from body space to world space as q·p·q⁻¹. result may be point because it is
     * copied first. This shares tmpQuatA with step.
     */
    public static void rotateToWorld(Body body, FixedVec3 point, FixedVec3 result) {
        tmpQuatA.setVector(point);
        Quaternion.multiply(body.orientation, tmpQuatA, tmpQuatA);
        Quaternion.multiply(tmpQuatA, body.inverseOrientation, tmpQuatA);
        result.setFrom(tmpQuatA);
    }

    /**
     * The reverse rotation, from world space to body space, as q⁻¹·p·q.
     */
    public static void rotateToLocal(Body body, FixedVec3 point, FixedVec3 result) {
        tmpQuatA.setVector(point);
        Quaternion.multiply(body.inverseOrientation, tmpQuatA, tmpQuatA);
        Quaternion.multiply(tmpQuatA, body.orientation, tmpQuatA);
        result.setFrom(tmpQuatA);
    }

    public void projectRange(FixedVec3 point, int[] range) {
        projectExtent(point, range);
        int temp = range[0];
        range[0] = range[0] - range[1];
        range[1] = temp + range[1];
    }

    public void projectExtent(FixedVec3 point, int[] extent) {
        projectRange(point, extent);
        int temp = extent[0];
        extent[0] = (int) (((temp + extent[1]) * 32768L) >> 16);
        extent[1] = (int) (((extent[1] - temp) * 32768L) >> 16);
    }

    public abstract int getFaceAxisCount();

    public abstract int getEdgeCount();

    public abstract FixedVec3 getFaceAxis(int i);

    public abstract FixedVec3 getEdgeDirection(int i);

    public abstract FixedVec3 getEdgePoint(int i);

    /**
     * init divides by each component written here, so none may be zero for a body with positive
     * inverseMass.
     */
    public abstract void fillInertia(FixedVec3 inertia);

    public abstract int findContacts(FixedVec3 axis, FixedVec3[] result);
}
