/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D {
    int userID;
    private Object userObject;
    /** The objects this one refers to that are not its children, such as its animation controllers. */
    final Vector references = new Vector();

    /** This object, or the first in what it refers to that has the id; null if there is none. */
    public Object3D find(int userID) {
        if (this.userID == userID)
            return this;
        Object3D found = null;
        for (int i = 0; found == null && i < references.size(); i++)
            found = ((Object3D) references.elementAt(i)).find(userID);
        return found;
    }

    /** The outline holds no animation data, so animating changes nothing. */
    public int animate(int time) {
        return 0;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }
}
