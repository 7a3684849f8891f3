/*
 * Checks how PlayerList reacts to room events in a two-seat room that starts with one player.
 * Joins are sent as event 5, and a full room shows as an IllegalStateException, so each test
 * counts free seats by the join that first fails. Poll settings from event 53 land in static
 * Globals fields that persist between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a room's events; the known-player message goes to the
 * game's screen, so the phone runs.
 */
public class PlayerListTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/program-test.jad");
	}

	/** A room of two, with player 1 in it. */
	private static PlayerList room() {
		PropertyMap props = new PropertyMap();
		props.put(Globals.gameNameKey, "Arena");
		props.put(Globals.flagsKey, new Integer(0));
		props.put(Globals.stateKey, new Byte((byte) 1));
		// Two seats and a size of 1 leave one free seat, so a single new join fills the room.
		props.put(Globals.maxPlayersKey, new Integer(2));
		props.put(Globals.reservedSlotsKey, new Integer(0));
		props.put(Globals.sizeKey, new Integer(1));
		props.put(Globals.lobbyKey, new Integer(0));
		props.put(Globals.tagKey, new Integer(0));
		// Six strings describe the one player already present, actor 1, whom the leave events
		// below name.
		props.put(Globals.playersKey, new String[] { "1", "ann", "1", "10", "u1", "main" });
		return new PlayerList(props, null);
	}

	private static Hashtable event(String key, Object value, String key2, Object value2) {
		Hashtable data = new Hashtable();
		data.put(key, value);
		if (key2 != null) {
			data.put(key2, value2);
		}
		return data;
	}

	private static void join(PlayerList room, int actor) {
		Hashtable data = event("ActorNr", new Integer(actor), "Skill", new Integer(5));
		data.put("Username", "p" + actor);
		data.put("UserID", "u" + actor);
		data.put("Lobby", "main");
		room.handleEvent(5, data);
	}

	private static void assertFull(PlayerList room, int actor) {
		try {
			join(room, actor);
			// Reached only if the join went through, which means a seat was still free.
			fail();
		}
		catch (IllegalStateException e) {
			assertEquals("Found no space for new player!", e.getMessage());
		}
	}

	@Test
	public void aRepeatedJoinIsNotAddedAgain() {
		PlayerList room = room();
		join(room, 2);
		// The room is already full after the first join, so adding actor 2 again would throw; this
		// line passes only if the duplicate is ignored.
		join(room, 2);
		assertFull(room, 3);
	}

	@Test
	public void aLeaveFreesTheSlotOnlyWhileTheRoomIsOpen() {
		PlayerList room = room();
		join(room, 2);
		room.handleEvent(2, event("ActorNr", new Integer(1), null, null));
		join(room, 3);
		assertFull(room, 4);
		// Events 3 and 4 move the state to 3 and then 2, after which a leave no longer frees a
		// seat.
		room.handleEvent(3, event("ActorNr", new Integer(0), null, null));
		assertEquals(3, room.state);
		room.handleEvent(4, event("ActorNr", new Integer(0), null, null));
		assertEquals(2, room.state);
		// Actor 3 leaves with the state at 2, yet actor 5 still finds no space.
		room.handleEvent(10, event("ActorNr", new Integer(3), null, null));
		assertFull(room, 5);
	}

	@Test
	public void aPlayerWhoLeftIsAddedAgainOnRejoin() {
		PlayerList room = room();
		room.handleEvent(2, event("ActorNr", new Integer(1), null, null));
		join(room, 1);
		join(room, 2);
		assertFull(room, 3);
	}

	@Test
	public void aNegativePollSettingKeepsTheOldOne() {
		// Set first so the expected old value does not depend on what earlier tests left in this
		// shared static.
		Globals.pollIdle = 5000;
		Hashtable data = event("PollFreq", new Integer(200), "PollIdle", new Integer(-1));
		data.put("PollMult", new Integer(3));
		room().handleEvent(53, data);
		assertEquals(200, Globals.pollFreq);
		assertEquals(5000, Globals.pollIdle);
		assertEquals(3, Globals.pollMult);
	}

}
