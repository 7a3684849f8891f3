import javax.bluetooth.RemoteDevice;

/**
 * A controller known by its Bluetooth address, such as a quick-connect
 * of the JAD; the service search at connect finds its URL.
 */
public final class DiscoveryHolder extends RemoteDevice {

	private DiscoveryHolder(String address) {
		super(address);
	}

	/**
	 * Return a link to the controller at the address, shown by name.
	 */
	public static BluetoothLink create(String address, String name) {
		return new BluetoothLink(name, new DiscoveryHolder(address));
	}

}
