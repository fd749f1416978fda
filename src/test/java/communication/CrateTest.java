/*
 * Drives Device against a freshly connected crate in each test and checks the results through the
 * reader's last packets, the saved files, the DataReader and the timer maps. Before each test, a
 * new configuration with an empty temporary data folder replaces the shared MainWindow.lastConfig.
 * ConnectTask then runs on the test thread and returns the discovered modules. After each test,
 * the connection is closed on the JavaFX thread and the saver thread is joined. Asynchronous
 * results are polled through await.
 */
package communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ftdi.FTDevice;

import core.AppConfig;
import core.Functions;
import core.MainWindow;

import gui.FXMLDocumentController;
import gui.MyTreeItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import processing.DataReader;

import tasks.ConnectTask;

/**
 * The crate protocol end to end: Device and its tasks against the FTDI stand-in's default crate,
 * modules 1, 2 and 3.
 */
class CrateTest {

    /**
     * Loaded once on the JavaFX thread and shared by all tests; each new Device receives it.
     */
    private static FXMLDocumentController controller;
    private Device device;
    private List<DeviceModule> modules;

    @BeforeAll
    static void loadMainWindow() throws Exception {
        FxToolkit.registerPrimaryStage();
        controller = WaitForAsyncUtils.asyncFx(() -> {
            FXMLLoader loader = new FXMLLoader(MainWindow.class.getResource("/gui/FXMLDocument.fxml"));
            MainWindow.lastConfig = new AppConfig();
            loader.load();
            return loader.<FXMLDocumentController>getController();
        }).get();
    }

    @BeforeEach
    void connect() throws Exception {
        // Replaced for every test, so saving and events-per-file settings changed by one test do
        // not reach the next, and saved files land in an empty folder.
        MainWindow.lastConfig = new AppConfig();
        MainWindow.lastConfig.setLocation(Files.createTempDirectory("data").toFile());
        // The first device in the list returned by getDevices.
        device = new Device(FTDevice.getDevices(true).get(0), controller);
        ConnectTask task = new ConnectTask(device);
        // run is called directly, so discovery has finished on this thread before get returns the
        // module list.
        task.run();
        modules = task.get();
    }

    @AfterEach
    void disconnect() throws Exception {
        // Waits for closeConnection to finish on the JavaFX thread, then for the saver thread to
        // end, so the next connect never overlaps an old saver.
        WaitForAsyncUtils.asyncFx(() -> {
            device.closeConnection();
            return null;
        }).get();
        device.dataSaver.join();
    }

