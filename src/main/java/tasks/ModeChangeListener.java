/*
 * Swaps the item list of the given combo box whenever the mode selection changes. "Sample" and
 * "Sample+TOT" get peak detect and trigger; any other mode gets LLD rising edge and trigger. The
 * first entry is then selected, so every mode change resets the second box's choice.
 */
package tasks;

import gui.ComboBoxItem;
import gui.ComboBoxItems;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;

public class ModeChangeListener implements ChangeListener<ComboBoxItem>{
    ComboBox comboBox;
    ObservableList<ComboBoxItem> startModeList1;
    /**
     * Both lists are built once in the constructor, so each switch puts the same list instance
     * back into the box.
     */
    ObservableList<ComboBoxItem> startModeList2;
    
    public ModeChangeListener(ComboBox comboBox){
        this.comboBox = comboBox;
        startModeList1 = FXCollections.observableArrayList();
        startModeList1.add(ComboBoxItems.PEAK_DETECT);
        startModeList1.add(ComboBoxItems.TRIGGER);
        
        startModeList2 = FXCollections.observableArrayList();
        startModeList2.add(ComboBoxItems.LLD_RISING_EDGE);
        startModeList2.add(ComboBoxItems.TRIGGER);
    }

    @Override
    public void changed(ObservableValue<? extends ComboBoxItem> observable, ComboBoxItem oldValue, ComboBoxItem newValue) {
        // A cleared mode (null) leaves the combo box's list and selection unchanged.
        if(newValue != null){
            if(newValue.getString().equals("Sample") || newValue.getString().equals("Sample+TOT")){
                comboBox.setItems(startModeList1);
                comboBox.getSelectionModel().selectFirst();
            }
            else{
                comboBox.setItems(startModeList2);
                comboBox.getSelectionModel().selectFirst();
            }
        }
    }
    
}
