/*
 * Represents a triangle as a rigid body: it keeps its corners as offsets from the centroid in body
 * space and rebuilds world vertices and the face normal when its transform changes. findContacts,
 * projectRange and the face and edge accessors supply vertices, projections and axes to the
 * caller's contact and overlap tests. intersect tests a ray against the triangle in fixed point,
 * where 65536 stands for one.
 */
package app.physics;

public final class Triangle extends Body {

    public FixedVec3[] vertices;
    private FixedVec3 normal;
    private final FixedVec3[] edgeVectors;
    private final FixedVec3 cross;

    /**
     * position becomes the centroid and edgeVectors the corners relative to it. cross is the
     * normal of those local offsets, which updateTransform rotates into normal.
     */
    public Triangle(FixedVec3 a, FixedVec3 b, FixedVec3 c, int density) {
        init(density);
        vertices = new FixedVec3[3];
        {
            vertices[0] = new FixedVec3(a);
            vertices[1] = new FixedVec3(b);
            vertices[2] = new FixedVec3(c);
        }

        edgeVectors = new FixedVec3[3];
        edgeVectors[0] = new FixedVec3();
        edgeVectors[1] = new FixedVec3();
        edgeVectors[2] = new FixedVec3();

        normal = new FixedVec3();
        cross = new FixedVec3();

        vertexCount = 3;
        average(vertices, position);
        FixedVec3.subtract(a, position, edgeVectors[0]);
        FixedVec3.subtract(b, position, edgeVectors[1]);
        FixedVec3.subtract(c, position, edgeVectors[2]);
        FixedVec3.faceNormal(a, b, c, normal);
        FixedVec3.faceNormal(edgeVectors[0], edgeVectors[1], edgeVectors[2], cross);

        updateTransform();
    }

    public final void fillInertia(FixedVec3 extreme) {
        extreme.set(mass, mass, mass);
    }

    /**
     * Rebuilds world vertices from the fixed local offsets on each call, so repeated updates do
     * not accumulate error.
     */
    public final void updateTransform() {

        super.updateTransform();

        /*
        * Actualizar las edges y la normal
        */
        rotation.transformPoint(edgeVectors[0], vertices[0]);
        rotation.transformPoint(edgeVectors[1], vertices[1]);
        rotation.transformPoint(edgeVectors[2], vertices[2]);
        rotation.transformPoint(cross, normal);
    }

    /**
     * Unlike updateTransform, this recomputes the normal from the transformed vertices, then reads
     * position and orientation back from the matrix.
     */
    public final void render(Matrix transform) {
        // Actualizar las edges y la normal

        transform.transformPoint(edgeVectors[0], vertices[0]);
        transform.transformPoint(edgeVectors[1], vertices[1]);
        transform.transformPoint(edgeVectors[2], vertices[2]);

        FixedVec3.faceNormal(vertices[0], vertices[1], vertices[2], normal);

        transform.toFixed(scratchInts);
        Matrix.extractTranslation(scratchInts, position);
        Quaternion.fromMatrix(scratchInts, orientation);
    }

    public final int findContacts(FixedVec3 v, FixedVec3[] contacts) {
        // perpendicular ?
        int dt = FixedVec3.dot(v, normal);

        // A direction almost along the normal touches the whole face, so all three vertices are
        // returned, in reversed order when it faces front.
        if (Math.abs(dt) > 62000) {

            final boolean front = dt > 0;

            // Añadir los 3 vertices
            for (int q = 0; q < 3; q++) {
                // ordenarlos por profundidad
                int idx = front ? 2 - q : q;
                contacts[q] = vertices[idx];
            }

            return 3;
        } else {
            int pt = 0;
            // Encontrar adyacentes
            int n0 = 2;
            // Edges are visited as (2,0), (0,1) and (1,2); an edge almost perpendicular to v
            // yields its two endpoints.
            for (int n = 0; n < 3; n++) {
                // arista entre 2 vertices adyacentes
                FixedVec3.subtract(vertices[n], vertices[n0], scratchVecA);
                scratchVecA.normalize();
                if (Math.abs(FixedVec3.dot(scratchVecA, v)) < 170) {
                    // cara -- añadir dos vertices..
                    contacts[0] = vertices[n0];
                    contacts[1] = vertices[n];

                    return 2;
                }
                n0 = n;
            }

            // se añade el vertice mas profundo
            contacts[0] = vertices[0];
            // Otherwise the single vertex with the smallest projection on v is returned.
            pt = FixedVec3.dot(vertices[0], v);
            for (int i = 1; i < 3; i++) {
                int p = FixedVec3.dot(vertices[i], v);
                if (p < pt) {
                    pt = p;
                    contacts[0] = vertices[i];
                }
            }
            return 1;
        }
    }

