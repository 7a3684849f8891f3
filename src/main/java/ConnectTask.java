/*
 * Background task that runs one of four Bluetooth actions, chosen by mode: 0 stops the device
 * scan, 1 connects to link, 2 disconnects the session's current device, 3 scans for devices.
 * startTask sets the title and label, presets nextNode to the failure screen, marks the task not
 * done and starts a thread on run. run does the blocking work, replaces nextNode with the success
 * screen only when the outcome is confirmed, swallows all errors and always ends with
 * setDone(true). For mode 1, link and back must be set before startTask.
 */
import java.io.IOException;

public final class ConnectTask extends BaseTask implements Runnable {
    
    private int mode;
    /**
     * Device connected to in mode 1; it is read both for the label in startTask and by run.
     */
    BluetoothLink link;
    /** The state to go back to after a failed connect. */
    MenuItem back;

    /**
     * Mode 0's next screen is fixed here because run never changes it; mode 3 gets a cancel node
     * so the user can stop the scan; any other mode is rejected.
     */
    public ConnectTask(SyncSession session, int mode) {
        super(session);
        this.mode = mode;
        switch (mode) {
            case 0:
                nextNode = super.session.notConnectedMenu();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                cancelNode = super.session.cancelSearchTask();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    protected final void startTask() {
        switch (mode) {
            case 0:
                title = TextResources.getInstance().getMessage(0);
                super.setLabel(TextResources.getInstance().getMessage(8));
                setDone(false);
                new Thread(this).start();
                break;
            case 1:
                setDone(false);
                title = TextResources.getInstance().getMessage(0);
                super.setLabel(TextResources.getInstance().formatMessage(10, new String[] { link.getName() }));
                // Connect-failed screen, built with back; run replaces it only if the peer reports
                // connected.
                nextNode = super.session.connectFailedMessage(back);
                (new Thread(this)).start();
                break;
            case 2:
                setDone(false);
                title = TextResources.getInstance().getMessage(0);
                // This local variable shadows the link field: disconnect uses the session's
                // current device.
                BluetoothLink link = super.session.getDevice();
                super.setLabel(TextResources.getInstance().formatMessage(13, new String[] { link.getName() }));
                nextNode = super.session.disconnectFailedMessage();
                (new Thread(this)).start();
                break;
            case 3:
                setDone(false);
                title = TextResources.getInstance().getMessage(0);
                super.setLabel(TextResources.getInstance().getMessage(5));
                nextNode = super.session.noneFoundMessage();
                (new Thread(this)).start();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public final void run() {
        switch (mode) {
            // Cancels the scan, then polls every 250 ms until the scanner's scanning flag clears.
            case 0:
            {
                try {
                    DeviceScanner scanner = super.session.getScanner();
                    try {
                        scanner.cancelScan();
                        while (scanner.scanning) {
                            try {
                                Thread.sleep(250);
                            }
                            catch (InterruptedException e) {}
                        }
                    }
                    catch (IOException e) {}
                }
                catch (Throwable e) {}
                finally {
                    setDone(true);
                }
                break;
            }
            case 1:
            {
                try {
                    Connection2 connection = super.session.getController();
                    try {
                        connection.connectGame(link);
                    }
                    catch (IOException e) {}
                    // The peer state is checked even after an IOException, so only an actual
                    // connection counts as success.
                    if (connection.isPeerConnected()) {
                        super.session.setDevice(link);
                        nextNode = super.session.connectedMessage();
                    }
                }
                catch (Throwable e) {}
                finally {
                    setDone(true);
                }
                break;
            }
            case 2:
            {
                try {
                    Connection2 connection = super.session.getController();
                    try {
                        connection.disconnectGame();
                    }
                    catch (IOException e) {}
                    // Success is judged by the peer state, not by whether disconnectGame threw.
                    if (!connection.isPeerConnected()) {
                        nextNode = super.session.disconnectedMessage();
                    }
                }
                catch (Throwable e) {}
                finally {
                    setDone(true);
                }
                break;
            }
            case 3:
            {
                try {
                    DeviceScanner scanner = super.session.getScanner();
                    try {
                        scanner.startScan(this);
                        // A null or empty result list leaves the none-found message as the next
                        // screen.
                        if (scanner.results != null && scanner.results.size() > 0) {
                            nextNode = super.session.foundList();
                        }
                    }
                    catch (IOException e) {}
                }
                catch (Throwable e) {}
                finally {
                    setDone(true);
                }
                break;
            }
            default:
                // Cannot be reached, because the constructor rejects other modes and mode is never
                // changed.
                throw new IllegalStateException();
        }
    }

    /**
     * Public way to replace the progress label from outside the task.
     */
    public final void setText(String text) {
        super.setLabel(text);
    }

}
