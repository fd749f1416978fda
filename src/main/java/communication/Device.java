/*
 * Turns each module setting into a four-byte command for the FTDI device, and reads module answers
 * and event packets back through the inherited reader dr. Every command passes through sendCommand
 * and then sendPacket. sendPacket writes at once, or between enableOutQueue and disableOutQueue it
 * collects packets and sends them in one write. Firmware and board configuration requests go
 * through askModule, which turns on the reader's byte catching, sends the request and polls for
 * the answer. A configuration model set on the crate is passed on to every module in moduleList.
 */
package communication;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import core.Functions;
import core.MainWindow;

import gui.FXMLDocumentController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * A crate attached through the FTDI chip. Every command is four bytes: module address, command
 * code, value high byte, value low byte.
 */
public class Device extends ADevice {

    /**
     * Command codes, the second byte of every packet that sendCommand builds. FIRMWARE and
     * BOARD_CONFIG are sent through askModule, which waits for an answer; the other codes are sent
     * without waiting.
     */
    private static final byte MODE = 1;
    private static final byte INHIBIT_SET = 2;
    private static final byte INHIBIT_CLEAR = 3;
    private static final byte TRIGGER = 4;
    private static final byte CLKMUX = 5;
    private static final byte PRETRIG = 6;
    private static final byte COUNT = 7;
    private static final byte POSTTRIG = 8;
    private static final byte LLD = 9;
    private static final byte ULD = 10;
    private static final byte HYSTERESIS = 11;
    private static final byte EXTTRIG_GATE = 12;
    private static final byte STRES_DISCARD = 13;
    private static final byte MASK = 14;
    private static final byte FIRMWARE = 15;
    private static final byte BOARD_CONFIG = 16;
    private static final byte RESET = 17;

    /**
     * Passed to ftDevice.setTimeouts in setConnection, the read timeout first.
     */
    private static final long READ_TIMEOUT = 10;
    private static final long WRITE_TIMEOUT = 100;
    /**
     * An answer to a firmware or board configuration request is awaited 10 ms a step.
     */
    private static final int ANSWER_WAIT_STEPS = 50;

    /**
     * The send methods pack the constant of each enum below into the 16-bit command value; a Mode
     * fills the high byte of a MODE command.
     */
    public enum Mode implements IEnum {
        SAMPLE(0), SAMPLE_TOT(1), WAVEFORM(2);
        private final byte value;
        private Mode(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte constant() {
            return value;
        }
    }

    /**
     * Goes into bits 4 to 7 of a MODE value, so constants up to 15 fit.
     */
    public enum StartMode implements IEnum {
        PEAK_DETECT(0), TRIGGER(1), LLD_RISING_EDGE(2);
        private final byte value;
        private StartMode(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte constant() {
            return value;
        }
    }

    public enum EndMode implements IEnum {
        /**
         * DONT_CARE encodes 0, as LLD_FALLING_EDGE does, so both send the same MODE command.
         */
        LLD_FALLING_EDGE(0), NUM_OF_SAMPLES(1), DONT_CARE(0);
        private final byte value;
        private EndMode(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte constant() {
            return value;
        }
    }

    /**
     * Each field of the EXTTRIG_GATE and STRES_DISCARD commands takes one of these.
     */
    public enum PolCfg implements IEnum {
        DISABLE(0), NEGATIVE_POLARITY(1), POSITIVE_POLARITY(2);
        private final byte value;
        private PolCfg(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte constant() {
            return value;
        }
    }

    public enum DataMask implements IEnum {
        /**
         * This is the only mask, so sendMaskData always sends value 0.
         */
        NO_MASK(0);
        private final byte value;
        private DataMask(int value) {
            this.value = (byte) value;
        }

        @Override
        public byte constant() {
            return value;
        }
    }

    /**
     * Set by setConfiguration, which also hands it to the modules.
     */
    private ConfigModel configuration;

    private boolean outQueueEnabled = false;
    /**
     * Holds packets while outQueueEnabled is true. The flag and the buffer are read and changed
     * only in synchronized methods, under this object's lock.
     */
    private final ByteArrayOutputStream outQueue = new ByteArrayOutputStream();

    public Device(FTDevice ftDevice, FXMLDocumentController documentController) {
        super(ftDevice, documentController);
        thisDevice = this;
    }

    @Override
    public void setConnection() throws FTD2XXException, InterruptedException {
        ftDevice.setTimeouts(READ_TIMEOUT, WRITE_TIMEOUT);
    }

