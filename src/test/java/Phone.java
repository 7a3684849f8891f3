import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The program as it runs on the phone, in this JVM: BlueCove's emulated
 * air with the controller stand-in (0B1000000000), a stand-in whose stick
 * has no resolution (0B1000000001) and a device that offers no controller
 * (0B1000000002); the MIDlet started headless by MicroEmulator, as a user
 * drives it.
 */
final class Phone {

	static ControllerStandIn controller;

	static GameMIDlet midlet;

	static Display display;

	/** Start it all with the JAD. */
	static synchronized void start(String jad) throws Exception {
		// Only the first call starts anything. Later test classes share this phone, its MIDlet and
		// its state, and their JAD is ignored.
		if (midlet != null) {
			return;
		}
		// Must be set before the in-process server starts.
		System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
		EmulatorTestsHelper.startInProcessServer();
		controller = device(8);
		// The controller whose stick has no resolution; it is reached by its address.
		device(0);
		// A third device that only holds a local device and never serves a controller.
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					LocalDevice.getLocalDevice();
					Thread.sleep(Long.MAX_VALUE);
				}
				catch (Exception e) {}
			}
		});
		EmulatorTestsHelper.useThreadLocalEmulator();
		// the MIDlet's threads use the phone's stack
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		// With memory record stores nothing stored survives the JVM, so the first class starts
		// with nothing stored.
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
				"GameMIDlet", "--propertiesjad", jad });
		midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
	}

	/** A controller stand-in on a new emulated device, serving links. */
	static ControllerStandIn device(final int resolution) throws Exception {
		// The array hands the new controller from its stack's thread back to this one.
		final ControllerStandIn[] made = new ControllerStandIn[1];
		EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
			public void run() {
				try {
					made[0] = new ControllerStandIn(resolution);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				// Serves links on the stack's thread, so it does not return here.
				made[0].run();
			}
		});
		while (made[0] == null) {
			Thread.sleep(50);
		}
		return made[0];
	}

	/** Wait until the shown state is of the class, and return it. */
	static MenuItem await(Class type) throws InterruptedException {
		// Waits up to 200 × 50 ms = 10 s. On timeout it returns the state anyway, so the caller's
		// cast fails instead of hanging.
		for (int i = 0; i < 200 && !type.isInstance(midlet.listener.currentNode); i++) {
			Thread.sleep(50);
		}
		return midlet.listener.currentNode;
	}

	/** Wait until the display shows the screen of the shown state, of the class. */
	static Displayable shown(Class type) throws InterruptedException {
		// Waits up to 100 × 50 ms = 5 s for the state's screen to be of the class and also be
		// current.
		for (int i = 0; i < 100 && !(type.isInstance(midlet.screen)
				&& display.getCurrent() == midlet.screen); i++) {
			Thread.sleep(50);
		}
		return display.getCurrent();
	}

	/** The game's held keys, once they are as expected or three seconds passed. */
	static int keys(int expected) throws InterruptedException {
		// Gives pending packets time to land first. At most 0.2 + 60 × 0.05 = 3.2 s in all.
		Thread.sleep(200);
		for (int i = 0; i < 60 && Globals.gameScreen.keyStates != expected; i++) {
			Thread.sleep(50);
		}
		return Globals.gameScreen.keyStates;
	}

	/** The entries of the shown list. */
	static String[] entries() throws InterruptedException {
		return ((IndexedNode) await(IndexedNode.class)).names;
	}

	/** Choose the entry of the shown list. */
	static void choose(String entry) throws InterruptedException {
		String[] names = entries();
		List list = (List) shown(List.class);
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(entry)) {
				list.setSelectedIndex(i, true);
				// Calls the listener as the list's implicit select would.
				midlet.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError(entry + " is not in the list");
	}

	/** Wait for the message, dismiss it and return its text. */
	static String dismiss() throws InterruptedException {
		String text = ((TypedValueNode) await(TypedValueNode.class)).label;
		// The dismiss command reaches commandAction's last branch, which resolves the message.
		midlet.commandAction(Alert.DISMISS_COMMAND, shown(Alert.class));
		return text;
	}

}
