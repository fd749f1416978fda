/*
 * Redraws the graph in an endless background loop. Each pass posts a task to the JavaFX thread and
 * then sleeps for the controller's refresh rate. The task clears the series, refreshes the graph,
 * and adds the last packet of each module entry in the source list. The loop ends only when the
 * thread is interrupted.
 */
package tasks;

import communication.InputPacket;

import gui.AFXMLGraphController;
import gui.MyTreeItem;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;

public class UpdateGraph implements Runnable {

    private List<TreeItem<MyTreeItem>> graphSource;
    private AFXMLGraphController graphController;
    /**
     * Changed only inside the posted task, so it is only read and written on the JavaFX thread.
     */
    int serieIndex;
    
    public UpdateGraph(List<TreeItem<MyTreeItem>> graphSource, AFXMLGraphController graphController) {
        this.graphSource = graphSource;
        this.graphController = graphController;
        serieIndex = 0;
    }

    @Override
    public void run() {
        while (true) {
            // Posted on every pass whether or not the previous task has run yet.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    graphController.removeSeries();
                    graphController.updateGraph();
                    
                    serieIndex = 0;

                    for (TreeItem<MyTreeItem> treeItem : graphSource) {
                        if (treeItem.getValue().isModule()) {
                            // Expects each module entry's parent to be a device entry, and asks
                            // that device for the last packet at the module's address.
                            InputPacket data = treeItem.getParent().getValue().getDevice().readLastPacket(treeItem.getValue().getModule().getAddress());
                            
                            if (data != null) {
                                // The controller decides what an inactive module's data does.
                                graphController.addToSeries(data.getData(), serieIndex, treeItem.getValue().getModule());
                                
                                // The index advances for every module with data, so each module
                                // keeps the same slot.
                                serieIndex++;
                            }
                        }
                    }
                }
            });

            try {
                // The refresh rate is read again on every pass, so a change applies from the next
                // sleep on.
                Thread.sleep(graphController.refreshRate);
            } catch (InterruptedException ex) {
                System.out.println("Graph updater interrupted.");
                // Interruption is the only way out of the loop, and it ends this thread.
                return;
            }
        }
    }
}
