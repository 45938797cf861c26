/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/** Keeps a translation, an orientation (a unit quaternion) and a scale. */
public abstract class Transformable extends Object3D {
    private final float[] translation = new float[3];
    private final float[] scale = { 1f, 1f, 1f };
    /** Orientation as a unit quaternion x, y, z, w. */
    private final float[] rotation = { 0f, 0f, 0f, 1f };

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getOrientation(float[] angleAxis) {
        float w = Math.max(-1f, Math.min(1f, rotation[3]));
        float s = (float) Math.sqrt(1f - w * w);
        if (s < 1e-6f) {
            angleAxis[0] = angleAxis[1] = angleAxis[2] = angleAxis[3] = 0f;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2 * Math.acos(w));
        angleAxis[1] = rotation[0] / s;
        angleAxis[2] = rotation[1] / s;
        angleAxis[3] = rotation[2] / s;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        quaternion(angle, ax, ay, az, rotation);
    }

    public void preRotate(float angle, float ax, float ay, float az) {
        float[] q = new float[4];
        quaternion(angle, ax, ay, az, q);
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        rotation[0] = q[3] * x + q[0] * w + q[1] * z - q[2] * y;
        rotation[1] = q[3] * y - q[0] * z + q[1] * w + q[2] * x;
        rotation[2] = q[3] * z + q[0] * y - q[1] * x + q[2] * w;
        rotation[3] = q[3] * w - q[0] * x - q[1] * y - q[2] * z;
    }

    /** A zero angle, or a zero axis, gives the identity rotation. */
    private static void quaternion(float angle, float ax, float ay, float az, float[] q) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0f || length == 0f) {
            q[0] = q[1] = q[2] = 0f;
            q[3] = 1f;
            return;
        }
        double half = Math.toRadians(angle) / 2;
        float s = (float) Math.sin(half) / length;
        q[0] = ax * s;
        q[1] = ay * s;
        q[2] = az * s;
        q[3] = (float) Math.cos(half);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    /** Translation times rotation times scale: this object's coordinates to its parent's. */
    float[] localMatrix() {
        float x = rotation[0], y = rotation[1], z = rotation[2], w = rotation[3];
        float[] r = {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y) };
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++)
                m[row * 4 + col] = r[row * 3 + col] * scale[col];
            m[row * 4 + 3] = translation[row];
        }
        m[15] = 1f;
        return m;
    }
}
