/*
 * Finds whether two moving convex bodies touch within a sweep and, if so, returns pairs of contact
 * points, one point on each body. intersects first runs findSeparation, a swept separating-axis
 * test. It checks each face axis of both bodies and each cross product of their edge directions,
 * and clipEdge narrows one shared entry/exit window per axis. computeContacts then asks each
 * body's findContacts for points along the found normal, moves them to the entry time and pairs
 * them by the point, segment or polygon case. All methods write into the static scratch vectors
 * below, so calls must not overlap across threads or reenter.
 */
package app.physics;

public final class ContactSolver {
	/**
	 * Working polygon of reduceSet, with 16 slots to match the size of a SolveResult point array.
	 */
	private static FixedVec3[] tmpPoints;
	private static FixedVec3 tmpDelta;
	private static FixedVec3 tmpDiff;
	private static FixedVec3 tmpSide;
	private static FixedVec3 tmpNormal;
	private static FixedVec3 tmpClip;
	private static FixedVec3 tmpRel;
	private static FixedVec3 axis;
	/**
	 * Receives each projectExtent or projectRange pair inside clipEdge.
	 */
	private static int[] rangeOut;
	/**
	 * Sweep window during findSeparation: [0] is the latest entry found so far and [1] the
	 * earliest exit. Integer.MIN_VALUE and 2147418112 mark each end as not yet set.
	 */
	private static int[] bounds;
	/**
	 * A one-element array so clipEdge can AND into it; it stays true only while every axis tested
	 * so far overlaps at the start of the sweep.
	 */
	private static boolean[] anyInside;
	/**
	 * Per-point inside flags for clipPolygon, so an input polygon may hold at most 8 points.
	 */
	private static boolean[] sideFlags;
	
	static {
		ContactSolver.tmpPoints = new FixedVec3[16];
		ContactSolver.tmpDelta = new FixedVec3();
		ContactSolver.tmpDiff = new FixedVec3();
		ContactSolver.tmpSide = new FixedVec3();
		ContactSolver.tmpNormal = new FixedVec3();
		ContactSolver.tmpClip = new FixedVec3();
		ContactSolver.tmpRel = new FixedVec3();
		ContactSolver.axis = new FixedVec3();
		ContactSolver.rangeOut = new int[2];
		ContactSolver.bounds = new int[2];
		ContactSolver.anyInside = new boolean[1];
		ContactSolver.sideFlags = new boolean[8];
		for (int i = 0; i < 16; ++i) {
			ContactSolver.tmpPoints[i] = new FixedVec3();
		}
	}
	
	public static boolean intersects(final Body a, final Body b, final SolveResult solveResult) {
		solveResult.margin = 2621;
		if (!findSeparation(a, b, solveResult)) {
			return false;
		}
		// The bodies already overlap, so outPoint keeps the shortest push vector, which outNormal
		// also holds until it is normalized below.
		if (solveResult.margin == 0) {
			solveResult.outPoint.set(solveResult.outNormal);
		}
		solveResult.outNormal.normalize();
		if (!computeContacts(a, b, solveResult)) {
			return false;
		}
		return true;
	}
	
