/*
 * Runs one race. The constructor builds the car, physics world and camera; setRaceData then loads
 * the track meshes from a Bundle and fills a three-slot window of consecutive track segments
 * around the car. Each update reads keys, may slide that window, steps physics and moves the
 * camera, and render draws the visible segments plus a HUD. Static tables hold eight competitors'
 * lap times per track, their rank order and championship scores, which outlive a race and are
 * saved and loaded as index/score pairs. setRaceData must run before update or render, which read
 * segments, racerInfo and marker; reset drops the static track references between races.
 */
package app.physics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
	/**
	 * Eye position, look direction and up vector handed to renderCamera.lookAt, in 16.16 fixed
	 * point where 0x10000 is 1.0; updateCameraHistory rewrites them every frame. The start values
	 * put the eye three units back on Z, looking along +Z with +Y up.
	 */
	public FixedVec3 offsetVector = new FixedVec3(0, 0, -0x30000);
	public FixedVec3 lookVector = new FixedVec3(0, 0, 0x10000);
	public FixedVec3 upVector = new FixedVec3(0, 0x10000, 0);
	/**
	 * Window slot the car counts as standing in. checkLap sets it to 1 each frame, or to 0 at the
	 * very first entry, and update uses it to pick the racerInfo entry whose index becomes
	 * segmentIndex.
	 */
	public static int carSlot;
	/**
	 * Bit mask of held keys read by handleInput: bit 2 and bit 8 steer in opposite directions, 4
	 * brakes, and 16 cycles the view when it is released.
	 */
	public static int keyState;
	public CameraRig renderCamera;
	public Renderer scene;
	/**
	 * Ring buffers of ten samples of forward speed and chassis velocity; updateCamera sums all ten
	 * to smooth the chase camera.
	 */
	public int[] speedHistory;
	public FixedVec3[] positionHistory;
	public Vehicle car;
	public Chassis marker;
	public MeshNode[] carNodes;
	/**
	 * World transform of each slot's segment mesh, rebuilt by placeRacer whenever a slot is
	 * filled.
	 */
	public static Matrix[] trackMatrices; // absolute transform
	/**
	 * Count of segments entries loaded into the window so far. linkRacers leaves it at 3 and
	 * shiftRacers moves it by one per loaded entry, so away from the ends the slots hold
	 * segments[carCount - 3] to segments[carCount - 1].
	 */
	public int carCount;
	public static Vector[][] trackSurfaces;	// physics mesh [nodes][vertices, faces]
	public BoundingBox[] carBounds;	// absolute bounding box
	public Vector[] racerNodes;		// visual meshes
	/**
	 * racerData[i] holds the track-element entries matching racerNodes[i] one for one, in the same
	 * order.
	 */
	public Vector[] racerData;
	private Vector trackElements;
	public Vector loadedNames;
	public Vector loadedNodes;
	/**
	 * Indexed by segment position in segments, then by element position in that segment's element
	 * list; both are built once in loadRaceModels, with the bounds already moved to world
	 * position.
	 */
	public BoundingBox[][] elementBounds;
	public Matrix[][] elementTransforms;
	public Checkpoint[] racerInfo;			// source data
	/**
	 * Columns 0 and 1 are cell coordinates (entry position divided by 128) and column 2 is the
	 * entry height in 16.16 fixed point.
	 */
	public int[][] racerPositions;	// [x, y, height]
	public Checkpoint[] finishInfo;
	/**
	 * 99 means nothing pending; shiftRacers sets 6 when slot 1 holds a Finish event, and render
	 * then counts down to the results screen.
	 */
	public int raceState = 99;
	/**
	 * Ordered track entries, one per segment tile, taken from the Bundle in setRaceData; its
	 * angles are rewritten in place there.
	 */
	public static Vector segments;
	/**
	 * One event list per segment; its first entry becomes that slot's finishInfo, and an entry
	 * named Finish in slot 1 ends the race.
	 */
	private Vector finishLists;
	/**
	 * meshNames, meshNodes, meshBounds, meshVertices and meshFaces are parallel: index j in each
	 * describes the j-th distinct segment name.
	 */
	public Vector meshNames;
	public Vector meshNodes;
	public Vector meshBounds;
	public Vector meshVertices;
	public Vector meshFaces;
	public Image tachometerImage;
	public Image needleImage;
	/**
	 * Physics world stepped in update; the car chassis and the marker are registered through
	 * World2.addBody.
	 */
	public World2 world;
	// game data
	public static int raceTimeMs;
	/**
	 * Display name per competitor index; index 0 is the player, whose time goes in column 0 of
	 * each lapTimes row.
	 */
	private static final String[] playerNames = {"PLAYER","R.POLSON","J.ROBERTS","Z.ZHAN","S.LAMB","D.MACKAN","P.SCOTT","J.GARC\ufffd?A"};
	/**
	 * Permutation of competitor indices 0 to 7. recordRaceTime sorts it by lap time and
	 * getScoreRanking by score, both in place, so the order it holds depends on which ran last.
	 */
	private static int[] rankOrder;
	public static int[] scores;
	/**
	 * One row per track with eight times in milliseconds; column 0 is the player's and is filled
	 * by recordRaceTime, the rest are fixed opponent times. Example: 87200 formats as 01:27:02.
	 */
	private static int[][] lapTimes;
	/**
	 * Points awarded for placing first to eighth, added to scores in recordRaceTime.
	 */
	private static int[] pointsTable;
	static {initTables();}
	/**
	 * Restores default rank order, zero scores and default lap times; runs at class load and
	 * whenever loadScores fails.
	 */
	public static void initTables() {
	rankOrder  = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
	scores	   = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
	lapTimes  = new int[][]{{0, 87200, 87900, 88400, 89900, 90040, 91500, 92010},
							{0, 110160, 111430, 112090, 112400, 113130, 114550, 117040},
							{0, 124120, 124350, 125470, 125770, 126030, 129010, 132030},
							{0, 110000, 111260, 111350, 112630, 112010, 113360, 113530},
							{0, 105105, 106200, 109033, 112023, 118505, 122106, 132022},
							{0, 107000, 117130, 124240, 127340, 133580, 147800, 157940}};
	pointsTable = new int[]{10, 8, 6, 5, 4, 3, 2, 1};
	}
	/**
	 * Index in segments of the tile under the car (slot carSlot); Vehicle reads its surface kind.
	 */
