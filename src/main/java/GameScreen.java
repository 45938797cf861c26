/**
 * Runs one level's player-side logic. Each frame, update checks the score, steers a focus level
 * and spawns fighters from sequenceTable; when phase is 0 it picks a unit and starts an attack
 * (phase 2) or a retreat (phase 1), and fire starts a defend (phase 4). tick moves the running
 * phase on one step and spins the root, and onFinished moves a step on whenever attackTrack ends.
 * As the combined progress of this screen and its five slots passes each quarter of timeBudget, a
 * slot unlocks; past the full budget, finishLevel plays finishTrack, whose end tears down every
 * pool and shows the score screen. Nothing runs until initLevel sets active.
 */
public class GameScreen extends Controller implements FinishListener, GameEventListener {
    /**
     * Node ids switched together by setChannelsActive: hidden by initLevel and shown by
     * finishLevel.
     */
    private static final int[] channelIds = {
            99338113, 903858078, 190236541, 550356828, 910477115, 876886246, 516765959,
            156645672, 870267209, 593930629, 233810342, 947431879, 587311592, 249917578,
            527630555, 842304960, 64756827, 712791306, 657144209, 120403924, 175789767
    };
    /**
     * Five score slots. isComplete adds up the progress of all of them, while unlockSlot and
     * finishLevel act only on slots 1 to 3.
     */
    private final ObjectRegistry[] sceneSlots;
    /**
     * channels[i] is shown when sceneSlots[i + 1] unlocks.
     */
    private final SceneNode[] channels;
    /**
     * One row per FrameState.levelIndex, so levelIndex must stay within 0..6. update passes
     * the entries of a row to Level.spawnFighter in order, one per update while
     * Level.canSpawnFighter holds.
     */
    private static final int[][] sequenceTable = {
            {0, 0, 0, 0, 0, 0, 0, 0},
            {0, 0, 1, 0, 1, 0, 1, 1},
            {0, 1, 0, 1, 0, 2, 1, 1},
            {1, 2, 0, 1, 0, 2, 2, 1},
            {1, 1, 2, 1, 1, 2, 1, 2},
            {1, 2, 1, 2, 1, 2, 2, 2},
            {2, 2, 2, 2, 2, 2, 2, 2}
    };
    /**
     * This screen is its listener, so when it ends, onFinished advances the step counter of the
     * running phase.
     */
    private final AnimationTrack attackTrack;
    /**
     * Played by finishLevel; when it ends, onFinished runs the full teardown.
     */
    private final AnimationTrack finishTrack;
    /**
     * Started by initLevel; no listener is set on it here.
     */
    final AnimationTrack hitTrack;
    /**
     * Shown during retreat steps 3 to 5 and defend steps 0 to 3; reset and finishLevel hide it.
     */
    final SceneNode mainBuffer;
    /**
     * Its Z is rewritten to the unit's height in retreat step 3 and in defend step 0.
     */
    final SceneNode returnBuffer;
    /**
     * Missiles launched since the last findNextTarget; an attack starts only while this is below
     * 4.
     */
    int hitCount;
    /**
     * Ticks left before tick passes 16777215 to flashColor; triggerFlash sets it to 2.
     */
    static int flashFrames;
    /**
     * An active level that stays the focus while the camera is far from the anchor; it is replaced
     * only once it becomes inactive.
     */
    Level focusTarget;
    /**
     * Starts at 4 and drops by one per launch in updateAttack; no attack starts at 0.
     */
    int ammo;
    /**
     * Position within the current sequenceTable row; initLevel and reset set it back to 0.
     */
    int spawnIndex;
    private static int sessionCount;
    /**
     * Unit chosen by pickTarget or findNextTarget and passed to the phase handlers by tick.
     */
    Unit currentPick;
    //遊戲畫面狀態
    int phase;
    /**
     * Step of the attack sequence, 0 to 6.
     */
    int stepIndex;
    int idleTicks;
    /**
     * Step counter shared by the retreat sequence (0 to 8) and the defend sequence (0 to 4);
     * onFinished can also advance it.
     */
    int subStep;
    /**
     * Score needed to finish. It is 400 until initLevel sets it for the level.
     */
    static int timeBudget;
    /**
     * Countdown for the wait steps of the attack and retreat sequences.
     */
    int timer;
    /**
     * Sum of this screen's progress and every slot's progress, rebuilt on each isComplete call.
     */
    int totalScore;
    private static AppearanceHolder primaryLayer;
    private static AppearanceHolder secondaryLayer;
    private static AppearanceHolder tertiaryLayer;
    /**
     * Tick countdown; the root turns each time it reaches 0.
     */
    int spinCounter;
    /**
     * Static scratch vector, shared by all instances and overwritten on every rotation.
     */
    private static final Vector3D spinAxis;
    private Vector3D scratchVector;
    /**
     * Returned by getHitVector, so each call overwrites the vector a previous caller received.
     */
    private static final Vector3D hitVector;

