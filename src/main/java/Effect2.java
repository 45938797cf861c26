/**
 * Keeps a pool of visual effects, each a triple of root, tip and base nodes taken from SpawnTable,
 * on a free list and an active list. spawn binds a free effect to an Agent for up to 1000 updates.
 * Each updateAll call places the root at a fixed offset from the agent's head in world space,
 * makes the tip copy the head's orientation and spins the base. An effect goes back to the free
 * list when its lifetime runs out or its agent is no longer active.
 */
class Effect2 extends Vector3D {

    private static Effect2 freeList;
    private Effect2 nextFree;
    private static Effect2 activeList;
    private Effect2 nextActive;
    private SceneNode root;
    private SceneNode tip;
    private SceneNode base;
    private Agent owner;
    private int lifetime;

    private Effect2(int rootId, int tipId, int baseId) {
        this.root = ObjectRegistry.find(rootId);
        this.root.reset();
        this.tip = ObjectRegistry.find(tipId);
        this.tip.reset();
        this.base = ObjectRegistry.find(baseId);
        this.base.reset();
        deactivate();
    }

    private void deactivate() {
        this.root.setEnabled(false);
        this.nextFree = freeList; // free list
        freeList = this;
    }

    public static void init() {
        // entries is read in groups of three ids, so its length must be a multiple of three.
        for (int i = 0; i < SpawnTable.entries.length; i += 3) {
            new Effect2(SpawnTable.entries[i],
                        SpawnTable.entries[i + 1],
                        SpawnTable.entries[i + 2]);
        }
    }

    static void clearAll() {
        for (Effect2 e = activeList; e != null; e = e.nextActive) {
            e.deactivate();
        }
        activeList = null;
    }

    public static void spawn(Agent owner) {
        Effect2 e = freeList;
        if (e != null) {
            // take from free list
            freeList = e.nextFree;
            // add to active list
            e.nextActive = activeList;
            activeList = e;

            e.root.setEnabled(true);
            e.lifetime = 1000;
            e.owner = owner;
        }
    }

    public static void updateAll() {
        if (activeList == null) {
            return;
        }

        Effect2 prev = null;
        Effect2 e = activeList;
        do {
            // deactivate does not touch nextActive, so the loop can still step from a removed
            // effect to the next one.
            if (!e.owner.active || --e.lifetime <= 0) {
                if (prev != null) {
                    prev.nextActive = e.nextActive;
                } else {
                    activeList = e.nextActive;
                }
                e.deactivate();
            } else {
                // place root at a fixed offset from the agent's head, in world space
                Vector3D pos = e;
                // The effect object itself is the scratch vector, so its coordinates hold the
                // root's last world position.
                pos.setComponents(0, -19660, 0);
                e.owner.head.convertVector(pos, 4);
                e.root.copyPosition(pos);

                // tip follows the head's orientation, base spins about the Y axis
                e.tip.copyOrientationFrom(e.owner.head);
                e.base.rotate(34314, Vector3D.UNIT_Y);

                prev = e;
            }
        } while ((e = e.nextActive) != null);
    }
}
