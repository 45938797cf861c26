/**
 * Keeps a fixed pool of homing objects, one per child of a registry node, moved between a free
 * list and an active list threaded through nextFree and next. activate takes a free agent, places
 * it at a given position facing the turret's root orientation and attaches an Effect2 trail. On
 * each call, updateAll ages every active agent and then reclaims it, engages its target or steers
 * toward it. updateMovement advances each agent one pace along its head's Y axis and hit-tests
 * that step. A hit, an arrival or old age ends in resetTo, which disables the node and pushes the
 * agent back on the free list.
 */
public class Agent extends Vector3D {

    private static Agent freeList;
    private Agent nextFree;
    private static Agent activeList;
    private Agent next;
    private int pace;
    private int age;
    private Controller target;
    SceneNode node;
    SceneNode head;
    /**
     * Effect2.updateAll reads this flag to retire an effect once its agent has been reset.
     */
    boolean active;

    private Agent(SceneNode node) {
        this.node = node;
        this.node.copyOrientationFrom(null);
        // The head, the node's first child, carries the flight direction, so every child of the
        // pool node must be a group with at least one child.
        this.head = this.node.getChildNode(0);
        this.head.reset();
        // The constructor ends by pushing the new agent onto the free list, so init fills the pool
        // with no further bookkeeping.
        reset();
    }

    static void init() {
        SceneNode pool = ObjectRegistry.find(795697432);
        pool.reset();
        for (int i = 0; i < pool.getChildCount(); i++) {
            new Agent(pool.getChildNode(i));
        }
    }

    private void reset() {
        active = false;
        node.setEnabled(false);
        nextFree = freeList;  // return to free list
        freeList = this;
    }

    static void clearAll() {
        // Iterate active agent list and return all to free list.
        for (Agent o = activeList; o != null; o = o.next) {
            // reset rewrites only nextFree, so o.next still leads to the rest of the old active
            // list.
            o.reset();
        }
        activeList = null;
    }

    static boolean activate(Vector3D position, Turret turret) {
        Agent agent = freeList;
        if (agent != null) {
            // Remove from head of free list.
            freeList = agent.nextFree;

            // Add to head of active list.
            agent.next = activeList;
            activeList = agent;

            agent.target = turret.target;
            agent.age = 0;
            agent.node.copyPosition(position);
            // pace is the distance moved per movement step and is at least 19660: a turret level
            // of 30000 raises it to 30000, while a level of 10000 leaves 19660.
            agent.pace = 19660;
            if (agent.pace < turret.level) {
                agent.pace = turret.level;
            }
            // Copying the turret's orientation makes the first steps follow the direction the
            // turret faces.
            agent.head.copyOrientationFrom(turret.root);
            agent.active = true;
            agent.node.setEnabled(true);
            // If the Effect2 pool is empty, no effect is attached and activation still succeeds.
            Effect2.spawn(agent);
            return true;
        }
        return false;
    }

    private void resetTo(int color) {
        reset();
        Blinker.acquire(this.node, color, 0);
    }

    private void engage() {
        onArrive(this.target, 65536);
    }

    private void steer() {
        // The target's anchor is taken from world space into this agent's node space (direction
        // 5), so it can be compared with the head's direction.
        final Vector3D local = tmpTarget.set(this.target.anchor);
        final Vector3D lead = tmpDir;

        this.node.convertVector(local, 5);
        // convertVector transforms points, so the head's Y axis comes out offset by the head's
        // translation; subtracting the head's own coordinates leaves a direction.
        this.head.convertVector(lead.set(Vector3D.UNIT_Y), 0);
        lead.subtract(this.head);

        // Steering only happens while the target lies in the front half-space of the head.
        if (lead.dot(local.normalize()) > 0 ) {
            tmpPos.set(lead);
            tmpAxis.set(lead.cross(local));

            int angle = 102943 - FixedMath.acos(
                tmpPos.dot(lead.cross(local).normalize()));
            // Angles of 45875 or more in magnitude are left alone; smaller ones are negated and
            // clamped to 5767 per call, so 3000 turns by -3000 and 10000 by -5767.
            if (Math.abs(angle) < 45875) {
                this.head.rotate(
                    angle > 5767 ? -5767
                    : angle < -5767 ? 5767
                    : -angle, tmpAxis);
            }
        }
    }

    private static final Vector3D tmpTarget = new Vector3D();
    private static final Vector3D tmpDir = new Vector3D();
    private static final Vector3D tmpPos = new Vector3D();
    private static final Vector3D tmpAxis = new Vector3D();
    private static final Vector3D tmpOffset = new Vector3D();

    private void onArrive(ObjectRegistry structure, int color) {
        int damage;
        if (structure.kind == 2) {
            Level level = (Level) structure;
            // mode must not be -1. For example, threshold 90 at mode 2 gives 1 + 90/3 = 31.
            damage = 1 + structure.threshold / (level.mode + 1);
        } else {
            damage = 100;
        }
        structure.onInput(damage, 3);
        resetTo(color);
    }

    static final void updateAll() {
        if (activeList == null) {
            return;
        }

        // Run follow logic on all active agents.
        Agent prev = null;
        Agent o = activeList;
        do {
            boolean deactivate = false;
            // age counts updateAll calls; during the first five, no reclaim, engage or steer
            // happens, and updateMovement also skips its hit test.
            if (++o.age > 5) {  // filter new activations
                if (o.age > 50) {  // reclaim old agents
                    o.resetTo(65536);
                    deactivate = true;
                } else if (o.target != null) {
                    int distance = o.node.squaredDistanceTo(o.target.anchor);
                    // Within a squared distance of 2621 the agent engages, within 26214400 it
                    // turns toward the target, and farther away it keeps flying straight.
                    if (distance <= 2621) {
                        o.engage();
                        deactivate = true;
                    } else if (distance <= 26214400) {
                        o.steer();
                    }
                }
            }
            // prev stays on the last kept agent, so a removal unlinks only o and the walk
            // continues through o.next.
            if (deactivate) {
                // Remove from the active agents list.
                if (prev != null) {
                    prev.next = o.next;
                } else {
                    activeList = o.next;
                }
            } else {
                prev = o;
            }
        } while ((o = o.next) != null);
    }

    static final void updateMovement() {
        if (activeList == null) {
            return;
        }

        // Move all active agents.
        Agent prev = null;
        Agent o = activeList;
        do {
            // Calculate new position in world space.
            final Vector3D offset = tmpOffset.setComponents(0,
                                                            o.pace,
                                                            0);
            // Step one pace along the head's Y axis, transformed into world space.
            o.head.convertVector(offset, 4);

            boolean deactivate = false;
            PickResult hit;
            // The step is hit-tested from the agent's stored coordinates; a hit with a null object
            // lets the agent move on.
            if ((o.age > 5)
                    && (hit = PickResult.pickSegment(o, offset, o.pace)) != null) {
                ObjectRegistry target = hit.getHitObject();
                if (target != null) {
                    o.onArrive(target, 32768);
                    deactivate = true;
                }
            }
            if (deactivate) {
                // Remove from the active agent list.
                if (prev != null) {
                    prev.next = o.next;
                } else {
                    activeList = o.next;
                }
            } else {
                // The agent's own coordinates keep its last world position, which the next pick
                // starts from.
                o.node.copyPosition(o.set(offset));
                prev = o;
            }

        }
        while ((o = o.next) != null);
    }
}
