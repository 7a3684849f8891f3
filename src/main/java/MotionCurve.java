/**
 * Move event carrying the values for both axes.
 */
public final class MotionCurve extends Element {

	private int startX;

	private int startY;

	private int velocityX;

	private int velocityY;

	private int endX;

	private int endY;

	public MotionCurve(Connection2 context, int count,
			int start, int velocityX, int velocityY,
			int endX, int endY, int targetPos) {
		super(context);
		// instance initialization
		this.startX = start;
		this.startY = velocityX;
		this.velocityX = velocityY;
		this.endX = endX;
		this.velocityY = endY;
		this.endY = targetPos;
	}

	/** Horizontal value in -255..255; the arguments are not used. */
	public final int computeX(int size, int index) {
		return interpolate(this.startX, this.velocityX,
				this.endX, -255, 255);
	}

	/** Vertical value in -255..255; the arguments are not used. */
	public final int computeY(int size, int index) {
		return interpolate(this.startY, this.velocityY,
				this.endY, -255, 255);
	}

}
