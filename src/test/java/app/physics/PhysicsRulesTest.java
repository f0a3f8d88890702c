/*
 * Checks the fixed-point contact and transform code directly, outside any race. Boxes of
 * half-extent 1.0 are built by box, turned by turned and seated by onTop. They are then handed to
 * ContactSolver.intersects, Chassis.findContacts and the private clipContacts and
 * removeDuplicates, which are reached by reflection. Matrix products and the quaternion-matrix
 * round trip are checked last. All lengths are 16.16 fixed point, so a tolerance of 256 means
 * 1/256 and 64 means 1/1024.
 */
package app.physics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The contact rules under World2.step, on boxes of half-extent 1.0 (the chassis shape) placed by
 * hand, and the matrix and quaternion conversions the bodies move by.
 */
public class PhysicsRulesTest {
    /**
     * 1.0 in 16.16 fixed point: 0x10000 is 65536, so ONE / 20 is 3276 (about 0.05) and ONE / 10 is
     * 6553.
     */
    private static final int ONE = 0x10000;

    private static Chassis box(Quaternion orientation, int x, int y, int z) {
        // Mass ONE and half-extents ONE on each axis. A null orientation keeps whatever the
        // constructor sets. updateTransform must follow any change of orientation or position, or
        // the contact code works on the old pose.
        Chassis box = new Chassis(null, ONE, new FixedVec3(ONE, ONE, ONE), new FixedVec3());
        if (orientation != null)
            box.orientation = orientation;
        box.position.set(x, y, z);
        box.updateTransform();
        return box;
    }

    /** A box turned by degrees about the unit axis (ax, ay, az). */
    private static Quaternion turned(double degrees, double ax, double ay, double az) {
        // Axis-angle quaternion: w = cos(θ/2) and (x, y, z) = sin(θ/2)·axis, scaled to fixed point
        // and truncated. For 40° about (0.6, 0, 0.8), half is 20°, giving w = 61583, x = 13448, y
        // = 0 and z = 17931. The axis must be of unit length for the result to be a unit
        // quaternion.
        double half = Math.toRadians(degrees) / 2;
        Quaternion q = new Quaternion();
        q.set((int) (Math.cos(half) * ONE), (int) (Math.sin(half) * ax * ONE), (int) (Math.sin(half) * ay * ONE), (int) (Math.sin(half) * az * ONE));
        return q;
    }

    /** Places box depth into a top face at height top, or above it if depth is negative. */
    private static Chassis onTop(Chassis box, int top, int depth) {
        int[] halves = new int[2];
        box.projectExtent(new FixedVec3(0, ONE, 0), halves);
        // Takes halves[1] as the box's reach along +y from its centre, so its lowest point lands
        // at top − depth. For example, depth ONE/20 sinks it 0.05 into the face, and −ONE/20
        // leaves a 0.05 gap.
        box.position.y = top + halves[1] - depth;
        box.updateTransform();
        return box;
    }

    @Test
    public void aTiltedBoxAtRestJustAboveTheFloorDoesNotTouchItAndJustInsideIsPushedUp() {
        // A triangle in the plane y = 0, spanning x and z from −2 to 2 so it lies under the whole
        // tilted box. It is rendered once with the identity matrix before any contact query uses
        // it.
        Triangle floor = new Triangle(new FixedVec3(-2 * ONE, 0, -2 * ONE), new FixedVec3(0, 0, 2 * ONE), new FixedVec3(2 * ONE, 0, -2 * ONE), 0);
        Matrix track = new Matrix();
        track.setIdentity();
        floor.render(track);
        SolveResult result = new SolveResult();
        // The same 40° tilt both times, with only the depth changed. A 0.05 gap gives no hit,
        // while a 0.05 overlap gives a hit whose normal points straight up to within 1/256.
        assertFalse("0.05 above", ContactSolver.intersects(floor, onTop(box(turned(40, 0.6, 0, 0.8), 0, 0, 0), 0, -ONE / 20), result));
        assertTrue(ContactSolver.intersects(floor, onTop(box(turned(40, 0.6, 0, 0.8), 0, 0, 0), 0, ONE / 20), result));
        assertEquals(ONE, result.outNormal.y, 256);
    }

