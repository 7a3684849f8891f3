/*
 * Runs a receive loop on its own thread that reads length-prefixed packets from a BluetoothLink
 * and turns them into controller state and callbacks. Setup packets of types 3, 4 and 5 fill a
 * ServiceTable with button, stick and battery parameters, and update type -1 ends setup through
 * finish, which hands the table to the controller and wakes a thread blocked in awaitFinished.
 * Once setup has ended, packets are handled only if the receiver was marked usable. stop clears
 * running and closes the link, after which the loop exits and either closes the controller session
 * or ends setup as unusable.
 */
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Timer;

/**
 * Reads packets from the transport and applies them to the controller.
 */
public final class PacketReceiver implements Runnable {
    private Connection2 controller;

    private ServiceTable table;

    public Thread thread;

    BluetoothLink transport;

    /**
     * Cleared by stop before the link is closed, so a read failure caused by that close sees
     * running false and does not call stop a second time.
     */
    private volatile boolean running = true;

    /** Set when the setup is done, if the controller can be used. */
    public volatile boolean usable;

    /**
     * Becomes true once, inside finish under lock; awaitFinished waits on it and the loop uses it
     * to tell setup packets from later ones.
     */
    volatile boolean ready;

    private Object lock = new Object();

    private Timer timer;

    /**
     * Passed back into transport.readPacket on each read; byte 0 of the returned array is the body
     * length and the body follows from byte 1.
     */
    private byte[] buffer;

    /**
     * Only grows, so it can be longer than the current packet; packetLength, not
     * packetBody.length, tells how many bytes are valid.
     */
    private byte[] packetBody;

    private int packetLength;

    /**
     * Slot ids from the last type 7 packet, ended by 254 or 255; newSlots is refilled from each
     * new packet and compared against this list.
     */
    private short[] knownSlots;

    private short[] newSlots;

    public PacketReceiver(Connection2 controller, BluetoothLink transport) {
        this.controller = controller;
        thread = new Thread(this);
        this.transport = transport;
        knownSlots = new short[6];
        newSlots = new short[6];
        for (int i = 0; i < knownSlots.length; ++i) {
            // 254 marks an empty entry and is larger than any real slot id below it, so the first
            // slot list reports every slot as newly added.
            knownSlots[i] = 254;
            newSlots[i] = 254;
        }
        table = new ServiceTable();
        timer = new Timer();
    }

