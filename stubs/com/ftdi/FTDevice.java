/*
 * Stand-in for the FTDI D2XX Java library (no registry serves it) and for the ADC crate attached
 * through the chip. It has only the members that the project calls.
 *
 * The crates are set by the environment variable FTDI_STUB_DEVICES as
 * "SERIAL=addr,addr,...;SERIAL=..." (default "FT000001=1,2,3"). A command from the host is four
 * bytes, as communication.Device writes it: module address (0 reaches every module), command
 * code, value high byte, value low byte. Each simulated module keeps the values sent to it. A
 * started module answers a trigger with one event; in peak detection or LLD rising edge start
 * mode it also makes events by itself from a simulated pulse. Firmware number and board
 * configuration follow from the address.
 */
package com.ftdi;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

public class FTDevice {

    private static final int MODE = 1, INHIBIT_SET = 2, INHIBIT_CLEAR = 3, TRIGGER = 4, CLKMUX = 5,
            PRETRIG = 6, COUNT = 7, POSTTRIG = 8, LLD = 9, EXTTRIG_GATE = 12, FIRMWARE = 15,
            BOARD_CONFIG = 16, RESET = 17;
    private static final int SAMPLE = 0, SAMPLE_TOT = 1, TRIGGER_START = 1, NEGATIVE_POLARITY = 1;

    /** Self-made events come every 100 ms; the pulse peaks 20 clock ticks after it starts. */
    private static final long EVENT_PERIOD_NS = 100_000_000L;
    private static final double PULSE_RISE_TICKS = 20.0;

    private static List<FTDevice> devices;

    private final int devID;
    private final String serialNumber;
    private final TreeMap<Integer, Module> modules = new TreeMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final Random random = new Random();
    private final long startTime = System.nanoTime();
    private boolean opened = false;
    private long readTimeout = 10;

    private FTDevice(int devID, String serialNumber, String addresses) {
        this.devID = devID;
        this.serialNumber = serialNumber;
        for (String address : addresses.split(",")) {
            int value = Integer.parseInt(address.trim());
            modules.put(value, new Module(value));
        }
    }

    public static synchronized List<FTDevice> getDevices(boolean isIncludeOpenedDevices) throws FTD2XXException {
        if (devices == null) {
            String setting = System.getenv("FTDI_STUB_DEVICES");
            if (setting == null || setting.isBlank()) {
                setting = "FT000001=1,2,3";
            }
            devices = new ArrayList<>();
            for (String crate : setting.split(";")) {
                String[] parts = crate.split("=");
                devices.add(new FTDevice(devices.size(), parts[0].trim(), parts[1]));
            }
        }
        return new ArrayList<>(devices);
    }

    public int getDevID() {
        return devID;
    }

    public String getDevSerialNumber() {
        return serialNumber;
    }

    public String getDevDescription() {
        return "ADC crate " + serialNumber;
    }

    public synchronized void open() throws FTD2XXException {
        pending.reset();
        opened = true;
    }

    public synchronized void close() throws FTD2XXException {
        opened = false;
    }

    public synchronized void setTimeouts(long readTimeout, long writeTimeout) throws FTD2XXException {
        checkOpened();
        this.readTimeout = readTimeout;
    }

    /**
     * Returns what the crate has sent, waiting up to the read timeout when nothing is pending, and
     * 0 when still nothing came or the reading thread is interrupted.
     */
    public synchronized int read(byte[] bytes) throws FTD2XXException {
        if (Thread.currentThread().isInterrupted()) {
            return 0;
        }
        checkOpened();
        makeEvents();
        if (pending.size() == 0) {
            try {
                wait(readTimeout);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return 0;
            }
            makeEvents();
        }
        byte[] all = pending.toByteArray();
        int length = Math.min(bytes.length, all.length);
        System.arraycopy(all, 0, bytes, 0, length);
        pending.reset();
        pending.write(all, length, all.length - length);
        return length;
    }

