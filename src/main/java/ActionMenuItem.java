/** Initial state: picks the next state from the session state. */
public final class ActionMenuItem extends MenuItem {

	ActionMenuItem(SyncSession s) {
		super(0, s);
	}

	/**
	 * Connected peer -> open operation, otherwise -> read operation.
	 */
	public final MenuItem chooseBranch() {
		// post transition to the appropriate interface based on session state
		return this.session.swapOperation(this,
				this.session.getConfig().isPeerConnected() ?
						this.session.openOperation() :
						this.session.readOperation());
	}

	/**
	 * Connected peer -> open operation; disabled -> connect operation;
	 * otherwise picks by available items and device.
	 */
	public final MenuItem chooseBranchFallback() {
		MenuItem target;
		if (this.session.getConfig().isPeerConnected()) {
			target = session.openOperation();
		}
		else if (!this.session.isEnabled()) {
			target = session.connectOperation();
		}
		else {
			if (session.hasItems()) {
				target = session.closeOperation();
			}
			else if (session.hasDevice()) {
				target = session.syncOperation();
			}
			else {
				target = session.deleteOperation();
			}
		}
		return this.session.swapOperation(this, target);
	}

}
