import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules that PacketReceiver and Connection2 apply to the controller's
 * packets, on a second controller number joined to the game's screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PacketRulesTest {

	private static final int FIRE = 1048576, ACTION = 2048, JUMP = 33554432, RIGHT = 131072;

	private static final byte NONE = (byte) 254;

	private static Connection2 connection;

	@BeforeClass
	public static void connect() throws Exception {
		Phone.start("src/test/resources/program-test.jad");
		connection = new Connection2(2);
		EventListener listener = new EventListener(Globals.gameScreen);
		connection.addUpdateListener(listener);
		connection.addCloseListener(listener);
		connection.connectGame(DiscoveryHolder.create("0B1000000000", "Controller"));
	}

	@Test
	public void heldButtonsMergeWithTheOnesBefore() throws Exception {
		// two pressed at once
		Phone.controller.send(7, new byte[] { 0, 2, NONE, NONE, NONE, NONE });
		assertEquals(FIRE | ACTION, Phone.keys(FIRE | ACTION));
		// one released, one pressed, one still held
		Phone.controller.send(7, new byte[] { 2, 3, NONE, NONE, NONE, NONE });
		assertEquals(ACTION | JUMP, Phone.keys(ACTION | JUMP));
		Phone.controller.send(7, new byte[] { NONE, NONE, NONE, NONE, NONE, NONE });
		assertEquals(0, Phone.keys(0));
	}

	@Test
	public void deadZoneAndThresholdGateTheStickKeys() throws Exception {
		Phone.controller.stick(10, 0);
		assertEquals(0, Phone.keys(0));
		// out of the dead zone, but less than the threshold from the centre
		Phone.controller.stick(30, 0);
		assertEquals(0, Phone.keys(0));
		Phone.controller.stick(100, 0);
		assertEquals(RIGHT, Phone.keys(RIGHT));
		Phone.controller.stick(5, -5);
		assertEquals(0, Phone.keys(0));
	}

	/** Last: the emulated air mixes up two links open at once. */
	@Test
	public void setupIsRefusedWhenTheStickHasNoResolution() throws Exception {
		Connection2 refused = new Connection2(1);
		try {
			refused.connectGame(DiscoveryHolder.create("0B1000000001", "No resolution"));
			fail();
		}
		catch (IOException e) {
		}
		assertFalse(refused.isPeerConnected());
	}

}
