/*
 * Takes packets from a DataReader's queue on its own thread and appends them, per module address,
 * to numbered binary files that roll over: whole packets go to .mwav files, and shortened records
 * holding a waveform integral go to .mint files, depending on the configured file content value.
 * Each file starts with a 4-byte frame count that is read when choosing a file to resume and
 * rewritten when a file fills or the saver stops. run must call prepareFiles before
 * prepareStreams, because the streams are opened from the file maps it fills. Every map is keyed
 * by module address.
 */
package processing;

import communication.DeviceModule;
import communication.InputPacket;

import core.Functions;
import core.MainWindow;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/*
 * This class saves data from input packets pulled from buffer in DataReader class.
 * It saves data into .mint and .mwav binary files.
 */
public class Saver implements Runnable {

    //operated dataReader
    private final DataReader dataReader;
    //main folder, where binary files are saved
    private final File mainFolder;
    //hashmap holds BufferedOutputStreams for .mwav files
    private HashMap<Byte, BufferedOutputStream> dataStreams;
    //hashmap holds paths to .mwav files
    private HashMap<Byte, File> dataFiles;
    //hashmap holds information about the number of saved event (in particular .mwav file)
    private HashMap<Byte, Integer> dataFrameCount;

    //hashmap holds BufferedOutputStreams for .mint files
    private HashMap<Byte, BufferedOutputStream> integralStreams;
    //hashmap holds paths to .mint files
    private HashMap<Byte, File> integralFiles;
    //hashmap holds information about the number of saved event (in particular .mint file)
    private HashMap<Byte, Integer> integralFrameCount;

    /**
     * The six maps are filled later by prepareFiles and prepareStreams. The configured location
     * becomes the output folder, and mkdirs is called on it unless it already is a directory.
     */
    public Saver(DataReader dataReader) {
        dataStreams = new HashMap<>();
        dataFiles = new HashMap<>();
        dataFrameCount = new HashMap<>();
        integralStreams = new HashMap<>();
        integralFiles = new HashMap<>();
        integralFrameCount = new HashMap<>();

        System.out.println("saver");
        this.dataReader = dataReader;
        mainFolder = MainWindow.lastConfig.getLocation();
        if (mainFolder.exists()) {
            if (!mainFolder.isDirectory()) {
                mainFolder.mkdirs();
            }
        } else {
            mainFolder.mkdirs();
        }
    }

