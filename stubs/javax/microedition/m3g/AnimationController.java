/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and no rendering; see BlankObject and the README.
 */
package javax.microedition.m3g;

public interface AnimationController extends Object3D {
    void setWeight(float weight);

    float getWeight();

    int getActiveIntervalStart();

    int getActiveIntervalEnd();

    void setActiveInterval(int start, int end);

    void setPosition(float sequenceTime, int worldTime);

    float getPosition(int worldTime);
}