    /**
     * Looks up the scene nodes and tracks by id and builds the five slots, leaving the anchor
     * hidden so nothing shows until initLevel.
     */
    public GameScreen() {
        hitCount = 0;
        focusTarget = null;
        ammo = 4;
        spawnIndex = 0;
        currentPick = null;
        stepIndex = 0;
        idleTicks = 0;
        subStep = 0;
        scratchVector = new Vector3D();
        sceneSlots = new ObjectRegistry[5];
        channels = new SceneNode[3];
        primaryLayer = ObjectRegistry.appearance(224196704);
        secondaryLayer = ObjectRegistry.appearance(460109683);
        tertiaryLayer = ObjectRegistry.appearance(976800959);
        kind = 7;
        anchor = ObjectRegistry.find(601622744);
        root = ObjectRegistry.find(580584758);
        root.resetPosition();
        sightNode = ObjectRegistry.find(454651396);
        sightNode.resetPosition();
        trailNode = ObjectRegistry.find(286646213);
        trailNode.resetPosition();
        attackTrack = ObjectRegistry.findTrack(950082826, 489898190);
        hitTrack = ObjectRegistry.findTrack(1022858970, 187049790);
        finishTrack = ObjectRegistry.findTrack(2159114, 575839914);
        maxProgress = 1000;
        mainBuffer = ObjectRegistry.find(203247124);
        returnBuffer = ObjectRegistry.find(380652811);
        // Keeps Y, zeroes X and Z, and then hides the buffer until retreat or defend shows it.
        mainBuffer.setPosition(0, mainBuffer.coordY, 0);
        mainBuffer.setEnabled(false);
        // Every slot starts enabled, so unlockSlot can act once for each.
        for (int i1 = 0; i1 < sceneSlots.length; ++i1) {
            sceneSlots[i1] = new ObjectRegistry();
            sceneSlots[i1].kind = 8;
            sceneSlots[i1].threshold = 300;
            sceneSlots[i1].enabled = true;
            sceneSlots[i1].maxProgress = 1000;
        }
        // Each slot gets a newly created node as both its homeNode and its trailNode, owned by the
        // slot; its sightNode comes from a separate lookup.
        sceneSlots[0].homeNode = sceneSlots[0].trailNode = ObjectRegistry.create(187049790);
        sceneSlots[0].trailNode.setOwner(sceneSlots[0]);
        sceneSlots[0].sightNode = ObjectRegistry.find(187049790);
        sceneSlots[1].homeNode = sceneSlots[1].trailNode = ObjectRegistry.create(541700597);
        sceneSlots[1].trailNode.setOwner(sceneSlots[1]);
        sceneSlots[1].sightNode = ObjectRegistry.find(174623002);
        sceneSlots[2].homeNode = sceneSlots[2].trailNode = ObjectRegistry.create(569472440);
        sceneSlots[2].trailNode.setOwner(sceneSlots[2]);
        sceneSlots[2].sightNode = ObjectRegistry.find(936550035);
        sceneSlots[3].homeNode = sceneSlots[3].trailNode = ObjectRegistry.create(466838171);
        sceneSlots[3].trailNode.setOwner(sceneSlots[3]);
        sceneSlots[3].sightNode = ObjectRegistry.find(99760576);
        sceneSlots[4].homeNode = sceneSlots[4].trailNode = ObjectRegistry.create(779361921);
        sceneSlots[4].trailNode.setOwner(sceneSlots[4]);
        sceneSlots[4].sightNode = ObjectRegistry.find(679765498);
        this.anchor.setPosition(0, 0, 786432);
        this.attackTrack.setListener(this);
        this.finishTrack.setListener(this);
        // The inherited homeNode points at the same node as trailNode, as in the slots.
        homeNode = this.trailNode;
        phase = 0;
        channels[0] = ObjectRegistry.find(441043236);
        channels[1] = ObjectRegistry.find(670129801);
        channels[2] = ObjectRegistry.find(366180810);
        // initLevel enables it again.
        this.anchor.setEnabled(false);
    }


