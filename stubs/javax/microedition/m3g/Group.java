/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    void addChild(Node child) {
        child.parent = this;
        children.addElement(child);
    }

    public int getChildCount() {
        return children.size();
    }

    /** An index past the last child throws IndexOutOfBoundsException. */
    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++)
            found = ((Object3D) children.elementAt(i)).find(userID);
        return found;
    }

    /**
     * The nearest hit of the ray (origin o, direction d, in this group's coordinates) on a Mesh
     * below this group, skipping every node whose picking is disabled together with what lies
     * below it. Every node keeps the default scope of -1, so any nonzero scope mask takes them
     * all. The distance is in units of the direction's length.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        ri.intersected = null;
        if (scope != 0)
            pickBelow(this, new float[] { ox, oy, oz, dx, dy, dz }, ri);
        if (ri.intersected == null)
            return false;
        ri.ray = new float[] { ox, oy, oz, dx, dy, dz };
        return true;
    }

    private void pickBelow(Group root, float[] ray, RayIntersection ri) {
        for (int i = 0; i < children.size(); i++) {
            Node child = (Node) children.elementAt(i);
            if (!child.pickingEnabled)
                continue;
            if (child instanceof Group)
                ((Group) child).pickBelow(root, ray, ri);
            else if (child instanceof Mesh)
                ((Mesh) child).intersect(root, ray, ri);
        }
    }
}
