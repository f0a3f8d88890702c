package app.physics;

import java.util.Vector;

/**
 * Suspension wheel attached to a Vehicle's chassis. All values are 16.16 fixed point, where 65536
 * is 1.0. The static temporaries are shared by every instance, so calls on different bodies must
 * not overlap.
 */
public final class SteeringBody {
	private FixedVec3 basisX;
	private FixedVec3 basisY;
	private FixedVec3 basisZ;
	private FixedVec3 lateralAxis;
	private FixedVec3 groundNormal;
	private FixedVec3 forwardAxis;
	public Matrix matrix;
	public FixedVec3 velocity;
	private int stiffness;
	private int damping;
	private int currentLength;
	private int prevLength;
	private int restLength;
	private int lengthRate;
	public FixedVec3 mountPoint;
	public FixedVec3 force;
	public FixedVec3 center;
	public int radius;
	public int maxForce;
	private int load;
	public int driveForce;
	public int brakeForce;
	public int handbrakeForce;
	public final int brakeScale;
	public int steerAngle;
	private int spinAngle;
	public int lateralSpeed;
	public int forwardSpeed;
	public int gripFactor;
	public boolean driven;
	public boolean steered;
	public boolean hasHandbrake;
	public boolean mirrored;
	public boolean isReady;
	private Vehicle vehicle;
	private MeshNode node;
	private static Matrix tmpMatrixB;
	private static Matrix tmpMatrixA;
	private static final FixedVec3 tmpVector;
	private static final int[] scratchInts;
	private final int maxLoad;
	private static final FixedVec3 tmpPoint;
	private static final FixedVec3 tmpPoint2;
	public static int failCount;
	
	static {
		SteeringBody.tmpMatrixB = new Matrix();
		SteeringBody.tmpMatrixA = new Matrix();
		tmpVector = new FixedVec3();
		scratchInts = new int[16];
		tmpPoint = new FixedVec3();
		tmpPoint2 = new FixedVec3();
	}

	public SteeringBody(final FixedVec3 startPos, final boolean driven, final boolean steered, final boolean hasHandbrake, final boolean mirrored, final Vehicle vehicle, final int scaleValue, final int stiffness, final int damping, final int initialLength, final int radius, final int gripFactor, final MeshModel model, final TextureHolder[] textures) {
		this.gripFactor = gripFactor;
		this.mirrored = mirrored;
		this.node = new MeshNode(model, textures, false);
		this.vehicle = vehicle;
		// Fixed-point division by 100. For example, a scaleValue of 6553600 (100.0) gives 65536
		// (1.0).
		this.brakeScale = (int)(((long)scaleValue << 32) / 6553600L >> 16);
		this.stiffness = stiffness;
		this.damping = damping;
		this.restLength = initialLength;
		this.currentLength = initialLength;
		this.prevLength = initialLength;
		this.radius = radius;
		this.driven = driven;
		this.hasHandbrake = hasHandbrake;
		// Every driven wheel adds 1.0 to the vehicle's speedRatio.
		if (driven) {
			this.vehicle.speedRatio += 65536;
		}
		this.steered = steered;
		this.velocity = new FixedVec3();
		this.matrix = new Matrix();
		this.basisX = new FixedVec3();
		this.mountPoint = new FixedVec3(startPos);
		this.basisY = new FixedVec3();
		this.basisZ = new FixedVec3();
		this.lateralAxis = new FixedVec3();
		this.groundNormal = new FixedVec3();
		this.forwardAxis = new FixedVec3();
		this.force = new FixedVec3();
		this.center = new FixedVec3();
		// Cap for load: mass times gravity, about 9.8.
		this.maxLoad = (int)(this.vehicle.mass * (long)-World2.GRAVITY.y >> 16);
		this.isReady = true;
	}

