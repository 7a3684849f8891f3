/**
 * Receives events from a Connection2 and turns them into key states
 * on its GameScreen.
 */
public final class EventListener {

	/** Horizontal position (-255..255, 0 is center). */
	public int x;

	/** Vertical position (-255..255, 0 is center). */
	public int y;

	/** Previous horizontal position, for transition detection. */
	public int prevX;

	/** Previous vertical position, for transition detection. */
	public int prevY;

	/** Screen whose key states this listener sets. */
	public GameScreen screen;

	public Connection2 controller;

	public static SyncSession menu;

	public MenuItem currentNode;

	public EventListener(GameScreen screen) {
		// instance initialization
		this.screen = screen;
	}

	/**
	 * Maps button values to key state bits, and pressed decides set or clear. Values 5 and 6 share
	 * one key, and unknown values are ignored.
	 */
	public final void handleEvent(ArrayItem e, boolean pressed) {
		switch (e.value) {
			case 5:
			case 6:
				this.screen.setKeyState(1048576, pressed);
				return;
			case 7:
				this.screen.setKeyState(2048, pressed);
				return;
			case 8:
				this.screen.setKeyState(33554432, pressed);
				break;
			default:
				break;
		}
	}

	/**
	 * Return the absolute value of the integer.
	 */
	public static int abs(int a) {
		// Integer.MIN_VALUE stays negative, because its negation overflows.
		return a < 0 ? -a : a;
	}

}
