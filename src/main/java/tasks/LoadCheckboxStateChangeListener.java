/*
 * On each tree selection change, reads a boolean setting from the new item's form settings through
 * the reflected getter and shows it in the checkbox. For a module, the value is compared with
 * every selected item; for a device, with each of its children. On any mismatch the checkbox is
 * unticked with the save listener detached, so showing the mixed state writes nothing back.
 */
package tasks;

import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * This class loads values to CheckBox in the main window and updates them when selection
 * in the TreeView changes.
 */
public class LoadCheckboxStateChangeListener implements ChangeListener<TreeItem<MyTreeItem>>{
    /**
     * Reflective no-argument getter returning a boolean; it is invoked on each item's form
     * settings object.
     */
    Method methodToCall;
    CheckBox checkbox;
    TreeView<MyTreeItem> moduleListView;
    /**
     * Listener that writes checkbox changes back to the selected items; it is detached only while
     * a mismatch is shown.
     */
    ChangeListener saveListener;

    public LoadCheckboxStateChangeListener(Method methodToCall, CheckBox checkbox, TreeView<MyTreeItem> moduleListView, ChangeListener saveListener) {
        this.methodToCall = methodToCall;
        this.checkbox = checkbox;
        this.moduleListView = moduleListView;
        this.saveListener = saveListener;
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<MyTreeItem>> observable, TreeItem<MyTreeItem> oldValue, TreeItem<MyTreeItem> newValue) {
        if(newValue != null){
            Object object = newValue.getValue().getFormSettings();
            boolean enable = true;
            try {
                Object[] params = {};
                // firstState is the reference value; for example, true here and false on one other
                // selected item leaves the checkbox unticked.
                boolean firstState = (boolean)methodToCall.invoke(object, params);

                // For a module the comparison spans the whole multi-selection, and null entries in
                // the selection list are skipped.
                if(!newValue.getValue().isDevice())
                    for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                        if(selectedItem != null){
                            params = new Object[]{};
                            Object object2 = selectedItem.getValue().getFormSettings();
                            boolean nextState = (boolean)methodToCall.invoke(object2, params);
                            if(nextState != firstState && enable){
                                checkbox.selectedProperty().removeListener(saveListener);
                                checkbox.setSelected(false);
                                checkbox.selectedProperty().addListener(saveListener);
                                enable = false;
                                // One mismatch is enough to show the mixed state, so the remaining
                                // selected items are not read.
                                break;
                            }
                        }
                    }
                else
                    for(TreeItem<MyTreeItem> treeItem : newValue.getChildren()){
                        // In the device branch there is no break: every child is still read, but
                        // enable stops the checkbox from being reset more than once.
                        params = new Object[]{};
                        Object object2 = treeItem.getValue().getFormSettings();
                        boolean nextState = (boolean)methodToCall.invoke(object2, params);
                        if(nextState != firstState && enable){
                            checkbox.selectedProperty().removeListener(saveListener);
                            checkbox.setSelected(false);
                            checkbox.selectedProperty().addListener(saveListener);
                            enable = false;
                        }
                    }
                
                // saveListener stays attached here, so if the state actually changes, firstState is
                // saved to the selected items.
                if(enable){
                    checkbox.setSelected(firstState);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // Reflection failures are only logged, and the checkbox keeps whatever state it
                // had reached.
                System.err.println("Invoking method error in LoadTextFieldChangeListener: " + ex.getMessage());
            }
        }
    }
    
}
