/*
 * Drives a keyboard-steered flying turret in an M3G scene. Key events map to action slots that set
 * input fields. updateState turns those inputs into pitch, turn and weapon use and runs the death
 * sequence. updateMovement expires stale keys, integrates speed (level) and field of view, moves
 * the anchor through updateTimers and shows damage smoke. scanTargets casts rays every fifth call
 * to detect hits and collisions, while findTarget, drawReticle and drawMarker pick and draw
 * targets around a screen centre of (120, 160). The speed bounds, fire offsets, camera transforms,
 * option flags and scratch vectors are static, so every instance shares them; init must run before
 * scanTargets, and refreshCamera before projectToScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

/**
 * The transitions scheduled in updateState and onEvent are handed this object together with codes
 * 3 and 5, the two codes onEvent handles.
 */
public class Turret extends Controller implements GameEventListener {

    /**
     * Shared scratch vectors: a value left in one lasts only until the next method that reuses it,
     * and scratchVecA is also passed to SceneManager as an argument.
     */
    private static final Vector3D scratchVecA = new Vector3D();
    private static final Vector3D scratchVecB = new Vector3D();
    private static final Vector3D scratchVecC = new Vector3D();
    static SceneNode spawnNode;
    static boolean inCutscene;
    /**
     * Lower and upper bounds for level, written by setup and setupWithOptions; being static, the
     * latest call sets them for every turret.
     */
    private static int minSpeed;
    private static int maxSpeed = 13107;
    protected static SceneNode[] meshes;
    /**
     * Two muzzle offsets that tryFireShot alternates between; each constructor call rewrites both
     * entries.
     */
    protected static Vector3D[] fireOffsets = new Vector3D[2];
    private static final Vector3D fireOrigin = new Vector3D(0, 3932, 0);
    /**
     * Nearest targetable controller chosen by findTarget, or the first enemy hit by a scanTargets
     * ray while none is set; null when nothing qualifies.
     */
    Controller target;
    /**
     * Missile ammunition; tryFireShot spends one only when Agent.activate accepts the shot.
     */
    int shotCount;
    int fireIndex;
    /**
     * Zero means ready; a nonzero value counts up in updateTimers until it wraps back to zero.
     */
    protected int fireCooldown;
    protected int gunCooldown;
    protected boolean useSideIndicators = false;
    /**
     * Last press time per action code 0 to 7 from keyToAction, compared by expireKeys against one
     * second before now.
     */
    private final int[] keyPressTimes = new int[8];
    protected final AppearanceHolder probe = ObjectRegistry.appearance(303521568);
    /**
     * Five slots, but scanTargets fills and casts only indices 0, 2 and 4, and fills them by mesh
     * index, so SpawnTable.nodeIds may hold at most five entries.
     */
    private Vector3D[] rayOrigins = {new Vector3D(), new Vector3D(), new Vector3D(), new Vector3D(), new Vector3D()};
    private Vector3D rayDirection = new Vector3D(Vector3D.UNIT_Y);
    /**
     * Shared buffers for projectToScreen: projection is filled by refreshCamera and worldToCamera
     * is recomputed on each projection.
     */
    private static final Vector3D tmpVec = new Vector3D();
    private static final float[] orientation = new float[4];
    private static final Transform projection = new Transform();
    private static final Transform worldToCamera = new Transform();
    private static final float[] homogeneousPoint = new float[4];
    static Camera activeCamera;
    /**
     * Written by projectToScreen and read by drawReticle straight after the call.
     */
    int screenX;
    int screenY;
    /**
     * Recomputed on every updateTimers call; true while the last step left the allowed volume.
     */
    private boolean outOfBounds = false;
    /**
     * When set, a ray hit on a kind 9 object turns the turret away instead of wrecking it; hasZoom
     * does the same for kind 1.
     */
    boolean locked = false;
    boolean hasZoom = false;
    /**
     * Options where only the value 1 enables the behaviour: autoLevel eases the turret level when
     * idle, holdBoost keeps boost only while held (any other value toggles it), and autoFire lets
     * scanTargets fire the guns on a ray hit.
     */
    static int autoLevel = 0;
    static int holdBoost = 1;
    static int autoFire = 1;
    /**
     * Flipped by each drawReticle call that reaches the draw, so the box shows on every other such
     * call.
     */
    private boolean blinkState = false;
    private boolean running = false;
    /**
     * Input states set by key presses: pitch and turn are -1, 0 or 1, the rest 0 or 1. Releases,
     * expireKeys and clearInputs return them to 0.
     */
    private int pitchInput;
    private int turnInput;
    private int gunInput;
    private int missileInput;
    private int boostInput;
    private int autoGunInput;
    SceneNode smokeNode;
    SceneNode smokeOrientNode;
    SceneNode smokeSpinNode;
    /**
     * True between enterOutOfBounds and exitOutOfBounds.
     */
    boolean aimMode = false;
    private SceneNode aimNode;
    private SceneNode lockNode;
    private SceneNode exhaustLeft;
    private SceneNode goggles;
    private SceneNode exhaustRight;
    private SceneNode jet;
    /**
     * Shown in the shot-down dialog text built by onEvent.
     */
    static int combatScore;
    static String pilotName = StringTable.strings[89];
    private boolean dead = false;
    /**
     * While set, updateLights enables one of the four indicator models; otherwise all four are
     * off.
     */
    static boolean menuOpen;
    /**
     * Static; set by scanTargets when any ray hits an object of kind 2, 6 or 8, and read by
     * updateLights.
     */
    private static boolean hasTarget;
    int speedRatio = 0;
    private int deathTimer = 0;
    /**
     * Evaluated once at class load while maxSpeed is still 13107: (13107 - 3932) / 12 = 764 per
     * tick. Later writes to maxSpeed in setup do not change it.
     */
    private static final int boostAccel = (maxSpeed - 3932) / 12;
    /**
     * Evaluated at class load like boostAccel: (13107 - 3932) / 30 = 305 per tick.
     */
    private static final int idleDecel = (maxSpeed - 3932) / 30;
    /**
     * Per-tick field-of-view steps, set only by setupWithOptions.
     */
    private int fovWidenStep;
    private int fovNarrowStep;
    Vector3D boostScaleLarge = new Vector3D(65536, 65536, 65536);
    Vector3D boostScaleSmall = new Vector3D(49152, 54613, 49152);
    boolean flickerOn = true;
    /**
     * Idle exhaust scales: 0.75 and 0.5 wide by 0.5 and one third tall, against the boost pair of
     * 1.0 and 0.75 wide by 1.0 and about 0.83 tall.
     */
    Vector3D idleScaleLarge = new Vector3D(49152, 32768, 49152);
    Vector3D idleScaleSmall = new Vector3D(32768, 21845, 32768);
    /**
     * pitchHeld follows pitch input on each updateWeapons call; pitchNodesShown remembers what
     * goggles and jet were last set to.
     */
    private boolean pitchHeld;
    private boolean pitchNodesShown;
    /**
     * findTarget returns while this counts 0 to 4 and searches when it reaches 5, so it searches
     * on every sixth call.
     */
    int tickCounter;
    private static final Vector3D scratchVecD = new Vector3D();
    private static final Vector3D scratchVecE = new Vector3D();
    private static final Vector3D scratchVecF = new Vector3D();
    /**
     * scanTargets returns on the four calls after a scan and scans on the fifth; setting it to 4
     * makes the next call scan.
     */
    int frameTicks;
    private static final Vector3D scratchVecG = new Vector3D();
    private static final Vector3D scratchVecH = new Vector3D();
    private static final Vector3D scratchVecI = new Vector3D();

