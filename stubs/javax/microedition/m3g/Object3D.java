/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface Object3D {
    Object3D find(int userID);

    int animate(int time);

    void setUserObject(Object userObject);

    Object getUserObject();
}
