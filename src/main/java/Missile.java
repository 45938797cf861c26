/*
 * Pooled attackers that fly to a Unit, play a one-shot track over it, then fire Effect shots at
 * the player's turret. init builds each Missile from SpawnTable.missileData and keeps it both in
 * pool, for per-frame updates, and in freeStack while it is free. acquire pops a missile and binds
 * it to a target. While mode is 0, update drives stages 0 to 3, and the track's onFinished moves
 * stage from 2 to 3. onTurn does the mode 1 chasing and calls finish once isDone is true or the
 * target leaves state 0. finish ends in reset, which pushes the missile back.
 */
import java.util.Stack;

public class Missile extends Controller implements FinishListener 
{
	private static Stack freeStack = new Stack(); // stack of available missiles
	static Missile pool[]; // array of all pre-allocated missiles
	
	AnimationTrack zone;
	private SceneNode pathNode;
	Unit tgt;
	
	/**
	 * Approach stage, 0 to 3, used only while mode is 0.
	 */
	int stage = 0; 
	
	Turret chaseTarget;
	int turns;
	/**
	 * 0 while approaching a unit, 1 while attacking the turret, 2 while idle in the pool.
	 */
	int mode;
	
	Bone gateA;
	Bone gateB;
	private final AppearanceHolder appearanceA = ObjectRegistry.appearance(373826148);
	private final AppearanceHolder appearanceB = ObjectRegistry.appearance(1072528441);
	
	/**
	 * Counts chase calls made with no turret targeted.
	 */
	int retryCount;
	/**
	 * Toggled on each mode 1 onTurn, so chase runs on alternate turns.
	 */
	boolean flip;
	private static final Vector3D scratchA = new Vector3D();
	private static final Vector3D scratchB = new Vector3D();
	private static final Vector3D scratchC = new Vector3D();

	/**
	 * Each argument is a registry id from one seven-entry row. trailNode and homeNode share the
	 * container node, and the missile starts idle in mode 2 with its anchor hidden.
	 */
	private Missile(int nodeIndex, int apex, int containerIndex, int outputNode, int bullet1Index, int bullet2Index, int lengthIndex){
	    trailNode = ObjectRegistry.find(containerIndex);
	    homeNode = trailNode;
		anchor = ObjectRegistry.find(nodeIndex);
		pathNode = ObjectRegistry.find(apex);
		sightNode = ObjectRegistry.find(outputNode);
		zone = ObjectRegistry.createTrack(lengthIndex, anchor);
        zone.looping = false;
		gateA = ObjectRegistry.create(bullet1Index);
		gateA.setOwner(this);
		gateB = ObjectRegistry.create(bullet2Index);
		gateB.setOwner(this);
		zone.setListener(this);
		pathNode.reset();
		root = pathNode;
		turns = 0;
		maxProgress = 1000;
		threshold = 10;
		stage = 0;
		mode = 2;
		active = false;
		chaseTarget = null;
		kind = 6;
		anchor.setEnabled(false);
	}
	
	public static boolean hasFree(){
		return !freeStack.isEmpty();
	}

	static void init(){
		// every missile is described by seven consecutive entries
		for(int i = 0; i < SpawnTable.missileData.length; i += 7)
        freeStack.push(new Missile(SpawnTable.missileData[i], SpawnTable.missileData[i + 1], SpawnTable.missileData[i + 2], SpawnTable.missileData[i + 3], SpawnTable.missileData[i + 4], SpawnTable.missileData[i + 5], SpawnTable.missileData[i + 6]));
		// Every missile is free at this point, so freeStack's order fixes pool's order.
		freeStack.trimToSize();
		int missileCount = freeStack.size();
		pool = new Missile[missileCount];
		
		for(int i = 0; i < missileCount; i++)
			pool[i] = (Missile)freeStack.elementAt(i);
	}

	public void setPosition(Vector3D position){
		anchor.copyPosition(position);
	}
	
	/**
	 * Returns false when none is free or the target refuses; a refused missile goes back on
	 * freeStack through reset.
	 */
	public static boolean acquire(Vector3D requiredPos, Unit targetUnit){
		if(!freeStack.isEmpty()){
			Missile missile = (Missile) freeStack.pop();
			if(missile.tryBind(requiredPos, targetUnit))
				return true;
			missile.reset(); // release immediately if binding failed
		}
		return false;
	}

	static void releaseAll() {
		// Cleared first because reset pushes each missile again; without this, missiles already
		// free would be on the stack twice.
		freeStack.removeAllElements();
		for(int i = 0; i < pool.length; i++)
			pool[i].reset();
	}
	
	private void reset() {
		lastAttackerKind = 0;
		stage = 0;
		progress = 0;
		mode = 2;
		active = false;
		chaseTarget = null;
		anchor.setEnabled(false);
		// The track is stopped and rewound so the next binding plays it from the start.
		zone.stop();
		zone.seek(0);
		tgt = null;
		pathNode.reset();
		anchor.setEnabled(false);
		freeStack.push(this);
	}

	private boolean tryBind(Vector3D requiredPos, Unit targetUnit) {
		// tryAssign reserves the unit, so a unit has at most one missile; on failure neither
		// object changes.
		if(!active && targetUnit.tryAssign(this)) {
			anchor.copyPosition(scratch.set(requiredPos));
			level = 5242;
			pathNode.reset();
			tgt = targetUnit;
			mode = 0;
			active = true;
			stage = 0;
			anchor.setEnabled(true);
			ObjectRegistry.showMessage(StringTable.strings[108]);
			return true;
		} else {
			return false;
		}
	}
	
