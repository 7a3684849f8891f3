/**
 * Abstract base for states that work on a thread: the state to go to
 * once the work is done, and the state that a Cancel goes to.
 */
public abstract class BaseTask extends MenuItem {

	/** Target taken by resolveCancel(): the state that a Cancel goes to. */
	MenuItem cancelNode;

	/** Target taken by resolveNext() once the work is done. */
	MenuItem nextNode;

	/**
	 * Written only through the synchronized clearPending, which sets it to null on both exits.
	 */
	private volatile PendingOperation pending;

	/** Status text for the current step. */
	public volatile String label;

	/** Set once the work of the current step is done; resolveNext() requires it. */
	public volatile boolean done;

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
	 * Set whether the work of the current step is done.
	 */
	synchronized final void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * Return true if this state has a Cancel target configured.
	 */
	public final boolean hasCancelNode() {
		return this.cancelNode != null;
	}

	/**
	 * Switch to the Cancel target; fails if none is configured.
	 */
	public synchronized final MenuItem resolveCancel() {
		// preconditions
		if (!(hasCancelNode())) {
			// Calling this with no Cancel target configured is refused rather than ignored.
			throw new IllegalStateException();
		}
		// Both exits clear the pending operation before switching states.
		clearPending(null);
		return super.session.swapOperation(this, this.cancelNode);
	}

	/**
	 * Switch to the next target; fails unless the work is done.
	 */
	public final MenuItem resolveNext() {
		// preconditions
		if (!(this.done)) {
			// Leaving before the step's work is done is refused, so setDone(true) must come first.
			throw new IllegalStateException();
		}
		clearPending(null);
		return super.session.swapOperation(this, this.nextNode);
	}

	/**
	 * Clear the pending operation.
	 */
	private synchronized void clearPending(PendingOperation expected) {
		this.pending = null;
	}

}
