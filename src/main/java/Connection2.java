import java.io.IOException;
import java.util.Vector;

/**
 * Dispatches controller events to subscribed listeners.
 * Subscription and notification are synchronized on {@link #lock}.
 *
 * Each notification wraps the event in its own object (ArrayItem,
 * MotionCurve, Element) and hands it to every listener of that kind.
 */
public final class Connection2 {

	/**
	 * Every notify method does nothing while this is false.
	 */
	volatile boolean active;

	/** Link mode, either 1 or 2. */
	public int mode;

	/** What the connected controller told at setup. */
	public ServiceTable table;

	/** Connected peer (null when there is none). */
	public PacketReceiver peer;

	/** Listeners for start events (null when none subscribed). */
	public Vector startListeners;

	/** Listeners for update events (null when none subscribed). */
	public Vector updateListeners;

	/** Listeners for move events (null when none subscribed). */
	public Vector moveListeners;

	/**
	 * Guards the three listener vectors and the peer check-and-clear in closeSession.
	 */
	public final Object lock = new Object();

	public final Object auxLock = new Object();

	/**
	 * Only modes 1 and 2 are accepted; any other value fails before any field is set.
	 */
	public Connection2(int mode) {
		// preconditions
		if (mode != 1 && mode != 2) {
			throw new IllegalArgumentException();
		}

		// instance initialization
		this.startListeners = null;
		this.updateListeners = null;
		this.moveListeners = null;
		this.active = true;
		this.peer = null;
		this.mode = mode;
	}

	/**
	 * Subscribe to start events.
	 */
	public final void addStartListener(EventListener l) {
		// preconditions
		if (l == null) {
			throw new NullPointerException();
		}
		// Vectors are created lazily under the lock, so a null vector simply means no listener of
		// that kind.
		synchronized (lock) {
			if (this.startListeners == null) {
				this.startListeners = new Vector(1);
			}
			this.startListeners.addElement(l);
		}
	}

	/**
	 * Subscribe to update events.
	 */
	public final void addUpdateListener(EventListener l) {
		// preconditions
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (lock) {
			if (this.updateListeners == null) {
				this.updateListeners = new Vector(1);
			}
			this.updateListeners.addElement(l);
		}
	}

	/**
	 * Subscribe to move events.
	 */
	public final void addMoveListener(EventListener l) {
		// preconditions
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (lock) {
			if (this.moveListeners == null) {
				this.moveListeners = new Vector(1);
			}
			this.moveListeners.addElement(l);
		}
	}

	/**
	 * Dispatch an update event: the button is released.
	 */
	protected final void notifyUpdate(int button) {
		// Listeners run with the lock held. Because the lock is reentrant, a listener added from a
		// callback on this thread is reached in the same loop, since size() is read on every pass.
		synchronized (lock) {
			if (!this.active) {
				return;
			}
			if (this.updateListeners == null) {
				return;
			}
			// One event object is shared by all listeners of this dispatch.
			ArrayItem e = new ArrayItem(this, button);
			for (int i = 0; i < this.updateListeners.size(); i++) {
				EventListener l = (EventListener) this.updateListeners
						.elementAt(i);
				// false means the button is released, so its key state is cleared.
				l.handleEvent(e, false);
			}
		}
	}

