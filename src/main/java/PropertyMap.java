import java.util.Hashtable;

/**
 * A game room's properties, by the keys in Globals.
 */
public final class PropertyMap extends Hashtable {
}