    /**
     * Stops the running saver first, as ResetTask starts a new one after discovery, then resets
     * every module of the crate.
     */
    @Override
    public void resetDevice() throws FTD2XXException, InterruptedException {
        // After the interrupt, join waits for the saver thread to end, so no old saver is still
        // running when a new one starts. An interrupt during this wait reaches the caller as
        // InterruptedException.
        if (dataSaver != null) {
            dataSaver.interrupt();
            dataSaver.join();
        }
        // Address 0 is fixed here and not taken from getAddress, so the broadcast address in the
        // configuration does not change it.
        sendCommand((byte) 0, RESET, 0);
    }

    /**
     * A newly opened crate starts with every module stopped.
     */
    @Override
    public void sendInitialPackets() throws FTD2XXException {
        sendInhibitSet((byte) 0);
    }

    /**
     * Writes the packet at once, or keeps it while the out queue is enabled.
     */
    @Override
    public synchronized void sendPacket(byte[] packet) throws FTD2XXException {
        // The lock is held for the whole write, so a packet from another thread can never land
        // inside this four-byte command.
        if (outQueueEnabled) {
            outQueue.writeBytes(packet);
        } else {
            ftDevice.write(packet);
        }
    }

    public synchronized void enableOutQueue() {
        outQueueEnabled = true;
    }

    /**
     * Writes everything queued in one write.
     */
    public synchronized void disableOutQueue() throws FTD2XXException {
        // The flag is cleared and the buffer emptied under one lock. A packet that another thread
        // sends meanwhile waits and is then written directly, never into a buffer that is about to
        // be discarded. With nothing queued, no write is made.
        outQueueEnabled = false;
        byte[] queued = outQueue.toByteArray();
        outQueue.reset();
        if (queued.length > 0) {
            ftDevice.write(queued);
        }
    }

    public synchronized boolean isOutQueueEnabled() {
        return outQueueEnabled;
    }

    /**
     * The reader's next packet, without waiting; null when there is none.
     */
    @Override
    public InputPacket readPacket(boolean displaySource, boolean fixedHeaderLength) {
        return dr.withdrawInputPacket(false, true);
    }

    /**
     * The reader keeps the latest packet of each address; this returns null until one has come.
     */
    public InputPacket readLastPacket(byte address) {
        return dr.getLastReceivedPacket(address);
    }

    public void readFirmwareNumbers(List<DeviceModule> modules) throws FTD2XXException, InterruptedException {
        for (DeviceModule module : modules) {
            byte[] answer = askModule(module.getAddress(), FIRMWARE, 3);
            if (answer != null) {
                // Bytes 1 and 2 form a big-endian number and byte 0 is not read: bytes 0x00 and
                // 0x65 give "101". A module that does not answer keeps the firmware number it had.
                module.setFirmwareNum("" + (((answer[1] & 0xFF) << 8) | (answer[2] & 0xFF)));
            }
        }
    }

    /**
     * The answer holds op-amp type, voltage range in volts and termination code (0 for 50 Ohm,
     * 1 for 1 MOhm).
     */
    public void readBoardConfig(List<DeviceModule> modules) throws FTD2XXException, InterruptedException {
        for (DeviceModule module : modules) {
            byte[] answer = askModule(module.getAddress(), BOARD_CONFIG, 4);
            if (answer != null) {
                // Byte 1 is shown as a signed decimal and byte 2 is widened with its sign. In byte
                // 3, any value other than 0 reads as 1 MOhm.
                module.setOpampType("" + answer[1]);
                module.setVoltageRange(answer[2]);
                module.setTerminationResistance(answer[3] == 0 ? "50 Ohm" : "1 MOhm");
            }
        }
    }

    /**
     * Sends a request and returns the first length bytes of the answer caught by the reader, or
     * null when they do not come in time.
     */
    private byte[] askModule(byte address, byte code, int length) throws FTD2XXException, InterruptedException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // Catching is turned on before the request goes out, so an answer that arrives quickly is
        // not missed. The finally block turns it off even when the send fails or the sleep is
        // interrupted.
        dr.setEnabledByteCatching(true);
        try {
            sendCommand(address, code, 0);
            // Polls every 10 ms until length bytes have come, for at most 50 steps, about half a
            // second.
            for (int i = 0; i < ANSWER_WAIT_STEPS && answer.size() < length; i++) {
                Thread.sleep(10);
                answer.writeBytes(dr.withdrawCatchedBytes());
            }
        } finally {
            dr.setEnabledByteCatching(false);
        }
        // Bytes past length are dropped: with length 3 and 5 bytes caught, the first 3 are
        // returned.
        return answer.size() < length ? null : Arrays.copyOf(answer.toByteArray(), length);
    }