	/**
	 * The order is chassis rotation, then mountPoint, then steerAngle. center receives the
	 * resulting translation, which is the wheel's mount point.
	 */
	private final void buildMatrix() {
		Body chassis;
		chassis = this.vehicle.chassis;
		this.matrix.set(chassis.rotation);
		this.matrix.translateVec(this.mountPoint);
		if (this.steered) {
			SteeringBody.tmpMatrixB.setRotationY(this.steerAngle);
			this.matrix.multiply(SteeringBody.tmpMatrixB);
		}
		this.matrix.toFixed(SteeringBody.scratchInts);
		Matrix.extractAxisX(SteeringBody.scratchInts, this.basisX);
		Matrix.extractAxisY(SteeringBody.scratchInts, this.basisY);
		Matrix.extractAxisZ(SteeringBody.scratchInts, this.basisZ);
		Matrix.extractTranslation(SteeringBody.scratchInts, this.center);
	}
	
	public final void update() {
		this.buildMatrix();
		int n = 0;
		this.prevLength = this.currentLength;
		final int n2;
		final int n3;
		// The ray starts at the mount point and runs along -basisY for restLength + radius.
		FixedVec3.scale(-(n3 = (n2 = this.restLength) + this.radius), this.basisY, SteeringBody.tmpVector);
		final int segment = GameState.carSlot;
		final Matrix matrix = GameState.trackMatrices[segment];
		final Vector vector = GameState.trackSurfaces[segment][0];
		// The start point goes through the full inverse into the segment's frame. The direction is
		// turned by the transpose only, so no translation is added to it.
		matrix.invertInto(SteeringBody.tmpMatrixB);
		SteeringBody.tmpMatrixB.transformPoint(this.center, SteeringBody.tmpPoint2);
		matrix.transposeInto(SteeringBody.tmpMatrixA);
		SteeringBody.tmpMatrixA.transformPoint(SteeringBody.tmpVector, SteeringBody.tmpPoint);
		Triangle triangle = null;
		int n4 = 0;
		for (int i = 0; i < vector.size(); ++i) {
			triangle = (Triangle)vector.elementAt(i);
			// Only hits with a parameter between 0 and 1.0 count, so ground beyond the ray's end
			// is a miss. The first matching triangle wins.
			if (triangle.intersect(SteeringBody.tmpPoint2, SteeringBody.tmpPoint, SteeringBody.scratchInts) && (n4 = SteeringBody.scratchInts[0]) >= 0 && n4 <= 65536) {
				n = 1;
				this.groundNormal.set(triangle.getFaceAxis(0));
				SteeringBody.tmpMatrixB.transpose();
				SteeringBody.tmpMatrixB.transformPoint(this.groundNormal, this.groundNormal);
				break;
			}
		}
		if (n != 0) {
			// The hit fraction times the ray length, minus radius. For example, with restLength
			// 1.0 and radius 0.5 the ray is 1.5 long, and a hit at 0.5 gives 0.75 - 0.5 = 0.25.
			this.currentLength = (int)(n4 * (long)n3 >> 16) - this.radius;
			// Rebuilds forwardAxis and lateralAxis perpendicular to the ground normal while staying
			// tied to basisX.
			FixedVec3.cross(this.basisX, this.groundNormal, this.forwardAxis);
			FixedVec3.cross(this.groundNormal, this.forwardAxis, this.lateralAxis);
			// Divides by 2621 (about 0.04). A change of 0.01 (655) gives about 0.25.
			this.lengthRate = (int)(((long)(this.currentLength - this.prevLength) << 32) / 2621L >> 16);
			final int computeForce = computeForce(this.stiffness, n2, this.currentLength, this.damping, this.lengthRate);
			// computeForce can be negative. Only the upper cap is applied here.
			this.load = Math.min(this.maxLoad, computeForce);
		}
		else {
			// No ground hit: the body's own axes, full extension and zero force. failCount is
			// static and counts misses across all bodies.
			this.lateralAxis.set(this.basisX);
			this.groundNormal.set(this.basisY);
			this.forwardAxis.set(this.basisZ);
			this.currentLength = this.restLength;
			this.load = 0;
			SteeringBody.failCount++;
		}
		// Moves the wheel currentLength below the mount point before rebuilding the matrix.
		FixedVec3.scale(-this.currentLength, this.basisY, SteeringBody.tmpVector);
		this.center.add(SteeringBody.tmpVector);
		this.matrix.setFromVectors(this.basisX, this.basisY, this.basisZ, this.center);
	}
	
