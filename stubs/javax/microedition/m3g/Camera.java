/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    public static final int GENERIC = 48;
    public static final int PERSPECTIVE = 50;

    private int projectionType = GENERIC;
    private final float[] projection = new float[4];

    /** A perspective camera fills params with its field of view, aspect ratio, near and far. */
    public int getProjection(float[] params) {
        if (projectionType == PERSPECTIVE)
            System.arraycopy(projection, 0, params, 0, 4);
        return projectionType;
    }

    /** A generic camera gives the identity matrix. */
    public int getProjection(Transform transform) {
        transform.setIdentity();
        if (projectionType == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(projection[0]) / 2);
            float w = projection[1] * h;
            float depth = projection[3] - projection[2];
            float[] m = transform.m;
            m[0] = 1 / w;
            m[5] = 1 / h;
            m[10] = -(projection[2] + projection[3]) / depth;
            m[11] = -2 * projection[2] * projection[3] / depth;
            m[14] = -1;
            m[15] = 0;
        }
        return projectionType;
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        projectionType = PERSPECTIVE;
        projection[0] = fovy;
        projection[1] = aspectRatio;
        projection[2] = near;
        projection[3] = far;
    }
}