    public final int getFaceAxisCount() {
        return 1;
    }

    public final int getEdgeCount() {
        return 3;
    }

    public final FixedVec3 getFaceAxis(int idx) {
        return normal;
    }

    /**
     * Returns the shared scratchVecA, which findContacts and intersect overwrite, so callers must
     * use the result first.
     */
    public final FixedVec3 getEdgeDirection(int idx) {
        int idx1 = (idx+1) % 3;
        FixedVec3.subtract(vertices[idx1], vertices[idx], scratchVecA);
        return scratchVecA;
    }

    public final FixedVec3 getEdgePoint(int idx) {
        return vertices[idx];
    }

    /**
     * Stores the minimum and maximum projection of the vertices on v in profundidad[0] and
     * profundidad[1].
     */
    public final void projectRange(FixedVec3 v, int[] profundidad) {
        profundidad[0] = profundidad[1] = FixedVec3.dot(vertices[0], v);

        for (int j = 1; j < vertexCount; j++) {
            int p = FixedVec3.dot(vertices[j], v);
            if (p < profundidad[0]) {
                profundidad[0] = p;
            }
            if (p > profundidad[1]) {
                profundidad[1] = p;
            }
        }
    }

    /*
     * Calcular la intersección del segmento con el triangulo
     */
    private static int EPS = 1;
    public static FixedVec3 scratchA = new FixedVec3(),
            scratchP = new FixedVec3(),
            scratchQ = new FixedVec3();

    /**
     * Ray test that uses end as the direction. res[1] and res[2] are barycentric weights in
     * 0..65536 whose sum is at most 65536, and res[0] is the distance along end. The static
     * scratch vectors are shared by every triangle.
     */
    public final boolean intersect(FixedVec3 start, FixedVec3 end, int[] res) {
        FixedVec3 origin = vertices[0];
        FixedVec3.subtract(vertices[1], origin, scratchVecA);
        FixedVec3.subtract(vertices[2], origin, scratchVecB);
        FixedVec3.cross(end, scratchVecB, Triangle.scratchA);

        int det = FixedVec3.dot(scratchVecA, Triangle.scratchA);

        // No intersección o el vector es paralelo al plano del triangulo
        if (det > -EPS && det < EPS) {
            return false;
        }

        // 2^48 / det shifted right by 16 equals 2^32 / det, the fixed-point reciprocal, so
        // multiplying by it and shifting divides by det.
        int invDet = (int) (281474976710656L / det >> 16);

        FixedVec3.subtract(start, origin, Triangle.scratchP);

        res[1] = (int) ((long) FixedVec3.dot(Triangle.scratchP, Triangle.scratchA) * (long) invDet >> 16);

        if (res[1] < 0 || res[1] > 65536) {
            return false;
        }

        FixedVec3.cross(Triangle.scratchP, scratchVecA, Triangle.scratchQ);

        res[2] = (int) ((long) FixedVec3.dot(end, Triangle.scratchQ) * (long) invDet >> 16); // * invDet

        if (res[2] < 0 || (res[1] + res[2]) > 65536) {
            return false;
        }

        res[0] = (int) ((long) FixedVec3.dot(scratchVecB, Triangle.scratchQ) * (long) invDet >> 16); // * invDet

        return true;
    }
}