	public final void steer() {
		this.lateralSpeed = FixedVec3.dot(this.velocity, this.lateralAxis);
		this.forwardSpeed = -FixedVec3.dot(this.velocity, this.forwardAxis);
		if (this.vehicle.forwardSpeed < 0) {
			this.lateralSpeed = -this.lateralSpeed;
		}
		int n = 0;
		int min = 0;
		int slipAngle = 0;
		// Guards the division. At zero forward speed slipAngle stays 0.
		if (this.forwardSpeed != 0) {
			slipAngle = FixedMath.arctangent((int)(((long)-this.lateralSpeed << 32) / this.forwardSpeed >> 16));
		}
		// Lateral force is applied only above a forward speed of 4.0 (262144).
		if (Math.abs(this.forwardSpeed) > 262144) {
			n = (int)((long)this.gripFactor * slipAngle >> 16);
		}
		// A longitudinal force needs ground contact (non-zero load). handbrakeForce takes priority
		// over brakeForce, which takes priority over driveForce. Both brake only above a forward
		// speed of about 0.33 (21470).
		if (this.load != 0) {
			if (this.handbrakeForce > 0) {
				if (this.forwardSpeed > 21470) {
					min = -this.handbrakeForce;
				}
			}
			else if (this.brakeForce > 0) {
				if (this.forwardSpeed > 21470) {
					min = (int)(-this.brakeForce * (long)this.brakeScale >> 16);
				}
			}
			else if (this.driven) {
				min = this.driveForce;
			}
		}
		// The longitudinal part is kept first, clamped to maxForce, and the lateral part gets what
		// remains, keeping its sign. For example, with maxForce 2.0, lateral 1.5 and longitudinal
		// -1.0, the lateral part becomes 1.0.
		if (Math.abs(n) + Math.abs(min) > this.maxForce) {
			min = Math.max(-this.maxForce, Math.min(this.maxForce, min));
			if (n != 0) {
				final int n2 = this.maxForce - Math.abs(min);
				n = ((n < 0) ? (-n2) : n2);
			}
		}
		final int n3 = (int)(n * (long)this.load >> 16);
		final int n4 = (int)(min * (long)this.load >> 16);
		FixedVec3.scale(n3, this.lateralAxis, this.force);
		FixedVec3.scale(-n4, this.forwardAxis, SteeringBody.tmpVector);
		this.force.add(SteeringBody.tmpVector);
		FixedVec3.scale(this.load, this.groundNormal, SteeringBody.tmpVector);
		this.force.add(SteeringBody.tmpVector);
	}
	
	/**
	 * Returns 0 unless currentLength is at least one raw unit below restLength. Otherwise the
	 * result is compression times stiffness, minus lengthRate times damping.
	 */
	private static int computeForce(final int n, final int n2, final int n3, final int n4, final int n5) {
		int n6;
		if ((n6 = n2 - n3) < 1) {
			return 0;
		}
		final int n7 = (int)(n * (long)n6 >> 16);
		final int n8 = (int)(n4 * (long)n5 >> 16);
		return n7 - n8;
	}
	
	/**
	 * Multiplies into matrix in place, and only update rebuilds it. Calling render twice without
	 * update stacks the rotations.
	 */
	public final void render(final Renderer renderer) {
		if (this.mirrored) {
			SteeringBody.tmpMatrixB.setRotationY(180 << 16);
			this.matrix.multiply(SteeringBody.tmpMatrixB);
		}
		// spin is forwardSpeed times 0.04, divided by radius; a zero radius throws. The step
		// is scaled by 11796480/205887, about 57.3. spinAngle keeps accumulating.
		final int spin = (int)(((long)(int)(this.forwardSpeed * 2621L >> 16) << 32) / this.radius >> 16);
		this.spinAngle -= (int)(((long)(int)(11796480L * spin >> 16) << 32) / 205887L >> 16);
		SteeringBody.tmpMatrixB.setRotationX(this.spinAngle);
		this.matrix.multiply(SteeringBody.tmpMatrixB);
		this.node.setTransform(this.matrix);
		renderer.renderNode(this.node);
	}
}
