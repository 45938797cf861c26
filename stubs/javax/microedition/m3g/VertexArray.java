/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface VertexArray extends Object3D {
    int getComponentType();

    void get(int firstVertex, int numVertices, byte[] values);

    void get(int firstVertex, int numVertices, short[] values);
}
