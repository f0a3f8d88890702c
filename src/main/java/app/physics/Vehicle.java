package app.physics;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import z.playw.pureRally3d.Mid;

public final class Vehicle {
    /**
     * These are shared by all vehicles, and update overwrites them for every wheel.
     */
    private static FixedVec3 tmpForce = new FixedVec3();
    private static FixedVec3 tmpVector = new FixedVec3();
    /** Maximum wheel grip in fixed-point. */
    public int maxGrip;
    /** Total vehicle mass in fixed-point. */
    public int mass;
    /** Engine torque curve indexed by RPM/1000. */
    private int[] torqueCurve;
    /** Maximum engine RPM. */
    private int maxRpm;
    /** Gear ratios; the entry after the forward gears is reverse. */
    private int[] gearRatios;
    /** Torque multiplier applied at the wheels. */
    private int torqueMultiplier;
    /** Number of forward gears. */
    public int maxGear;
    /** Differential ratio in fixed-point. */
    private int diffRatio;
    private int transEfficiency;
    private int frontArea;
    /** Factor from wheel rotation to engine RPM. */
    public int finalDrive;
    /** Aerodynamic drag coefficient in fixed-point. */
    private int drag;
    private int resistance;
    private int liftForce;
    private int brakeCoefficient;
    /** Speed-dependent lift vector (negative Y). */
    private FixedVec3 liftVector = new FixedVec3();
    /** Throttle input in fixed-point (65536 = full). */
    public int throttle;
    private int brakeInput;
    /** Pre-computed drag force multiplier for update loop. */
    private int dragScale;
    /** Handbrake input passed to the wheels that use it. */
    public int handbrake;
    /** Scale used with the first wheel's size when converting torque to drive force. */
    public int speedRatio;
    /** Maximum steering angle in fixed-point radians. */
    public int maxSteerAngle;
    /** Steering increment per input unit. */
    public int steerIncrement;
    private int steerAngleIncr;
    /** Live engine RPM reading. */
    public int rpm;
    /** Average wheel rotational velocity in fixed-point. */
    public long wheelSpeed;
    private int stuckFrames;
    /** Linear forward speed from wheel motion. */
    public int forwardSpeed;
    /** Active gear index (0-based). */
    public int currentGear;
    /** Chassis rigid body for physics simulation. */
    public Chassis chassis;
    /** Chassis 3D mesh for rendering. */
    public MeshNode bodyModel;
    /** Suspension wheel bodies with models. */
    public SteeringBody[] wheels;
    /**
     * updateGear sets this value, and it is handed to the driven wheels.
     */
    private int wheelTorque;
    /** Current steering angle passed to the steered wheels. */
    public int steerAngle;

    /**
     * Loads vehicle configuration and creates initial physics bodies.
     *
     * @param configFile path to the vehicle properties file
     * @param startPose  the two corners bounding the chassis box
     */
    public Vehicle(String configFile, FixedVec3[] startPose) {
        maxGrip = 0;
        rpm = 0;
        speedRatio = 0;
        loadConfig(configFile, startPose);
        currentGear = 0;
        wheelTorque = steerAngle = brakeInput = 0;
    }

    private void initChassis(FixedVec3 massCenter, FixedVec3[] bounds) {
        BoundingBox box = new BoundingBox(bounds[0], bounds[1]);
        // 2^48 / mass >> 16 is 1/mass in 16.16, so a mass of 1000.0 gives 65, about 0.001. A mass
        // of 0 throws, which the catch in loadConfig turns into false.
        chassis = new Chassis(null, (int) (281474976710656L / (long) mass >> 16), box.extent, massCenter);
        // Extents are half-extents, so 4.0 (0x40000) × extent.x × extent.y is the full front area.
        // With frontArea 0.5 and extents 1.0 and 0.75 the result is 1.5.
        dragScale = (int) ((int) ((long) (int) ((long) frontArea * (long) box.extent.x >> 16) * (long) box.extent.y >> 16)
                * (long) 0x40000L >> 16);
    }