    public void setShotCount(int i) {
        shotCount = i;
    }

    public void addShots(int i) {
        shotCount += i;
    }

    /**
     * Adds i × 327 to level and clamps it to the shared bounds. From level 5000 with minSpeed
     * 3932, adjustSpeed(-3) gives 4019, and a second call clamps to 3932.
     */
    void adjustSpeed(int i) {
        // Each unit is 327, about 0.005 in 16.16. The upper bound is checked first, so minSpeed
        // wins if the bounds cross.
        level += i * 327;
        if (level > maxSpeed) {
            level = maxSpeed;
        } else if (level < minSpeed) {
            level = minSpeed;
        }
    }

    /**
     * Also enables the anchor, which the constructor and reset leave disabled.
     */
    void activate() {
        active = true;
        anchor.setEnabled(true);
    }

    private void setAnchorEnabled(boolean flag) {
        anchor.setEnabled(flag);
    }

    /**
     * Fires one missile when ammunition remains and the cooldown is ready. The cooldown starts
     * even if Agent.activate refuses, and updateTimers takes 15 calls to bring it back to 0, so a
     * refused attempt also blocks firing for that span.
     */
    private boolean tryFireShot() {
        if (shotCount > 0 && fireCooldown == 0) {
            fireCooldown++;
            // The offset is copied into tmpVec first so that converting it leaves the shared
            // fireOffsets entry unchanged.
            sightNode.convertVector(tmpVec.set(fireOffsets[fireIndex]), 4);
            if (Agent.activate(tmpVec, this)) {
                shotCount--;
                // Alternates between the two offsets: 0, 1, 0, and so on.
                if (++fireIndex == fireOffsets.length) {
                    fireIndex = 0;
                }
                GameCanvas.playSound(2);
                return true;
            }
        }
        return false;
    }

    private void fireGuns() {
        // At most one gun shot per cooldown cycle; the current level is passed on to
        // Effect3.applyHit.
        if (gunCooldown == 0) {
            gunCooldown++;
            trailNode.convertVector(tmpVec.set(fireOrigin), 4);
            Effect3.applyHit(tmpVec, root, level);
        }
    }

    // Rotates about the local X axis, undoing the turn if it would tip the nose too far
    private void pitchBy(int i) {
        // Saves the orientation so that a rejected rotation can be restored exactly. k is the Z
        // component of local Y before rotating, and l its magnitude after. The turn is undone only
        // when that magnitude passes 62361 (about 0.95) and has grown. Going from 0.90 to 0.96 is
        // undone, while 0.97 to 0.96 is kept, so a turret already past the limit can still move
        // back.
        root.node.getOrientation(orientation);
        root.convertVector(tmpVec.set(Vector3D.UNIT_Y), 0);
        int k = tmpVec.coordZ;
        root.convertVector(tmpVec.set(Vector3D.UNIT_X), 0);
        root.rotate(i, tmpVec);
        root.convertVector(tmpVec.set(Vector3D.UNIT_Y), 0);
        int l = Math.abs(tmpVec.coordZ);
        if (l > 62361 && l > Math.abs(k)) {
            root.setOrientation(orientation[0], orientation[1], orientation[2], orientation[3]);
        }
    }

    /**
     * Rotates about local Y as given by convertVector mode 0; unlike pitchBy, no limit is applied.
     */
    private void turnBy(int i) {
        root.convertVector(tmpVec.set(Vector3D.UNIT_Y), 0);
        root.rotate(i, tmpVec);
    }

    public void setPosition(Vector3D copyTarget) {
        anchor.copyPosition(copyTarget);
    }

    public Vector3D getPosition() {
        return anchor.snapshot();
    }

    /**
     * Caches the active camera and its projection. projectToScreen uses both, so this must run
     * after the scene's camera changes and before projecting.
     */
    static final void refreshCamera() {
        activeCamera = SceneLoader.root.getActiveCamera();
        activeCamera.getProjection(projection);
    }

