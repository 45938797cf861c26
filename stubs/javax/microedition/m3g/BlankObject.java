/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see the README.
 */
package javax.microedition.m3g;

import java.util.Vector;

/**
 * The one blank scene object: it is whatever a caller casts it to. The scene art is not shipped,
 * so every object is empty: find and getChild create blank objects on first use, a Mesh has no
 * vertices and a pick finds nothing. Translation, orientation and scale are kept and composed
 * through the parent chain; an AnimationController keeps its weight, interval and times.
 */
class BlankObject implements World, Camera, Mesh, Appearance, AnimationController, VertexBuffer {
    private final int userID;
    private BlankObject parent;
    private final Vector children = new Vector();
    private Object userObject;

    private final float[] translation = new float[3];
    private final float[] scale = { 1f, 1f, 1f };
    /** Orientation as a unit quaternion x, y, z, w. */
    private final float[] rotation = { 0f, 0f, 0f, 1f };
    private boolean renderingEnabled = true;

    private Camera activeCamera;

    private int projectionType = GENERIC;
    private final float[] projection = new float[4];

    private float weight = 1f;
    private int intervalStart;
    private int intervalEnd;
    private float referenceSequenceTime;
    private int referenceWorldTime;

    private BlankObject(int userID, BlankObject parent) {
        this.userID = userID;
        if (parent != null) {
            this.parent = parent;
            parent.children.addElement(this);
        }
    }

    /** A blank World, with a blank active Camera among its children. */
    static World newWorld() {
        BlankObject world = new BlankObject(0, null);
        world.activeCamera = new BlankObject(0, world);
        return world;
    }

    // Object3D

    public Object3D find(int id) {
        Object3D found = search(id);
        return found != null ? found : new BlankObject(id, this);
    }

    private Object3D search(int id) {
        if (userID == id)
            return this;
        for (int i = 0; i < children.size(); i++) {
            Object3D found = ((BlankObject) children.elementAt(i)).search(id);
            if (found != null)
                return found;
        }
        return null;
    }

    public int animate(int time) {
        return 0;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    // Transformable

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1f, Math.min(1f, rotation[3]));
        float s = (float) Math.sqrt(1f - w * w);
        if (s < 1e-6f) {
            angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0f;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        angleAxis[1] = rotation[0] / s;
        angleAxis[2] = rotation[1] / s;
        angleAxis[3] = rotation[2] / s;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        quaternion(angle, ax, ay, az, rotation);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        float[] q = new float[4];
        quaternion(angle, ax, ay, az, q);
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        rotation[0] = q[3] * x + q[0] * w + q[1] * z - q[2] * y;
        rotation[1] = q[3] * y - q[0] * z + q[1] * w + q[2] * x;
        rotation[2] = q[3] * z + q[0] * y - q[1] * x + q[2] * w;
        rotation[3] = q[3] * w - q[0] * x - q[1] * y - q[2] * z;
    }

    /** A zero angle, or a zero axis, gives the identity rotation. */
    private static void quaternion(float angle, float ax, float ay, float az, float[] q) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0f || length == 0f) {
            q[0] = q[1] = q[2] = 0f;
            q[3] = 1f;
            return;
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = (float) Math.cos(half);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    // Node

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public Node getParent() {
        return parent;
    }

    /** Nothing is rendered, so there is nothing to fade. */
    public void setAlphaFactor(float alphaFactor) {
    }

    /** Translation times rotation times scale: this node's coordinates to its parent's. */
    private float[] localMatrix() {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] r = {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y) };
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++)
                m[row * 4 + col] = r[row * 3 + col] * scale[col];
            m[row * 4 + 3] = translation[row];
        }
        m[15] = 1f;
        return m;
    }

    /** Fills t with this node's coordinates to the root's and returns that root. */
    private BlankObject toRoot(Transform t) {
        t.setIdentity();
        BlankObject node = this;
        for (; node.parent != null; node = node.parent) {
            Transform step = new Transform();
            System.arraycopy(node.localMatrix(), 0, step.m, 0, 16);
            step.postMultiply(t.m);
            System.arraycopy(step.m, 0, t.m, 0, 16);
        }
        return node;
    }

    public boolean getTransformTo(Node target, Transform transform) {
        Transform from = new Transform();
        Transform to = new Transform();
        if (toRoot(from) != ((BlankObject) target).toRoot(to))
            return false;
        to.invert();
        to.postMultiply(from.m);
        System.arraycopy(to.m, 0, transform.m, 0, 16);
        return true;
    }

    // Group

    public int getChildCount() {
        return children.size();
    }

    /** An index past the last child adds blank children up to it. */
    public Node getChild(int index) {
        while (children.size() <= index)
            new BlankObject(0, this);
        return (Node) children.elementAt(index);
    }

    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        return false;
    }

    // World

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    // Camera

    public int getProjection(float[] params) {
        if (projectionType == PERSPECTIVE)
            System.arraycopy(projection, 0, params, 0, 4);
        return projectionType;
    }

    public int getProjection(Transform transform) {
        transform.setIdentity();
        if (projectionType == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(projection[0]) / 2);
            float w = projection[1] * h;
            float depth = projection[3] - projection[2];
            float[] m = transform.m;
            m[0] = 1 / w;
            m[5] = 1 / h;
            m[10] = -(projection[2] + projection[3]) / depth;
            m[11] = -2 * projection[2] * projection[3] / depth;
            m[14] = -1;
            m[15] = 0;
        }
        return projectionType;
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projectionType = PERSPECTIVE;
        projection[0] = fovy;
        projection[1] = aspectRatio;
        projection[2] = near;
        projection[3] = far;
    }

    // Mesh and VertexBuffer: a blank mesh has no vertices, and nothing is rendered

    public VertexBuffer getVertexBuffer() {
        return this;
    }

    public void setAppearance(int index, Appearance appearance) {
    }

    public int getVertexCount() {
        return 0;
    }

    public VertexArray getPositions(float[] scaleBias) {
        return null;
    }

    public void setDefaultColor(int argb) {
    }

    // AnimationController

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public int getActiveIntervalStart() {
        return intervalStart;
    }

    public int getActiveIntervalEnd() {
        return intervalEnd;
    }

    public void setActiveInterval(int start, int end) {
        intervalStart = start;
        intervalEnd = end;
    }

    public void setPosition(float sequenceTime, int worldTime) {
        referenceSequenceTime = sequenceTime;
        referenceWorldTime = worldTime;
    }

    public float getPosition(int worldTime) {
        return referenceSequenceTime + (worldTime - referenceWorldTime);
    }
}