    public synchronized int write(byte[] bytes) throws FTD2XXException {
        checkOpened();
        for (int i = 0; i + 3 < bytes.length; i += 4) {
            int address = bytes[i] & 0xFF;
            int code = bytes[i + 1] & 0xFF;
            int value = ((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF);
            if (code == RESET) {
                pending.reset();
                for (Integer key : modules.keySet()) {
                    modules.put(key, new Module(key));
                }
            }
            for (Module module : modules.values()) {
                if (address == 0 || address == module.address) {
                    command(module, code, value);
                }
            }
        }
        notifyAll();
        return bytes.length;
    }

    private void checkOpened() throws FTD2XXException {
        if (!opened) {
            throw new FTD2XXException("Device " + serialNumber + " is not opened.");
        }
    }

    private void command(Module module, int code, int value) {
        switch (code) {
            case INHIBIT_SET:
                module.started = false;
                break;
            case INHIBIT_CLEAR:
                module.started = true;
                module.nextEvent = System.nanoTime() + EVENT_PERIOD_NS;
                break;
            case TRIGGER:
                if (module.started) {
                    event(module);
                }
                break;
            case FIRMWARE:
                int firmware = 100 + module.address;
                pending.write(module.address);
                pending.write(firmware >> 8);
                pending.write(firmware);
                break;
            case BOARD_CONFIG:
                // Odd addresses have op-amp type 1, a 5 V range and 1 MOhm termination (code 1);
                // even ones type 0, 1 V and 50 Ohm (code 0).
                int odd = module.address % 2;
                pending.write(module.address);
                pending.write(odd);
                pending.write(odd == 1 ? 5 : 1);
                pending.write(odd);
                break;
            default:
                if (code < module.config.length) {
                    module.config[code] = value;
                }
        }
    }

    /** Started modules not in trigger start mode make an event every EVENT_PERIOD_NS. */
    private void makeEvents() {
        long now = System.nanoTime();
        for (Module module : modules.values()) {
            if (module.started && module.startMode() != TRIGGER_START) {
                if (now - module.nextEvent > 1_000_000_000L) {
                    module.nextEvent = now;
                }
                while (module.nextEvent <= now) {
                    event(module);
                    module.nextEvent += EVENT_PERIOD_NS;
                }
            }
        }
    }

    /**
     * One event: address, 0xFF 0xF0, event number, sample count, samples, 6-byte time stamp in
     * 10 ns ticks and a checksum, the low 16 bits of the sum of all earlier bytes.
     */
    private void event(Module module) {
        double amplitude = Math.max(1, Math.min(32767, 12000 + random.nextGaussian() * 3000));
        int sign = (module.config[EXTTRIG_GATE] >> 8) == NEGATIVE_POLARITY ? -1 : 1;
        int peak = 32768 + sign * (int) amplitude;
        int[] samples;
        if (module.mode() == SAMPLE) {
            samples = new int[]{peak};
        } else if (module.mode() == SAMPLE_TOT) {
            int overThreshold = 0;
            for (int tick = 0; tick < 20 * PULSE_RISE_TICKS; tick++) {
                if (pulse(amplitude, tick) > module.config[LLD]) {
                    overThreshold++;
                }
            }
            samples = new int[]{peak, overThreshold};
        } else {
            int pretrig = module.config[PRETRIG];
            int step = module.config[CLKMUX] + 1;
            samples = new int[Math.min(65535, pretrig + module.config[COUNT] + module.config[POSTTRIG])];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = 32768 + sign * (int) pulse(amplitude, (i - pretrig) * step);
            }
        }

        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(module.address);
        packet.write(0xFF);
        packet.write(0xF0);
        packet.write(module.eventNumber >> 8);
        packet.write(module.eventNumber);
        packet.write(samples.length >> 8);
        packet.write(samples.length);
        for (int sample : samples) {
            packet.write(sample >> 8);
            packet.write(sample);
        }
        long ticks = (System.nanoTime() - startTime) / 10;
        for (int shift = 40; shift >= 0; shift -= 8) {
            packet.write((int) (ticks >> shift));
        }
        int sum = 0;
        for (byte b : packet.toByteArray()) {
            sum += b & 0xFF;
        }
        packet.write(sum >> 8);
        packet.write(sum);
        pending.writeBytes(packet.toByteArray());
        module.eventNumber = (module.eventNumber + 1) & 0xFFFF;
    }

    /** Pulse height above the base line, tick clock ticks after the pulse starts. */
    private static double pulse(double amplitude, int tick) {
        if (tick < 0) {
            return 0;
        }
        double t = tick / PULSE_RISE_TICKS;
        return amplitude * t * Math.exp(1 - t);
    }

    private static class Module {
        final int address;
        /** Last value of each command code sent to this module. */
        final int[] config = new int[RESET];
        boolean started = false;
        long nextEvent;
        int eventNumber = 0;

        Module(int address) {
            this.address = address;
        }

        int mode() {
            return config[MODE] >> 8;
        }

        int startMode() {
            return (config[MODE] >> 4) & 0x0F;
        }
    }
}
