/*
 * Shows one table row per addToSeries call: the module's name, the first raw sample and that
 * sample converted to volts. FXML injects the table, and initialize binds its columns to Record
 * properties and creates listSeries, which the base class's setGraphSource then fills before
 * starting its update thread. The voltage conversion uses yRange, which setGraphSource raises to
 * the largest voltage range among the module items; while yRange is 0 the raw value is shown in
 * the volts column.
 */
package gui;

import communication.DeviceModule;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Panel showing the first sample of each module as a number in a table.
 */
public class FXMLNumberPanelController extends AFXMLGraphController<Double, Double> implements Initializable{
    
    @FXML
    private TableView table;
    
    @Override
    public void updateGraph() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Must exist before setGraphSource runs, since that method adds a series to it for each
        // source item.
        listSeries = new ArrayList<>();
        
        int i = 0;
        // Column i reads property "value" + i, so the first three columns show a Record's value0
        // (module), value1 (raw sample) and value2 (volts) through getValue0 to getValue2.
        for(Object column: table.getColumns()) {
            TableColumn col = (TableColumn)column;
            col.setCellValueFactory(new PropertyValueFactory("value" + i));
            i++;
        }
        table.setItems(FXCollections.observableArrayList());
    }
    
    @Override
    protected void setGraphSourceImpl() {
        
    }
    
    @Override
    protected void graphInit() {
        
    }

    @Override
    public void removeSeries() {
        table.getItems().clear();
    }

    @Override
    public void addToSeries(int [] data, int serie, DeviceModule module) {
        if (data.length > 0) {
            // Truncates toward zero to three decimals: a sample of 16383 with yRange 5 gives
            // −2.50007…, then −2500, then "-2.5 V". The serie index is not used.
            table.getItems().add(new Record(module.toString(), "" + data[0], (((int) (transformSample(data[0]) * 1000)) / 1000.0) + " V"));
        }
    }
    
    private double transformSample(double sampleValue) {
            if(yRange == 0)
                    return sampleValue;

            // Samples 0..32767 map to −yRange..0 and 32768..65535 to 0..+yRange; with yRange 5, a
            // sample of 0 gives −5, 32768 gives 0 and 65535 gives 5.
            if (sampleValue < this.middleSamplesRange+1) {
                    return (1.0 * sampleValue / this.middleSamplesRange * yRange - yRange);
            } else {
                    return (1.0 * (sampleValue - this.middleSamplesRange - 1) / this.middleSamplesRange * yRange);
            }
    }

    /**
     * Public getters named getValue0 to getValue2 are what the PropertyValueFactory bindings in
     * initialize read.
     */
    public class Record {
        private SimpleStringProperty value0;
        private SimpleStringProperty value1;
        private SimpleStringProperty value2;
        public Record(String value0, String value1, String value2) {
            this.value0 = new SimpleStringProperty( value0);
            this.value1 = new SimpleStringProperty( value1);
            this.value2 = new SimpleStringProperty( value2);
        }
 
        public String getValue0() {
            return value0.get();
        }
        public void setValue0(String val) {
            value0.set(val);
        }
        public String getValue1() {
            return value1.get();
        }
        public void setValue1(String val) {
            value1.set(val);
        }
        public String getValue2() {
            return value2.get();
        }
        public void setValue2(String val) {
            value2.set(val);
        }
    }
}
