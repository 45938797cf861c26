/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/** Positions only: a box's eight corners, as shorts of 1/1024. */
public class VertexBuffer extends Object3D {
    private static final float SCALE = 1f / 1024;
    private final VertexArray positions;

    VertexBuffer(float[] box) {
        short[] corners = new short[box == null ? 0 : 24];
        // Bit a of corner v picks the lower (0) or upper (1) bound on axis a.
        for (int v = 0; v < corners.length / 3; v++)
            for (int axis = 0; axis < 3; axis++)
                corners[v * 3 + axis] = (short) Math.round(box[((v >> axis) & 1) * 3 + axis] / SCALE);
        positions = new VertexArray(corners);
    }

    public int getVertexCount() {
        return positions.values.length / 3;
    }

    /** scaleBias receives the scale, then the bias of x, y and z. */
    public VertexArray getPositions(float[] scaleBias) {
        scaleBias[0] = SCALE;
        scaleBias[1] = scaleBias[2] = scaleBias[3] = 0f;
        return positions;
    }

    /** Nothing is rendered, so the colour is not kept. */
    public void setDefaultColor(int argb) {
    }
}
