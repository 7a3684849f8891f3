import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

/**
 * Reads packets from the transport and applies them to the session.
 */
public final class PacketReceiver implements Runnable {
    private Connection2 session;

    private ServiceTable table;

    public Thread thread;

    BluetoothLink transport;

    private volatile boolean running = true;

    public volatile boolean leaveGame;

    volatile boolean ready;

    private Object lock = new Object();

    private Timer timer;

    private byte[] buffer;

    private byte[] packetBody;

    private int packetLength;

    private short[] knownSlots;

    private short[] newSlots;

    public PacketReceiver(Connection2 session, BluetoothLink transport) {
        this.session = session;
        thread = new Thread(this);
        this.transport = transport;
        knownSlots = new short[6];
        newSlots = new short[6];
        for (int i = 0; i < knownSlots.length; ++i) {
            knownSlots[i] = (short) 254;
            newSlots[i] = (short) 254;
        }
        table = new ServiceTable();
        timer = new Timer();
    }

    public final void stop() throws IOException {
        running = false;
        transport.closeConnection();
    }

    void stopQuietly() {
        try {
            stop();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        try {
            transport.openConnection();
        } catch (IOException e) {
            if (running) {
                stopQuietly();
            }
        }
        if (running) {
            ShutdownTask task = new ShutdownTask(this);
            timer.schedule(task, (long) 15000);
        }
        int result = 0;
        while (running) {
            result = readPacket();
            byte packetType = 0;
            switch (result) {
            case 0:
                if (packetLength != 0 && packetBody[0] == (byte) (DRIVER_MAGIC_BASE + 1)) {
                    packetType = packetBody[1];
                    // before setup is finished only setup packets are handled
                    if (!ready) {
                        switch (packetType) {
                        case 3:
                        case 4:
                        case 5:
                            break;
                        default:
                            continue;
                        }
                    } else {
                        if (!leaveGame) {
                            continue;
                        }
                    }
                    switch (packetType) {
                    case 3:
                        if (packetLength >= 45) {
                            short nameLength = readUnsignedByte(packetBody, 12);
                            readString(packetBody, 13, nameLength);
                        }
                        break;
                    case 4:
                        if (packetLength >= 37) {
                            short index = readUnsignedByte(packetBody, 2);
                            short value = readUnsignedByte(packetBody, 3);
                            short length = readUnsignedByte(packetBody, 4);
                            String name = readString(packetBody, 5, length);
                            if (index < this.table.buttonCount) {
                                this.table.buttonValues[index] = value;
                                this.table.buttonNames[index] = name;
                            }
                        }
                        break;
                    case 5:
                        if (packetLength >= 7) {
                            byte updateType = packetBody[2];
                            int param = readInt(packetBody, 3);
                            switch (updateType) {
                            case -1:
                                if (!ready) {
                                    finish(table.stickCount <= 0 || table.stickResolution > 0);
                                }
                                break;
                            case 1:
                                this.table.buttonCount = param;
                                if (param > 0) {
                                    this.table.buttonNames = new String[param];
                                    this.table.buttonValues = new int[param];
                                }
                                break;
                            case 2:
                                this.table.stickCount = param;
                                break;
                            case 3:
                                this.table.stickResolution = param;
                                this.table.stickMin = -ServiceTable.power(2,
                                        (int) (param - 1));
                                this.table.stickMax = ServiceTable.power(
                                        2, (int) (param - 1)) - 1;
                                break;
                            case 14:
                                this.table.batteryMax = param;
                                break;
                            case 15:
                                this.table.batteryMin = param;
                                break;
                            case 16:
                                this.table.batteryWarning = param;
                                break;
                            }
                        }
                        break;
                    case 7:
                        if (packetLength >= 8) {
                            int index = 2;
                            for (int i = 0; index < 8; ++index) {
                                this.newSlots[i++] = readUnsignedByte(packetBody, index);
                            }

                            // process slots
                            index = 0;
                            for (int i = 0; i < this.newSlots.length; ++i) {
                                if (this.newSlots[i] == (short) 254 || this.newSlots[i] == (short) 255) {
                                    break;
                                }
                                if (index < this.knownSlots.length && this.newSlots[i] == this.knownSlots[index]) {
                                    ++index;
                                } else if (index == this.knownSlots.length || this.newSlots[i] < this.knownSlots[index]) {
                                    short slot = this.newSlots[i];
                                    synchronized (this.session.lock) {
                                        if (this.session.active && this.session.updateListeners != null) {
                                            ArrayItem event = new ArrayItem(this.session, slot);
                                            for (int j = 0; j < this.session.updateListeners.size(); j++) {
                                                EventListener listener = (EventListener) this.session.updateListeners
                                                        .elementAt(j);
                                                listener.handleEvent(event, true);
                                            }
                                        }
                                    }
                                } else {
                                    this.session.notifyUpdate(this.knownSlots[index]);
                                    --i;
                                    ++index;
                                }
                            }
                            for (int i = index; i < this.knownSlots.length; ++i) {
                                if (this.knownSlots[i] == (short) 254) {
                                    break;
                                }
                                this.session.notifyUpdate(this.knownSlots[i]);
                            }
                            for (int i = 0; i < this.knownSlots.length; ++i) {
                                this.knownSlots[i] = this.newSlots[i];
                            }
                        }
                        break;
                    case 8:
                        if (packetLength >= 5) {
                            byte sequence = packetBody[2];
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            this.session.notifyMove(sequence, packetBody[3], packetBody[4],
                                    this.table.stickMin, this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 9:
                        if (packetLength >= 7) {
                            byte sequence = packetBody[2];
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            short value = readUnsignedShort(packetBody, 3);
                            short tag = readUnsignedShort(packetBody, 5);
                            this.session.notifyMove(sequence, value, tag, this.table.stickMin,
                                    this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 10:
                        if (packetLength >= 11) {
                            byte sequence = packetBody[2];
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            int value = readInt(packetBody, 3);
                            int tag = readInt(packetBody, 7);
                            this.session.notifyMove(sequence, value, tag, this.table.stickMin,
                                    this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 17:
                        if (packetLength >= 4) {
                            int xx = (packetBody[3] & 0xff) + ((packetBody[2] & 0xff) << 8);
                            int maxPos = this.table.batteryMax;
                            int midPos = this.table.batteryWarning;
                            int minPos = this.table.batteryMin;
                            if (xx < minPos) {
                                xx = minPos;
                            } else if (xx > maxPos) {
                                xx = maxPos;
                            }
                            synchronized (this.session.lock) {
                                if (this.session.active && this.session.startListeners != null) {
                                    new ListUpdateEvent(this.session, xx, maxPos, midPos, minPos);
                                    for (int i = 0; i < this.session.startListeners.size(); i++) {
                                        this.session.startListeners.elementAt(i);
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            case -1:
                if (running) {
                    stopQuietly();
                }
                continue;
            case -2:
                if (running) {
                    stopQuietly();
                }
                continue;
            default:
                if (running) {
                    stopQuietly();
                }
                throw new IllegalStateException();
            }
        }
        if (this.ready) {
            if (leaveGame) {
                this.session.closeSession();
            }
        } else {
            finish(false);
        }
    }

    private static final byte DRIVER_MAGIC_BASE = -96;

    private int readPacket() {
        try {
            buffer = transport.readPacket(buffer);
        } catch (IOException e) {
            return -2;
        }
        if (buffer == null) {
            return -1;
        }
        packetLength = buffer[0];
        if (packetLength < 0) {
            return -1;
        }
        if (packetBody == null || packetBody.length < packetLength) {
            packetBody = new byte[packetLength];
        }
        for (int i = 0; i < packetLength; ++i) {
            packetBody[i] = buffer[i + 1];
        }
        return 0;
    }

    private void finish(boolean gameServer) {
        synchronized (lock) {
            if (ready) {
                return;
            }
            ready = true;
            leaveGame = gameServer;
            if (leaveGame) {
                this.session.table = this.table;
                synchronized (this.session.lock) {
                    if (this.session.active && this.session.startListeners != null) {
                        new Element(this.session);
                        for (int i = 0; i < this.session.startListeners.size(); i++) {
                            this.session.startListeners.elementAt(i);
                        }
                    }
                }
            }
            lock.notify();
        }
    }

    public final void awaitFinished() throws InterruptedException {
        synchronized (lock) {
            while (!ready) {
                lock.wait();
            }
        }
    }

    private static short readUnsignedByte(byte[] data, int offset) {
        return (short) (data[offset] & 0xff);
    }

    private static short readUnsignedShort(byte[] data, int offset) {
        return (short) ((data[offset + 1] & 0xff) + ((data[offset] & 0xff) << 8));
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset + 3] & 0xff) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    private static String readString(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