    // Projects a world point to screen coordinates; returns the depth, or 0 if behind the camera
    final int projectToScreen(Vector3D vector3d) {
        SceneLoader.root.getTransformTo(activeCamera, worldToCamera);
        // 1.5258789e-05 is 1/65536, which turns the 16.16 coordinates into floats.
        homogeneousPoint[0] = vector3d.coordX * 1.5258789e-05F;
        homogeneousPoint[1] = vector3d.coordY * 1.5258789e-05F;
        homogeneousPoint[2] = vector3d.coordZ * 1.5258789e-05F;
        homogeneousPoint[3] = 1.0F;
        worldToCamera.transform(homogeneousPoint);
        projection.transform(homogeneousPoint);
        // f1 is w after projection; for a perspective camera it is the distance in front, so
        // points nearer than 1.0 or behind give 0. Example: normalized x 0.5 and y 0.5 land at
        // (180, 80), with screen Y growing downwards, and a w of 2.0 returns 131072.
        float f1 = homogeneousPoint[3];
        if (f1 >= 1.0F) {
            float f2 = 1.0F / f1;
            screenX = 120 + (int) (homogeneousPoint[0] * f2 * 120F);
            screenY = 160 - (int) (homogeneousPoint[1] * f2 * 160F);
            return (int) (f1 * 65536.0F);
        }
        return 0;
    }

    public void onInput(int i, int j) {
        // Damage accumulates into progress, which drives the smoke threshold in
        // updateMovement.
        progress += i;
        lastAttackerKind = j;
        App.gameCanvas.shakeCamera = true;
        // The two messages appear only for an attacker of kind 2 or 6 when isDone already reports
        // true and dead is not yet set.
        if ((j == 2 || j == 6) && !dead && isDone()) {
            App.gameCanvas.clearMessages();
            ObjectRegistry.showMessage(StringTable.strings[90]);
            ObjectRegistry.showMessage(StringTable.strings[91]);
        }
    }

    public boolean isVisibleAt(Vector3D vector3d) {
        // Converts the caller's vector in place with mode 5, then tests its length against 91505.
        root.convertVector(vector3d, 5);
        return FixedMath.sqrt(vector3d.squaredLength()) < 91505;
    }

    void updateLights() {
        // With menuOpen, exactly one model is enabled: right or left when useSideIndicators is
        // set, bottom or top otherwise, with hasTarget choosing right or bottom.
        if (menuOpen) {
            if (useSideIndicators) {
                if (hasTarget) {
                    App.gameCanvas.leftModel.setEnabled(false);
                    App.gameCanvas.rightModel.setEnabled(true);
                } else {
                    App.gameCanvas.leftModel.setEnabled(true);
                    App.gameCanvas.rightModel.setEnabled(false);
                }
                App.gameCanvas.topModel.setEnabled(false);
                App.gameCanvas.bottomModel.setEnabled(false);
            } else {
                if (hasTarget) {
                    App.gameCanvas.topModel.setEnabled(false);
                    App.gameCanvas.bottomModel.setEnabled(true);
                } else {
                    App.gameCanvas.topModel.setEnabled(true);
                    App.gameCanvas.bottomModel.setEnabled(false);
                }
                App.gameCanvas.leftModel.setEnabled(false);
                App.gameCanvas.rightModel.setEnabled(false);
            }
        } else {
            App.gameCanvas.leftModel.setEnabled(false);
            App.gameCanvas.rightModel.setEnabled(false);
            App.gameCanvas.topModel.setEnabled(false);
            App.gameCanvas.bottomModel.setEnabled(false);
        }
    }

    static void resetCombatScore() {
        combatScore = 0;
    }

    /**
     * Rebuilds target on each search, so it becomes null when nothing qualifies. Missiles and
     * level turrets use <=, so a later one at equal distance replaces an earlier one; the camera
     * needs a strictly smaller distance. Flags.missilesEnabled and Flags.levelsEnabled switch off
     * whole groups.
     */
    void findTarget() {
        if (tickCounter++ < 5) {
            return;
        }
        tickCounter = 0;
        // Starting at Integer.MAX_VALUE lets the first targetable candidate win.
        int i = Integer.MAX_VALUE;
        target = null;
        if (Flags.missilesEnabled) {
            for (int j = 0; j < Missile.pool.length; j++) {
                Missile missile = Missile.pool[j];
                if (missile.active && isTargetable(missile)) {
                    int k = anchor.squaredDistanceTo(missile.anchor);
                    if (k <= i) {
                        i = k;
                        target = missile;
                    }
                }
            }

        }
        if (Flags.levelsEnabled) {
            for (int l = 0; l < Level.allTurrets.length; l++) {
                Level level = Level.allTurrets[l];
                if (level.active && isTargetable(level)) {
                    int i1 = anchor.squaredDistanceTo(level.anchor);
                    if (i1 <= i) {
                        i = i1;
                        target = level;
                    }
                }
            }

        }
        GameScreen camera = App.gameCanvas.camera;
        if (camera.active && isTargetable(camera)) {
            int j1 = anchor.squaredDistanceTo(camera.anchor);
            if (j1 < i) {
                i = j1;
                target = camera;
            }
        }
    }

    /**
     * Converts the controller's anchor into root's frame with mode 5 and requires the cosine
     * between it and local Y to exceed 61603/65536, about 0.94, which is within roughly 20
     * degrees. Overwrites scratchVecD.
     */
    boolean isTargetable(Controller controller) {
        root.convertVector(scratchVecD.set(controller.anchor), 5);
        return scratchVecD.normalize().dot(Vector3D.UNIT_Y) > 61603;
    }

    /**
     * Projects through the camera cached by refreshCamera.
     */
    void drawReticle(Graphics graphics) {
        if (!dead && target != null && Flags.showReticle) {
            int i = projectToScreen(target.anchor);
            // Draws only for a depth above 1.0 and a position inside x 5 to 239 and y 5 to 283.
            // The cross lines are added when missiles remain and the depth is under 983000, about
            // 15.0.
            if (i > 65536 && screenX >= 5 && screenX < 240 && screenY >= 5 && screenY < 284) {
                graphics.setColor(0xff0000);
                if (blinkState = !blinkState) {
                    graphics.drawRect(screenX - 4, screenY - 4, 8, 8);
                }
                if (shotCount > 0 && i < 983000) {
                    graphics.drawLine(screenX, screenY - 3, screenX, screenY - 7);
                    graphics.drawLine(screenX, screenY + 3, screenX, screenY + 7);
                    graphics.drawLine(screenX - 7, screenY, screenX - 3, screenY);
                    graphics.drawLine(screenX + 3, screenY, screenX + 7, screenY);
                }
            }
        }
    }