    /**
     * About one call in twenty shows message 176; every call restarts the two-tick countdown that
     * tick ends with 16777215.
     */
    public static void triggerFlash() {
        if (App.gameCanvas.random.nextInt(20) == 0) {
            ObjectRegistry.showMessage(StringTable.strings[176]);
        }

        flashFrames = 2;
        flashColor(255 << 16);
    }

    private static void flashColor(int color) {

    }

    public void setPosition(Vector3D pos) {
        anchor.copyPosition(pos);//設定指標位置
    }

    public Vector3D getPosition() {
        return this.anchor.snapshot();
    }

    private void unlockSlot(int index) {
        // index 0..2 maps to slot index + 1 and to channel index. The enabled flag makes each
        // unlock happen only once until reset.
        final ObjectRegistry slot = sceneSlots[index + 1];
        if (slot.enabled) {
            slot.enabled = false;
            // Shakes the camera, takes a player for the slot's sightNode, spawns particles at its
            // trailNode, and swaps its homeNode for the matching channel node.
            App.gameCanvas.shakeCamera = true;
            PlayerPool.acquire(slot.sightNode);
            Particle.spawn((Bone) slot.trailNode, tertiaryLayer, 65536, 50, 6, true);
            slot.homeNode.setEnabled(false);
            this.channels[index].setEnabled(true);
        }
    }

