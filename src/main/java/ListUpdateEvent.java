/**
 * Battery event: the level, with the controller's levels for full,
 * warning and empty.
 */
public final class ListUpdateEvent extends Element {

	public final int value;

	public final int max;

	public final int warning;

	public final int min;

	public ListUpdateEvent(Connection2 source, int value, int max,
			int warning, int min) {
		super(source);
		this.value = value;
		this.max = max;
		this.warning = warning;
		this.min = min;
	}

}
