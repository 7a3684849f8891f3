import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Settings facade for a MIDlet.
 *
 * Wraps two stored tables (persistentSettings and sessionSettings,
 * both loaded and saved through SettingsStore). Writes go to the
 * persistent table and, when useLocal is set, to the session table too.
 */
public final class SaveProfile {

	/**
	 * Keyed by the MIDlet object, so each MIDlet gets one profile.
	 */
	private static Hashtable instances = new Hashtable();

	private MIDlet midlet;

	private Vector quickConnects;

	private Hashtable persistentSettings;

	private Hashtable sessionSettings;

	private boolean useLocal;

	/**
	 * Return the SaveProfile instance for the given MIDlet.
	 * Creates and caches on first access.
	 */
	public static SaveProfile getInstance(MIDlet midlet) {
		if (!instances.containsKey(midlet)) {
			SaveProfile s = new SaveProfile(midlet);
			instances.put(midlet, s);
		}
		return (SaveProfile) instances.get(midlet);
	}

	private SaveProfile(MIDlet midlet) {
		// instance initialization
		this.quickConnects = null;
		this.midlet = midlet;
		persistentSettings = null;
		// Load errors are swallowed, and a table that fails to load stays null.
		loadSessionSettings();
		try {
			persistentSettings = SettingsStore.load(true);
		} catch (IOException e) {
		}
		useLocal = false;
		// On first run for this vendor and name, a "true" marker is stored in the session table,
		// saved, and reloaded.
		if (sessionSettings != null &&
				(!sessionSettings.containsKey(
						SettingsTable.buildKey(midlet.getAppProperty("MIDlet-Vendor"),
								midlet.getAppProperty("MIDlet-Name"))))) {
			sessionSettings.put(SettingsTable.buildKey(midlet.getAppProperty("MIDlet-Vendor"),
					midlet.getAppProperty("MIDlet-Name")), "true");
			saveSessionSettings();
			// If this reload fails, sessionSettings becomes null and useLocal stays false.
			loadSessionSettings();
		}
		if (sessionSettings != null) {
			String val = (String) sessionSettings.get(SettingsTable
					.buildKey(midlet.getAppProperty("MIDlet-Vendor"),
							midlet.getAppProperty("MIDlet-Name")));
			// useLocal is true only when the session table loaded and holds "true" under this
			// MIDlet's key.
			this.useLocal = (val != null && val.equals("true"));
		}
	}

	private void loadSessionSettings() {
		sessionSettings = null;
		try {
			sessionSettings = SettingsStore.load(false);
		} catch (IOException e) {
		}
	}

	private void saveSessionSettings() {
		try {
			// Save errors are ignored, and the in-memory table keeps the change.
			SettingsStore.save(sessionSettings, false);
		} catch (IOException e) {
		}
	}

	private void savePersistentSettings() {
		try {
			SettingsStore.save(persistentSettings, true);
		} catch (IOException e) {
		}
	}

	/**
	 * Return the stored entry for the given role.
	 * Reads from whichever table (session or persistent) is active,
	 * falling back to the persistent one.
	 */
	public final BluetoothLink getEntry(int role) {
		BluetoothLink entry = null;
		// With useLocal the session table is read first and the persistent one fills gaps. Without
		// it, only the persistent table is read.
		Hashtable pSettings = (useLocal) ? sessionSettings : persistentSettings;
		entry = SettingsTable.getEntry(pSettings, role);
		if (entry == null && useLocal) {
			entry = SettingsTable.getEntry(persistentSettings, role);
		}
		return entry;
	}

	/**
	 * Store a device entry, writing to both tables.
	 */
	public final void putEntry(int role, BluetoothLink device) {
		// The persistent table is always written, and the session table only with useLocal.
		SettingsTable.putEntry(persistentSettings, role, device);
		savePersistentSettings();
		if (useLocal) {
			SettingsTable.putEntry(sessionSettings, role, device);
			saveSessionSettings();
		}
	}

	/**
	 * Return whether automatic connection is enabled.
	 * Copies the persistent flag into the session table if only the former
	 * has it; without a stored flag uses the "zc-ac-enabled" property,
	 * defaulting to true.
	 */
	public final boolean isAceEnabled() {
		boolean pAceEnabled = true;
		Hashtable pSettings = (useLocal) ? sessionSettings : persistentSettings;
		// A flag held only in the persistent table is copied into the session table before it is
		// read.
		if (useLocal && !sessionSettings.containsKey("zp.ace") &&
				persistentSettings.containsKey("zp.ace")) {
			setAceEnabled(SettingsTable.readFlag(persistentSettings));
		}
		if (!pSettings.containsKey("zp.ace")) {
			// Without a stored flag the app property decides. A missing property means on, and any
			// value other than "true" means off. The result is then stored.
			String val = midlet.getAppProperty("zc-ac-enabled");
			pAceEnabled = (val == null) ? true : val.equals("true");
			setAceEnabled(pAceEnabled);
		} else {
			pAceEnabled = SettingsTable.readFlag(pSettings);
		}
		return pAceEnabled;
	}

	/**
	 * Store the automatic connection preference, writing to both tables.
	 */
	public final void setAceEnabled(boolean enabled) {
		SettingsTable.setEnabled(persistentSettings, enabled);
		savePersistentSettings();
		if (useLocal) {
			SettingsTable.setEnabled(sessionSettings, enabled);
			saveSessionSettings();
		}
	}

	/**
	 * Return quick-connect entries from the
	 * controller-quickconnect-N properties. Cached on first access.
	 */
	public final Vector getQuickConnects() {
		// Built once per instance.
		if (quickConnects == null) {
			quickConnects = new Vector();
			int number = 1;
			String quickConnect = null;
			// Numbers are read from 1 upward and stop at the first missing one, so a gap hides all
			// later entries.
			while ((quickConnect = midlet.getAppProperty
					("controller-quickconnect-" + number)) != null) {
				number++;
				// Splits at the first colon, so "A:B:C" gives address "A" and name "B:C". Values
				// with no colon are skipped.
				int colon = quickConnect.indexOf(':');
				if (colon >= 0) {
					String address = quickConnect.substring(0, colon);
					String name = quickConnect.substring(colon + 1);
					if (address != null && name != null) {
						quickConnects.addElement(
								DiscoveryHolder.create(address, name));
					}
				}
			}
		}
		return quickConnects;
	}
}