public static int segmentIndex = 0;
	/**
	 * Next write position in the two camera history rings, wrapping at ten.
	 */
	private int sampleIndex = 0;
	/**
	 * Camera mode 0 to 2, cycled by key 16; selects both the projection in setCameraProjection and
	 * the eye placement in updateCameraHistory.
	 */
	private int viewMode = 1;
	/**
	 * Set by render once raceState is 6; it stops the clock, blocks forward window shifts and
	 * switches updateCamera to its drifting finish view.
	 */
	public static boolean finished;
	private boolean needsReset = false;
	/**
	 * Set by shiftRacers when it reaches an end of segments without loading an entry; it blocks
	 * further forward shifts and changes how drawVisibleRacers maps slots to segment indices.
	 */
	private boolean isLastRacer = false;
	private static final String[] carFiles = {
		"car01.car",
		"car02.car",
		"car03.car",
		"car04.car",
	};
	/**
	 * Min and max corners of each car's box, indexed like carFiles and passed to the Vehicle
	 * constructor.
	 */
	private static final FixedVec3[][] carExtents = {
		{new FixedVec3(-63973, -41039, -153295), new FixedVec3(63973, 41039, 153295)},
		{new FixedVec3(-68910, -42599, -159120), new FixedVec3(68910, 42599, 159120)},
		{new FixedVec3(-56760, -39832, -126467), new FixedVec3(56760, 39832, 126467)},
		{new FixedVec3(-62100, -39518, -143394), new FixedVec3(62100, 39518, 143394)}};
	/**
	 * Shared scratch objects: many methods overwrite them, so no value left in them survives a
	 * call into another method that uses them.
	 */
	private static final Matrix tempTransform = new Matrix();
	private static final FixedVec3 tempVector = new FixedVec3();
	private static final FixedVec3 tempDirection = new FixedVec3();
	private static final int[] tempMatrixBuffer = new int[16];
	/**
	 * True while key 16 is held; handleInput clears it and cycles the view only once the key is
	 * released.
	 */
	public boolean pendingReset = false;
	/**
	 * GameCanvas.gameTime value until which render blinks the warning text.
	 */
	public long penaltyDeadline = 0L;
	/**
	 * Clock parts filled by updateClock each frame and read by formatClock.
	 */
	private int minutes = 0;
	private int seconds = 0;
	private int hundredths = 0;

/**
 * Sets up a 240 by 320 camera and renderer and creates the car and world, then allocates the
 * three-slot arrays; no track data exists until setRaceData runs.
 */
public GameState() {
	speedHistory = new int[10];
	positionHistory = new FixedVec3[10];
	for (int i = 0; i < positionHistory.length; i++)
		positionHistory[i] = new FixedVec3();
	renderCamera = new CameraRig(240, 320);
	// Applies the projection for the starting viewMode of 1 before the first lookAt.
	setCameraProjection();
	renderCamera.lookAt(offsetVector, lookVector, upVector);
	scene = new Renderer(240, 320);
	initCarAndWorld();
	// All slot arrays have three entries. trackMatrices and trackSurfaces are static and replaced by
	// each new instance.
	carNodes = new MeshNode[3];
	trackMatrices = new Matrix[3];
	for (int i = 0; i < trackMatrices.length; i++)
		trackMatrices[i] = new Matrix();
	carBounds = new BoundingBox[3];
	for (int i = 0; i < carBounds.length; i++)
		carBounds[i] = new BoundingBox();
	trackSurfaces = new Vector[3][2];
	racerInfo = new Checkpoint[3];
	racerPositions = new int[3][3];
	carCount = 0;
	racerNodes = new Vector[3];
	racerData = new Vector[3];
	finishInfo = new Checkpoint[3];
	ResourceStore.getInstance().getImage("Finish.png");
	// Race clock and finish flag are static, so each new race starts them over here.
	raceTimeMs = 0;
	finished = false;
}

// --- car + physics world setup ---

private void initCarAndWorld() {
	// GameCanvas.carIndex indexes both carFiles and carExtents, so it must be 0 to 3.
	car = new Vehicle(carFiles[GameCanvas.carIndex], carExtents[GameCanvas.carIndex]);
	world = new World2();
	World2.addBody(car.chassis);
}

/**
 * Builds a fresh matrix placing an entry at height y in world space and turning it by the entry's
 * angle, which setRaceData has already shifted into fixed point. loadRaceModels uses it for every
 * track element with y of 0.
 */
private static Matrix createRacerTransform(Checkpoint racer, int y) {
	// Entry coordinates use 128 units per cell. The long product avoids int overflow, and the
	// subtraction shifts by half a cell. Example: racer.posX = 256 gives 256 * 6553600 / 128 -
	// 3276800 = 9830400.
	int x = (int) (racer.posX * 6553600L / 128L) - 3276800;
	int z = (int) (racer.posZ * 6553600L / 128L) - 3276800;
	Matrix r;
	r = new Matrix();
	tempVector.set(x, y, z);
	r.translateVec(tempVector);
	r.rotateY(-racer.angle);
	return r;
}

/**
 * Returns a new local-space box for a track-element name, matched case-insensitively; several
 * boxes have zero Z extent, and unknown names get a default BoundingBox. The caller translates the
 * result, which is safe because each call builds its own box.
 */
private static BoundingBox boundsForName(String name) {
	if (name.equalsIgnoreCase("animal1"))
		return new BoundingBox(-95630, -76805, 0, 95630, 76805, 0);
	else if (name.equalsIgnoreCase("animal2"))
		return new BoundingBox(-47214, -83281, 0, 47214, 83281, 0);
	else if (name.equalsIgnoreCase("arbol"))
		return new BoundingBox(-175265, -160085, 0, 175265, 160085, 0);
	else if (name.equalsIgnoreCase("casa1"))
		return new BoundingBox(-286177, -328799, -386644, 286177, 328799, 386644);
	else if (name.equalsIgnoreCase("casa2"))
		return new BoundingBox(-661351, -807612, -445140, 661351, 807612, 445140);
	else if (name.equalsIgnoreCase("crowd1"))
		return new BoundingBox(-25141, -62607, 0, 25141, 62607, 0);
	else if (name.equalsIgnoreCase("Crowd2"))
		return new BoundingBox(-25050, -61181, 0, 25050, 61181, 0);
	else if (name.equalsIgnoreCase("crowd3"))
		return new BoundingBox(-25060, -48963, 0, 25060, 48963, 0);
	else if (name.equalsIgnoreCase("crowd4"))
		return new BoundingBox(-17334, -53694, 0, 17334, 53694, 0);
	else if (name.equalsIgnoreCase("crowd5"))
		return new BoundingBox(-25049, -42417, 0, 25049, 42417, 0);
	else if (name.equalsIgnoreCase("crowd6"))
		return new BoundingBox(-25210, -56170, 0, 25210, 56170, 0);
	else if (name.equalsIgnoreCase("furgon"))
		return new BoundingBox(-71579, -65409, -156735, 71579, 65409, 156735);
	else if (name.equalsIgnoreCase("granja"))
		return new BoundingBox(-655331, -176835, -1321066, 655331, 176835, 1321066);
	else if (name.equalsIgnoreCase("metafinish"))
		return new BoundingBox(-409374, -157947, -309448, 409374, 157947, 309448);
	else if (name.equalsIgnoreCase("metastart"))
		return new BoundingBox(-211926, -126668, -309364, 211926, 126668, 309364);
	else if (name.equalsIgnoreCase("montana1"))
		return new BoundingBox(-1326673, -689869, -2246499, 1326673, 689869, 2246499);
	else if (name.equalsIgnoreCase("montana2"))
		return new BoundingBox(-1333030, -380865, -2198635, 1333030, 380865, 2198635);
	else if (name.equalsIgnoreCase("montana3"))
		return new BoundingBox(-1208736, -683198, -2224775, 1208736, 683198, 2224775);
	else if (name.equalsIgnoreCase("Paja"))
		return new BoundingBox(-131072, -113527, -131072, 131072, 113527, 131072);
	else if (name.equalsIgnoreCase("piedrasgrandes"))
		return new BoundingBox(-55417, -35265, -63981, 55417, 35265, 63981);
	else if (name.equalsIgnoreCase("pino"))
		return new BoundingBox(-159288, -284923, 0, 159288, 284923, 0);
	else if (name.equalsIgnoreCase("prado"))
		return new BoundingBox(-640344, -50553, -1070049, 640344, 50553, 1070049);
	else if (name.equalsIgnoreCase("puente"))
		return new BoundingBox(-1238538, -282815, -185293, 1238538, 282815, 185293);
	else if (name.equalsIgnoreCase("vegetacion"))
		return new BoundingBox(-435313, -63190, -445845, 435313, 63190, 445845);
	else if (name.equalsIgnoreCase("vegetacion2"))
		return new BoundingBox(-52642, -32745, -36891, 52642, 32745, 36891);
	else
		return new BoundingBox();
}

