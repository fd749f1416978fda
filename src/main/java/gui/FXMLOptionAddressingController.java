/*
 * Edits the addressing settings held in MainWindow.lastConfig. initialize copies the stored values
 * into the text fields, the check box and a table of slot/address rows. Address cells are edited
 * through EditingCell, which checks the typed number when Enter is pressed and then commits it.
 * Focus-loss listeners resize the table to the active-slot count and warn when the broadcast
 * address matches a module address. OK and Apply both run processForm, which writes every field
 * and a map rebuilt from dataList back to lastConfig; dataList is the state the table, the
 * listeners and processForm share.
 */
package gui;

import core.MainWindow;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.Callback;

public class FXMLOptionAddressingController implements Initializable {

    @FXML
    private TextField activeSlotsTextField;
    @FXML
    private TextField broadcastAddressTextField;
    @FXML
    private TextField modulesLabelTextField;
    @FXML
    private CheckBox showWarning;
    @FXML
    private Button cancelButton;
    @FXML
    private Button applyButton;
    @FXML
    private Button okButton;
    //TableView to display and edit addresses table
    @FXML    private TableView<Record> tableView;
    @FXML    private TableColumn<Record, Integer> columnSlot;
    @FXML   private TableColumn<Record, Integer> columnAddress;

    //List with data. Every element contains two integers (slot and address).
    private final ObservableList<Record> dataList
            = FXCollections.observableArrayList();
    
    /**
     * Function which processes data from form, checks them and saves as new
     * configuration.
     *
     * @throws java.lang.NumberFormatException when any entry cannot be parsed.
     */
    private void processForm() throws NumberFormatException {
        //number of active slots
        int activeSlots = Integer.parseInt(activeSlotsTextField.getText());
        //broadcast address
        int broadcastAddr = Integer.parseInt(broadcastAddressTextField.getText());
        // Both fields are parsed and checked before the first setter runs, so bad input stores
        // nothing. Active slots are not range-checked here.
        if (broadcastAddr < 0 || broadcastAddr >= 256) {
            throw new NumberFormatException("Broadcast address is not in address range.");
        }
        //Save parsed data
        MainWindow.lastConfig.setActiveSlots(activeSlots);
        MainWindow.lastConfig.setBroadcastAddress(broadcastAddr);
        MainWindow.lastConfig.setModulesLabel(modulesLabelTextField.getText());
        MainWindow.lastConfig.setShowWarningMS(showWarning.isSelected());
        // Keyed by slot, so if two rows share a slot, the later row's address wins.
        HashMap<Integer, Integer> newMap = new HashMap<>();
        for (Record record : dataList) { //for any row in table
            newMap.put(record.getSlot(), record.getAddress());
        }
        MainWindow.lastConfig.setAddressTable(newMap);
    }

