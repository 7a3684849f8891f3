import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the controller menu: holds its states, enters each state it
 * moves to, and reaches the controller, the scanner and the settings
 * for them.
 */
public final class SyncSession {

	private final Connection2 controller;

	private final SaveProfile profile;

	private final DeviceScanner scanner;

	/** Start state; entering it leaves the menu for the game. */
	private final ActionMenuItem startState;

	/** Lists: connected menu, not connected menu, found, quick-connects. */
	private final ListOperation connectedMenu;

	private final ListOperation notConnectedMenu;

	private final ListOperation foundList;

	private final ListOperation quickConnectList;

	/** Tasks: cancel search, connect, disconnect, search. */
	private final ConnectTask cancelSearchTask;

	private final ConnectTask connectTask;

	private final ConnectTask disconnectTask;

	private final ConnectTask searchTask;

	public SyncSession(MIDlet midlet, Connection2 controller) {
		this.controller = controller;
		this.profile = SaveProfile.getInstance(midlet);
		this.scanner = new DeviceScanner();
		// each state is made once, after the states its constructor asks for
		this.startState = new ActionMenuItem(this);
		this.notConnectedMenu = new ListOperation(this, 1);
		this.connectedMenu = new ListOperation(this, 0);
		this.foundList = new ListOperation(this, 2);
		this.quickConnectList = new ListOperation(this, 3);
		this.cancelSearchTask = new ConnectTask(this, 0);
		this.connectTask = new ConnectTask(this, 1);
		this.disconnectTask = new ConnectTask(this, 2);
		this.searchTask = new ConnectTask(this, 3);
	}

	public final Connection2 getController() {
		return this.controller;
	}

	public final DeviceScanner getScanner() {
		return this.scanner;
	}

	/**
	 * Enter the state "to" (a list builds its entries, a task starts)
	 * and return it.
	 */
	public final MenuItem swapOperation(MenuItem from, MenuItem to) {
		// Every entry rebuilds a list's entries or restarts a task. Messages and the start state
		// come back unchanged.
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
	public final ActionMenuItem startState() {
		return this.startState;
	}

	/**
	 * List mode 0: the menu while connected.
	 */
	public final MenuItem connectedMenu() {
		return this.connectedMenu;
	}

	/**
	 * List mode 1: the menu while not connected.
	 */
	public final MenuItem notConnectedMenu() {
		return this.notConnectedMenu;
	}

	/**
	 * List mode 2: the controllers found by the search.
	 */
	public final MenuItem foundList() {
		return this.foundList;
	}

	/**
	 * List mode 3: the quick-connects.
	 */
	public final MenuItem quickConnectList() {
		return this.quickConnectList;
	}

	/**
	 * Task mode 0: cancel the search.
	 */
	public final MenuItem cancelSearchTask() {
		return this.cancelSearchTask;
	}

	/**
	 * Task mode 1: connect to the link; a failure goes back to "back".
	 */
	public final MenuItem connectTask(BluetoothLink link, MenuItem back) {
		// There is one connect task. Each call overwrites its link and back, so the last caller's
		// target is the one used.
		this.connectTask.link = link;
		this.connectTask.back = back;
		return this.connectTask;
	}

	/**
	 * Task mode 1 for the remembered controller.
	 */
	public final MenuItem connectRememberedTask() {
		// After a failure, the remembered controller's connect goes back to the not-connected
		// menu.
		return connectTask(getDevice(), notConnectedMenu());
	}

	/**
	 * Task mode 2: disconnect.
	 */
	public final MenuItem disconnectTask() {
		return this.disconnectTask;
	}

	/**
	 * Task mode 3: search.
	 */
	public final MenuItem searchTask() {
		return this.searchTask;
	}

	/**
	 * Message: auto-connect is now on or off.
	 */
	public final MenuItem autoConnectMessage(boolean enabled, MenuItem next) {
		return message(0, TextResources.getInstance().getMessage(
				enabled ? 16 : 17), next);
	}

	/**
	 * Message: could not connect.
	 */
	public final MenuItem connectFailedMessage(MenuItem back) {
		return message(1, TextResources.getInstance().getMessage(12), back);
	}

	/**
	 * Message: connected, then back to the game.
	 */
	public final MenuItem connectedMessage() {
		// Needs a remembered controller, since it reads the name from getDevice().
		return message(0, TextResources.getInstance().formatMessage(11,
				new String[] { getDevice().getName() }), startState());
	}

	/**
	 * Message: disconnected.
	 */
	public final MenuItem disconnectedMessage() {
		return message(0, TextResources.getInstance().getMessage(14),
				notConnectedMenu());
	}

	/**
	 * Message: could not disconnect.
	 */
	public final MenuItem disconnectFailedMessage() {
		return message(1, TextResources.getInstance().getMessage(15),
				connectedMenu());
	}

	/**
	 * Message: the search found no controller.
	 */
	public final MenuItem noneFoundMessage() {
		return message(1, TextResources.getInstance().getMessage(7),
				notConnectedMenu());
	}

	/**
	 * Each message is a new node. Type 0 shows as info and 1 as an error; target is the state that
	 * follows it.
	 */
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
		// The controller's mode is the controller number that the remembered entries are stored
		// under.
		return this.profile.getEntry(this.controller.mode);
	}

	public final void setDevice(BluetoothLink link) {
		this.profile.putEntry(this.controller.mode, link);
	}

	/**
	 * Return true if the JAD names quick-connects.
	 */
	public final boolean hasQuickConnects() {
		// The quick-connect entries come from the profile.
		return getQuickConnects().size() > 0;
	}

	public final Vector getQuickConnects() {
		return this.profile.getQuickConnects();
	}

}