    void drawMarker(Graphics graphics) {
        // The game camera's anchor, converted with mode 5 through the current camera node; when
        // its squared length is under 2359296, StringTable.strings[96] is queued as pending text.
        Renderer3D.getCamera().convertVector(scratchVecE.set(App.gameCanvas.camera.anchor), 5);
        int i = scratchVecE.squaredLength();
        if (i < 2359296) {
            App.gameCanvas.pendingText = StringTable.strings[96];
        }
        int j = FixedMath.sqrt(i);
        // Long products keep projectionScale × coordinate from overflowing an int before the
        // division by the length and the shift back from 16.16. The result is placed about a
        // centre of (120, 160) with Y inverted, and the three lines draw a small triangle whose
        // apex is 2 pixels above that point.
        int k = (int) ((long) ScreenMetrics.projectionScale * (long) scratchVecE.coordX / j >> 16) + 120;
        int l = 160 - (int) ((long) ScreenMetrics.projectionScale * (long) scratchVecE.coordY / j >> 16);
        graphics.setColor(0xff0000);
        graphics.drawLine(k, l - 2, k - 2, l + 2);
        graphics.drawLine(k - 2, l + 2, k + 2, l + 2);
        graphics.drawLine(k, l - 2, k + 2, l + 2);
    }

    public void updateWeapons() {
        // Runs once per updateState while in bounds: pitch 5120 and turn 13106 per call, guns when
        // either the key or the ray-driven autoGunInput is set, and a missile attempt while its
        // key is held.
        if (pitchInput != 0) {
            pitchHeld = true;
            pitchBy(pitchInput * 5120);
        } else {
            pitchHeld = false;
        }
        if (turnInput != 0) {
            turnBy(turnInput * 2 * 6553);
        }
        if (gunInput != 0 || autoGunInput != 0) {
            fireGuns();
        }
        if (missileInput != 0) {
            tryFireShot();
        }
    }

    // Maps each direction key to the next one clockwise
    static final int rotateKeyCode(int i) {
        if (i == SettingsStore.keyUp) {
            return SettingsStore.keyRight;
        }
        if (i == SettingsStore.keyRight) {
            return SettingsStore.keyDown;
        }
        if (i == SettingsStore.keyDown) {
            return SettingsStore.keyLeft;
        }
        if (i == SettingsStore.keyLeft) {
            return SettingsStore.keyUp;
        }
        return i;
    }

    /**
     * Converts a key code to an action slot: 0 missile, 1 boost, 2 guns, 3 and 4 pitch, 5 and 6
     * turn, 7 skip, -1 none.
     */
    private static int keyToAction(int i, boolean repeat) {
        int j = -1;
        // Because the code is rotated first, the stored direction keys act a quarter turn round:
        // pressing keyUp is matched as keyRight and gives 6.
        i = rotateKeyCode(i);
        int k;
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // that case counts as no game action.
        try {
            k = App.gameCanvas.getGameAction(i);
        } catch (IllegalArgumentException _ex) {
            k = -1;
        }
        // Repeats never map to action 0, so holding the key does not refresh keyPressTimes[0] and
        // missileInput expires one second after the first press. The first match wins, so
        // KEY_NUM8 is tested before keyUp and keyMap[0].
        if (!repeat && (i == SettingsStore.keyMap[4] || k == Canvas.GAME_A)) {
            j = 0;
        } else if (i == SettingsStore.keyMap[6] || k == Canvas.GAME_B) {
            j = 1;
        } else if (i == SettingsStore.keyMap[5]) {
            j = 2;
        } else if (i == SettingsStore.keyLeft || i == SettingsStore.keyMap[3]) {
            j = 5;
        } else if (i == SettingsStore.keyRight || i == SettingsStore.keyMap[2]) {
            j = 6;
        } else if (i == SettingsStore.keyDown || i == SettingsStore.keyMap[1]) {
            j = 3;
        } else if (i == Canvas.KEY_NUM8) {
            j = 7;
        } else if (i == SettingsStore.keyUp || i == SettingsStore.keyMap[0]) {
            j = 4;
        }
        return j;
    }

    void onKeyPressed(int i, boolean repeat) {
        // Ignored once dead. During a cutscene any key first calls SceneManager.skipCurrent and
        // then still sets its input.
        if (dead) {
            return;
        }
        if (inCutscene) {
            SceneManager.skipCurrent();
        }
        // The time is recorded before the key is acted on, so expireKeys sees the press as fresh.
        recordKeyTime(i, repeat);
        switch (keyToAction(i, repeat)) {
            case 2:
                gunInput = 1;
                break;
            case 0:
                missileInput = 1;
                break;
            case 1:
                // With holdBoost 1, boost holds only while the key is down. Other modes toggle on
                // each press, and the sound plays only when switching on.
                if (holdBoost == 1) {
                    if (boostInput == 0) {
                        GameCanvas.playSound(-1);
                    }
                    boostInput = 1;
                } else {
                    boostInput = boostInput == 1 ? 0 : 1;
                    if (boostInput == 1) {
                        GameCanvas.playSound(-1);
                    }
                }
                break;
            case 3:
                pitchInput = 1;
                break;
            case 4:
                pitchInput = -1;
                break;
            case 6:
                turnInput = 1;
                onAxisChanged(turnInput);
                break;
            case 5:
                turnInput = -1;
                onAxisChanged(turnInput);
                break;
            case 7:
                SceneManager.skipCurrent();
                break;
        }
    }

    /**
     * Empty hook, called with the new turnInput whenever key handling or expireKeys changes the
     * turn.
     */
    void onAxisChanged(int i) {
    }

