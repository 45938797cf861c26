/*
 * Persists one LevelState in record 1 of the record store named save, and copies it to and from
 * FrameState. init must run first, because hasSavedGame and dataToString read state. saveProgress
 * fills state from FrameState and writes it; restoreProgress reads it back and, when a stage is
 * stored, copies it into FrameState. Store and stream failures come back as false rather than as
 * exceptions.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SaveData {
    private static LevelState state;

    static String dataToString() {
        return state.toString();
    }    

    public static boolean hasSavedGame(){
        // A negative stageIndex means there is no saved game; a save made as completed from
        // levelIndex 0 stores -1.
        return (state.stageIndex >= 0);
    }

    static void init() {
        state = new LevelState();
        loadFromStore();
    }

    private static boolean loadFromStore() {
        try {
            // With createIfNecessary false, a missing store throws RecordStoreNotFoundException,
            // which is a RecordStoreException, so the method returns false.
            RecordStore store = RecordStore.openRecordStore("save", false);
            try {
                byte[] data = store.getRecord(1);
                // An empty record comes back as null; throwing sends it down the same false path
                // as a missing store.
                if (data == null)
                    throw new RecordStoreException();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(byteStream);
                try {
                    state.readState(stream);
                } finally {
                    stream.close();
                }
            } finally {
                // The nested finally blocks close the stream and then the store even when reading
                // throws.
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean saveToStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(byteStream);
                try {
                    state.writeState(stream);
                } finally {
                    stream.close();
                }
                byte[] data = byteStream.toByteArray();
                // In a new store, addRecord gives the first record id 1; later saves overwrite
                // record 1.
                if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
                else
                    store.setRecord(1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean saveProgress(boolean completed) {
        if (state == null)
            state = new LevelState();
        // A completed save steps stageIndex back by one and keeps the layoutIndex; otherwise
        // the layoutIndex is -1.
        state.stageIndex = FrameState.levelIndex;
        if (completed) {
            // For example, levelIndex 3 saved as completed stores stageIndex 2 with the current
            // layoutIndex, and restoreProgress later sets levelIndex to 2.
            state.stageIndex--;
        	state.layoutIndex = FrameState.layoutIndex;
        } else
        	state.layoutIndex = -1;
        state.difficulty = FrameState.difficulty;
        state.lives = FrameState.lives;
        state.score = FrameState.totalScore;
        return saveToStore();
    }

    public static boolean restoreProgress() {
        // Set before loading, so it is raised even when the restore fails.
        GameCanvas.restartFlag=true;
    	if (loadFromStore()) {
            // A stored negative stage leaves FrameState unchanged.
            if (state.stageIndex < 0)
                return false;
            FrameState.levelIndex = state.stageIndex;
            FrameState.layoutIndex = state.layoutIndex;
            FrameState.difficulty = state.difficulty;
            FrameState.lives = state.lives;
            FrameState.totalScore = state.score;
            return true;

        } else {
            // Discards whatever a failed load left in state.
            state = new LevelState();
            return false;
        }
    }
}
