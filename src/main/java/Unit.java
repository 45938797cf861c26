/*
 * Target units are taken from six pools, one for each level, placed on a 144-slot grid by
 * spawnWave, and tracked in active. A unit stands in state 0 until tryFinish sees progress reach
 * threshold. onTick and finish then switch it to its move node and add it to activeList, where
 * updateAll lowers it each tick until retire puts it in state 2. Missiles reserve a standing unit
 * through tryAssign. When buildingsLeft reaches 0, onTick schedules a transition, and its events
 * 12 and 24 come back to onEvent for the end-of-level messages and dialog.
 */
import java.util.Stack;
import java.util.Vector;

public class Unit extends ObjectRegistry implements GameEventListener {
    /**
     * Cost by unit level, which is the pool index, before scaling by FrameState.scaleByDifficulty.
     */
    static final int[] levelCosts = {
        1000, 
        750, 
        500, 
        250, 250, 250, 250, 250, 
        0
    };
    /**
     * 0 standing, 1 sinking, 2 fallen; state 3 makes hideNodes and updateAll leave the unit alone.
     */
    int state;
    int level;
    /**
     * Grid slot set by spawnWave, 0 to 143; -1 while the unit is pooled.
     */
    int slot;
    static Unit active[];
    /**
     * The one missile reserved against this unit; updateAll clears it once that missile is
     * inactive.
     */
    Missile target;
    private static final Stack[] pools = {
        new Stack(), new Stack(), new Stack(), new Stack(), new Stack(), new Stack()
    };

    /**
     * Index s here is both the grid slot and the index into a layout row; the grid has rows of 12.
     */
    private static SceneNode positions[];
    /**
     * Units in state 1, lowered by updateAll until retire removes them.
     */
    private static final Vector activeList = new Vector();
    private SceneNode root;
    SceneNode idleNode;
    SceneNode moveNode;
    SceneNode fallNode;
    SceneNode activeNode;
    static SceneNode baseNode;
    private int sinkTicks;
    private int originZ;
    private int sinkRate;
    private static final Vector3D scratch = new Vector3D();

    /**
     * Top of the unit in its parent's frame, clamped at 0; Missile aims at this height.
     */
    int height;
    int posX;
    int posY;
    int posZ;

    static void releaseAll() {
        // baseNode is hidden even before any wave exists; active stays null until the first
        // spawnWave.
        baseNode.setEnabled(false);
        
        if(active == null) return;
        
        for(int i = 0; i < active.length; i++)
            active[i].returnToPool();
        
        active = null;
    }

    static int sumCost() {
        // Adds the difficulty-scaled cost of each unit still standing. Level 0 costs 1000 before
        // scaling, and levels 3 to 5 cost 250. Needs active to be set.
        int totalCost = 0;
        for(int i = 0; i < active.length; i++)
            if(active[i].state == 0) {
                int j = FrameState.scaleByDifficulty(levelCosts[active[i].level]);
                totalCost += j;
            }
        return totalCost;
    }

    static void init() {
        // 144 slots taken in child order from one registry node; spawnWave uses a layout index
        // directly as a slot index.
        positions = new SceneNode[144];
        SceneNode slots = ObjectRegistry.find(409057085);
        slots.reset();
        for(int i = 0; i < positions.length; i++)
            positions[i] = slots.getChildNode(i);

        SceneNode groups = ObjectRegistry.find(518251451);

        // Group i fills pool i and gives its units level i, so the node may have at most six
        // children.
        for(int i = 0; i < groups.getChildCount(); i++) {
            SceneNode group = groups.getChildNode(i);
            group.reset();
            for(int j = 0; j < group.getChildCount(); j++)
                pools[i].push(new Unit(group.getChildNode(j), i));
        }

        baseNode = ObjectRegistry.find(259905667);
        baseNode.setEnabled(false);
    }

    /**
     * Children are taken as 0 idle, 1 fall, 2 move. originZ keeps the move node's z so
     * returnToPool can restore it.
     */
    private Unit(SceneNode node, int poolIndex) {
        root = node;
        homeNode = node;
        idleNode = activeNode = root.getChildNode(0);
        moveNode = root.getChildNode(2);
        fallNode = root.getChildNode(1);
        this.idleNode.getChildNode(0).setOwner(this);
        this.moveNode.getChildNode(0).setOwner(this);
        this.fallNode.getChildNode(0).setOwner(this);
        state = 0;
        level = poolIndex;
        threshold = 300;
        maxProgress = 10;
        root.setEnabled(false);
        hideNodes();
        idleNode.setEnabled(true);
        kind = 1;
        originZ = moveNode.coordZ;
    }

