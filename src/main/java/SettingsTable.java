import java.io.IOException;
import java.util.Hashtable;

/**
 * The keys of a settings table: the remembered controller of each
 * controller number (its name and URL), and the auto-connect flag.
 */
public final class SettingsTable {

	/**
	 * Return the key that marks a MIDlet in the session settings.
	 */
	public static String buildKey(String vendor, String name) {
		// For vendor "v" and name "n" the key is "zp.app.v.n".
		return "zp.app." + vendor + "." + name;
	}

	/**
	 * Return the controller remembered for the role (the controller
	 * number), or null; its link reconnects by URL, without a search.
	 */
	public static BluetoothLink getEntry(Hashtable table, int role) {
		// For role 1 the keys are "zp.dev1.name" and "zp.dev1.url"; both must be present.
		String name = (String) table.get("zp.dev" + role + ".name");
		String url = (String) table.get("zp.dev" + role + ".url");
		if (name == null || url == null) {
			return null;
		}
		return new BluetoothLink(name, url);
	}

	/**
	 * Remember the controller of the role: its name and URL.
	 */
	public static void putEntry(Hashtable table, int role, BluetoothLink link) {
		try {
			// The URL is resolved before anything is put, so if it fails the role's old entry
			// stays whole.
			table.put("zp.dev" + role + ".url", link.resolveUrl());
			table.put("zp.dev" + role + ".name", link.getName());
		}
		catch (IOException e) {}
	}

	public static boolean readFlag(Hashtable table) {
		// Anything but "true", including no value, reads as off.
		return "true".equals(table.get("zp.ace"));
	}

	public static void setEnabled(Hashtable table, boolean enabled) {
		table.put("zp.ace", enabled ? "true" : "false");
	}

}
