/*
 * Holds one saved game position. writeState and readState move five ints in the same order, and
 * toString formats the position for display; lastStage is not stored.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class LevelState {
	int lives;
	int score;
	int layoutIndex;
	int stageIndex;
	int lastStage;
	int difficulty;

	public LevelState() {
		lastStage = -1;
		stageIndex = -1;
		layoutIndex = -1;
		lives = 0;
		score = 0;
		difficulty = 0;
	}

	void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(stageIndex);
		stream.writeInt(layoutIndex);
		stream.writeInt(lives);
		stream.writeInt(score);
		stream.writeInt(difficulty);
	}

	void readState(DataInputStream stream) throws IOException {
		stageIndex = stream.readInt();
		layoutIndex = stream.readInt();
		lives = stream.readInt();
		score = stream.readInt();
		difficulty = stream.readInt();
	}

	public String toString() {
		if (stageIndex == -1)
			return new String(StringTable.strings[181]);
		// The shown stage number is stageIndex + 2, and the city comes from stageIndex + 1; index
		// 0 shows stage 2.
		return new String(new StringBuffer().append(StringTable.strings[103])
				.append(stageIndex + 2).append("\n")
				.append(Labels.cityNames[stageIndex + 1])
				.append(StringTable.strings[104])
				.append(MenuScreen.difficultyLabels[difficulty])
				.append(StringTable.strings[105]).append(lives)
				.append(StringTable.strings[106]).append(score).toString());
	}
}
