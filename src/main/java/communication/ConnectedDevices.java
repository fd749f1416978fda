/*
 * Scans the FTDI bus once a second in its own thread. It adds a Device for each unit that has a
 * serial number to the controller's shared list, and drops listed devices that are no longer
 * attached and not opened. Every change to the list is posted to the JavaFX thread, and both
 * threads lock the list while using it. When the scan ends through an interrupt or an FTDI error,
 * every opened device is closed.
 */
package communication;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import gui.FXMLDocumentController;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;

public class ConnectedDevices implements Runnable {
    //trida skenovani a vytvareni knihovny zarizeni

    private ObservableList<Device> deviceList;

    private FXMLDocumentController documentController;

    public ConnectedDevices (FXMLDocumentController controller) {
        // This is the controller's own list, not a copy, so changes show up wherever the
        // controller uses it.
        this.deviceList = controller.devicesToOpen;
        this.documentController = controller;
    }

    @Override
    public void run() {
        try {
            // Ends either by the interrupt flag or by sleep throwing InterruptedException, which
            // leads to the cleanup below.
            while (!Thread.currentThread().isInterrupted()) {
                final List<FTDevice> allFTDevices = FTDevice.getDevices(true);
                //vytvori zarizeni
                for (FTDevice ftDevice : allFTDevices) {
                    // Units without a serial number are skipped, since a Device is identified by
                    // its serial.
                    if (!ftDevice.getDevSerialNumber().equals("")) {
                        // A fresh Device is built on every scan. Because equals compares serials,
                        // contains finds an already listed one and the new object is dropped.
                        final Device newDevice = new Device (ftDevice, documentController);
                        Platform.runLater(new Runnable() {

                              @Override
                              public void run() {
                                  //pridej do seznamu pokud neni pridany
                                  synchronized (deviceList) {
                                      if (!deviceList.contains(newDevice)) {
                                            deviceList.add(newDevice);
                                            System.out.println("pridano");
                                      }
                                  }
                              }
                          });
                        Thread.yield();
                    }
                }

                 //maze zarizeni, ktera uz nejsou pripojena
                // The list is read under its lock, which the FX thread takes to change it.
                synchronized (deviceList) {
                    // Removal is only attempted when the list is longer than the scan. For
                    // example, 3 listed and 2 attached triggers the check, while 2 and 2 skips it.
                    if (deviceList.size() > allFTDevices.size()) {
                        for (final Device device : deviceList) {
                            // Opened devices are never removed here, even if they vanish from the
                            // scan.
                            if (!device.isConnectionOpened()) {
                                // Matched by serial number, since the device ID is the same for every
                                // unit of a model.
                                FTDevice dev = getFTDeviceBySerial(device.serialNum, allFTDevices);
                                if (dev == null) {
                                    System.out.println("removing");
                                    // The removal runs later on the FX thread. It cannot change
                                    // the list while this loop iterates, because that thread must
                                    // first take the lock held here.
                                    Platform.runLater(new Runnable() {

                                          @Override
                                          public void run() {
                                               //odeber zarizeni
                                              synchronized (deviceList) {
                                                  deviceList.remove(device);
                                              }
                                          }
                                      });
                                    Thread.yield();
                            

                                }
                            }
                        }
                    }
                }

                
                Thread.sleep(1000);
            }
        
        } catch (FTD2XXException ex) {
            System.out.println(ex);
        } catch (InterruptedException ex) {

        }

        System.out.println("Closing opened devices");

        synchronized (deviceList) {
            for (Device device : deviceList) {
                if (device.isConnectionOpened()) {
                    try {
                        device.closeConnection();
                    } catch (FTD2XXException ex) {
                        Logger.getLogger(ConnectedDevices.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    /**
     * Returns the first device with the given serial number, or null if there is none.
     */
    private FTDevice getFTDeviceBySerial (String serial, List<FTDevice> allFTDevices) {
        // Linear search that returns the first match by serial number.
        for (FTDevice ftDevice : allFTDevices) {
            if (ftDevice.getDevSerialNumber().equals(serial)) {
                return ftDevice;
            }
        }
        return null;
    }
    
    
    
}