    /**
     * Unlike presses, releases are handled even when dead.
     */
    void onKeyReleased(int i, boolean repeat) {
        switch (keyToAction(i, repeat)) {
            case 2:
                gunInput = 0;
                break;
            case 0:
                missileInput = 0;
                break;
            case 1:
                if (holdBoost == 1) {
                    boostInput = 0;
                }
                break;
            // Releasing either pitch key clears pitch, even while the other is still down.
            case 3:
            case 4:
                pitchInput = 0;
                break;
            case 6:
                turnInput = 0;
                onAxisChanged(turnInput);
                break;
            case 5:
                turnInput = 0;
                onAxisChanged(turnInput);
                break;
        }
    }

    void recordKeyTime(int i, boolean repeat) {
        // Uses the same mapping as the press, so a repeated missile key records no time.
        int j = keyToAction(i, repeat);
        if (j != -1) {
            keyPressTimes[j] = (int) System.currentTimeMillis();
        }
    }

    // Releases inputs whose key has not been seen for a second
    private void expireKeys() {
        // The cut-off is one second before now, so a held key stays active only while repeat
        // presses keep its time fresh.
        int i = (int) System.currentTimeMillis() - 1000;
        if (missileInput == 1 && keyPressTimes[0] < i) {
            missileInput = 0;
        }
        // When boost toggles (holdBoost other than 1), boostInput stays latched.
        if (holdBoost == 1 && boostInput == 1 && keyPressTimes[1] < i) {
            boostInput = 0;
        }
        if (gunInput == 1 && keyPressTimes[2] < i) {
            gunInput = 0;
        }
        if (turnInput == -1 && keyPressTimes[5] < i) {
            turnInput = 0;
            onAxisChanged(turnInput);
        }
        if (turnInput == 1 && keyPressTimes[6] < i) {
            turnInput = 0;
            onAxisChanged(turnInput);
        }
        if (pitchInput == 1 && keyPressTimes[3] < i) {
            pitchInput = 0;
        }
        if (pitchInput == -1 && keyPressTimes[4] < i) {
            pitchInput = 0;
        }
    }

    private void flashAtAnchor() {
        Blinker.acquire(anchor, 16384, 0);
    }

    private void enterOutOfBounds() {
        // Called on each updateTimers step that lands out of bounds, so speed drops by 981 per
        // step down to minSpeed. aimNode moves to the anchor on every step, while lockNode takes
        // root's orientation only on the first.
        adjustSpeed(-3);
        aimNode.copyPosition(anchor);
        if (!aimMode) {
            lockNode.copyOrientationFrom(root);
        }
        aimMode = true;
        aimNode.setEnabled(true);
    }

    private void exitOutOfBounds() {
        aimMode = false;
        aimNode.setEnabled(false);
    }

    private void steerToward(Vector3D vector3d) {
        // Turns local Y toward the normalized target at rate 13107. If turnToward returns more
        // than 10294, local Z is then turned toward the target direction with its Y part removed.
        // Otherwise turnClamped eases local Z toward root's own Z flattened the same way. The
        // argument vector is overwritten.
        Vector3D vector3d1 = scratchVecA.set(Vector3D.UNIT_Y);
        root.convertVector(vector3d1, 0);
        if (root.turnToward(vector3d1, vector3d.normalize(), 13107) > 10294) {
            vector3d1.set(Vector3D.UNIT_Z);
            root.convertVector(vector3d, 1);
            vector3d.coordY = 0;
            vector3d.normalize();
            root.convertVector(vector3d1, 0);
            root.convertVector(vector3d, 0);
            root.turnToward(vector3d1, vector3d, 5242);
        } else {
            vector3d1.set(Vector3D.UNIT_Z);
            root.convertVector(vector3d.set(Vector3D.UNIT_Z), 1);
            root.convertVector(vector3d1, 0);
            vector3d.coordY = 0;
            root.convertVector(vector3d.normalize(), 0);
            root.turnClamped(vector3d1, vector3d, 0, 5242);
        }
    }

