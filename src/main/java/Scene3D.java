/*
 * Holds an M3G Group that advance animates to time n, after passing n to
 * AnimationTrack.setCurrentTime.
 */
import javax.microedition.m3g.Group;

public final class Scene3D {
    Group group;

    public static Scene3D create() {
        return new Scene3D();
    }

    private Scene3D() {
    }

    public void advance(final int n) {
        AnimationTrack.setCurrentTime(n);
        group.animate(n);
    }
}
