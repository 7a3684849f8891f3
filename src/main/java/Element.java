/**
 * A controller event: the Connection2 it comes from.
 */
public class Element {

	/** The controller the event comes from. */
	public final Connection2 source;

	public Element(Connection2 source) {
		this.source = source;
	}

	/**
	 * Return the value scaled linearly from min..max to low..high.
	 */
	protected final int interpolate(int value, int min, int max, int low,
			int high) {
		return low + (value - min) * (high - low) / (max - min);
	}

}
