/**
 * The relay that hands a room's events on; PlayerList is given it and
 * calls nothing on it.
 */
public interface ConfigSource {
}
