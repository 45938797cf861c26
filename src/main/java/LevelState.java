import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class LevelState {
	int starCount;
	int lives;
	int bestTime;
	int stageIndex;
	int lastStage;
	int characterIndex;

	/**
	 * A stageIndex of -1 marks an empty slot, and toString then shows one fixed string instead of
	 * the details.
	 */
	public LevelState() {
		lastStage = -1;
		stageIndex = -1;
		bestTime = -1;
		starCount = 0;
		lives = 0;
		characterIndex = 0;
	}

	/**
	 * The field order must match readState exactly. lastStage is neither written nor read.
	 */
	void writeState(DataOutputStream stream) throws IOException {
		stream.writeInt(stageIndex);
		stream.writeInt(bestTime);
		stream.writeInt(starCount);
		stream.writeInt(lives);
		stream.writeInt(characterIndex);
	}

	void readState(DataInputStream stream) throws IOException {
		stageIndex = stream.readInt();
		bestTime = stream.readInt();
		starCount = stream.readInt();
		lives = stream.readInt();
		characterIndex = stream.readInt();
	}

	public String toString() {
		if (stageIndex == -1)
			return new String(StringTable.strings[181]);
		return new String(new StringBuffer().append(StringTable.strings[103])
				.append(stageIndex + 2).append("\n")
				.append(Labels.menuHints[stageIndex + 1])
				.append(StringTable.strings[104])
				.append(MenuScreen.difficultyLabels[characterIndex])
				.append(StringTable.strings[105]).append(starCount)
				.append(StringTable.strings[106]).append(lives).toString());
	}
}
