/*
 * Starts the JavaFX desktop application. main reads the last saved AppConfig from a file in the
 * working directory, or builds a default one, then hands control to launch and, once the
 * application exits, writes lastConfig back to the same file. start loads the main FXML layout,
 * gives its controller the stage, starts a background ConnectedDevices thread with that controller
 * and shows the window; stop interrupts that thread. Because lastConfig is saved only after launch
 * returns, whatever the GUI changed in it during the session is what gets persisted.
 */
package core;

import communication.ConnectedDevices;

import gui.FXMLDocumentController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javafx.application.Application;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MainWindow extends Application {
    
    /**
     * Static so the GUI can reach it, and set before launch. If loading fails the default
     * configuration is used, as on a first start.
     */
    public static AppConfig lastConfig;
    private static final String LAST_CONFIG_FILE_STRING = "mstripscfg.conf";
    private FXMLDocumentController documentController;
    /**
     * Background worker created in start and interrupted in stop.
     */
    private Thread connectedDevices;
    
    @Override
    public void start(Stage primaryStage) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/gui/FXMLDocument.fxml"));
        Parent root = loader.load();
        documentController = loader.getController();
        Scene scene = new Scene(root);
        
        primaryStage.setTitle("ADC Multi-channel System");
        primaryStage.setScene(scene);
        Image icon = new Image(this.getClass().getResourceAsStream("/gui/img/icon1.png"));
        primaryStage.getIcons().add(icon);
        primaryStage.setMinHeight(400.0);
        primaryStage.setMinWidth(800.0);
        
        // Closing the main window first closes the controller's other stages.
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                documentController.closeStages();
                System.out.println("Main window closed.");
            }
        });

        documentController.setSceneObject(primaryStage);
        
        // The worker is started before the window is shown.
        connectedDevices = new Thread(new ConnectedDevices(documentController));
        connectedDevices.start();
        
        primaryStage.show();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        connectedDevices.interrupt();
    }

    
    
    /**
     * Loads the last configuration, launches the application and saves
     * the configuration after it exits.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        // load last config
        File file = new File(LAST_CONFIG_FILE_STRING);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file);
                    ObjectInputStream ois = new ObjectInputStream(fis)) {
                // AppConfig declares no serialVersionUID, so changing its fields can make an older
                // saved file fail to deserialize; the catch below then falls back to defaults.
                lastConfig = (AppConfig) ois.readObject();
            } catch (IOException | ClassNotFoundException ex) {
                System.err.println("Error in loading configuration: " + ex);
                lastConfig = new AppConfig();
            }
        } else {
            // create default config on first start-up
            lastConfig = new AppConfig();
        }
        
        // Blocks until the JavaFX application exits, so the save below runs only after the window
        // has closed.
        launch(args);
        
        // save config on exiting 
        try {
            FileOutputStream fos;
            // Overwrites the file read above, or creates it on first run.
            fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(lastConfig);
            oos.close();
            fos.close();
        } catch (IOException ex) {
            System.err.println("Error in saving configuration: " + ex);
        }        
    }
    
}
