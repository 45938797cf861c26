/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface Group extends Node {
    int getChildCount();

    Node getChild(int index);

    boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri);
}
