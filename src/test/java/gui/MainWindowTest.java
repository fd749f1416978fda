/*
 * Starts the real MainWindow once through TestFX and clicks through it as a user would. Before
 * each test, a new default configuration with a temporary data folder replaces
 * MainWindow.lastConfig. After each test, every stage except the main window is closed, a running
 * acquisition is stopped and the crate is disconnected, so each test begins disconnected. Tree
 * helpers take the root's first child as the crate and its children as modules in address order.
 * Helpers also read an icon's hue to tell a module's state.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import core.AppConfig;
import core.MainWindow;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The jobs as a user does them in the real main window, started as MainWindow starts it, with
 * the FTDI stand-in's default crate (modules 1, 2 and 3).
 */
class MainWindowTest extends FxRobot {

    /**
     * The crate's tree label, which also starts its messages.
     */
    private static final String CRATE = "ADC crate FT000001";
    private static Application application;

    @BeforeAll
    static void startMainWindow() throws Exception {
        // The window starts from default settings.
        MainWindow.lastConfig = new AppConfig();
        FxToolkit.registerPrimaryStage();
        application = FxToolkit.setupApplication(MainWindow.class);
    }

    @AfterAll
    static void closeMainWindow() throws Exception {
        FxToolkit.cleanupApplication(application);
    }

    @BeforeEach
    void freshConfiguration() throws Exception {
        MainWindow.lastConfig = new AppConfig();
        MainWindow.lastConfig.setLocation(Files.createTempDirectory("data").toFile());
    }

    @AfterEach
    void stopDisconnectAndCloseWindows() {
        interact(() -> {
            // A copy of the list, because closing a stage removes it from Window.getWindows()
            // during the loop.
            for (Window window : List.copyOf(Window.getWindows())) {
                if (window instanceof Stage && !"ADC Multi-channel System".equals(((Stage) window).getTitle())) {
                    ((Stage) window).close();
                }
            }
        });
        // The button is enabled only while acquisition runs. The Acquisition tab is opened first
        // so the button can be clicked.
        if (!lookup("#stopAcqButton").queryButton().isDisabled()) {
            clickOn("Acquisition");
            clickOn("#stopAcqButton");
        }
        // The button reads Disconnect only while a crate is connected.
        if (lookup("#connectButton").queryButton().getText().equals("Disconnect")) {
            clickOn("#connectButton");
        }
    }

    private TreeView<MyTreeItem> tree() {
        return lookup("#moduleListView").query();
    }

    private TreeItem<MyTreeItem> crate() {
        return tree().getRoot().getChildren().get(0);
    }

    private TreeItem<MyTreeItem> module(int index) {
        return crate().getChildren().get(index);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Fails the test with a timeout after 8 s.
        WaitForAsyncUtils.waitFor(8, TimeUnit.SECONDS, condition);
    }

    private void connect() throws Exception {
        ComboBox<?> devices = lookup("#deviceComboBox").query();
        // The device list fills asynchronously. Connecting is complete once the tree shows one
        // crate with three modules.
        await(() -> !devices.getItems().isEmpty());
        interact(() -> devices.getSelectionModel().selectFirst());
        clickOn("#connectButton");
        await(() -> tree().getRoot().getChildren().size() == 1 && crate().getChildren().size() == 3);
    }

    private void clickTreeCell(String text) throws Exception {
        // Waits until a cell with that exact text exists, such as "Module 2" or the crate label.
        await(() -> lookup(".tree-cell").match((TreeCell<?> cell) -> text.equals(cell.getText())).tryQuery().isPresent());
        clickOn(lookup(".tree-cell").match((TreeCell<?> cell) -> text.equals(cell.getText())).queryAs(Node.class));
    }

    private void sendConfiguration(String item) throws Exception {
        clickTreeCell(item);
        clickOn("Configuration");
        clickOn("#sendConfigButton");
        // The graph menus follow the configuration of the clicked items.
        clickTreeCell(item);
    }

    private void start() throws Exception {
        clickOn("Acquisition");
        clickOn("#startAcqButton");
    }

    private static double iconHue(TreeItem<MyTreeItem> item) {
        // Hue, in degrees, of the pixel at (8, 8) of the item's icon.
        return ((ImageView) item.getGraphic()).getImage().getPixelReader().getColor(8, 8).getHue();
    }

    private static boolean isGreen(TreeItem<MyTreeItem> item) {
        // Green covers hues 90 to 150, yellow 40 to 70: a hue of 60 is yellow and not green.
        return Math.abs(iconHue(item) - 120) < 30;
    }

    private static boolean isYellow(TreeItem<MyTreeItem> item) {
        return Math.abs(iconHue(item) - 55) < 15;
    }

