/*
 * Starts the program's own main in a child JVM whose working folder holds a damaged
 * mstripscfg.conf. The test expects the main window to show, which CloseWhenShown reports on its
 * output before exiting, and expects the file to be rewritten as a default AppConfig. A second
 * test checks the default data folder.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest {

    /**
     * Runs the program's own main and closes the main window once it shows.
     */
    public static class CloseWhenShown {
        public static void main(String[] args) throws Exception {
            // Every 200 ms, looks for the main window on the JavaFX thread. Platform.runLater
            // throws IllegalStateException until the toolkit has started; that exception is
            // ignored and the loop tries again.
            Thread closer = new Thread(() -> {
                while (true) {
                    try {
                        Thread.sleep(200);
                        Platform.runLater(() -> {
                            for (Window window : Window.getWindows()) {
                                if (window.isShowing() && "ADC Multi-channel System".equals(((Stage) window).getTitle())) {
                                    // The test searches the child's output for this line.
                                    System.out.println("main window shown");
                                    Platform.exit();
                                }
                            }
                        });
                    } catch (IllegalStateException notStartedYet) {
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            });
            // A daemon thread, so it does not keep the child JVM running after the JavaFX exit.
            closer.setDaemon(true);
            closer.start();
            MainWindow.main(args);
        }
    }

    @Test
    void aDamagedConfigurationFileStartsWithTheDefaultsAndIsRewrittenAtExit(@TempDir Path folder) throws Exception {
        File file = folder.resolve("mstripscfg.conf").toFile();
        Files.writeString(file.toPath(), "damaged");

        List<String> command = new ArrayList<>();
        // The same java binary and class path as this test.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        // Passes these four JavaFX settings on, so the child renders the same way as the test JVM.
        for (String property : new String[]{"glass.platform", "monocle.platform", "prism.order", "prism.text"}) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.add(CloseWhenShown.class.getName());
        // The child starts in the temporary folder, where it finds the damaged file. Its error
        // output is merged in, so a failure prints it with the assertion.
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        String output;
        try {
            // Waits up to 60 s. The finally block kills the child if it is still running.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            output = new String(process.getInputStream().readAllBytes());
        } finally {
            process.destroyForcibly();
        }
        assertTrue(output.contains("main window shown"), output);

        // The file now deserializes as an AppConfig whose broadcast address is 0, the default.
        try (ObjectInputStream saved = new ObjectInputStream(new FileInputStream(file))) {
            AppConfig config = assertInstanceOf(AppConfig.class, saved.readObject());
            assertEquals(0, config.getBroadcastAddress());
        }
    }

    @Test
    void theDefaultDataFolderIsInsideTheWorkingFolder() {
        assertEquals(new File(System.getProperty("user.dir"), "Data"), new AppConfig().getLocation());
    }
}
