/**
 * PlayerPool registers this callback on its track through setListener and uses it to recycle
 * entries.
 */
interface FinishListener {
	public void onFinished(AnimationTrack track);
}
