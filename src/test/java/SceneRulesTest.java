import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.m3g.Object3D;

import org.junit.Test;

/** Rules of the game's own math, scene and animation code, on the placeholder scene in this JVM. */
public class SceneRulesTest {

    private static Scene3D load() throws IOException {
        Scene3D scene = Scene3D.create();
        SceneLoader.load(scene, "/scene.m3g");
        return scene;
    }

    @Test
    public void arctangentIsOddForNegativeInputs() {
        assertEquals(-Math.PI / 4, FixedMath.atan(-1f), 0.005);
        assertEquals(-Math.atan(0.5), FixedMath.atan(-0.5f), 0.005);
        assertEquals(-Math.PI / 4 * 65536, FixedMath.atan(-65536), 300);
    }

    @Test
    public void aMissingSceneIsReported() {
        try {
            SceneLoader.load(Scene3D.create(), "/missing.m3g");
            fail("no IOException");
        } catch (IOException expected) {
        }
    }

    /** The mothership's root, converted to the world, then its anchor moved by one unit. */
    @Test
    public void aConversionFollowsAMovedParent() throws IOException {
        Scene3D scene = load();
        SceneNode anchor = SceneNode.find(scene, 601622744);
        SceneNode root = SceneNode.find(scene, 580584758);
        Vector3D before = new Vector3D();
        root.convertVector(before, 4);
        anchor.translate(65536, 0, 0);
        Vector3D after = new Vector3D();
        root.convertVector(after, 4);
        assertEquals(before.coordX + 65536, after.coordX, 2);
    }

    /** The mothership's beam track, played to its end, plays again from the start. */
    @Test
    public void aLoopingTrackPlaysAgainAfterItEnds() throws IOException {
        Scene3D scene = load();
        AnimationTrack beam = AnimationTrack.create(scene, 950082826, ((Object3D) scene.group).find(489898190));
        beam.play();
        AnimationTrack.setCurrentTime((int) System.currentTimeMillis() + 2000);
        AnimationTrack.updateAll();
        assertEquals(0, beam.isPlaying());
        beam.play();
        assertEquals(1, beam.isPlaying());
    }
}
