/** Initial state: picks the next state from the session state. */
public final class ActionMenuItem extends MenuItem {

	/**
	 * Mode 0 is passed to MenuItem here, while BaseTask passes 2.
	 */
	ActionMenuItem(SyncSession s) {
		super(0, s);
	}

	/**
	 * Connected peer -> the connected menu, otherwise -> the not connected menu.
	 */
	public final MenuItem chooseBranch() {
		// post transition to the appropriate interface based on session state
		return this.session.swapOperation(this,
				this.session.getController().isPeerConnected() ?
						this.session.connectedMenu() :
						this.session.notConnectedMenu());
	}

	/**
	 * Connected peer -> the connected menu; auto-connect off -> the game;
	 * otherwise the quick-connects, the remembered controller or a search.
	 */
	public final MenuItem chooseBranchFallback() {
		MenuItem target;
		// A connected peer wins over every setting, so a live link never leads to a search or the
		// game.
		if (this.session.getController().isPeerConnected()) {
			target = session.connectedMenu();
		}
		else if (!this.session.isEnabled()) {
			target = session.startState();
		}
		else {
			// Quick-connects come first, then the remembered controller, and a fresh search only
			// when neither exists.
			if (session.hasQuickConnects()) {
				target = session.quickConnectList();
			}
			else if (session.hasDevice()) {
				target = session.connectRememberedTask();
			}
			else {
				target = session.searchTask();
			}
		}
		return this.session.swapOperation(this, target);
	}

}
