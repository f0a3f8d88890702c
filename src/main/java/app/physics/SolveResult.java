/*
 * Carries the contact normal, the entry margin and the point pairs out of the solver; the solver
 * fills the arrays in place rather than replacing them.
 */
package app.physics;

/**
 * Output of ContactSolver.intersects, preallocated with 16 vectors per array. margin is 0 when the
 * bodies already overlap.
 */
public final class SolveResult {
	/**
	 * Number of paired points in scratchA and scratchB, or 0 for no contact.
	 */
	public int result;
	public int contactCountA;
	public int contactCountB;
	public FixedVec3[] scratchA;
	public FixedVec3[] scratchB;
	public FixedVec3[] pointsA;
	public FixedVec3[] pointsB;
	public int margin;
	public FixedVec3 outNormal;
	/**
	 * Set only when margin is 0, to the unnormalized shortest push vector.
	 */
	public FixedVec3 outPoint;
	
	public SolveResult() {
		this.result = 0;
		this.contactCountA = 0;
		this.contactCountB = 0;
		this.scratchA = new FixedVec3[16];
		this.scratchB = new FixedVec3[16];
		this.pointsA = new FixedVec3[16];
		this.pointsB = new FixedVec3[16];
		this.outNormal = new FixedVec3();
		for (int i = 0; i < this.scratchA.length; ++i) {
			this.scratchA[i] = new FixedVec3();
			this.scratchB[i] = new FixedVec3();
			this.pointsA[i] = new FixedVec3();
			this.pointsB[i] = new FixedVec3();
		}
		this.outPoint = new FixedVec3();
	}
}
