/*
 * Wraps M3G picking through GameCanvas.pickModel. Both pick methods fill one shared PickResult,
 * convert the hit distance to 16.16 fixed point, and return the result only when that distance
 * lies strictly between 0 and maxDistance; otherwise they return null. While Flags.rayPicking is
 * false they return null at once.
 */
import javax.microedition.m3g.RayIntersection;

class PickResult {

    private static final float[] rayBuffer = new float[6];
    RayIntersection intersection;
    SceneNode node;
    int distance = -1;
    /**
     * Every pick overwrites this one instance, so a result must be used before the next pick.
     */
    private static final PickResult cachedResult = new PickResult();
    private static final Vector3D hitPoint = new Vector3D();

    static final PickResult pickSegment(Vector3D from, Vector3D to, int maxDistance) {
        if (Flags.rayPicking && GameCanvas.pickModel.pickSegment(from, to, cachedResult)) {
            // A distance of 1.5 becomes 98304.
            cachedResult.distance = (int) (cachedResult.intersection.getDistance() * 65536.0F);
            if (cachedResult.distance > 0 && cachedResult.distance < maxDistance)
                return cachedResult;
        }
        return null;
    }

    static final PickResult pickRay(Vector3D from, Vector3D to, int maxDistance) {
        if (Flags.rayPicking && GameCanvas.pickModel.pickRay(from, to, cachedResult)) {
            cachedResult.distance = (int) (cachedResult.intersection.getDistance() * 65536.0F);
            if (cachedResult.distance > 0 && cachedResult.distance < maxDistance)
                return cachedResult;
        }
        return null;
    }

    Vector3D computeHitPoint() {
        intersection.getRay(rayBuffer);
        float distance = intersection.getDistance();
        // getRay gives the origin in elements 0 to 2 and the direction in 3 to 5. The hit is
        // origin plus direction × distance, scaled to 16.16 and then converted with mode 4 through
        // node.
        hitPoint.coordX = (int) ((rayBuffer[0] + rayBuffer[3] * distance) * 65536.0F);
        hitPoint.coordY = (int) ((rayBuffer[1] + rayBuffer[4] * distance) * 65536.0F);
        hitPoint.coordZ = (int) ((rayBuffer[2] + rayBuffer[5] * distance) * 65536.0F);
        node.convertVector(hitPoint, 4);
        return hitPoint;
    }

    public int getSubmeshIndex() {
        return intersection.getSubmeshIndex();
    }

    public ObjectRegistry getHitObject() {
        return (ObjectRegistry) intersection.getIntersected().getUserObject();
    }
}
