package gui;

import core.MainWindow;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;

/**
 * Controller for the data storage options dialog. Settings go into MainWindow.lastConfig only when
 * OK passes validation.
 */
public class FXMLOptionStoreDataController implements Initializable {

    

    @FXML
    private CheckBox saveData;
    
    @FXML
    private AnchorPane pane;
    @FXML
    private CheckBox limitEvents;
    @FXML
    private TextField eventsInFile;
    @FXML
    private Button chooseLocation;
    @FXML
    private TextField location;
    
    private final ToggleGroup group = new ToggleGroup();
    @FXML
    private RadioButton waveform;
    @FXML
    private RadioButton integral;
    @FXML
    private RadioButton both;
    
    @FXML
    private Button cancelButton;
    @FXML
    private Button okButton;
    
    //location of saved data
    private File dirLocation;

    /**
     * Function which processes data from form, checks them and saves as new
     * configuration.
     *
     * @throws java.lang.NumberFormatException when any entry cannot be parsed.
     */
    private void processForm() throws NumberFormatException {
        //number of events
        int events = Integer.parseInt(eventsInFile.getText());
        // The event count is parsed and checked even when the limit is unchecked, so the field
        // must always hold an integer of at least 1. Nothing is stored before this check.
        if(events<1)
            throw new NumberFormatException("Maximum number of events in file must be grater than 0.");
        //save to file
        MainWindow.lastConfig.setSaveData(saveData.isSelected());
        //max events in file    
        MainWindow.lastConfig.setLimitEvents(limitEvents.isSelected());
        if (limitEvents.isSelected()) {
            MainWindow.lastConfig.setEventsInFile(events);
        } else {
            //store all events to one file
            MainWindow.lastConfig.setEventsInFile(Integer.MAX_VALUE);
        }
        //location of saved data
        MainWindow.lastConfig.setLocation(dirLocation);
        
        // The stored file content is the index of the selected toggle, in the order the buttons
        // joined the group: waveform 0, integral 1, both 2. With nothing selected, setFileContent
        // is not called and the old value stays.
        int i = 0;
        for (Toggle toggle : group.getToggles()) {
            if (toggle.equals(group.getSelectedToggle())) {
                MainWindow.lastConfig.setFileContent(i);
            }
            i++;
        }      
    }

    /**
     * Displays error alert (modal window).
     *
     * @param message Message which will be displayed in alert.
     */
    private void showInputError(String message) {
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
            okButton.getScene().getWindow().hide();
        } catch (NumberFormatException e) {
            showInputError(e.getMessage());
        }
    }

    /**
     * Handler for Cancel button.
     */
    @FXML
    public void cancelButtonClicked() {
        cancelButton.getScene().getWindow().hide();
    }
    
    /**
     * Handler for Choose location button.
     */
    @FXML
    public void chooseLocationButtonClicked() {
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Choose location for data");
        // The start directory is relative to the process working directory.
        dirChooser.setInitialDirectory(new File("../"));
        File file = dirChooser.showDialog(chooseLocation.getScene().getWindow());
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        
        // Kept only in this controller. lastConfig receives it when OK is pressed.
        dirLocation = file;
        location.setText(file.getPath());
    }

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * Method fills in the form.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        saveData.setSelected(MainWindow.lastConfig.isSaveData());
        pane.setDisable(!MainWindow.lastConfig.isSaveData());
        //connect listener
        saveData.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    pane.setDisable(false);
                } else {
                    pane.setDisable(true);
                }
            }
        });
        limitEvents.setSelected(MainWindow.lastConfig.isLimitEvents());
        //connect listener
        limitEvents.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    eventsInFile.setDisable(false);
                } else {
                    eventsInFile.setDisable(true);
                }
            }
        });
        eventsInFile.setText(MainWindow.lastConfig.getEventsInFile() + "");
        eventsInFile.setDisable(!MainWindow.lastConfig.isLimitEvents());
        
        dirLocation=MainWindow.lastConfig.getLocation();
        // The stored location must be non-null, or the form cannot open.
        location.setText(dirLocation.getPath());
        
        // This order sets the toggle indices used by processForm and by the selection below.
        waveform.setToggleGroup(group);
        integral.setToggleGroup(group);
        both.setToggleGroup(group);
        
        // The stored file content must be 0, 1 or 2.
        group.selectToggle(group.getToggles().get(MainWindow.lastConfig.getFileContent()));
    }
}
