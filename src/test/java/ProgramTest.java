/*
 * Walks one user session against the program started from program-test.jad. The tests run in name
 * order because each continues from the screen, connection and stored settings that the previous
 * one left. The Phone harness chooses list entries, dismisses alerts and waits for screens, while
 * its controller sends button, stick and link events. The steps go from quick-connect through
 * reconnecting by stored URL, disconnecting and toggling auto-connect to a device search.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs as a user meets them, one after another, from the program's
 * start: the JAD has quick-connects, nothing is stored, auto-connect is on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramTest {

	/**
	 * Each mask is a single bit (2^20, 2^11, 2^16), so expected key states are combined with |.
	 */
	private static final int FIRE = 1048576, ACTION = 2048, LEFT = 65536;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/program-test.jad");
	}

	@Test
	public void test1StartOffersTheQuickConnectsOfTheJad() throws Exception {
		assertSame(Globals.gameScreen, Phone.midlet.listener.screen);
		// the entry without a colon is left out
		assertArrayEquals(new String[] { "Controller", "Gone" }, Phone.entries());
	}

	@Test
	public void test2ControllerThatIsGoneGoesBackToItsList() throws Exception {
		// Choosing the failing entry must lead back to the same two-item list rather than to a
		// menu.
		Phone.choose("Gone");
		assertEquals("Could not connect", Phone.dismiss());
		assertArrayEquals(new String[] { "Controller", "Gone" }, Phone.entries());
	}

	@Test
	public void test3ConnectRemembersTheController() throws Exception {
		Phone.choose("Controller");
		assertEquals("Connected to Controller", Phone.dismiss());
		assertEquals(0, Phone.await(ActionMenuItem.class).type);
		assertTrue(Phone.midlet.listener.controller.isPeerConnected());
		Hashtable stored = SettingsStore.load(true);
		// Entry 1 of the stored table now holds a Bluetooth serial-port URL, which test6 connects
		// by.
		assertTrue(SettingsTable.getEntry(stored, 1).resolveUrl().startsWith("btspp://"));
	}

	@Test
	public void test4ButtonsAndStickSetTheGameKeys() throws Exception {
		Phone.controller.button(0, true);
		assertEquals(FIRE, Phone.keys(FIRE));
		Phone.controller.button(1, true);
		// Holding buttons 0, 1 and 2 gives FIRE|ACTION. Once 0 and 1 are released, ACTION remains,
		// so ACTION comes from button 2, while FIRE comes from button 0, as the first check
		// showed.
		Phone.controller.button(2, true);
		assertEquals(FIRE | ACTION, Phone.keys(FIRE | ACTION));
		Phone.controller.button(0, false);
		Phone.controller.button(1, false);
		assertEquals(ACTION, Phone.keys(ACTION));
		Phone.controller.button(2, false);
		// Pushing the stick to -100 on x gives LEFT, and centring it clears every key, since no
		// button is held.
		Phone.controller.stick(-100, 0);
		assertEquals(LEFT, Phone.keys(LEFT));
		Phone.controller.stick(0, 0);
		assertEquals(0, Phone.keys(0));
	}

	@Test
	public void test5LostLinkOpensTheMenu() throws Exception {
		Phone.controller.drop();
		assertEquals("Connect to last controller", Phone.entries()[0]);
		assertFalse(Phone.midlet.listener.controller.isPeerConnected());
	}

	@Test
	public void test6RememberedControllerConnectsByUrl() throws Exception {
		Phone.choose("Connect to last controller");
		assertEquals("Connected to Controller", Phone.dismiss());
		Phone.await(ActionMenuItem.class);
		// Reconnecting returns to the game, so the menu is opened by hand to read its entries.
		Globals.gameScreen.enterMenu();
		assertArrayEquals(new String[] { "Disconnect", "Disable auto-connect" }, Phone.entries());
	}

	@Test
	public void test7Disconnect() throws Exception {
		Phone.choose("Disconnect");
		assertEquals("Disconnected", Phone.dismiss());
		assertArrayEquals(new String[] { "Connect to last controller", "Quick connect",
				"Search for controllers", "Disable auto-connect" }, Phone.entries());
		assertFalse(Phone.midlet.listener.controller.isPeerConnected());
	}

	@Test
	public void test8AutoConnectToggleIsKept() throws Exception {
		Phone.choose("Disable auto-connect");
		assertEquals("Auto-connect is off", Phone.dismiss());
		// Index 3 is the toggle's place in the disconnected menu listed in test7.
		assertEquals("Enable auto-connect", Phone.entries()[3]);
		assertFalse(SettingsTable.readFlag(SettingsStore.load(true)));
		// with auto-connect off, the start-up branch stays in the game
		assertEquals(0, EventListener.menu.startState().chooseBranchFallback().type);
		// Puts the disconnected menu back on screen, since test9a chooses its search entry.
		Phone.midlet.show(EventListener.menu.swapOperation(null, EventListener.menu.notConnectedMenu()));
	}

	@Test
	public void test9aCancelStopsTheSearch() throws Exception {
		Phone.choose("Search for controllers");
		Form searching = (Form) Phone.shown(Form.class);
		// as a user, cancel once the search runs
		for (int i = 0; i < 250 && !EventListener.menu.getScanner().scanning; i++) {
			Thread.sleep(20);
		}
		// Cancel is sent after at most 250 × 20 ms = 5 s of waiting, even if scanning never
		// started.
		Phone.midlet.commandAction(Phone.midlet.cancelCommand, searching);
		assertEquals("Search for controllers", Phone.entries()[2]);
		assertFalse(EventListener.menu.getScanner().scanning);
	}

	@Test
	public void test9bSearchListsTheControllerByName() throws Exception {
		Phone.choose("Search for controllers");
		// The search task's label is read while it runs, and the found device then appears as a
		// list entry under its name.
		assertEquals("Searching...", ((BaseTask) Phone.await(BaseTask.class)).label);
		assertTrue(Arrays.asList(Phone.entries()).contains("Game Controller"));
		Phone.choose("Game Controller");
		assertEquals("Connected to Game Controller", Phone.dismiss());
	}

}
