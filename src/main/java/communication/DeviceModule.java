package communication;

import core.Functions;
import core.MainWindow;

import java.util.Map;
import java.util.Objects;

/**
 * A module of a crate, at a one-byte address. Firmware number and board configuration are filled
 * by Device after discovery.
 */
public class DeviceModule implements Configurable, Comparable<DeviceModule> {

    private static final int SAMPLING_RATE_MHZ = 100;
    private static final int RANGE_RESOLUTION_BITS = 16;

    private final String devSerialNumber;
    private final byte address;
    private ConfigModel configuration;
    private boolean active = false;

    private String firmwareNum = "-";
    private String opampType = "-";
    private int voltageRange = 0;
    private String terminationResistance = "-";

    public DeviceModule(String devSerialNumber, byte address) {
        this.devSerialNumber = devSerialNumber;
        this.address = address;
    }

    @Override
    public ConfigModel getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(ConfigModel configModel) {
        this.configuration = configModel;
    }

    @Override
    public byte getAddress() {
        return address;
    }

    public String getDevSerialNumber() {
        return devSerialNumber;
    }

    /**
     * Synchronized because the refresh on the JavaFX thread sets it while graph updaters read it.
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public String getFirmwareNum() {
        return firmwareNum;
    }

    public void setFirmwareNum(String firmwareNum) {
        this.firmwareNum = firmwareNum;
    }

    public String getOpampType() {
        return opampType;
    }

    public void setOpampType(String opampType) {
        this.opampType = opampType;
    }

    /**
     * Input range in volts, +/- this value.
     */
    public int getVoltageRange() {
        return voltageRange;
    }

    public void setVoltageRange(int voltageRange) {
        this.voltageRange = voltageRange;
    }

    public String getTerminationResistance() {
        return terminationResistance;
    }

    public void setTerminationResistance(String terminationResistance) {
        this.terminationResistance = terminationResistance;
    }

    public int getSamplingRateNum() {
        return SAMPLING_RATE_MHZ;
    }

    public int getRangeResolution() {
        return RANGE_RESOLUTION_BITS;
    }

    /**
     * The module label of the configuration and the slot whose address is this module's, from the
     * address table; the address itself when no slot has it.
     */
    @Override
    public String toString() {
        int unsignedAddress = Functions.byteToInt(address);
        int slot = unsignedAddress;
        for (Map.Entry<Integer, Integer> entry : MainWindow.lastConfig.getAddressTable().entrySet()) {
            if (entry.getValue() == unsignedAddress) {
                slot = entry.getKey();
                break;
            }
        }
        return MainWindow.lastConfig.getModulesLabel() + " " + slot;
    }

    /**
     * Modules are ordered by address.
     */
    @Override
    public int compareTo(DeviceModule other) {
        return Integer.compare(Functions.byteToInt(address), Functions.byteToInt(other.address));
    }

    @Override
    public int hashCode() {
        return Objects.hash(devSerialNumber, address);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DeviceModule other = (DeviceModule) obj;
        return address == other.address && Objects.equals(devSerialNumber, other.devSerialNumber);
    }
}
