/*
 * Background JavaFX task that opens the device connection and queues a fixed command sequence for
 * address 0. After a one-second wait it reads packets until readPacket returns null, making one
 * DeviceModule per reply address. It then sends an inhibit set, stores the list on the device,
 * reads firmware and board configuration for those modules, starts the data saver and returns the
 * list as the task's value.
 */
package tasks;

import communication.Device;
import communication.DeviceModule;
import communication.InputPacket;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class ConnectTask extends Task<ObservableList<DeviceModule>>{
    Device device;
    
    public ConnectTask(Device device){
        this.device = device;
    }
    
    @Override
    protected ObservableList<DeviceModule> call() throws Exception {
        device.openConnection();
        device.sendInitialPackets();
        
        device.enableOutQueue();
        device.sendMode((byte) 0, Device.Mode.SAMPLE, Device.StartMode.TRIGGER, Device.EndMode.DONT_CARE);
        device.sendInhibitClear((byte) 0);
        device.sendTriggerCommand((byte) 0);
        device.disableOutQueue();
        
        Thread.sleep(1000);
        
        /* ADD MODULES TO LIST */
        ObservableList<DeviceModule> moduleList = FXCollections.observableArrayList();
        // Polling stops at the first null packet, so only replies already available after the wait
        // are counted.
        InputPacket received = device.readPacket(false, true);
        while(received != null){
            DeviceModule devmod = new DeviceModule(device.getSerialNumber(), received.getAddress());
            // contains compares with equals, so several packets from one address are merged
            // according to DeviceModule's equality.
            if(!moduleList.contains(devmod))
                moduleList.add(devmod);
            received = device.readPacket(false, true);
        }
        
        device.sendInhibitSet((byte) 0);
        device.setModuleList(moduleList);
        
        device.readFirmwareNumbers(moduleList);
        device.readBoardConfig(moduleList);
        device.startDataSaver();
        
        return moduleList;
    }
    
}
