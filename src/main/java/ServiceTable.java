/**
 * What a controller tells at setup: its buttons, its sticks with their
 * range, and its battery levels.
 */
public final class ServiceTable {

	/** Number of buttons. */
	public int buttonCount;

	/** Button names, by button index. */
	public String[] buttonNames;

	/** Button values, by button index. */
	public int[] buttonValues;

	/** Number of sticks. */
	public int stickCount;

	/** Stick resolution in bits. */
	public int stickResolution;

	/** Lowest stick value. */
	public int stickMin;

	/** Highest stick value. */
	public int stickMax;

	/** Battery level when full. */
	public int batteryMax;

	/** Battery level when empty. */
	public int batteryMin;

	/** Battery level that warns. */
	public int batteryWarning;

	/**
	 * Return base raised to the exponent (exponent >= 0).
	 */
	public static int power(int base, int exponent) {
		// An exponent of 0 or less gives 1; power(2, 8) is 256. Results past Integer.MAX_VALUE
		// wrap around.
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result = result * base;
		}
		return result;
	}

}