/**
 * Rebuilds a slot's transform from its cell coordinates: the cell index times 6553600 gives the X
 * and Z translation, Y stays 0, then the entry angle is applied. Example: cell (2, 3) gives a
 * translation of (13107200, 0, 19660800).
 */
private void placeRacer(int step) {
	tempTransform.setIdentity();
	tempTransform.setTranslation(racerPositions[step][0] * 6553600, 0, racerPositions[step][1]
							* 6553600);
	tempTransform.rotateY(-racerInfo[step].angle);
	trackMatrices[step].set(tempTransform);
}

/**
 * Fills the three slots from segments[0..2], their track elements and their first finish entries,
 * leaving carCount at 3. Every racer name was added to meshNames in loadRaceModels, so the search
 * always finds a mesh.
 */
private void linkRacers() {
	MeshNode node = null;
	for (int i = 0; i < 3; i++) {
		Checkpoint racer;
		racer = (Checkpoint) segments.elementAt(i);
		String name = racer.name;
		// Case-insensitive lookup of the segment's mesh, collision lists and local box by name.
		for (int j = 0; j < meshNames.size(); j++) {
			String key = (String) meshNames.elementAt(j);
			if (key.equalsIgnoreCase(name)) {
				node = (MeshNode) meshNodes.elementAt(j);
				trackSurfaces[i][0] = (Vector) meshVertices.elementAt(j);
				trackSurfaces[i][1] = (Vector) meshFaces.elementAt(j);
				BoundingBox bounds = (BoundingBox) meshBounds.elementAt(j);
				carBounds[i].set(bounds.min, bounds.max);
				break;
			}
		}
		racerInfo[i] = racer;
		carNodes[i] = node;
		// Division by 128 turns entry units into a cell index and the height becomes 16.16 fixed
		// point. Example: posX 256 gives cell 2, height 0.5 gives 32768.
		racerPositions[i][0] = racer.posX / 128;
		racerPositions[i][1] = racer.posZ / 128;
		racerPositions[i][2] = (int) (racer.height * 65536.0);
		placeRacer(i);
		// The mesh box is stored in local space, so it is moved by the translation read back from
		// the slot's fixed-point transform before frustum tests use it.
		trackMatrices[i].toFixed(tempMatrixBuffer);
		Matrix.extractTranslation(tempMatrixBuffer, tempVector);
		carBounds[i].translate(tempVector);
		carCount++;
	}
	// Collects the element meshes for segments 0 to 2. Meshes are shared by name across segments,
	// so switching perspective correction off for slot 2 affects every place that mesh appears;
	// shiftRacers switches it back on for the slot it drops.
	for (int i = 0; i < 3; i++) {
		Vector nodes = new Vector();
		Vector data2 = new Vector();
		Checkpoint entry;
		Vector elements;
		elements = (Vector) trackElements.elementAt(i);
		for (int j = 0; j < elements.size(); j++) {
			entry = (Checkpoint) elements.elementAt(j);
			String name = entry.name;
			for (int k = 0; k < loadedNames.size(); k++) {
				String key = (String) loadedNames.elementAt(k);
				if (key.equalsIgnoreCase(name)) {
					node = (MeshNode) loadedNodes.elementAt(k);
					if (i == 2) {
						node.mesh.mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
					}
					nodes.addElement(node);
					data2.addElement(entry);
				}
			}
		}
		racerNodes[i] = nodes;
		racerData[i] = data2;
	}
	// A segment with no events leaves its slot's finishInfo null, which shiftRacers' Finish test
	// skips.
	for (int i = 0; i < 3; i++) {
		Vector track;
		track = (Vector) finishLists.elementAt(i);
		if (!track.isEmpty())
			finishInfo[i] = (Checkpoint) track.elementAt(0);
		else
			finishInfo[i] = null;
	}
}

/**
 * Slides the three-slot window of racer entries one step. Direction 1 moves slots 1 and 2 down to
 * 0 and 1 and loads segments[carCount] into slot 2. Direction -1 moves slots 0 and 1 up and loads
 * segments[carCount - 4] into slot 0. Away from the ends the slots hold segments[carCount - 3] to
 * segments[carCount - 1].
 */
