/*
 * Drives the main window of a device acquisition tool. It shows a tree whose hidden root holds the
 * connected devices, each with its modules as children, beside a control panel whose form edits
 * the settings of whatever is selected in the tree. Connect and reset run a background task per
 * device and, when it succeeds, rebuild that device's branch from the sorted modules the task
 * returns. Reflective listeners copy form values into and out of each selected item's FormSettings
 * whenever the selection or a control changes. The configuration, start, stop and trigger handlers
 * address a whole device once for each selected device node, and send per-module commands for
 * modules of other devices, bracketed by enabling and disabling that device's out queue.
 */
package gui;

import com.ftdi.FTD2XXException;

import communication.ConfigModel;
import communication.Configurable;
import communication.Device;
import communication.DeviceModule;
import communication.MyTimerTask;

import core.Functions;
import core.MainWindow;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import org.json.JSONException;

import tasks.CheckNumberChangeListener;
import tasks.ConnectTask;
import tasks.LoadCheckboxStateChangeListener;
import tasks.LoadComboValueChangeListener;
import tasks.LoadComboValueChangeListenerSTART;
import tasks.LoadSpinnerValueChangeListener;
import tasks.LoadTextFieldChangeListener;
import tasks.ModeChangeListener;
import tasks.ResetTask;
import tasks.SaveCheckboxStateChangeListener;
import tasks.SaveComboValueChangeListener;
import tasks.SaveSpinnerValueChangeListener;
import tasks.SaveTextFieldChangeListener;

/**
 * 
 * Controller for the main window.
 */
public class FXMLDocumentController implements Initializable {

    /**
     * Owner window for the option dialogs and the file choosers; it is null until setSceneObject
     * is called.
     */
    private Stage stage;

    /**
     * Backed directly by devicesToOpen (bound in initialize), so changes to that list show up here
     * without another setItems call.
     */
    @FXML
    private ComboBox<Device> deviceComboBox;
    @FXML
    private Button connectButton;
    @FXML
    private Button resetButton;
    /**
     * Three levels: a hidden placeholder root, one child per device, and the device's modules
     * below it. Module handlers rely on this and reach a module's device through
     * getParent().getValue().getDevice().
     */
    @FXML
    private TreeView<MyTreeItem> moduleListView;
    @FXML
    private MenuItem openSignalGraphMenuItem;
    @FXML
    private MenuItem openSpectrumGraphMenuItem;
    @FXML
    private MenuItem openBothGraphMenuItem;
    @FXML
    private MenuItem openNumberPanelMenuItem;
    // Pictures for used in GUI - module state label
    public Image greenState = new Image(getClass().getResourceAsStream("img/green-state.png"));
    /**
     * Module icons: green for started and responding, red for started with a stale response,
     * yellow for configured or stopped, and the empty yellow one for modules just listed after
     * connect or reset.
     */
    public Image redState = new Image(getClass().getResourceAsStream("img/red-state.png"));
    public Image yellowState = new Image(getClass().getResourceAsStream("img/yellow-state.png"));
    public Image yellowStateEmpty = new Image(getClass().getResourceAsStream("img/yellow-state-empty.png"));
    
    /**
     * Shown on downPanelSettingsButton, scaled to 15 by 15 pixels in initialize.
     */
    Image settingsIcon = new Image(getClass().getResourceAsStream("img/settings-icon.png"));

    /**
     * Set by refreshModuleStatePanel to the selected item's text and emptied by
     * clearModuleStatePanel.
     */
    @FXML
    public Label moduleName;
    /**
     * Written only by updateModuleSpeed, and only while exactly one tree item is selected;
     * clearModuleStatePanel leaves it untouched.
     */
    @FXML
    public Label moduleSpeed;
    /**
     * Holds the multi-line description of the selected module or device built in
     * refreshModuleStatePanel.
     */
    @FXML
    public Label modStateItem1;
    /**
     * Disabled whenever the tree selection is empty or the last device has been removed, so the
     * form cannot be edited without a target.
     */
    @FXML
    private TabPane controlPanel;
    @FXML
    private AnchorPane configTab;
    @FXML
    private AnchorPane acqTab;
    @FXML
    private AnchorPane debugTab;
    /**
     * Its id "mode" is the configuration key that moduleListViewClicked reads back. The labels
     * "Sample" and "Sample+TOT" disable the end mode and the four waveform fields.
     */
    @FXML
    private ComboBox<ComboBoxItem> modeComboBox;
    /**
     * Its item list is replaced by startModeListener as the mode changes; it starts with peak
     * detect and trigger.
     */
    @FXML
    private ComboBox<ComboBoxItem> startModeComboBox;
    @FXML
    private ComboBox<ComboBoxItem> endModeComboBox;
    /**
     * Offers only positive and negative polarity, unlike the four trigger and gate combos, which
     * share a list that also contains Disable.
     */
    @FXML
    private ComboBox<ComboBoxItem> polarityComboBox;
    /**
     * 16-bit field. Its text is checked as it is typed and then parsed with the same width by
     * sendFormData.
     */
    @FXML
    private TextField lldTextField;
    @FXML
    private TextField uldTextField;
    /**
     * 8-bit field. The number change listener and sendFormData both use width 8 for it.
     */
    @FXML
    private TextField hystTextField;
    @FXML
    private ComboBox<ComboBoxItem> extrigcfgComboBox;
    @FXML
    private ComboBox<ComboBoxItem> gatecfgComboBox;
    @FXML
    private ComboBox<ComboBoxItem> strescfgComboBox;
    @FXML
    private ComboBox<ComboBoxItem> discardcfgComboBox;
    /**
     * The 8-bit clock mux field and the three 16-bit fields below are used only in the end-mode
     * branch of sendFormData. They start disabled, since the first mode selected is a sample mode.
     */
    @FXML
    private TextField clkmuxTextField;
    @FXML
    private TextField pretrigTextField;
    @FXML
    private TextField countTextField;
    @FXML
    private TextField posttrigTextField;
    /**
     * Disabled during acquisition by setPanelAfterStart and enabled again by setPanelAfterStop or
     * setPanelNotConfigurated.
     */
    @FXML
    private Button sendConfigButton;
    @FXML
    private Button loadConfigButton;
    @FXML
    private Button saveConfigButton;
    /**
     * Holds the auto start and auto stop controls and is disabled while acquisition runs, so timer
     * settings cannot change mid-run.
     */
    @FXML
    private AnchorPane acqPane;
    /**
     * When checked, starting a module schedules a delay timer instead of sending the inhibit clear
     * at once, and the three start spinners are enabled.
     */
    @FXML
    private CheckBox autoStartCheckBox;
    /**
     * When checked, starting a module also schedules a duration timer, which stopAcqButtonClicked
     * cancels if it is still pending.
     */
    @FXML
    private CheckBox autoStopCheckBox;
    /**
     * Each of these six spinners gets its own integer value factory in initialize: hours 0 to 999,
     * minutes and seconds 0 to 59.
     */
    @FXML
    private Spinner autoStartHourSpinner;
    @FXML
    private Spinner autoStartMinuteSpinner;
    @FXML
    private Spinner autoStartSecondSpinner;
    @FXML
    private Spinner autoStopHourSpinner;
    @FXML
    private Spinner autoStopMinuteSpinner;
    @FXML
    private Spinner autoStopSecondSpinner;
    @FXML
    private Button startAcqButton;
    @FXML
    private Button stopAcqButton;
    
    /**
     * Columns map by position to the Record properties value0 to value13 through the cell value
     * factories set in initOverviewTable.
     */
    @FXML
    private TableView overviewTableView;
    /**
     * Its check items toggle overview columns; each item is matched to a column by label text, not
     * by position.
     */
    @FXML
    private ContextMenu overviewContextMenu;

    /**
     * Enabled by setModuleStart and disabled by setModuleStop or when a device is stopped, so it
     * reflects the last module touched.
     */
    @FXML
    private Button sendTriggerButton;
    
    /**
     * Read-only, set in initialize; text is only added through message.
     */
    @FXML
    public TextArea messageArea;
    @FXML
    public Button downPanelSettingsButton;
    @FXML
    public Button clearMessageArea;

    /**
     * Graph and number panel windows still open. Each removes itself on a user close request, and
     * closeStages empties whatever remains.
     */
    private ArrayList <Stage> openedStages = new ArrayList<Stage>();
    public boolean deviceStarted = false;
    private final String DIFFERENT_TEXTFIELD = "-";

    /**
     * A ModeChangeListener built in initialize for startModeComboBox. It is added to modeComboBox
     * only after the first selection, and it is also handed to the mode loader listener.
     */
    public ChangeListener<ComboBoxItem> startModeListener;

    /**
     * The same ObservableList instance is given to deviceComboBox, so adding devices here is how
     * they become selectable.
     */
    public ObservableList<Device> devicesToOpen = FXCollections.observableArrayList();

    /**
     * Handler for Connect button. Connects/disconnects new device.
     */
    @FXML
    public void connectButtonClicked() {

        // Read once at click time and made final so the task listener reports on this device even
        // if the combo selection changes meanwhile.
        final Device lastChosenDevice = deviceComboBox.getSelectionModel().getSelectedItem();
        
        // Nothing happens with no selection; the combo listener in initialize also disables the
        // button in that case.
        if (lastChosenDevice != null) {
            //connect or disconnect to device based on its connection state
            final ConnectTask task = new ConnectTask(lastChosenDevice);
            // Task state changes are delivered on the JavaFX application thread, so this listener
            // may update the tree and the message area directly.
            task.stateProperty().addListener(new ChangeListener<Worker.State>() {

                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {

                    // On success the task's value is iterated as the device's modules, and a fresh
                    // device branch is built from them.
                    if (newValue == Worker.State.SUCCEEDED) {
                        message(lastChosenDevice.toString() + ": Device connected.");

                        TreeItem<MyTreeItem> item = new TreeItem<MyTreeItem>(new MyTreeItem(lastChosenDevice));

                        // The modules are copied into an ArrayList so Collections.sort can order
                        // them by DeviceModule's natural ordering before the tree nodes are
                        // created.
                        ArrayList<DeviceModule> tmpList = new ArrayList<>();

                        for (DeviceModule value : task.getValue()) {
                            tmpList.add(value);
                        }
                        Collections.sort(tmpList);
                        
                        for (DeviceModule value : tmpList) {
                            System.out.println("value: " + value.toString());
                            TreeItem<MyTreeItem> newItem = new TreeItem<MyTreeItem>(new MyTreeItem(value));
                            // A new ImageView is created per node, because a JavaFX node can have
                            // only one parent and so cannot be shared between tree items.
                            newItem.setGraphic(new ImageView(yellowStateEmpty));
                            item.getChildren().add(newItem);
                        }

                        // expand device element
                        item.setExpanded(true);

                        // Device branches sit directly under the hidden root, which is what
                        // removeFromModuleList and updateModuleCommState iterate over.
                        moduleListView.getRoot().getChildren().add(item);
                    }
                    // RUNNING is reported before SUCCEEDED, so the message area shows
                    // "Connecting..." first.
                    if (newValue == Worker.State.RUNNING) {
                        message(lastChosenDevice.toString() + ": Connecting...");
                    }
                }
            });
            // The thread is built in both branches, but it is started only when the device is not
            // yet connected.
            Thread th = new Thread(task);

            // The button text and the reset button change right away, not when the task finishes,
            // and on disconnect only once the connection is closed.
            if (lastChosenDevice.isConnectionOpened()) {
                //if device is connected

                try {
                    // If closing throws, the button text and the reset button are left as they
                    // were and only the exception message is shown.
                    lastChosenDevice.closeConnection();
                    th.interrupt();
                    connectButton.setText("Connect");
                    resetButton.setDisable(true);

                } catch (FTD2XXException ex) {
                    System.out.println("exception " + ex);
                    message(ex.getMessage());
                }

            } else {
                //if device is disconnected

                th.setDaemon(true);
                // Daemon, so a connect still in progress does not keep the JVM alive after the
                // window closes.
                th.start();

                connectButton.setText("Disconnect");
                resetButton.setDisable(false);

            }
        }
    }

