/*
 * Wraps an M3G Node so the program can move, orient, scale, transform and pick with 16.16
 * fixed-point vectors. The inherited coordinates mirror the node's translation: setters update
 * both through a factor of 1/65536, and the constructor reads the translation in. All instances
 * share static scratch storage, the Transform and the pick result. convertVector and
 * transformVector reuse the last computed source-to-target transform until a transform setter
 * clears the cache. wrap, getParent and getChildNode create new wrappers, so two wrappers of one
 * node hold separate copies of its coordinates.
 */
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public class SceneNode extends Vector3D {

    /**
     * Shared by every instance; any method that uses it overwrites what the previous call left.
     */
    private static final float[] tmp = new float[4];
    private static final Transform tmpTransform = new Transform();
    /**
     * Source and destination of the last getTransformTo result held in tmpTransform. Any change to
     * a node's transform clears them, since the node may lie between the two, or convertVector
     * reuses a stale matrix.
     */
    private static Node cachedSource;
    private static Node cachedTarget;
    /**
     * The Group-only methods cast this node and throw ClassCastException for other node types.
     */
    final Node node;
    /**
     * snapshot returns this shared vector, so each call overwrites the previous snapshot.
     */
    private static final Vector3D scratch = new Vector3D();
    /**
     * Every successful pick hands out this same object, so a later pick changes what an earlier
     * PickResult points to.
     */
    private static final RayIntersection scratchHit = new RayIntersection();

    protected SceneNode(Node node) {
        this.node = node;
        this.node.getTranslation(tmp);
        // The float translation is scaled by 65536 and truncated, so 0.25 becomes 16384.
        coordX = (int) (tmp[0] * 65536.0F);
        coordY = (int) (tmp[1] * 65536.0F);
        coordZ = (int) (tmp[2] * 65536.0F);
    }

    static SceneNode wrap(Object3D node) {
        return new SceneNode((Node) node);
    }

    public static SceneNode find(Scene3D scene, int id) {
        // An id the group does not hold makes find return null, which fails with a
        // NullPointerException in the constructor.
        return wrap(scene.group.find(id));
    }

    final void setOwner(ObjectRegistry owner) {
        this.node.setUserObject(owner);
    }

    private final void invalidateCache() {
        cachedSource = null;
        cachedTarget = null;
    }

    // 16.16 radians to degrees
    private static final float toDegrees(int compValue) {
        // One radian, 65536, gives about 57.2956 degrees.
        return compValue * 0.000874265F;
    }

    final void reset() {
        // Orientation becomes identity and translation the origin; scale is left unchanged.
        copyOrientationFrom(null);
        resetPosition();
    }

    final void setEnabled(boolean enabled) {
        // Picking is switched together with rendering, so a hidden node also drops out of pick
        // tests.
        this.node.setRenderingEnable(enabled);
        this.node.setPickingEnable(enabled);
    }

    public final SceneNode getParent() {
        return new SceneNode(this.node.getParent());
    }

    final Vector3D snapshot() {
        return scratch.set(this);
    }

    final void resetPosition() {
        setPosition(0, 0, 0);
    }

    final void setPosition(int x, int y, int z) {
        invalidateCache();
        Transformable t = this.node;
        coordX = x;
        coordY = y;
        coordZ = z;
        t.setTranslation(x * 1.5258789e-05F,
                         y * 1.5258789e-05F,
                         z * 1.5258789e-05F);
    }

    final void copyPosition(Vector3D position) {
        invalidateCache();
        Transformable t = this.node;
        coordX = position.coordX;
        coordY = position.coordY;
        coordZ = position.coordZ;
        t.setTranslation(coordX * 1.5258789e-05F,
                         coordY * 1.5258789e-05F,
                         coordZ * 1.5258789e-05F);
    }

    final void translate(int dx, int dy, int dz) {
        invalidateCache();
        Transformable t = this.node;
        coordX += dx;
        coordY += dy;
        coordZ += dz;
        // The sum is kept in integer 16.16 and the float is recomputed from it, so repeated small
        // moves do not collect float rounding.
        t.setTranslation(coordX * 1.5258789e-05F,
                         coordY * 1.5258789e-05F,
                         coordZ * 1.5258789e-05F);
    }

    final void copyOrientationFrom(SceneNode source) {
        invalidateCache();
        if (source != null) {
            // getOrientation fills the angle in degrees followed by the axis.
            source.node.getOrientation(tmp);
        } else {
            // M3G accepts a zero angle with a zero axis and treats it as the identity orientation.
            tmp[0] = 0;
            tmp[1] = 0;
            tmp[2] = 0;
            tmp[3] = 0;
        }
        this.node.setOrientation(tmp[0], tmp[1], tmp[2], tmp[3]);
    }

    final void orientTo(Vector3D from, Vector3D to) {
        invalidateCache();
        // from is copied before cross is applied. acos of the dot product gives the angle between
        // the vectors only when both have unit length.
        Vector3D axis = new Vector3D(from).cross(to);
        int angle = FixedMath.acos(from.dot(to));
        // As in rotate, a zero axis is skipped, here when the angle is not zero too: opposite
        // vectors give a half turn about a zero axis, which setOrientation rejects.
        if ((axis.coordX != 0) || (axis.coordY != 0) || (axis.coordZ != 0) || (angle == 0)) {
            this.node.setOrientation(toDegrees(angle),
                                                       axis.coordX * 1.5258789e-05F,
                                                       axis.coordY * 1.5258789e-05F,
                                                       axis.coordZ * 1.5258789e-05F);
        }
    }

    final void setOrientation(float angle, float x, float y, float z) {
        invalidateCache();
        Transformable t = this.node;
        t.setOrientation(angle, x, y, z);
    }

    final void rotate(int angle, Vector3D axis) {
        invalidateCache();
        if ((axis.coordX != 0) || (axis.coordY != 0) || (axis.coordZ != 0)) {
            this.node.preRotate(toDegrees(angle),
                                                  axis.coordX * 1.5258789e-05F,
                                                  axis.coordY * 1.5258789e-05F,
                                                  axis.coordZ * 1.5258789e-05F);
        }
    }

    final void rotateBy(int angle, int ax, int ay, int az) {
        invalidateCache();
        if ((ax != 0) || (ay != 0) || (az != 0)) {
            this.node.preRotate(toDegrees(angle),
                                                  ax * 1.5258789e-05F,
                                                  ay * 1.5258789e-05F,
                                                  az * 1.5258789e-05F);
        }
    }

    final void aim(Vector3D from, Vector3D to) {
        // Arguments are evaluated left to right, so the dot product is taken before from.cross(to)
        // runs.
        rotate(FixedMath.acos(from.dot(to)), from.cross(to));
    }

    final int turnToward(Vector3D from, Vector3D to, int maxStep) {
        int angle = FixedMath.acos(from.dot(to));
        // The turn is clamped to maxStep, but the full angle is returned: an angle of 10000 with
        // maxStep 3000 rotates by 3000 and returns 10000.
        rotate(angle <= maxStep ? angle : maxStep, from.cross(to));
        return angle;
    }

    final int turnClamped(Vector3D from, Vector3D to, int threshold, int maxStep) {
        int angle = FixedMath.acos(from.dot(to));
        // No rotation happens until the angle exceeds threshold, so a nearly aligned node stays
        // still.
        if (angle > threshold) {
            rotate(angle <= maxStep ? angle : maxStep, from.cross(to));
        }
        return angle;
    }

    public final void setScale(Vector3D scale) {
        invalidateCache();
        Transformable t = this.node;
        t.setScale(scale.coordX * 1.5258789e-05F,
                   scale.coordY * 1.5258789e-05F,
                   scale.coordZ * 1.5258789e-05F);
    }

    public final void setScale(int x, int y, int z) {
        invalidateCache();
        Transformable t = this.node;
        t.setScale(x * 1.5258789e-05F,
                   y * 1.5258789e-05F,
                   z * 1.5258789e-05F);
    }

    public final void setUniformScale(int scale) {
        invalidateCache();
        Transformable t = this.node;
        float s = scale * 1.5258789e-05F;
        t.setScale(s, s, s);
    }

    final void convertVector(Vector3D vector, int direction) {
        Node src;
        Node dst;
        // Direction codes are 0 for node to parent, 1 for parent to node, 4 for node to scene root
        // and 5 for scene root to node; any other code leaves the vector unchanged.
        switch (direction) {
            case 0:
                src = this.node;
                dst = this.node.getParent();
                break;
            case 1:
                src = this.node.getParent();
                dst = this.node;
                break;
            case 4:
                src = this.node;
                dst = SceneLoader.root;
                break;
            case 5:
                src = SceneLoader.root;
                dst = this.node;
                break;
            default:
                return;
        }
        // getTransformTo runs only when the pair differs from the cached one; every transform
        // setter in this class also empties the cache.
        if ((cachedTarget != dst) || (cachedSource != src)) {
            cachedSource = src;
            cachedTarget = dst;
            src.getTransformTo(dst, tmpTransform);
        }
        tmp[0] = vector.coordX * 1.5258789e-05F;
        tmp[1] = vector.coordY * 1.5258789e-05F;
        tmp[2] = vector.coordZ * 1.5258789e-05F;
        // With w set to 1 the vector is transformed as a point, so translation is included; a
        // direction needs the origin subtracted afterwards, as Agent.steer does.
        tmp[3] = 1.0f;
        tmpTransform.transform(tmp);
        vector.coordX = (int) (tmp[0] * 65536.0F);
        vector.coordY = (int) (tmp[1] * 65536.0F);
        vector.coordZ = (int) (tmp[2] * 65536.0F);
    }

    /**
     * Same conversion as convertVector, but the input stays unchanged and the result goes into a
     * separate vector; both methods share the cache.
     */
    final void transformVector(Vector3D result, Vector3D input, int direction) {
    	Node src, dst;
        switch (direction) {
            case 0:
                src = this.node;
                dst = this.node.getParent();
                break;
            case 1:
                src = this.node.getParent();
                dst = this.node;
                break;
            case 4:
                src = this.node;
                dst = SceneLoader.root;
                break;
            case 5:
                src = SceneLoader.root;
                dst = this.node;
                break;
            default:
                return;
        }
        if ((cachedTarget != dst) || (cachedSource != src)) {
            cachedSource = src;
            cachedTarget = dst;
            src.getTransformTo(dst, tmpTransform);
        }
        tmp[0] = input.coordX * 1.5258789e-05F;
        tmp[1] = input.coordY * 1.5258789e-05F;
        tmp[2] = input.coordZ * 1.5258789e-05F;
        tmp[3] = 1.0f;
        tmpTransform.transform(tmp);
        result.coordX = (int) (tmp[0] * 65536.0F);
        result.coordY = (int) (tmp[1] * 65536.0F);
        result.coordZ = (int) (tmp[2] * 65536.0F);
    }

    final boolean pickSegment(Vector3D position, Vector3D target, PickResult result) {
        boolean hit;
        try {
            // The ray direction is target minus position, and scope -1 matches all scopes.
            hit = ((Group) this.node).pick(-1,
                                           position.coordX * 1.5258789e-05F,
                                           position.coordY * 1.5258789e-05F,
                                           position.coordZ * 1.5258789e-05F,
                                           (target.coordX - position.coordX) * 1.5258789e-05F,
                                           (target.coordY - position.coordY) * 1.5258789e-05F,
                                           (target.coordZ - position.coordZ) * 1.5258789e-05F,
                                           scratchHit);
        } catch (ArithmeticException e) {
            // An ArithmeticException from pick is treated as a miss.
            hit = false;
        }
        if (hit) {
            // The result points at the shared scratchHit and at this wrapper, not at the node that
            // was hit.
            result.intersection = scratchHit;
            result.node = this;
            return true;
        } else {
            result.intersection = null;
            result.node = null;
            return false;
        }
    }

    public final boolean pickRay(Vector3D ray, Vector3D direction, PickResult result) {
        boolean hit;
        try {
            // Unlike pickSegment, direction is passed as given rather than as a difference of two
            // points.
            hit = ((Group) this.node).pick(-1,
                                           ray.coordX * 1.5258789e-05F,
                                           ray.coordY * 1.5258789e-05F,
                                           ray.coordZ * 1.5258789e-05F,
                   direction.coordX * 1.5258789e-05F,
                   direction.coordY * 1.5258789e-05F,
                   direction.coordZ * 1.5258789e-05F,
                   scratchHit);
        } catch (ArithmeticException e) {
            hit = false;
        }
        if (hit) {
            result.intersection = scratchHit;
            result.node = this;
            return true;
        } else {
            result.intersection = null;
            result.node = null;
            return false;
        }
    }

    public int getChildCount() {
        return ((Group) this.node).getChildCount();
    }

    public SceneNode getChildNode(int index) {
        // Each call builds a new wrapper whose coordinates are read from the child's current
        // translation.
        return new SceneNode(((Group) this.node).getChild(index));
    }

    public boolean isEnabled() {
        // Reports only the rendering flag, which setEnabled sets together with the picking flag.
        return this.node.isRenderingEnabled();
    }

    /**
     * Wraps the child at index as a Bone; this node must be a Group.
     */
    public Bone getMesh(int index) {
        return new Bone(((Group) this.node).getChild(index));
    }

    private static Vector3D findTopVertex(Mesh mesh) {
        Bone bone  = new Bone(mesh);
        int count = bone.getVertexCount();
        // A mesh with no vertices gives null.
        if (count <= 0) return null;
        Vector3D topVertex = new Vector3D(bone.getVertex(0));
        for (int i = 1; i < count; i++) {
            Vector3D other = bone.getVertex(i);
            // Only a strictly greater Z replaces the current top, so on ties the earlier vertex
            // stays.
            if (other.coordZ > topVertex.coordZ) {
                topVertex = other;
            }
        }
        return topVertex;
    }

    public Vector3D topMeshVertex() {
        // A Mesh is searched itself. For a Group, only the first direct Mesh child is searched and
        // deeper descendants are not visited. Any other node gives null.
        if (node instanceof Mesh) {
            return findTopVertex((Mesh) node);
        }
        if (node instanceof Group) {
            Group group = (Group) node;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                Node child = group.getChild(i);
                if (child instanceof Mesh) {
                    return findTopVertex((Mesh) child);
                }
            }
        }
        return null;
    }
}
