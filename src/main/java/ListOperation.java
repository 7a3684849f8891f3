/*
 * Drives a list menu in one of four modes: modes 0 and 1 show fixed entries built from message
 * texts and the session's state, while modes 2 and 3 list BluetoothLink entries from the scanner
 * results or the session's quick-connects. buildItems fills title and names, and getChild later
 * maps a chosen index back to a next state by comparing the name there with the message texts, or
 * in modes 2 and 3 by reading the entry at that index. Each chosen state goes through
 * session.swapOperation. The include flags set in buildItems are read again in getChild, so names
 * and flags must come from the same build.
 */
import java.util.Vector;

/**
 * List menu with one of four modes:
 * <ul>
 *   <li>mode 0: connection menu
 *   <li>mode 1: action menu with optional entries
 *   <li>mode 2: entries from the session's scanner
 *   <li>mode 3: the session's quick-connects
 * </ul>
 */
final class ListOperation extends IndexedNode {

	/** The list mode, 0 to 3. */
	private int mode;

	/** Whether the action menu shows the remembered controller entry. */
	private boolean includeRemembered;

	/** Whether the action menu shows the quick connect entry. */
	private boolean includeQuickConnect;

	protected ListOperation(SyncSession session, int mode) {
		super(session);
		// instance initialization
		this.includeRemembered = false;
		this.includeQuickConnect = false;
		this.mode = mode;
		// Modes 0 and 1 target the start state, modes 2 and 3 the not connected menu; any other
		// mode fails here, and since mode is set only here, later switches on it never meet an
		// unknown value.
		switch (this.mode) {
			case 0:
			case 1: {
				this.target = this.session.startState();
				break;
			}
			case 2:
			case 3: {
				initDefault();
				break;
			}
			default: {
				throw new IllegalStateException();
			}
		}
	}

	protected final void buildItems() {
		String[] items;
		switch (this.mode) {
			case 0: {
				this.title = TextResources.getInstance().getMessage(0);
				// Check array capacity, create if needed
				if ((items = this.names) == null || items.length != 2) {
					items = new String[2];
				}
				items[0] = TextResources.getInstance().getMessage(4);
				// The second entry shows message 20 while auto-connect is enabled and message 19
				// otherwise; getChild reads this text back to decide which way to flip the
				// setting.
				if (this.session.isEnabled()) {
					items[1] = TextResources.getInstance().getMessage(20);
				}
				else {
					items[1] = TextResources.getInstance()
							.getMessage(19);
				}
				this.names = items;
				break;
			}
			case 1: {
				this.title = TextResources.getInstance().getMessage(0);
				// Two entries always appear, the search entry and the toggle, and each optional
				// entry adds one. Example: a remembered device and no quick-connects give 3 names:
				// message 1, message 3, then the toggle.
				int auxIndex = 2;
				// Optional entries depend on the session state.
				this.includeRemembered = false;
				this.includeQuickConnect = false;
				if (this.session.hasDevice()) {
					this.includeRemembered = true;
					auxIndex = auxIndex + 1;
				}
				if (this.session.hasQuickConnects()) {
					this.includeQuickConnect = true;
					auxIndex = auxIndex + 1;
				}
				// Check array capacity, create if needed
				if ((items = this.names) == null ||
						items.length != auxIndex) {
					items = new String[auxIndex];
				}
				auxIndex = 0;
				if (this.includeRemembered) {
					items[auxIndex++] = TextResources.getInstance()
							.getMessage(1);
				}
				if (this.includeQuickConnect) {
					items[auxIndex++] = TextResources.getInstance()
							.getMessage(2);
				}
				items[auxIndex++] = TextResources.getInstance()
						.getMessage(3);
				if (this.session.isEnabled()) {
					items[auxIndex] = TextResources.getInstance()
							.getMessage(20);
				}
				else {
					items[auxIndex] = TextResources.getInstance()
							.getMessage(19);
				}
				this.names = items;
				break;
			}
			case 2: {
				// List the scanner entries.
				buildVectorItems();
				break;
			}
			case 3: {
				// List the quick-connects.
				buildVectorItems();
				break;
			}
			default: {
				throw new IllegalStateException();
			}
		}
	}