private void shiftRacers(int direction) {
	MeshNode node = null;
	int activeIdx;
	int idx;
	int catIdx;
	// idx is the slot being refilled and activeIdx where the copy starts. Example with carCount 5:
	// direction 1 loads segments[5] into slot 2 and makes carCount 6; direction -1 loads
	// segments[1] into slot 0 and makes carCount 4, so the window becomes segments 1 to 3.
	if (direction < 0) {
		activeIdx = 2;
		idx = 0;
		catIdx = carCount - 4;
	} else {
		activeIdx = 0;
		idx = 2;
		catIdx = carCount;
	}
	// The element meshes of the slot being dropped get perspective correction back on before the
	// slot is overwritten.
	Vector oldEntries = racerNodes[idx];
	for (int i = 0; i < oldEntries.size(); i++) {
		((MeshNode) oldEntries.elementAt(i)).mesh.mesh.getAppearance(0).getPolygonMode()
				.setPerspectiveCorrectionEnable(true);
	}
	// Forward, the loop copies slot 1 into 0 and 2 into 1; backward, it copies 1 into 2 and 0 into
	// 1, so no slot is read after being overwritten.
	for (int i = activeIdx; i != idx; i += direction) {
		racerInfo[i] = racerInfo[i + direction];
		carNodes[i] = carNodes[i + direction];
		trackSurfaces[i][0] = trackSurfaces[i + direction][0];
		trackSurfaces[i][1] = trackSurfaces[i + direction][1];
		BoundingBox bb = carBounds[i + direction];
		carBounds[i].set(bb.min, bb.max);
		racerPositions[i][0] = racerPositions[i + direction][0];
		racerPositions[i][1] = racerPositions[i + direction][1];
		racerPositions[i][2] = racerPositions[i + direction][2];
		racerNodes[i] = racerNodes[i + direction];
		racerData[i] = racerData[i + direction];
		finishInfo[i] = finishInfo[i + direction];
		trackMatrices[i].set(trackMatrices[i + direction]);
	}
	isLastRacer = false;
	// At either end no entry is loaded. The freed slot is emptied, carCount stays put, and
	// isLastRacer tells drawVisibleRacers to index from segments.size() - 2 instead.
	if (direction > 0 && segments.size() > carCount || direction < 0 && carCount > 3) {
		Checkpoint r;
		r = (Checkpoint) segments.elementAt(catIdx);
		String key = r.name;
		for (int k = 0; k < meshNames.size(); k++) {
			String compare = (String) meshNames.elementAt(k);
			if (compare.equalsIgnoreCase(key)) {
				node = (MeshNode) meshNodes.elementAt(k);
				trackSurfaces[idx][0] = (Vector) meshVertices.elementAt(k);
				trackSurfaces[idx][1] = (Vector) meshFaces.elementAt(k);
				BoundingBox b = (BoundingBox) meshBounds.elementAt(k);
				carBounds[idx].set(b.min, b.max);
				break;
			}
		}
		racerInfo[idx] = r;
		carNodes[idx] = node;
		racerPositions[idx][0] = r.posX / 128;
		racerPositions[idx][1] = r.posZ / 128;
		racerPositions[idx][2] = (int) (r.height * 65536.0);
		placeRacer(idx);
		trackMatrices[idx].toFixed(tempMatrixBuffer);
		Matrix.extractTranslation(tempMatrixBuffer, tempVector);
		carBounds[idx].translate(tempVector);
		Vector newNodes = new Vector();
		Vector newData = new Vector();
		Vector newTrack;
		newTrack = (Vector) trackElements.elementAt(catIdx);
		for (int j = 0; j < newTrack.size(); j++) {
			r = (Checkpoint) newTrack.elementAt(j);
			String entryKey = r.name;
			for (int m = 0; m < loadedNames.size(); m++) {
				String foundKey = (String) loadedNames.elementAt(m);
				if (foundKey.equalsIgnoreCase(entryKey)) {
					node = (MeshNode) loadedNodes.elementAt(m);
					node.mesh.mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(false);
					newNodes.addElement(node);
					newData.addElement(r);
					break;
				}
			}
		}
		racerNodes[idx] = newNodes;
		racerData[idx] = newData;
		Vector newFinish = (Vector) finishLists.elementAt(catIdx);
		finishInfo[idx] = r;
		if (!newFinish.isEmpty())
			finishInfo[idx] = (Checkpoint) newFinish.elementAt(0);
		else
			finishInfo[idx] = null;
		// carCount only moves when an entry was actually loaded, keeping the carCount - 3 mapping
		// used by drawVisibleRacers valid.
		carCount += direction;
	} else {
		racerNodes[idx] = new Vector();
		racerData[idx] = new Vector();
		finishInfo[idx] = null;
		isLastRacer = true;
	}
	// A Finish event reaching the middle slot starts the finish sequence; gameTime is zeroed so
	// render's 4000 ms wait starts from now.
	Checkpoint rank;
	rank = finishInfo[1];
	if (rank != null) {
		String rankName = rank.name;
		if (rankName.equalsIgnoreCase("Finish")) {
			raceState = 6;
			GameCanvas.gameTime = 0;
		}
	}
}

// cleanup

public static void reset() {
	// Drops the static references; a new GameState reallocates trackMatrices and trackSurfaces.
	trackSurfaces = null;
	segments = null;
	trackMatrices = null;
	GameCanvas.collectGarbage();
}

/**
 * Angles in all three lists are shifted left by 16 into fixed point in place on the Bundle's
 * entries, so each Bundle must pass through here only once. Example: angle 90 becomes 5898240. The
 * order matters: loadRaceModels fills meshNames that linkRacers searches, and aimCamera needs the
 * racerPositions that linkRacers sets.
 */
public final void setRaceData(Bundle racedata) {
	segments = racedata.segments;
	trackElements = racedata.elements;
	finishLists = racedata.events;
	for (int i = 0; i < segments.size(); i++) {
		Checkpoint e = (Checkpoint) segments.elementAt(i);
		e.angle <<= 16;
	}
	for (int i = 0; i < trackElements.size(); i++) {
		Vector v = (Vector) trackElements.elementAt(i);
		for (int j = 0; j < v.size(); j++) {
			Checkpoint e = (Checkpoint) v.elementAt(j);
			e.angle <<= 16;
		}
	}
	for (int i = 0; i < finishLists.size(); i++) {
		Vector v = (Vector) finishLists.elementAt(i);
		for (int j = 0; j < v.size(); j++) {
			Checkpoint e = (Checkpoint) v.elementAt(j);
			e.angle <<= 16;
		}
	}
	Checkpoint player = (Checkpoint) segments.elementAt(0);
	car.placeAt(player);
	loadRaceModels();
	linkRacers();
	aimCamera();
}

/**
 * Puts the marker one cell (0x640000) beyond the start entry, on the side away from slot 1, at the
 * Y taken from racerPositions[0][2]. It is then added to the world beside the car.
 */
private void aimCamera() {
	// If slots 0 and 1 share a cell, none of the branches runs and tempDirection keeps whatever it
	// last held. Example: slot 0 at cell (2, 3) and slot 1 at (3, 3) give an X offset of
	// -0x640000, so the marker sits at X 6553600.
	FixedVec3 vec = new FixedVec3(0x350000, 0x350000, 0x350000);
	tempVector.set(racerPositions[0][0] * 6553600, racerPositions[0][2],
					racerPositions[0][1] * 6553600);
	FixedVec3 vector;
	if (racerPositions[1][0] > racerPositions[0][0]) {
		vector = tempDirection;
		vector.set(-0x640000, 0, 0);
	} else if (racerPositions[1][0] < racerPositions[0][0]) {
		vector = tempDirection;
		vector.set(0x640000, 0, 0);
	} else if (racerPositions[1][1] > racerPositions[0][1]) {
		vector = tempDirection;
		vector.set(0, 0, -0x640000);
	} else if (racerPositions[1][1] < racerPositions[0][1]) {
		vector = tempDirection;
		vector.set(0, 0, 0x640000);
	}
	tempVector.add(tempDirection);
	// A new marker body is created and registered on each call; checkLap switches its state
	// between 0 and 1.
	marker = new Chassis(new Quaternion(), 0, vec, new FixedVec3());
	tempTransform.setIdentity();
	tempTransform.translateVec(tempVector);
	marker.transform(tempTransform);
	World2.addBody(marker);
}

