package processing;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import communication.ADevice;
import communication.InputPacket;

import core.Functions;
import core.MainWindow;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import tasks.RefreshOverview;

/*
 * Class reads data from the device and processes them into list. 
 * List is then taken by other thread to write data to file and update user
 * interface.
 */
public class DataReader implements Runnable {

    FTDevice device; // Driver, which controls the communication with the device.
    ADevice dev;     // Device operated by this reader.
    
    // InputPacket is class, which hold data about one packet, which is one 
    // event of the device.
    private ArrayList<InputPacket> packetBuffer = new ArrayList<>();

    // Highest measured read speed in bytes per second since the last getCounter call.
    protected int dataCount = 0;
    protected boolean speedSet = false;
    // Thread, which handles data speeds layout on main window. 
    Thread refreshDataSpeed;

    private boolean enabledByteCatching = false;
    /**
     * Raw bytes collected while byte catching is on. A read that does not fit in the remaining
     * space is dropped whole, and withdrawCatchedBytes empties the buffer again.
     */
    ByteBuffer catchedBytes = ByteBuffer.allocate(4096);

    // Variables related to process of devices.
    HashMap<Byte, Long> lastResponseTable = new HashMap<>();
    /**
     * Sum of packet lengths per address. The broadcast address key also receives the length of
     * every packet, so it holds the total for all modules.
     */
    HashMap<Byte, Integer> dataSpeedTable = new HashMap<>();
    /**
     * Packet count per address. The broadcast address key counts every packet. clearEventssTable
     * empties the whole table.
     */
    HashMap<Byte, Integer> eventssTable = new HashMap<>();
    /**
     * Packet count per address, as in eventssTable, but clearEventstTable resets one address at a
     * time to 0 instead of removing it.
     */
    HashMap<Byte, Integer> eventstTable = new HashMap<>();
    /**
     * Sum of the lengths of packets whose checkPacket failed. Such packets are still queued.
     */
    int missedBytes = 0;
    boolean packetStreamDisorder = false;
    int packetPosition = 0;
    HashMap<Byte, InputPacket> lastPacketTable = new HashMap<>();

    // Constant, which defines the size of data to read at once.
    public static final int MAX_READ_SIZE = 50000;

    int datacounter = 0;

    /**
     * The refresher thread is only created here; run starts it, and every exit path of run
     * interrupts it.
     */
    public DataReader(FTDevice device, ADevice dev) {
        this.device = device;
        this.dev = dev;
        refreshDataSpeed = new Thread(new RefreshOverview(dev.documentController, this));
    }

