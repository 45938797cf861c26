/*
 * Pools model and animation-track pairs listed as id couples in SpawnTable.pairs. acquire pops a
 * free entry, enables its model at the given position, plays its track and sets the canvas shake
 * flag. When the track reports finishing, onFinished clears the flag, and reset stops, rewinds and
 * hides the entry and pushes it back. When the pool is empty, acquire does nothing.
 */
import java.util.Stack;

class PlayerPool implements FinishListener {
	private static final Stack freePool = new Stack();
	private static PlayerPool[] slots;

	private final SceneNode model;
	private final AnimationTrack view;
	private boolean inUse;

	// reset lists the new entry as free.
	private PlayerPool(int trackId, int clipId) {
		this.model = ObjectRegistry.find(trackId);
		this.view = ObjectRegistry.createTrack(clipId, this.model);
		this.view.setListener(this);
		reset();
	}

	private final void reset() {
		this.inUse = false;
		this.model.setEnabled(false);
		this.view.stop();
		this.view.seek(0);
		freePool.push(this);
	}

	static final void initPool() {
		int size;
		PlayerPool.slots = new PlayerPool[size = SpawnTable.pairs.length / 2];
		for (int i = 0; i < size; i++)
			PlayerPool.slots[i] = new PlayerPool(
					SpawnTable.pairs[i << 1], SpawnTable.pairs[(i << 1) + 1]);
		freePool.trimToSize();
	}

	static final void resetAll() {
		// Emptied first because reset pushes every entry, which would otherwise leave duplicates
		// on the stack.
		freePool.removeAllElements();
		for (int i = 0; i < PlayerPool.slots.length; i++)
			PlayerPool.slots[i].reset();
	}

	static final void acquire(Vector3D position) {
		if (!freePool.isEmpty()) {
			PlayerPool entry;
			(entry = (PlayerPool) freePool.pop()).model.setEnabled(true);
			entry.model.copyPosition(position);
			entry.view.play();
			App.gameCanvas.shakeCamera = true;
			entry.inUse = true;
		}
	}

	public final void onFinished(AnimationTrack track) {
		App.gameCanvas.shakeCamera = false;
		if (this.inUse)
			reset();
	}
}
