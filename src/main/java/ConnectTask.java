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
                elseNode = super.session.readOperation();
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                thenNode = super.session.getOperation();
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
                setFlag(false);
                new Thread(this).start();
                break;
            case 1:
                setFlag(false);
                title = TextResources.getInstance().getMessage(0);
                super.setLabel(TextResources.getInstance().formatMessage(10, new String[] { link.getAddress() }));
                elseNode = super.session.refreshRequest(session);
                (new Thread(this)).start();
                break;
            case 2:
                setFlag(false);
                title = TextResources.getInstance().getMessage(0);
                BluetoothLink link = super.session.getDevice();
                super.setLabel(TextResources.getInstance().formatMessage(13, new String[] { link.getAddress() }));
                elseNode = super.session.deleteRequest();
                (new Thread(this)).start();
                break;
            case 3:
                setFlag(false);
                title = TextResources.getInstance().getMessage(0);
                super.setLabel(TextResources.getInstance().getMessage(5));
                elseNode = super.session.saveRequest();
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
                    setFlag(true);
                }
                break;
            }
            case 1:
            {
                try {
                    Connection2 connection = super.session.getConfig();
                    try {
                        connection.connectGame(link);
                    }
                    catch (IOException e) {}
                    if (connection.isPeerConnected()) {
                        super.session.setDevice(link);
                        elseNode = super.session.deviceRequest();
                    }
                }
                catch (Throwable e) {}
                finally {
                    setFlag(true);
                }
                break;
            }
            case 2:
            {
                try {
                    Connection2 connection = super.session.getConfig();
                    try {
                        connection.disconnectGame();
                    }
                    catch (IOException e) {}
                    if (!connection.isPeerConnected()) {
                        elseNode = super.session.readRequest();
                    }
                }
                catch (Throwable e) {}
                finally {
                    setFlag(true);
                }
                break;
            }
            case 3:
            {
                try {
                    DeviceScanner scanner = super.session.getScanner();
                    try {
                        scanner.startScan(this);
                        if (scanner.results != null && scanner.results.size() > 0) {
                            elseNode = super.session.saveOperation();
                        }
                    }
                    catch (IOException e) {}
                }
                catch (Throwable e) {}
                finally {
                    setFlag(true);
                }
                break;
            }
            default:
                throw new IllegalStateException();
        }
    }

    public final void setText(String text) {
        super.setLabel(text);
    }

}
