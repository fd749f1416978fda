/*
 * Loads an integer setting into a spinner whenever the tree selection changes. The reflected
 * getter is read from the new item's form settings and compared with every selected item (for a
 * module) or every child (for a device). If any value differs, the value factory is set to -1
 * while the save listener is detached from the editor text, so that marker is not written back.
 * Otherwise firstValue is shown.
 */
package tasks;

import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class LoadSpinnerValueChangeListener implements ChangeListener<TreeItem<MyTreeItem>>{
    Method methodToCall;
    Spinner spinner;
    TreeView<MyTreeItem> moduleListView;
    /**
     * Listener on the spinner editor's text; it is removed only while -1 is being set.
     */
    ChangeListener saveListener;

    public LoadSpinnerValueChangeListener(Method methodToCall, Spinner spinner, TreeView<MyTreeItem> moduleListView, ChangeListener saveListener) {
        this.methodToCall = methodToCall;
        this.spinner = spinner;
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
                // The cast unboxes the getter's Integer result into the reference value.
                int firstValue = (int)methodToCall.invoke(object, params);

                if(!newValue.getValue().isDevice())
                    for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                        if(selectedItem != null){
                            params = new Object[]{};
                            Object object2 = selectedItem.getValue().getFormSettings();
                            int nextValue = (int)methodToCall.invoke(object2, params);
                            // For example, values 5 and 7 on two selected modules differ, so -1 is
                            // shown and the break ends the loop.
                            if(nextValue != firstValue && enable){
                                spinner.getEditor().textProperty().removeListener(saveListener);
                                ((SpinnerValueFactory.IntegerSpinnerValueFactory)spinner.getValueFactory()).setValue(-1);
                                // Reattaching right away means the user's later edits are saved
                                // again.
                                spinner.getEditor().textProperty().addListener(saveListener);
                                enable = false;
                                break;
                            }
                        }
                    }
                else
                    for(TreeItem<MyTreeItem> treeItem : newValue.getChildren()){
                        params = new Object[]{};
                        Object object2 = treeItem.getValue().getFormSettings();
                        int nextValue = (int)methodToCall.invoke(object2, params);
                        // In the device branch there is no break: every child is read, but enable
                        // limits the -1 reset to the first difference.
                        if(nextValue != firstValue && enable){
                            spinner.getEditor().textProperty().removeListener(saveListener);
                            ((SpinnerValueFactory.IntegerSpinnerValueFactory)spinner.getValueFactory()).setValue(-1);
                            spinner.getEditor().textProperty().addListener(saveListener);
                            enable = false;
                        }
                    }
                
                // saveListener is attached here, so a changed editor text saves firstValue to the
                // selected items.
                if(enable){
                    ((SpinnerValueFactory.IntegerSpinnerValueFactory)spinner.getValueFactory()).setValue(firstValue);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                // Reflection failures are only logged; the spinner keeps whatever value it had
                // reached.
                System.err.println("Invoking method error in LoadTextFieldChangeListener: " + ex.getMessage());
            }
        }
    }
}