    private Stage stage(String title) throws Exception {
        // Waits up to 8 s for a stage with that title, then returns the first one.
        await(() -> Window.getWindows().stream().anyMatch(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())));
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get();
    }

    private void closeAlert(String title) throws Exception {
        DialogPane pane = (DialogPane) stage(title).getScene().getRoot();
        // Fired on the JavaFX thread instead of clicked, as the alert may open anywhere.
        interact(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
    }

    private void setText(Stage stage, String id, String text) {
        // Sets the text directly, without typing.
        interact(() -> ((TextField) stage.getScene().lookup(id)).setText(text));
    }

    @Test
    void connectShowsTheCrateAndItsModulesAndClearEmptiesTheMessages() throws Exception {
        connect();
        assertEquals(CRATE, crate().getValue().toString());
        assertEquals("Module 1", module(0).getValue().toString());
        assertEquals("Module 3", module(2).getValue().toString());
        TextArea messages = lookup("#messageArea").query();
        assertTrue(messages.getText().contains(CRATE + ": Device connected."));

        clickOn("#clearMessageArea");
        // Clear leaves the message area empty.
        assertEquals("", messages.getText());
    }

    @Test
    void resetDiscoversTheModulesAgain() throws Exception {
        connect();
        // The live status goes on during the reset, with the removed module no longer selected.
        clickTreeCell("Module 1");
        clickOn("#resetButton");
        TextArea messages = lookup("#messageArea").query();
        // Reset finishes in the background; once its message appears, the three modules are listed
        // again.
        await(() -> messages.getText().contains(CRATE + ": Reset."));
        assertEquals(3, crate().getChildren().size());
    }

    @Test
    void selectingAModuleFillsTheStatePanelAndTheOverview() throws Exception {
        connect();
        clickTreeCell("Module 2");
        // The firmware number 102 read from module 2 at discovery.
        assertTrue(lookup("#modStateItem1").queryLabeled().getText().contains("Firmware number: 102"));
        TableView<FXMLDocumentController.Record> overview = lookup("#overviewTableView").query();
        await(() -> overview.getItems().size() == 3);
        // Row 1 is module 2, whose voltage range 1 reads "+/- 1 V".
        assertEquals("+/- 1 V", overview.getItems().get(1).getValue4());
    }

    @Test
    void sendConfigurationToTheCrateConfiguresEveryModule() throws Exception {
        connect();
        sendConfiguration(CRATE);
        for (TreeItem<MyTreeItem> module : crate().getChildren()) {
            assertTrue(module.getValue().getFormSettings().isConfigurated());
            // Every module is marked configured and shows a yellow icon.
            assertTrue(isYellow(module));
        }
        // The crate's configuration reached its modules, so a module's graph menus open.
        clickTreeCell("Module 1");
        // Start and the graph menu item open for a module configured through its crate.
        assertFalse(lookup("#startAcqButton").queryButton().isDisabled());
        MenuBar menus = lookup(".menu-bar").query();
        assertFalse(menus.getMenus().get(1).getItems().get(1).isDisable());
    }

    @Test
    void sendConfigurationRefusesModulesWhosePolarityDiffers() throws Exception {
        connect();
        clickTreeCell("Module 1");
        ComboBox<ComboBoxItem> polarity = lookup("#polarity").query();
        // Only module 1 gets negative polarity. With Control held, module 2 is added to the
        // selection, so the two differ and the send is refused.
        interact(() -> polarity.getSelectionModel().select(ComboBoxItems.NEGATIVE_POLARITY));
        press(KeyCode.CONTROL);
        clickTreeCell("Module 2");
        release(KeyCode.CONTROL);
        clickOn("#sendConfigButton");
        TextArea messages = lookup("#messageArea").query();
        assertTrue(messages.getText().contains("Wrong settings in form."));
        assertFalse(module(0).getValue().getFormSettings().isConfigurated());
    }

    @Test
    void startTurnsTheModulesGreenAndStopTurnsThemBack() throws Exception {
        connect();
        sendConfiguration(CRATE);
        start();
        // The live status a second later still has them green, as they keep sending events.
        Thread.sleep(2500);
        for (TreeItem<MyTreeItem> module : crate().getChildren()) {
            assertTrue(isGreen(module));
        }
        clickOn("#stopAcqButton");
        for (TreeItem<MyTreeItem> module : crate().getChildren()) {
            assertTrue(isYellow(module));
        }
    }

    @Test
    void sendTriggerBringsAnEventFromAModuleInTriggerMode() throws Exception {
        connect();
        clickTreeCell("Module 2");
        ComboBox<ComboBoxItem> startMode = lookup("#startmode").query();
        // With trigger start, module 2 makes no events until Send trigger, so column 9 of its row
        // goes from "0" to "1".
        interact(() -> startMode.getSelectionModel().select(ComboBoxItems.TRIGGER));
        sendConfiguration("Module 2");
        start();
        TableView<FXMLDocumentController.Record> overview = lookup("#overviewTableView").query();
        await(() -> overview.getItems().size() == 3 && overview.getItems().get(1).getValue9().equals("0"));

        clickOn("#sendTriggerButton");
        await(() -> overview.getItems().get(1).getValue9().equals("1"));
    }

    @Test
    void autoStartStartsTheModuleAfterItsDelay() throws Exception {
        connect();
        sendConfiguration("Module 3");
        clickOn("Acquisition");
        clickOn("#autoStartCheckBox");
        Spinner<Integer> seconds = lookup("#autoStartSecondSpinner").query();
        // Auto start with a 2 s delay: the module is still yellow just after Start and turns green
        // within the 8 s wait.
        interact(() -> seconds.getValueFactory().setValue(2));
        clickOn("#startAcqButton");
        assertTrue(isYellow(module(2)));
        await(() -> isGreen(module(2)));
    }

    @Test
    void autoStartCheckBoxFollowsTheSelectedModule() throws Exception {
        connect();
        clickTreeCell("Module 1");
        clickOn("Acquisition");
        CheckBox autoStart = lookup("#autoStartCheckBox").query();
        // The check box holds a setting of each module: it clears for module 2 and comes back for
        // module 1.
        clickOn(autoStart);
        clickTreeCell("Module 2");
        assertFalse(autoStart.isSelected());
        clickTreeCell("Module 1");
        assertTrue(autoStart.isSelected());
        assertTrue(module(0).getValue().getFormSettings().isAutoStart());
    }

    @Test
    void signalGraphAndBothGraphsShowAWaveformModule() throws Exception {
        connect();
        clickTreeCell("Module 1");
        ComboBox<ComboBoxItem> mode = lookup("#mode").query();
        interact(() -> mode.getSelectionModel().select(ComboBoxItems.WAVEFORM));
        // Waveform mode with 40 samples.
        interact(() -> lookup("#count").queryAs(TextField.class).setText("40"));
        sendConfiguration("Module 1");
        start();
        // Graphs open only after the module is running, so they have data to show.
        await(() -> module(0).getValue().getModule().isActive());

        clickOn("Graphs").clickOn("Signal graph");
        XYChart<?, ?> signal = (XYChart<?, ?>) stage("Signal Graph - Module 1").getScene().lookup("#graph");
        await(() -> !signal.getData().get(0).getData().isEmpty());

        clickOn("Graphs").clickOn("Signal & Spectrum");
        XYChart<?, ?> both = (XYChart<?, ?>) stage("Signal & Spectrum - Module 1").getScene().lookup("#graph");
        await(() -> !both.getData().get(0).getData().isEmpty());
    }

    @Test
    void spectrumGraphAndNumberPanelShowASampleModuleAndKeepItAfterStop() throws Exception {
        connect();
        sendConfiguration("Module 2");
        start();
        await(() -> module(1).getValue().getModule().isActive());

        clickOn("Graphs").clickOn("Spectrum graph");
        XYChart<?, ?> spectrum = (XYChart<?, ?>) stage("Spectrum Graph - Module 2").getScene().lookup("#graph");
        await(() -> !spectrum.getData().get(0).getData().isEmpty());

        clickOn("Graphs").clickOn("Number panel");
        TableView<?> numbers = (TableView<?>) stage("Number Panel - Module 2").getScene().lookup("#table");
        await(() -> !numbers.getItems().isEmpty());
        // The first column of the number panel names the module.
        assertEquals("Module 2", ((TableColumn<?, ?>) numbers.getColumns().get(0)).getCellData(0));

        Stage main = stage("ADC Multi-channel System");
        // The graph windows may cover the main window, so it is brought to the front before Stop
        // is clicked.
        interact(main::toFront);
        clickOn("#stopAcqButton");
        // Stop clears the active flag at once.
        assertFalse(module(1).getValue().getModule().isActive());
        // Past one spectrum refresh (2 s), read on the JavaFX thread between two refreshes: both
        // windows keep the stopped module's data.
        Thread.sleep(2500);
        interact(() -> assertFalse(spectrum.getData().get(0).getData().isEmpty()));
        interact(() -> assertFalse(numbers.getItems().isEmpty()));
    }

    @Test
    void spectrumGraphOfTwoModulesDrawsEachBarOnce() throws Exception {
        connect();
        sendConfiguration(CRATE);
        start();
        clickTreeCell("Module 1");
        // Both modules are selected, so the graph title names no module and there is one series
        // per module.
        press(KeyCode.CONTROL);
        clickTreeCell("Module 2");
        release(KeyCode.CONTROL);
        clickOn("Graphs").clickOn("Spectrum graph");
        XYChart<?, ?> spectrum = (XYChart<?, ?>) stage("Spectrum Graph").getScene().lookup("#graph");
        await(() -> !spectrum.getData().get(1).getData().isEmpty());
        interact(() -> {
            // One bar a value, except that the last, partial bin may give its value twice.
            for (XYChart.Series<?, ?> series : spectrum.getData()) {
                // Bars at 0, 10, 20 and 20 give 4 bars and 3 distinct values, which passes; a
                // third 20 would fail.
                assertTrue(series.getData().size() <= 1 + series.getData().stream().map(XYChart.Data::getXValue).distinct().count());
            }
        });
    }

    @Test
    void overviewContextMenuHidesAColumn() {
        TableView<?> overview = lookup("#overviewTableView").query();
        // Item 8 of the context menu belongs to column 8.
        CheckMenuItem eventsPerSecond = (CheckMenuItem) overview.getContextMenu().getItems().get(8);
        assertEquals("Events/s", eventsPerSecond.getText());
        interact(() -> {
            // Unchecked first, then fired, as a user's click would uncheck the item and run its
            // action.
            eventsPerSecond.setSelected(false);
            eventsPerSecond.fire();
        });
        assertFalse(overview.getColumns().get(8).isVisible());
        // The column's visibility is stored in the configuration under its title.
        assertFalse(MainWindow.lastConfig.getOverviewColumnsEnable().get("Events/s"));
    }

    @Test
    void addressingOkStoresTheFormAndRefusesBroadcastAddress256() throws Exception {
        clickOn("Options").clickOn("Addressing properties");
        Stage dialog = stage("Modules addressing properties");
        // 256 does not fit the one-byte range of 0 to 255. The whole form is then refused, so the
        // label is not stored either, and the dialog stays open.
        setText(dialog, "#broadcastAddressTextField", "256");
        setText(dialog, "#modulesLabelTextField", "Channel");
        clickOn("#okButton");
        closeAlert("Input error");
        assertTrue(dialog.isShowing());
        assertEquals(0, MainWindow.lastConfig.getBroadcastAddress());
        assertEquals("Module", MainWindow.lastConfig.getModulesLabel());

        // 200 is accepted, and OK stores the new label together with it.
        setText(dialog, "#broadcastAddressTextField", "200");
        clickOn("#okButton");
        assertFalse(dialog.isShowing());
        assertEquals(200, MainWindow.lastConfig.getBroadcastAddress());
        assertEquals("Channel", MainWindow.lastConfig.getModulesLabel());
    }

    @Test
    void addressingApplyStoresTheFormAndKeepsTheDialogOpen() throws Exception {
        clickOn("Options").clickOn("Addressing properties");
        Stage dialog = stage("Modules addressing properties");
        setText(dialog, "#modulesLabelTextField", "Channel");
        // An address edit cancelled with Escape leaves nothing behind for the next edit.
        TableCell<?, ?> address = lookup(".table-cell").match((TableCell<?, ?> cell) -> "2".equals(cell.getText())
                && cell.getTableColumn().getText().equals("Address")).query();
        // Double-clicking starts an edit, 7 is typed and Escape cancels it.
        doubleClickOn(address).clickOn(address).write("7").type(KeyCode.ESCAPE);
        // Past the double-click time, so the next two clicks count as a new double click.
        sleep(1000);
        // Opening the edit again shows the stored 2, not the cancelled 7.
        doubleClickOn(address);
        assertEquals("2", ((TextField) address.getGraphic()).getText());
        type(KeyCode.ESCAPE);
        // Apply stores the label and keeps the dialog open.
        clickOn("#applyButton");
        assertTrue(dialog.isShowing());
        assertEquals("Channel", MainWindow.lastConfig.getModulesLabel());
    }

    @Test
    void storeDataOkStoresTheFormAndRefusesZeroEventsPerFile() throws Exception {
        clickOn("Options").clickOn("Store data properties");
        Stage dialog = stage("Store data properties");
        // Turns on saving and the events limit, then enters 0 events, which is refused. The
        // defaults, 100000 events and saving off, stay in place.
        clickOn("#saveData");
        clickOn("#limitEvents");
        setText(dialog, "#eventsInFile", "0");
        clickOn("#okButton");
        closeAlert("Input error");
        assertTrue(dialog.isShowing());
        assertEquals(100000, MainWindow.lastConfig.getEventsInFile());
        assertFalse(MainWindow.lastConfig.isSaveData());

        // 500 is accepted, and saving is turned on with it.
        setText(dialog, "#eventsInFile", "500");
        clickOn("#okButton");
        assertFalse(dialog.isShowing());
        assertTrue(MainWindow.lastConfig.isSaveData());
        assertEquals(500, MainWindow.lastConfig.getEventsInFile());
    }
}