    public void updateState(int i) {
        // Per-update driver. It does nothing while inactive, and during a cutscene it only forces
        // the dead spin.
        if (!active) {
            return;
        }
        if (dead) {
            // A dead turret spins with turn and pitch forced to 1 while level is above 0. This is
            // set before the inCutscene return, so it holds during a cutscene.
            turnInput = level <= 0 ? 0 : 1;
            pitchInput = turnInput;
            boostInput = 0;
        }
        if (inCutscene) {
            return;
        }
        // While out of bounds, steering toward the origin converted through the anchor with mode 5
        // replaces updateWeapons, so no input or weapon is applied.
        if (outOfBounds) {
            anchor.convertVector(scratchVecF.setComponents(0, 0, 0), 5);
            steerToward(scratchVecF);
        } else {
            updateWeapons();
        }
        // Once isDone holds, the one-time part runs under the dead guard, and each later call
        // returns before the levelling code.
        if (isDone()) {
            if (level > 0) {
                // adjustSpeed clamps at minSpeed, so level reaches 0 here only when minSpeed
                // is 0 or lower.
                adjustSpeed(-2);
            }
            if (!dead) {
                FrameState.lives--;
                App.gameCanvas.clearMessages();
                ObjectRegistry.showMessage(StringTable.strings[90]);
                ObjectRegistry.showMessage(StringTable.strings[97]);
                Particle.spawn((Bone) trailNode, probe, 65536, 50, 0, true);
                GameCanvas.playSound(0);
                dead = true;
                Vector3D vector3d = getPosition();
                // A wreck at level 0 is hidden at once, and a camera transition with code 3
                // follows. A moving wreck schedules code 5, which onEvent answers by exploding and
                // then scheduling code 3.
                if (level == 0) {
                    vector3d.coordZ += 32768;
                    vector3d.coordX += 32768;
                    vector3d.coordY += 32768;
                    smokeNode.setEnabled(false);
                    setAnchorEnabled(false);
                    root.setEnabled(false);
                    SceneNode cameraNode = Renderer3D.getCamera();
                    Vector3D vector3d2 = cameraNode.snapshot();
                    cameraNode.getParent().convertVector(vector3d2, 4);
                    SceneManager.scheduleTransition(i, 200, null, vector3d2, anchor, scratchVecA.setComponents(0, 0, 0), -32768, 0, 13107, 655, 70, this, 3);
                } else {
                    vector3d.coordZ += 16384;
                    vector3d.coordX += 16384;
                    vector3d.coordY += 16384;
                    SceneManager.tryScheduleTransition(i, 200, vector3d, 4000, this, 5);
                }
            }
            if (deathTimer == 0 && level != 0) {
                flashAtAnchor();
            }
            // deathTimer cycles 0, 1, 2, so a wreck with level above 0 flashes at its anchor every
            // third update.
            if (++deathTimer > 2) {
                deathTimer = 0;
            }
            return;
        }
        if (!outOfBounds) {
            // With no input and autoLevel 1, local Y and local Z ease back toward horizontal.
            if (pitchInput == 0 && turnInput == 0 && autoLevel == 1) {
                Vector3D vector3d1 = scratchVecA.set(Vector3D.UNIT_Y);
                root.convertVector(vector3d1, 0);
                Vector3D vector3d3 = scratchVecB.set(vector3d1);
                vector3d3.coordZ = 0;
                vector3d3.normalize();
                root.turnClamped(vector3d1, vector3d3, 5719, 2184);
                Vector3D vector3d2 = scratchVecB.set(Vector3D.UNIT_Z);
                root.convertVector(vector3d2, 0);
                Vector3D vector3d4 = scratchVecC.set(Vector3D.UNIT_Z);
                root.convertVector(vector3d4, 1);
                vector3d4.coordY = 0;
                vector3d4.normalize();
                root.convertVector(vector3d4, 0);
                root.turnClamped(vector3d2, vector3d4, 5719, 13106);
            }
            // Above z = 0 and while moving, the turret rotates about the Z axis by a 32nd of how
            // far local X sits from perpendicular to Z. An acos of 90000 gives (102943 - 90000) >>
            // 5 = 404, which is applied; 95000 gives 248, which is ignored.
            if (anchor.coordZ > 0 && level > 0) {
                root.convertVector(scratchVecF.set(Vector3D.UNIT_X), 0);
                // Shift binds looser than minus, so this is (102943 - acos(...)) >> 5; 102943 is
                // about π/2 × 65536, and results under 381 in magnitude are not applied.
                int j = 102943 - FixedMath.acos(scratchVecF.dot(Vector3D.UNIT_Z)) >> 5;
                if (Math.abs(j) > 381) {
                    root.rotate(j, Vector3D.UNIT_Z);
                }
            }
        }
        if (pitchHeld != pitchNodesShown) {
            // Goggles and jet follow pitchHeld, which is true while pitch input is held. They
            // are touched only when it changes.
            goggles.setEnabled(pitchNodesShown = pitchHeld);
            jet.setEnabled(pitchNodesShown);
        }
    }

    static void init() {
        // Must run before any scanTargets call, since that reads meshes.
        spawnNode = ObjectRegistry.find(416607421);
        meshes = new SceneNode[SpawnTable.nodeIds.length];
        for (int i = 0; i < SpawnTable.nodeIds.length; i++) {
            meshes[i] = ObjectRegistry.find(SpawnTable.nodeIds[i]);
        }

    }

    public Turret(int i, int j, int k, int l) {
        // Looks up anchor (i), root (j) and sightNode (k), and creates trailNode from l, which
        // also serves as homeNode. The anchor stays disabled until activate. threshold ends at
        // 300, the value the smoke check in updateMovement uses.
        sightNode = ObjectRegistry.find(k);
        trailNode = ObjectRegistry.create(l);
        anchor = ObjectRegistry.find(i);
        root = ObjectRegistry.find(j);
        root.resetPosition();
        sightNode.resetPosition();
        trailNode.reset();
        homeNode = trailNode;
        maxProgress = 10;
        threshold = 100;
        fireIndex = 0;
        fireOffsets[0] = new Vector3D(2621, 1310, -1310);
        fireOffsets[1] = new Vector3D(-2621, 1310, -1310);
        setAnchorEnabled(false);
        trailNode.setOwner(this);
        kind = 3;
        target = null;
        aimNode = ObjectRegistry.find(504072871);
        lockNode = ObjectRegistry.find(503539873);
        aimNode.setEnabled(false);
        smokeNode = ObjectRegistry.find(856067380);
        smokeOrientNode = ObjectRegistry.find(645579702);
        smokeSpinNode = ObjectRegistry.find(19108873);
        smokeSpinNode.setPosition(0, -4587, 0);
        smokeSpinNode.setScale(0x10000, 32768, 0x10000);
        smokeNode.setEnabled(false);
        threshold = 300;
        exhaustLeft = ObjectRegistry.find(249137869);
        exhaustRight = ObjectRegistry.find(160824057);
        goggles = ObjectRegistry.find(54021268);
        jet = ObjectRegistry.find(37977822);
        goggles.setEnabled(false);
        jet.setEnabled(false);
    }

    void reset() {
        // Leaves the turret inactive with level 0; activate or setup must follow before updates
        // act on it.
        progress = 0;
        active = false;
        dead = false;
        root.setEnabled(true);
        level = 0;
        target = null;
        setAnchorEnabled(false);
        fireCooldown = 0;
        gunCooldown = 0;
        paused = false;
        clearInputs();
        useSideIndicators = true;
        App.gameCanvas.messages.removeAllElements();
        smokeNode.setEnabled(false);
        speedRatio = 0;
        goggles.setEnabled(false);
        jet.setEnabled(false);
        // Each press time is backdated by one second, matching the expireKeys cut-off, so old
        // presses cannot keep a new input alive.
        int i = keyPressTimes.length;
        while (--i >= 0) {
            keyPressTimes[i] = (int) System.currentTimeMillis() - 1000;
        }
    }

    /**
     * Leaves fovWidenStep and fovNarrowStep at their previous values; only setupWithOptions
     * sets them.
     */
    void setup(Vector3D vector3d, int i, int j) {
        // Places this object at a random position, then enables it and moves the anchor to
        // vector3d. The start level equals minSpeed, so speed never drops below the start speed.
        Vector3D vector3d1 = App.gameCanvas.randomPosition();
        copyPosition(vector3d1);
        activate();
        setPosition(vector3d);
        root.copyOrientationFrom(null);
        level = i;
        minSpeed = i;
        maxSpeed = j;
        progress = 0;
    }

