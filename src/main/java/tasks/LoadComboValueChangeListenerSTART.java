/*
 * Loads a ComboBoxItem into a combo box the same way LoadComboValueChangeListener does, with one
 * difference. When all compared choices agree, the given listener is detached around the select
 * call, so it is not notified of the loaded value. When a choice differs, the selection is cleared
 * with that listener still attached.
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

public class LoadComboValueChangeListenerSTART implements ChangeListener<TreeItem<MyTreeItem>>{
    Method methodToCall;
    ComboBox comboBox;
    TreeView<MyTreeItem> moduleListView;
    /**
     * Listener on the combo box's selected item; it is removed and re-added around the select call
     * that loads a value.
     */
    ChangeListener<ComboBoxItem> listener;

    public LoadComboValueChangeListenerSTART(Method methodToCall, ComboBox comboBox, TreeView<MyTreeItem> moduleListView, ChangeListener listener) {
        this.methodToCall = methodToCall;
        this.comboBox = comboBox;
        this.moduleListView = moduleListView;
        this.listener = listener;
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<MyTreeItem>> observable, TreeItem<MyTreeItem> oldValue, TreeItem<MyTreeItem> newValue) {
        if(newValue != null){
            Object object = newValue.getValue().getFormSettings();
            boolean enable = true;
            try {
                Object[] params = {};
                // Read from the newly selected tree item; the loops below compare every other
                // relevant item against it.
                ComboBoxItem firstChoice = (ComboBoxItem)methodToCall.invoke(object, params);

                if(!newValue.getValue().isDevice())
                    for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                        if(selectedItem != null){
                            params = new Object[]{};
                            Object object2 = selectedItem.getValue().getFormSettings();
                            ComboBoxItem nextChoice = (ComboBoxItem)methodToCall.invoke(object2, params);
                            // One differing choice is enough: the box is cleared, and the break
                            // skips the remaining selected items.
                            if(!nextChoice.equals(firstChoice) && enable){
                                comboBox.getSelectionModel().clearSelection();
                                enable = false;
                                break;
                            }
                        }
                    }
                else
                    for(TreeItem<MyTreeItem> treeItem : newValue.getChildren()){
                        params = new Object[]{};
                        Object object2 = treeItem.getValue().getFormSettings();
                        ComboBoxItem nextChoice = (ComboBoxItem)methodToCall.invoke(object2, params);
                        // In the device branch every child is still read, while enable limits the
                        // clearing to the first mismatch.
                        if(!nextChoice.equals(firstChoice) && enable){
                            comboBox.getSelectionModel().clearSelection();
                            enable = false;
                        }
                    }
                
                if(enable){
                    // Because of the detach and reattach, the listener does not see this select.
                    // The clearSelection calls above run with it attached, so it does see those.
                    comboBox.getSelectionModel().selectedItemProperty().removeListener(listener);
                    comboBox.getSelectionModel().select(firstChoice);
                    comboBox.getSelectionModel().selectedItemProperty().addListener(listener);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // Reflection errors are printed, and the combo box keeps whatever state it had
                // reached.
                System.err.println("Invoking method error in LoadTextFieldChangeListener: " + ex.getMessage());
            }
        }
    }
}
