/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface Camera extends Node {
    int GENERIC = 48;
    int PERSPECTIVE = 50;

    int getProjection(float[] params);

    int getProjection(Transform transform);

    void setPerspective(float fovy, float aspectRatio, float near, float far);
}
