/*
 * Holds the application's user settings as one serializable object: device addressing (slot count,
 * broadcast address and a slot-to-address table), the overview table's column titles and which of
 * them are shown, and data-saving options (whether to save, whether to limit events, events per
 * file, target folder and a file content code). The constructor fills in every default. Each other
 * member is a plain getter or setter that returns or stores the field itself, so maps and files
 * passed in or out are shared, not copied. Because the whole object is serialized, its fields make
 * up the saved configuration format.
 */
package core;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class AppConfig implements Serializable {
    
    private String string;
    private int activeSlots;
    private int broadcastAddress;
    private String modulesLabel;
    /**
     * Each title is also a key in overviewColumnsEnable, which the constructor fills from this
     * array.
     */
    public final String[] overviewColumns = new String[]{
        "Module",
        "Fw number",
        "Sampling rate",
        "Amplifier type",
        "Voltage range",
        "Term. resistance",
        "Range resolution",
        "Data speed",
        "Events/s",
        "Events total",
        "Missed bytes",
        "Time to start",
        "Time to stop",
        "Configuration"
    };
    private boolean showWarningMS;

    private HashMap<Integer, Integer> addressTable;
    private HashMap<String, Boolean> overviewColumnsEnable;
    
    private boolean saveData;
    private boolean limitEvents;
    private int eventsInFile;
    private File location;
    private int fileContent;
    
    public AppConfig() {
        string = "default";
        activeSlots = 255;
        broadcastAddress = 0;
        modulesLabel = "Module";
        showWarningMS = false;
        
        // every slot except the broadcast address maps to itself
        addressTable = new HashMap<>();
        // With the defaults (255 slots, broadcast 0) the loop runs 0..255 inclusive and skips 0,
        // giving 255 entries from 1→1 to 255→255. The table is built only here, so later calls to
        // setActiveSlots or setBroadcastAddress leave it unchanged.
        for(int i = 0; i <= activeSlots; i++) {
            if (i != broadcastAddress)
                addressTable.put(i, i);
        }
        
        overviewColumnsEnable = new HashMap<>();
        // Every column starts visible.
        for (String s: overviewColumns) {
            overviewColumnsEnable.put(s, true);
        }
        
        saveData = false;
        limitEvents = false;
        eventsInFile = 100000;
        // The default output folder is a Data subfolder of the working directory at construction
        // time; nothing here creates the folder.
        location = new File(System.getProperty("user.dir"), "Data");
        fileContent = 0;
    }
    
    /**
     * Returns the map itself, so edits made by callers change this configuration directly and are
     * saved with it.
     */
    public HashMap<String, Boolean> getOverviewColumnsEnable() {
        return overviewColumnsEnable;
    }

    public void setOverviewColumnsEnable(HashMap<String, Boolean> overviewColumnsEnable) {
        this.overviewColumnsEnable = overviewColumnsEnable;
    }
    
    public int getActiveSlots() {
        return activeSlots;
    }

    public void setActiveSlots(int activeSlots) {
        this.activeSlots = activeSlots;
    }

    public int getBroadcastAddress() {
        return broadcastAddress;
    }

    public void setBroadcastAddress(int broadcastAddress) {
        this.broadcastAddress = broadcastAddress;
    }

    public String getModulesLabel() {
        return modulesLabel;
    }

    public void setModulesLabel(String modulesLabel) {
        this.modulesLabel = modulesLabel;
    }

    public boolean isShowWarningMS() {
        return showWarningMS;
    }

    public void setShowWarningMS(boolean showWarningMS) {
        this.showWarningMS = showWarningMS;
    }

    /**
     * Returns the map itself; callers that change entries change this configuration.
     */
    public HashMap<Integer, Integer> getAddressTable() {
        return addressTable;
    }

    public void setAddressTable(HashMap<Integer, Integer> addressTable) {
        this.addressTable = addressTable;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    public boolean isSaveData() {
        return saveData;
    }

    public void setSaveData(boolean saveData) {
        this.saveData = saveData;
    }

    public boolean isLimitEvents() {
        return limitEvents;
    }

    public void setLimitEvents(boolean limitEvents) {
        this.limitEvents = limitEvents;
    }

    public int getEventsInFile() {
        return eventsInFile;
    }

    public void setEventsInFile(int eventsInFile) {
        this.eventsInFile = eventsInFile;
    }

    public File getLocation() {
        return location;
    }

    public void setLocation(File location) {
        this.location = location;
    }

    public int getFileContent() {
        return fileContent;
    }

    public void setFileContent(int fileContent) {
        this.fileContent = fileContent;
    }
}