    @Override
    public void run() {
        // An IOException anywhere ends the loop. The finally block closes every stream before
        // rewriting the headers, so buffered packet bytes reach disk before the count is patched
        // in at offset 0.
        try {
            prepareFiles();
            prepareStreams(dataFiles, dataStreams);
            prepareStreams(integralFiles, integralStreams);

            //take packets from the reader's buffer and write them to files
            // Polls the reader's queue. When it is empty, it sleeps 1 ms instead of blocking.
            while (!Thread.interrupted()) {
                // withdrawInputPacket with wait=false returns null on an empty queue, so this size
                // check guards the use of ip below, provided no other consumer takes the packet in
                // between.
                if (dataReader.getPacketBufferSize() > 0) {
                    boolean slowdown = false;

                    InputPacket ip = dataReader.withdrawInputPacket(false, true);

                    byte ipaddr = ip.getAddress();
                    // When saving is off, the packet is still removed from the queue and simply
                    // dropped.
                    if (MainWindow.lastConfig.isSaveData()) {
                        //SAVING .mwav
                        if (MainWindow.lastConfig.getFileContent() == 0
                                || MainWindow.lastConfig.getFileContent() == 2) {

                            //generate new file for actual device module
                            if (dataFrameCount.get(ipaddr) >= MainWindow.lastConfig.getEventsInFile()) {
                                // Rollover: with 1000 events per file and a count of 1000, the
                                // full file's stream is closed, 1000 is written into its header,
                                // prepareFile moves to the next file number with count 0, and a
                                // new append stream replaces the old one in the map.
                                for (DeviceModule deviceModule : dataReader.getOperatedDevice().getModuleList()) {
                                    if (deviceModule.getAddress() == ipaddr) {
                                        dataStreams.get(ipaddr).close();
                                        setFrameCount(dataFiles.get(ipaddr), dataFrameCount.get(ipaddr));
                                        prepareFile(deviceModule, ".mwav", dataFiles, dataFrameCount);
                                        dataStreams.put(ipaddr, new BufferedOutputStream(new FileOutputStream(dataFiles.get(ipaddr), true)));
                                    }
                                }

                            }
                            // Each packet is flushed at once, so the file body stays current even
                            // though its header count changes only on rollover or at shutdown.
                            BufferedOutputStream fch = dataStreams.get(ipaddr);
                            fch.write(ip.getPacket());
                            fch.flush();
                            dataFrameCount.replace(ipaddr, dataFrameCount.get(ipaddr) + 1);
                        }
                        //SAVING .mint
                        if (MainWindow.lastConfig.getFileContent() == 1 || MainWindow.lastConfig.getFileContent() == 2) {

                            //generate new file for actual device module
                            if (integralFrameCount.get(ipaddr) >= MainWindow.lastConfig.getEventsInFile()) {
                                for (DeviceModule deviceModule : dataReader.getOperatedDevice().getModuleList()) {
                                    if (deviceModule.getAddress() == ipaddr) {
                                        integralStreams.get(ipaddr).close();
                                        setFrameCount(integralFiles.get(ipaddr), integralFrameCount.get(ipaddr));
                                        prepareFile(deviceModule, ".mint", integralFiles, integralFrameCount);
                                        integralStreams.put(ipaddr, new BufferedOutputStream(new FileOutputStream(integralFiles.get(ipaddr), true)));
                                    }
                                }
                            }
                            BufferedOutputStream fch = integralStreams.get(ipaddr);
                            // A .mint record is the first five packet bytes, then the integral of
                            // the packet data, then the six bytes that end two bytes before the
                            // packet's end. For a 40-byte packet that tail is bytes 32 to 37.
                            fch.write(Arrays.copyOfRange(ip.getPacket(), 0, 5));
                            fch.write(Functions.intToByteArray(countIntegral(ip.getData())));
                            fch.write(Arrays.copyOfRange(ip.getPacket(), ip.getPacketLength()
                                    - 8, ip.getPacketLength() - 2));
                            fch.flush();
                            integralFrameCount.replace(ipaddr, integralFrameCount.get(ipaddr) + 1);
                        }
                    }

                    if (slowdown) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                } else {
                    // Sleeping 1 ms keeps the empty-queue poll from spinning. An interrupt during
                    // the sleep returns, and the finally block still closes and counts the files.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        } catch (IOException ex) {
            System.out.println("Saver error. " + ex.getMessage());
        } finally {
            System.out.println("End saver.");
            closeStreams(dataStreams);
            closeStreams(integralStreams);
            writeCounts(dataFiles, dataFrameCount);
            writeCounts(integralFiles, integralFrameCount);
        }
    }

    //initialize objects for saving .mint and .mwav files
    private void prepareFiles() throws IOException {
        // Each module gets a .mwav and a .mint entry, whatever the file content setting is, so
        // both maps always hold every module's address.
        for (DeviceModule deviceModule : dataReader.getOperatedDevice().getModuleList()) {
            prepareFile(deviceModule, ".mwav", dataFiles, dataFrameCount);
            prepareFile(deviceModule, ".mint", integralFiles, integralFrameCount);
        }
    }

    //selects correct .mwav/.mint file and counts its frames
    private void prepareFile(DeviceModule deviceModule, String extension, HashMap<Byte, File> files, HashMap<Byte, Integer> counts) throws IOException {
        // Resumes the highest-numbered existing file named with the module's prefix and the
        // extension. If there is none, number 000000 is used.
        File file = getLastFile(MainWindow.lastConfig.getLocation().getPath(), deviceModule.toString() + "_", extension);
        if (file == null) {
            file = new File(MainWindow.lastConfig.getLocation().getPath() + "/" + deviceModule.toString() + "_000000" + extension);
        }
        int count = 0;
        if (!file.exists()) {
            // A new file gets a zero count as its header, so appended records start after those
            // header bytes.
            file.createNewFile();
            setFrameCount(file, 0);
        } else {
            count = getFrameCount(file);
            if (count >= MainWindow.lastConfig.getEventsInFile()) {
                // If the resumed file is already full, the next number is used. For example, a
                // full mod_000004.mwav leads to mod_000005.mwav being created with count 0.
                file = new File(MainWindow.lastConfig.getLocation().getPath() + "/" + deviceModule.toString() + "_" + fileCountToString(getFileCount(file) + 1) + extension);
                if (!file.exists()) {
                    file.createNewFile();
                    setFrameCount(file, 0);
                    count = 0;
                }
            }
        }
        files.put(deviceModule.getAddress(), file);
        counts.put(deviceModule.getAddress(), count);
    }

    //creates mapping from file paths to BufferedOutputStreams used for saving data
    private void prepareStreams(HashMap<Byte, File> files, HashMap<Byte, BufferedOutputStream> streams) throws IOException {
        // Append mode keeps the header and any records already in a resumed file.
        for (Map.Entry<Byte, File> entry : files.entrySet()) {
            Byte key = entry.getKey();
            File value = entry.getValue();
            streams.put(key, new BufferedOutputStream(new FileOutputStream(value, true)));
        }
    }

    //closes all BufferedOutputStreams in mapping
    private void closeStreams(HashMap<Byte, BufferedOutputStream> streams) {
        for (Map.Entry<Byte, BufferedOutputStream> entry : streams.entrySet()) {
            BufferedOutputStream value = entry.getValue();
            try {
                value.close();
            } catch (IOException ex) {
                System.out.println("Closing error.");
            }
        }
    }

    //writes frame count to the headers of .mint/.mwav files
    private void writeCounts(HashMap<Byte, File> files, HashMap<Byte, Integer> counts) {
        for (Map.Entry<Byte, File> entry : files.entrySet()) {
            Byte key = entry.getKey();
            File value = entry.getValue();
            try {
                setFrameCount(value, counts.get(key));
            } catch (IOException ex) {
                System.out.println("Error writing counts. " + ex);
            }
        }
    }

    //calculates area under at least two points of waveform using trapezoid method
    private int countIntegral(int[] waveform) {
        // Trapezoid rule with int arithmetic: each pair's sum is halved with truncation toward
        // zero, so [3, 4, 6] gives 7/2 + 10/2 = 3 + 5 = 8. Fewer than two samples give 0.
        int sum = 0;
        for (int i = 0; i < waveform.length - 1; i++) {
            sum += (waveform[i] + waveform[i + 1]) / 2;
        }
        return sum;
    }

    //sets frame count in file
    private void setFrameCount(File file, int count) throws FileNotFoundException, IOException {
        // Mode "rw" with a seek to 0 overwrites only the leading count bytes and leaves the
        // records after them untouched.
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(0);
        raf.write(Functions.intToByteArray(count));
        raf.close();
    }

    //gets frame count from file
    private int getFrameCount(File file) throws FileNotFoundException, IOException {
        // The count is taken from the first four bytes of the file, which setFrameCount keeps up
        // to date.
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        raf.seek(0);
        byte[] bytes = new byte[4];
        raf.read(bytes);
        raf.close();
        return Functions.byteArrayToInt(bytes);
    }

    //takes file number from file name 
    private int getFileCount(File file) {
        // Takes the text between the last underscore and the last dot, so "mod_000012.mwav" gives
        // 12. Text that is not numeric makes parseInt throw NumberFormatException.
        String fileName = file.getName();
        String number = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
        return Integer.parseInt(number);
    }

    //returns file count with 6 digits and filling '0'
    private String fileCountToString(int count) {
        // Pads on the left with zeros to six digits, so 5 becomes "000005". Longer numbers are
        // kept whole, so 1234567 stays seven digits.
        String text = "" + count;
        while (text.length() < 6) {
            text = "0" + text;
        }
        return text;
    }

    private File getLastFile(String folder, final String name, final String extension) {
        File fold = new File(folder);
        FilenameFilter ff = new FilenameFilter() {
            @Override
            public boolean accept(File file, String fileName) {
                return fileName.startsWith(name) && fileName.endsWith(extension);
            }
        };

        // Starting from Integer.MIN_VALUE means the first matching file always becomes the current
        // maximum. If no file matches, null is returned.
        int max = Integer.MIN_VALUE;
        File maxFile = null;
        for (File file : fold.listFiles(ff)) {
            int value = getFileCount(file);
            if (value > max) {
                max = value;
                maxFile = file;
            }
        }
        return maxFile;
    }
}
