/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/** Three 16-bit components a vertex. */
public class VertexArray extends Object3D {
    final short[] values;

    VertexArray(short[] values) {
        this.values = values;
    }

    public int getComponentType() {
        return 2;
    }

    public void get(int firstVertex, int numVertices, short[] values) {
        System.arraycopy(this.values, firstVertex * 3, values, 0, numVertices * 3);
    }

    /** The components are shorts, so asking for bytes is an error, as in M3G. */
    public void get(int firstVertex, int numVertices, byte[] values) {
        throw new IllegalStateException();
    }
}
