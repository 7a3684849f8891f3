import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Stand-in for the Bluetooth game controller, a device; not the maker's
 * code. It runs as a device of BlueCove's emulated stack, offers the
 * controller's service (btspp, UUID 8e1f0cf7508f4875b62cfbb67fd34812) and
 * speaks the packets that PacketReceiver reads: [length][0xA1][type][payload].
 * Four buttons A, B, C, D (values 5, 6, 7, 8), one stick, a battery.
 * Typed lines drive it:
 *   press N, release N   hold or let go of button N (0 to 3)
 *   stick X Y            move the stick (-128 to 127 each; 0 0 is the centre)
 *   battery N            report the battery level (0 to 100)
 *   drop                 drop the link
 *   quit
 */
public final class ControllerStandIn implements Runnable {

	static final String SERVICE_UUID = "8e1f0cf7508f4875b62cfbb67fd34812";

	private static final String[] BUTTON_NAMES = { "A", "B", "C", "D" };

	private static final int[] BUTTON_VALUES = { 5, 6, 7, 8 };

	/** Stick resolution in bits, told at setup. */
	private final int resolution;

	private final StreamConnectionNotifier notifier;

	private StreamConnection connection;

	private InputStream in;

	private OutputStream out;

	private final boolean[] held = new boolean[BUTTON_NAMES.length];

	public ControllerStandIn(int resolution) throws IOException {
		this.resolution = resolution;
		notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:"
				+ SERVICE_UUID + ";name=Controller");
	}

	/**
	 * Serve one link after another: each gets the setup, then stays until
	 * the phone closes it or it is dropped.
	 */
	public void run() {
		while (true) {
			StreamConnection c;
			try {
				c = notifier.acceptAndOpen();
			}
			catch (IOException e) {
				return;
			}
			try {
				synchronized (this) {
					connection = c;
					out = c.openOutputStream();
					for (int i = 0; i < held.length; i++) {
						held[i] = false;
					}
					sendSetup();
					notifyAll();
				}
				System.out.println("controller: connected");
				InputStream input = c.openInputStream();
				in = input;
				while (input.read() >= 0) {
				}
			}
			catch (IOException e) {
			}
			drop();
			System.out.println("controller: link closed");
		}
	}

	/** Wait until a phone is connected and has the setup. */
	synchronized void awaitConnection() throws InterruptedException {
		while (out == null) {
			wait();
		}
	}

	private void sendSetup() throws IOException {
		update(1, BUTTON_NAMES.length);
		update(2, 1);
		update(3, resolution);
		update(14, 100);
		update(15, 0);
		update(16, 20);
		for (int i = 0; i < BUTTON_NAMES.length; i++) {
			byte[] body = new byte[35];
			body[0] = (byte) i;
			body[1] = (byte) BUTTON_VALUES[i];
			body[2] = (byte) BUTTON_NAMES[i].length();
			byte[] name = BUTTON_NAMES[i].getBytes("UTF-8");
			System.arraycopy(name, 0, body, 3, name.length);
			send(4, body);
		}
		update(-1, 0);
	}

	private void update(int updateType, int param) throws IOException {
		send(5, new byte[] { (byte) updateType, (byte) (param >> 24), (byte) (param >> 16),
				(byte) (param >> 8), (byte) param });
	}

	synchronized void send(int type, byte[] payload) throws IOException {
		if (out == null) {
			throw new IOException("no link");
		}
		out.write(payload.length + 2);
		out.write(0xA1);
		out.write(type);
		out.write(payload);
		out.flush();
	}

	/** Hold or let go of a button: tells the ids of all held buttons, ascending. */
	synchronized void button(int index, boolean pressed) throws IOException {
		held[index] = pressed;
		byte[] ids = new byte[6];
		int n = 0;
		for (int i = 0; i < held.length; i++) {
			if (held[i]) {
				ids[n++] = (byte) i;
			}
		}
		while (n < ids.length) {
			ids[n++] = (byte) 254;
		}
		send(7, ids);
	}

	void stick(int x, int y) throws IOException {
		send(8, new byte[] { 0, (byte) x, (byte) y });
	}

	void battery(int level) throws IOException {
		send(17, new byte[] { (byte) (level >> 8), (byte) level });
	}

	/** Drop the link: its streams and the connection close. */
	synchronized void drop() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.close();
			}
		}
		catch (IOException e) {
		}
		in = null;
		out = null;
		connection = null;
	}

	/** Act on one typed line. */
	void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		if (w[0].equals("press") || w[0].equals("release")) {
			button(Integer.parseInt(w[1]), w[0].equals("press"));
		}
		else if (w[0].equals("stick")) {
			stick(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
		}
		else if (w[0].equals("battery")) {
			battery(Integer.parseInt(w[1]));
		}
		else if (w[0].equals("drop")) {
			drop();
		}
		else if (w[0].length() > 0) {
			System.out.println("controller: press N | release N | stick X Y | battery N | drop | quit");
		}
	}

	public static void main(String[] args) throws IOException {
		ControllerStandIn controller = new ControllerStandIn(8);
		System.out.println("controller: " + LocalDevice.getLocalDevice().getBluetoothAddress()
				+ " waits for a phone");
		Thread server = new Thread(controller);
		server.setDaemon(true);
		server.start();
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = lines.readLine()) != null && !line.trim().equals("quit")) {
			try {
				controller.command(line);
			}
			catch (IOException e) {
				System.out.println("controller: " + e.getMessage());
			}
			catch (RuntimeException e) {
				System.out.println("controller: what is " + line + "?");
			}
		}
		System.exit(0);
	}

}
