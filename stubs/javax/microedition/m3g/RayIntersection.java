/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

/** The result of a pick. Picks in the stand-in find nothing, so it stays empty. */
public class RayIntersection {
    public float getDistance() {
        return 0f;
    }

    public void getRay(float[] originAndDirection) {
    }

    public int getSubmeshIndex() {
        return 0;
    }

    public Node getIntersected() {
        return null;
    }
}
