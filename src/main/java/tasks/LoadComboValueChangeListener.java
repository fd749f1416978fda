/*
 * Keeps a combo box in step with the tree selection. The reflected getter reads a ComboBoxItem
 * from the new item's form settings. That choice is selected only when it equals the choice of
 * every selected item (for a module) or of every child (for a device); otherwise the selection is
 * cleared so the box shows no value. No listener is detached, so selection listeners on the box
 * are notified on both paths.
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

public class LoadComboValueChangeListener implements ChangeListener<TreeItem<MyTreeItem>>{
    /**
     * Reflective no-argument getter returning a ComboBoxItem; it is invoked on each item's form
     * settings object.
     */
    Method methodToCall;
    ComboBox comboBox;
    TreeView<MyTreeItem> moduleListView;

    public LoadComboValueChangeListener(Method methodToCall, ComboBox comboBox, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.comboBox = comboBox;
        this.moduleListView = moduleListView;
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<MyTreeItem>> observable, TreeItem<MyTreeItem> oldValue, TreeItem<MyTreeItem> newValue) {
        if(newValue != null){
            Object object = newValue.getValue().getFormSettings();
            boolean enable = true;
            try {
                Object[] params = {};
                ComboBoxItem firstChoice = (ComboBoxItem)methodToCall.invoke(object, params);

                if(!newValue.getValue().isDevice())
                    for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                        if(selectedItem != null){
                            params = new Object[]{};
                            Object object2 = selectedItem.getValue().getFormSettings();
                            ComboBoxItem nextChoice = (ComboBoxItem)methodToCall.invoke(object2, params);
                            // equals is called on the other item's choice; for example, choices A,
                            // A, B clear the box at the third item, and the break ends the loop.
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
                        // In the device branch there is no break, but enable keeps the selection
                        // from being cleared more than once.
                        if(!nextChoice.equals(firstChoice) && enable){
                            comboBox.getSelectionModel().clearSelection();
                            enable = false;
                        }
                    }
                
                // enable is still true only when every compared choice equalled firstChoice, which
                // includes the case where nothing else was compared.
                if(enable)
                    comboBox.getSelectionModel().select(firstChoice);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                System.err.println("Invoking method error in LoadTextFieldChangeListener: " + ex.getMessage());
            }
        }
    }
}