    @Test
    public void aBoxMeetsTheGroundWithItsBottomFace() {
        FixedVec3[] contacts = new FixedVec3[4];
        for (int i = 0; i < 4; i++)
            contacts[i] = new FixedVec3();
        // The box is centred at y = 5.0, so its bottom face, the one facing (0, −1, 0), lies at y
        // = 4.0. All four of its corners come back with y = 4 * ONE, and the return value is the
        // count.
        assertEquals(4, box(null, 0, 5 * ONE, 0).findContacts(new FixedVec3(0, -ONE, 0), contacts));
        for (int i = 0; i < 4; i++)
            assertEquals("corner " + i, 4 * ONE, contacts[i].y);
    }

    @Test
    public void anEdgeOnAFaceGivesTwoContactsHalfOverTheSideEvenAfterACornerGaveOne() {
        SolveResult result = new SolveResult();
        Chassis ground = box(null, 0, 0, 0);
        // A turn about a skewed axis leaves a single lowest corner, so a 0.1 overlap yields result
        // 1, the number of contacts.
        assertTrue(ContactSolver.intersects(ground, onTop(box(turned(40, 0.6, 0, 0.8), 0, 0, 0), ONE, ONE / 10), result));
        assertEquals("a corner", 1, result.result);
        // An edge along z from z = 0 (on the face) to z = -2.0 (beyond its side at -1.0).
        assertTrue(ContactSolver.intersects(ground, onTop(box(turned(45, 0, 0, 1), 0, 0, -ONE), ONE, ONE / 10), result));
        assertEquals("the inner end and the crossing", 2, result.result);
        // The two points come back in no order the test relies on. Taking the max and min of z
        // picks out the inner end (0) and the crossing of the side (−1.0), each within 64/65536.
        int near = Math.max(result.scratchB[0].z, result.scratchB[1].z);
        int far = Math.min(result.scratchB[0].z, result.scratchB[1].z);
        assertEquals(0, near, 64);
        assertEquals(-ONE, far, 64);
    }

    @Test
    public void parallelEdgesGiveOneContactAndDuplicateContactsAreAllDropped() throws Exception {
        Method clip = ContactSolver.class.getDeclaredMethod("clipContacts", FixedVec3.class, FixedVec3.class, FixedVec3.class, FixedVec3.class, FixedVec3[].class, FixedVec3[].class);
        clip.setAccessible(true);
        SolveResult result = new SolveResult();
        // Two parallel segments along z, one unit apart in x, give one contact pair: scratchA lies
        // on the first segment and scratchB on the second, exactly ONE apart in x.
        assertEquals(1, clip.invoke(null, new FixedVec3(0, 0, 0), new FixedVec3(0, 0, 2 * ONE), new FixedVec3(ONE, 0, 0), new FixedVec3(ONE, 0, 2 * ONE), result.scratchA, result.scratchB));
        assertEquals(ONE, result.scratchB[0].x - result.scratchA[0].x);

        SolveResult same = new SolveResult();
        // Only the count is set. The test counts on a new SolveResult's first three contact
        // entries coinciding, so removeDuplicates must leave one.
        same.result = 3;
        Method dedupe = World2.class.getDeclaredMethod("removeDuplicates", SolveResult.class);
        dedupe.setAccessible(true);
        dedupe.invoke(null, same);
        assertEquals("three contacts at one point", 1, same.result);
    }

    @Test
    public void matricesMultiplyIntoTheirRightFactorAndTurnIntoTheQuaternionTheyCameFrom() {
        Matrix parent = new Matrix();
        parent.setTranslation(ONE, 0, 0);
        Matrix m = new Matrix();
        m.setTranslation(0, 0, ONE);
        // m is both the right factor and the target, so this checks a product whose output aliases
        // an input. The two translations add up to (1, 0, 1).
        m.setProduct(parent, m);
        FixedVec3 origin = new FixedVec3();
        m.transformPoint(origin, origin);
        assertEquals(ONE, origin.x, 2);
        assertEquals(ONE, origin.z, 2);

        // A 30° turn about y has w = 63302 and y = 16961. It goes to a matrix with zero
        // translation, then to 16 fixed-point entries, and back; w and y must survive within 64,
        // with no x or z part.
        Quaternion q = turned(30, 0, 1, 0);
        Quaternion.toMatrix(q, new FixedVec3(), m);
        int[] fixed = new int[16];
        m.toFixed(fixed);
        Quaternion back = new Quaternion();
        Quaternion.fromMatrix(fixed, back);
        assertEquals(q.w, back.w, 64);
        assertEquals(q.y, back.y, 64);
        assertEquals(0, back.x, 64);
        assertEquals(0, back.z, 64);
    }
}
