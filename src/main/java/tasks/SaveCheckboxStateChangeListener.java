package tasks;

import gui.MyTreeItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * Listens to change of selected checkbox and calls the method saving that change
 * in the form settings. It saves the change in every selected item in the tree view.
 */
public class SaveCheckboxStateChangeListener implements ChangeListener<Boolean>{
    /**
     * A setter on the form settings that takes the new boolean as its only argument.
     */
    Method methodToCall;
    TreeView<MyTreeItem> moduleListView;

    public SaveCheckboxStateChangeListener(Method methodToCall, TreeView<MyTreeItem> moduleListView) {
        this.methodToCall = methodToCall;
        this.moduleListView = moduleListView;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        // The value is written into the form settings of every selected tree item.
        if(newValue != null){
            for(TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()){
                /* If selected item is device update also its children */
                if(selectedItem.getValue().isDevice())
                    for(TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()){
                        prepareAndInvoke(treeItem, newValue);
                    }
                prepareAndInvoke(selectedItem, newValue);
            }
        }
    }
    
    /**
     * The boolean is boxed again for invoke. A setter with another parameter type gives an
     * IllegalArgumentException, which is logged.
     */
    private void prepareAndInvoke(TreeItem<MyTreeItem> treeItem, boolean newValue){
        /* Get Form where values must be updated */
        Object object = treeItem.getValue().getFormSettings();
        
        /* Prepare parameters for method's call */
        Object[] params = new Object[]{newValue};
        
        try {
            // An exception from the setter arrives wrapped in InvocationTargetException. It is
            // logged, and the remaining items are still updated.
            methodToCall.invoke(object, params);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            System.err.println("Invoking method error in SaveCheckboxStateChangeListener: " + ex.getMessage());
        }
    }
}
