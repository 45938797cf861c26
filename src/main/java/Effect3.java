/**
 * Pooled moving effects: each instance is itself a Vector3D that holds the per-update displacement
 * of its scene node. Each sits on a free list or an active list, both singly linked through their
 * own next fields. init makes one disabled, free entry per child of a registered group. updateAll
 * ages each active entry and picks along its ray; an entry older than 50 updates, or one whose
 * pick hits an object, is unlinked and parked, and any other entry moves its node by this vector.
 * applyHit picks along a fixed segment and, on a hit, notifies the object and acquires a Blinker
 * at the hit point.
 */
class Effect3 extends Vector3D {
	private static Effect3 freeHead;
	private Effect3 freeNext;
	private static Effect3 activeHead;
	private Effect3 activeNext;
	private SceneNode owner;
	private SceneNode ownerNode;
	private int age;
	private int slot;
	/**
	 * Scratch end point of the hit ray, overwritten by applyHit.
	 */
	private static final Vector3D RAY_END = new Vector3D();

	private Effect3(SceneNode owner) {
		this.owner = owner;
		this.ownerNode = owner.getChildNode(0);
		ownerNode.reset();
		park();
	}

	public static void init() {
		SceneNode effects = ObjectRegistry.find(1034920021);
		effects.reset();
		for (int i = 0; i < effects.getChildCount(); i++)
			new Effect3(effects.getChildNode(i));
	}

	private void park() {
		owner.setEnabled(false);
		this.freeNext = freeHead;
		freeHead = this;
	}

	static void resetList() {
		Effect3 node;
		for (node = activeHead; node != null; node = node.activeNext)
			node.park();
		activeHead = null;
	}

	static void applyHit(Vector3D position, SceneNode node, int slot) {
		node.convertVector(RAY_END.setComponents(0, 1966050, 0), 4);
		PickResult result = PickResult.pickSegment(position, RAY_END, 1966050);
		if (result != null) {
			ObjectRegistry last = result.getHitObject();
			if (last != null) {
				last.onInput(2, 3);
				Vector3D hitPos = result.computeHitPoint();
				Blinker.acquire(hitPos, 32768, 0);
			}
		}
	}

	public static final void updateAll() {
		if (activeHead == null)
			return;
		Effect3 prev = null, node = activeHead;
		do {
			boolean hit = false;
			if (++node.age > 50)
				hit = true;
			else {
				PickResult result = PickResult.pickRay(node.owner, node, node.slot);
				if(result!=null){
				    ObjectRegistry last = result.getHitObject();
				    if (last != null) {
					    last.onInput(2, 3);
					    Blinker.acquire(node.owner, 32768, 0);
					    hit = true;
				    }
				}
			}
			if (hit) {
				if (prev != null)
					prev.activeNext = node.activeNext;
				else
					activeHead = node.activeNext;
				// park rewrites only freeNext, so node.activeNext is still valid for the loop's
				// advance after unlinking.
				node.park();
			} else {
				node.owner.copyPosition(node.owner.snapshot().add(node));
				prev = node;
			}
		} while ((node = node.activeNext) != null);
	}
}