/**
 * Builds the skybox mesh with the given sky texture and installs it in the renderer through
 * setNode.
 */
private void addSkybox(Image skyTex) {
	TextureHolder app = new TextureHolder(skyTex);
	MeshModel mesh = new MeshModel(ResourceStore.getInstance().getBytes(MeshNode.toMeshPath("skybox")));
	TextureHolder[] apps;
	apps = new TextureHolder[]{app};
	MeshNode node;
	node = new MeshNode(mesh, apps, false);
	scene.setNode(node);
}

/**
 * The first segment's kind picks the environment: 70 and 65 select two folders and sky images, any
 * other value the snow set. A first pass loads one mesh, collision lists and box per distinct
 * segment name; a second pass loads each distinct element name once and builds per-segment
 * transforms and bounds.
 */
private void loadRaceModels() {
	meshVertices = new Vector();
	meshFaces = new Vector();
	Vector elems = segments;
	meshNames = new Vector();
	meshNodes = new Vector();
	meshBounds = new Vector();
	Checkpoint r = (Checkpoint) elems.elementAt(0);
	String folder;
	String terrainFolder;
	Image texImage;
	Renderer scene;
	Image skyTex;
	int env;
	tachometerImage = ResourceStore.getInstance().getImage("Tacometro.png");
	needleImage = ResourceStore.getInstance().getImage("BaseAguja.png");
	if (r.kind == 70) {
		folder = "ForestEnviroment";
		terrainFolder = "ForestEnviromentElements";
		skyTex = ResourceStore.getInstance().getImage("ForestSky.png");
		scene = this.scene;
		env = 5127473;
	} else if (r.kind == 65) {
		folder = "AsphaltEnviroment";
		terrainFolder = "AsphaltEnviromentElements";
		skyTex = ResourceStore.getInstance().getImage("AsphaltSky.png");
		scene = this.scene;
		env = 6388261;
	} else {
		folder = "SnowEnviroment";
		terrainFolder = "SnowEnviromentElements";
		skyTex = ResourceStore.getInstance().getImage("SnowSky.png");
		scene = this.scene;
		env = 14343655;
	}
	scene.setBackgroundColor(env);
	addSkybox(skyTex);
	texImage = ResourceStore.getInstance().getImage(MeshNode.toImagePath(folder));
	TextureHolder[] racerAppearances;
	TextureHolder racerApp = new TextureHolder(texImage);
	racerAppearances = new TextureHolder[]{racerApp};
	int numRacers = segments.size();
	for (int i = 0; i < numRacers; i++) {
		r = (Checkpoint) elems.elementAt(i);
		String name = r.name;
		boolean exists = false;
		for (int j = 0; j < meshNames.size(); j++) {
			String entry = (String) meshNames.elementAt(j);
			if (entry.equalsIgnoreCase(name))
				exists = true;
		}
		if (!exists) {
			meshNames.addElement(name);
			MeshModel mesh = new MeshModel(ResourceStore.getInstance().getBytes(MeshNode.toMeshPath(r.name.toLowerCase())));
			MeshNode node = new MeshNode(mesh, racerAppearances, true);
			meshNodes.addElement(node);
			Vector verts = new Vector();
			Vector faces = new Vector();
			ObjLoader.loadObj(name.toLowerCase() + ".obj", verts, faces);
			meshVertices.addElement(verts);
			meshFaces.addElement(faces);
			// Every segment mesh gets the same local box; the window slots copy it into carBounds
			// before translating, so this stored box stays in local space.
			BoundingBox bb = new BoundingBox(-3283508, -4128768, -3283508, 3283508, 4128768, 3283508);
			meshBounds.addElement(bb);
		}
	}
	loadedNames = new Vector();
	loadedNodes = new Vector();
	// Both arrays are sized by the number of segments but filled from trackElements, so the Bundle
	// needs at least one element list per segment.
	elementTransforms = new Matrix[numRacers][];
	elementBounds = new BoundingBox[numRacers][];
	TextureHolder[] defApps;
	TextureHolder defApp;
	Image defImage;
	defImage = ResourceStore.getInstance().getImage(MeshNode.toImagePath("ElementosComunes"));
	Image envImage;
	TextureHolder[] envApps;
	envImage = ResourceStore.getInstance().getImage(MeshNode.toImagePath(terrainFolder));
	defApp = new TextureHolder(defImage);
	defApps = new TextureHolder[]{defApp};
	TextureHolder envApp = new TextureHolder(envImage);
	envApps = new TextureHolder[]{envApp};
	for (int i = 0; i < numRacers; i++) {
		Vector racerList = (Vector) trackElements.elementAt(i);
		int racerCount = racerList.size();
		Matrix[] transforms = new Matrix[racerCount];
		BoundingBox[] bounds = new BoundingBox[racerCount];
		for (int j = 0; j < racerCount; j++) {
			r = (Checkpoint) racerList.elementAt(j);
			String name = r.name;
			MeshNode node = null;
			boolean loaded = false;
			int index = 0;
			for (index = 0; index < loadedNames.size(); index++) {
				String existing = (String) loadedNames.elementAt(index);
				if (existing.equalsIgnoreCase(name)) {
					loaded = true;
					break;
				}
			}
			if (loaded) {
				node = (MeshNode) loadedNodes.elementAt(index);
			} else {
				loadedNames.addElement(name);
				TextureHolder[] nodeApps;
				// Elements default to the environment-elements texture unless the name tests below
				// pick another set.
				nodeApps = envApps;
				String lower = name.toLowerCase();
				// terrain pieces share the environment texture, start/finish gates the common one
				if (lower.equalsIgnoreCase("montana1") || lower.equalsIgnoreCase("montana2")
					|| lower.equalsIgnoreCase("montana3") || lower.equalsIgnoreCase("puente")) {
					nodeApps = racerAppearances;
				} else if (lower.equalsIgnoreCase("metastart") || lower.equalsIgnoreCase("metafinish")) {
					nodeApps = defApps;
				}
				MeshModel mesh = new MeshModel(ResourceStore.getInstance().getBytes(MeshNode.toMeshPath(r.name.toLowerCase())));
				node = new MeshNode(mesh, nodeApps, true);
				loadedNodes.addElement(node);
			}
			// Each element occurrence gets its own transform and world box, even when its mesh
			// node is shared with other occurrences.
			Matrix objXform = createRacerTransform(r, 0);
			transforms[j] = objXform;
			BoundingBox b = boundsForName(r.name);
			objXform.toFixed(tempMatrixBuffer);
			Matrix.extractTranslation(tempMatrixBuffer, tempVector);
			b.translate(tempVector);
			bounds[j] = b;
		}
		elementTransforms[i] = transforms;
		elementBounds[i] = bounds;
	}
}