	public Vector3D getPosition(){
		return anchor.snapshot();
	}

	public void onInput(int mode, int value){
		if(active)
			super.onInput(mode, value);
	}

	public void onTurn(int turnCount){
		if(!active)
			return;
		if(!isDone() && tgt.state == 0) {
			// acts only on every other turn
			if(mode == 1 && (flip = !flip)) {
				// fireAt sets turns to 1, and each chase turn here raises it until it passes 4 and
				// drops to 0, when fireAt may shoot again. That gives at most one shot every
				// fourth chasing turn, which is every eighth onTurn call.
				if(turns != 0 && ++turns > 4)
					turns = 0;
				chase();
			}
		} else {
			finish();
		}
	}

	private boolean aimAt(Vector3D v3d){
		pathNode.convertVector(scratchA.set(v3d), 5);
		sightNode.convertVector(scratchB.set(Vector3D.UNIT_Y), 0);
		scratchB.subtract(sightNode);
		// The aim point must lie within 3932 (16.16 radians) of the muzzle's ray, which turns toward
		// it by at most that much per call.
		return sightNode.turnToward(scratchB, scratchA.normalize(), 3932) <= 3932;
	}

    void chase(){
        // look for the turret on every fourth call
        if(chaseTarget == null && ++retryCount == 4){
            retryCount = 0;
            Turret turret = ObjectRegistry.camera();
            // Picking up a target needs squared distance below 0x200000, but a held target is kept
            // out to 0x400000.
            if(anchor.squaredDistanceTo(turret.anchor) < 0x200000)
                chaseTarget = turret;
        }
        if(chaseTarget != null){
            int distance = anchor.squaredDistanceTo(chaseTarget.anchor);
            if(distance <= 0x400000){
                // The lead passed to predictPosition scales with the distance itself, the square
                // root of the squared distance.
                Vector3D aimPoint = chaseTarget.predictPosition(FixedMath.mul(FixedMath.sqrt(distance), 19660));
                if(aimAt(aimPoint))
                    fireAt(aimPoint);
            }else{
                chaseTarget = null;
            }
        }
    }

    private void fireAt(Vector3D vec) {
        // Fires only when turns is 0; the shot starts 3276 along the sight node's Y axis.
        if(turns == 0) {
            turns++;
            scratchC.setComponents(0, 3276, 0);
            sightNode.convertVector(scratchC, 4);
            Effect.fire(scratchC, vec, this);
        }
    }

    void step(){
        if(mode != 0)
            return;
        
        // If the target leaves state 0 mid-approach, the track is rewound and the missile finishes
        // at once.
        if(tgt.state != 0){
            zone.stop();
            zone.seek(0);
            finish();
            return;
        }
        switch(stage){
            case 0: {
                Vector3D aim = tgt.getPosition();
                // getPosition hands back the unit's shared vector; its z is overwritten with the
                // unit's top height.
                aim.coordZ = tgt.height;
                if(moveToward(aim))
                    stage++;
                break;
            }

            case 1:
            	pathNode.copyOrientationFrom(null);
            	stage++;
                break;

            case 2: 
                // Stage stays 2 until onFinished moves it to 3; play is called only while the
                // track is not playing.
                if(zone.isPlaying() != 1)
                    zone.play();
                break;
            case 3:
                stage = 0;
                mode = 1;
                break;
        }
    }

    /**
     * Within squared distance 419, snaps to vec and returns true. Otherwise it moves by (0, 0,
     * -5242) converted from the path node's frame and returns false. level mirrors this speed, and
     * Effect.launch adds it to the shot speed.
     */
    boolean moveToward(Vector3D vec){
        if(anchor.squaredDistanceTo(vec) <= 419){
            level = 0;
            anchor.copyPosition(scratch.set(vec));
            return true;
        }else{
            level = 5242;
            pathNode.convertVector(scratch.setComponents(0, 0, -5242), 4);
            anchor.copyPosition(scratch);
            return false;
        }
    }

    /**
     * Both loops cover the whole pool, free missiles included. Those return at once, since reset
     * leaves mode at 2 and active false.
     */
    public static void updateEach() {
        for(int i = 0; i < pool.length; i++)
            pool[i].update();
    }

    public static void updateAll(int turnCount) {
        for(int i = 0; i < pool.length; i++)
            pool[i].onTurn(turnCount);
	}

    public void update(){
        if(mode == 0)
            step();
    }
    
    void finish() {
        // returns the missile to the pool
        if(lastAttackerKind == 3) {
        	ObjectRegistry.showMessage(StringTable.strings[109]);
            PlayerPool.acquire(anchor);
            Turret.combatScore += FrameState.scaleByDifficulty(200);
        } else {
        	ObjectRegistry.showMessage(StringTable.strings[110]);
        }
        Particle.spawn(gateA, appearanceA, 65536, 50, 3, true);
        Particle.spawn(gateB, appearanceB, 65536, 50, 6, true);
        FrameState.enemiesDown++;
        reset();
    }

    /**
     * Ignored outside mode 0, so a track ending after the missile has switched modes does not move
     * stage.
     */
    public void onFinished(AnimationTrack morph) {
        if(mode == 0)
            stage++;
    }
}
