/**
 * Abstract base for states with a success and a failure target.
 */
public abstract class BaseTask extends MenuItem {

	/** Target taken by resolveThen(). */
	MenuItem thenNode;

	/** Target taken by resolveElse(). */
	MenuItem elseNode;

	private volatile PendingOperation pending;

	/** Status text for the current step. */
	public volatile String label;

	/** Outcome flag of the current step; resolveElse() requires it. */
	public volatile boolean flag;

	BaseTask(SyncSession s) {
		super(2, s);
	}

	/**
	 * Set the status text for the current step.
	 */
	synchronized void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set the outcome flag of the current step.
	 */
	synchronized final void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	 * Return true if this state has a "Success" target configured.
	 */
	public final boolean hasThenNode() {
		return this.thenNode != null;
	}

	/**
	 * Switch to the "Success" target; fails if none is configured.
	 */
	public synchronized final MenuItem resolveThen() {
		// preconditions
		if (!(hasThenNode())) {
			throw new IllegalStateException();
		}
		clearPending(null);
		return super.session.swapOperation(this, this.thenNode);
	}

	/**
	 * Switch to the "Failure" target; fails unless the flag is set.
	 */
	public final MenuItem resolveElse() {
		// preconditions
		if (!(this.flag)) {
			throw new IllegalStateException();
		}
		clearPending(null);
		return super.session.swapOperation(this, this.elseNode);
	}

	/**
	 * Clear the pending operation.
	 */
	private synchronized void clearPending(PendingOperation expected) {
		this.pending = null;
	}

}