    /**
     * Besides returning a result, this unlocks slots. With timeBudget 500 the integer thresholds
     * are 125, 250 and 375: a total of 126 unlocks sceneSlots[1], a total above 250 also unlocks
     * the second slot, above 375 the third, and only above 500 does it return true.
     */
    public boolean isComplete() {
        this.totalScore = this.progress;
        for (int i1 = 0; i1 < this.sceneSlots.length; ++i1) {
            this.totalScore += this.sceneSlots[i1].progress;
        }
        if (this.totalScore > timeBudget / 4) {
            this.unlockSlot(0);
            if (this.totalScore > timeBudget * 2 / 4) {
                this.unlockSlot(1);
                if (this.totalScore > timeBudget * 3 / 4) {
                    this.unlockSlot(2);
                    if (this.totalScore > timeBudget) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the unit in state 0 that has no target and the greatest height; the height must exceed
     * 0, and on a tie the earliest unit in Unit.active wins.
     */
    private boolean pickTarget() {
        int best = 0;
        this.currentPick = null;
        for (int i2 = 0; i2 < Unit.active.length; ++i2) {
            final Unit unit = Unit.active[i2];
            if (unit.state == 0 && unit.target == null && unit.height > best) {
                this.currentPick = unit;
                best = unit.height;
            }
        }
        return this.currentPick != null;
    }

    /**
     * isComplete runs before the pause check, so slots unlock even while paused. finishLevel
     * cannot run twice because of the finishTrack check, and when that track ends, onFinished sets
     * active to false.
     */
    public void update(int delta) {
        if (!this.active) {
            return;
        }
        if (this.isComplete() && this.finishTrack.isPlaying() != 1) {
            this.finishLevel();
        }
        if (this.paused) {
            return;
        }
        // Applies only when the camera is far from the anchor. One active level with mode > 0
        // stays the focus until it becomes inactive.
        if (FrameState.difficulty > 0 && 6553600 < ObjectRegistry.camera().anchor.squaredDistanceTo(this.anchor)) {
            if (this.focusTarget == null || !this.focusTarget.active) {
                for (int i2 = 0; i2 < Level.allTurrets.length; ++i2) {
                    if (Level.allTurrets[i2].active && Level.allTurrets[i2].mode > 0) {
                        this.focusTarget = Level.allTurrets[i2];
                        break;
                    }
                }
            }
            if (this.focusTarget != null && this.focusTarget.active) {
                // Pulls the focus level toward a point derived from the camera only while the
                // level is beyond the distance limit and not done. The point is converted with
                // mode 5, scaled, and converted back with mode 4.
                if (this.focusTarget.anchor.squaredDistanceTo(this.anchor) > 4194304 && !this.focusTarget.isDone()) {
                    final Vector3D pos = ObjectRegistry.camera().getPosition();
                    this.root.convertVector(pos, 5);
                    pos.multiply(21845);
                    this.root.convertVector(pos, 4);
                    this.focusTarget.setPosition(pos);
                }
                (this.focusTarget).linkedTarget = ObjectRegistry.camera();
                (this.focusTarget).setSticky(true);
            }
        }
        // Each row has 8 entries, so at most eight fighters spawn per level, at most one per
        // update, until spawnIndex is reset.
        if (Level.canSpawnFighter() && this.spawnIndex < GameScreen.sequenceTable[FrameState.levelIndex].length) {
            Level.spawnFighter(GameScreen.sequenceTable[FrameState.levelIndex][this.spawnIndex]);
            ++this.spawnIndex;
        }
        if (this.phase == 0) {
            // If pickTarget succeeds but hitCount has reached 4 or ammo is 0, findNextTarget runs
            // instead; it zeroes hitCount and may take a unit that is already targeted. So every
            // four attacks are followed by a retreat.
            if (Missile.hasFree() && this.pickTarget() && this.hitCount < 4 && this.ammo > 0) {
                this.phase = 2;
                this.stepIndex = 0;
            } else if (this.findNextTarget()) {
                this.phase = 1;
                this.subStep = 0;
            }
        }
    }

    public void tick() {
        if (!this.active) {
            return;
        }
        if (this.paused) {
            return;
        }
        // Any other phase value runs no handler.
        if (this.phase == 2) {
            this.updateAttack(this.currentPick);
        } else if (this.phase == 1) {
            this.updateRetreat(this.currentPick);
        } else if (this.phase == 4) {
            this.updateDefend(this.currentPick);
        }
        // spinCounter starts at 0, so the root turns on the first tick and then on every second
        // tick.
        if (this.spinCounter-- == 0) {
            this.spinCounter = 1;
            // Before each turn of 2292, spinAxis is reset to UNIT_Y and converted with mode 0
            // through root.
            this.root.convertVector(GameScreen.spinAxis.set(Vector3D.UNIT_Y), 0);
            this.root.rotate(2292, GameScreen.spinAxis);
        }
        // Starting from 2, the first tick leaves 1 and the second reaches 0 and restores 16777215;
        // at 0 nothing happens.
        if (flashFrames > 0 && --flashFrames == 0) {
            flashColor(16777215);
        }
    }

    //朝指定位置前進，每次前進 level 的距離。
    //1）與指定位置的距離 ≦ level^2，視為抵達，指標座標設為指定位置，level 歸零，回傳 true。
    //2）尚未抵達：指標座標沿（指定位置 - 指標座標）方向前進 level，回傳 false。
    private boolean approachTarget(Vector3D pos) {
        // Compares squared values, so no square root is needed, and a final step shorter than
        // level lands exactly on pos instead of overshooting it.
        if (anchor.squaredDistanceTo(pos) <= FixedMath.square(level)) {
            scratch.set(pos);
            level = 0;
            this.anchor.copyPosition(scratch);
            return true;
        }
        // scratchVector becomes the unit direction to pos, scaled by level and offset by the
        // anchor: the next point on the way.
        this.scratchVector.setDifference(pos, this.anchor).normalize().multiply(level).add(anchor);
        this.anchor.copyPosition(this.scratchVector);
        return false;
    }

    //朝指定位置前進，每次前進 level/2 的距離。
    //1）與指定位置的距離 ≦ (level/2)^2，視為抵達，指標座標設為指定位置，level 歸零，回傳 true。
    //2）尚未抵達：指標座標沿（指定位置 - 指標座標）方向前進 level/2，回傳 false。
    private boolean retreatTo(Vector3D pos) {
        // With level 19660, each call moves 9830.
        int half = level / 2;
        if (this.anchor.squaredDistanceTo(pos) <= FixedMath.square(half)) {
            this.level = 0;
            this.anchor.copyPosition(scratch.set(pos));
            return true;
        }
        scratch.setSum(this.anchor, pos.subtract(this.anchor).normalize().multiply(half));
        this.anchor.copyPosition(scratch);
        return false;
    }

    //找到當前目標物、停放攻擊軌跡、當前目標物座標
    void fire() {
        findNextTarget();
        this.attackTrack.stop();
        this.attackTrack.seek(0);
        Vector3D pos = this.currentPick.getPosition();
        // Places the anchor height + 196608 above the chosen unit before switching to defend step
        // 0.
        pos.coordZ = this.currentPick.height + 196608;
        setPosition(pos);
        this.phase = 4;
        this.subStep = 0;
        // pos is reused as the transition argument after the anchor has taken its earlier values.
        pos.coordZ = 131072;
        pos.coordX = 524288;
        pos.coordY = 327680;
        SceneManager.scheduleTransition((int) System.currentTimeMillis(), 220, this.anchor, pos, this.anchor, new Vector3D(), 0, 0, 13107, 3276, 1000000, null, 10);
    }

    /**
     * Called each tick in phase 2. Step 0 waits one tick; step 1 moves to the unit at Z 524288;
     * steps 2 and 3 hold for 65 ticks (64 decrements plus the tick that advances); step 4 launches
     * a missile; step 5 holds for 33 ticks; step 6 returns to phase 0.
     */
    void updateAttack(Unit unit) {
        if (this.phase != 2) {
            return;
        }
        // If the unit leaves state 0 the attack ends early: the jump to step 6 resets phase within
        // this same call.
        if (unit.state != 0) {
            this.attackTrack.stop();
            this.attackTrack.seek(0);
            this.stepIndex = 6;
        }
        switch (this.stepIndex) {
            case 0: {
                ++this.stepIndex;
                break;
            }
            case 1: {
                this.level = 19660;
                final Vector3D pos = unit.getPosition();
                pos.coordZ = 524288;
                if (this.approachTarget(pos)) {
                    ++this.stepIndex;
                    break;
                }
                break;
            }
            case 2: {
                this.level = 0;
                this.timer = 64;
                ++this.stepIndex;
                break;
            }
            case 3: {
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }
                ++this.stepIndex;
                break;
            }
            case 4: {
                // Each launch counts toward the limit of 4 and uses one ammo.
                Missile.acquire(this.getHitVector(), unit);
                ++this.hitCount;
                --this.ammo;
                this.timer = 32;
                ++this.stepIndex;
                break;
            }
            case 5: {
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }
                ++this.stepIndex;
                break;
            }
            case 6: {
                this.stepIndex = 0;
                this.phase = 0;
                break;
            }
        }
    }

    /**
     * The first pass matches pickTarget. If it finds no untargeted unit, the second pass ignores
     * unit.target and takes the highest unit in state 0. hitCount is zeroed every time this runs,
     * even when nothing is found.
     */
    private boolean findNextTarget() {
        int best = 0;
        this.hitCount = 0;
        this.currentPick = null;
        final int length = Unit.active.length;
        for (int i2 = 0; i2 < length; ++i2) {
            Unit unit;
            if ((unit = Unit.active[i2]).state == 0 && unit.target == null && unit.height > best) {
                this.currentPick = unit;
                best = unit.height;
            }
        }
        if (this.currentPick == null) {
            int bestAlt = 0;
            for (int i3 = 0; i3 < length; ++i3) {
                Unit unit;
                if ((unit = Unit.active[i3]).state == 0 && unit.height > bestAlt) {
                    this.currentPick = unit;
                    bestAlt = unit.height;
                }
            }
        }
        return this.currentPick != null;
    }

    /**
     * Called each tick in phase 1. Steps 3 and 7 use retreatTo, so they move half of level per
     * tick.
     */
    void updateRetreat(Unit unit) {
        if (this.phase != 1) {
            return;
        }
        switch (this.subStep) {
            case 0: {
                ++this.subStep;
                break;
            }
            case 1: {
                this.level = 19660;
                final Vector3D pos = unit.getPosition();
                pos.coordZ = 524288;
                if (this.approachTarget(pos)) {
                    ++this.subStep;
                    break;
                }
                break;
            }
            case 2: {
                this.level = 0;
                // The track is not playing here, so this only stores the end position for the next
                // play.
                this.attackTrack.seek(65536);
                ++this.subStep;
                break;
            }
            case 3: {
                this.level = 19660;
                final Vector3D pos = unit.getPosition();
                pos.coordZ = unit.height + 196608;
                if (this.retreatTo(pos)) {
                    // returnBuffer's position is converted with mode 4 through mainBuffer, given
                    // the unit's height as Z, converted back with mode 5 and written back; defend
                    // step 0 does the same.
                    final Vector3D returnPos = returnBuffer.snapshot();
                    this.mainBuffer.convertVector(returnPos, 4);
                    returnPos.coordZ = unit.height;
                    this.mainBuffer.convertVector(returnPos, 5);
                    this.returnBuffer.copyPosition(returnPos);
                    this.mainBuffer.setEnabled(true);
                    this.timer = 64;
                    this.level = 0;
                    ++this.subStep;
                    break;
                }
                break;
            }
            case 4: {
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }
                ++this.subStep;
                break;
            }
            case 5: {
                // Marks the unit's slot with 0, hides mainBuffer and stores position 0 on
                // attackTrack.
                Unit.markInRange(unit.slot, 0);
                this.timer = 32;
                ++this.subStep;
                this.mainBuffer.setEnabled(false);
                this.attackTrack.seek(0);
                break;
            }
            case 6: {
                if (this.timer > 0) {
                    --this.timer;
                    break;
                }
                ++this.subStep;
                break;
            }
            case 7: {
                this.level = 19660;
                // The target is the anchor's own position with only Z replaced, so this move runs
                // along Z alone.
                final Vector3D pos = this.getPosition();
                pos.coordZ = 524288;
                if (this.retreatTo(pos)) {
                    this.level = 0;
                    ++this.subStep;
                    break;
                }
                break;
            }
            case 8: {
                this.subStep = 0;
                this.phase = 0;
                break;
            }
        }
    }

    /**
     * Called each tick in phase 4, which fire starts. Step 1 repeats on every tick until
     * attackTrack ends and onFinished moves subStep on.
     */
    void updateDefend(Unit unit) {
        if (this.phase != 4) {
            return;
        }
        switch (this.subStep) {
            case 0: {
                this.level = 0;
                // The only transition in this class given this as its listener argument; fire and
                // finishLevel pass null.
                SceneManager.scheduleTransition((int) System.currentTimeMillis(), 220, this.anchor, null, this.currentPick.homeNode, new Vector3D(0, 0, this.currentPick.height), 0, 0, -1, 655, 30000, this, 10);
                this.attackTrack.seek(65536);
                this.mainBuffer.setEnabled(true);
                final Vector3D pos = this.returnBuffer.snapshot();
                this.mainBuffer.convertVector(pos, 4);
                pos.coordZ = unit.height;
                this.mainBuffer.convertVector(pos, 5);
                this.returnBuffer.copyPosition(pos);
                ++this.subStep;
                break;
            }
            case 1: {
                this.playAttackTrack();
                break;
            }
            case 2: {
                Unit.markAll(unit.slot);
                ++this.subStep;
                break;
            }
            case 3: {
                // resumeAttackTrack plays attackTrack. Here too, onFinished moves subStep on to 4.
                this.resumeAttackTrack();
                this.mainBuffer.setEnabled(false);
                this.attackTrack.seek(0);
                break;
            }
            case 4: {
                this.subStep = 0;
                this.phase = 0;
                break;
            }
        }
    }

    /**
     * Rewinds before playing. resumeAttackTrack instead resumes from the stored position.
     */
    public void playAttackTrack() {
        if (this.attackTrack.isPlaying() != 1) {
            this.attackTrack.seek(0);
            this.attackTrack.play();
        }
    }

    /**
     * Plays from the position last stored by stop or seek, and does nothing if the track is
     * already playing.
     */
    public void resumeAttackTrack() {
        if (this.attackTrack.isPlaying() != 1) {
            this.attackTrack.play();
        }
    }

    /**
     * Sets hitVector to (0, 72089, 0), converts it with mode 4 through sightNode, and returns the
     * shared vector.
     */
    Vector3D getHitVector() {
        this.sightNode.convertVector(GameScreen.hitVector.setComponents(0, 72089, 0), 4);
        return GameScreen.hitVector;
    }

    /**
     * Ignored while inactive. updateAll has already stopped the track before calling this.
     */
    public void onFinished(AnimationTrack track) {
        if (!this.active) {
            return;
        }
        if (track == this.attackTrack) {
            track.stop();
            // In phase 0 only the stop happens.
            if (this.phase == 2) {
                ++this.stepIndex;
            } else if (this.phase == 1 || this.phase == 4) {
                ++this.subStep;
            }
        } else if (track == this.finishTrack) {
            // Tears down every pool and list before the score screen. reset runs first so
            // this screen stops updating.
            this.reset();
            Spawner.resetAll();
            PlayerPool.resetAll();
            Level.reset();
            Missile.releaseAll();
            Particle.releaseAll();
            Blinker.releaseAll();
            Agent.clearAll();
            Effect2.clearAll();
            Effect.releaseAll();
            Effect3.resetList();
            Unit.retireAll();
            SceneManager.gameTransition.deactivate();
            SceneManager.gameTransition.applyPending();
            SceneManager.transitionPriority = 0;
            App.gameCanvas.showScoreScreen();
        }
    }

    /**
     * initLevel calls this with false and finishLevel with true.
     */
    void setChannelsActive(boolean on) {
        for (int i1 = 0; i1 < GameScreen.channelIds.length; ++i1) {
            ObjectRegistry.find(GameScreen.channelIds[i1]).setEnabled(on);
        }
    }

    /**
     * update starts this once isComplete holds. Pausing stops targeting and ticking, and the
     * finishTrack it plays both blocks a second call and, when it ends, leads to the teardown in
     * onFinished.
     */
    private void finishLevel() {
        ObjectRegistry.showMessage(StringTable.strings[177]);
        this.paused = true;
        final Vector3D pos = new Vector3D(524288, 327680, 131072);
        App.gameCanvas.shakeCamera = true;
        SceneManager.scheduleTransition((int) System.currentTimeMillis(), 300, this.anchor, pos, this.anchor, new Vector3D(), 0, 0, 13107, 3276, 100000, null, -1);
        // Shows all three channels and hides slots 1 to 3 even if unlockSlot never ran for them;
        // their enabled flags stay as they were.
        for (int i1 = 0; i1 < 3; ++i1) {
            this.sceneSlots[i1 + 1].homeNode.setEnabled(false);
            this.channels[i1].setEnabled(true);
        }
        this.mainBuffer.setEnabled(false);
        Level.reset();
        Missile.releaseAll();
        ObjectRegistry.camera().reset();
        // Joins string 183, the city name for levelIndex, and string 85.
        ObjectRegistry.showMessage(StringTable.strings[183] + Labels.cityNames[FrameState.levelIndex] + StringTable.strings[85]);
        ObjectRegistry.showMessage(StringTable.strings[86]);
        this.setChannelsActive(true);
        this.finishTrack.play();
        GameCanvas.playSound(0);
    }

    void setAmmo(int count) {
        this.ammo = count;
    }

    /**
     * Must run before update or tick do anything, because it is the only place here that sets
     * active to true.
     */
    void initLevel(int x, int y, int z) {
        setPositionFixed(x, y, z);
        this.root.copyOrientationFrom(null);//方位重置
        this.active = true;
        this.spawnIndex = 0;//生成索引歸零
        this.phase = 0;//遊戲畫面狀態=0
        this.anchor.setEnabled(true);//指標啟用
        ObjectRegistry.showMessage(StringTable.strings[87]);
        // 5242 of 65536 in progress units: with duration 2000 the stored position is 5242 × 2000 /
        // 65536 ≈ 160, and it is 0 if finishTrack has never played. The track is not playing, so
        // the value waits for the play in finishLevel.
        this.finishTrack.seek(5242);//設定結束動畫的起始位置
        this.hitTrack.play();
        setChannelsActive(false);
        // Integer math: levelIndex 0 with 4 stages gives 400 × 1 / 4 + 400 = 500.
        timeBudget = 400 * (FrameState.levelIndex + 1) / SpawnTable.tableSetA.length + 400;
    }

    /**
     * Returns the screen to its idle state and makes it inactive.
     */
    void reset() {
        this.active = false;
        this.paused = false;
        this.attackTrack.stop();
        this.finishTrack.stop();
        // stop rewinds only a looping track, so this also rewinds finishTrack when looping is
        // false.
        this.finishTrack.seek(0);
        this.phase = 0;
        this.stepIndex = 0;
        this.level = 0;
        this.progress = 0;
        this.idleTicks = 0;
        this.hitCount = 0;
        this.spawnIndex = 0;
        flashFrames = 0;
        flashColor(16777215);
        this.progress = 0;
        this.mainBuffer.setEnabled(false);
        // Every slot is enabled again, so unlockSlot can act again in the next level.
        for (int i1 = 0; i1 < this.sceneSlots.length; ++i1) {
            this.sceneSlots[i1].progress = 0;
            this.sceneSlots[i1].enabled = true;
            this.sceneSlots[i1].homeNode.setEnabled(true);
        }
        this.channels[0].setEnabled(false);
        this.channels[1].setEnabled(false);
        this.channels[2].setEnabled(false);
        this.root.copyOrientationFrom(null);
        this.anchor.setEnabled(false);
    }

    /**
     * Only event 10 is handled; any other id is ignored.
     */
    public void onEvent(int eventId) {
        if (eventId == 10) {
            // Adds Turret.combatScore to the running totalScore and shows the result in dialog
            // 208.
            FrameState.levelScore = Turret.combatScore;
            FrameState.totalScore += FrameState.levelScore;
            // Joins the city name, string 88 and the running total.
            Labels.cityWipedOutText = Labels.cityNames[FrameState.levelIndex] + StringTable.strings[88] + FrameState.totalScore;
            MenuScreen.showDialog(208);
        }
    }

    static {
        // timeBudget starts at 400, so isComplete has a threshold before the first initLevel.
        flashFrames = 0;
        sessionCount = 0;
        timeBudget = 400;
        spinAxis = new Vector3D();
        hitVector = new Vector3D();
    }
}
