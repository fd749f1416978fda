/*
 * Abstract base for one attached FTDI unit. The constructor copies its ID, serial number and
 * description. openConnection opens the port, runs the subclass's setConnection, then starts a
 * DataReader thread. startDataSaver builds a Saver on that reader. closeConnection stops both
 * threads, closes the port and reports to the controller. Per-module delay and duration timers are
 * kept in maps keyed by module address. Identity rests on the serial number alone.
 */
package communication;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import gui.FXMLDocumentController;
import gui.MyTreeItem;

import java.util.HashMap;
import java.util.Objects;
import java.util.Timer;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import processing.DataReader;
import processing.Saver;

public abstract class ADevice implements Configurable {

    protected DataReader dr;
    protected Thread dataReader;
    
    protected Thread dataSaver;
    protected Saver saver;

    public FTDevice ftDevice;
    public int devID;
    public String serialNum;
    public String descriptor;

    public final FXMLDocumentController documentController;

    protected Device thisDevice;

    ObservableList <DeviceModule> moduleList;
    /**
     * Filled by setModuleList. If two modules share an address, the later one replaces the
     * earlier.
     */
    HashMap <Byte, DeviceModule> moduleMap = new HashMap<>();

    /**
     * Each task gets this map so it can remove its own entry when it finishes or is cancelled.
     * Only one task per module address is listed at a time.
     */
    HashMap <Byte, MyTimerTask> delayTimers = new HashMap<>();
    HashMap <Byte, MyTimerTask> durationTimers = new HashMap<>();

    /**
     * Read and written only through the synchronized accessors, because the scanning thread checks
     * it while other threads open and close the device.
     */
    private boolean connectionOpened = false;
    
    public ADevice(FTDevice ftDevice, FXMLDocumentController documentController) {
        this.ftDevice = ftDevice;
        this.devID = ftDevice.getDevID();
        this.serialNum = ftDevice.getDevSerialNumber();
        this.descriptor = ftDevice.getDevDescription();
        this.documentController = documentController;
    }

    public FXMLDocumentController getDocumentController() {
        return documentController;
    }

    /**
     * The timer uses a daemon thread and ticks every 1000 ms from now. The task counts the form's
     * auto-start sum down in seconds.
     */
    public void newDelayTimer (TreeItem<MyTreeItem> item) {
        int interval = item.getValue().getFormSettings().getAutoStartSum();
        DeviceModule module = item.getValue().getModule();

        Timer timer = new Timer(true);
        DelayTimer task = new DelayTimer (interval, timer, thisDevice, module, item, delayTimers);
        timer.scheduleAtFixedRate(task, 0, 1000);

        delayTimers.put(module.getAddress(), task);
    }

    /**
     * The same pattern as newDelayTimer, but with the auto-stop sum and a DurationTimer registered
     * in durationTimers.
     */
    public void newDurationTimer (TreeItem<MyTreeItem> item) {
        int interval = item.getValue().getFormSettings().getAutoStopSum();
        DeviceModule module = item.getValue().getModule();

        Timer timer = new Timer(true);
        DurationTimer task = new DurationTimer (interval, timer, thisDevice, module, item, durationTimers);
        timer.scheduleAtFixedRate(task, 0, 1000);

        durationTimers.put(module.getAddress(), task);
    }

    public HashMap <Byte, MyTimerTask> getDelayTimers() {
        return delayTimers;
    }

    public HashMap <Byte, MyTimerTask> getDurationTimers() {
        return durationTimers;
    }

    /**
     * The order matters: open the port, configure it, and only then start reading. If
     * configuration fails, the port is closed and no reader thread exists.
     */
    public void openConnection () throws FTD2XXException, InterruptedException {
        System.out.println("open connection");
        ftDevice.open();
        try {
            setConnection();
        } catch (FTD2XXException | InterruptedException ex) {
            // The port is closed again, so a later open can succeed.
            ftDevice.close();
            // The exception is rethrown, so connectionOpened stays false and the caller sees the
            // failure.
            throw ex;
        }
        
        dr = new DataReader (ftDevice, this);

        dataReader = new Thread (dr);
        dataReader.setName("DataReader "+serialNum);
        dataReader.start();
        
        // The flag is set only after the reader thread runs, so the scanner never drops a device
        // that is still being opened.
        setConnectionOpened(true);
    }

    /**
     * Must follow openConnection, because the Saver is built on the DataReader that openConnection
     * creates.
     */
    public void startDataSaver () {
        //spusteni ulozeni
        saver = new Saver (dr);

        dataSaver = new Thread (saver);
        dataSaver.setName("DataSaver "+serialNum);
        dataSaver.start();

    }
    
    /**
     * Both worker threads are interrupted before the port closes. The controller is told only
     * after the flag is cleared.
     */
    public void closeConnection () throws FTD2XXException {
        dataReader.interrupt();
        dataSaver.interrupt();
        ftDevice.close();
        setConnectionOpened (false);
        
        this.documentController.message(this + " closed.");
        documentController.removeDevice(thisDevice);
    }

    public abstract void setConnection () throws FTD2XXException, InterruptedException;

    public abstract void resetDevice () throws FTD2XXException, InterruptedException;

    public abstract void sendInitialPackets () throws FTD2XXException;

    public abstract void sendPacket (byte [] packet) throws FTD2XXException;

    public abstract InputPacket readPacket (boolean displaySource, boolean fixedHeaderLength);

    public int getDevID() {
        return this.devID;
    }

    public String getSerialNumber () {
        return this.serialNum;
    }

    public DataReader getDataReader () {
        return this.dr;
    }

    public synchronized boolean isConnectionOpened() {
        return connectionOpened;
    }

    public synchronized void setConnectionOpened(boolean connectionOpened) {
        this.connectionOpened = connectionOpened;
    }

    public ObservableList<DeviceModule> getModuleList() {
        return moduleList;
    }

    public HashMap <Byte, DeviceModule> getModuleMap() {
        return moduleMap;
    }

    public void setModuleList(ObservableList<DeviceModule> moduleList) {
        this.moduleList = moduleList;
        for (DeviceModule deviceModule : moduleList) {
            moduleMap.put(deviceModule.getAddress(), deviceModule);
        }
    }

    public ConfigModel newConfigModel () {
        return new ConfigModel();
    }
    
    @Override
    public String toString() {
        return "" + descriptor;
    }    

    /**
     * Uses only serialNum, matching equals. For example, a null serial gives 17*5+0 = 85.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + Objects.hashCode(this.serialNum);
        return hash;
    }

    /**
     * Rozhrani pro enumerace s konstantou (cislem)
     */
    public interface IEnum {
        /**
         * Each enum constant maps to one byte value.
         */
        byte constant ();
    }


    /**
     * Objects are equal only if they have the same runtime class and an equal serial number.
     * ConnectedDevices relies on this so that rescanning does not add duplicates.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ADevice other = (ADevice) obj;
        if (!Objects.equals(this.serialNum, other.serialNum)) {
            return false;
        }
        return true;
    }


}