    @Override
    public void run() {
        //read data and create list of inputPackets

        ByteBuffer buffer = ByteBuffer.allocate(181087);
        // time starts at 0, so the first speed sample is 0 because readBytes is still 0.
        long time = 0;
        long time0 = 0;
        int readBytes = 0;
        refreshDataSpeed.start();

        byte pole[] = new byte[MAX_READ_SIZE];
        while (!Thread.currentThread().isInterrupted()) {
            try {
                time0 = System.nanoTime();
                // Speed of the previous read is its bytes divided by the seconds since that read
                // began, parsing included. For example, 5000 bytes over 0.01 s gives 500000 B/s.
                // setCounter keeps only the peak.
                setCounter((int) (readBytes / ((time0 - time) / 1000000000.0)));
                time = System.nanoTime();
                readBytes = this.device.read(pole);
                if (readBytes > 0) {

                    if (!isEnabledByteCatching()) {

                        // The bytes at [0, position) are pending and not yet parsed; limit stays
                        // at capacity. If the new read does not fit, all pending bytes, including
                        // any partial packet, are dropped. removeBytes with n equal to limit
                        // copies nothing, and the rewind empties the buffer.
                        if (buffer.limit() - buffer.position() < readBytes) {
                            removeBytes(buffer, buffer.limit());
                            buffer.rewind();
                        }
                        buffer.put(pole, 0, readBytes);

                        // Seven bytes are the minimum needed to locate a header and read the
                        // length at indices 5 and 6.
                        while (buffer.position() >= 7) {
                            InputPacket rPacket;

                            int pacPos = getPacketPositionByHeader(buffer);

                            // Shift the packet start down to index 0. removeBytes restores the old
                            // position, so it has to be reduced here.
                            if (pacPos > 0) {
                                removeBytes(buffer, pacPos);
                                buffer.position(buffer.position() - pacPos);
                            } else if (pacPos < 0) {
                                // No header anywhere, so everything pending is discarded and the
                                // loop waits for the next read.
                                removeBytes(buffer, buffer.limit());
                                buffer.rewind();
                                break;
                            }
                            int lenAll = InputPacket.countPacketSize(findLength(buffer));

                            // Incomplete packet: keep it at index 0 and wait for more bytes.
                            if (buffer.position() < lenAll) {
                                break;
                            }
                            byte[] myPacket = new byte[lenAll];
                            // The packet always starts at index 0 at this point, because of the
                            // shift above.
                            System.arraycopy(buffer.array(), 0, myPacket, 0, lenAll);

                            rPacket = new InputPacket(myPacket);

                            addInputPacket(rPacket);
                            removeBytes(buffer, lenAll);
                            // Consume the packet. The bytes that follow move to index 0 for the
                            // next loop pass.
                            buffer.position(buffer.position() - lenAll);
                        }
                    } else {
                        // In catching mode reads bypass parsing, and the pending packet bytes are
                        // left untouched.
                        addCatchedBytes(pole, readBytes);
                    }
                }
            } catch (FTD2XXException ex) {
                printMessage("Exception in DataReader: " + ex.getMessage());
                printMessage("DataReader of device " + dev.toString() + " is terminating.");
                // The connection is closed on the JavaFX thread, then this reader and its
                // refresher stop. No further reads are attempted.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dev.closeConnection();
                        } catch (FTD2XXException ex) {
                            printMessage("Closing connection failed: " + ex.getMessage());
                        }
                    }
                });
                refreshDataSpeed.interrupt();
                return;
            } catch (RuntimeException ex) {
                refreshDataSpeed.interrupt();
                throw ex;
            }
        }
        refreshDataSpeed.interrupt();
    }

    // Add received inputPacket to queue
    private synchronized void addInputPacket(InputPacket ip) {
        if (ip.checkPacket() == false) {
            missedBytes += ip.getPacketLength();
        }
        packetBuffer.add(ip);

        //the following code is used for final overview of device statistic
        if (lastResponseTable.containsKey(ip.getAddress())) {
            lastResponseTable.replace(ip.getAddress(), System.currentTimeMillis());
        } else {
            lastResponseTable.put(ip.getAddress(), System.currentTimeMillis());
        }

        if (dataSpeedTable.containsKey(ip.getAddress())) {
            int lastSpeed = dataSpeedTable.get(ip.getAddress());
            dataSpeedTable.replace(ip.getAddress(), lastSpeed + ip.getPacketLength());
        } else {
            dataSpeedTable.put(ip.getAddress(), ip.getPacketLength());
        }

        //increment broadcast value each time ANY packet comes
        Integer broadcastSpeed = dataSpeedTable.get(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()));
        if (broadcastSpeed == null) {
            broadcastSpeed = 0;
        }
        dataSpeedTable.put(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()), broadcastSpeed + ip.getPacketLength());

        if (eventssTable.containsKey(ip.getAddress())) {
            int lastEventss = eventssTable.get(ip.getAddress());
            eventssTable.replace(ip.getAddress(), lastEventss + 1);
        } else {
            eventssTable.put(ip.getAddress(), 1);
        }

        //increment broadcast value each time ANY packet comes
        Integer broadcastEventss = eventssTable.get(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()));
        if (broadcastEventss == null) {
            broadcastEventss = 0;
        }
        eventssTable.put(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()), broadcastEventss + 1);

        if (eventstTable.containsKey(ip.getAddress())) {
            int lastEventst = eventstTable.get(ip.getAddress());
            eventstTable.replace(ip.getAddress(), lastEventst + 1);
        } else {
            eventstTable.put(ip.getAddress(), 1);
        }

        //increment broadcast value each time ANY packet comes
        Integer broadcastEventst = eventstTable.get(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()));
        if (broadcastEventst == null) {
            broadcastEventst = 0;
        }
        eventstTable.put(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()), broadcastEventst + 1);

        if (lastPacketTable.containsKey(ip.getAddress())) {
            lastPacketTable.replace(ip.getAddress(), ip);
        } else {
            lastPacketTable.put(ip.getAddress(), ip);
        }

        // Wakes consumers blocked in withdrawInputPacket with wait=true.
        notifyAll();
    }

    /**
     * Returns the live map, not a copy. Callers that iterate it should hold this reader's lock,
     * because addInputPacket mutates it concurrently.
     */
    public synchronized HashMap<Byte, Long> getLastResponseTable() {
        return lastResponseTable;
    }

    public synchronized HashMap<Byte, Integer> getDataSpeedTable() {
        return dataSpeedTable;
    }

    public synchronized HashMap<Byte, Integer> getEventssTable() {
        return eventssTable;
    }

    public synchronized HashMap<Byte, Integer> getEventstTable() {
        return eventstTable;
    }

    //speeds table refresher
    public synchronized void clearDataSpeedTable() {
        dataSpeedTable.clear();
    }

    public synchronized void clearEventssTable() {
        eventssTable.clear();
    }

    public synchronized void clearEventstTable(byte addr) {
        eventstTable.put(addr, 0);
    }

    public synchronized InputPacket getLastReceivedPacket(byte addr) {
        return lastPacketTable.get(addr);
    }

    // Return InputPacket from list and wait for new one if list is 
    // empty and wait=true
    public synchronized InputPacket withdrawInputPacket(boolean wait, boolean remove) {
        // An interrupt during wait is logged and ends the wait with null, the interrupt flag set
        // again.
        while (this.packetBuffer.isEmpty()) {
            if (wait == false) {
                return null;
            } else {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DataReader.class.getName()).log(Level.SEVERE, null, ex);
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        // FIFO head. With remove=false this only peeks, so repeated calls return the same packet.
        InputPacket ret = this.packetBuffer.get(0);
        if (remove) {
            this.packetBuffer.remove(0);
        }
        return ret;
    }

    public synchronized int getPacketCountInBuffer(byte addr) {
        int ret = 0;
        for (InputPacket inputPacket : packetBuffer) {
            if (inputPacket.getAddress() == addr) {
                ret++;
            }
        }
        return ret;
    }

    // Return InputPacket from list and wait for new one if list is 
    // empty and wait=true
    public synchronized InputPacket withdrawInputPacket(boolean wait,
            boolean remove, byte addr) {
        InputPacket ret;
        // Waits only until any packet is queued, not one with addr. Returns the earliest match, or
        // null if none of the queued packets has that address or the wait is interrupted.
        while (this.packetBuffer.isEmpty()) {
            if (wait == false) {
                return null;
            } else {
                try {
                    wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(DataReader.class.getName()).log(Level.SEVERE, null, ex);
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        ret = null;
        for (int i = 0; i < packetBuffer.size(); i++) {
            if (packetBuffer.get(i).getAddress() == addr) {
                ret = packetBuffer.get(i);
                if (remove) {
                    packetBuffer.remove(i);
                }
                break;
            }
        }
        return ret;
    }

    public synchronized ArrayList<InputPacket> withdrawInputPackets(int count,
            boolean wait, boolean remove) {
        // With wait=false, or after an interrupt, the list can contain nulls. With remove=false
        // every entry is the same head packet.
        ArrayList<InputPacket> ret = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            ret.add(withdrawInputPacket(wait, remove));
        }
        return ret;
    }

    public synchronized int getPacketBufferSize() {
        return this.packetBuffer.size();
    }

    // Method reads the data length from bytes 5 and 6 of packet in ByteBuffer.
    private int findLength(ByteBuffer buf) {
        ByteBuffer bb;
        byte dataLengthBytes[] = new byte[4];
        dataLengthBytes[0] = 0;
        dataLengthBytes[1] = 0;
        dataLengthBytes[2] = buf.get(5);
        dataLengthBytes[3] = buf.get(6);
        bb = ByteBuffer.wrap(dataLengthBytes);
        bb.order(ByteOrder.BIG_ENDIAN);
        // Upper two bytes are zero, so the length is unsigned 0..65535. For example, bytes 0x01,
        // 0x2C give 300.
        return bb.getInt(0);
    }

    // Method finds the starting position of packet based on header in
    // ByteBuffer.
    private int getPacketPositionByHeader(ByteBuffer buf) {
        // Scans only the pending bytes, since bytes past position are left over from earlier
        // packets. A packet starts one byte before the 0xFF 0xF0 marker pair.
        for (int i = 0; i < buf.position() - 1; i++) {
            if (buf.get(i) == (byte) 0xff && buf.get(i + 1) == (byte) 0xf0) {
                return i - 1;
            }
        }
        return -1;
    }

    /**
     * Moves bytes [n, limit) down to index 0 and keeps position unchanged, so callers adjust
     * position themselves.
     */
    private void removeBytes(ByteBuffer buf, int n) {
        int pos = buf.position();
        buf.rewind();
        buf.put(buf.array(), n, buf.limit() - n);
        buf.position(pos);
    }

    // Method to print 8bit bytes to terminal - only for debug purposes.
    private void printData(byte data[]) {
        String line = "";
        for (int i = 0; i < data.length; i++) {
            line += (Functions.byteToInt(data[i]) + " ");
        }
        printMessage(line);
    }

    // Method for printing message to log with using message method of the document controller
    // in JavaFX Thread.
    private void printMessage(final String message) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                dev.documentController.message(message);
            }
        });
        // The message goes both to the UI log on the JavaFX thread and to standard output.
        System.out.println(message);
    }

    /**
     * Keeps the highest value since the last getCounter, which reads and resets it.
     */
    public synchronized void setCounter(int dataCount) {
        if (dataCount > this.dataCount) {
            this.dataCount = dataCount;
        }
    }

    public synchronized int getCounter() {
        int ret = this.dataCount;
        this.dataCount = 0;
        return ret;
    }

    public synchronized boolean isEnabledByteCatching() {
        return enabledByteCatching;
    }

    public synchronized void setEnabledByteCatching(boolean enabledByteCatching) {
        this.enabledByteCatching = enabledByteCatching;
    }

    /**
     * Returns everything caught so far and empties the buffer for further catching.
     */
    public synchronized byte[] withdrawCatchedBytes() {
        int pos = catchedBytes.position();
        byte[] ret = new byte[pos];
        catchedBytes.rewind();
        catchedBytes.get(ret, 0, pos);
        catchedBytes.rewind();
        return ret;
    }

    private synchronized void addCatchedBytes(byte[] array, int length) {
        try {
            this.catchedBytes.put(array, 0, length);
        } catch (BufferOverflowException ex) {
            printMessage("Catching bytes failed because of internal buffer overflow.");
        }
    }

    public ADevice getOperatedDevice() {
        return this.dev;
    }
}
