/*
 * Watches the spinner's text and writes its integer value, through one reflected setter, into the
 * form settings of every selected tree entry. A selected device passes the value on to each of its
 * children and then takes it itself. The editor text is parsed at call time, and text that is not
 * a number becomes 0 rather than being skipped. If a call fails, the error is printed and the
 * other entries are still processed.
 */
package tasks;

import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Spinner;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

public class SaveSpinnerValueChangeListener implements ChangeListener<String> {

    Method methodToCall;
    Spinner spinner;
    TreeView<MyTreeItem> moduleListView;

    public SaveSpinnerValueChangeListener(Method methodToCall, Spinner spinner, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.spinner = spinner;
        this.moduleListView = moduleListView;
    }

    @Override
    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

        // Null text writes nothing; empty or non-numeric text still writes, as 0.
        if (newValue != null) {

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (selectedItem.getValue().isDevice()) {
                    for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                        prepareAndInvoke(treeItem);
                    }
                }

                // Applied to every selected entry, a device included, after its children.
                prepareAndInvoke(selectedItem);
            }
        }
    }

    private void prepareAndInvoke(TreeItem<MyTreeItem> treeItem) {
        Object object = treeItem.getValue().getFormSettings();

        Object[] params = new Object[1];
        // Reads the editor text directly, so the written value matches what is shown even when the
        // spinner's committed value differs.
        params[0] = fromString(spinner.getEditor().getText());

        try {
            methodToCall.invoke(object, params);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            System.err.println("Invoking method error in SaveCheckboxStateChangeListener: " + ex.getMessage());
        }
    }

    /**
     * Parses with Integer.parseInt: "12" gives 12, "-3" gives -3, and "", "abc", "1.5", null or an
     * out-of-range "3000000000" all raise NumberFormatException and give 0.
     */
    public Integer fromString(String value) {
        int returnValue = 0;
        
        try {
            returnValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            //just return default 0 value
            returnValue = 0;
        }
        
        return returnValue;
    }
}
