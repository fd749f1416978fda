package gui;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import communication.DeviceModule;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;

/**
 * Implementation of AFXMLGraphController for signal graph.
 *
 */
public class FXMLSignalGraphController extends 
      AFXMLGraphController<Double, Double> implements Initializable {

   private final double TICK_UNIT_5V = 1;
   private final double TICK_UNIT_1V = 0.1;
   private final double TICK_UNIT_RANGE = 4096;
   private final int MINOR_TICK_COUNT = 5; //počet vedlejších značek
   /**
    * Nanoseconds between samples before the clkmux multiplier is applied.
    */
   private final int SAMPLING_PERIOD = 10; // v ns
   private int clkmux = 1;

   @FXML
   public Button but;
   @FXML
   public NumberAxis xAxis;
   @FXML
   public NumberAxis yAxis;
   @FXML
   public LineChart<Double, Double> graph;

   /**
    * Finds the largest clock multiplier (clkmux + 1) among the configured
    * modules of the graph source.
    */
   @Override
   public void updateGraph() {
      // Reset before scanning so a multiplier from a module no longer in the source does not
      // persist. Modules without a configuration are skipped.
      clkmux = 1;
      for (TreeItem<MyTreeItem> treeItem : graphSource) {
         if (treeItem.getValue().isModule()) {
            if (treeItem.getValue().getModule().getConfiguration()!=null) {
               int value=treeItem.getValue().getModule().getConfiguration().getInputCfg("clkmux")+1;
               if (value>clkmux) {
                  clkmux=value;
               }
            } 
         }
      }
   }

   @Override
   public void initialize(URL url, ResourceBundle rb) {
      listSeries = new ArrayList<>();
      xAxis.setLabel("Time [ns]");
      xAxis.setLowerBound(0);
      xAxis.setUpperBound(500);
   }

   @Override
   protected void setGraphSourceImpl() {
      graph.getData().addAll(listSeries);
      // A yRange of 0 means raw samples are plotted. Otherwise the axis spans -yRange..+yRange in
      // volts.
      if (yRange != 0) {
         yAxis.setLowerBound(-yRange);
         yAxis.setUpperBound(yRange);
         yAxis.setMinorTickCount(MINOR_TICK_COUNT);
         if (yRange == 1) {
            yAxis.setTickUnit(TICK_UNIT_1V);
         }
         if (yRange == 5) {
            yAxis.setTickUnit(TICK_UNIT_5V);
         }
         yAxis.setLabel("Voltage [V]");
      } else {
         yAxis.setLowerBound(0);
         // 65535 is the largest 16-bit sample.
         yAxis.setUpperBound((1 << 16) - 1); //16-bit
         yAxis.setTickUnit(TICK_UNIT_RANGE);
         yAxis.setLabel("Sample's value");
      }
      GRAPH_TYPE = AFXMLGraphController.GraphType.SIGNAL;
   }

   @Override
   protected void graphInit() {
   }

   /**
    * Removes all previously added points and edits from series.
    *
    */
   @Override
   public void removeSeries() {
      for (XYChart.Series<Double, Double> serie : listSeries) {
         serie.getData().clear();
      }
   }

   /**
    * Adds new data to one serie.
    *
    * @param data Array of samples.
    * @param serie Number of serie to which data will be added.
    * @param module Module
    */
   @Override
   public void addToSeries(int[] data, int serie, DeviceModule module) {
      // A JTS LineString needs at least two points. Shorter data leaves the series untouched.
      if (data.length < 2) {
         return;
      }
      ArrayList<XYChart.Data<Double, Double>> list = new ArrayList<>();
      Coordinate[] coordinates = new Coordinate[data.length];
      GeometryFactory gfactory = new GeometryFactory();
      if (module.getConfiguration()!=null) {
         for (int i = 0; i < data.length; i++) {
            // The time of sample i is i * 10 * (clkmux + 1) ns. Example: clkmux 3 and i = 5 give
            // 200 ns.
            coordinates[i] = new Coordinate(i * SAMPLING_PERIOD 
                  * (module.getConfiguration().getInputCfg("clkmux")+1), data[i]);
         }
      } else {
         for (int i = 0; i < data.length; i++) {
            coordinates[i] = new Coordinate(i * SAMPLING_PERIOD, data[i]);
         }
      }
      Geometry geom = new LineString(new CoordinateArraySequence(coordinates), gfactory);
      // The tolerance of 1 applies to raw sample counts, since simplification runs before
      // transformSample.
      Geometry simplified = DouglasPeuckerSimplifier.simplify(geom, 1);
      for (Coordinate coordinate : simplified.getCoordinates()) {
         list.add(new XYChart.Data<>(coordinate.x, transformSample(coordinate.y)));
      }
      // The axis uses the graph-wide clkmux from updateGraph, so the slowest module fits, and
      // shows ten ticks. Example: 1000 samples with clkmux 2 span 0..20000 ns with ticks every
      // 2000.
      updateAxis(xAxis, 0,  data.length * SAMPLING_PERIOD * clkmux , data.length * SAMPLING_PERIOD*clkmux / 10);
      listSeries.get(serie).getData().addAll(list);
   }

   /**
    * Updates axis units when new data added.
    *
    * @param axis Axis to be updates.
    * @param lowerBound Lower bound new axis.
    * @param upperBound Upper bound new axis.
    * @param tickUnit New tick unit.
    */
   private void updateAxis(NumberAxis axis, double lowerBound,
         double upperBound, double tickUnit) {
      axis.setLowerBound(lowerBound);
      axis.setUpperBound(upperBound);
      axis.setTickUnit(tickUnit);
   }

   /**
    * Transforms sample to real voltage value respecting oscilloscope range.
    *
    * @param sampleValue Sample value.
    * @return Voltage value.
    */
   private double transformSample(double sampleValue) {
      if (yRange == 0) {
         return sampleValue;
      } else {
         // With yRange 5: 0 maps to -5 V, 32767 maps to 0 V, 32768 maps to 0 V, and 65535 maps to
         // +5 V.
         if (sampleValue < middleSamplesRange + 1) { //negative values
            return (1.0 * sampleValue / middleSamplesRange) * yRange - yRange;
         } else { //positive values
            return ((1.0 * sampleValue - middleSamplesRange - 1) / middleSamplesRange) * yRange;
         }
      }
   }
}
