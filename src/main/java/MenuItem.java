/**
 * Base of the controller menu's states. Types: 0 the start state
 * (ActionMenuItem), 1 a list (IndexedNode), 2 a task (BaseTask),
 * 3 a message (TypedValueNode).
 */
public abstract class MenuItem {

	/** The state type, 0 to 3. */
	public final int type;

	/** The session that runs this state. */
	final SyncSession session;

	/** Title shown with the state. */
	public String title;

	MenuItem(int type, SyncSession session) {
		this.type = type;
		this.session = session;
	}

}
