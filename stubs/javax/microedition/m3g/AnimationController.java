/*
 * Stand-in for the JSR-184 (M3G) 3D API, which only a phone supplies. It carries the members
 * this game calls and renders nothing; Loader builds the objects from the placeholder scene.
 */
package javax.microedition.m3g;

/** Keeps its weight, active interval and reference times; the sequence runs at speed 1. */
public class AnimationController extends Object3D {
    private float weight = 1f;
    private int intervalStart;
    private int intervalEnd;
    private float referenceSequenceTime;
    private int referenceWorldTime;

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getWeight() {
        return weight;
    }

    public int getActiveIntervalStart() {
        return intervalStart;
    }

    public int getActiveIntervalEnd() {
        return intervalEnd;
    }

    public void setActiveInterval(int start, int end) {
        intervalStart = start;
        intervalEnd = end;
    }

    public void setPosition(float sequenceTime, int worldTime) {
        referenceSequenceTime = sequenceTime;
        referenceWorldTime = worldTime;
    }

    public float getPosition(int worldTime) {
        return referenceSequenceTime + (worldTime - referenceWorldTime);
    }
}