    /**
     * Renders the chassis and the active wheels.
     *
     * @param renderer the software renderer
     */
    public final void render(Renderer renderer) {
        bodyModel.setTransform(chassis.rotation);
        renderer.renderNode(bodyModel);

        for (int i = 0; i < wheels.length; i++) {
            SteeringBody wheel;
            if ((wheel = wheels[i]).isReady) {
                wheel.render(renderer);
            }
        }
    }

    /** Renders the chassis and updates each active wheel before rendering it. */
    public final void renderAnimated(Renderer renderer) {
        bodyModel.setTransform(chassis.rotation);
        renderer.renderNode(bodyModel);

        for (int i = 0; i < wheels.length; i++) {
            SteeringBody wheel;
            if ((wheel = wheels[i]).isReady) {
                // Unlike render, this advances each ready wheel with update() before drawing it.
                wheel.update();
                wheel.render(renderer);
            }
        }
    }

    /** Places the vehicle at a checkpoint position and orientation. */
    public final void placeAt(Checkpoint checkpoint) {
        chassis.reset();
        // Height is checkpoint.height in fixed-point, plus the length of the up axis, minus 0.4
        // (26214).
        int height = (int) ((double) 65536.0F * checkpoint.height)
                + chassis.getAxis(1).length() - 26214;
        // Map coordinates are divided by 128 and scaled by 100.0 (6553600), so a posX of 256 gives
        // 200.0.
        chassis.position.set(
                (int) (((long) (checkpoint.posX / 128) << 16) * 6553600L >> 16),
                height,
                (int) (((long) (checkpoint.posZ / 128) << 16) * 6553600L >> 16));
        // Adds 180.0 (0xB40000) to the checkpoint angle.
        Quaternion.fromRotationVector((int) (0xB40000 + checkpoint.angle), 0, 0, chassis.orientation);
    }

    private int computeRpm() {
        wheelSpeed = 0L;
        int count = 0;
        for (int i = 0; i < wheels.length; i++) {
            if (wheels[i].isReady) {
                wheelSpeed += (long) wheels[i].forwardSpeed;
                count += 65536;
            }
        }
        // Each ready wheel adds 1.0 to count, so this gives the average. With no ready wheel,
        // count is 0 and the division throws.
        wheelSpeed = ((long) wheelSpeed << 32) / count >> 16;
        long wheelRatio = ((long) wheelSpeed << 32) / wheels[0].radius >> 16;
        // 0x39999 is 3.6, so forwardSpeed is wheelRatio × 3.6.
        forwardSpeed = (int) ((long) wheelRatio * (long) 0x39999L >> 16);
        return Math
                .abs((int) ((float) ((long) ((long) (wheelRatio * gearRatios[currentGear] >> 16) * finalDrive >> 16))
                        / (float) 65536));
    }

