/*
 * Holds a plane as a normalized normal plus a distance such that normal·x + distance is 0 for
 * points on it. The plane is built from three points, or from a direction and a point.
 */
package app.physics;

public final class Plane {
	public FixedVec3 normal;
	public int distance;
	private static FixedVec3 tmpEdge;
	private static FixedVec3 tmpOffset;
	
	static {
		Plane.tmpEdge = new FixedVec3();
		Plane.tmpOffset = new FixedVec3();
	}
	
	public Plane() {
		this.normal = new FixedVec3();
	}
	
	public final void setFromPoints(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4, final FixedVec3 fixedVec5) {
		FixedVec3.subtract(fixedVec3, fixedVec4, Plane.tmpEdge);
		FixedVec3.subtract(fixedVec5, fixedVec4, Plane.tmpOffset);
		// The normal is (c - b) × (a - b) for arguments a, b, c, so swapping a and c flips its
		// direction.
		FixedVec3.cross(Plane.tmpOffset, Plane.tmpEdge, this.normal);
		this.normal.normalize();
		this.distance = -FixedVec3.dot(this.normal, fixedVec4);
	}
	
	public final void setFromPoint(final FixedVec3 fixedVec3, final FixedVec3 fixedVec4) {
		this.normal.set(fixedVec3);
		this.normal.normalize();
		this.distance = -FixedVec3.dot(this.normal, fixedVec4);
	}
}
