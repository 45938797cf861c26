/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/** The result of Group.pick: the Mesh hit, its submesh, the distance and the ray. */
public class RayIntersection {
    Node intersected;
    int submeshIndex;
    float distance;
    float[] ray;

    public float getDistance() {
        return distance;
    }

    /** The ray's origin, then its direction, in the picked group's coordinates. */
    public void getRay(float[] originAndDirection) {
        System.arraycopy(ray, 0, originAndDirection, 0, 6);
    }

    public int getSubmeshIndex() {
        return submeshIndex;
    }

    public Node getIntersected() {
        return intersected;
    }
}
