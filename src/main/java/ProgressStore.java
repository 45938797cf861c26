/*
 * Persists an eleven-slot table of SaveEntry values as one record: a format version int followed
 * by each entry in slot order. loadRecords must run first, since it creates the array and either
 * seeds an empty store or reads the saved slots. updateBest and saveRecords then write the whole
 * table back by deleting and recreating the store. Slot 0 is the player's entry: updateBest writes
 * the score into it and commandListener sets its label.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ProgressStore {

    static SaveEntry records[];
    
    static String storeName = "res";
    private static String playerName = "";
    
    private static int formatVersion = 0;
    private static RecordStore store;
    /**
     * Each save recreates the store, so the table lives in a single record whose id is kept here.
     */
    static int recordId;
    
    static TextField nameField;
    static Command exitCommand = new Command(StringTable.strings[42],Command.EXIT,1);
    static Command okCommand = new Command(StringTable.strings[24],Command.OK,1);

    /**
     * OK copies the typed name into slot 0. Any other command restores the label from
     * Turret.pilotName and returns to menu 50.
     */
    static CommandListener commandListener = new CommandListener() {
        
        
        public void commandAction(Command command, Displayable d) {
            if (command == okCommand) {
                records[0].label = new String(nameField.getString());
            } else {
                records[0].label = new String(Turret.pilotName);
                MenuScreen.showMenu(50, true);
            }
		}

	};

    static boolean updateBest() {
        // A total equal to the stored best still overwrites it and saves. Only a strictly lower
        // total returns false without writing.
        if (records[0].score > FrameState.totalScore) {
            return false;
        }
        
        records[0].score = FrameState.totalScore;
        records[0].difficulty = FrameState.difficulty;
        
        return saveRecords();
    }

    private static boolean saveRecords() {
        // Deleting first makes the new record replace the old one instead of joining it. A missing
        // store, as on the first save, is only logged.
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
                
        try {
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            // This layout must match loadRecords: the version comes first, then the eleven entries
            // in slot order.
            dos.writeInt(formatVersion);
            
            for (int i = 0; i < records.length; i++) {
                records[i].write(dos);
            } 
            
            byte data[] = bos.toByteArray();
            recordId = store.addRecord(data, 0, data.length);

            // Close failures after a successful add are ignored, so the method still reports
            // success.
            try {
                store.closeRecordStore();   
            } catch(Exception e)
            {
            }
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return false;
        }

        return true;
    }

    /**
     * An empty store is seeded with slot 0 labelled from Turret.pilotName and placeholders
     * everywhere else. Otherwise the newest record is read. If opening fails, every slot stays
     * null.
     */
    static void loadRecords() {
        records = new SaveEntry[11];
        
        try {            
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(formatVersion);
                
                records[0] = new SaveEntry(Turret.pilotName);
                records[0].write(dos);
                
                for (int i = 1; i < records.length; i++) {                    
                    records[i] = new SaveEntry(StringTable.strings[181]);
                    records[i].write(dos);
                }
                
                byte data[] = bos.toByteArray();
                recordId = store.addRecord(data, 0, data.length);
            } else {
                for (int i = 0; i < records.length; i++) {
                    records[i] = new SaveEntry(StringTable.strings[181]);
                }

                // The record to read is taken as one below the next id to be assigned. The guard
                // keeps that id from going negative.
                recordId  = store.getNextRecordID();
                if (recordId > 0) {
                    recordId--;
                }

                byte data[] = store.getRecord(recordId);
                if (data != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bis);
                    formatVersion = dis.readInt();
                    for (int i = 0; i < records.length; i++) {
                        records[i].read(dis);
                        // The label read for slot 0 is always replaced by a fixed string, and that
                        // string is what ends up in Turret.pilotName.
                        if (i == 0) {
                            records[0].label = StringTable.strings[89];
                        }
                    }

                }                
                
                Turret.pilotName = records[0].label;
            }
            
            store.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }
    
    /**
     * commandListener matches okCommand by identity. Screens must therefore add the commands
     * created by this call for OK to be recognised.
     */
    static void createCommands() {
        okCommand = new Command(StringTable.strings[24],Command.OK,1);
        exitCommand = new Command(StringTable.strings[42],Command.EXIT,1);
    }
}
