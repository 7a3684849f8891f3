import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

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

	/**
	 * Fills the held-id slots that hold no id; six of them mean nothing is held.
	 */
	private static final byte NONE = (byte) 254;

	private static Connection2 connection;

	@BeforeClass
	public static void connect() throws Exception {
		Phone.start("src/test/resources/program-test.jad");
		// Controller number 2, so it does not share remembered settings with the game's controller
		// 1. It has no start listener.
		connection = new Connection2(2);
		EventListener listener = new EventListener(Globals.gameScreen);
		connection.addUpdateListener(listener);
		connection.addMoveListener(listener);
		// The controller with stick resolution 8 that Phone sets up.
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

	/** The setup finishes after the caller saw it unfinished, before it waits. */
	@Test
	public void aSetupFinishedJustBeforeTheWaitIsNotMissed() throws Exception {
		final PacketReceiver receiver = new PacketReceiver(new Connection2(1), null);
		Field lock = PacketReceiver.class.getDeclaredField("lock");
		lock.setAccessible(true);
		Method finish = PacketReceiver.class.getDeclaredMethod("finish", new Class[] { boolean.class });
		finish.setAccessible(true);
		Thread caller = new Thread() {
			public void run() {
				try {
					receiver.awaitFinished();
				}
				catch (InterruptedException e) {
				}
			}
		};
		// Holding the receiver's lock keeps the caller BLOCKED there while finish runs. The caller
		// must then return, not wait forever.
		synchronized (lock.get(receiver)) {
			caller.start();
			while (caller.getState() != Thread.State.BLOCKED) {
				Thread.sleep(10);
			}
			finish.invoke(receiver, new Object[] { Boolean.FALSE });
		}
		// Bounded, so a missed wake-up fails the test instead of hanging it.
		caller.join(3000);
		assertFalse(caller.isAlive());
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
		// Back near the centre releases RIGHT.
		Phone.controller.stick(5, -5);
		assertEquals(0, Phone.keys(0));
	}

	/** Ids 0 to 6 (no update listener: the stand-in has four buttons). */
	@Test
	public void readerRunsOnWhenAnIdPassesTheSixthHeldOne() throws Exception {
		Vector listeners = connection.updateListeners;
		// With no update listener the button packets reach nobody. The listeners are put back
		// below.
		connection.updateListeners = null;
		Phone.controller.send(7, new byte[] { 0, 1, 2, 3, 4, 5 });
		Phone.controller.send(7, new byte[] { 0, 1, 2, 3, 4, 6 });
		Phone.controller.send(7, new byte[] { NONE, NONE, NONE, NONE, NONE, NONE });
		// A stick move after those packets shows the reader still runs.
		Phone.controller.stick(100, 0);
		assertEquals(RIGHT, Phone.keys(RIGHT));
		connection.updateListeners = listeners;
		Phone.controller.stick(5, -5);
		assertEquals(0, Phone.keys(0));
	}

	/** Last: the emulated air mixes up two links open at once. */
	@Test
	public void setupIsRefusedWhenTheStickHasNoResolution() throws Exception {
		// Runs last because the names sort in ascending order.
		Connection2 refused = new Connection2(1);
		try {
			refused.connectGame(DiscoveryHolder.create("0B1000000001", "No resolution"));
			fail();
		}
		catch (IOException e) {
		}
		// A refused setup must not leave the link counted as connected.
		assertFalse(refused.isPeerConnected());
	}

}
