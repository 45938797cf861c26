/**
 * Abstract base for registry objects with a position: subclasses supply setPosition and
 * getPosition, and the helpers route float, fixed-point and relative moves through setPosition.
 */
public abstract class Controller extends ObjectRegistry {

    protected final Vector3D position = new Vector3D();
    protected SceneNode anchor;
    protected SceneNode root;
    protected int level;
    protected boolean paused = false;

    void copyPosition(Vector3D position) {
        this.position.set(position);
    }

    public abstract void setPosition(Vector3D position);


    void setPositionFixed(int x, int y, int z) {
        setPosition(scratch.setComponents(x, y, z));
    }

    void setPositionFloat(float x, float y, float z) {
        // Each float is scaled by 65536 into 16.16 and truncated toward zero, so 1.5 becomes
        // 98304.
        setPositionFixed((int)(x * 65536.0F),
                        (int)(y * 65536.0F),
                        (int)(z * 65536.0F));
    }

    void moveBy(int dx, int dy, int dz) {
        Vector3D current = getPosition();
        setPositionFixed(current.coordX + dx,
                         current.coordY + dy,
                         current.coordZ + dz);
    }

    public abstract Vector3D getPosition();
}