    /**
     * Handler for Reset button. Resets device.
     */
    @FXML
    public void resetButtonClicked() {

        // As in connectButtonClicked, the device is captured once so the task listener reports on
        // the one that was reset.
        final Device lastChosenDevice = deviceComboBox.getSelectionModel().getSelectedItem();
        
        
        if (lastChosenDevice != null) {

                // The branch is removed before the reset starts. If the device turns out to be
                // closed, it stays removed and only the message below is shown; if the reset
                // succeeds, the listener adds a newly sorted branch.
                removeDevice(lastChosenDevice);
                final ResetTask task = new ResetTask(lastChosenDevice);
                // The success path builds the branch exactly as connect does, with every module
                // marked by the empty yellow icon.
                task.stateProperty().addListener(new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {

                        if (newValue == Worker.State.SUCCEEDED) {
                            message(lastChosenDevice.toString() + ": Reset.");

                            TreeItem<MyTreeItem> item = new TreeItem<MyTreeItem>(new MyTreeItem(lastChosenDevice));

                            ArrayList<DeviceModule> tmpList = new ArrayList<>();

                            for (DeviceModule value : task.getValue()) {
                                tmpList.add(value);
                            }
                            Collections.sort(tmpList);

                            for (DeviceModule value : tmpList) {
                                System.out.println("value: " + value.toString());
                                TreeItem<MyTreeItem> newItem = new TreeItem<MyTreeItem>(new MyTreeItem(value));
                                newItem.setGraphic(new ImageView(yellowStateEmpty));
                                item.getChildren().add(newItem);
                            }

                            // expand device element
                            item.setExpanded(true);

                            moduleListView.getRoot().getChildren().add(item);
                        }
                        if (newValue == Worker.State.RUNNING) {
                            message(lastChosenDevice.toString() + ": Reseting...");
                        }
                    }
                });
                
            // The task is started only for an open connection, so a reset never tries to open a
            // closed device.
            if (lastChosenDevice.isConnectionOpened()) {
                Thread th = new Thread(task);
                
                th.setDaemon(true);
                th.start();
            } else {
                message("Device is closed and cannot be reset.");
            }
        }
    }
    
    /**
     * Kept as a separate entry point, but the work is all in removeFromModuleList.
     */
    public void removeDevice(Device device) {
        removeFromModuleList(device);
    }

    /**
     * Removes the given device from the module list.
     */
    public void removeFromModuleList(Device device) {

        int index = -1;

        int i = 0;

        // Starts at -1 so that the check below can tell "not found" from index 0.
        for (TreeItem<MyTreeItem> treeItem : moduleListView.getRoot().getChildren()) {
            if (treeItem.getValue().getDevice().equals(device)) {
                index = i;
            }
            i++;
        }

        if (index >= 0) {
            // Removing selected items would leave nulls in the selection.
            moduleListView.getSelectionModel().clearSelection();
            moduleListView.getRoot().getChildren().remove(index);
        }

        //disable moduleControlPanel
        if (moduleListView.getRoot().getChildren().isEmpty()) {
            // With no device left, the panels are reset and every acquisition button is disabled,
            // because there is no item for them to act on.
            controlPanel.setDisable(true);
            clearModuleStatePanel();
            startAcqButton.setDisable(true);
            stopAcqButton.setDisable(true);
            sendTriggerButton.setDisable(true);
        }
    }

    /**
     * Handler for Clear button. Clears message area for messages.
     */
    @FXML
    public void clearButtonClicked() {
        // Replaces the whole text, so every earlier message is discarded rather than trimmed.
        messageArea.setText("");
    }

    /**
     * Sets instance of the current stage to this controller.
     */
    public void setSceneObject(Stage stage) {
        // The option dialogs call stage.getScene().getWindow() and the file choosers use stage as
        // owner, so this must be called before those handlers run.
        this.stage = stage;
    }

    /**
     * Handler of menu item "Addressing properties". Opens dialog window for setting addressing preferences with modules. 
     * @throws IOException when error loading content of the window.
     */
    @FXML
    public void openOptionAddressingButtonClicked() throws IOException {

        // A window-modal dialog owned by the main window: it blocks input to that window only, and
        // it is not added to openedStages.
        Stage st = new Stage();

        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLOptionAddressing.fxml"));
        Parent root = loader.load();

        final Scene scene = new Scene(root);

        st.setScene(scene);
        st.setTitle("Modules addressing properties");

        // initOwner and initModality must be called before the stage is shown; JavaFX rejects them
        // afterwards.
        st.initOwner(stage.getScene().getWindow());
        st.initModality(Modality.WINDOW_MODAL);

        st.setMinHeight(200);
        st.setMinWidth(200);

        st.show();
    }

    /**
     * Handler of menu item "Store data properties". Opens dialog window for setting preferences when data are stored to the file.
     */
    @FXML
    public void openOptionStoreDataButtonClicked() throws IOException {

        Stage st = new Stage();

        // Opened the same way as the addressing dialog: window-modal on the main window and not
        // tracked in openedStages.
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLOptionStoreData.fxml"));
        Parent root = loader.load();

        final Scene scene = new Scene(root);

        st.setScene(scene);
        st.setTitle("Store data properties");

        st.initOwner(stage.getScene().getWindow());
        st.initModality(Modality.WINDOW_MODAL);

        st.setMinHeight(200);
        st.setMinWidth(200);

        st.show();
    }

    /**
     * Handler of menu item "Graph". Opens dialog window to display graph of single events.
     * @throws IOException when error loading content of the window.
     */
    @FXML
    public void openGraphButtonClicked() throws IOException {

        // The graph controller gets a snapshot of the tree selection, because getSelectedItems is
        // a live list that changes as the user keeps clicking.
        Stage st = new Stage();

        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLSignalGraph.fxml"));
        Parent root = loader.load();
        final FXMLSignalGraphController controller = loader.getController();

        // A raw ArrayList, filled with the items selected now; later selection changes do not
        // reach the graph.
        List<TreeItem<MyTreeItem>> source = new ArrayList();

         source.addAll(moduleListView.getSelectionModel().getSelectedItems());
        

        controller.setGraphSource(source);

        final Scene scene = new Scene(root);

        // With exactly one item the title names it; with several it stays generic.
        if (moduleListView.getSelectionModel().getSelectedItems().size()==1) {
            st.setTitle("Signal Graph - " + moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().toString());
        } else {
                st.setTitle("Signal Graph");

        }

        st.setScene(scene);

        st.setMinHeight(200);
        st.setMinWidth(200);
        
        st.show();
        
        // A user close interrupts the controller's th thread and drops the window from
        // openedStages, so closeStages does not touch it again.
        st.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {

                controller.th.interrupt();
                
                openedStages.remove(st);
                
            }
        });
        
        // Added after show, so the list holds only windows that actually opened.
        openedStages.add(st);
    }
    
    /**
     * Handler of menu item "Specter". Opens dialog window to display graph of sample events.
     * @throws IOException when error loading content of the window.
     */
    @FXML
    public void openSpectrumGraphButtonClicked() throws IOException {

        // Same as openGraphButtonClicked, but for the spectrum view, and it also marks the first
        // selected item's form settings active.
        Stage st = new Stage();

        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLSpectrumGraph.fxml"));
        Parent root = loader.load();
        final FXMLSpectrumGraphController controller = loader.getController();

        final Scene scene = new Scene(root);

List<TreeItem<MyTreeItem>> source = new ArrayList();

         source.addAll(moduleListView.getSelectionModel().getSelectedItems());
         
        controller.setGraphSource(source);
// Indexes element 0, so at least one item must be selected; moduleListViewClicked disables this
// menu item when nothing is selected.
System.out.println(moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().getModule().hashCode() + " hash " + source.get(0).getValue().getModule().hashCode());

        // Only the first selected item is flagged active, even when several are passed to the
        // graph.
        moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().getFormSettings().setActive(true);
        
        if (moduleListView.getSelectionModel().getSelectedItems().size()==1) {
            st.setTitle("Spectrum Graph - " + moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().toString());
        } else {
                st.setTitle("Spectrum Graph");

        }

        st.setScene(scene);

        st.setMinHeight(200);
        st.setMinWidth(200);

        st.show();
        
        st.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {

                controller.th.interrupt();
                
                openedStages.remove(st);

            }
        });
        
        openedStages.add(st);
    }

    /**
     * Handler of menu item "Specter and graph". Opens dialog window to display graph of sample and single events.
     * @throws IOException when error loading content of the window.
     */
    @FXML
    public void openBothGraphsButtonClicked() throws IOException {

        Stage st = new Stage();

        // Two separate loaders give two independent controllers, each with its own copy of the
        // selection and its own worker thread.
        final FXMLLoader loader1 = new FXMLLoader(getClass().getResource("/gui/FXMLSignalGraph.fxml"));
        AnchorPane pane1 = loader1.load();
        final FXMLSignalGraphController controller1 = loader1.getController();

        List<TreeItem<MyTreeItem>> source1 = new ArrayList();

        source1.addAll(moduleListView.getSelectionModel().getSelectedItems());

        controller1.setGraphSource(source1);
        
        final FXMLLoader loader2 = new FXMLLoader(getClass().getResource("/gui/FXMLSpectrumGraph.fxml"));
        AnchorPane pane2 = loader2.load();
        final FXMLSpectrumGraphController controller2 = loader2.getController();

        List<TreeItem<MyTreeItem>> source2 = new ArrayList();

        source2.addAll(moduleListView.getSelectionModel().getSelectedItems());

        controller2.setGraphSource(source2);
        
        // set anchor constraints for each pane
        AnchorPane.setTopAnchor(pane1, 0.0);
        // pane1 is pinned to the top and pane2 to the bottom, both stretched across the width, so
        // together they stack vertically.
        AnchorPane.setLeftAnchor(pane1, 0.0);
        AnchorPane.setRightAnchor(pane1, 0.0);
        AnchorPane.setBottomAnchor(pane2, 0.0);
        AnchorPane.setLeftAnchor(pane2, 0.0);
        AnchorPane.setRightAnchor(pane2, 0.0);
        AnchorPane graphsPane = new AnchorPane();
        graphsPane.getChildren().add(pane1);
        graphsPane.getChildren().add(pane2);
        final Scene scene = new Scene(graphsPane);
        // Each pane gets half of the scene height: an 850 pixel scene gives each pane a preferred
        // height of 425.
        scene.heightProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                pane1.setPrefHeight((double)newValue/2);
                pane2.setPrefHeight((double)newValue/2);
            }
        });
        
        if (moduleListView.getSelectionModel().getSelectedItems().size()==1) {
            st.setTitle("Signal & Spectrum - " + moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().toString());
        } else {
                st.setTitle("Signal & Spectrum");

        }


        st.setScene(scene);

        // The minimum height matches the two stacked graph panes.
        st.setMinHeight(850);
        st.setMinWidth(800);

        st.show();
        
        // Both controllers' threads are interrupted, because each pane runs its own.
        st.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                controller1.th.interrupt();
                controller2.th.interrupt();
                
                openedStages.remove(st);

            }
        });
        
        openedStages.add(st);
    }

    /**
     * Handler of menu item "Number panel". Opens dialog window for displaying number panel of module
     * @throws IOException 
     */
    @FXML
    public void openNumberPanelButtonClicked() throws IOException {

        // The number panel is opened the same way as the signal graph, with a snapshot of the
        // selection and its own worker thread.
        Stage st = new Stage();

        final FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLNumberPanel.fxml"));
        Parent root = loader.load();
        final FXMLNumberPanelController controller = loader.getController();

        List<TreeItem<MyTreeItem>> source = new ArrayList();

        source.addAll(moduleListView.getSelectionModel().getSelectedItems());

        controller.setGraphSource(source);

        final Scene scene = new Scene(root);

        if (moduleListView.getSelectionModel().getSelectedItems().size()==1) {
            st.setTitle("Number Panel - " + moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().toString());
        } else {
                st.setTitle("Number Panel");

        }
        
        st.setScene(scene);

        st.setMinHeight(200);
        st.setMinWidth(200);

        st.show();
        
        st.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {

                // The panel's thread is interrupted before the window leaves openedStages.
                controller.th.interrupt();
                

                openedStages.remove(st);

            }
        });

        openedStages.add(st);
    }

    /**
     * Handler for button Set configuration. Configuration set to the modules is set by values in module control panel
     */
    @FXML
    public void sendConfigButtonClicked() {
        //start configuration sending

        ArrayList<Device> broadcastDevs = new ArrayList<>();

        //first find all devices and if some is broadcasted, skip other selected configurated modules from this device
        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
            // A selected device node is configured as a whole: its own address is the target, all
            // of its children are marked configured, and modules of it selected separately are
            // skipped below.
            if (selectedItem.getValue().isDevice()) {
                final Device dev = selectedItem.getValue().getDevice();
                
                broadcastDevs.add(dev);

                try {
                    // Every send for this device lies between enableOutQueue and the
                    // disableOutQueue in the finally block, so the queue is disabled even when
                    // parsing or sending fails.
                    dev.enableOutQueue();
                    
                    // The device is passed both as the channel and as the Configurable target, so
                    // the commands go to the device's own address.
                    sendFormData(dev, selectedItem.getValue().getDevice());
                    selectedItem.getValue().getFormSettings().setConfigurated(true);
                    for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                        treeItem.getValue().getFormSettings().setConfigurated(true);
                        // Children get the configured yellow icon without any per-module send;
                        // they rely on the device-level command.
                        treeItem.setGraphic(new ImageView(yellowState));
                    }
                    startAcqButton.setDisable(false);
                    message("Configuration was sent to device.");
                } catch (FTD2XXException | NumberFormatException e) {
                    message(e.getMessage());
                } finally {
                    try {
                        dev.disableOutQueue();
                    } catch (FTD2XXException ex) {
                        message(ex.getMessage());
                    }
                }
            }
        }

        try {
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                // First pass: enable the out queue once for each device owning a selected module,
                // skipping devices already handled as a whole. For example, selecting device A
                // with module A.3 and module B.1 enables only B's queue here.
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (!selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        selectedItem.getParent().getValue().getDevice().enableOutQueue();
                    }
                }
            }

            // Second pass: send the form to each remaining module and mark it configured. A
            // failure on one module stops the loop, so later modules keep their earlier state.
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device
                    sendFormData(selectedItem.getParent().getValue().getDevice(), selectedItem.getValue().getModule());
                    selectedItem.getValue().getFormSettings().setConfigurated(true);
                    startAcqButton.setDisable(false);
                    
                    selectedItem.setGraphic(new ImageView(yellowState));
                }
            }
                    // Printed once after all modules; a failure jumps to the catch and skips it.
                    message("Configuration was sent to device.");

        } catch (FTD2XXException | NumberFormatException e) {
            message(e.getMessage());
        } finally {

            // Each device queue is disabled once: after the first module of a device disables it,
            // isOutQueueEnabled is false for that device's other modules.
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        try {
                            selectedItem.getParent().getValue().getDevice().disableOutQueue();
                        } catch (FTD2XXException ex) {
                            message(ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    // Started modules without a response for more than 2 s are shown red, the others green.
    public void updateModuleCommState(String devSerialNum, HashMap<Byte, Long> responseTable) {

        // Device branches are matched by serial number, so the responseTable passed in belongs to
        // that device alone.
        for (TreeItem<MyTreeItem> treeItem : moduleListView.getRoot().getChildren()) {

            if (treeItem.getValue().getDevice().getSerialNumber().equals(devSerialNum)) {

                for (TreeItem<MyTreeItem> moduleItem : treeItem.getChildren()) {
                    // Modules not flagged as started keep their icon and active flag.
                    if (moduleItem.getValue().getFormSettings().isStart()) {

                        // The table maps module address to the last response time in milliseconds.
                        // Each started module needs an entry, because the Long is unboxed here.
                        long timeFromTable = responseTable.get(moduleItem.getValue().getModule().getAddress());

                        // For example, a last response at 10000 ms checked at 12500 ms is 2500 ms
                        // old, which is more than 2000, so the module turns red and is marked
                        // inactive.
                        if (System.currentTimeMillis() - timeFromTable > 2000) {
                            setModuleState(moduleItem, redState);
                            moduleItem.getValue().getModule().setActive(false);
                        } else {
                            setModuleState(moduleItem, greenState);
                            moduleItem.getValue().getModule().setActive(true);
                        }
                    }
                }

            }
        }

    }
    
    /**
     * Updates the speed label only when exactly one item is selected and it belongs to the device
     * with this serial number; otherwise the label keeps its old text.
     */
    public void updateModuleSpeed(String devSerialNum, HashMap<Byte, Integer> dataSpeedTable) {
        
        ObservableList<TreeItem<MyTreeItem>> selectionList = moduleListView.getSelectionModel().getSelectedItems();
        
        if (selectionList.size() == 1) {
            TreeItem<MyTreeItem> selected = selectionList.get(0);
            
            if (selected.getValue().isDevice()) {
                if (selected.getValue().getDevice().getSerialNumber().equals(devSerialNum)) {
                    
                    // A selected device node looks up its speed under the broadcast address from
                    // the last configuration, converted to a byte key like the module addresses.
                    Integer sp = dataSpeedTable.get(Functions.unsignedIntToByte(MainWindow.lastConfig.getBroadcastAddress()));
                    moduleSpeed.setText(processSpeedLabel(sp));
                }
            } else {
                if (selected.getParent().getValue().getDevice().getSerialNumber().equals(devSerialNum)) {
                    
                    // A module is looked up by its own address; a missing entry gives null, which
                    // processSpeedLabel shows as 0 B/s.
                    Integer sp = dataSpeedTable.get(selected.getValue().getModule().getAddress());
                    moduleSpeed.setText(processSpeedLabel(sp));
                }
            }
        }
    }
    
    /**
     * Formats a byte rate in decimal units, truncated to two decimals by integer division: 2345678
     * gives 234, shown as "2.34 MB/s"; 1500 gives 150, shown as "1.5 kB/s"; 1000 stays "1000 B/s",
     * as the limits are strict.
     */
    private String processSpeedLabel(Integer sp) {
        
        int speed = 0;
        
        // A null rate counts as 0, so the label reads "0 B/s".
        if (sp != null) {
            speed = sp;
        }
        
        String speedLabel;
        
        if (speed > 1000000) {
            speedLabel = ((speed / 10000))/100.0 + " MB/s";
        } else if (speed > 1000) {
            speedLabel = ((speed / 10))/100.0 + " kB/s";
        } else {
            speedLabel = speed + " B/s";
        }
        
        return speedLabel;
    }
    
    /**
     * Synchronized on the controller, the same monitor as message and updateDataSpeed; each call
     * gets a fresh ImageView, because a node can have only one parent.
     */
    public synchronized void setModuleState(TreeItem<MyTreeItem> item, Image img) {
        item.setGraphic(new ImageView(img));
        
    }

    /**
     * The green icon, the start flag and the trigger button are changed together, so a started
     * module can be triggered.
     */
    public void setModuleStart(TreeItem<MyTreeItem> item) {
        setModuleState(item, greenState);
        item.getValue().getFormSettings().setStart(true);
        sendTriggerButton.setDisable(false);

    }

    /**
     * Reverses setModuleStart: yellow icon, start flag cleared, trigger button disabled.
     */
    public void setModuleStop(TreeItem<MyTreeItem> item) {
        setModuleState(item, yellowState);
        item.getValue().getFormSettings().setStart(false);
        sendTriggerButton.setDisable(true);

    }

    @FXML
    public void startAcqButtonClicked() {

        ArrayList<Device> broadcastDevs = new ArrayList<>();

        //first find all device and if some is broadcasted, skip other selected configurated modules from this device
        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
            // For a device node the start flag is set on the device's own settings as well as on
            // each child through setModuleStart.
            if (selectedItem.getValue().isDevice()) {
                selectedItem.getValue().getFormSettings().setStart(true);

                final Device dev = selectedItem.getValue().getDevice();
                broadcastDevs.add(dev);
                try {
                    // The device-wide inhibit clear is sent to address 0.
                    dev.sendInhibitClear((byte) 0);
                } catch (FTD2XXException ex) {
                    message(ex.getMessage());
                }

                // Every child is shown as started and has its events table cleared, whether or not
                // that child was selected.
                for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                    setModuleStart(treeItem);
                    selectedItem.getValue().getDevice().getDataReader().clearEventstTable(treeItem.getValue().getModule().getAddress());
                }
            }
        }
        try {
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                // As in sendConfigButtonClicked, modules of devices started as a whole are
                // skipped, and each remaining device's queue is enabled once.
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (!selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        selectedItem.getParent().getValue().getDevice().enableOutQueue();
                    }
                }
            }

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device
                    
                    selectedItem.getParent().getValue().getDevice().getDataReader().clearEventstTable(selectedItem.getValue().getModule().getAddress());
                    
                    // With auto start, the device's delay timer is used instead of the inhibit
                    // clear, and the module is not marked started in the finally block below.
                    if (autoStartCheckBox.isSelected()) {
                        selectedItem.getParent().getValue().getDevice().newDelayTimer(selectedItem);
                    } else {
                        selectedItem.getParent().getValue().getDevice().sendInhibitClear(selectedItem.getValue().getModule().getAddress());
                    }

                    // The duration timer is added on top of either start path;
                    // stopAcqButtonClicked cancels it.
                    if (autoStopCheckBox.isSelected()) {
                        selectedItem.getParent().getValue().getDevice().newDurationTimer(selectedItem);
                    }
                }
            }
        } catch (FTD2XXException | NumberFormatException e) {
            message(e.getMessage());
        } finally {

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        try {
                            selectedItem.getParent().getValue().getDevice().disableOutQueue();

                            //change tree item icon
                            for (TreeItem<MyTreeItem> item : moduleListView.getSelectionModel().getSelectedItems()) {
                                // When a device's queue is disabled, every selected module of that
                                // device is marked started at once; the other modules of the
                                // device then find the queue already disabled and skip this.
                                if (item.getValue().isModule() && selectedItem.getParent().getChildren().contains(item)) {
                                    if (!autoStartCheckBox.isSelected()) {
                                        setModuleStart(item);
                                    }
                                }
                            }
                        } catch (FTD2XXException ex) {
                            message(ex.getMessage());
                        }
                    }
                }
            }
        }
        // Runs even after an exception, so the panel switches to the running layout whatever the
        // send result.
        setPanelAfterStart();

    }

    @FXML
    public void stopAcqButtonClicked() {

        ArrayList<Device> broadcastDevs = new ArrayList<>();

        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
            if (selectedItem.getValue().isDevice()) {
                // Mirrors the device branch of startAcqButtonClicked, with inhibit set at address
                // 0 and every child set to yellow, inactive and not started.
                selectedItem.getValue().getFormSettings().setStart(false);

                final Device dev = selectedItem.getValue().getDevice();
                broadcastDevs.add(dev);
                
                try {
                    dev.sendInhibitSet((byte) 0);

                } catch (FTD2XXException ex) {
                    message(ex.getMessage());
                }

                for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                    setModuleState(treeItem, yellowState);
                    treeItem.getValue().getModule().setActive(false);
                    treeItem.getValue().getFormSettings().setActive(false);
                    treeItem.getValue().getFormSettings().setStart(false);
                    // Disabled once per child; the result is the same as doing it once.
                    sendTriggerButton.setDisable(true);
                }
            }
        }
        try {
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (!selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        selectedItem.getParent().getValue().getDevice().enableOutQueue();
                    }
                }
            }

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    selectedItem.getParent().getValue().getDevice().sendInhibitSet(selectedItem.getValue().getModule().getAddress());

                    // Both timer maps are keyed by module address; null means no timer is
                    // scheduled for that module.
                    MyTimerTask delayTimerTask = selectedItem.getParent().getValue().getDevice().getDelayTimers().get(selectedItem.getValue().getModule().getAddress());

                    if (delayTimerTask != null) {
                        // Cancelled right after the inhibit set, so a pending auto start cannot
                        // start the module again.
                        delayTimerTask.cancelTimer();
                    }

                    MyTimerTask durTimerTask = selectedItem.getParent().getValue().getDevice().getDurationTimers().get(selectedItem.getValue().getModule().getAddress());

                    if (durTimerTask != null) {
                        durTimerTask.cancelTimer();
                    }
                }
            }
        } catch (FTD2XXException | NumberFormatException e) {
            message(e.getMessage());
        } finally {

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        try {
                            selectedItem.getParent().getValue().getDevice().disableOutQueue();

                            //change tree item icon
                            for (TreeItem<MyTreeItem> item : moduleListView.getSelectionModel().getSelectedItems()) {
                                if (item.getValue().isModule() && selectedItem.getParent().getChildren().contains(item)) {
                                    
                                    // The module's active flag is cleared here, and setModuleStop
                                    // resets its icon and start flag.
                                    item.getValue().getModule().setActive(false);
                                    setModuleStop(item);

                                }
                            }
                            
                        } catch (FTD2XXException ex) {
                            message(ex.getMessage());
                        }
                    }
                }
            }
        }
        // Like setPanelAfterStart in the start handler, this runs even when sending failed.
        setPanelAfterStop();

    }

    /**
     * While running, only Stop is usable; configuration and the auto start and stop pane are
     * locked.
     */
    public void setPanelAfterStart() {
        startAcqButton.setDisable(true);
        stopAcqButton.setDisable(false);
        sendConfigButton.setDisable(true);
        acqPane.setDisable(true);
    }

    /**
     * After a stop the module is treated as configured, so Start and Set configuration are both
     * enabled again.
     */
    public void setPanelAfterStop() {
        stopAcqButton.setDisable(true);
        startAcqButton.setDisable(false);
        sendConfigButton.setDisable(false);
        acqPane.setDisable(false);
    }

    /**
     * Neither Start nor Stop can be used until a configuration has been sent.
     */
    public void setPanelNotConfigurated() {
        startAcqButton.setDisable(true);
        stopAcqButton.setDisable(true);
        sendConfigButton.setDisable(false);
    }

    /**
     * Writes the form settings of each selected module as JSON through exportSettings; device
     * nodes are skipped.
     */
    @FXML
    public void exportConfigurationButtonClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save configuration");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Module Configuration Files", "*.mcfg"));
        fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));

        File file = fileChooser.showSaveDialog(stage);

        // Cancelling the dialog returns null, and nothing is written.
        if (file == null) {

            return;
        }

        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
            if (selectedItem.getValue().isModule()) {

                File fileout = file;

                // The count includes device nodes, so selecting a device and one module still
                // gives a suffixed name. For example, with address 5, "/x/run.mcfg" becomes
                // "/x/run_addr5.mcfg"; a path without ".mcfg" just gets the suffix appended.
                if (moduleListView.getSelectionModel().getSelectedItems().size() > 1) {
                    String path = file.getAbsolutePath();
                    int extIndex = path.lastIndexOf(".mcfg");
                    String basePath = extIndex >= 0 ? path.substring(0, extIndex) : path;
                    fileout = new File(basePath + "_addr" + selectedItem.getValue().getModule().getAddress() + ".mcfg");
                }

                try {
                    // FileWriter truncates an existing file, so an earlier export under the same
                    // name is overwritten. The writer is closed by try-with-resources even if
                    // exportSettings throws.
                    if (!fileout.exists()) {
                        fileout.createNewFile();
                    }

                    try (FileWriter writer = new FileWriter(fileout)) {
                        selectedItem.getValue().getFormSettings().exportSettings(writer);
                    }

                } catch (IOException | JSONException ex) {
                    // A failure shows a blocking alert for that module and is logged, then the
                    // loop goes on with the next selected module.
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Output error");
                    alert.setHeaderText(null);
                    alert.setContentText("Error writing to the file.");

                    alert.showAndWait();

                    Logger.getLogger(FXMLDocumentController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

    }

    @FXML
    public void importConfigurationButtonClicked() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Load configuration");
        fileChooser.setInitialDirectory(new File(System.getProperty("user.dir")));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Module Configuration Files", "*.mcfg"));
        fileChooser.setSelectedExtensionFilter(fileChooser.getExtensionFilters().get(0));

        // The one chosen file is applied to every selected item; there is no per-address matching
        // as on export.
        File file = fileChooser.showOpenDialog(stage);

        if (file == null) {

            return;
        }

        try {

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (selectedItem.getValue().isModule()) {

                    // Each import opens a new reader, because importSettings consumes the stream.
                    try (FileReader reader = new FileReader(file)) {
                        selectedItem.getValue().getFormSettings().importSettings(reader);
                    }

                } else if (selectedItem.getValue().isDevice()) {
                    // A device node loads the file into its own settings and then into every
                    // child's, each through its own reader.
                    try (FileReader deviceReader = new FileReader(file)) {
                        selectedItem.getValue().getFormSettings().importSettings(deviceReader);
                    }

                    for (TreeItem<MyTreeItem> treeItem : selectedItem.getChildren()) {
                        try (FileReader reader = new FileReader(file)) {
                            treeItem.getValue().getFormSettings().importSettings(reader);
                        }
                    }
                }
            }

            // The indices are copied into an array first, because the live index list empties when
            // the selection is cleared.
            Integer[] selected = moduleListView.getSelectionModel().getSelectedIndices().toArray(new Integer[0]);

            // Clearing and reselecting fires the selection listeners, so the Load listeners refill
            // the form from the newly imported settings.
            moduleListView.getSelectionModel().clearSelection();

            for (Integer integer : selected) {
                moduleListView.getSelectionModel().select(integer);
            }

        } catch (IOException | JSONException ex) {
            // A failure stops the loop at the first bad read. Items imported before it keep their
            // new settings, and the reselection step is skipped.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Input error");
            alert.setHeaderText(null);
            alert.setContentText("Error reading from the file.");

            alert.showAndWait();
        }
    }

    @FXML
    public void sendTriggerButtonClicked() {
        //start trigger sending

        ArrayList<Device> broadcastDevs = new ArrayList<>();

        //first find all devices and if some is broadcasted, skip other selected configurated modules from this device
        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
            if (selectedItem.getValue().isDevice()) {
                final Device dev = selectedItem.getValue().getDevice();

                broadcastDevs.add(dev);

                try {
                    
                    // A device node is triggered once at address 0; unlike in the module path,
                    // there is no out-queue bracket around it.
                    dev.sendTriggerCommand((byte) 0);
                    
                    } catch (FTD2XXException ex) {
                    message(ex.getMessage());
                }
            }
        }

        try {
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device

                    if (!selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        selectedItem.getParent().getValue().getDevice().enableOutQueue();
                    }
                }
            }

            // Each remaining module is triggered by its own address while its device's queue is
            // enabled.
            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not belonging to some broadcasted device
                    
                    selectedItem.getParent().getValue().getDevice().sendTriggerCommand(selectedItem.getValue().getModule().getAddress());
                    
                }
            }
        } catch (FTD2XXException | NumberFormatException e) {
            message(e.getMessage());
        } finally {

            for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                if (!selectedItem.getValue().isDevice() && !broadcastDevs.contains(selectedItem.getParent().getValue().getDevice())) {
                    //if selected item is module and is not broadcasted device 

                    if (selectedItem.getParent().getValue().getDevice().isOutQueueEnabled()) {
                        try {
                            selectedItem.getParent().getValue().getDevice().disableOutQueue();
                        } catch (FTD2XXException ex) {
                            message(ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    @FXML
    public void moduleListViewClicked() {
        // All three views start enabled, and each selected item can only turn them off. The result
        // is the intersection over the selection.
        boolean signal = true;
        boolean spectrum = true;
        boolean number = true;

        if (moduleListView.getSelectionModel().getSelectedItems().isEmpty()) {
            signal = false;
            spectrum = false;
            number = false;
        }

        for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {

            // Any device in the selection disables every view; the loop stops there.
            if (selectedItem.getValue().isDevice()) {
                //if selected device then disable graph menu items
                signal = false;
                spectrum = false;
                number = false;
                break;
            } else if (selectedItem.getValue().getModule().getConfiguration() != null) {
                // Reads the choice stored under "mode" by sendFormData. A waveform module cannot
                // use the number panel, and any other mode cannot use the signal graph. For
                // example, one waveform and one sample module leave only the spectrum enabled.
                if (selectedItem.getValue().getModule().getConfiguration().getChoiceCfg("mode").toString().equalsIgnoreCase("waveform")) {

                    number = false;

                } else {

                    signal = false;
                }

            } else {
                // A module that was never configured has no mode to decide from, so all views are
                // disabled.
                signal = false;
                spectrum = false;
                number = false;
            }

        }

        openSignalGraphMenuItem.setDisable(!signal);

        openSpectrumGraphMenuItem.setDisable(!spectrum);

        // The combined window needs both views, so it is disabled when either one is.
        openBothGraphMenuItem.setDisable(!signal || !spectrum);

        openNumberPanelMenuItem.setDisable(!number);
    }

    /**
     * Returns false if any required combo box has no selected item, which is when it shows its
     * "(different)" prompt. With exceptEndMode true, end mode is not checked, for the sample modes
     * that leave it disabled.
     */
    private boolean allComboBoxesNotNull(boolean exceptEndMode) {

        if (modeComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (startModeComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (exceptEndMode) {
            //do nothing, just for better readability

        } else {
            if (endModeComboBox.getSelectionModel().getSelectedItem() == null) {
                return false;
            }
        }

        if (polarityComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (extrigcfgComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (gatecfgComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (strescfgComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        if (discardcfgComboBox.getSelectionModel().getSelectedItem() == null) {
            return false;
        }

        return true;
    }

    /**
     * 
     * @param device the device to which data will be send
     * @param target the device or module to which settings will be send
     * @throws FTD2XXException
     * @throws NumberFormatException 
     */
    private void sendFormData(Device device, Configurable target) throws FTD2XXException, NumberFormatException {

        // The shared fields are parsed before anything is sent, so a bad lld, uld or hysteresis
        // value aborts with nothing sent.
        int lldNumber = Functions.parseNbitNumber(lldTextField.getText(), 16);
        int uldNumber = Functions.parseNbitNumber(uldTextField.getText(), 16);
        int hystNumber = Functions.parseNbitNumber(hystTextField.getText(), 8);

        // The model collects every value sent, keyed by control id; it is attached to the target
        // only at the end, after all sends succeed.
        ConfigModel model = device.newConfigModel();

        // endModeComboBox is disabled exactly for the sample modes (by the mode listener in
        // initialize), so that state chooses between the short and the full command set.
        if (endModeComboBox.isDisable()) {
            if (!allComboBoxesNotNull(true)) {
                // Reusing NumberFormatException lets every caller report form errors through the
                // catch it already has for parse errors.
                throw new NumberFormatException("Wrong settings in form.");
            }

            model.addChoiceCfg(modeComboBox.getId(), modeComboBox.getSelectionModel().getSelectedItem().getValue());
            model.addChoiceCfg(startModeComboBox.getId(), startModeComboBox.getSelectionModel().getSelectedItem().getValue());
            
            // The combo item values are cast to the Device enum types, so each list must hold
            // items whose values are of the matching type.
            device.sendMode(target.getAddress(), (Device.Mode) modeComboBox.getSelectionModel().getSelectedItem().getValue(), (Device.StartMode) startModeComboBox.getSelectionModel().getSelectedItem().getValue());

        } else {

            if (!allComboBoxesNotNull(false)) {
                throw new NumberFormatException("Wrong settings in form.");
            }

            // The four waveform numbers are parsed before any waveform send, so a bad value there
            // also aborts before the device gets any command.
            int clkmuxNumber = Functions.parseNbitNumber(clkmuxTextField.getText(), 8);
            int pretrigNumber = Functions.parseNbitNumber(pretrigTextField.getText(), 16);
            int countNumber = Functions.parseNbitNumber(countTextField.getText(), 16);
            int posttrigNumber = Functions.parseNbitNumber(posttrigTextField.getText(), 16);

            model.addInputCfg(clkmuxTextField.getId(), clkmuxNumber);
            model.addInputCfg(pretrigTextField.getId(), pretrigNumber);
            model.addInputCfg(countTextField.getId(), countNumber);
            model.addInputCfg(posttrigTextField.getId(), posttrigNumber);

            model.addChoiceCfg(modeComboBox.getId(), modeComboBox.getSelectionModel().getSelectedItem().getValue());
            model.addChoiceCfg(startModeComboBox.getId(), startModeComboBox.getSelectionModel().getSelectedItem().getValue());
            model.addChoiceCfg(endModeComboBox.getId(), endModeComboBox.getSelectionModel().getSelectedItem().getValue());

            device.sendMode(target.getAddress(), (Device.Mode) modeComboBox.getSelectionModel().getSelectedItem().getValue(), (Device.StartMode) startModeComboBox.getSelectionModel().getSelectedItem().getValue(), (Device.EndMode) endModeComboBox.getSelectionModel().getSelectedItem().getValue());
            device.sendClkmux(target.getAddress(), clkmuxNumber);
            device.sendPretrig(target.getAddress(), pretrigNumber);
            device.sendCount(target.getAddress(), countNumber);
            device.sendPosttrig(target.getAddress(), posttrigNumber);

        }

        // From here on both branches send the same threshold, trigger, gate and mask commands to
        // the same target address.
        device.sendLLD(target.getAddress(), lldNumber);

        device.sendULD(target.getAddress(), uldNumber);

        device.sendHysteresys(target.getAddress(), hystNumber);

        device.sendExtTrigAndGate(target.getAddress(),
                (Device.PolCfg) polarityComboBox.getSelectionModel().getSelectedItem().getValue(),
                (Device.PolCfg) extrigcfgComboBox.getSelectionModel().getSelectedItem().getValue(),
                (Device.PolCfg) gatecfgComboBox.getSelectionModel().getSelectedItem().getValue()
        );

        device.sendStresAndDiscard(target.getAddress(),
                (Device.PolCfg) strescfgComboBox.getSelectionModel().getSelectedItem().getValue(),
                (Device.PolCfg) discardcfgComboBox.getSelectionModel().getSelectedItem().getValue()
        );

        // Data masking is always sent as NO_MASK; there is no form control for it.
        device.sendMaskData(target.getAddress(), Device.DataMask.NO_MASK);

        model.addInputCfg(lldTextField.getId(), lldNumber);
        model.addInputCfg(uldTextField.getId(), uldNumber);
        model.addInputCfg(hystTextField.getId(), hystNumber);
        
         model.addChoiceCfg(polarityComboBox.getId(), polarityComboBox.getSelectionModel().getSelectedItem().getValue());
         model.addChoiceCfg(extrigcfgComboBox.getId(), extrigcfgComboBox.getSelectionModel().getSelectedItem().getValue());
         model.addChoiceCfg(gatecfgComboBox.getId(), gatecfgComboBox.getSelectionModel().getSelectedItem().getValue());
         model.addChoiceCfg(strescfgComboBox.getId(), strescfgComboBox.getSelectionModel().getSelectedItem().getValue());
         model.addChoiceCfg(discardcfgComboBox.getId(), discardcfgComboBox.getSelectionModel().getSelectedItem().getValue());
         // Stored under a literal key because no control with an id carries the mask.
         model.addChoiceCfg("mask", Device.DataMask.NO_MASK);
        
        // Done last, so a send that throws leaves the target's previous configuration in place;
        // moduleListViewClicked reads this model.
        target.setConfiguration(model);
    }

    /**
     * Add into message area new message.
     * @param text which will be showed to the message area.
     */
    public synchronized void message(String text) {
        messageArea.appendText(text + "\n");
    }

    /**
     * Initializes controller class and does several settings.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Prints the stored string from the last configuration, then replaces it with a "LastTime"
        // marker plus the current milliseconds.
        System.out.println("v configu: " + MainWindow.lastConfig.getString());

        MainWindow.lastConfig.setString("LastTime" + System.currentTimeMillis());

        deviceComboBox.setItems(devicesToOpen);

        // Connect is usable only while a device is chosen; its text and the reset button follow
        // that device's connection state.
        deviceComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Device>() {
            @Override
            public void changed(ObservableValue<? extends Device> observable, Device oldValue, Device newValue) {
                if (newValue != null) {
                    if (newValue.isConnectionOpened()) {
                        connectButton.setText("Disconnect");
                        resetButton.setDisable(false);
                    } else {
                        connectButton.setText("Connect");
                        resetButton.setDisable(true);

                    }
                    connectButton.setDisable(false);
                } else {
                    connectButton.setDisable(true);

                }
            }

        });

        deviceComboBox.setVisibleRowCount(5);

        //Initialize root be as empty module
        TreeItem<MyTreeItem> root = new TreeItem<>(new MyTreeItem(new DeviceModule("", (byte) 0)));

        // Expanded so its device children are shown; setShowRoot(false) hides the placeholder
        // itself.
        root.setExpanded(true);

        moduleListView.setRoot(root);

        moduleListView.setShowRoot(false);

        //Set possibility of multiple selection from moduleListView
        moduleListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Created before the loader listeners, since the mode loader below needs it.
        startModeListener = new ModeChangeListener(startModeComboBox);

        // FormSettings getters are found by name and handed to the Load listeners, which fill each
        // control from the selected item. One missing name throws and skips every registration
        // after it in this block, with only a console message.
        Class[] parameterTypesEmpty = {};

        try {
            Method getLldNumberMethod = FormSettings.class.getMethod("getLldNumber", parameterTypesEmpty);
            Method getUldNumberMethod = FormSettings.class.getMethod("getUldNumber", parameterTypesEmpty);
            Method getHystNumberMethod = FormSettings.class.getMethod("getHystNumber", parameterTypesEmpty);
            Method getClkmuxNumberMethod = FormSettings.class.getMethod("getClkmuxNumber", parameterTypesEmpty);
            Method getPretrigNumberMethod = FormSettings.class.getMethod("getPretrigNumber", parameterTypesEmpty);
            Method getCountNumberMethod = FormSettings.class.getMethod("getCountNumber", parameterTypesEmpty);
            Method getPosttrigNumberMethod = FormSettings.class.getMethod("getPosttrigNumber", parameterTypesEmpty);

            Method getModeListIndexMethod = FormSettings.class.getMethod("getModeListIndex", parameterTypesEmpty);
            Method getStartModeListIndexMethod = FormSettings.class.getMethod("getStartModeListIndex", parameterTypesEmpty);
            Method getEndModeListIndexMethod = FormSettings.class.getMethod("getEndModeListIndex", parameterTypesEmpty);
            Method getPolarityListIndexMethod = FormSettings.class.getMethod("getPolarityListIndex", parameterTypesEmpty);
            Method getExtrigcfgListIndexMethod = FormSettings.class.getMethod("getExtrigcfgListIndex", parameterTypesEmpty);
            Method getGatecfgListIndexMethod = FormSettings.class.getMethod("getGatecfgListIndex", parameterTypesEmpty);
            Method getStrescfgListIndexMethod = FormSettings.class.getMethod("getStrescfgListIndex", parameterTypesEmpty);
            Method getDiscardcfgListIndexMethod = FormSettings.class.getMethod("getDiscardcfgListIndex", parameterTypesEmpty);

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getLldNumberMethod,
                    lldTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getUldNumberMethod,
                    uldTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getHystNumberMethod,
                    hystTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getClkmuxNumberMethod,
                    clkmuxTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getPretrigNumberMethod,
                    pretrigTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getCountNumberMethod,
                    countTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadTextFieldChangeListener(getPosttrigNumberMethod,
                    posttrigTextField,
                    moduleListView));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListenerSTART(getModeListIndexMethod,
                    modeComboBox,
                    moduleListView,
                    startModeListener
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getStartModeListIndexMethod,
                    startModeComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getEndModeListIndexMethod,
                    endModeComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getPolarityListIndexMethod,
                    polarityComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getExtrigcfgListIndexMethod,
                    extrigcfgComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getGatecfgListIndexMethod,
                    gatecfgComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getStrescfgListIndexMethod,
                    strescfgComboBox,
                    moduleListView
            ));
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadComboValueChangeListener(getDiscardcfgListIndexMethod,
                    discardcfgComboBox,
                    moduleListView
            ));

        } catch (NoSuchMethodException | SecurityException ex) {
            System.err.println("Loading method failed!");
        }

        // Runs on every change to the selection list; it updates the state panel, the control
        // panel, the acquisition buttons and the save button.
        moduleListView.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<TreeItem<MyTreeItem>>() {

            public void onChanged(ListChangeListener.Change<? extends TreeItem<MyTreeItem>> c) {
                if (c.getList().size() > 0) {

                    if (moduleListView.getSelectionModel().getSelectedItems().size()==1) {

                        // The state panel shows details only for a single selection; with several
                        // items it is cleared.
                        refreshModuleStatePanel(c.getList().get(0));
                    } else {
                        
                        clearModuleStatePanel();
                    }
                    controlPanel.setDisable(false);
                    boolean saveEnable = true;
                    // Checked over the whole selection, as the loop below stops at its first match.
                    for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                        if (selectedItem.getValue().isDevice()) {
                            saveEnable = false;
                        }
                    }
                    // The first started item switches to the running layout and stops the loop;
                    // the first unconfigured item switches to the not-configured layout and stops.
                    // Otherwise each configured and stopped item applies the stopped layout. For
                    // example, [stopped, started] ends in the running layout.
                    for (TreeItem<MyTreeItem> selectedItem : moduleListView.getSelectionModel().getSelectedItems()) {
                        if (selectedItem.getValue().getFormSettings().isStart()) {
                            setPanelAfterStart();
                            break;
                        } else if (!selectedItem.getValue().getFormSettings().isConfigurated()) {
                            setPanelNotConfigurated();
                            break;
                        } else {
                            setPanelAfterStop();
                        }
                    }
                    
                    // Saving (export) is disabled whenever the selection contains a device node.
                    if (saveEnable) {
                        saveConfigButton.setDisable(false);
                    } else {
                        saveConfigButton.setDisable(true);
                    }

                } else {
                    //disable moduleControlPanel
                    controlPanel.setDisable(true);
                    clearModuleStatePanel();
                }
            }
        });
        //Disable some panel items
        connectButton.setDisable(true);
        resetButton.setDisable(true);
        openSignalGraphMenuItem.setDisable(true);
        openSpectrumGraphMenuItem.setDisable(true);
        openBothGraphMenuItem.setDisable(true);
        openNumberPanelMenuItem.setDisable(true);
        controlPanel.setDisable(true);

        // Added before the items are set, so the first selectFirst below runs it too. Sample and
        // Sample+TOT disable the end mode and the four waveform fields; other modes enable them.
        modeComboBox.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ComboBoxItem>() {
            @Override
            public void changed(ObservableValue<? extends ComboBoxItem> observable, ComboBoxItem oldValue, ComboBoxItem newValue) {

                if (newValue != null) {

                    if (newValue.getString().equals("Sample") || newValue.getString().equals("Sample+TOT")) {
                        endModeComboBox.setDisable(true);

                        clkmuxTextField.setDisable(true);
                        pretrigTextField.setDisable(true);
                        countTextField.setDisable(true);
                        posttrigTextField.setDisable(true);

                    } else {
                        endModeComboBox.setDisable(false);

                        clkmuxTextField.setDisable(false);
                        pretrigTextField.setDisable(false);
                        countTextField.setDisable(false);
                        posttrigTextField.setDisable(false);
                    }

                }

            }
        });

        ObservableList<ComboBoxItem> modeList = FXCollections.observableArrayList();

        modeList.add(ComboBoxItems.SAMPLE);
        modeList.add(ComboBoxItems.SAMPLE_TOT);
        modeList.add(ComboBoxItems.WAVEFORM);

        modeComboBox.setPromptText("(different)");
        modeComboBox.setItems(modeList);
        // Selecting the first item fires the mode listener above, but not startModeListener, which
        // is added only after this line.
        modeComboBox.getSelectionModel().selectFirst();
        modeComboBox.getSelectionModel().selectedItemProperty().addListener(startModeListener);
        // Control ids double as configuration keys: sendFormData stores values under getId(), and
        // moduleListViewClicked reads "mode".
        modeComboBox.setId("mode");

        ObservableList<ComboBoxItem> startModeList = FXCollections.observableArrayList();

        startModeList.add(ComboBoxItems.PEAK_DETECT);
        startModeList.add(ComboBoxItems.TRIGGER);

        ObservableList<ComboBoxItem> startModeList2 = FXCollections.observableArrayList();

        startModeList2.add(ComboBoxItems.LLD_RISING_EDGE);
        startModeList2.add(ComboBoxItems.TRIGGER);

        startModeComboBox.setPromptText("(different)");
        startModeComboBox.setItems(startModeList);
        startModeComboBox.getSelectionModel().selectFirst();
        startModeComboBox.setId("startmode");

        ObservableList<ComboBoxItem> endModeList = FXCollections.observableArrayList();

        endModeList.add(ComboBoxItems.LLD_FALLING_EDGE);
        endModeList.add(ComboBoxItems.NUM_OF_SAMPLES);

        endModeComboBox.setPromptText("(different)");
        endModeComboBox.setItems(endModeList);
        endModeComboBox.getSelectionModel().selectFirst();
        endModeComboBox.setId("endmode");

        ObservableList<ComboBoxItem> onlyPolarityList = FXCollections.observableArrayList();

        onlyPolarityList.add(ComboBoxItems.POSITIVE_POLARITY);
        onlyPolarityList.add(ComboBoxItems.NEGATIVE_POLARITY);

        polarityComboBox.setPromptText("(different)");
        polarityComboBox.setItems(onlyPolarityList);
        polarityComboBox.getSelectionModel().selectFirst();
        polarityComboBox.setId("polarity");

        // One list is shared by the external trigger, gate, stres and discard combos, all offering
        // Disable, Negative and Positive in that order.
        ObservableList<ComboBoxItem> polarityList = FXCollections.observableArrayList();

        polarityList.add(ComboBoxItems.DISABLE);
        polarityList.add(ComboBoxItems.NEGATIVE_POLARITY);
        polarityList.add(ComboBoxItems.POSITIVE_POLARITY);

        // The bit widths here (16, 16, 8) match those sendFormData parses with, so text accepted
        // while typing also parses when sent.
        lldTextField.textProperty().addListener(new CheckNumberChangeListener(lldTextField, 16));
        uldTextField.textProperty().addListener(new CheckNumberChangeListener(uldTextField, 16));
        hystTextField.textProperty().addListener(new CheckNumberChangeListener(hystTextField, 8));

        lldTextField.setId("lld");
        uldTextField.setId("uld");
        hystTextField.setId("hyst");

        extrigcfgComboBox.setPromptText("(different)");
        extrigcfgComboBox.setItems(polarityList);
        extrigcfgComboBox.getSelectionModel().selectFirst();
        extrigcfgComboBox.setId("extrigcfg");

        gatecfgComboBox.setPromptText("(different)");
        gatecfgComboBox.setItems(polarityList);
        gatecfgComboBox.getSelectionModel().selectFirst();
        gatecfgComboBox.setId("gatecfg");

        strescfgComboBox.setPromptText("(different)");
        strescfgComboBox.setItems(polarityList);
        strescfgComboBox.getSelectionModel().selectFirst();
        strescfgComboBox.setId("strescfg");

        discardcfgComboBox.setPromptText("(different)");
        discardcfgComboBox.setItems(polarityList);
        discardcfgComboBox.getSelectionModel().selectFirst();
        discardcfgComboBox.setId("discardcfg");

        // Disabled explicitly, matching the sample mode selected first above.
        clkmuxTextField.setDisable(true);
        pretrigTextField.setDisable(true);
        countTextField.setDisable(true);
        posttrigTextField.setDisable(true);

        clkmuxTextField.textProperty().addListener(new CheckNumberChangeListener(clkmuxTextField, 8));
        pretrigTextField.textProperty().addListener(new CheckNumberChangeListener(pretrigTextField, 16));
        countTextField.textProperty().addListener(new CheckNumberChangeListener(countTextField, 16));
        posttrigTextField.textProperty().addListener(new CheckNumberChangeListener(posttrigTextField, 16));

        clkmuxTextField.setId("clkmux");
        pretrigTextField.setId("pretrig");
        countTextField.setId("count");
        posttrigTextField.setId("posttrig");

        // Setter lookups take exactly one parameter: a ComboBoxItem for list choices and a String
        // for numeric fields, matching what the Save listeners pass.
        Class[] paramString = new Class[1];
        paramString[0] = String.class;

        Class[] paramComboBoxItem = new Class[1];
        paramComboBoxItem[0] = ComboBoxItem.class;

        try {
            Method setModeListIndexMethod = FormSettings.class.getMethod("setModeListIndex", paramComboBoxItem);
            Method setStartModeListIndexMethod = FormSettings.class.getMethod("setStartModeListIndex", paramComboBoxItem);
            Method setEndModeListIndexMethod = FormSettings.class.getMethod("setEndModeListIndex", paramComboBoxItem);
            Method setPolarityListIndexMethod = FormSettings.class.getMethod("setPolarityListIndex", paramComboBoxItem);
            Method setExtrigcfgListIndexMethod = FormSettings.class.getMethod("setExtrigcfgListIndex", paramComboBoxItem);
            Method setGatecfgListIndexMethod = FormSettings.class.getMethod("setGatecfgListIndex", paramComboBoxItem);
            Method setStrescfgListIndexMethod = FormSettings.class.getMethod("setStrescfgListIndex", paramComboBoxItem);
            Method setDiscardcfgListIndexMethod = FormSettings.class.getMethod("setDiscardcfgListIndex", paramComboBoxItem);

            Method setUldNumberMethod = FormSettings.class.getMethod("setUldNumber", paramString);
            Method setLldNumberMethod = FormSettings.class.getMethod("setLldNumber", paramString);
            Method setHystNumberMethod = FormSettings.class.getMethod("setHystNumber", paramString);
            Method setClkmuxNumberMethod = FormSettings.class.getMethod("setClkmuxNumber", paramString);
            Method setPretrigNumberMethod = FormSettings.class.getMethod("setPretrigNumber", paramString);
            Method setCountNumberMethod = FormSettings.class.getMethod("setCountNumber", paramString);
            Method setPosttrigNumberMethod = FormSettings.class.getMethod("setPosttrigNumber", paramString);

            // Each Save listener writes the control's new value into the FormSettings of the
            // selected items through the setter it was given.
            modeComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setModeListIndexMethod,
                    modeComboBox,
                    moduleListView
            ));
            startModeComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setStartModeListIndexMethod,
                    startModeComboBox,
                    moduleListView
            ));
            endModeComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setEndModeListIndexMethod,
                    endModeComboBox,
                    moduleListView
            ));
            polarityComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setPolarityListIndexMethod,
                    polarityComboBox,
                    moduleListView
            ));
            extrigcfgComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setExtrigcfgListIndexMethod,
                    extrigcfgComboBox,
                    moduleListView
            ));
            gatecfgComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setGatecfgListIndexMethod,
                    gatecfgComboBox,
                    moduleListView
            ));
            strescfgComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setStrescfgListIndexMethod,
                    strescfgComboBox,
                    moduleListView
            ));
            discardcfgComboBox.getSelectionModel().selectedItemProperty().addListener(new SaveComboValueChangeListener(
                    setDiscardcfgListIndexMethod,
                    discardcfgComboBox,
                    moduleListView
            ));

            uldTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setUldNumberMethod,
                    uldTextField,
                    moduleListView
            ));
            lldTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setLldNumberMethod,
                    lldTextField,
                    moduleListView
            ));
            hystTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setHystNumberMethod,
                    hystTextField,
                    moduleListView
            ));
            clkmuxTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setClkmuxNumberMethod,
                    clkmuxTextField,
                    moduleListView
            ));
            pretrigTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setPretrigNumberMethod,
                    pretrigTextField,
                    moduleListView
            ));
            countTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setCountNumberMethod,
                    countTextField,
                    moduleListView
            ));
            posttrigTextField.textProperty().addListener(new SaveTextFieldChangeListener(
                    setPosttrigNumberMethod,
                    posttrigTextField,
                    moduleListView
            ));
        } catch (NoSuchMethodException | SecurityException ex) {
            System.err.println("Loading method failed!");
        }

        //INIT Module acquisition panel, TimeAcquisition panel
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryHours = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                999,
                0,
                1);
        // The converter turns unparsable text into 0 instead of throwing.
        valueFactoryHours.setConverter(new SpinnerStringConverter());
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryMinutes = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                59,
                0,
                1);
        valueFactoryMinutes.setConverter(new SpinnerStringConverter());
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactorySeconds = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                59,
                0,
                1);
        valueFactorySeconds.setConverter(new SpinnerStringConverter());

        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryHours2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                999,
                0,
                1);
        valueFactoryHours2.setConverter(new SpinnerStringConverter());
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactoryMinutes2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                59,
                0,
                1);
        valueFactoryMinutes2.setConverter(new SpinnerStringConverter());
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactorySeconds2 = new SpinnerValueFactory.IntegerSpinnerValueFactory(
                0,
                59,
                0,
                1);
        valueFactorySeconds2.setConverter(new SpinnerStringConverter());


        // The spinners stay disabled until their check box is ticked; the check box listeners
        // below switch them.
        autoStartHourSpinner.setDisable(true);
        autoStartHourSpinner.setValueFactory(valueFactoryHours);

        autoStartMinuteSpinner.setDisable(true);
        autoStartMinuteSpinner.setValueFactory(valueFactoryMinutes);

        autoStartSecondSpinner.setDisable(true);
        autoStartSecondSpinner.setValueFactory(valueFactorySeconds);

        autoStopHourSpinner.setDisable(true);
        autoStopHourSpinner.setValueFactory(valueFactoryHours2);

        autoStopMinuteSpinner.setDisable(true);
        autoStopMinuteSpinner.setValueFactory(valueFactoryMinutes2);

        autoStopSecondSpinner.setDisable(true);
        autoStopSecondSpinner.setValueFactory(valueFactorySeconds2);

        startAcqButton.setDisable(true);
        stopAcqButton.setDisable(true);

        // getMethod matches parameter types exactly, so the primitive boolean.class and int.class
        // must match the setter signatures.
        Class[] paramCheckboxState = new Class[1];
        paramCheckboxState[0] = boolean.class;

        Class[] paramSpinnerValue = new Class[1];
        paramSpinnerValue[0] = int.class;

        try {
            Method setAutoStartHoursMethod = FormSettings.class.getMethod("setAutoStartHours", paramSpinnerValue);
            Method setAutoStartMinutesMethod = FormSettings.class.getMethod("setAutoStartMinutes", paramSpinnerValue);
            Method setAutoStartSecondsMethod = FormSettings.class.getMethod("setAutoStartSeconds", paramSpinnerValue);
            
            Method setAutoStopHoursMethod = FormSettings.class.getMethod("setAutoStopHours", paramSpinnerValue);

            Method setAutoStopMinutesMethod = FormSettings.class.getMethod("setAutoStopMinutes", paramSpinnerValue);
            Method setAutoStopSecondsMethod = FormSettings.class.getMethod("setAutoStopSeconds", paramSpinnerValue);

            // The save listeners are kept in variables because each spinner's Load listener is
            // given its matching save listener.
            ChangeListener saveListenerAutoStartHours = new SaveSpinnerValueChangeListener(
                    setAutoStartHoursMethod,
                    autoStartHourSpinner,
                    moduleListView
            );

            ChangeListener saveListenerAutoStartMinutes = new SaveSpinnerValueChangeListener(
                    setAutoStartMinutesMethod,
                    autoStartMinuteSpinner,
                    moduleListView
            );

            ChangeListener saveListenerAutoStartSeconds = new SaveSpinnerValueChangeListener(
                    setAutoStartSecondsMethod,
                    autoStartSecondSpinner,
                    moduleListView
            );

            ChangeListener saveListenerAutoStopHours = new SaveSpinnerValueChangeListener(
                    setAutoStopHoursMethod,
                    autoStopHourSpinner,
                    moduleListView
            );

            ChangeListener saveListenerAutoStopMinutes = new SaveSpinnerValueChangeListener(
                    setAutoStopMinutesMethod,
                    autoStopMinuteSpinner,
                    moduleListView
            );

            ChangeListener saveListenerAutoStopSeconds = new SaveSpinnerValueChangeListener(
                    setAutoStopSecondsMethod,
                    autoStopSecondSpinner,
                    moduleListView
            );

            // They listen on the editor text rather than the value property, so typed digits are
            // saved before the spinner commits them.
            autoStartHourSpinner.getEditor().textProperty().addListener(saveListenerAutoStartHours);
            autoStartMinuteSpinner.getEditor().textProperty().addListener(saveListenerAutoStartMinutes);
            autoStartSecondSpinner.getEditor().textProperty().addListener(saveListenerAutoStartSeconds);

            autoStopHourSpinner.getEditor().textProperty().addListener(saveListenerAutoStopHours);
            autoStopMinuteSpinner.getEditor().textProperty().addListener(saveListenerAutoStopMinutes);
            autoStopSecondSpinner.getEditor().textProperty().addListener(saveListenerAutoStopSeconds);

            Method getAutoStartHoursMethod = FormSettings.class.getMethod("getAutoStartHours", parameterTypesEmpty);
            Method getAutoStartMinutesMethod = FormSettings.class.getMethod("getAutoStartMinutes", parameterTypesEmpty);
            Method getAutoStartSecondsMethod = FormSettings.class.getMethod("getAutoStartSeconds", parameterTypesEmpty);
            Method getAutoStopHoursMethod = FormSettings.class.getMethod("getAutoStopHours", parameterTypesEmpty);
            Method getAutoStopMinutesMethod = FormSettings.class.getMethod("getAutoStopMinutes", parameterTypesEmpty);
            Method getAutoStopSecondsMethod = FormSettings.class.getMethod("getAutoStopSeconds", parameterTypesEmpty);

            // Reads the auto start hours from the selected item into the spinner; it gets the save
            // listener paired with that spinner.
            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStartHoursMethod,
                    autoStartHourSpinner,
                    moduleListView,
                    saveListenerAutoStartHours
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStartMinutesMethod,
                    autoStartMinuteSpinner,
                    moduleListView,
                    saveListenerAutoStartMinutes
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStartSecondsMethod,
                    autoStartSecondSpinner,
                    moduleListView,
                    saveListenerAutoStartSeconds
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStopHoursMethod,
                    autoStopHourSpinner,
                    moduleListView,
                    saveListenerAutoStopHours
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStopMinutesMethod,
                    autoStopMinuteSpinner,
                    moduleListView,
                    saveListenerAutoStopMinutes
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadSpinnerValueChangeListener(
                    getAutoStopSecondsMethod,
                    autoStopSecondSpinner,
                    moduleListView,
                    saveListenerAutoStopSeconds
            ));

            // The check box accessors use the boolean parameter type set up above; the getters
            // take none.
            Method setAutoStartMethod = FormSettings.class.getMethod("setAutoStart", paramCheckboxState);
            Method setAutoStopMethod = FormSettings.class.getMethod("setAutoStop", paramCheckboxState);
            Method isAutoStartMethod = FormSettings.class.getMethod("isAutoStart", parameterTypesEmpty);
            Method isAutoStopMethod = FormSettings.class.getMethod("isAutoStop", parameterTypesEmpty);

            // The check boxes follow the selected items as the spinners do.
            ChangeListener saveListenerAutoStart = new SaveCheckboxStateChangeListener(setAutoStartMethod, moduleListView);
            ChangeListener saveListenerAutoStop = new SaveCheckboxStateChangeListener(setAutoStopMethod, moduleListView);

            autoStartCheckBox.selectedProperty().addListener(saveListenerAutoStart);
            autoStopCheckBox.selectedProperty().addListener(saveListenerAutoStop);

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadCheckboxStateChangeListener(
                    isAutoStartMethod,
                    autoStartCheckBox,
                    moduleListView,
                    saveListenerAutoStart
            ));

            moduleListView.getSelectionModel().selectedItemProperty().addListener(new LoadCheckboxStateChangeListener(
                    isAutoStopMethod,
                    autoStopCheckBox,
                    moduleListView,
                    saveListenerAutoStop
            ));

        } catch (NoSuchMethodException | SecurityException ex) {
            System.err.println("Loading method failed!" + ex);
        }

        // Only enables or disables the start spinners; the values themselves are kept by the save
        // listeners.
        autoStartCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    autoStartHourSpinner.setDisable(false);
                    autoStartMinuteSpinner.setDisable(false);
                    autoStartSecondSpinner.setDisable(false);
                } else {
                    autoStartHourSpinner.setDisable(true);
                    autoStartMinuteSpinner.setDisable(true);
                    autoStartSecondSpinner.setDisable(true);
                }
            }
        });

        autoStopCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    autoStopHourSpinner.setDisable(false);
                    autoStopMinuteSpinner.setDisable(false);
                    autoStopSecondSpinner.setDisable(false);
                } else {
                    autoStopHourSpinner.setDisable(true);
                    autoStopMinuteSpinner.setDisable(true);
                    autoStopSecondSpinner.setDisable(true);
                }
            }
        });

        sendTriggerButton.setDisable(true);
        // Read-only, so the area only changes through message and clearButtonClicked.
        messageArea.setEditable(false);

        final ImageView iv = new ImageView(settingsIcon);
        iv.setFitHeight(15);
        iv.setFitWidth(15);

        downPanelSettingsButton.setGraphic(iv);
        
        // Runs last, after every other control is set up; it depends only on the last
        // configuration's overview settings.
        initOverviewTable();
    }
    
    public synchronized void updateDataSpeed(int value) {}

    /**
     * Clears the name and detail labels; the speed label keeps its last value.
     */
    private void clearModuleStatePanel() {
        moduleName.setText("");
        modStateItem1.setText("");
    }
    
    /**
     * A module shows its firmware, op amp, voltage and termination values, next to a fixed
     * sampling rate and resolution text; a device shows its serial number and device ID.
     */
    private void refreshModuleStatePanel(TreeItem<MyTreeItem> newValue) {
        moduleName.setText(newValue.getValue().toString());
        if (newValue.getValue().isModule()) {
            modStateItem1.setText("Firmware number: " + newValue.getValue().getModule().getFirmwareNum() + "   " +
                    "Sampling rate: 100 MHz " +
                    "Op. amplifier type: " + newValue.getValue().getModule().getOpampType() + "   \n" +
                    "Voltage range: " + 
                    "+/- " + newValue.getValue().getModule().getVoltageRange() + " V   " +
                    "Term. resistance: " + newValue.getValue().getModule().getTerminationResistance() + "   " +
                    "Range resolution: 16bit");
        } else {
            modStateItem1.setText("Serial number: " + newValue.getValue().getDevice().getSerialNumber() + "\n" +
                    "Device ID: " + newValue.getValue().getDevice().getDevID());
        }
    }
            
    /**
     * Stage.close does not fire the close-request handler, so the handler's removal does not run
     * here. The iterator removes each entry itself, which also avoids a
     * ConcurrentModificationException while the list is emptied.
     */
    public void closeStages() {
        Iterator<Stage> iterator = openedStages.iterator();


        while (iterator.hasNext()) {
            Stage next = iterator.next();

            next.close();
            
            iterator.remove();
        }
    }

    /**
     * Column i gets the i-th configured name and the property "value" + i. Extra columns are
     * titled "Value" + i and hidden. For example, with ten names, columns 10 to 13 start hidden.
     */
    private void initOverviewTable() {
        
        int i = 0;
        
        for (Object column : overviewTableView.getColumns()) {
            TableColumn col = (TableColumn) column;
            if (i < MainWindow.lastConfig.overviewColumns.length) {
                col.setText(MainWindow.lastConfig.overviewColumns[i]);
                // Visibility is looked up by header text and unboxed, so every configured column
                // name needs an entry in the enable map.
                col.setVisible(MainWindow.lastConfig.getOverviewColumnsEnable().get(col.getText()));
                col.setCellValueFactory(new PropertyValueFactory<Record, String>("value" + i));
            } else {
                col.setText("Value" + i);
                col.setVisible(false);
            }
            i++;
        }

        i =0;

        // Check menu items are labelled in order with the same names; there must not be more check
        // items than configured names.
        for (MenuItem menuItem : overviewContextMenu.getItems()) {
            if (menuItem instanceof CheckMenuItem) {
                CheckMenuItem item = (CheckMenuItem) menuItem;

                item.setText(MainWindow.lastConfig.overviewColumns[i]);
                item.setSelected(MainWindow.lastConfig.getOverviewColumnsEnable().get(item.getText()));

                i++;
            }
        }

        // The context menu receives the action events of its items. Every check state is copied
        // into the shared enable map, and each column is then shown or hidden by its header text.
        overviewContextMenu.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {

                for (MenuItem menuItem : overviewContextMenu.getItems()) {
                    if (menuItem instanceof CheckMenuItem) {
                        CheckMenuItem item = (CheckMenuItem) menuItem;

                        MainWindow.lastConfig.getOverviewColumnsEnable().put(item.getText(), item.isSelected());
                    }
                }

                for (Object column : overviewTableView.getColumns()) {
                    TableColumn col = (TableColumn) column;

                    col.setVisible(MainWindow.lastConfig.getOverviewColumnsEnable().get(col.getText()));
                }
            }
        });
    }

    /**
     * Lists every module of the first selected item's device (its parent when a module is selected
     * first), with the live columns set to "-". An empty selection gives an empty table.
     */
    public void updateOverviewTable() {
        
        Device device;

        ObservableList<Record> list = FXCollections.observableArrayList();
        
        if (!moduleListView.getSelectionModel().isEmpty()) {
            
            // Only the first selected item picks the device, so a selection across two devices
            // shows only the first one.
            if (moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().isDevice()) {
                device = moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().getDevice();
            } else {
                device = moduleListView.getSelectionModel().getSelectedItems().get(0).getParent().getValue().getDevice();
            }
        
                for (DeviceModule dm : device.getModuleList()) {

                    list.add(new Record(dm.toString(),
                            dm.getFirmwareNum(),
                            dm.getSamplingRateNum() + " MHz",
                            dm.getOpampType(),
                            "+/- " + dm.getVoltageRange() + " V",
                            dm.getTerminationResistance(),
                            dm.getRangeResolution() + "bit",
                            "-",
                            "-",
                            "-",
                            "-",
                            "-",
                            "-",
                            "-"
                            ));
                }

            }

        overviewTableView.setItems(list);
    }

    /**
     * Same rows as updateOverviewTable(), with the live columns filled from the per-address tables
     * passed in. Missing counts show 0, and missing timers show "-".
     */
    public void updateOverviewTable(HashMap<Byte, Integer> dataSpeedTable, HashMap<Byte, Integer> eventssTable, HashMap<Byte, Integer> eventstTable, HashMap<Byte, Integer> missbTable, HashMap<Byte, MyTimerTask> timeToStart, HashMap<Byte, MyTimerTask> timeToStop) {
        Device device;

        ObservableList<Record> list = FXCollections.observableArrayList();

        if (!moduleListView.getSelectionModel().isEmpty()) {
            if (moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().isDevice()) {
                device = moduleListView.getSelectionModel().getSelectedItems().get(0).getValue().getDevice();

            } else {
                device = moduleListView.getSelectionModel().getSelectedItems().get(0).getParent().getValue().getDevice();
            }
        
                for (DeviceModule dm : device.getModuleList()) {
                    
                    String timeToStartString = "-";

                    if (timeToStart.get(dm.getAddress()) != null) {
                        // The timer's interval is formatted as seconds, hours:minutes:seconds.
                        timeToStartString = parseTimeFromSeconds(timeToStart.get(dm.getAddress()).getInterval());
                    }
                    
                    String timeToStopString = "-";
                    
                    if (timeToStop.get(dm.getAddress()) != null) {
                        timeToStopString = parseTimeFromSeconds(timeToStop.get(dm.getAddress()).getInterval());
                    }

                    list.add(new Record(dm.toString(),
                            dm.getFirmwareNum(),
                            dm.getSamplingRateNum() + " MHz",
                            dm.getOpampType(),
                            "+/- " + dm.getVoltageRange() + " V",
                            dm.getTerminationResistance(),
                            dm.getRangeResolution() + "bit",
                            processSpeedLabel(dataSpeedTable.get(dm.getAddress())),
                            numLabel(eventssTable.get(dm.getAddress())),
                            numLabel(eventstTable.get(dm.getAddress())),
                            "-",
                            timeToStartString,
                            timeToStopString,
                            "-"
                            ));
                }

            }

        overviewTableView.setItems(list);
    }

    /**
     * Null means the module is not in the table yet, shown as "0".
     */
    private String numLabel(Integer num) {
        return num == null ? "0" : num + "";
    }

    /**
     * Reads the spinner editors' text as hours, minutes and seconds; 1, 2 and 3 give 3600 + 120 +
     * 3 = 3723. Text that is not a number makes Long.parseLong throw.
     */
    private long parseTimeToSeconds(Spinner hours, Spinner minutes, Spinner seconds) {
        long ret = 0;

        ret += Long.parseLong(hours.getEditor().getText()) * 3600;

        ret += Long.parseLong(minutes.getEditor().getText()) * 60;

        ret += Long.parseLong(seconds.getEditor().getText());

        return ret;
    }

    /**
     * 3723 seconds give "1:2:3", without zero padding. Hours are not wrapped, so 90000 gives
     * "25:0:0".
     */
    private String parseTimeFromSeconds(long secs) {
        String ret = "";

        ret += (secs / 3600) + "";

        ret += ":" + (secs % 3600) / 60;

        ret += ":" + (secs % 3600) % 60;

        return ret;
    }
        /**
         * One overview row. Position N in the constructor fills valueN and so column N: name,
         * firmware, sampling rate, op amp, voltage range, termination, resolution, speed, the two
         * event counts, an unused "-", time to start, time to stop and another "-".
         */
        public class Record {

        private SimpleStringProperty value0;
        private SimpleStringProperty value1;
        private SimpleStringProperty value2;
        private SimpleStringProperty value3;
        private SimpleStringProperty value4;
        private SimpleStringProperty value5;
        private SimpleStringProperty value6;
        private SimpleStringProperty value7;
        private SimpleStringProperty value8;
        private SimpleStringProperty value9;
        private SimpleStringProperty value10;
        private SimpleStringProperty value11;
        private SimpleStringProperty value12;
        private SimpleStringProperty value13;

        /**
         * Takes the fourteen column strings in column order and wraps each in its own property.
         */
        public Record(String value0, String value1, String value2, String value3, String value4, String value5, String value6, String value7, String value8, String value9, String value10, String value11, String value12, String value13) {
            this.value0 = new SimpleStringProperty(value0);
            this.value1 = new SimpleStringProperty(value1);
            this.value2 = new SimpleStringProperty(value2);
            this.value3 = new SimpleStringProperty(value3);
            this.value4 = new SimpleStringProperty(value4);
            this.value5 = new SimpleStringProperty(value5);
            this.value6 = new SimpleStringProperty(value6);
            this.value7 = new SimpleStringProperty(value7);
            this.value8 = new SimpleStringProperty(value8);
            this.value9 = new SimpleStringProperty(value9);
            this.value10 = new SimpleStringProperty(value10);
            this.value11 = new SimpleStringProperty(value11);
            this.value12 = new SimpleStringProperty(value12);
            this.value13 = new SimpleStringProperty(value13);
        }

        /**
         * Without a value0Property method, PropertyValueFactory reads this getter once into a
         * read-only wrapper, so later calls to setValue0 do not refresh a shown cell; the table is
         * refreshed by replacing its item list.
         */
        public String getValue0() {
            return value0.get();
        }
        public void setValue0(String val) {
            this.value0.set(val);
        }

        public String getValue1() {
            return value1.get();
        }
        public void setValue1(String val) {
            this.value1.set(val);
        }

        public String getValue2() {
            return value2.get();
        }
        public void setValue2(String val) {
            this.value2.set(val);
        }

        public String getValue3() {
            return value3.get();
        }
        public void setValue3(String val) {
            this.value3.set(val);
        }

        public String getValue4() {
            return value4.get();
        }
        public void setValue4(String val) {
            this.value4.set(val);
        }

        public String getValue5() {
            return value5.get();
        }
        public void setValue5(String val) {
            this.value5.set(val);
        }

        public String getValue6() {
            return value6.get();
        }
        public void setValue6(String val) {
            this.value6.set(val);
        }

        public String getValue7() {
            return value7.get();
        }
        public void setValue7(String val) {
            this.value7.set(val);
        }

        public String getValue8() {
            return value8.get();

        }
        public void setValue8(String val) {
            this.value8.set(val);
        }

        public String getValue9() {
            return value9.get();
        }
        public void setValue9(String val) {
            this.value9.set(val);
        }

        public String getValue10() {
            return value10.get();
        }
        public void setValue10(String val) {
            this.value10.set(val);
        }

        public String getValue11() {
            return value11.get();
        }
        public void setValue11(String val) {
            this.value11.set(val);
        }

        public String getValue12() {
            return value12.get();
        }
        public void setValue12(String val) {
            this.value12.set(val);
        }

        public String getValue13() {
            return value13.get();
        }
        public void setValue13(String val) {
            this.value13.set(val);
        }

    }

    /**
     * Lets typed spinner text become a value: anything that is not an int, including an empty or
     * overflowing string, becomes 0, and toString of null yields "null".
     */
    public class SpinnerStringConverter extends StringConverter<Integer> {

        @Override
        public String toString(Integer object) {
            return object + "";
        }

        @Override
        public Integer fromString(String string) {
            // Defaults to 0, so the catch only needs to restore that default.
            int value = 0;

            try {
                value = Integer.parseInt(string);
            } catch (NumberFormatException e) {
                value = 0;
            }

            return value;
        }

    }

}
