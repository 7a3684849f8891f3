/*
 * Checks the start-up branch chosen by EventListener.menu when the JAD lists no quick-connects.
 * The tests run in name order, so each sees the connection and stored controller left by the one
 * before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-up branch when the JAD has no quick-connects.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartBranchTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start("src/test/resources/no-quick-connects.jad");
	}

	@Test
	public void test1NothingStoredSearches() throws Exception {
		// With nothing stored, the program starts a search at once, so the found device is already
		// listed.
		assertTrue(Arrays.asList(Phone.entries()).contains("Game Controller"));
		Phone.choose("Game Controller");
		assertEquals("Connected to Game Controller", Phone.dismiss());
	}

	@Test
	public void test2ConnectedOpensTheConnectedMenu() throws Exception {
		IndexedNode menu = (IndexedNode) EventListener.menu.startState()
				.chooseBranchFallback();
		assertArrayEquals(new String[] { "Disconnect", "Disable auto-connect" }, menu.names);
	}

	@Test
	public void test3RememberedControllerIsConnected() throws Exception {
		// Dropping the game link keeps the stored controller, so the start branch connects to it
		// straight away.
		Phone.midlet.listener.controller.disconnectGame();
		Phone.midlet.show(EventListener.menu.startState().chooseBranchFallback());
		assertEquals("Connected to Game Controller", Phone.dismiss());
	}

}
