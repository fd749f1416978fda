/*
 * Writes a new combo box selection into the form settings of every entry selected in the module
 * tree, by reflectively calling one setter on each. A selected device passes the value on to each
 * of its children and then takes it itself. If a call fails, the error is printed and the
 * remaining entries are still updated.
 */
package tasks;

import gui.ComboBoxItem;
import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class SaveComboValueChangeListener implements ChangeListener<ComboBoxItem> {
        
    /**
     * Setter invoked on each entry's form settings with exactly one argument; its parameter type
     * must accept the combo box's selected item, otherwise the call raises
     * IllegalArgumentException.
     */
    Method methodToCall;
    ComboBox comboBox;
    TreeView<MyTreeItem> moduleListView;
    
    public SaveComboValueChangeListener(Method methodToCall, ComboBox comboBox, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.comboBox = comboBox;
        this.moduleListView = moduleListView;
    }
    
    @Override
    public void changed(ObservableValue<? extends ComboBoxItem> observable, ComboBoxItem oldValue, ComboBoxItem newValue) {
    
        // A null new value, as when the selection is cleared, writes nothing.
        if (newValue != null) {
            
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (selectedItem.getValue().isDevice()) {
                    for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                        prepareAndInvoke(treeItem);
                    }
                }
                
                // Runs for devices too, so a device's own settings are written after those of its
                // children.
                prepareAndInvoke(selectedItem);
            }
        }
    }
    
    private void prepareAndInvoke(TreeItem<MyTreeItem> selectedItem) {
        Object object = selectedItem.getValue().getFormSettings();

        Object[] params = new Object[1];
        // The value comes from the combo box's current selection, not from the listener's newValue
        // argument.
        params[0] = comboBox.getSelectionModel().getSelectedItem();

        try {
            methodToCall.invoke(object, params);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            System.err.println("Invoking method error in SaveComboValueChangeListener: " + ex.getMessage());
        }
    }
}