    private void updateGear() {
        int reversing = 0;
        if (brakeInput > 0 && forwardSpeed <= 0) {
            if (forwardSpeed > -3276800) {
                // setFullThrottle also clears brakeInput, so this branch runs again next frame
                // only if the brake is reapplied.
                setFullThrottle();
            }

            // Index maxGear is the reverse ratio, one past the forward gears. Here rpm is capped
            // 3000 below maxRpm and wheelTorque is negated at the end.
            currentGear = maxGear;
            rpm = computeRpm();
            reversing = 1;
            if (rpm > maxRpm - 3000) {
                rpm = maxRpm - 3000;
            }
        } else if (forwardSpeed >= 0) {
            rpm = computeRpm();
            // At most one shift happens per frame: down below 3500 RPM, and up above maxRpm - 1500
            // while a higher forward gear exists.
            if (rpm < 3500) {
                if (currentGear > 0) {
                    --currentGear;
                    rpm = computeRpm();
                }
            } else if (rpm > maxRpm - 1500 && currentGear < maxGear - 1) {
                ++currentGear;
                rpm = computeRpm();
            }
        } else {
            currentGear = 0;
            // computeRpm still runs here because it refreshes wheelSpeed and forwardSpeed; its rpm
            // result is then replaced by 1000.
            rpm = computeRpm();
            rpm = 1000;
        }

        // Clamping keeps the curve index between 1 and maxRpm / 1000.
        if (rpm < 1000) {
            rpm = 1000;
        } else if (rpm > maxRpm) {
            rpm = maxRpm;
        }

        // torqueCurve has maxGear + 2 entries, so maxRpm must stay below (maxGear + 2) × 1000.
        // With 5 gears that means at most 6999.
        int curveIndex = rpm / 1000;
        int curveValue = torqueCurve[curveIndex];
        int throttleTorque;
        // The product is throttle × curve × gear ratio × diffRatio × transEfficiency, each step in
        // 16.16.
        int wheelTorqueValue = (int) ((long) ((long) ((long) (throttleTorque = (int) ((long) ((long) throttle * curveValue) >> 16))
                * gearRatios[currentGear] >> 16) * diffRatio >> 16) * transEfficiency >> 16);
        // This divides by wheels[0].radius times speedRatio. The constructor leaves speedRatio
        // at 0, so it must be set nonzero before update, or the zero divisor throws
        // ArithmeticException.
        wheelTorque = (int) ((long) ((long) (int) ((long) ((long) torqueMultiplier * wheelTorqueValue) >> 16) << 32)
                / (int) ((long) wheels[0].radius * speedRatio >> 16) >> 16);
        if (reversing != 0) {
            wheelTorque = -wheelTorque;
        }

    }

    /**
     * Shifts gears, applies aerodynamic forces and steers all wheels each frame.
     */
    public final void update() {
        // With GameState.finished set, the brake is applied whenever forwardSpeed is positive and released
        // otherwise, overriding other brake input.
        if (GameState.finished) {
            if (forwardSpeed > 0) {
                applyBrake();
            } else {
                brakeInput = 0;
            }
        }

        updateGear();
        // Lift scales with wheelSpeed squared times dragScale along liftVector.
        FixedVec3.scale((int) ((long) ((int) ((long) (wheelSpeed * wheelSpeed) >> 16) * (long) dragScale) >> 16),
                liftVector, tmpForce);
        chassis.addImpulse(tmpForce);
        // Drag is -drag × dragScale × wheelSpeed applied to velocity, so it grows with the square
        // of speed. The resistance term below is linear in velocity.
        FixedVec3.scale(
                (int) ((long) ((int) ((long) (-drag * (long) dragScale) >> 16) * (long) wheelSpeed >> 16)),
                chassis.velocity, tmpForce);
        chassis.addImpulse(tmpForce);
        FixedVec3.scale(-resistance, chassis.velocity, tmpForce);
        chassis.addImpulse(tmpForce);
        // The current segments entry must be a Checkpoint. Kind 'A' gives grip 0.83, 'F' gives
        // 0.63, and anything else gives 0.43.
        Checkpoint checkpoint = (Checkpoint) GameState.segments.elementAt(GameState.segmentIndex);
        int surfaceGrip;
        switch (checkpoint.kind) {
            case 'A':
                surfaceGrip = 0xD47A;
                break;
            case 'F':
                surfaceGrip = 0xA147;
                break;
            default:
                surfaceGrip = 0x6E14;
        }

        int gripForce = (int) ((long) ((long) maxGrip * (long) surfaceGrip) >> 16);
        // This counter is shared by all wheels. It is reset every frame so the check after the
        // loop sees only this frame's wheel updates.
        SteeringBody.failCount = 0;
        int activeWheels = wheels.length;

        for (int i = 0; i < wheels.length; i++) {
            SteeringBody wheel;
            if (!(wheel = wheels[i]).isReady) {
                --activeWheels;
            } else {
                wheel.maxForce = gripForce;
                if (wheel.driven) {
                    wheel.driveForce = wheelTorque;
                }

                if (wheel.steered) {
                    wheel.steerAngle = steerAngle;
                }

                if (wheel.hasHandbrake) {
                    wheel.handbrakeForce = handbrake;
                }

                wheel.brakeForce = brakeInput;
                wheel.update();
                // wheel.center serves as the wheel's world point and r is its offset from
                // chassis.position. wheel.velocity receives cross(world ω, r) plus
                // chassis.velocity, after wheel.update() and before wheel.steer().
                FixedVec3.subtract(wheel.center, chassis.position, tmpForce);
                Body.rotateToWorld(chassis, chassis.angularVelocity, tmpVector);
                FixedVec3.cross(tmpVector, tmpForce, wheel.velocity);
                wheel.velocity.add(chassis.velocity);
                wheel.steer();
                chassis.applyForceAt(wheel.force, wheel.center);
            }
        }

        // Counts consecutive frames in which every ready wheel failed. After 76 such frames,
        // onVehicleStuck fires on each further frame, because the count clears only when some
        // wheel succeeds.
        if (SteeringBody.failCount == activeWheels) {
            ++stuckFrames;
            if (stuckFrames > 75) {
                Mid.game.onVehicleStuck();
            }
        } else {
            stuckFrames = 0;
        }

    }