// --- per-frame logic ---

private void handleInput() {
	// Countdown values above 3 mean the race is running; the same test gates car.update and gravity
	// in update.
	if (GameCanvas.countdownStep > 3)
		car.setFullThrottle();
	// Scans single bits from 1 up to 2048, but only bits 2, 4, 8 and 16 trigger an action.
	int link = 1;
	while (link <= 2048) {
		if ((keyState & link) != 0) {
			switch (link) {
			case 2:
				car.decreaseSteerAngle();
				break;
			case 8:
				car.increaseSteerAngle();
				break;
			case 4:
				car.applyBrake();
				break;
			case 16:
				pendingReset = true;
				break;
			default:
				break;
			}
		}
		link <<= 1;
	}
	// Steering relaxes only when neither steering key is held.
	if ((keyState & 2 | keyState & 8) == 0)
		car.decaySteerAngle();
	// The view changes on release of key 16, so holding it cycles only once. Example: viewMode 2
	// wraps to 0.
	if ((keyState & 0x10) == 0 && pendingReset) {
		pendingReset = false;
		viewMode = (viewMode + 1) % 3;
		setCameraProjection();
	}
}

private void checkLap() {
	carSlot = 1;
	marker.state = 0;
	// Adding half a cell before dividing matches the half-cell offset in createRacerTransform.
	// Example: position 9830400 gives (9830400 + 3276800) / 6553600 = 2.
	int cellX = (car.chassis.position.x + 3276800) / 6553600;
	int cellZ = (car.chassis.position.z + 3276800) / 6553600;
	// Entering slot 2's cell slides the window forward and clears any penalty; this is skipped
	// after the finish or once the last entry is loaded.
	if (cellX == racerPositions[2][0] && cellZ == racerPositions[2][1] && !finished && !isLastRacer) {
		penaltyDeadline = 0L;
		shiftRacers(1);
		return;
	}
	// Reaching slot 0's cell steps the window back. If car.currentGear then differs from car.maxGear,
	// a 3000 ms penalty deadline starts and render blinks the warning. At the first entry only the
	// marker view is enabled.
	if (cellX == racerPositions[0][0] && cellZ == racerPositions[0][1]) {
		if (carCount > 3) {
			shiftRacers(-1);
			if (car.currentGear != car.maxGear) {
				penaltyDeadline = GameCanvas.gameTime + 3000L;
				return;
			}
		} else {
			carSlot = 0;
			marker.state = 1;
		}
	}
}

// --- rendering ---

public final void render(Graphics g) {
	// The camera is reassigned every frame so that lookAt and projection changes take effect.
	scene.cam = renderCamera;
	// scene.render binds the target, clears it and draws the sky; the car and the visible segments
	// are then drawn straight into it, and release ends the frame.
	if (needsReset) {
		scene.release();
		needsReset = false;
	}
	scene.render(g);
	// Outside phase 0 or before the countdown ends the car uses its animated render.
	if (GameCanvas.phase != 0 || GameCanvas.countdownStep <= 3)
		car.renderAnimated(scene);
	else
		car.render(scene);
	drawVisibleRacers();
	scene.release();
	// Anchor 20 is TOP|LEFT, so the tachometer image sits flush with the bottom-right corner of
	// the 240 by 320 screen.
	g.drawImage(tachometerImage, 240 - tachometerImage.getWidth(), 320
								- tachometerImage.getHeight(), 20);
	// Needle angle is rpm times 0.01125 degrees, drawn as two triangles from the pivot at (240,
	// 320). Example: rpm 8000 gives 90 degrees, so nX is 0, nY is 50 and the tip is at (240, 270).
	float nA = (float) Math.toRadians(0.01125F * car.rpm);
	int nX = (int) ((double)Math.cos(nA) * 50D);
	int nY = (int) ((double)Math.sin(nA) * 50D);
	g.setColor(0xCC0000);
	g.fillTriangle(240, 315, 240, 320, 240 - nX, 320 - nY);
	g.setColor(0x880000);
	g.fillTriangle(240, 320, 235, 320, 240 - nX, 320 - nY);
	// Speed shown is the whole-unit part of the absolute forward speed.
	GameCanvas.fontNum.drawString(g, "" + (int) (Math.abs(Math.abs(car.forwardSpeed)) / 65536F), 172, 315,
								24);
	// maxGear is displayed as R; other gears show one-based.
	if (car.currentGear == car.maxGear) {
		GameCanvas.fontDefault.drawString(g, "R", 168, 287, 20);
	} else {
		int truerank = car.currentGear + 1;
		GameCanvas.fontDefault.drawString(g, "" + truerank, 168, 287, 20);
	}
	g.drawImage(needleImage, 240, 320, 40);
	// raceState 99 means nothing is pending. State 6 holds the finished view for 4000 ms of
	// GameCanvas.gameTime, then selects screen 2 and records the time once before returning to 99.
	if (raceState != 99) {
		if (raceState == 6) {
			finished = true;
			if (GameCanvas.gameTime > 4000L) {
				if (raceState == 6) {
					GameCanvas.subState = 2;
					recordRaceTime();
				}
				raceState = 99;
				GameCanvas.gameTime = 0;
			}
		}
	}
	GameCanvas.fontMain.drawString(g, formatClock(), 0, 5, 20);
	// Mode 0 takes the track from unlockCount, any other mode from circuitIndex; the time shown is
	// column 1 of that track's row.
	int trackIndex;
	switch (GameCanvas.mode) {
	case 0:
		trackIndex = GameCanvas.unlockCount;
		break;
	case 1:
	default:
		trackIndex = GameCanvas.circuitIndex;
		break;
	}
	GameCanvas.fontMain.drawString(g, formatMillis(lapTimes[trackIndex][1]), 0, 15, 20);
	// The warning shows during odd half-seconds before the deadline. Example: gameTime 1700 gives
	// 3 and draws it; 2200 gives 4 and hides it.
	if (penaltyDeadline > GameCanvas.gameTime && GameCanvas.gameTime / 500L % 2L == 1L)
		GameCanvas.fontMain.drawString(g, GameCanvas.texts[91], 120, 60, 3);
	if (GameCanvas.phase == 0)
		drawSpeedBar(g);
}

/**
 * Draws five one-pixel-high outlines, each one row lower, one pixel further right and two pixels
 * narrower (widths 9, 7, 5, 3, 1), forming a small wedge.
 */
private static void drawSpeedBar(Graphics g) {
	g.setColor(0xFFFFFF);
	int y = 308;
	int width = 9;
	for (int i = 0; i < 5; i++) {
		g.drawRect(8 + i, y, width, 1);
		y++;
		width -= 2;
	}
}

