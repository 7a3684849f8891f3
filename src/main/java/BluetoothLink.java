/*
 * Connects to a Bluetooth endpoint known either by a URL or by a remote device, and reads packets
 * from it. For a remote device, resolveUrl runs a service search with this object as listener:
 * servicesDiscovered collects records, serviceSearchCompleted sets a flag and notifies the thread
 * blocked in awaitSearch, and the first record's URL is cached. openConnection then opens that URL
 * in stream mode or L2CAP mode, and readPacket reads one packet in the mode chosen.
 * closeConnection clears all connection state, so the link can be opened again.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class BluetoothLink implements DiscoveryListener {

    private String name = null;
    private String url = null;
    private RemoteDevice remoteDevice = null;
    private Connection connection = null;
    /**
     * Written by the stack's search-completed callback and read by the thread waiting in
     * awaitSearch, so it must be visible across threads.
     */
    private volatile boolean searchDone = false;
    private int searchId;
    private Vector serviceRecords;
    private StreamConnection streamConnection;
    private InputStream input;
    private OutputStream output;
    private L2CAPConnection l2capConnection;
    /**
     * Service class searched for by default.
     */
    private static final UUID[] customUuids = { new UUID("8e1f0cf7508f4875b62cfbb67fd34812", false) };
    /**
     * Serial port service class, searched for instead of the default for devices matched by name
     * in searchForService.
     */
    private static final UUID[] serialPortUuids = { new UUID(0x1101) };
    /**
     * Prefixes, compared ignoring case, that mark a URL as Bluetooth in isSupportedUrl.
     */
    private static final String[] protocolPrefixes = { "btspp:", "btl2cap:" };
    /**
     * Shared by all instances and created on first use in getDiscoveryAgent.
     */
    private static DiscoveryAgent discoveryAgent;

    public BluetoothLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    /**
     * For a discovered device, whose URL is found later by a service search.
     */
    protected BluetoothLink(String name, RemoteDevice remoteDevice) {
        this.name = name;
        this.remoteDevice = remoteDevice;
    }

    /**
     * Returns the given URL, or searches the device's services and caches the URL found; a search
     * that finds nothing returns null and caches nothing, so the next call searches again.
     */
    public final String resolveUrl() throws IOException {
        if (url != null) {
            return url;
        }
        else if (remoteDevice != null) {
            return (url = searchForService());
        }
        else {
            throw new IllegalStateException();
        }
    }

    public final void openConnection() throws IOException {
        String url;
        // Null here means the service search found no record.
        if ((url = resolveUrl()) == null) {
            throw new IOException();
        }
        try {
            if (isSupportedUrl(url)) {
                // Bluetooth URLs need the local device to be available first
                LocalDevice.getLocalDevice();
            }
            connection = Connector.open(url);
            // A stream connection gets a read-ahead input and an output; any other connection is
            // treated as L2CAP and is read through receive.
            if (connection instanceof StreamConnection) {
                streamConnection = (StreamConnection) connection;
                input = new ReadAheadStream(streamConnection.openInputStream());
                output = streamConnection.openOutputStream();
            }
            else {
                l2capConnection = (L2CAPConnection) connection;
            }
        }
        catch (IllegalArgumentException ex) {
            throw new IOException();
        }
        catch (SecurityException ex) {
            throw new IOException();
        }
    }

    public final void closeConnection() throws IOException {
        try {
            if (input != null) {
                input.close();
                input = null;
            }
            if (output != null) {
                output.close();
                output = null;
            }
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }
        finally {
            input = null;
            output = null;
            connection = null;
            streamConnection = null;
            l2capConnection = null;
        }
    }

    public final boolean isConnected() {
        return connection != null;
    }

    public final String getName() {
        return name;
    }

    /**
     * Only service searches use this listener, so device inquiry events are rejected.
     */
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        throw new IllegalStateException();
    }

    public final void inquiryCompleted(int status) {
        throw new IllegalStateException();
    }

    /**
     * Can be called several times in one search; records are appended in arrival order, and
     * searchForService uses the first.
     */
    public final void servicesDiscovered(int transaction, ServiceRecord[] serviceRecords) {
        for (int i = 0; i < serviceRecords.length; i++) {
            this.serviceRecords.addElement(serviceRecords[i]);
        }
    }

    /**
     * Synchronized so that notify wakes the thread waiting on this object in awaitSearch.
     */
    public final synchronized void serviceSearchCompleted(int transaction, int resultCode) {
        searchDone = true;
        notify();
    }

    private String searchForService() throws IOException {
        // Reset before each search so that records or a completion flag from an earlier search are
        // not reused.
        serviceRecords = new Vector();
        searchId = -1;
        searchDone = false;
        UUID[] uuid = customUuids;
        String name = remoteDevice.getFriendlyName(false);
        // ZeemoteLink devices are searched by the serial port UUID
        if (name != null && name.startsWith("ZeemoteLink")) {
            uuid = serialPortUuids;
        }
        searchId = getDiscoveryAgent().searchServices(null, uuid, remoteDevice, this);
        // A negative transaction id is treated as a failed search.
        if (searchId < 0) {
            throw new IOException();
        }
        awaitSearch();
        // Asks for a URL with no authentication or encryption and without requiring the master
        // role.
        return (serviceRecords.size() > 0) ? ((ServiceRecord) serviceRecords.elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false) : null;
    }

    // Waits for the service search, cancelling it if it takes longer than a minute
    private synchronized void awaitSearch() {
        while (!searchDone) {
            try {
                // A search that never completes is cancelled after 60 seconds, waited on for 5
                // more, then waited on again, so cancels repeat at about 60, 125 and 190 seconds;
                // interrupts are ignored, and only a completion callback ends the loop.
                wait(60000);
                if (!searchDone) {
                    try {
                        getDiscoveryAgent().cancelServiceSearch(searchId);
                    }
                    catch (IOException e) {}
                    wait(5000);
                }
            }
            catch (InterruptedException e) {}
        }
        searchDone = true;
    }

    static DiscoveryAgent getDiscoveryAgent() throws IOException {
        if (discoveryAgent == null) {
            LocalDevice localDevice;
            // A null local device is reported as IOException, and the agent is cached for later
            // calls.
            if ((localDevice = LocalDevice.getLocalDevice()) == null) {
                throw new IOException();
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
        }
        return discoveryAgent;
    }

    private static boolean isSupportedUrl(String url) {
        if (url != null) {
            for (int i = 0; i < protocolPrefixes.length; i++) {
                if (url.length() >= protocolPrefixes[i].length() && url.substring(0, protocolPrefixes[i].length()).equalsIgnoreCase(protocolPrefixes[i])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    // Stream packets start with a length byte, which is kept at buffer[0]
    public final byte[] readPacket(byte[] buffer) throws IOException {
        int length;
        // In stream mode the length byte is 0 to 255, so a packet of length 3 needs a buffer of at
        // least 4 bytes, holding the length followed by three data bytes. The caller's buffer is
        // reused when large enough, otherwise a new one is returned, so callers must use the
        // returned array. End of stream, even partway through a packet, returns null.
        if (streamConnection != null) {
            if ((length = input.read()) < 0) {
                return null;
            }
            if (buffer == null || buffer.length < length + 1) {
                buffer = new byte[length + 1];
            }
            buffer[0] = (byte) length;
            for (int i = 1; i <= length; i++) {
                int value;
                if ((value = input.read()) < 0) {
                    return null;
                }
                buffer[i] = (byte) value;
            }    
        }
        else {
            // In L2CAP mode the buffer is grown to the receive MTU so that a whole packet fits; a
            // negative receive count returns null.
            length = l2capConnection.getReceiveMTU();
            if (buffer == null || buffer.length < length) {
                buffer = new byte[length];
            }
            if ((length = l2capConnection.receive(buffer)) < 0) {
                return null;
            }
        }
        return buffer;
    }
    
}