    /** Releases the brake and handbrake and applies full throttle. */
    public final void setFullThrottle() {
        brakeInput = 0;
        handbrake = 0;
        throttle = 0x10000;
    }

    /** Cuts the throttle and handbrake and applies the brake. */
    public final void applyBrake() {
        throttle = 0;
        handbrake = 0;
        brakeInput = brakeCoefficient;
    }

    /**
     * Returns the steering angle toward zero by one step.
     */
    public final void decaySteerAngle() {
        if (steerAngle < 0) {
            // Each call moves the value toward zero by 1.83 (0x1D47A) × steerAngleIncr and clamps
            // to zero on overshoot. A steerAngleIncr of 0.05 gives about 0.0915 per call.
            steerAngle += (int) ((long) ((long) 0x1D47AL * (long) steerAngleIncr) >> 16);
            if (steerAngle <= 0) {
                return;
            }
        } else {
            if (steerAngle <= 0) {
                return;
            }

            steerAngle -= (int) ((long) ((long) 0x1D47AL * (long) steerAngleIncr) >> 16);
            if (steerAngle >= 0) {
                return;
            }
        }

        steerAngle = 0;
    }

    /**
     * Steers one step in the positive direction; the range is three times wider in
     * reverse gear.
     */
    public final void increaseSteerAngle() {
        int delta = 0;
        // In reverse gear (index maxGear), both step and limit are scaled by 3.0 (196608).
        if (currentGear >= maxGear) {
            int scaledMaxSteer = (int) ((long) (maxSteerAngle * (long) 196608L) >> 16);
            int stepUp = (int) ((long) (steerIncrement * (long) 196608L) >> 16);
            int stepDown = 0;
            long minAngle = -scaledMaxSteer;
            int maxAngle = scaledMaxSteer;
            delta = FixedMath.lerp(stepUp, stepDown, minAngle, maxAngle, steerAngle);
        } else if (brakeInput > 0 && forwardSpeed <= 0) {
            // When braking without forward motion, the angle snaps to 0 while speed is above -15.0
            // (983040). No step is taken otherwise.
            if (forwardSpeed > -983040) {
                steerAngle = 0;
            }
        } else {
            int stepUp = steerIncrement;
            int stepDown = 0;
            long minAngle = -maxSteerAngle;
            int maxAngle = maxSteerAngle;
            delta = FixedMath.lerp(stepUp, stepDown, minAngle, maxAngle, steerAngle);
        }

        steerAngle += delta;
    }