    /**
     * Moves a sinking unit to state 2 with its fall node shown. baseNode is shared, so hiding it
     * here hides it for any other sinking unit too.
     */
    private void retire() {
        activeList.removeElement(this);
        state = 2;
        baseNode.setEnabled(false);
        moveNode.setEnabled(false);
        activeNode = fallNode;
        fallNode.setEnabled(true);
    }

    /**
     * Sends every sinking unit straight to state 2.
     */
    static void retireAll() {
        for(int i = 0; i < active.length; i++)
            if(active[i].state == 1)
                active[i].retire();
    }

    public void onInput(int i, int j) {
        if(state == 0)
            super.onInput(i, j);
    }

    /**
     * Only a standing unit with no missile yet accepts, so each unit gets at most one missile.
     */
    boolean tryAssign(Missile missile) {
        if(state == 0 && target == null) {
            target = missile;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the shared scratch vector, so a caller that edits it, as Missile.step does with
     * coordZ, changes it until the next call refills it.
     */
    public Vector3D getPosition() {
        scratch.coordX = posX;
        scratch.coordY = posY;
        scratch.coordZ = posZ;
        return scratch;
    }

    private void updateHeightAndPosition() {
        // height is the active node's top mesh vertex, raised by the node's z, moved into its
        // parent's frame and clamped at 0.
        Vector3D point = activeNode.topMeshVertex();
        point.coordZ += activeNode.coordZ;
        activeNode.getParent().convertVector(point, 4);
        height = point.coordZ <= 0 ? 0 : point.coordZ;
        root.convertVector(scratch.setComponents(0, 0, 0), 4);
        posX = scratch.coordX;
        posY = scratch.coordY;
        posZ = scratch.coordZ;
    }

    private boolean reduceHeight(int i) {
        // Lowers the active node and posY by i, and returns true once height reaches 0, clamping
        // it there.
        activeNode.translate(0, 0, -i);
        posY -= i;
        if((height -= i) <= 0) {
            height = 0;
            return true;
        } else {
            return false;
        }
    }

    void returnToPool() {
        // state is reset before hideNodes so that all three child nodes are hidden, even for a
        // unit that was in state 3.
        state = 0;
        activeList.removeElement(this);
        moveNode.setPosition(0, 0, originZ);
        target = null;
        slot = -1;
        hideNodes();
        idleNode.setEnabled(true);
        root.setEnabled(false);
        activeNode = idleNode;
        progress = 0;
        pools[level].push(this);
    }

    private void hideNodes() {
        if(state != 3)
        {
            idleNode.setEnabled(false);
            moveNode.setEnabled(false);
            fallNode.setEnabled(false);
        }
    }

    public void onTick() {
        // the last unit of the wave is gone
        if(--FrameState.buildingsLeft == 0 && FrameState.lives != 0) {
            Level.reset();
            Missile.releaseAll();
            App.gameCanvas.player.reset();
            App.gameCanvas.camera.paused = true;
            // Passes this as listener with event 12, so onEvent continues the end-of-level
            // sequence.
            SceneManager.scheduleTransition((int)System.currentTimeMillis(), 220, activeNode, vecA.setComponents(196608, 196608, 196608 + height),
                    activeNode, vecB.setComponents(0, 0, height),
                    0, 0, 19660, 655, 5000, this, 12);
        }
        // Always true when called from tryFinish, which checks state 0 first.
        if(state == 0) {
            idleNode.setEnabled(false);
            target = null;
            finish();
        }
    }

    /**
     * Returns true whenever the unit was still standing, whether or not it finished. Reaching
     * threshold starts onTick, which moves it to state 1.
     */
    public boolean tryFinish() {
        if(state != 0) return false;
        if(progress >= threshold) onTick();
        return true;
    }

    private void finish() {
        // baseNode is placed at the unit's x and y, at z -16384. Spawner and PlayerPool get the
        // same ground point with z 0.
        baseNode.setPosition(posX, posY, -16384);
        baseNode.setEnabled(true);
        activeNode = moveNode;
        moveNode.setEnabled(true);
        scratch.coordX = posX;
        scratch.coordY = posY;
        scratch.coordZ = 0;
        Spawner.acquire(scratch);
        PlayerPool.acquire(scratch);
        // Starting sink rate; updateAll raises it by a tenth each tick.
        sinkRate = 327;
        activeList.addElement(this);
        state = 1;
        sinkTicks = 0;
        GameCanvas.playSound(1);
    }

    static void spawnWave(int i, int j) {
        // i and j pick a layout row in SpawnTable.unitLayouts. Each entry is 6 minus a pool index,
        // so 6 takes level 0 and 1 takes level 5. Entry 7 places a marker, and any other value
        // leaves the slot empty.
        releaseAll();

        Stack stack = new Stack();

        SceneNode markers = ObjectRegistry.find(1070024825);

        int markerCount = markers.getChildCount();
        int used = 0;
        for(int s = 0; s < SpawnTable.unitLayouts[i][j].length; s++) {
            int pool = 6 - SpawnTable.unitLayouts[i][j][s];
            if(pool >= 0 && pool < pools.length) {
                // An empty pool leaves the slot unfilled instead of failing.
                if(pools[pool].isEmpty()) {}
                else {
                    Unit unit = (Unit)pools[pool].pop();
                    unit.root.copyPosition(positions[s]);
                    unit.root.copyOrientationFrom(positions[s]);
                    unit.updateHeightAndPosition();
                    unit.root.setEnabled(true);
                    unit.state = 0;
                    unit.slot = s;
                    stack.push(unit);
                }
            } else if(pool == -1 && used < markerCount) {
                SceneNode marker = markers.getChildNode(used++);
                marker.copyPosition(positions[s]);
                marker.copyOrientationFrom(positions[s]);
                marker.setEnabled(true);
            }
        }

        // Markers past the last one used are hidden, so none from an earlier wave stays visible.
        for(; used < markerCount; used++) {
            markers.getChildNode(used).setEnabled(false);
        }

        stack.trimToSize();
        int count = stack.size();
        active = new Unit[count];
        for(int n = 0; n < count; n++)
            active[n] = (Unit)stack.elementAt(n);

        stack = null;
        // onTick counts this down once per finished unit.
        FrameState.buildingsLeft = active.length;
    }

    /**
     * i is the centre slot and j the radius. With i 26 and j 1, slots 13-15, 25-27 and 37-39 are
     * hit. A damage of 10000 exceeds threshold 300, so the next updateAll finishes those units.
     */
    static void markInRange(int i, int j) {
        for(int k = 0; k < active.length; k++)
            if(active[k].state == 0) {
                int l = active[k].slot;
                // slots form rows of 12
                for(int row = -j; row <= j; row++)
                    if(l >= (i + row * 12 - j) && l <= i + row * 12 + j) {
                        active[k].progress = 10000;
                        break;
                    }

            }
    }

    static void markAll(int i) {
        for(int j = 0; j < active.length; j++)
            if(active[j].state == 0)
                active[j].progress = 10000;
    }
    private static final Vector3D vecA = new Vector3D(), vecB = new Vector3D(), vecC = new Vector3D();

    public void onEvent(int i) {
        // Event 12 comes from the transition that onTick schedules. It places the player at the
        // spawn point, queues three messages with the pilot's name, and schedules event 24.
        if(i == 12) {
            Turret.spawnNode.convertVector(vecC.setComponents(0, 0, 0), 4);
            App.gameCanvas.player.setup(vecC, 3932, 13107);

            App.gameCanvas.addMessage(StringTable.strings[0]);
            App.gameCanvas.addMessage(StringTable.strings[1]);
            App.gameCanvas.addMessage(new StringBuffer().append(StringTable.strings[2]).append(Turret.pilotName).toString());

            App.gameCanvas.player.paused = true;
            Turret.inCutscene = true;
            Vector3D pos = App.gameCanvas.player.getPosition();
            pos.coordX += 32768;
            pos.coordY += 32768;
            pos.coordZ += 65536;
            SceneManager.tryScheduleTransition((int)System.currentTimeMillis(), 220, pos,  10000, this, 24);
        } else if(i == 24 && FrameState.buildingsLeft <= 0 && FrameState.lives != 0) {
            FrameState.levelScore = Turret.combatScore;
            FrameState.totalScore += FrameState.levelScore;
            Labels.cityFallenText = new StringBuffer().append(Labels.cityNames[FrameState.levelIndex]).append(StringTable.strings[3]).append(FrameState.totalScore).toString();
            MenuScreen.showDialog(207);
        }
    }

    public static void updateAll() {
        for(int l = 0; l < active.length; l++) {
            Unit unit;
            // Units in state 3 are skipped entirely.
            if((unit = active[l]).state != 3) {
                unit.tryFinish();

                // Drops the reservation once the missile is no longer active, so another missile
                // can take this unit.
                if(unit.target != null && !unit.target.active)
                    unit.target = null;
            }
        }

        if(!activeList.isEmpty())
            for(int j = 0; j < activeList.size(); j++) {
                Unit sinking = (Unit)activeList.elementAt(j);
                // Sinking speeds up by a tenth each tick: 327 becomes 359, then 394. Reaching
                // height 0 sets sinkTicks to 400 so the unit retires at once; otherwise it retires
                // after 300 ticks.
                int step = sinking.sinkRate / 10;
                if(sinking.reduceHeight(sinking.sinkRate += step))
                    sinking.sinkTicks = 400;
                // retire takes the unit out of the list, so the next one moves back to index j.
                if(++sinking.sinkTicks >= 300) {
                    sinking.retire();
                    j--;
                }
            }
    }
}
