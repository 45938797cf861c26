/*
 * Shows short-lived particle bursts from a fixed pool. init pairs the children of two registered
 * roots, one Particle per pair, up to the smaller child count. spawn moves the free head onto the
 * active list and places each node and mesh it uses at a random emitter vertex, with a random
 * vector and rotation; when no Particle is free, the request is dropped. updateAll waits out
 * startDelay, then advances the progress of every used node and mesh and recycles the Particle
 * when remaining runs out. releaseAll returns all active ones at once.
 */
import java.util.Random;

/**
 * Pooled effect. Instances are made once by init. Idle ones sit on freeList and running ones on
 * activeList, both singly linked.
 */
class Particle {
	private static Particle freeList;
	private Particle nextFree;
	private static Particle activeList;
	private Particle nextActive;

	/**
	 * One generator shared by all instances; nextRandom masks to 0..65535, so it is never negative
	 * and nextRandom() % count is always a valid vertex index.
	 */
	private static final Random random = new Random();

	private int startDelay;
	private int remaining;
	private int lifetime;

	/**
	 * Number of leading entries of nodes and meshes used by the current run, set by initialize.
	 */
	private int nodeCount;
	private int meshCount;

	private Bone[] nodes;
	private Bone[] meshes;

	/**
	 * Random vectors per node and per mesh, allocated on first use and reused by later spawns.
	 */
	private Vector3D[] velocities;
	private Vector3D[] positions;

	/**
	 * Node children pair with velocities and mesh children with positions. A new instance starts
	 * hidden on freeList.
	 */
	private Particle(Bone nodesGroup, SceneNode meshesGroup) {
		nodesGroup.reset();
		meshesGroup.reset();
		int count;
		this.nodes = new Bone[count = nodesGroup.getChildCount()];
		this.velocities = new Vector3D[count];
		for (int i = 0; i < count; i++)
			this.nodes[i] = nodesGroup.getMesh(i);
		this.meshes = new Bone[count = meshesGroup.getChildCount()];
		this.positions = new Vector3D[count];
		for (int i = 0; i < count; i++)
			this.meshes[i] = meshesGroup.getMesh(i);
		recycle();
	}

	public static void init() {
		SceneNode nodesRoot = ObjectRegistry.find(404630492);
		nodesRoot.reset();
		SceneNode meshesRoot = ObjectRegistry.find(684601886);
		meshesRoot.reset();
		// Children past the smaller count in the larger root get no Particle.
		int limit = Math.min(nodesRoot.getChildCount(),
				meshesRoot.getChildCount());
		for (int i = 0; i < limit; i++)
			new Particle(nodesRoot.getMesh(i), meshesRoot.getMesh(i));
	}

	private void recycle() {
		setVisible(false);
		this.nextFree = freeList;
		freeList = this;
	}

	static void releaseAll() {
		Particle p;
		// recycle changes only nextFree, so p.nextActive still leads to the next active Particle.
		for (p = activeList; p != null; p = p.nextActive)
			p.recycle();
		activeList = null;
	}

	private void setVisible(boolean visible) {
		for (int i = 0; i < this.nodes.length; i++)
			this.nodes[i].setEnabled(visible);
		for (int i = 0; i < this.meshes.length; i++)
			this.meshes[i].setEnabled(visible);
	}

	private int nextRandom() {
		return random.nextInt() & 0xFFFF;
	}

	private int randomSpeed() {
		// One draw above 32768 picks a positive sign and a second draw gives the magnitude, which
		// FixedMath.mul then scales by 2000.
		return FixedMath.mul(nextRandom() > 32768 ? nextRandom() : -nextRandom(), 2000);
	}

	static void spawn(Bone emitters, AppearanceHolder appearance, int density,
			int lifetime, int startDelay, boolean flash) {
		Particle particle;
		// Takes the free head and pushes it onto activeList; nothing is allocated here.
		if ((particle = Particle.freeList) != null) {
			Particle.freeList = particle.nextFree;
			particle.nextActive = activeList;
			activeList = particle;
			particle.initialize(emitters, appearance, density, lifetime, startDelay,
					flash);
		}
	}

