/*
 * Keeps the game options and an eight-entry key map in static fields, and persists them as one
 * record in a record store. loadSettings fills the fields from the stored record. readKeys takes
 * the device's key codes for the five game actions from a canvas. saveSettings deletes the store
 * and writes a fresh record of the current values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

class SettingsStore {
	private static RecordStore store;

	private static String storeName = "set";

	public static int keyLeft;

	public static int keyRight;

	public static int keyUp;

	public static int keyDown;

	public static int keyFire;

	public static int[] keyMap;

	public static int[] defaultKeyMap;

	static int autoFire;

	static int holdBoost;

	static int autoLevel;

	static int sound;

	static int screenMode;

	static int language;

	static {
		keyMap = new int[8];
		defaultKeyMap = (new int[] { 50, 56, 54, 52, 49, 53, 51, 48 });
		autoFire = 1;
		holdBoost = 1;
		autoLevel = 0;
		sound = 1;
		screenMode = 1;
		language = 0;
	}

	static void loadSettings() {
		// keyMap starts as eight zeros, so the defaults are copied in only when no stored map was
		// read.
		if (!loadFromStore())
			System.arraycopy(defaultKeyMap, 0, keyMap, 0, defaultKeyMap.length);
	}

	/**
	 * The stored flags are also pushed into Turret here, and saveSettings copies them back.
	 */
	static void readKeys(Canvas canvas) {
		keyLeft = canvas.getKeyCode(Canvas.LEFT);
		keyRight = canvas.getKeyCode(Canvas.RIGHT);
		keyUp = canvas.getKeyCode(Canvas.UP);
		keyDown = canvas.getKeyCode(Canvas.DOWN);
		keyFire = canvas.getKeyCode(Canvas.FIRE);
		Turret.holdBoost = holdBoost;
		Turret.autoFire = autoFire;
		Turret.autoLevel = autoLevel;
	}

	/**
	 * The order must match writeSettings: six ints followed by eight key codes, 56 bytes in all.
	 * If a record is shorter, this throws and loadFromStore closes the store and returns false, but
	 * any fields already read keep their new values.
	 */
	private static void readSettings(DataInputStream stream) throws IOException {
		autoLevel = stream.readInt();
		autoFire = stream.readInt();
		holdBoost = stream.readInt();
		screenMode = stream.readInt();
		sound = stream.readInt();
		language = stream.readInt();
		for (int i = 0; i < keyMap.length; i++)
			keyMap[i] = stream.readInt();

	}

	static boolean loadFromStore() {
		try {
			// Opening without creating means a missing store just reports false, and loadSettings
			// falls back to the defaults.
			store = RecordStore.openRecordStore(storeName, false);
		} catch (Exception e) {
			return false;
		}
		if (store == null)
			return false;
		try {
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			// Reads the record one below the next id to be assigned. After saveSettings recreates
			// the store, that is its only record.
			int i = store.getNextRecordID();
			if (i > 0)
				i--;
			byte data[] = store.getRecord(i);
			if (data != null) {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				readSettings(new DataInputStream(input));
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
				return true;
			}
		} catch (Exception e) {
		}
		// Reached when the record is null or reading throws. The store is closed and the caller
		// falls back to defaults.
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return false;
	}

	private static void writeSettings(DataOutputStream stream)
			throws IOException {
		stream.writeInt(autoLevel);
		stream.writeInt(autoFire);
		stream.writeInt(holdBoost);
		stream.writeInt(screenMode);
		stream.writeInt(sound);
		stream.writeInt(language);
		for (int i = 0; i < keyMap.length; i++)
			stream.writeInt(keyMap[i]);

	}

	static boolean saveSettings() {
		holdBoost = Turret.holdBoost;
		autoFire = Turret.autoFire;
		autoLevel = Turret.autoLevel;
		try {
			// Deleting first keeps the store at a single record, which the id arithmetic in
			// loadFromStore relies on. A missing store is not an error here.
			RecordStore.deleteRecordStore(storeName);
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		}
		try {
			store = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			writeSettings(new DataOutputStream(stream));
			byte data[] = stream.toByteArray();
			store.addRecord(data, 0, data.length);
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
			return true;
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return false;
	}
}