	private static boolean findSeparation(final Body body, final Body body2, final SolveResult solveResult) {
		// Velocity of body2 relative to body; clipEdge divides gaps by its projection on each axis
		// to get times.
		FixedVec3.subtract(body2.velocity, body.velocity, ContactSolver.tmpRel);
		// The shortest push vector starts at the unset marker in every component, so any real
		// candidate is shorter.
		ContactSolver.axis.set(2147418112, 2147418112, 2147418112);
		ContactSolver.anyInside[0] = true;
		solveResult.margin = 2621;
		ContactSolver.bounds[0] = Integer.MIN_VALUE;
		ContactSolver.bounds[1] = 2147418112;
		ContactSolver.tmpSide.set(0, 0, 0);
		ContactSolver.tmpNormal.set(0, 0, 0);
		final int partCount;
		final int n = partCount = body.getFaceAxisCount();
		final int partCount2 = body2.getFaceAxisCount();
		final int size = body.getEdgeCount();
		final int size2 = body2.getEdgeCount();
		for (int i = 0; i < n; ++i) {
			// Face axes are passed with squared length 65536 (1.0), which clipEdge uses to scale
			// the push candidate.
			if (!clipEdge(body, body2, ContactSolver.tmpRel, body.getFaceAxis(i), 65536L, ContactSolver.axis, ContactSolver.anyInside, ContactSolver.bounds, ContactSolver.tmpSide, ContactSolver.tmpNormal)) {
				return false;
			}
		}
		for (int j = 0; j < partCount2; ++j) {
			if (!clipEdge(body, body2, ContactSolver.tmpRel, body2.getFaceAxis(j), 65536L, ContactSolver.axis, ContactSolver.anyInside, ContactSolver.bounds, ContactSolver.tmpSide, ContactSolver.tmpNormal)) {
				return false;
			}
		}
		for (int k = 0; k < size; ++k) {
			for (int l = 0; l < size2; ++l) {
				FixedVec3.cross(body.getEdgeDirection(k), body2.getEdgeDirection(l), ContactSolver.tmpDelta);
				long n2;
				// Parallel edges give a near-zero cross product. The axis is then rebuilt from one
				// edge and the offset between the two edge points, and skipped if that is
				// degenerate too.
				if ((n2 = ContactSolver.tmpDelta.lengthSquared()) < 1L) {
					FixedVec3.subtract(body2.getEdgePoint(l), body.getEdgePoint(k), ContactSolver.tmpDiff);
					FixedVec3.cross(body.getEdgeDirection(k), ContactSolver.tmpDiff, ContactSolver.tmpDelta);
					if ((n2 = ContactSolver.tmpDelta.lengthSquared()) < 1L) {
						continue;
					}
				}
				if (!clipEdge(body, body2, ContactSolver.tmpRel, ContactSolver.tmpDelta, n2, ContactSolver.axis, ContactSolver.anyInside, ContactSolver.bounds, ContactSolver.tmpSide, ContactSolver.tmpNormal)) {
					return false;
				}
			}
		}
		// n3 is the final entry and n4 the final exit. Contact needs entry no later than 2621 and
		// exit not before 0; for example, entry 1000 and exit 5000 give margin 1000 with tmpSide
		// as the normal.
		final int n3 = ContactSolver.bounds[0];
		final int n4 = ContactSolver.bounds[1];
		if (n3 <= 2621 && n4 >= 0) {
			// An entry at or before 0 means touching at the start. That counts only if every axis
			// overlapped, and then the shortest push vector becomes the normal.
			if (n3 <= 0) {
				if (!ContactSolver.anyInside[0]) {
					return false;
				}
				solveResult.margin = 0;
				solveResult.outNormal.set(ContactSolver.axis);
				return true;
			}
			solveResult.margin = n3;
			solveResult.outNormal.set(ContactSolver.tmpSide);
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Tests one axis. It updates anyInside, the shortest push vector and the entry/exit window,
	 * and returns false only when this axis shows the bodies never meet in the window.
	 */
	private static boolean clipEdge(final Body body, final Body body2, final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final long n, final FixedVec3 fixedVec5, final boolean[] array, final int[] array2, final FixedVec3 fixedVec6, final FixedVec3 fixedVec7) {
		body.projectExtent(fixedVec4, ContactSolver.rangeOut);
		final int n2 = ContactSolver.rangeOut[0];
		final int n3 = ContactSolver.rangeOut[1];
		body2.projectRange(fixedVec4, ContactSolver.rangeOut);
		final int n4 = ContactSolver.rangeOut[0];
		final int n5 = ContactSolver.rangeOut[1];
		// n6 and n7 are the gaps at the two ends along the axis, combining body's pair from
		// projectExtent with body2's range; the bodies overlap on this axis at rest when n6 < 0 <
		// n7.
		final int n6 = n4 - n3 - n2;
		final int n7 = n5 + n3 - n2;
		boolean b = n6 < 0 && n7 > 0;
		array[0] &= b;
		if (array[0]) {
			ContactSolver.tmpClip.set(fixedVec4);
			// Pushes out through the nearer end. Dividing by n, the axis's squared length, gives a
			// vector whose length is the gap over the axis length; for example, n = 65536, n6 =
			// -32768 and n7 = 131072 scale the axis by 32768 (0.5).
			if (Math.abs(n6) < Math.abs(n7)) {
				ContactSolver.tmpClip.scale((int)((-(long)n6 << 32) / n >> 16));
			}
			else {
				ContactSolver.tmpClip.scale((int)((-(long)n7 << 32) / n >> 16));
			}
			if (ContactSolver.tmpClip.lengthSquared() < fixedVec5.lengthSquared()) {
				fixedVec5.set(ContactSolver.tmpClip);
			}
		}
		int n9;
		// With no relative motion along this axis the overlap state never changes, so the result
		// is just b.
		if (Math.abs(n9 = FixedVec3.dot(fixedVec3, fixedVec4)) < 1) {
			return b;
		}
		// These are the times at which each gap closes. For example, n6 = 65536, n7 = 196608 and
		// n9 = -131072 give n10 = 32768 and n11 = 98304, so this axis is entered at 0.5 and left
		// at 1.5.
		final int n10 = (int)(((long)(-n6) << 32) / n9 >> 16);
		final int n11 = (int)(((long)(-n7) << 32) / n9 >> 16);
		int n12;
		int n13;
		if (n10 <= n11) {
			n12 = n10;
			n13 = n11;
		}
		else {
			n12 = n11;
			n13 = n10;
		}
		final int minPlaneDist = array2[0];
		final int maxPlaneDist = array2[1];
		// Entering this axis after another axis has already been left, or leaving it before
		// another is entered, means the windows don't meet.
		if (maxPlaneDist != 2147418112 && n12 > maxPlaneDist) {
			return false;
		}
		if (minPlaneDist != Integer.MIN_VALUE && n13 < minPlaneDist) {
			return false;
		}
		int n14;
		// n14 is +65536 when the n6 end is reached first, else -65536. The entry side takes the
		// axis with this sign and the exit side takes the opposite.
		if (n10 <= n11) {
			n14 = 65536;
		}
		else {
			n14 = -65536;
		}
		// The window only narrows: exit moves earlier and entry later, and each end records the
		// axis that set it.
		if (n13 < maxPlaneDist || maxPlaneDist == 2147418112) {
			array2[1] = n13;
			FixedVec3.scale(-n14, fixedVec4, fixedVec7);
		}
		if (n12 > minPlaneDist || minPlaneDist == Integer.MIN_VALUE) {
			array2[0] = n12;
			FixedVec3.scale(n14, fixedVec4, fixedVec6);
		}
		return true;
	}
	
	private static boolean computeContacts(final Body body, final Body body2, final SolveResult solveResult) {
		// body is queried along outNormal and body2 along its negation; tmpDelta is reused for the
		// velocity offset only after both queries finish.
		ContactSolver.tmpDelta.set(solveResult.outNormal);
		solveResult.contactCountA = body.findContacts(ContactSolver.tmpDelta, solveResult.pointsA);
		ContactSolver.tmpDelta.scale(-65536);
		solveResult.contactCountB = body2.findContacts(ContactSolver.tmpDelta, solveResult.pointsB);
		// Moves each point by its body's velocity times margin, to where it is at entry; a margin
		// of 0 leaves the points in place.
		FixedVec3.scale(solveResult.margin, body.velocity, ContactSolver.tmpDelta);
		for (int i = 0; i < solveResult.contactCountA; ++i) {
			solveResult.pointsA[i].add(ContactSolver.tmpDelta);
		}
		FixedVec3.scale(solveResult.margin, body2.velocity, ContactSolver.tmpDelta);
		for (int j = 0; j < solveResult.contactCountB; ++j) {
			solveResult.pointsB[j].add(ContactSolver.tmpDelta);
		}
		// Each case fills scratchA[i] with a point on body and scratchB[i] with its partner on
		// body2, and returns the pair count. Arguments are swapped where body2 supplies the
		// polygon or segment, so this pairing holds in every case.
		int result = 0;
		switch (solveResult.contactCountA) {
			default: {
				// A single B point is projected onto A's face.
				if (solveResult.contactCountB == 1) {
					FixedVec3.faceNormal(solveResult.pointsA[0], solveResult.pointsA[1], solveResult.pointsA[2], ContactSolver.tmpDelta);
					final int n = -FixedVec3.dot(ContactSolver.tmpDelta, solveResult.pointsA[0]);
					result = lineContact(solveResult.pointsB[0], ContactSolver.tmpDelta, n, solveResult.scratchB, solveResult.scratchA, 0);
					break;
				}
				// Otherwise body2's points are clipped against body's polygon.
				result = solveBatch(solveResult.pointsA, solveResult.contactCountA, solveResult.pointsB, solveResult.contactCountB, solveResult.scratchA, solveResult.scratchB);
				break;
			}
			case 1: {
				switch (solveResult.contactCountB) {
					case 1: {
						result = singleContact(solveResult.pointsA[0], solveResult.pointsB[0], solveResult.scratchA, solveResult.scratchB);
						break;
					}
					case 2: {
						result = twoContact(solveResult.pointsA[0], solveResult.pointsB[0], solveResult.pointsB[1], solveResult.scratchA, solveResult.scratchB);
						break;
					}
					default: {
						// body2's first three points define its plane, and the single point from
						// body is projected onto it.
						FixedVec3.faceNormal(solveResult.pointsB[0], solveResult.pointsB[1], solveResult.pointsB[2], ContactSolver.tmpDelta);
						final int n2 = -FixedVec3.dot(ContactSolver.tmpDelta, solveResult.pointsB[0]);
						result = lineContact(solveResult.pointsA[0], ContactSolver.tmpDelta, n2, solveResult.scratchA, solveResult.scratchB, 0);
						break;
					}
				}
				break;
			}
			case 2: {
				switch (solveResult.contactCountB) {
					case 1: {
						result = twoContact(solveResult.pointsB[0], solveResult.pointsA[0], solveResult.pointsA[1], solveResult.scratchB, solveResult.scratchA);
						break;
					}
					case 2: {
						result = clipContacts(solveResult.pointsA[0], solveResult.pointsA[1], solveResult.pointsB[0], solveResult.pointsB[1], solveResult.scratchA, solveResult.scratchB);
						break;
					}
					default: {
						result = solveBatch(solveResult.pointsB, solveResult.contactCountB, solveResult.pointsA, solveResult.contactCountA, solveResult.scratchB, solveResult.scratchA);
						break;
					}
				}
				break;
			}
		}
		// A count of 0 means clipping left no pairs, and intersects then reports no contact.
		solveResult.result = result;
		return solveResult.result != 0;
	}
	
	private static int singleContact(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final FixedVec3[] array, final FixedVec3[] array2) {
		array[0].set(fixedVec3);
		array2[0].set(fixedVec4);
		return 1;
	}
	
	private static int twoContact(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final FixedVec3 fixedVec5, final FixedVec3[] array, final FixedVec3[] array2) {
		FixedVec3.subtract(fixedVec3, fixedVec4, ContactSolver.tmpDiff);
		FixedVec3.subtract(fixedVec5, fixedVec4, ContactSolver.tmpSide);
		// t = (p - s0)·(s1 - s0) / |s1 - s0|², clamped to [0, 65536]. For example, point (1,1,0)
		// and segment (0,0,0)-(2,0,0) give 2/4 = 0.5 and the partner (1,0,0). A zero-length
		// segment makes the divisor zero, and the long division then throws.
		final int n = (int)(((long)FixedVec3.dot(ContactSolver.tmpDiff, ContactSolver.tmpSide) << 32) / FixedVec3.dot(ContactSolver.tmpSide, ContactSolver.tmpSide) >> 16);
		final int clamp = FixedMath.clamp(n, 0, 65536);
		array[0].set(fixedVec3);
		FixedVec3.scale(clamp, ContactSolver.tmpSide, array2[0]);
		array2[0].add(fixedVec4);
		return 1;
	}
	
	/**
	 * Pairs a point with its projection onto the plane normal·x + n = 0 and writes slot n2 of both
	 * arrays. The distance is taken as normal·point + n, which is exact only for a unit normal.
	 */
	private static int lineContact(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final int n, final FixedVec3[] array, final FixedVec3[] array2, final int n2) {
		final int n3 = FixedVec3.dot(fixedVec3, fixedVec4) + n;
		array[n2].set(fixedVec3);
		FixedVec3.scale(n3, fixedVec4, array2[n2]);
		FixedVec3.subtract(fixedVec3, array2[n2], array2[n2]);
		return 1;
	}
	
	private static int clipContacts(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final FixedVec3 fixedVec5, final FixedVec3 fixedVec6, final FixedVec3[] array, final FixedVec3[] array2) {
		FixedVec3.subtract(fixedVec4, fixedVec3, ContactSolver.tmpDelta);
		FixedVec3.subtract(fixedVec6, fixedVec5, ContactSolver.tmpDiff);
		FixedVec3.cross(ContactSolver.tmpDelta, ContactSolver.tmpDiff, ContactSolver.tmpSide);
		// tmpNormal is perpendicular to the second segment, within the plane that segment shares
		// with the common perpendicular. Where the first segment's line crosses that plane is its
		// point nearest the second line; that point is clamped to the segment, and twoContact then
		// finds its partner on the second segment.
		FixedVec3.cross(ContactSolver.tmpSide, ContactSolver.tmpDiff, ContactSolver.tmpNormal);
		final int den = FixedVec3.dot(ContactSolver.tmpDelta, ContactSolver.tmpNormal);
		// Parallel edges have no single nearest point; the first endpoint stands for the edge.
		final int n = (den == 0) ? 0 : (int)(((long)(FixedVec3.dot(ContactSolver.tmpNormal, fixedVec5) - FixedVec3.dot(fixedVec3, ContactSolver.tmpNormal)) << 32) / den >> 16);
		final int clamp = FixedMath.clamp(n, 0, 65536);
		ContactSolver.tmpDelta.scale(clamp);
		ContactSolver.tmpDelta.add(fixedVec3);
		return twoContact(ContactSolver.tmpDelta, fixedVec5, fixedVec6, array, array2);
	}
	
	/**
	 * Clips array2's points against each side of polygon array in turn, leaves the result in
	 * array3 and returns its count, or 0 once a side removes everything.
	 */
	private static int reduceSet(final FixedVec3[] array, final int n, final FixedVec3[] array2, final int n2, final FixedVec3[] array3) {
		int clipPolygon = 0;
		FixedVec3.faceNormal(array[0], array[1], array[2], ContactSolver.tmpDelta);
		for (int i = 0; i < n2; ++i) {
			ContactSolver.tmpPoints[i].set(array2[i]);
		}
		int n3 = n2;
		FixedVec3 fixedVec3 = array[n - 1];
		for (int j = 0; j < n; ++j) {
			final FixedVec3 fixedVec4 = array[j];
			FixedVec3.subtract(fixedVec4, fixedVec3, ContactSolver.tmpDiff);
			// The side plane runs through the edge prev→cur. Its normal is edge × face normal and
			// its offset is the dot with prev, and clipPolygon keeps points with a smaller dot.
			FixedVec3.cross(ContactSolver.tmpDiff, ContactSolver.tmpDelta, ContactSolver.tmpSide);
			final int n4 = FixedVec3.dot(fixedVec3, ContactSolver.tmpSide);
			if ((clipPolygon = clipPolygon(ContactSolver.tmpPoints, n3, array3, ContactSolver.tmpSide, n4)) <= 0) {
				return 0;
			}
			// After the last side, array3 already holds the result, so copying back is needed only
			// between sides.
			if (j < n - 1) {
				n3 = clipPolygon;
				for (int k = 0; k < n3; ++k) {
					ContactSolver.tmpPoints[k].set(array3[k]);
				}
			}
			fixedVec3 = fixedVec4;
		}
		return clipPolygon;
	}
	
	private static int solveBatch(final FixedVec3[] array, final int n, final FixedVec3[] array2, final int n2, final FixedVec3[] array3, final FixedVec3[] array4) {
		int reduceSet;
		if ((reduceSet = reduceSet(array, n, array2, n2, array4)) <= 0) {
			return 0;
		}
		FixedVec3.faceNormal(array[0], array[1], array[2], ContactSolver.tmpDelta);
		// The plane offset is passed negated to fit lineContact's normal·x + n form. Each clipped
		// point stays in array4 and gets its projection onto the polygon's plane in array3.
		final int dot = FixedVec3.dot(array[0], ContactSolver.tmpDelta);
		for (int i = 0; i < reduceSet; ++i) {
			lineContact(array4[i], ContactSolver.tmpDelta, -dot, array4, array3, i);
		}
		return reduceSet;
	}
	
	/**
	 * One Sutherland-Hodgman pass: keeps points with dot(p, s) - n2 < 0 and inserts a crossing
	 * point on each edge that changes side.
	 */
	private static int clipPolygon(final FixedVec3[] array, final int n, final FixedVec3[] array2, final FixedVec3 fixedVec3, final int n2) {
		boolean b = false;
		boolean b2 = false;
		for (int i = 0; i < n; ++i) {
			final int n3;
			if (ContactSolver.sideFlags[i] = ((n3 = FixedVec3.dot(array[i], fixedVec3) - n2) < 0)) {
				b = true;
			}
			else {
				b2 = true;
			}
		}
		// No point inside gives 0, which the callers treat as no contact; if every point is
		// inside, the input is copied unchanged.
		if (!b) {
			return 0;
		}
		if (!b2) {
			for (int j = 0; j < n; ++j) {
				array2[j].set(array[j]);
			}
			return n;
		}
		int n4 = 0;
		// A two-point input walks its one edge from point 1 only, so an inside point 0 is kept here.
		if (n == 2 && ContactSolver.sideFlags[0]) {
			array2[n4++].set(array[0]);
		}
		// Walks the edges prev→k, starting with the closing edge from the last point; output stops
		// at 8 points.
		for (int n5 = (n > 2) ? n : 1, k = 0, n6 = n - 1; k < n5; ++k) {
			if (ContactSolver.sideFlags[n6]) {
				if (n4 >= 8) {
					return n4;
				}
				array2[n4++].set(array[n6]);
			}
			if (ContactSolver.sideFlags[k] ^ ContactSolver.sideFlags[n6]) {
				if (n4 >= 8) {
					return n4;
				}
				FixedVec3.subtract(array[k], array[n6], ContactSolver.tmpNormal);
				// Crossing fraction along prev→k. For example, prev inside (dot - n2 = -65536) and
				// k beyond (+65536) give (65536 << 32) / 131072 >> 16 = 32768, the midpoint.
				final int n7 = (int)(((long)(n2 - FixedVec3.dot(array[n6], fixedVec3)) << 32) / FixedVec3.dot(ContactSolver.tmpNormal, fixedVec3) >> 16);
				ContactSolver.tmpNormal.scale(n7);
				FixedVec3.add(array[n6], ContactSolver.tmpNormal, array2[n4++]);
			}
			n6 = k;
		}
		return n4;
	}
}
