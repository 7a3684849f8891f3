/**
 * What a controller tells at setup: its buttons, its sticks with their
 * range, and its battery levels.
 */
public final class ServiceTable {

	/** Number of buttons. */
	public int entryCount;

	/** Button names, by button index. */
	public String[] entryNames;

	/** Button values, by button index. */
	public int[] entryValues;

	/** Number of sticks. */
	public int lowCount;

	/** Stick resolution in bits. */
	public int highCount;

	/** Lowest stick value. */
	public int lowRange;

	/** Highest stick value. */
	public int highRange;

	/** Battery level when full. */
	public int maxX;

	/** Battery level when empty. */
	public int minX;

	/** Battery level that warns. */
	public int midX;

	/**
	 * Return base raised to the exponent (exponent >= 0).
	 */
	public static int power(int base, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result = result * base;
		}
		return result;
	}

}