	private void initialize(Bone emitters, AppearanceHolder appearance,
			int density, int lifetime, int startDelay, boolean flash) {
		// startDelay counts updates before the start; remaining counts down from lifetime.
		this.startDelay = startDelay;
		this.lifetime = this.remaining = lifetime;
		// emitters needs at least one vertex, because each pick is nextRandom() % count and a
		// count of zero throws ArithmeticException.
		int count = emitters.getVertexCount();
		// density scales how many pooled nodes and meshes are used.
		this.nodeCount = FixedMath.mul(density, this.nodes.length);
		// As a 16.16 fraction, density 32768 with 10 meshes gives meshCount 5.
		this.meshCount = FixedMath.mul(density, this.meshes.length);

		// Flash mode adds three Blinker acquisitions, each at its own random vertex and with
		// different arguments.
		if (flash) {
			Vector3D pos;
			emitters
					.convertVector(pos = emitters
							.getVertex(nextRandom() % count), 4);
			Blinker.acquire(pos, 32768, 0);
			emitters
					.convertVector(pos = emitters
							.getVertex(nextRandom() % count), 4);
			Blinker.acquire(pos, 32768, 5);
			emitters
					.convertVector(pos = emitters
							.getVertex(nextRandom() % count), 4);
			Blinker.acquire(pos, 131072, 20);
		}
		int i;
		for (i = 0; i < this.nodeCount; i++) {
			Vector3D pos;
			emitters.convertVector(pos = emitters.getVertex(nextRandom() % count),
					4);
			this.nodes[i].copyPosition(pos);
			if (this.velocities[i] == null)
				this.velocities[i] = new Vector3D();
			this.velocities[i].setComponents(randomSpeed(), randomSpeed(),
					randomSpeed());
			this.nodes[i].rotateBy(random.nextInt(), nextRandom(),
					nextRandom(), nextRandom());
			this.nodes[i].setProgress(0);
			this.nodes[i].setEnabled(true);
		}
		for (i = 0; i < this.meshCount; i++) {
			Vector3D pos;
			emitters.convertVector(pos = emitters.getVertex(nextRandom() % count),
					4);
			this.meshes[i].copyPosition(pos);
			if (this.positions[i] == null)
				this.positions[i] = new Vector3D();
			this.positions[i].setComponents(randomSpeed(), randomSpeed(),
					randomSpeed());
			this.meshes[i].rotateBy(random.nextInt(), nextRandom(),
					nextRandom(), nextRandom());
			this.meshes[i].setProgress(0);
			// Only meshes receive the appearance, and it goes on each one's first child mesh.
			this.meshes[i].getMesh(0).setAppearance(appearance);
			this.meshes[i].setEnabled(true);
		}
	}

	public static void updateAll() {
		if (Particle.activeList == null)
			return;
		Particle prev = null, particle = activeList;
		do {
			boolean recycle = false;
			// With lifetime 0, remaining goes to -1 and the particle is recycled before any division
			// by it.
			if (--particle.startDelay <= 0)
				if (--particle.remaining >= 0) {
					// Progress rises toward 1.0 as remaining falls. For example, lifetime 10 and
					// remaining 7 give div(3, 10).
					int progress = FixedMath.div(particle.lifetime
							- particle.remaining, particle.lifetime);
					// Positions are set again on every update from the stored vectors, with Z
					// lowered by 1300; between updates only progress changes.
					for (int i = 0; i < particle.nodeCount; i++) {
						particle.nodes[i].setPosition(
								particle.velocities[i].coordX,
								particle.velocities[i].coordY,
								particle.velocities[i].coordZ - 1300);
						particle.nodes[i].setProgress(progress);
					}
					for (int i = 0; i < particle.meshCount; i++) {
						particle.meshes[i].setPosition(
								particle.positions[i].coordX,
								particle.positions[i].coordY,
								particle.positions[i].coordZ - 1300);
						particle.meshes[i].setProgress(progress);
					}
				} else
					recycle = true;
			// The unlinked Particle keeps its nextActive, which the loop condition then follows.
			if (recycle == true) {
				if (prev != null)
					prev.nextActive = particle.nextActive;
				else
					Particle.activeList = particle.nextActive;
				particle.recycle();
			} else
				prev = particle;
		} while ((particle = particle.nextActive) != null);
	}
}