    /**
     * Steers one step in the negative direction; the range is three times wider in
     * reverse gear.
     */
    public final void decreaseSteerAngle() {
        int delta = 0;
        if (currentGear >= maxGear) {
            int scaledMaxSteer = (int) ((long) (maxSteerAngle * (long) 196608L) >> 16);
            int stepUp = 0;
            int stepDown = (int) ((long) (steerIncrement * (long) 196608L) >> 16);
            long minAngle = -scaledMaxSteer;
            int maxAngle = scaledMaxSteer;
            delta = FixedMath.lerp(stepUp, stepDown, minAngle, maxAngle, steerAngle);
        } else if (brakeInput > 0 && forwardSpeed <= 0) {
            if (forwardSpeed > -983040) {
                steerAngle = 0;
            }
        } else {
            int stepUp = 0;
            int stepDown = steerIncrement;
            long minAngle = -maxSteerAngle;
            int maxAngle = maxSteerAngle;
            delta = FixedMath.lerp(stepUp, stepDown, minAngle, maxAngle, steerAngle);
        }

        steerAngle -= delta;
    }

    /**
     * Reads the vehicle properties file and builds the chassis and wheels.
     *
     * @return false if reading or parsing failed
     */
    private boolean loadConfig(String resourcePath, FixedVec3[] bounds) {
        try {
            byte[] bytes = ResourceStore.getInstance().getBytes(resourcePath);
            Vector wheelFlatsList = new Vector();
            Vector wheelSettingsList = new Vector();
            Vector wheelOffsetList = new Vector();
            TextureHolder[] textures = null;
            MeshModel bodyMesh = null;
            MeshModel wheelMesh = null;
            FixedVec3 massCenter = null;
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);

            while (stream.available() > 0) {
                String key;
                String value;
                // An unrecognised key consumes only its own token, so any values after it are read
                // as keys on later passes.
                if ((key = StreamParser.readToken(stream)).equalsIgnoreCase("model")) {
                    value = StreamParser.readToken(stream);
                    bodyMesh = new MeshModel(
                            ResourceStore.getInstance().getBytes(MeshNode.toMeshPath(value)));
                } else if (key.equalsIgnoreCase("texture")) {
                    value = StreamParser.readToken(stream);
                    Image image = ResourceStore.getInstance().getImage(MeshNode.toImagePath(value));
                    textures = new TextureHolder[1];
                    textures[0] = new TextureHolder(image);
                } else if (key.equalsIgnoreCase("maxSteerAngle")) {
                    maxSteerAngle = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("steerAngleIncr")) {
                    steerAngleIncr = StreamParser.readFixed(stream);
                    // steerIncrement is 4.0 times steerAngleIncr.
                    steerIncrement = (int) (262144L * steerAngleIncr >> 16);
                } else if (key.equalsIgnoreCase("frontAreaConstant")) {
                    this.frontArea = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("maxGears")) {
                    // maxGears must come before gearRatios (maxGear + 1 entries, reverse included)
                    // and torqueCurve (maxGear + 2). Otherwise those keys fill a null array and
                    // loading fails.
                    maxGear = StreamParser.readInt(stream);
                    this.gearRatios = new int[maxGear + 1];
                    torqueCurve = new int[maxGear + 2];
                } else if (key.equalsIgnoreCase("gearRatios")) {
                    for (int i = 0; i < maxGear + 1; i++) {
                        value = StreamParser.readToken(stream);
                        this.gearRatios[i] = (int) (Float.valueOf(value).floatValue() * 65536.0F);
                    }
                } else if (key.equalsIgnoreCase("diffRatio")) {
                    diffRatio = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("transEff")) {
                    transEfficiency = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("torqueCurve")) {
                    for (int i = 0; i < maxGear + 2; i++) {
                        value = StreamParser.readToken(stream);
                        torqueCurve[i] = (int) (Float.valueOf(value).floatValue() * 65536.0F);
                    }
                } else if (key.equalsIgnoreCase("maxRPM")) {
                    maxRpm = StreamParser.readInt(stream);
                } else if (key.equalsIgnoreCase("thorqueMultiplier")) {
                    torqueMultiplier = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("massCenter")) {
                    massCenter = StreamParser.readVector(stream, 3);
                } else if (key.equalsIgnoreCase("mass")) {
                    mass = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("drag")) {
                    drag = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("resistance")) {
                    resistance = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("aerodinamicLiftCoef")) {
                    // This uses drag as read so far, so drag must appear before
                    // aerodinamicLiftCoef.
                    liftForce = (int) ((long) (StreamParser.readFixed(stream) * (long) drag) >> 16);
                    liftVector.set(0, -liftForce, 0);
                } else if (key.equalsIgnoreCase("cBraking")) {
                    brakeCoefficient = StreamParser.readFixed(stream);
                } else if (key.equalsIgnoreCase("wheelModel")) {
                    value = StreamParser.readToken(stream);
                    wheelMesh = new MeshModel(
                            ResourceStore.getInstance().getBytes(MeshNode.toMeshPath(value)));
                } else if (key.equalsIgnoreCase("wheelsLocalPos")) {
                    wheelOffsetList.addElement(StreamParser.readVector(stream, 3));
                } else if (key.equalsIgnoreCase("wheelAtribute")) {
                    boolean flag0 = StreamParser.readBoolean(stream);
                    boolean flag1 = StreamParser.readBoolean(stream);
                    boolean flag2 = StreamParser.readBoolean(stream);
                    boolean[] flags;
                    (flags = new boolean[3])[0] = flag0;
                    flags[1] = flag1;
                    flags[2] = flag2;
                    wheelFlatsList.addElement(flags);
                    int[] values;
                    (values = new int[6])[0] = StreamParser.readFixed(stream);
                    values[1] = StreamParser.readFixed(stream);
                    values[2] = StreamParser.readFixed(stream);
                    values[3] = StreamParser.readFixed(stream);
                    values[4] = StreamParser.readFixed(stream);
                    values[5] = StreamParser.readFixed(stream);
                    wheelSettingsList.addElement(values);
                } else if (key.equalsIgnoreCase("maxGrip")) {
                    maxGrip = StreamParser.readFixed(stream);
                }
            }

            bodyModel = new MeshNode(bodyMesh, textures, false);
            wheels = new SteeringBody[wheelOffsetList.size()];

            for (int i = 0; i < wheelOffsetList.size(); i++) {
                // Each attribute entry is shared by a pair of wheels
                boolean[] flags = (boolean[]) wheelFlatsList.elementAt(i >> 1);
                // n wheels need (n + 1) / 2 wheelAtribute entries. A missing entry throws, and
                // loading returns false.
                int[] values = (int[]) wheelSettingsList.elementAt(i >> 1);
                // The chassis is rebuilt for every wheel and the last one is kept. A file with no
                // wheelsLocalPos entries leaves chassis null.
                initChassis(massCenter, bounds);
                wheels[i] = new SteeringBody((FixedVec3) wheelOffsetList.elementAt(i), flags[0],
                        flags[1], flags[2], i % 2 == 1,
                        this, values[0], values[1], values[2], values[3], values[4], values[5],
                        wheelMesh, textures);
            }

            // This is 5.0 × diffRatio × 60.0 divided by 411774 (about 6.2832). A diffRatio of 3.0
            // gives about 143.2.
            finalDrive = (int) (((long) (int) ((int) (0x50000L * diffRatio >> 16) * 0x3C0000L >> 16) << 32)
                    / 411774L >> 16);
            return true;
        } catch (Exception ex) {
            // Any exception ends loading with whatever fields were already set, and the
            // constructor ignores the result.
            return false;
        }
    }
}
