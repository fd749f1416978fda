package gui;

import communication.DeviceModule;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.XYChart;
import javafx.scene.control.TreeItem;

import tasks.UpdateGraph;

/**
 * Subclasses must create listSeries before setGraphSource is called, because that method adds
 * series to it.
 */
public abstract class AFXMLGraphController<DataTypeX, DataTypeY> {
    
    /**
     * constant() returns an explicit number that does not depend on declaration order.
     */
    public enum GraphType{
        SIGNAL(0), SPECTRUM(1);
        private final int value;
        private GraphType(int value){
            this.value = value;
        }
        
        public int constant(){
            return value;
        }
    }
    
    /** Major tick unit for the 5V range **/
    private final double TICK_UNIT_5V = 1.0;

    /** Major tick unit for the 1V range **/
    private final double TICK_UNIT_1V = 0.1;

    /** Major tick unit for raw sample values **/
    private final double TICK_UNIT_RANGE = 4096.0;
    
    /** Number of minor ticks **/
    private final int MINOR_TICK_COUNT = 5;
    
    /**
    * Amplifer input range in volts.
    * [-yRange, yRange]
    */
    public int yRange = 0;
    
    final int samplesRange = 65536;
    final int middleSamplesRange = 32767;
    public int refreshRate = 1000;
    
    /**
     * Specifies whether this graph is signal graph or spectrum graph.
     */
    public GraphType GRAPH_TYPE;
    
    /**
     * List of all graph series shown in this graph.
     */
    public ArrayList<XYChart.Series<DataTypeX, DataTypeY>> listSeries;
    
    /**
     * Tree items the graph series are created from.
     */
    protected List<TreeItem<MyTreeItem>> graphSource;

    /**
     * Thread for updating the chart.
     */
    public Thread th;
    
    /**
     * A module item gives one series and raises yRange to the largest voltage range seen. Any
     * other item gives one series per child and leaves yRange unchanged. yRange is never lowered
     * here.
     */
    public void setGraphSource(List<TreeItem<MyTreeItem>> graphSource) {
        this.graphSource = graphSource;
        for (TreeItem<MyTreeItem> treeItem: graphSource) {
            if (treeItem.getValue().isModule()) {
                XYChart.Series series = new XYChart.Series();
                series.setName(treeItem.getValue().toString());
                listSeries.add(series);
                
                if (treeItem.getValue().getModule().getVoltageRange() > yRange)
                    yRange = treeItem.getValue().getModule().getVoltageRange();
            } else {
                for (TreeItem<MyTreeItem> moduleChild: treeItem.getChildren()) {
                    XYChart.Series series = new XYChart.Series();
                    series.setName(moduleChild.getValue().toString());
                    listSeries.add(series);
                }
            }
        }
        // Runs after the series and yRange are final, so the subclass hooks see the complete
        // setup.
        setGraphSourceImpl();
        graphInit();
        // Each call starts a new daemon updater thread, and the previous th is not interrupted
        // here. Being a daemon, it does not keep the JVM alive.
        th = new Thread(new UpdateGraph(graphSource, this));
        th.setDaemon(true);
        th.start();
    }
    
    /**
     * Implementation specific handling of a newly set graph source.
     */
    protected abstract void setGraphSourceImpl();
    
    /**
     * Initialize the graph, set chart properties, etc.
     */
    protected abstract void graphInit();
    
    /**
     * Remove all series provided to this chart.
     */
    public abstract void removeSeries();
    
    public abstract void addToSeries(int [] data, int serie, DeviceModule module);
    
    public abstract void updateGraph();
}
