import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Searches for controllers: runs an inquiry to its end, then lists the
 * devices found as links, by name.
 */
public final class DeviceScanner implements DiscoveryListener {

	/** Links to the devices that the last search found. */
	public Vector results;

	/** True while an inquiry runs. */
	public volatile boolean scanning;

	/** Devices found by the running inquiry. */
	private Vector devices;

	/** Task that shows the search's progress. */
	private ConnectTask task;

	/**
	 * Run an inquiry to its end and fill results.
	 */
	public final void startScan(ConnectTask task) throws IOException {
		DiscoveryAgent agent = BluetoothLink.getDiscoveryAgent();
		this.results = null;
		this.devices = new Vector();
		this.task = task;
		synchronized (this) {
			this.scanning = agent.startInquiry(DiscoveryAgent.GIAC, this);
			while (this.scanning) {
				try {
					wait();
				}
				catch (InterruptedException e) {}
			}
		}
		task.setText(TextResources.getInstance().getMessage(9));
		Vector links = new Vector();
		for (int i = 0; i < this.devices.size(); i++) {
			RemoteDevice device = (RemoteDevice) this.devices.elementAt(i);
			String name = null;
			try {
				name = device.getFriendlyName(false);
			}
			catch (IOException e) {}
			if (name == null) {
				name = device.getBluetoothAddress();
			}
			links.addElement(new BluetoothLink(name, device));
		}
		this.results = links;
	}

	/**
	 * Stop the running inquiry.
	 */
	public final void cancelScan() throws IOException {
		if (this.scanning) {
			BluetoothLink.getDiscoveryAgent().cancelInquiry(this);
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		this.devices.addElement(device);
		this.task.setText(TextResources.getInstance().formatIntMessage(6,
				new int[] { this.devices.size() }));
	}

	public final synchronized void inquiryCompleted(int discType) {
		this.scanning = false;
		notifyAll();
	}

	public final void servicesDiscovered(int transaction, ServiceRecord[] serviceRecords) {
		throw new IllegalStateException();
	}

	public final void serviceSearchCompleted(int transaction, int resultCode) {
		throw new IllegalStateException();
	}

}
