import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Progress lives in record 1 of the record store "save".
 */
public class SaveData {
    private static LevelState settings;

    static String dataToString() {
        return settings.toString();
    }    

    public static boolean hasSavedGame(){
        // init must run first; a negative stageIndex means there is no saved game.
        return (settings.stageIndex >= 0);
    }

    static void init() {
        settings = new LevelState();
        loadFromStore();
    }

    private static boolean loadFromStore() {
        try {
            // false makes open fail when the store does not exist; that is caught and reported as
            // no save.
            RecordStore store = RecordStore.openRecordStore("save", false);
            try {
                byte[] data = store.getRecord(1);
                // An empty record is treated like a missing one.
                if (data == null)
                    throw new RecordStoreException();
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream stream = new DataInputStream(byteStream);
                try {
                    settings.readState(stream);
                } finally {
                    stream.close();
                }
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

    private static boolean saveToStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream stream = new DataOutputStream(byteStream);
                try {
                    settings.writeState(stream);
                } finally {
                    stream.close();
                }
                byte[] data = byteStream.toByteArray();
                // The first record added to a new store gets ID 1, matching getRecord(1) and
                // setRecord(1).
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
        if (settings == null)
            settings = new LevelState();
        // A completed save steps stageIndex back by one and keeps phase as bestTime; otherwise
        // bestTime is -1.
        settings.stageIndex = FrameState.frameCounter;
        if (completed) {
            settings.stageIndex--;
        	settings.bestTime = FrameState.phase;
        } else
        	settings.bestTime = -1;
        settings.characterIndex = FrameState.easingIndex;
        settings.starCount = FrameState.stepSize;
        settings.lives = FrameState.lastValue;
        return saveToStore();
    }

    public static boolean restoreProgress() {
        // Set even when nothing is restored.
        GameCanvas.restartFlag=true;
    	if (loadFromStore()) {
            // A negative stageIndex leaves FrameState unchanged.
            if (settings.stageIndex < 0)
                return false;
            FrameState.frameCounter = settings.stageIndex;
            FrameState.phase = settings.bestTime;
            FrameState.easingIndex = settings.characterIndex;
            FrameState.stepSize = settings.starCount;
            FrameState.lastValue = settings.lives;
            return true;

        } else {
            // Discards whatever a failed load left in settings.
            settings = new LevelState();
            return false;
        }
    }
}
