class FrameState
{
	static int levelIndex;
	static int layoutIndex;
	
	static int lives;
	static int difficulty;
	static int levelScore;
	static int buildingsLeft;
	static int enemiesDown;
	
	static int cityBonus;
	
	static int totalScore;
	
	// fixed point factors 1, 1.5 and 2
	private static final int scaleTable[] = { 65536, 98304, 131072 };
	
	// val scaled by the factor selected by difficulty
	static final int scaleByDifficulty(int val)
	{
		// difficulty must be 0 to 2. With factor 2 the product overflows int once val reaches
		// 16384.
		return FixedMath.toInt( val * scaleTable[difficulty] );
	}
	
	static final void resetState()
	{
		lives = 4;
		cityBonus = 0;
		enemiesDown = 0;
		levelScore = 0;
		layoutIndex = 0;
		totalScore = 0;
		levelIndex = 0;
	}
	
	/**
	 * Unlike resetState, keeps lives, cityBonus and the running totalScore, and counts the
	 * level.
	 */
	static final void advanceLevel()
	{
		++levelIndex;
		enemiesDown = 0;
		levelScore = 0;
		layoutIndex = 0;
	}
}
