/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/**
 * A placeholder mesh: a box from (x0, y0, z0) to (x1, y1, z1), or nothing when the scene gives it
 * no box. The box's eight corners are its vertices and its faces its submeshes, in the order
 * +X, -Y, -X, +Y, +Z, -Z.
 */
public class Mesh extends Node {
    /** The submesh of the face a ray enters through, by axis: the lower face, then the upper. */
    private static final int[][] FACES = { { 2, 0 }, { 1, 3 }, { 5, 4 } };
    private final float[] box;
    private final VertexBuffer vertexBuffer;

    Mesh(float[] box) {
        this.box = box;
        vertexBuffer = new VertexBuffer(box);
    }

    public VertexBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    /** Nothing is rendered, so the appearance is not kept. */
    public void setAppearance(int index, Appearance appearance) {
    }

    /** Keeps the hit in ri when the ray (in root's coordinates) enters the box nearer than ri's. */
    void intersect(Group root, float[] ray, RayIntersection ri) {
        if (box == null)
            return;
        Transform toMesh = new Transform();
        root.getTransformTo(this, toMesh);
        float[] local = { ray[0], ray[1], ray[2], 1f, ray[3], ray[4], ray[5], 0f };
        toMesh.transform(local);
        float near = -Float.MAX_VALUE;
        float far = Float.MAX_VALUE;
        int face = 0;
        for (int axis = 0; axis < 3; axis++) {
            float origin = local[axis];
            float direction = local[4 + axis];
            if (direction == 0f) {
                if (origin < box[axis] || origin > box[3 + axis])
                    return;
                continue;
            }
            float enter = ((direction > 0 ? box[axis] : box[3 + axis]) - origin) / direction;
            float leave = ((direction > 0 ? box[3 + axis] : box[axis]) - origin) / direction;
            if (enter > near) {
                near = enter;
                face = FACES[axis][direction > 0 ? 0 : 1];
            }
            far = Math.min(far, leave);
        }
        // A ray that starts inside the box meets only back faces, which are not picked.
        if (near <= 0f || near > far || (ri.intersected != null && near >= ri.distance))
            return;
        ri.distance = near;
        ri.submeshIndex = face;
        ri.intersected = this;
    }
}
