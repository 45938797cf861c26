/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;
    private boolean renderingEnabled = true;
    boolean pickingEnabled = true;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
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

    /** Fills t with this node's coordinates to the root's and returns that root. */
    private Node toRoot(Transform t) {
        t.setIdentity();
        Node node = this;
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
        if (toRoot(from) != target.toRoot(to))
            return false;
        to.invert();
        to.postMultiply(from.m);
        System.arraycopy(to.m, 0, transform.m, 0, 16);
        return true;
    }
}