    /**
     * running is cleared before the close so the loop, which may be blocked in a read that the
     * close makes fail, treats that failure as a requested stop.
     */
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
            // A failed open stops the receiver; the loop below is then skipped and run goes
            // straight to finish(false).
            if (running) {
                stopQuietly();
            }
        }
        if (running) {
            ShutdownTask task = new ShutdownTask(this);
            // The task gets this receiver and is scheduled to run once, 15000 ms after the link
            // opened, only when the open did not fail.
            timer.schedule(task, 15000);
        }
        int result = 0;
        while (running) {
            // 0 means a body was read; -1 means a null buffer or a negative length byte, -2 an
            // IOException from the link; all nonzero results stop the loop.
            result = readPacket();
            byte packetType = 0;
            switch (result) {
            case 0:
                // A packet is handled only if it has at least one byte and its first byte equals
                // DRIVER_MAGIC_BASE + 1; its type is the second byte.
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
                        // After setup ended without a usable table, every packet is skipped;
                        // continue here goes on to the next read of the while loop.
                        if (!usable) {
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
                            // Names and values are stored only when the index is below the count
                            // announced by update type 1, which also allocates both arrays.
                            if (index < this.table.buttonCount) {
                                this.table.buttonValues[index] = value;
                                this.table.buttonNames[index] = name;
                            }
                        }
                        break;
                    case 5:
                        if (packetLength >= 7) {
                            byte updateType = packetBody[2];
                            // param is read big-endian from bytes 3 to 6, the same layout that
                            // readInt uses everywhere here.
                            int param = readInt(packetBody, 3);
                            switch (updateType) {
                            case -1:
                                if (!ready) {
                                    // Setup counts as usable if there are no sticks, or if a
                                    // positive stick resolution arrived before this packet.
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
                                // The stick range is centred on zero: stickMin is the negated
                                // power and stickMax is one below the power, so it holds as many
                                // values on each side.
                                this.table.stickMin = -ServiceTable.power(2,
                                        param - 1);
                                this.table.stickMax = ServiceTable.power(
                                        2, param - 1) - 1;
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
                            // Copies the six bytes at offsets 2 to 7 into newSlots[0..5]; i counts
                            // the destination while index walks the source.
                            for (int i = 0; index < 8; ++index) {
                                this.newSlots[i++] = readUnsignedByte(packetBody, index);
                            }

                            // process slots
                            index = 0;
                            // A sorted merge of newSlots against knownSlots, so slots pair up
                            // correctly only when both lists are ascending. For example, known [3,
                            // 7] and new [3, 5]: 3 matches, 5 is smaller than 7 so it is reported
                            // as added, and 7 is reported as gone in the loop after this one.
                            for (int i = 0; i < this.newSlots.length; ++i) {
                                // 254 and 255 both end the new list.
                                if (this.newSlots[i] == 254 || this.newSlots[i] == 255) {
                                    break;
                                }
                                if (index < this.knownSlots.length && this.newSlots[i] == this.knownSlots[index]) {
                                    ++index;
                                } else if (index == this.knownSlots.length || this.newSlots[i] < this.knownSlots[index]) {
                                    short slot = this.newSlots[i];
                                    synchronized (this.controller.lock) {
                                        if (this.controller.active && this.controller.updateListeners != null) {
                                            ArrayItem event = new ArrayItem(this.controller, slot);
                                            for (int j = 0; j < this.controller.updateListeners.size(); j++) {
                                                EventListener listener = (EventListener) this.controller.updateListeners
                                                        .elementAt(j);
                                                listener.handleEvent(event, true);
                                            }
                                        }
                                    }
                                } else {
                                    // The known slot is below the new one, so it is missing from
                                    // the new list; i is stepped back so the same new slot is
                                    // compared with the next known slot.
                                    this.controller.notifyUpdate(this.knownSlots[index]);
                                    --i;
                                    ++index;
                                }
                            }
                            // Known slots the merge never reached were dropped from the new list,
                            // up to the first 254.
                            for (int i = index; i < this.knownSlots.length; ++i) {
                                if (this.knownSlots[i] == 254) {
                                    break;
                                }
                                this.controller.notifyUpdate(this.knownSlots[i]);
                            }
                            // The whole new list, terminator included, becomes the known list for
                            // the next type 7 packet.
                            for (int i = 0; i < this.knownSlots.length; ++i) {
                                this.knownSlots[i] = this.newSlots[i];
                            }
                        }
                        break;
                    case 8:
                        if (packetLength >= 5) {
                            byte sequence = packetBody[2];
                            // Masking with 0x7F clears the top bit, so the sequence passed on is
                            // always between 0 and 127.
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            this.controller.notifyMove(sequence, packetBody[3], packetBody[4],
                                    this.table.stickMin, this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 9:
                        if (packetLength >= 7) {
                            byte sequence = packetBody[2];
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            // Both coordinates are read as big-endian 16-bit values;
                            // readUnsignedShort turns values from 0x8000 upward into negative
                            // shorts.
                            short x = readUnsignedShort(packetBody, 3);
                            short y = readUnsignedShort(packetBody, 5);
                            this.controller.notifyMove(sequence, x, y, this.table.stickMin,
                                    this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 10:
                        if (packetLength >= 11) {
                            byte sequence = packetBody[2];
                            sequence = (byte) (sequence & Byte.MAX_VALUE);
                            int x = readInt(packetBody, 3);
                            int y = readInt(packetBody, 7);
                            this.controller.notifyMove(sequence, x, y, this.table.stickMin,
                                    this.table.stickMax, this.table.stickMin,
                                    this.table.stickMax);
                        }
                        break;
                    case 17:
                        if (packetLength >= 4) {
                            // Byte 2 is the high byte: bytes 0x01 and 0x2C give 300, which is then
                            // clamped to batteryMin and batteryMax from setup.
                            int level = (packetBody[3] & 0xff) + ((packetBody[2] & 0xff) << 8);
                            int max = this.table.batteryMax;
                            int warning = this.table.batteryWarning;
                            int min = this.table.batteryMin;
                            if (level < min) {
                                level = min;
                            } else if (level > max) {
                                level = max;
                            }
                            synchronized (this.controller.lock) {
                                if (this.controller.active && this.controller.startListeners != null) {
                                    new ListUpdateEvent(this.controller, level, max, warning, min);
                                    for (int i = 0; i < this.controller.startListeners.size(); i++) {
                                        this.controller.startListeners.elementAt(i);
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
                // readPacket returns only 0, -1 or -2, so this branch stops the receiver and fails
                // only on any other result.
                throw new IllegalStateException();
            }
        }
        // If setup never ended, finish(false) still wakes a thread in awaitFinished so it does not
        // wait forever.
        if (this.ready) {
            if (usable) {
                this.controller.closeSession();
            }
        } else {
            finish(false);
        }
    }

    private static final byte DRIVER_MAGIC_BASE = -96;

    private int readPacket() {
        try {
            // Any IOException from the link, including one caused by stop closing it, is reported
            // as -2.
            buffer = transport.readPacket(buffer);
        } catch (IOException e) {
            return -2;
        }
        if (buffer == null) {
            return -1;
        }
        // The length is a signed byte, so a body holds at most 127 bytes, and a length byte of
        // 0x80 or above is negative and rejected.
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

    /**
     * Runs its body at most once: later calls return early because ready is already set, so the
     * first call decides usable.
     */
    private void finish(boolean usable) {
        synchronized (lock) {
            if (ready) {
                return;
            }
            ready = true;
            this.usable = usable;
            if (usable) {
                // The table is handed to the controller before lock.notify, so a thread returning
                // from awaitFinished with usable set can rely on it.
                this.controller.table = this.table;
                synchronized (this.controller.lock) {
                    if (this.controller.active && this.controller.startListeners != null) {
                        new Element(this.controller);
                        for (int i = 0; i < this.controller.startListeners.size(); i++) {
                            this.controller.startListeners.elementAt(i);
                        }
                    }
                }
            }
            lock.notify();
        }
    }

    /**
     * Blocks until finish has run; the loop also handles spurious wakeups, and a call made after
     * finish returns at once.
     */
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
        // Big-endian: bytes 0x01 and 0x02 give 258.
        return (short) ((data[offset + 1] & 0xff) + ((data[offset] & 0xff) << 8));
    }

    private static int readInt(byte[] data, int offset) {
        // Big-endian over four bytes; bytes 0x80 0x00 0x00 0x00 give Integer.MIN_VALUE because the
        // top byte shifts into the sign bit.
        return (data[offset + 3] & 0xff) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    private static String readString(byte[] data, int offset, int length) {
        try {
            // Returns null instead of throwing if the charset is rejected; length counts bytes,
            // not characters.
            return new String(data, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

}