	/**
	 * Dispatch a move event. Each listener gets the new position,
	 * keeps the previous one and sets direction key states on large changes.
	 */
	protected final void notifyMove(int sequence, int x, int y,
			int minX, int maxX, int minY, int maxY) {
		synchronized (lock) {
			if (!this.active) {
				return;
			}
			if (this.moveListeners == null) {
				return;
			}
			MotionCurve e = new MotionCurve(this, sequence, x, y, minX,
					maxX, minY, maxY);
			for (int i = 0; i < this.moveListeners.size(); i++) {
				EventListener l = (EventListener) this.moveListeners
						.elementAt(i);
				// onMove(e): turn the stick position into direction keys
				{
					l.prevX = l.x;
					l.prevY = l.y;
					// Both axes are rescaled to -255..255 whatever raw range the event carries.
					l.x = e.computeX(-255, 255);
					l.y = e.computeY(-255, 255);
					// Detect significant motion with deadband
					if (EventListener.abs(l.x) < 25 && EventListener.abs(l.y) < 25) {
						// Both axes below deadband threshold - reset to center
						GameScreen.releaseDirectionKeys();
						// Inside the deadband of 25 on both axes the position is stored as center,
						// so the next move is compared against 0.
						l.x = 0;
						l.y = 0;
					} else {
						// Detect horizontal transitions
						if (EventListener.abs(l.x) - EventListener.abs(l.prevX) > 63) {
							// A key is set only when the distance from center grows by more than
							// 63 in one event. For example, prevX 10 and x -100 give 100-10=90,
							// and since x<prevX the first key is set. Moving back toward center
							// never sets a key, and no key is set to false here.
							if (l.x < l.prevX) {
								l.screen.setKeyState(65536, true);
							} else if (l.x > l.prevX) {
								l.screen.setKeyState(131072, true);
							}
						}
						// Detect vertical transitions
						if (EventListener.abs(l.y) - EventListener.abs(l.prevY) > 63) {
							if (l.y < l.prevY) {
								l.screen.setKeyState(262144, true);
							} else if (l.y > l.prevY) {
								l.screen.setKeyState(524288, true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Dispatch a start event to all start listeners.
	 */
	protected final void notifyStart() {
		synchronized (lock) {
			if (!this.active) {
				return;
			}
			if (this.startListeners == null) {
				return;
			}
			Element e = new Element(this);
			for (int i = 0; i < this.startListeners.size(); i++) {
				EventListener l = (EventListener) this.startListeners
						.elementAt(i);
				// onStart(e)
				{
					// Every start event sends each listener's screen into the menu.
					l.screen.enterMenu();
				}
			}
		}
	}

	/**
	 * Return true if this context has an active peer connection.
	 */
	public final boolean isPeerConnected() {
		// All four must hold. A peer whose transport exists but is not yet usable counts as not
		// connected.
		return (this.peer != null) && (this.peer.transport != null)
				&& this.peer.transport.isConnected()
				&& this.peer.usable;
	}

	/**
	 * Connect to the controller on the link: a PacketReceiver reads it on
	 * its own thread; returns once the controller's setup is done.
	 */
	public final void connectGame(BluetoothLink link) throws IOException {
		PacketReceiver receiver = new PacketReceiver(this, link);
		// The peer is published before its thread starts, so closeSession on that thread
		// recognizes it as the current peer.
		this.peer = receiver;
		receiver.thread.start();
		try {
			// An interrupt ends the wait early, and the connection check below then decides the
			// outcome.
			receiver.awaitFinished();
		}
		catch (InterruptedException e) {
		}
		if (!isPeerConnected()) {
			// A failed setup is torn down before the IOException, so peer is not left pointing at
			// that receiver.
			disconnectGame();
			throw new IOException();
		}
	}

	/**
	 * End the link to the controller; the start listeners are not told.
	 */
	public final void disconnectGame() throws IOException {
		PacketReceiver receiver = this.peer;
		// Peer is cleared before the receiver stops, so a closeSession from that receiver's thread
		// finds no peer and tells no listener.
		this.peer = null;
		if (receiver != null) {
			receiver.stop();
		}
	}

	/**
	 * The link of the current peer was lost after its setup: forget the
	 * peer and tell the start listeners.
	 */
	final void closeSession() {
		synchronized (lock) {
			// Only the thread of the current peer may close it; a receiver that has already been
			// replaced is ignored.
			if (this.peer == null || this.peer.thread != Thread.currentThread()) {
				return;
			}
			this.peer = null;
		}
		// Called after leaving the block; notifyStart takes the lock again itself.
		notifyStart();
	}

}
