/*
 * Static wrappers around the MIDP RecordStore API, each opening a store by name, doing one
 * operation and closing it. Failures become return values instead of exceptions: false from the
 * boolean methods, -1 from addRecord, the one-byte array {-1} from readRecord, and nothing from
 * deleteStore.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
	public static final boolean createStore(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	public static final boolean storeExists(String name) {
		try {
			// Opening with create set to false throws when the store is absent, which produces the
			// false result.
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final int addRecord(String storeName, byte[] data) {
		int recordIndex = -1;

		try {
			RecordStore store;
			// Returns the id RecordStore assigns to the new record.
			recordIndex = (store = RecordStore.openRecordStore(storeName, false)).addRecord(data, 0, data.length);
			store.closeRecordStore();
			return recordIndex;
		} catch (Exception e) {
			return recordIndex;
		}
	}

	public static final boolean setRecord(String storeName, int recordIndex, byte[] data) {
		try {
			RecordStore store;
			(store = RecordStore.openRecordStore(storeName, false)).setRecord(recordIndex, data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static final byte[] readRecord(String storeName, int recordIndex) {
		try {
			RecordStore store;
			// The buffer is sized with getRecordSize so the whole record fits.
			byte[] data = new byte[(store = RecordStore.openRecordStore(storeName, false)).getRecordSize(recordIndex)];
			store.getRecord(recordIndex, data, 0);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			// Callers get this on any failure, so a missing store or record reads as a single byte
			// of -1.
			return new byte[]{-1};
		}
	}

	public static final DataInputStream openResource(String path) {
		try {
			// path.getClass() is String's class, so a name without a leading slash is looked up
			// relative to that class's package.
			return new DataInputStream(path.getClass().getResourceAsStream(path));
		} catch (Exception e) {
			return null;
		}
	}
}
