/*
 * Background task that resets the device and then runs the same start-up command sequence as a
 * connection. After a one-second wait, every packet read until null becomes a DeviceModule. The
 * task then reads firmware and board configuration, hands the list to the device, starts the data
 * saver and returns the list.
 */
package tasks;

import communication.Device;
import communication.DeviceModule;
import communication.InputPacket;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class ResetTask extends Task<ObservableList<DeviceModule>>{
    Device device;
    
    public ResetTask (Device device){
        this.device = device;
    }
    
    @Override
    protected ObservableList<DeviceModule> call() throws Exception {
        device.resetDevice();
        device.sendInitialPackets();
        
        device.enableOutQueue();
        device.sendMode((byte) 0, Device.Mode.SAMPLE, Device.StartMode.TRIGGER, Device.EndMode.DONT_CARE);
        device.sendInhibitClear((byte) 0);
        device.sendTriggerCommand((byte) 0);
        device.disableOutQueue();
        
        Thread.sleep(1000);
        
        ObservableList<DeviceModule> moduleList = FXCollections.observableArrayList();
        InputPacket received = device.readPacket(false, true);
        while(received != null){
            // There is no contains check here, so an address that answers with several packets
            // gets several entries.
            moduleList.add(new DeviceModule(device.getSerialNumber(), received.getAddress()));
            received = device.readPacket(false, true);
        }
        
        device.sendInhibitSet((byte) 0);
        device.readFirmwareNumbers(moduleList);
        device.readBoardConfig(moduleList);
        // The list is handed to the device only after firmware numbers and board configuration
        // have been read for it, the reverse of the order used when connecting.
        device.setModuleList(moduleList);
        device.startDataSaver();
        return moduleList;
    }

    
}
