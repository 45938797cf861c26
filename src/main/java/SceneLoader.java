import java.io.IOException;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.World;

public final class SceneLoader {
    static World root;

    public static void load(Scene3D scene, String s)
            throws IOException {
        // A load failure reaches the caller, leaving group and world unchanged.
        scene.group = (Group)Loader.load(s)[0];
        root = (World)scene.group;
    }
}