    void setupWithOptions(Vector3D vector3d, int i, int j, boolean flag, boolean flag1) {
        Vector3D vector3d1 = App.gameCanvas.randomPosition();
        copyPosition(vector3d1);
        activate();
        setPosition(vector3d);
        root.copyOrientationFrom(null);
        level = i;
        minSpeed = i;
        maxSpeed = j;
        progress = 0;
        locked = flag;
        hasZoom = flag1;
        // Example: with pendingFov 32768 the span is 13107, giving a widen step of 1092 and a
        // narrow step of 436.
        fovWidenStep = (45875 - SceneManager.titleTransition.pendingFov) / 12;
        fovNarrowStep = (45875 - SceneManager.titleTransition.pendingFov) / 30;
    }

    void scanTargets() {
        // Scans on every fifth call. Rays start at the even mesh points converted through root
        // with mode 4 and share one direction: local Y converted with mode 4 minus the anchor
        // position. Their range is 0x140000 (20.0).
        if (!active || frameTicks++ < 4) {
            return;
        }
        frameTicks = 0;
        Vector3D vector3d = null;
        int i = 20012;
        int j = 0;
        int k = -1;
        int l = -1;
        for (int i1 = 0; i1 < meshes.length; i1 += 2) {
            root.convertVector(rayOrigins[i1].set(meshes[i1]), 4);
        }

        root.convertVector(rayDirection.set(Vector3D.UNIT_Y), 4);
        rayDirection.subtract(anchor);
        hasTarget = false;
        // The anchor stays disabled during the casts and is enabled afterwards, whatever its state
        // before.
        setAnchorEnabled(false);
        for (int j1 = 0; j1 < rayOrigins.length; j1 += 2) {
            // Cleared before each ray, so after the loop autoGunInput reflects only the last ray
            // cast.
            autoGunInput = 0;
            PickResult pickResult = PickResult.pickRay(rayOrigins[j1], rayDirection, 0x140000);
            if (pickResult != null) {
                ObjectRegistry gameobject = pickResult.getHitObject();
                if (gameobject != null && !dead) {
                    if (gameobject.kind == 2 || gameobject.kind == 6) {
                        if (autoFire == 1) {
                            autoGunInput = 1;
                        }
                        if (target == null) {
                            target = (Controller) gameobject;
                        }
                        hasTarget = true;
                    } else if (gameobject.kind == 8) {
                        if (autoFire == 1) {
                            autoGunInput = 1;
                        }
                        hasTarget = true;
                    } else if (gameobject.kind == 9 && pickResult.distance < level * 40) {
                        App.gameCanvas.pendingText = StringTable.strings[98];
                    }
                }
                // The closest hit under 20012 becomes the collision: its object's maxProgress is
                // the damage, or, with no object, the damage is 1000 and the turret stops. A hit
                // between the closest distance and four times it only forces the next call to scan
                // again.
                if (pickResult.distance < i) {
                    i = pickResult.distance;
                    vector3d = pickResult.computeHitPoint();
                    l = pickResult.getSubmeshIndex();
                    if (gameobject != null) {
                        j = gameobject.maxProgress;
                        k = gameobject.kind;
                    } else {
                        j = 1000;
                        level = 0;
                    }
                } else if (pickResult.distance < i * 4) {
                    frameTicks = 4;
                }
            }
        }

        setAnchorEnabled(true);
        if (vector3d != null) {
            // Collision damage goes through onInput with attacker kind 0, so it never shows the
            // kind 2 or 6 message.
            onInput(j, 0);
            Blinker.acquire(vector3d, 32768, 0);
            Particle.spawn((Bone) trailNode, probe, 32768, 20, 0, false);
            // A kind 1 hit with hasZoom deflects the turret. Submesh 0 to 3 picks RIGHT, DOWN,
            // LEFT or UP, any other index picks FORWARD, and root aims local Y along that
            // direction minus its current Y. Without hasZoom the turret stops and takes 1000 more
            // damage.
            if (k == 1) {
                if (hasZoom) {
                    if (l == 0) {
                        scratchVecG.set(Vector3D.RIGHT);
                    } else if (l == 1) {
                        scratchVecG.set(Vector3D.DOWN);
                    } else if (l == 2) {
                        scratchVecG.set(Vector3D.LEFT);
                    } else if (l == 3) {
                        scratchVecG.set(Vector3D.UP);
                    } else {
                        scratchVecG.set(Vector3D.FORWARD);
                    }
                    root.convertVector(scratchVecH.set(Vector3D.UNIT_Y), 0);
                    scratchVecG.subtract(scratchVecH);
                    root.aim(scratchVecH, scratchVecG.normalize());
                } else {
                    level = 0;
                    onInput(1000, 0);
                    Particle.spawn((Bone) trailNode, probe, 32768, 20, 0, true);
                }
                App.gameCanvas.shakeCamera = true;
            } else if (k == 9) {
                if (locked) {
                    root.convertVector(scratchVecH.set(Vector3D.UNIT_Y), 0);
                    scratchVecG.setDifference(Vector3D.FORWARD, scratchVecH);
                    root.aim(scratchVecH, scratchVecG.normalize());
                } else {
                    level = 0;
                    onInput(1000, 0);
                    Particle.spawn((Bone) trailNode, probe, 32768, 20, 0, true);
                }
                App.gameCanvas.shakeCamera = true;
            }
        }
    }