    private void sendCommand(byte address, byte code, int value) throws FTD2XXException {
        // Only the low 16 bits of value are sent, high byte first: 40 gives 0x00 0x28, and 70000
        // (0x11170) gives 0x11 0x70.
        sendPacket(new byte[]{address, code, (byte) (value >> 8), (byte) value});
    }

    public void sendMode(byte address, Mode mode, StartMode startMode) throws FTD2XXException {
        // EndMode.DONT_CARE puts 0 into the low four bits.
        sendMode(address, mode, startMode, EndMode.DONT_CARE);
    }

    public void sendMode(byte address, Mode mode, StartMode startMode, EndMode endMode) throws FTD2XXException {
        // WAVEFORM, TRIGGER and NUM_OF_SAMPLES give (2 << 8) | (1 << 4) | 1 = 0x0211, sent as
        // bytes 0x02 and 0x11.
        sendCommand(address, MODE, (mode.constant() << 8) | (startMode.constant() << 4) | endMode.constant());
    }

    /**
     * Stops the module.
     */
    public void sendInhibitSet(byte address) throws FTD2XXException {
        sendCommand(address, INHIBIT_SET, 0);
    }

    /**
     * Starts the module.
     */
    public void sendInhibitClear(byte address) throws FTD2XXException {
        sendCommand(address, INHIBIT_CLEAR, 0);
    }

    public void sendTriggerCommand(byte address) throws FTD2XXException {
        sendCommand(address, TRIGGER, 0);
    }

    public void sendClkmux(byte address, int clkmux) throws FTD2XXException {
        sendCommand(address, CLKMUX, clkmux);
    }

    public void sendPretrig(byte address, int pretrig) throws FTD2XXException {
        sendCommand(address, PRETRIG, pretrig);
    }

    public void sendCount(byte address, int count) throws FTD2XXException {
        sendCommand(address, COUNT, count);
    }

    public void sendPosttrig(byte address, int posttrig) throws FTD2XXException {
        sendCommand(address, POSTTRIG, posttrig);
    }

    public void sendLLD(byte address, int lld) throws FTD2XXException {
        sendCommand(address, LLD, lld);
    }

    public void sendULD(byte address, int uld) throws FTD2XXException {
        sendCommand(address, ULD, uld);
    }

    public void sendHysteresys(byte address, int hysteresis) throws FTD2XXException {
        sendCommand(address, HYSTERESIS, hysteresis);
    }

    public void sendExtTrigAndGate(byte address, PolCfg polarity, PolCfg extTrig, PolCfg gate) throws FTD2XXException {
        // Packed as a MODE value is: POSITIVE_POLARITY, NEGATIVE_POLARITY and DISABLE give 0x0210.
        sendCommand(address, EXTTRIG_GATE, (polarity.constant() << 8) | (extTrig.constant() << 4) | gate.constant());
    }

    public void sendStresAndDiscard(byte address, PolCfg stres, PolCfg discard) throws FTD2XXException {
        // stres fills the high byte and discard the low byte: POSITIVE_POLARITY and
        // NEGATIVE_POLARITY give 0x0201.
        sendCommand(address, STRES_DISCARD, (stres.constant() << 8) | discard.constant());
    }

    public void sendMaskData(byte address, DataMask mask) throws FTD2XXException {
        sendCommand(address, MASK, mask.constant());
    }

    @Override
    public ConfigModel getConfiguration() {
        return configuration;
    }

    /**
     * A crate configured as a whole hands the model to each of its modules too.
     */
    @Override
    public void setConfiguration(ConfigModel configModel) {
        this.configuration = configModel;
        // moduleList is inherited; a module added to it later does not get this model until the
        // next call.
        for (DeviceModule module : moduleList) {
            module.setConfiguration(configModel);
        }
    }

    /**
     * The broadcast address of the configuration.
     */
    @Override
    public byte getAddress() {
        // Read from MainWindow.lastConfig on each call, so a broadcast address changed in the
        // configuration applies to the next call without reconnecting.
        return Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress());
    }
}
