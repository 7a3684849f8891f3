import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's screen. Holds the game's key states, which the controller
 * sets through EventListener, and shows the keys that are held.
 */
public final class GameScreen extends Canvas {

	/** The keys, one bit a key: left, right, up, down, then the buttons. */
	private static final int[] KEYS = { 65536, 131072, 262144, 524288,
			1048576, 2048, 33554432 };

	/**
	 * Same order as KEYS: KEY_NAMES[i] names KEYS[i].
	 */
	private static final String[] KEY_NAMES = { "LEFT", "RIGHT", "UP",
			"DOWN", "FIRE", "ACTION", "JUMP" };

	/** The direction keys, which the stick sets. */
	private static final int DIRECTION_KEYS = 65536 | 131072 | 262144 | 524288;

	/** The held keys. */
	volatile int keyStates;

	private final GameMIDlet midlet;

	GameScreen(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Set or clear the key and show it.
	 */
	public final synchronized void setKeyState(int key, boolean pressed) {
		if (pressed) {
			// The key may hold several bits; all of them are set or cleared at once.
			this.keyStates = this.keyStates | key;
		}
		else {
			this.keyStates = this.keyStates & ~key;
		}
		repaint();
	}

	/**
	 * Release the direction keys of the game's screen.
	 */
	public static void releaseDirectionKeys() {
		// Clears all four directions with one call and one repaint.
		Globals.gameScreen.setKeyState(DIRECTION_KEYS, false);
	}

	/**
	 * Open the controller menu.
	 */
	public final void enterMenu() {
		this.midlet.show(EventListener.menu.startState()
				.chooseBranch());
	}

	public final void onDebugMessage(String text) {
		System.out.println(text);
	}

	protected final void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		int y = 2;
		g.drawString("Held keys:", 2, y, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < KEYS.length; i++) {
			// Only held keys move y down a line, so their names stack with no gaps.
			if ((this.keyStates & KEYS[i]) != 0) {
				y = y + g.getFont().getHeight();
				g.drawString(KEY_NAMES[i], 2, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

}