    public void updateMovement() {
        // expireKeys runs even while inactive.
        expireKeys();
        if (!active) {
            return;
        }
        if (!dead) {
            // Alternates each tick between the large and the small exhaust scale. 65536 is 1.0 and
            // 49152 is 0.75.
            flickerOn = !flickerOn;
            // Boost raises level by 764 per tick up to maxSpeed: from 3932 it reaches 13100 after
            // 12 ticks and clamps on the 13th when maxSpeed is 13107. Idle lowers it by 305 per
            // tick down to minSpeed.
            if (boostInput > 0) {
                level += boostAccel;
                if (level > maxSpeed) {
                    level = maxSpeed;
                }
                // With fovWidenStep from setupWithOptions, boost covers the span up to 45875 in
                // about 12 ticks; idle decay at fovNarrowStep takes about 30.
                setFovClamped(SceneManager.titleTransition.fov + fovWidenStep);
                if (flickerOn) {
                    exhaustLeft.setScale(boostScaleLarge);
                    exhaustRight.setScale(boostScaleLarge);
                } else {
                    exhaustLeft.setScale(boostScaleSmall);
                    exhaustRight.setScale(boostScaleSmall);
                }
            } else {
                level -= idleDecel;
                if (level < minSpeed) {
                    level = minSpeed;
                }
                setFovClamped(SceneManager.titleTransition.fov - fovNarrowStep);
                if (flickerOn) {
                    exhaustLeft.setScale(idleScaleLarge);
                    exhaustRight.setScale(idleScaleLarge);
                } else {
                    exhaustLeft.setScale(idleScaleSmall);
                    exhaustRight.setScale(idleScaleSmall);
                }
            }
            // Keeps titleTransition.owner at the anchor on each tick while alive.
            SceneManager.titleTransition.owner.copyPosition(anchor);
        }
        // updateTimers moves the turret, so the smoke below is placed at the new anchor position.
        updateTimers();
        // threshold is 300 after construction and 21845 is one third of 65536, so smoke shows once
        // progress passes about 200 while root is enabled.
        if (FixedMath.div(threshold - progress, threshold) < 21845 && root.isEnabled()) {
            smokeNode.setEnabled(true);
            smokeNode.copyPosition(anchor);
            smokeOrientNode.copyOrientationFrom(root);
            smokeSpinNode.rotateBy(34314, 0, 0x10000, 0);
        } else {
            smokeNode.setEnabled(false);
        }
    }

    void setFovClamped(int fov) {
        // Keeps the field of view within [titleTransition.pendingFov, 45875], with 45875 about
        // 0.7. If pendingFov exceeds 45875, the lower bound wins.
        if (fov > 45875) {
            fov = 45875;
        }
        if (fov < SceneManager.titleTransition.pendingFov) {
            fov = SceneManager.titleTransition.pendingFov;
        }
        SceneManager.titleTransition.setFov(fov);
    }

    private void clearInputs() {
        // Also clears autoGunInput, which only scanTargets sets.
        autoGunInput = 0;
        boostInput = 0;
        missileInput = 0;
        gunInput = 0;
        turnInput = 0;
        pitchInput = 0;
    }

    private void updateTimers() {
        if (fireCooldown != 0 && ++fireCooldown > 15) {
            fireCooldown = 0;
        }
        // Runs 1, 2, 3, then 0, so fireGuns can act again two updates later.
        if (gunCooldown != 0 && ++gunCooldown > 2) {
            gunCooldown = 0;
        }
        // The step is level along sightNode's Y, converted with mode 4 into scratch, which holds
        // the candidate new position.
        scratch.setComponents(0, level, 0);
        sightNode.convertVector(scratch, 4);
        outOfBounds = false;
        // The new anchor position is taken only when the step lands above z = 0. Otherwise the
        // position stays and a flash shows at the anchor.
        if (scratch.coordZ > 0) {
            anchor.copyPosition(scratch);
            // Out of bounds when z reaches 0x140000 (20.0) or the horizontal squared distance
            // passes 0x2710000, which is 625 << 16, the square of 25 in 16.16.
            if (anchor.coordZ >= 0x140000
                    || FixedMath.square(anchor.coordX) + FixedMath.square(anchor.coordY) > 0x2710000) {
                App.gameCanvas.pendingText = StringTable.strings[99];
                // Inputs are cleared on each out-of-bounds step, so keys held at that moment must
                // be pressed again.
                clearInputs();
                enterOutOfBounds();
                outOfBounds = true;
            } else {
                exitOutOfBounds();
            }
        } else {
            flashAtAnchor();
        }
    }

    public void onEvent(int i) {
        // Code 5 blows up the wreck and schedules code 3 after 4000, with this object as the
        // listener.
        if (i == 5) {
            Particle.spawn((Bone) trailNode, probe, 65536, 50, 0, true);
            smokeNode.setEnabled(false);
            setAnchorEnabled(false);
            root.setEnabled(false);
            SceneNode cameraNode = Renderer3D.getCamera();
            Vector3D vector3d = cameraNode.snapshot();
            cameraNode.getParent().convertVector(vector3d, 4);
            SceneManager.scheduleTransition((int) System.currentTimeMillis(), 200, null, vector3d, anchor, scratchVecA
                    .setComponents(0, 0, 0), -1966, 0, 13107, 655, 4000, this, 3);
        }
        if (i == 3) {
            // With lives left, the title transition owner is reset and dialog 205 shows the score
            // and remaining lives. Otherwise this turret and the game transition are reset and
            // camera.fire is called.
            if (FrameState.lives > 0) {
                SceneManager.titleTransition.owner.reset();
                Labels.shotDownText = StringTable.strings[100] + combatScore + StringTable.strings[101] + FrameState.lives + "\n ";
                MenuScreen.showDialog(205);
            } else {
                reset();
                SceneManager.transitionPriority = 0;
                SceneManager.gameTransition.deactivate();
                SceneManager.gameTransition.applyPending();
                SceneManager.titleTransition.owner.reset();
                App.gameCanvas.camera.fire();
            }
        }
    }

    Vector3D predictPosition(int i) {
        // Returns the shared scratchVecI, so the caller must copy it before the next call. The
        // offset is FixedMath.mul(level, i) along local Y, converted with mode 4.
        root.convertVector(scratchVecI.setComponents(0, FixedMath.mul(level, i), 0), 4);
        return scratchVecI;
    }

    static void resetPilotName() {
        pilotName = StringTable.strings[89];
    }
}
