import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps a table of settings (strings by string keys) in RMS: one record
 * store for the persistent settings, one for the session settings. The
 * table is the store's first record: the count of entries, then each
 * key and value.
 */
public final class SettingsStore {

	private static String storeName(boolean persistent) {
		return persistent ? "zc-settings" : "zc-session";
	}

	/**
	 * Load a table; a store that does not exist yet loads as an empty table.
	 */
	public static Hashtable load(boolean persistent) throws IOException {
		Hashtable table = new Hashtable();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName(persistent), false);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(1)));
				for (int n = in.readInt(); n > 0; n--) {
					String key = in.readUTF();
					table.put(key, in.readUTF());
				}
			}
		}
		catch (RecordStoreNotFoundException e) {}
		catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		finally {
			close(store);
		}
		return table;
	}

	/**
	 * Save a table, in place of the one stored.
	 */
	public static void save(Hashtable table, boolean persistent) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(table.size());
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			out.writeUTF(key);
			out.writeUTF((String) table.get(key));
		}
		byte[] data = bytes.toByteArray();
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName(persistent), true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			}
			else {
				store.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
		finally {
			close(store);
		}
	}

	private static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreException e) {}
		}
	}

}