	public final MenuItem getChild(int index) {
		switch (this.mode) {
			case 0: {
				// precondition: bounds check
				if (!(index >= 0 &&
						index <= this.names.length - 1)) {
					throw new IllegalArgumentException();
				}
				MenuItem next;
				String name = this.names[index];
				if (name.equals(TextResources.getInstance()
						.getMessage(4))) {
					next = this.session.disconnectTask();
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(20))) {
					// Message 20 is shown while enabled, so picking it turns auto-connect off and
					// message 19 turns it on; both then lead on to the connected menu.
					next = applyWithFlag(false, this.session.connectedMenu());
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(19))) {
					next = applyWithFlag(true, this.session.connectedMenu());
				}
				else {
					throw new IllegalArgumentException();
				}
				return this.session.swapOperation(this, next);
			}
			case 1: {
				// precondition: bounds check
				if (!(index >= 0 &&
						index <= this.names.length - 1)) {
					throw new IllegalArgumentException();
				}
				MenuItem next;
				String name = this.names[index];
				// The include flag must be set as well, so these branches match only when this
				// build added that entry.
				if (name.equals(TextResources.getInstance()
						.getMessage(1)) &&
						this.includeRemembered) {
					next = this.session.connectRememberedTask();
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(2)) &&
						this.includeQuickConnect) {
					next = this.session.quickConnectList();
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(3))) {
					next = this.session.searchTask();
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(20))) {
					// As in mode 0 the toggle flips the setting, but here the message state leads
					// on to the not connected menu.
					next = applyWithFlag(false, this.session.notConnectedMenu());
				}
				else if (name.equals(TextResources.getInstance()
						.getMessage(19))) {
					next = applyWithFlag(true, this.session.notConnectedMenu());
				}
				else {
					throw new IllegalArgumentException();
				}
				return this.session.swapOperation(this, next);
			}
			case 2: {
				return activateEntry(index);
			}
			case 3: {
				return activateEntry(index);
			}
			default: {
				throw new IllegalStateException();
			}
		}
	}

	private MenuItem applyWithFlag(boolean enabled, MenuItem next) {
		// store the new setting, then build the message state
		this.session.setEnabled(enabled);
		return this.session.autoConnectMessage(enabled, next);
	}

	/**
	 * Default target for the entry-list modes.
	 */
	private void initDefault() {
		this.target = this.session.notConnectedMenu();
	}

	private void buildVectorItems() {
		this.title = TextResources.getInstance().getMessage(0);
		Vector vector = getEntries();
		// One name per entry in vector order, so a list index equals the entry's index in the
		// vector.
		String[] items = new String[vector.size()];
		for (int a = 0; a < items.length; a = a + 1) {
			BluetoothLink entry = (BluetoothLink)
					vector.elementAt(a);
			items[a] = entry.getName();
		}
		this.names = items;
	}

	private MenuItem activateEntry(int index) {
		// precondition: bounds check
		Vector vector = getEntries();
		if (index < 0 || index > vector.size() - 1) {
			throw new IllegalArgumentException();
		}

		// postcondition: element is not null
		BluetoothLink entry =
				(BluetoothLink)
						vector.elementAt(index);
		if (entry == null) {
			throw new
					IllegalArgumentException();
		}

		// The connect task gets this list along with the chosen entry.
		MenuItem next = this.session.connectTask(
				entry, this);
		return this.session.swapOperation(this, next);
	}

	private Vector getEntries() {
		// Only modes 2 and 3 have entries; mode 0 or 1 falls through to the exception.
		switch (this.mode) {
			case 2: {
				DeviceScanner scanner =
						this.session.getScanner();
				return scanner.results;
			}
			case 3: {
				return this.session.getQuickConnects();
			}
		}
		throw new IllegalStateException();
	}

}
