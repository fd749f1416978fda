/*
 * Runnable for a background thread that posts one update to the JavaFX thread each second until it
 * is interrupted. Each update copies the data reader's counter and per-module tables under the
 * reader's lock and passes them, with the operated device's serial number and timers, to the
 * document controller. It then clears the data-speed and eventss tables, so the next update covers
 * a fresh interval.
 */
package tasks;

import gui.FXMLDocumentController;

import java.util.HashMap;

import javafx.application.Platform;

import processing.DataReader;

public class RefreshOverview implements Runnable{
    FXMLDocumentController documentController;
    DataReader dataReader;

    public RefreshOverview(FXMLDocumentController documentController, DataReader dataReader) {
        this.documentController = documentController;
        this.dataReader = dataReader;
    }
    
    @Override
    public void run() {
        try {
            while(!Thread.currentThread().isInterrupted()){
                // runLater only queues the work, so the loop does not wait for it; if the UI
                // thread falls behind, several updates can pile up.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The reader's thread changes its tables under its lock, so they are copied
                        // and cleared under it too.
                        synchronized (dataReader) {
                            documentController.updateDataSpeed(dataReader.getCounter());
                        
                            HashMap<Byte, Long> responseTable = new HashMap<>(dataReader.getLastResponseTable());
                            documentController.updateModuleCommState(dataReader.getOperatedDevice().getSerialNumber(), responseTable);
                        
                            HashMap<Byte, Integer> dataSpeedTable = new HashMap<>(dataReader.getDataSpeedTable());
                            HashMap<Byte, Integer> eventssTable = new HashMap<>(dataReader.getEventssTable());
                            HashMap<Byte, Integer> eventstTable = new HashMap<>(dataReader.getEventstTable());
                            documentController.updateModuleSpeed(dataReader.getOperatedDevice().getSerialNumber(), dataSpeedTable);
                            documentController.updateOverviewTable(dataSpeedTable, eventssTable, eventstTable, null,
                                    dataReader.getOperatedDevice().getDelayTimers(),
                                    dataReader.getOperatedDevice().getDurationTimers());
                            // Only the data-speed and eventss tables are reset; the response table
                            // and the eventst table keep their entries across updates.
                            dataReader.clearDataSpeedTable();
                            dataReader.clearEventssTable();
                        }
                    }
                });
                // An interrupt during this sleep throws InterruptedException, which ends the loop
                // through the catch below.
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            System.out.println("RefreshDataSpeed interupted.");
        }
       
    }

}
