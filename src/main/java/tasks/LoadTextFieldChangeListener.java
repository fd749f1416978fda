/*
 * Loads a string setting into a text field on each tree selection change. The new item's value is
 * compared with every selected item (for a module) or every child (for a device), and the field
 * shows "(different)" when any value differs. No listener is detached, so text listeners on the
 * field are notified of both the marker and loaded values.
 */
package tasks;

import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * This class loads values to TextField in the main window and updates them when selection
 * in the TreeView changes.
 */
public class LoadTextFieldChangeListener implements ChangeListener<TreeItem<MyTreeItem>>{
    /**
     * Reflective no-argument getter returning a String; it is invoked on each item's form settings
     * object.
     */
    Method methodToCall;
    TextField textField;
    TreeView<MyTreeItem> moduleListView;

    public LoadTextFieldChangeListener(Method methodToCall, TextField textField, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.textField = textField;
        this.moduleListView = moduleListView;
    }

    @Override
    public void changed(ObservableValue<? extends TreeItem<MyTreeItem>> observable, TreeItem<MyTreeItem> oldValue, TreeItem<MyTreeItem> newValue) {
        if(newValue != null){
            Object object = newValue.getValue().getFormSettings();
            boolean enable = true;
            try {
                Object[] params = {};
                String firstText = (String)methodToCall.invoke(object, params);

                if(!newValue.getValue().isDevice())
                    for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                        if(selectedItem != null){
                            params = new Object[]{};
                            Object object2 = selectedItem.getValue().getFormSettings();
                            String nextText = (String)methodToCall.invoke(object2, params);
                            // For example, "10" on the new item and "12" on another selected item
                            // gives "(different)", and the loop stops.
                            if(!nextText.equals(firstText) && enable){
                                textField.setText("(different)");
                                enable = false;
                                break;
                            }
                        }
                    }
                else
                    for(TreeItem<MyTreeItem> treeItem : newValue.getChildren()){
                        params = new Object[]{};
                        Object object2 = treeItem.getValue().getFormSettings();
                        String nextText = (String)methodToCall.invoke(object2, params);
                        // In the device branch there is no break, but enable makes the marker be
                        // set at most once.
                        if(!nextText.equals(firstText) && enable){
                            textField.setText("(different)");
                            enable = false;
                        }
                    }
                
                if(enable){
                    // Concatenating with "" turns a null firstText into the text "null" instead of
                    // passing null to setText.
                    textField.setText("" + firstText);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                System.err.println("Invoking method error in LoadTextFieldChangeListener: " + ex.getMessage());
            }
        }
    }

}
