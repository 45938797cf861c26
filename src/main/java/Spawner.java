/*
 * Pool of one-shot animations placed at a world position, one for each pair of ids in
 * SpawnTable.spawnerData. Each constructor puts itself on freeList through reset. acquire takes
 * one, shows it and plays its track, and onFinished hands it back when the track ends. The camera
 * shake flag is shared, so any track ending clears it even while another spawner still plays.
 */
import java.util.Stack;

class Spawner implements FinishListener
{
    private static final Stack freeList = new Stack();
    private static Spawner[] items;
    private final SceneNode node;
    private final AnimationTrack sprite;
    /**
     * True from acquire until reset; onFinished checks it so a spawner is not pushed twice.
     */
    private boolean busy;

    private Spawner(int nodeIndex, int spriteIndex)
    {
        node = ObjectRegistry.find(nodeIndex);
        sprite = ObjectRegistry.createTrack(spriteIndex, node);
        sprite.setListener(this);
        reset();
    }

    private final void reset()
    {
        busy = false;
        node.setEnabled(false);
        sprite.stop();
        sprite.seek(0);
        freeList.push(this);
    }

    static final void init()
    {
        int count = SpawnTable.spawnerData.length / 2;
        items = new Spawner[count];
        for(int i = 0; i < count; i++)
        {
            int idx = i << 1;
            items[i] = new Spawner(SpawnTable.spawnerData[idx], SpawnTable.spawnerData[idx + 1]);
        }

        freeList.trimToSize();
    }

    static final void resetAll()
    {
        // Cleared first because reset pushes each spawner again.
        freeList.removeAllElements();
        for(int i = 0; i < items.length; i++)
            items[i].reset();
    }

    static final void acquire(Vector3D position)
    {
        // With none free nothing spawns. shakeCamera stays set until the animation ends.
        if(!freeList.isEmpty())
        {
            Spawner f = (Spawner)freeList.pop();
            f.node.setEnabled(true);
            f.node.copyPosition(position);
            f.sprite.play();
            App.gameCanvas.shakeCamera = true;
            f.busy = true;
        }
    }

    public final void onFinished(AnimationTrack m)
    {
        App.gameCanvas.shakeCamera = false;
        if(busy)
            reset();
    }
}