    /**
     * Displays error alert (modal window).
     *
     * @param message Message which will be displayed in alert.
     */
    private void showInputError(String message) {
        // showAndWait blocks the handler until the alert is dismissed.
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Input error");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Handler for OK button.
     */
    @FXML
    public void okButtonClicked() {
        try {
            processForm();
            // The dialog closes only after processForm returns normally. After an error it stays
            // open with the user's input intact.
            okButton.getScene().getWindow().hide();
        } catch (NumberFormatException e) {
            showInputError(e.getMessage());
        }
    }

    /**
     * Handler for Apply button.
     */
    @FXML
    public void applyButtonClicked() {
        // Stores the form as OK does, but leaves the dialog open.
        try {
            processForm();
        } catch (NumberFormatException e) {
            showInputError(e.getMessage());
        }
    }

    /**
     * Handler for Cancel button.
     */
    @FXML
    public void cancelButtonClicked() {
        // Only hides the window. Values stored by an earlier Apply stay in lastConfig, and
        // unapplied table edits are dropped with the dialog.
        cancelButton.getScene().getWindow().hide();
    }
    
    /**
     * Has no slotProperty or addressProperty methods, so PropertyValueFactory falls back to the
     * getSlot and getAddress getters to read cell values.
     */
    public class Record{
        private SimpleIntegerProperty slot;
        private SimpleIntegerProperty address;
        public Record(int slot,int address){
            this.slot=new SimpleIntegerProperty(slot);
            this.address=new SimpleIntegerProperty(address);
        }
        public int getSlot(){return slot.get();}
        public void setSlot(int slot){this.slot.set(slot);}
        public int getAddress(){return address.get();}
        public void setAddress(int address){this.address.set(address);}
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * Method fills in the form.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        activeSlotsTextField.setText("" + MainWindow.lastConfig.getActiveSlots());
        // Focus listeners run on both gain and loss. The listener classes act only when newValue
        // is false, which means focus has left the field.
        activeSlotsTextField.focusedProperty().addListener(new ActiveSlotsChangeListener());
        broadcastAddressTextField.setText("" + MainWindow.lastConfig.getBroadcastAddress());
        broadcastAddressTextField.focusedProperty().addListener(new BroadcastAddressChangeListener());
        modulesLabelTextField.setText("" + MainWindow.lastConfig.getModulesLabel());
        showWarning.setSelected(MainWindow.lastConfig.isShowWarningMS());
        
        tableView.setEditable(true);
        // Rows appear in the map's iteration order, not necessarily sorted by slot.
        for (Map.Entry<Integer, Integer> entry : MainWindow.lastConfig.getAddressTable().entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();
            dataList.add(new Record(key, value));
        }

        // Only the address column receives this factory, so slot cells use default, non-editing
        // cells.
        Callback<TableColumn<Record, Integer>, TableCell<Record, Integer>> cellFactory
                =
                new Callback<TableColumn<Record, Integer>, TableCell<Record, Integer>>() {
            @Override
            public TableCell call(TableColumn<Record, Integer> p) {
                return new EditingCell();
            }
        };
        columnSlot.setCellValueFactory(new PropertyValueFactory<Record, Integer>("slot"));

        columnAddress.setCellValueFactory(new PropertyValueFactory<Record, Integer>("address"));
        columnAddress.setCellFactory(cellFactory);
        // commitEdit in EditingCell leads here, and this is what writes the new address into the
        // Record in dataList. Without it a committed value would never reach processForm.
        columnAddress.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<Record, Integer>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<Record, Integer> t) {
                
                t.getTableView().getItems().get(
                        t.getTablePosition().getRow()).setAddress(t.getNewValue());
            }
        }
        );
        // Bound after dataList is filled. Later changes from the listeners show up in the table
        // because the list is observable.
        tableView.setItems(dataList);
    }
    
    //custom TextField for editing cells
    class EditingCell extends TableCell<Record, Integer> {

        /**
         * Created on the first edit and reused for every later edit of this cell, with the
         * current address put back in each time.
         */
        private TextField textField;

        public EditingCell() {
        }

        @Override
        public void startEdit() {
            // super.startEdit puts the cell into its editing state, which isEditing in updateItem
            // relies on.
            super.startEdit();
            if (textField == null) {
                createTextField();
            }
            // The reused field is refilled on every edit so it shows the current address, not text
            // left over from an earlier edit.
            textField.setText(getString());
            setGraphic(textField);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            textField.selectAll();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();
            // Restores the label from the item, so text typed but not committed is dropped.
            setText(String.valueOf(getItem()));
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        public void updateItem(Integer item, boolean empty) {
            // The superclass must update item and empty first, because getItem and isEditing are
            // read below.
            super.updateItem(item, empty);

            // Empty rows below the data must show neither text nor the editing field.
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                if (isEditing()) {
                    if (textField != null) {
                        // When the item changes during an edit, the open field is refreshed so it
                        // matches.
                        textField.setText(getString());
                    }
                    setGraphic(textField);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                } else {
                    setText(getString());
                    setContentDisplay(ContentDisplay.TEXT_ONLY);
                }
            }
        }

        private void createTextField() {
            textField = new TextField(getString());
            // The width is measured once, when the field is first created.
            textField.setMinWidth(this.getWidth() - this.getGraphicTextGap() * 2);
            textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    // Only Enter and Escape are handled here; other keys go to the field as normal
                    // typing.
                    if (t.getCode() == KeyCode.ENTER) {
                        try {
                            int newNum = Integer.parseInt(textField.getText());
                            //check data
                            if(newNum==MainWindow.lastConfig.getBroadcastAddress()){
                                throw new NumberFormatException("New address is same with the broadcast address.");
                            }
                            if (newNum < 0 || newNum >= 256) {
                                throw new NumberFormatException("New address is not in address range.");
                            }
                            // Fires the column's edit-commit handler, which stores the value in
                            // the row's Record.
                            commitEdit(newNum);
                        } catch (NumberFormatException e) {
                            // After an error the cell stays in edit mode with the rejected text,
                            // so the user can correct it.
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Address error");
                            alert.setHeaderText(null);
                            alert.setContentText(e.getMessage());
                            alert.showAndWait();    
                        }
                    } else if (t.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                    }
                }
            });
        }

        private String getString() {
            // A null item shows as an empty string rather than "null".
            return getItem() == null ? "" : getItem().toString();
        }
    }
    
    class ActiveSlotsChangeListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            if (!newValue) {
                try {
                    // Runs only when focus leaves the field. Text that does not parse reaches the
                    // catch below and leaves the table unchanged.
                    int activeSlots = Integer.parseInt(activeSlotsTextField.getText());
                    // Example: rows for slots 1 to 8 with 5 active slots removes the rows for
                    // slots 6, 7 and 8.
                    if (dataList.size() > activeSlots) {
                        Iterator<Record> iterator = dataList.iterator();
                        while (iterator.hasNext()) {
                            Record next = iterator.next();
                            if (next.getSlot() > activeSlots) {
                                // Rows are removed through the iterator, because removing from
                                // dataList while looping over it would throw
                                // ConcurrentModificationException.
                                iterator.remove();
                            }
                        }
                    } else if (dataList.size() < activeSlots) {
                        // Example: 3 rows with 5 active slots adds (4,4) and (5,5). New slots are
                        // numbered from size+1, and each new slot starts with an address equal to
                        // its slot number.
                        for (int i = (dataList.size() + 1); i <= activeSlots; i++) {
                            dataList.add(new Record(i, i));
                        }
                    }
                } catch (NumberFormatException e) {
                    showInputError(e.getMessage());
                }
            }
        }
    }

    
    class BroadcastAddressChangeListener implements ChangeListener<Boolean> {

        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            if (!newValue) {
                try {
                    // Only checks and warns. The value reaches lastConfig only through
                    // processForm.
                    int broadcastAddress = Integer.parseInt(broadcastAddressTextField.getText());
                    // The same 0 to 255 range that processForm enforces.
                    if (broadcastAddress < 0 || broadcastAddress >= 256) {
                        throw new NumberFormatException("Broadcast address is not in address range.");
                    }
                    // One warning is shown for each row whose address matches, and each one waits
                    // for the user in turn.
                    for (Record record : dataList) {
                        if (record.getAddress() == broadcastAddress) {
                            Alert alert = new Alert(Alert.AlertType.WARNING);
                            alert.setTitle("Address warning");
                            alert.setHeaderText(null);
                            alert.setContentText("Broadcast address that you filled is used as module address for slot "
                                    + (record.getSlot() + "."));
                            alert.showAndWait();
                        }
                    }
                } catch (NumberFormatException e) {
                    showInputError(e.getMessage());
                }
            }
        }
    }
}
