/**
 * Pooled projectiles: there is one Effect per child of a registry node, and each waits on a free
 * list until fire takes one, aims it and links it into the active list. Each Effect is also its
 * own velocity, since it extends Vector3D: launch sets it to the node's forward axis scaled by
 * speed. updateAll ages each active shot and ray-picks along its velocity when it is near the
 * camera turret. On a hit it applies damage and unlinks the shot; otherwise it advances the node
 * by the velocity. init must run before fire.
 */
class Effect extends Vector3D
{
    private static Effect freeHead;
    private Effect nextFree;
    private static Effect activeHead;
    private Effect nextActive;
    private SceneNode node;
    private SceneNode targetNode;
    private int age;
    private int damage;
    private int speed;

    private Controller owner;

    /**
     * Linking into the free list through release is all init needs to do with a new Effect.
     */
    private Effect(SceneNode node)
    {
        this.node = node;
        this.node.copyOrientationFrom(null);
        targetNode = this.node.getChildNode(0);
        this.targetNode.reset();
        release();
    }

    /**
     * Only pushes onto the free list; callers must unlink from the active list themselves, as
     * updateAll and releaseAll do.
     */
    private final void release()
    {
        node.setEnabled(false);
        age = 0;
        nextFree = freeHead;
        freeHead = this;
    }

    static final void init()
    {
        SceneNode node = ObjectRegistry.find(115010167);
        node.reset();
        int poolSize = node.getChildCount();
        for(int i = 0; i < poolSize; i++)
            new Effect(node.getChildNode(i));
    }

    static final void releaseAll() {
        for(Effect e = activeHead; e != null; e = e.nextActive)
            e.release();
        activeHead = null;
    }

    private final void launch() {
        this.age = 0;
        // damage is passed to onInput: 20 for owner kind 2, otherwise 10.
        this.damage = this.owner.kind == 2 ? 20 : 10;
        this.node.setEnabled(true);
        this.targetNode.convertVector(this.set(Vector3D.UNIT_Y), 0);
        // Speed is 19660 plus the owner's level, so an owner at level 0 fires at 19660 per update.
        this.normalize().multiply(this.speed = 19660 + this.owner.level);
    }

    static final void fire(Vector3D position, Vector3D target, Controller owner) {
        Effect e = Effect.freeHead;
        // With the pool empty, the shot is dropped and no sound plays.
        if (e != null) {
            freeHead = e.nextFree;
            e.nextActive = activeHead;
            activeHead = e;

            e.owner = owner;
            e.node.copyPosition(position);
            e.node.convertVector(e.set(target), 5);
            e.targetNode.orientTo(Vector3D.UNIT_Y, e.normalize());
            e.launch();
            GameCanvas.playSound(3);
        }
    }

    static final void updateAll() {
        if(Effect.activeHead != null) {
            Effect prev = null;
            Effect e = Effect.activeHead;
            do {
                boolean shouldRelease = false;
                // A shot lives 50 updates; on the 51st it is released without a hit test.
                if(++e.age > 50) {
                    shouldRelease = true;
                } else if(ObjectRegistry.camera().anchor.squaredDistanceTo(e.node) < 21845) {
                    PickResult pickResult = PickResult.pickRay(e.node, e, e.speed);
                    if(pickResult != null) {
                        ObjectRegistry hitObj = pickResult.getHitObject();
                        // The owner is skipped so a shot cannot hit its shooter. Kinds 8 and 2
                        // take no damage but still consume the shot.
                        if(hitObj != null && hitObj != e.owner) {
                            Blinker.acquire(e.node, 32768, 0);
                            if(hitObj.kind != 8 && hitObj.kind != 2)
                                hitObj.onInput(e.damage, e.owner.kind);
                            shouldRelease = true;
                        }
                    }
                }
                if(shouldRelease) {
                    // prev stays on the last kept node, so removal splices the list in a single
                    // pass.
                    if(prev != null) prev.nextActive = e.nextActive; else Effect.activeHead = e.nextActive;
                    e.release();
                } else {
                    e.node.copyPosition(e.node.snapshot().add(e));
                    prev = e;
                }
                e = e.nextActive;
            } while(e != null);
        }
    }
}
