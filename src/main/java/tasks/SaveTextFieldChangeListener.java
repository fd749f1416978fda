/*
 * Writes the text field's contents, through one reflected setter, into the form settings of every
 * selected tree entry. A selected device passes the text on to each of its children and then takes
 * it itself. The placeholder texts "-" and "(different)" are never written. If a call fails, the
 * error is printed and the remaining entries are still updated.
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

public class SaveTextFieldChangeListener implements ChangeListener<String> {
        
    Method methodToCall;
    TextField textField;
    TreeView<MyTreeItem> moduleListView;
    
    public SaveTextFieldChangeListener(Method methodToCall, TextField textField, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.textField = textField;
        this.moduleListView = moduleListView;
    }
    
    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
    
        // Tests the field's current text rather than newValue, so typing exactly "-" or
        // "(different)" leaves every entry's settings unchanged.
        if (newValue != null && !textField.getText().equals("-") && !textField.getText().equals("(different)")) {
               
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (selectedItem.getValue().isDevice()) {
                    for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                        prepareAndInvoke(treeItem);
                    }
                }
                
                // Devices receive the text as well, after their children.
                prepareAndInvoke(selectedItem);
            }
        }
    }
    
    private void prepareAndInvoke(TreeItem<MyTreeItem> selectedItem) {
        Object object = selectedItem.getValue().getFormSettings();

        Object[] params = new Object[1];
        // Passed as a String, so the setter must take a String parameter.
        params[0] = textField.getText();

        try {
            methodToCall.invoke(object, params);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            System.err.println("Invoking method error in SetNumberChangeListener: " + ex.getMessage());
        }
    }
}