/**
 * First pass draws each slot's segment mesh whose box passes cullBox, where -1 means culled, and
 * records visible slots as bits. Second pass draws elements only for those slots. Example:
 * carCount 5 maps slot i to segment 2 + i; after a forward shift at the end, slot i maps to
 * segments.size() - 2 + i, and slot 2, whose element list was emptied, draws no elements.
 */
private void drawVisibleRacers() {
	// render opponent nodes that passed frustum culling
	int visible = 0;
	for (int i = 2; i >= 0; i--) {
		BoundingBox b = carBounds[i];
		int flags = renderCamera.frustum.cullBox(b);
		if (flags != -1) {
			visible |= 1 << i;
			MeshNode node = carNodes[i];
			node.setTransform(trackMatrices[i]);
			scene.renderNode(node);
		}
	}
	for (int i = 2; i >= 0; i--) {
		if ((visible & 1 << i) == 0)
			continue;
		Vector racer = racerNodes[i];
		int entityIndex;
		if (isLastRacer)
			entityIndex = segments.size() - 2 + i;
		else
			entityIndex = carCount - 3 + i;
		for (int j = 0; j < racer.size(); j++) {
			// Skips indices past the per-segment arrays, which the end-of-track mapping can reach.
			if (elementBounds.length <= entityIndex || elementBounds[entityIndex].length <= j)
				continue;
			BoundingBox b = elementBounds[entityIndex][j];
			int flags = renderCamera.frustum.cullBox(b);
			if (flags != -1) {
				MeshNode node = (MeshNode) racer.elementAt(j);
				node.setTransform(elementTransforms[entityIndex][j]);
				scene.renderNode(node);
			}
		}
	}
}

/**
 * Each view mode has its own pair of clipping values for setPerspective; a viewMode outside 0 to 2
 * leaves both at 0.
 */
private void setCameraProjection() {
	int far = 0;
	int near = 0;
	switch (viewMode) {
	case 0:
		far = 0x440000;
		near = 0x550000;
		break;
	case 1:
		far = 0x5F0000;
		near = 0x550000;
		break;
	case 2:
		far = 0x4D0000;
		near = 0x4B0000;
		break;
	}
	renderCamera.setPerspective(1638, near, far);
}

/**
 * Speed is stored before the index advances and velocity after it, but updateCamera only uses the
 * sums over all ten samples. Modes 0 and 1 use the same chase distance and height; mode 2 puts the
 * eye on the car, one unit along its look direction and lifted along its up axis.
 */
private void updateCameraHistory() {
	speedHistory[sampleIndex] = car.forwardSpeed;
	sampleIndex = (sampleIndex + 1) % speedHistory.length;
	positionHistory[sampleIndex].set(car.chassis.velocity);
	int baseDirDist;
	int baseDirHeight;
	switch (viewMode) {
	case 0:
		baseDirDist = 0x40000;
		baseDirHeight = 0x13333;
		updateCamera(baseDirDist, baseDirHeight);
		break;
	case 1:
		baseDirDist = 0x40000;
		baseDirHeight = 0x13333;
		updateCamera(baseDirDist, baseDirHeight);
		break;
	case 2:
		upVector.set(car.chassis.getAxis(1));
		lookVector.set(car.chassis.getAxis(2));
		lookVector.scale(-65536);
		offsetVector.set(car.chassis.position);
		FixedVec3.scale(0x10000, lookVector, tempVector);
		offsetVector.add(tempVector);
		FixedVec3.scale(45875, upVector, tempVector);
		offsetVector.add(tempVector);
		break;
	default:
		break;
	}
	renderCamera.lookAt(offsetVector, lookVector, upVector);
}

/**
 * Averages the ten speeds and divides by 300 in fixed point to get speedNorm, clamped at 0.
 * Example: an average speed of 9830400 gives speedNorm 32768 (0.5), so histDist is 1.5 times
 * baseDirDist and the eye height grows in the same proportion. The summed velocities, scaled by
 * minus speedNorm over ten, are added to the car's axis 2 to give the eye direction.
 */
private void updateCamera(int baseDirDist, int baseDirHeight) {
	upVector.set(0, 65536, 0);
	int sum = 0;
	tempDirection.set(0, 0, 0);
	for (int i = 0; i < speedHistory.length; i++) {
		sum += speedHistory[i];
		tempDirection.add(positionHistory[i]);
	}
	long speedAvg = ((long) sum << 32) / (speedHistory.length << 16);
	int shiftedAvg = (int) (speedAvg >> 16);
	int speedNorm = (int) (((long) shiftedAvg << 32) / 19660800L >> 16);
	if (speedNorm < 0)
		speedNorm = 0;
	int xf = (int) (((long) -speedNorm << 32) / (speedHistory.length << 16) >> 16);
	tempDirection.scale(xf);
	tempDirection.add(car.chassis.getAxis(2));
	int histDist = baseDirDist + (int) ((long) baseDirDist * speedNorm >> 16);
	// After the finish the eye is not recomputed; it drifts by a fixed small step along the car's
	// axes every frame.
	if (finished) {
		FixedVec3.scale(-22937, car.chassis.getAxis(2), tempVector);
		offsetVector.add(tempVector);
		FixedVec3.scale(0x2CCC, car.chassis.getAxis(0), tempVector);
		offsetVector.add(tempVector);
		FixedVec3.scale(0xB33, upVector, tempVector);
	} else {
		int d1 = FixedVec3.dot(tempDirection, car.chassis.getAxis(2));
		// If the direction points against the car's axis 2 or has zero length, the previous eye
		// and look are kept.
		if (d1 < 0 || tempDirection.normalize() == 0)
			return;
		tempVector.set(0, baseDirHeight + (int) ((long) speedNorm * baseDirHeight >> 16), 0);
		FixedVec3.scale(histDist, tempDirection, offsetVector);
		offsetVector.add(car.chassis.position);
	}
	offsetVector.add(tempVector);
	FixedVec3.subtract(car.chassis.position, offsetVector, tempVector);
	// Rejects an eye that is too close horizontally or below the car; by then offsetVector has
	// already changed, so lookAt gets the new eye with the previous look direction.
	if (tempVector.horizontalLength() < baseDirDist || offsetVector.y < car.chassis.position.y)
		return;
	// The look point sits d2 behind the car along the eye direction, so at rest, where d2 is 0,
	// the camera looks straight at the car.
	int d2 = histDist - baseDirDist;
	FixedVec3.scale(-d2, tempDirection, lookVector);
	lookVector.add(car.chassis.position);
	FixedVec3.subtract(lookVector, offsetVector, lookVector);
	lookVector.normalize();
}

/**
 * All work happens in phase 0. Input runs before checkLap, and checkLap before segmentIndex is
 * read, because a window shift changes what racerInfo[carSlot] holds; physics then runs before the
 * camera follows the new position.
 */
