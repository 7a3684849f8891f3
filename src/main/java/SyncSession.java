import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the controller menu: holds its states, enters each state it
 * moves to, and reaches the controller, the scanner and the settings
 * for them.
 */
public final class SyncSession {

	private final Connection2 config;

	private final SaveProfile profile;

	private final DeviceScanner scanner;

	/** Start state; entering it leaves the menu for the game. */
	private final ActionMenuItem start;

	/** Lists: connected menu, not connected menu, found, quick-connects. */
	private final ListOperation openList;

	private final ListOperation readList;

	private final ListOperation saveList;

	private final ListOperation closeList;

	/** Tasks: cancel search, connect, disconnect, search. */
	private final ConnectTask cancelTask;

	private final ConnectTask connectTask;

	private final ConnectTask disconnectTask;

	private final ConnectTask searchTask;

	public SyncSession(MIDlet midlet, Connection2 config) {
		this.config = config;
		this.profile = SaveProfile.getInstance(midlet);
		this.scanner = new DeviceScanner();
		// each state is made once, after the states its constructor asks for
		this.start = new ActionMenuItem(this);
		this.readList = new ListOperation(this, 1);
		this.openList = new ListOperation(this, 0);
		this.saveList = new ListOperation(this, 2);
		this.closeList = new ListOperation(this, 3);
		this.cancelTask = new ConnectTask(this, 0);
		this.connectTask = new ConnectTask(this, 1);
		this.disconnectTask = new ConnectTask(this, 2);
		this.searchTask = new ConnectTask(this, 3);
	}

	public final Connection2 getConfig() {
		return this.config;
	}

	public final DeviceScanner getScanner() {
		return this.scanner;
	}

	/**
	 * Enter the state "to" (a list builds its entries, a task starts)
	 * and return it.
	 */
	public final MenuItem swapOperation(MenuItem from, MenuItem to) {
		if (to instanceof ListOperation) {
			((ListOperation) to).buildItems();
		}
		else if (to instanceof ConnectTask) {
			((ConnectTask) to).startTask();
		}
		return to;
	}

	/**
	 * The start state: leaves the menu, back to the game.
	 */
	public final ActionMenuItem connectOperation() {
		return this.start;
	}

	/**
	 * List mode 0: the menu while connected.
	 */
	public final MenuItem openOperation() {
		return this.openList;
	}

	/**
	 * List mode 1: the menu while not connected.
	 */
	public final MenuItem readOperation() {
		return this.readList;
	}

	/**
	 * List mode 2: the controllers found by the search.
	 */
	public final MenuItem saveOperation() {
		return this.saveList;
	}

	/**
	 * List mode 3: the quick-connects.
	 */
	public final MenuItem closeOperation() {
		return this.closeList;
	}

	/**
	 * Task mode 0: cancel the search.
	 */
	public final MenuItem getOperation() {
		return this.cancelTask;
	}

	/**
	 * Task mode 1: connect to the link; a failure goes back to "back".
	 */
	public final MenuItem updateOperation(BluetoothLink link, MenuItem back) {
		this.connectTask.link = link;
		this.connectTask.session = back;
		return this.connectTask;
	}

	/**
	 * Task mode 1 for the remembered controller.
	 */
	public final MenuItem syncOperation() {
		return updateOperation(getDevice(), readOperation());
	}

	/**
	 * Task mode 2: disconnect.
	 */
	public final MenuItem sendOperation() {
		return this.disconnectTask;
	}

	/**
	 * Task mode 3: search.
	 */
	public final MenuItem deleteOperation() {
		return this.searchTask;
	}

	/**
	 * Message: auto-connect is now on or off.
	 */
	public final MenuItem makeRequest(boolean enabled, MenuItem next) {
		return message(0, TextResources.getInstance().getMessage(
				enabled ? 16 : 17), next);
	}

	/**
	 * Message: could not connect.
	 */
	public final MenuItem refreshRequest(MenuItem back) {
		return message(1, TextResources.getInstance().getMessage(12), back);
	}

	/**
	 * Message: connected, then back to the game.
	 */
	public final MenuItem deviceRequest() {
		return message(0, TextResources.getInstance().formatMessage(11,
				new String[] { getDevice().getAddress() }), connectOperation());
	}

	/**
	 * Message: disconnected.
	 */
	public final MenuItem readRequest() {
		return message(0, TextResources.getInstance().getMessage(14),
				readOperation());
	}

	/**
	 * Message: could not disconnect.
	 */
	public final MenuItem deleteRequest() {
		return message(1, TextResources.getInstance().getMessage(15),
				openOperation());
	}

	/**
	 * Message: the search found no controller.
	 */
	public final MenuItem saveRequest() {
		return message(1, TextResources.getInstance().getMessage(7),
				readOperation());
	}

	private MenuItem message(int typeId, String label, MenuItem target) {
		TypedValueNode node = new TypedValueNode(this);
		node.typeId = typeId;
		node.label = label;
		node.target = target;
		return node;
	}

	public final boolean isEnabled() {
		return this.profile.isAceEnabled();
	}

	public final void setEnabled(boolean enabled) {
		this.profile.setAceEnabled(enabled);
	}

	/**
	 * Return true if a controller is remembered for this controller number.
	 */
	public final boolean hasDevice() {
		return getDevice() != null;
	}

	public final BluetoothLink getDevice() {
		return this.profile.getEntry(this.config.mode);
	}

	public final void setDevice(BluetoothLink link) {
		this.profile.putEntry(this.config.mode, link);
	}

	/**
	 * Return true if the JAD names quick-connects.
	 */
	public final boolean hasItems() {
		return getItems().size() > 0;
	}

	public final Vector getItems() {
		return this.profile.getQuickConnects();
	}

}
