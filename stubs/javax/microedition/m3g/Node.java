/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface Node extends Transformable {
    void setRenderingEnable(boolean enable);

    void setPickingEnable(boolean enable);

    boolean isRenderingEnabled();

    Node getParent();

    boolean getTransformTo(Node target, Transform transform);

    void setAlphaFactor(float alphaFactor);
}