public final void update() {
	switch (GameCanvas.phase) {
	case 0:
		// The clock advances 40 ms per frame only while countdownStep is exactly 4 and the race is
		// not finished.
		if (GameCanvas.countdownStep == 4 && !finished)
			raceTimeMs += 40;
		updateClock();
		handleInput();
		checkLap();
		// Position of the current slot's entry in segments, found by Vector.indexOf; it is -1 if
		// the entry is absent.
		segmentIndex = segments.indexOf(racerInfo[carSlot]);
		if (GameCanvas.countdownStep > 3) {
			world.update(true);
			car.update();
		} else {
			// Before the start the car is held in state 3 with gravity off.
			car.chassis.state = 3;
			world.update(false);
		}
		updateCameraHistory();
		break;
	default:
		break;
	}
}

/**
 * Example: 87200 ms gives 1 minute, 27 seconds and a last field of 2.
 */
private void updateClock() {
	seconds = raceTimeMs / 1000;
	minutes = seconds / 60;
	seconds -= minutes * 60;
	hundredths = (raceTimeMs - seconds * 1000 - minutes * 60 * 1000) / 100;
}

/**
 * Pads each field to two digits. Example: 1, 27, 2 gives 01:27:02.
 */
private String formatClock() {
	String sm = String.valueOf(minutes);
	String ss = String.valueOf(seconds);
	String sh = String.valueOf(hundredths);
	if (minutes < 10)
		sm = new StringBuffer("0").append(minutes).toString();
	if (seconds < 10)
		ss = new StringBuffer("0").append(seconds).toString();
	if (hundredths < 10)
		sh = new StringBuffer("0").append(hundredths).toString();
	return new StringBuffer().append(sm).append(":").append(ss).append(":").append(sh).toString();
}

/**
 * Same split as updateClock, with zero fields written as 00. Example: 87200 gives 01:27:02 and 0
 * gives 00:00:00.
 */
public static String formatMillis(int ms) {
	int seconds = ms / 1000;
	int minutes = seconds / 60;
	seconds -= minutes * 60;
	int hundredths = (ms - seconds * 1000 - minutes * 60 * 1000) / 100;
	String sm = String.valueOf(minutes);
	String ss = String.valueOf(seconds);
	String sh = String.valueOf(hundredths);
	String s = "";
	if (minutes != 0) {
		if (minutes < 10)
			s = new StringBuffer().append(s).append("0").toString();
		s = new StringBuffer().append(s).append(sm).toString();
	} else {
		s = new StringBuffer().append(s).append("00").toString();
	}
	s = new StringBuffer().append(s).append(":").toString();
	if (seconds != 0) {
		if (seconds < 10)
			s = new StringBuffer().append(s).append("0").toString();
		s = new StringBuffer().append(s).append(ss).toString();
	} else {
		s = new StringBuffer().append(s).append("00").toString();
	}
	s = new StringBuffer().append(s).append(":").toString();
	if (hundredths != 0) {
		if (hundredths < 10)
			s = new StringBuffer().append(s).append("0").toString();
		s = new StringBuffer().append(s).append(sh).toString();
	} else {
		s = new StringBuffer().append(s).append("00").toString();
	}
	return s;
}

/**
 * Writes the player's time into column 0, sorts rankOrder so that the times it points at ascend
 * (strict comparison keeps tied entries in their current order), then adds pointsTable[place] to
 * each competitor. Example on row 0: a player time of 88000 places third, after 87200 and 87900,
 * and earns 6 points.
 */
private static void recordRaceTime() {
	int trackIndex = GameCanvas.unlockCount;
	if (GameCanvas.mode == 1)
		trackIndex = GameCanvas.circuitIndex;
	lapTimes[trackIndex][0] = raceTimeMs;
	for (int i = 0; i < lapTimes[trackIndex].length; i++) {
		for (int j = i; j < lapTimes[trackIndex].length; j++) {
			if (lapTimes[trackIndex][rankOrder[j]] < lapTimes[trackIndex][rankOrder[i]]) {
				int tmp = rankOrder[j];
				rankOrder[j] = rankOrder[i];
				rankOrder[i] = tmp;
			}
		}
	}
	for (int i = 0; i < rankOrder.length; i++) {
		int idx = rankOrder[i];
		scores[idx] += pointsTable[i];
	}
}

/**
 * Lists competitors in rankOrder as it stands, so it gives lap-time order only after
 * recordRaceTime and before getScoreRanking reorders the array.
 */
public static String[] getTimeRanking() {
	int trackIndex = GameCanvas.unlockCount;
	if (GameCanvas.mode == 1)
		trackIndex = GameCanvas.circuitIndex;
	String[] list = new String[lapTimes[trackIndex].length];
	for (int i = 0; i < list.length; i++) {
		int idx = rankOrder[i];
		list[i] = new StringBuffer().append(i + 1).append("\u00BA ").append(playerNames[idx])
										.append("\n\t\b").append(formatMillis(lapTimes[trackIndex][idx]))
										.append("\n").toString();
	}
	return list;
}

/**
 * Re-sorts rankOrder in place by descending score and lists each competitor with their points.
 */
public static String[] getScoreRanking() {
	for (int i = 0; i < scores.length; i++) {
		for (int j = i; j < scores.length; j++) {
			if (scores[rankOrder[i]] < scores[rankOrder[j]]) {
				int tmp = rankOrder[j];
				rankOrder[j] = rankOrder[i];
				rankOrder[i] = tmp;
			}
		}
	}
	String[] list = new String[rankOrder.length];
	for (int i = 0; i < list.length; i++) {
		int idx = rankOrder[i];
		list[i] = new StringBuffer().append(i + 1).append("\u00BA ").append(playerNames[idx])
										.append("\n\t\b").append(" ").append(scores[idx])
										.append(" points").toString();
	}
	return list;
}

/**
 * Writes eight index/score pairs in current rank order; on the first IOException it stops without
 * writing further pairs.
 */
public static void saveScores(DataOutputStream out) {
	for (int i = 0; i < rankOrder.length; i++) {
		int index = rankOrder[i];
		try {
			out.writeInt(index);
			out.writeInt(scores[index]);
		} catch (IOException e) {
			return;
		}
	}
}

/**
 * Reads pairs written by saveScores and uses the stored index directly, so it must be 0 to 7. Any
 * failure, including an out-of-range index or early end, resets all tables, lap times included,
 * and is thrown on so that the caller drops the rest of the saved championship too.
 */
public static void loadScores(DataInputStream in) throws IOException {
	for (int i = 0; i < rankOrder.length; i++) {
		try {
			int index = in.readInt();
			rankOrder[i] = index;
			// The index is used as read, so a value outside 0 to 7 throws, and the catch block
			// below handles it like any other read failure.
			scores[index] = in.readInt();
		} catch (Exception e) {
			initTables();
			throw new IOException("bad saved scores");
		}
	}
}

} // GameState
