class FrameState
{
	static int frameCounter;
	static int phase;
	
	static int stepSize;
	static int easingIndex;
	static int jumpCount;
	static int holdTicks;
	static int idleTicks;
	
	static int pendingHits;
	
	static int lastValue;
	
	// fixed point factors 1, 1.5 and 2
	private static final int scaleTable[] = { 65536, 98304, 131072 };
	
	// val scaled by the factor selected by easingIndex
	static final int scaleByLevel(int val)
	{
		// easingIndex must be 0 to 2. With factor 2 the product overflows int once val reaches
		// 16384.
		return FixedMath.toInt( val * scaleTable[easingIndex] );
	}
	
	static final void resetState()
	{
		stepSize = 4;
		pendingHits = 0;
		idleTicks = 0;
		jumpCount = 0;
		phase = 0;
		lastValue = 0;
		frameCounter = 0;
	}
	
	/**
	 * Unlike resetState, keeps stepSize, pendingHits and the running lastValue, and counts the
	 * frame.
	 */
	static final void advanceFrame()
	{
		++frameCounter;
		idleTicks = 0;
		jumpCount = 0;
		phase = 0;
	}
}
