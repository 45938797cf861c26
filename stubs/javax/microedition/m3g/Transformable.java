/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface Transformable extends Object3D {
    void getTranslation(float[] xyz);

    void setTranslation(float tx, float ty, float tz);

    void getOrientation(float[] angleAxis);

    void setOrientation(float angle, float ax, float ay, float az);

    void preRotate(float angle, float ax, float ay, float az);

    void setScale(float sx, float sy, float sz);
}
