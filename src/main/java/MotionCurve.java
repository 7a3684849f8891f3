/**
 * Move event carrying the values for both axes.
 */
public final class MotionCurve extends Element {

	private int x;

	private int y;

	private int minX;

	private int minY;

	private int maxX;

	private int maxY;

	/**
	 * The parameter order is minX, maxX, minY, maxY, the same order notifyMove passes them.
	 */
	public MotionCurve(Connection2 context, int sequence,
			int x, int y, int minX,
			int maxX, int minY, int maxY) {
		super(context);
		// instance initialization
		this.x = x;
		this.y = y;
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	/** Horizontal value in -255..255; the arguments are not used. */
	public final int computeX(int size, int index) {
		// The bounds come with each event, so every move can carry its own raw range.
		return interpolate(this.x, this.minX,
				this.maxX, -255, 255);
	}

	/** Vertical value in -255..255; the arguments are not used. */
	public final int computeY(int size, int index) {
		return interpolate(this.y, this.minY,
				this.maxY, -255, 255);
	}

}
