import javax.microedition.m3g.Object3D;

/**
 * Base for pooled actors. The static loaders resolve indexes against the scene of App.gameCanvas.
 */
public class ObjectRegistry {
    protected int phase;
    protected int lastParam;
    protected boolean active;
    protected SceneNode meshA;
    protected SceneNode meshB;
    protected SceneNode meshC;
    protected int threshold;
    protected int progress;
    protected int maxProgress;
    protected final Vector3D scratch = new Vector3D();

    static SceneNode loadMesh(int index) {
        return SceneNode.find2(App.gameCanvas.scene, index);
    }

    static Bone loadTexture(int index) {
        return Bone.load(App.gameCanvas.scene, index);
    }

    static AnimationTrack loadSprite(int index, SceneNode node) {
        return AnimationTrack.create(App.gameCanvas.scene, index, node.node);
    }

    static AnimationTrack loadNode(int index, int objectId) {
        return AnimationTrack.create(App.gameCanvas.scene, index, ((Object3D) App.gameCanvas.scene.group).find(objectId));
    }

    static AppearanceHolder loadTransform(int index) {
        return AppearanceHolder.load(App.gameCanvas.scene, index);
    }

    static CameraNode loadLayer(int index) {
        return CameraNode.findById(App.gameCanvas.scene, index);
    }

    static Turret getTrack() {
        return App.gameCanvas.player;
    }

    static void showMessage(String s) {
        App.gameCanvas.addMessage(s);
    }

    public boolean isDone() {
        // Progress counts up toward threshold; Level sets threshold to 5.
        return progress >= threshold;
    }

    public void advance(int amount, int param) {
        progress += amount;
        // Level.finishLevel reads this, and the value 3 takes its explosion branch.
        this.lastParam = param;
        // Level sets phase to 2, so Level never triggers the flash.
        if (phase == 8) {
            GameScreen.triggerFlash();
        }
    }
}