    /**
     * Polls every 10 ms, up to 300 times (about 3 s), and returns null if the value never came;
     * callers assert on that.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300 && value.get() == null; i++) {
            Thread.sleep(10);
        }
        return value.get();
    }

    @Test
    void discoveryFindsTheModulesWithFirmwareAndBoardConfiguration() {
        // Module 1 answered voltage range 5 and a non-zero termination code, module 2 range 1 and
        // code 0.
        assertEquals(3, modules.size());
        DeviceModule first = device.getModuleMap().get((byte) 1);
        assertEquals("101", first.getFirmwareNum());
        assertEquals(5, first.getVoltageRange());
        assertEquals("1 MOhm", first.getTerminationResistance());
        DeviceModule second = device.getModuleMap().get((byte) 2);
        assertEquals("102", second.getFirmwareNum());
        assertEquals(1, second.getVoltageRange());
        assertEquals("50 Ohm", second.getTerminationResistance());
    }

    @Test
    void waveformConfigurationGivesCheckedPacketsOfItsLength() throws Exception {
        byte address = 2;
        // Queued, so all six commands leave in one write once disableOutQueue runs.
        device.enableOutQueue();
        device.sendMode(address, Device.Mode.WAVEFORM, Device.StartMode.TRIGGER, Device.EndMode.NUM_OF_SAMPLES);
        device.sendPretrig(address, 5);
        device.sendCount(address, 40);
        device.sendPosttrig(address, 5);
        device.sendInhibitClear(address);
        device.sendTriggerCommand(address);
        device.disableOutQueue();

        // Packets of any other length give null, so await keeps polling. The awaited 50 samples
        // are pretrig 5 + count 40 + posttrig 5.
        InputPacket packet = await(() -> {
            InputPacket last = device.readLastPacket(address);
            return last != null && last.getData().length == 50 ? last : null;
        });
        assertNotNull(packet);
        // 2 × 50 + 15 = 115 bytes.
        assertEquals(InputPacket.countPacketSize(50), packet.getPacketLength());
        assertTrue(packet.checkPacket());
        // Before the pulse the samples stay at the base line, 0 V.
        assertEquals(32768, packet.getData()[0]);

        // A copy, so the packet the reader keeps stays intact. Byte 20 lies among the samples
        // (bytes 7 to 106), and changing it changes the byte sum.
        byte[] damaged = packet.getPacket().clone();
        damaged[20]++;
        assertFalse(new InputPacket(damaged).checkPacket());
    }

    @Test
    void readerSkipsNoiseLeftAfterALongPacketAndReadsOn() throws Exception {
        // A packet of 65535 samples from module 1, whose samples hold the header marker pair,
        // comes in three reads together with noise that has no header. Parts of the long packet
        // stay in the reader's buffer past the pending noise.
        byte[] stream = new byte[150000];
        // Fills bytes 1 to 131083 with the pairs 0xFF 0xF0, a packet of 65535 samples being 131085
        // bytes long. The 18915 bytes after it stay zero.
        for (int i = 1; i < InputPacket.countPacketSize(65535) - 1; i += 2) {
            stream[i] = (byte) 0xFF;
            stream[i + 1] = (byte) 0xF0;
        }
        // Address 1 at byte 0, and N = 65535 in bytes 5 and 6; bytes 1 and 2 already hold the
        // header.
        stream[0] = 1;
        stream[5] = (byte) 0xFF;
        stream[6] = (byte) 0xFF;
        // The bytes are put into the FTDevice's private pending buffer through reflection, while
        // holding the lock of the device object.
        Field pending = FTDevice.class.getDeclaredField("pending");
        pending.setAccessible(true);
        synchronized (device.ftDevice) {
            ((ByteArrayOutputStream) pending.get(device.ftDevice)).writeBytes(stream);
        }
        assertNotNull(await(() -> device.readLastPacket((byte) 1)));
        // Gives the reader time to go through the zeros after the long packet before module 3 is
        // asked.
        Thread.sleep(200);

        // An ordinary event from module 3 has to arrive afterwards.
        device.sendMode((byte) 3, Device.Mode.SAMPLE, Device.StartMode.TRIGGER);
        device.sendInhibitClear((byte) 3);
        device.sendTriggerCommand((byte) 3);
        assertNotNull(await(() -> device.readLastPacket((byte) 3)));
    }

    @Test
    void anInterruptEndsAWaitForPackets() throws Exception {
        DataReader reader = device.getDataReader();
        // The first argument true makes the call wait; with no module started, no packet ever
        // comes. The daemon flag keeps a stuck thread from holding the JVM, and join waits at most
        // 2 s.
        Thread consumer = new Thread(() -> reader.withdrawInputPacket(true, true));
        consumer.setDaemon(true);
        consumer.start();
        Thread.sleep(200);
        consumer.interrupt();
        consumer.join(2000);
        assertFalse(consumer.isAlive());
    }

    @Test
    void saverWritesFramesAndStartsANewFileAtTheLimit() throws Exception {
        // The running saver was started with saving off, as the configuration had it.
        device.resetDevice();
        MainWindow.lastConfig.setSaveData(true);
        MainWindow.lastConfig.setEventsInFile(2);
        device.startDataSaver();
        // In trigger start mode the module makes no events of its own, only the three asked for.
        device.sendMode((byte) 3, Device.Mode.SAMPLE, Device.StartMode.TRIGGER);
        device.sendInhibitClear((byte) 3);
        for (int i = 0; i < 3; i++) {
            device.sendTriggerCommand((byte) 3);
        }
        File second = new File(MainWindow.lastConfig.getLocation(), "Module 3_000001.mwav");
        // Waits until the second file holds more than its 4-byte frame count.
        assertNotNull(await(() -> second.length() > 4 ? second : null));

        // Disconnecting ends the saver, so both files are complete before they are read. The
        // closing connect leaves a connection for the @AfterEach disconnect to close.
        disconnect();
        File first = new File(MainWindow.lastConfig.getLocation(), "Module 3_000000.mwav");
        assertEquals(2, frameCount(first));
        assertEquals(1, frameCount(second));
        // One frame: count, then the packet of one sample.
        assertEquals(4 + InputPacket.countPacketSize(1), second.length());
        connect();
    }

    /**
     * The first four bytes of a file hold its frame count.
     */
    private static int frameCount(File file) throws Exception {
        byte[] count = new byte[4];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.readFully(count);
        }
        return Functions.byteArrayToInt(count);
    }

    @Test
    void durationTimerStopsItsModule() throws Exception {
        DeviceModule module = device.getModuleMap().get((byte) 1);
        TreeItem<MyTreeItem> item = new TreeItem<>(new MyTreeItem(module));
        // The form settings and the active flag are set as a start would set them, and the timer
        // stops the module after 1 s.
        item.getValue().getFormSettings().setStart(true);
        module.setActive(true);
        item.getValue().getFormSettings().setAutoStopSeconds(1);
        // PEAK_DETECT, so the module makes events by itself.
        device.sendMode(module.getAddress(), Device.Mode.SAMPLE, Device.StartMode.PEAK_DETECT);
        device.sendInhibitClear(module.getAddress());
        device.newDurationTimer(item);

        // The map is empty once the timer has ended. waitForFxEvents lets the runLater block of
        // countedDown run before the form and module are checked.
        assertNotNull(await(() -> device.getDurationTimers().isEmpty() ? true : null));
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(item.getValue().getFormSettings().isStart());
        assertFalse(module.isActive());
        // The module made events by itself until the timer stopped it, and makes none after.
        InputPacket last = device.readLastPacket(module.getAddress());
        assertNotNull(last);
        // If no event comes within 400 ms, the last packet stays the same object.
        Thread.sleep(400);
        assertSame(last, device.readLastPacket(module.getAddress()));
    }
}
