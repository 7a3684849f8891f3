/**
 * Values shared across the game: the keys of the room properties that
 * PlayerList reads, the room's poll settings, and the game's screen.
 */
public final class Globals {

	public static final String gameNameKey = "GameName";

	public static final String flagsKey = "Flags";

	public static final String stateKey = "State";

	public static final String optionalStateKey = "OptionalState";

	public static final String maxPlayersKey = "MaxPlayers";

	public static final String reservedSlotsKey = "ReservedSlots";

	public static final String sizeKey = "Size";

	public static final String lobbyKey = "Lobby";

	public static final String tagKey = "Tag";

	/** Six strings a player: id, name, status, skill, user id, lobby. */
	public static final String playersKey = "Players";

	/** Poll interval in milliseconds. */
	public static int pollFreq = 1000;

	/** Poll interval in milliseconds while the room is idle. */
	public static int pollIdle = 5000;

	/** Factor of the poll interval. */
	public static int pollMult = 1;

	/** Poll interval in use. */
	public static int activePollFreq;

	/** The game's screen. */
	public static GameScreen gameScreen;

}
