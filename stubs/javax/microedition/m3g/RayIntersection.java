/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

/** The result of a pick. Picks in the stand-in find nothing, so it keeps its empty state. */
public class RayIntersection {
    private final float[] ray = new float[6];
    private float distance;
    private int submeshIndex;
    private Node intersected;

    public float getDistance() {
        return distance;
    }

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
