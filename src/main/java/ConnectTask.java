import java.io.IOException;

public final class ConnectTask extends BaseTask implements Runnable {
    
    private int mode;
    BluetoothLink link;
    MenuItem session;

    public ConnectTask(SyncSession operation, int mode) {
        super(operation);
        this.mode = mode;
        switch (mode) {
            case 0:
                data = syncSession.readOperation();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                fallback = syncSession.getOperation();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    protected final void startTask() {
        switch (mode) {
            case 0:
                pending = TextResources.getInstance().getMessage(0);
                super.setText(TextResources.getInstance().getMessage(8));
                stopTask(false);
                new Thread(this).start();
                break;
            case 1:
                stopTask(false);
                pending = TextResources.getInstance().getMessage(0);
                super.setText(TextResources.getInstance().formatMessage(10, new String[] { link.getAddress() }));
                data = syncSession.refreshRequest(session);
                (new Thread(this)).start();
                break;
            case 2:
                stopTask(false);
                pending = TextResources.getInstance().getMessage(0);
                BluetoothLink link = syncSession.getDevice();
                super.setText(TextResources.getInstance().formatMessage(13, new String[] { link.getAddress() }));
                data = syncSession.deleteRequest();
                (new Thread(this)).start();
                break;
            case 3:
                stopTask(false);
                pending = TextResources.getInstance().getMessage(0);
                super.setText(TextResources.getInstance().getMessage(5));
                data = syncSession.saveRequest();
                (new Thread(this)).start();
                break;
            default:
                throw new IllegalStateException();
        }
    }

    public final void run() {
        switch (mode) {
            case 0:
            {
                try {
                    DeviceScanner scanner = syncSession.getScanner();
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
                    stopTask(true);
                }
                break;
            }
            case 1:
            {
                try {
                    Connection2 connection = syncSession.getConfig();
                    try {
                        connection.connectGame(link);
                    }
                    catch (IOException e) {}
                    if (connection.isActive()) {
                        syncSession.setDevice(link);
                        data = syncSession.deviceRequest();
                    }
                }
                catch (Throwable e) {}
                finally {
                    stopTask(true);
                }
                break;
            }
            case 2:
            {
                try {
                    Connection2 connection = syncSession.getConfig();
                    try {
                        connection.disconnectGame();
                    }
                    catch (IOException e) {}
                    if (!connection.isActive()) {
                        data = syncSession.readRequest();
                    }
                }
                catch (Throwable e) {}
                finally {
                    stopTask(true);
                }
                break;
            }
            case 3:
            {
                try {
                    DeviceScanner scanner = syncSession.getScanner();
                    try {
                        scanner.startScan(this);
                        if (scanner.results != null && scanner.results.size() > 0) {
                            data = syncSession.saveOperation();
                        }
                    }
                    catch (IOException e) {}
                }
                catch (Throwable e) {}
                finally {
                    stopTask(true);
                }
                break;
            }
            default:
                throw new IllegalStateException();
        }
    }

    public final void setText(String text) {
        super.setText(text);
    }

}
