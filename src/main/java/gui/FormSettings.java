/*
 * Holds one device module's acquisition settings, reads them from JSON and writes them to JSON.
 * The settings are selected list items and text inputs in string-keyed maps, plus auto start and
 * stop times in plain fields. The constructor puts every map key, and the list-item and input
 * setters, like importSettings, only replace values and never add keys. Export writes the serial
 * number, the module address and both maps; import reads back only the two maps. The start,
 * configurated and active flags are transient, so Java serialization skips them; only active has
 * synchronized accessors.
 */
package gui;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FormSettings implements Serializable {

    /**
     * Written to JSON by exportSettings but not restored by importSettings.
     */
    String devSerialNumber;
    byte moduleAddress;
    /**
     * Keyed by setting name; the eight keys put in the constructor are the only ones the class
     * reads or replaces.
     */
    HashMap<String, ComboBoxItem> comboboxes = new HashMap<>();
    /**
     * Text field values kept as strings, with no number check; there are seven keys, all starting
     * at "0".
     */
    HashMap<String, String> inputs = new HashMap<>();

    /**
     * The auto start and stop settings live only in these fields; exportSettings does not write
     * them, but Java serialization does, because they are not transient.
     */
    private boolean autoStart = false;
    private boolean autoStop = false;
    private int autoStartHours = 0;
    private int autoStartMinutes = 0;
    private int autoStartSeconds = 0;
    private int autoStopHours = 0;
    private int autoStopMinutes = 0;
    private int autoStopSeconds = 0;

    /**
     * Runtime state left out of Java serialization; after deserialization all three read as false.
     */
    transient boolean start = false;
    transient boolean configurated = false;
    transient boolean active = false;

    public FormSettings(String devSerialNumber, byte moduleAddress) {
        this.devSerialNumber = devSerialNumber;
        this.moduleAddress = moduleAddress;
        // default items
        comboboxes.put("mode", ComboBoxItems.SAMPLE);
        comboboxes.put("startmode", ComboBoxItems.PEAK_DETECT);
        comboboxes.put("endmode", ComboBoxItems.LLD_FALLING_EDGE);
        comboboxes.put("polarity", ComboBoxItems.POSITIVE_POLARITY);
        comboboxes.put("extrigcfg", ComboBoxItems.DISABLE);
        comboboxes.put("gatecfg", ComboBoxItems.DISABLE);
        comboboxes.put("strescfg", ComboBoxItems.DISABLE);
        comboboxes.put("discardcfg", ComboBoxItems.DISABLE);

        inputs.put("lld", "0");
        inputs.put("uld", "0");
        inputs.put("hyst", "0");
        inputs.put("clkmux", "0");
        inputs.put("pretrig", "0");
        inputs.put("count", "0");
        inputs.put("posttrig", "0");
    }

    public void exportSettings(FileWriter writer) throws IOException, JSONException {
        JSONObject obj = new JSONObject();
        // The byte module address is stored as a JSON number.
        obj.put("device_serial_number", this.devSerialNumber);
        obj.put("module_address", this.moduleAddress);

        HashMap<String, String> combo = new HashMap<>();
        // Each list item is written as its getString text, which importSettings later passes back
        // to ComboBoxItems.create.
        for (Map.Entry<String, ComboBoxItem> entry : comboboxes.entrySet()) {
            String key = entry.getKey();
            ComboBoxItem value = entry.getValue();
            combo.put(key, value.getString());
        }
        obj.put("combobox", combo);
        obj.put("input", inputs);

        // The caller owns the writer and must close it for the text to reach the file.
        writer.write(obj.toString(4)); // number of spaces for JSON object indentation 
    }

    public void importSettings(FileReader reader) throws JSONException {
        JSONTokener tok = new JSONTokener(reader);
        // The file must hold a JSON object that contains combobox and input objects; any other
        // top-level value fails the cast, and a missing key makes get throw a JSONException.
        JSONObject obj = (JSONObject) tok.nextValue();
        JSONObject combobox = (JSONObject) obj.get("combobox");
        JSONObject input = (JSONObject) obj.get("input");
        // Each value must be a JSON string, or the String cast fails; if a key is missing, the
        // import stops at that point and keeps the values already replaced.
        comboboxes.replace("mode", ComboBoxItems.create((String) combobox.get("mode")));
        comboboxes.replace("startmode", ComboBoxItems.create((String) combobox.get("startmode")));
        comboboxes.replace("endmode", ComboBoxItems.create((String) combobox.get("endmode")));
        comboboxes.replace("polarity", ComboBoxItems.create((String) combobox.get("polarity")));
        comboboxes.replace("extrigcfg", ComboBoxItems.create((String) combobox.get("extrigcfg")));
        comboboxes.replace("gatecfg", ComboBoxItems.create((String) combobox.get("gatecfg")));
        comboboxes.replace("strescfg", ComboBoxItems.create((String) combobox.get("strescfg")));
        comboboxes.replace("discardcfg", ComboBoxItems.create((String) combobox.get("discardcfg")));
        // Input values are read as strings as well, matching how exportSettings writes them from
        // the inputs map.
        inputs.replace("lld", (String) input.get("lld"));
        inputs.replace("uld", (String) input.get("uld"));
        inputs.replace("hyst", (String) input.get("hyst"));
        inputs.replace("clkmux", (String) input.get("clkmux"));
        inputs.replace("pretrig", (String) input.get("pretrig"));
        inputs.replace("count", (String) input.get("count"));
        inputs.replace("posttrig", (String) input.get("posttrig"));
    }

    /**
     * Synchronized, so a value set on one thread is seen by another; the other accessors are not
     * synchronized.
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public ComboBoxItem getModeListIndex() {
        return comboboxes.get("mode");
    }

    /**
     * replace cannot add a key, but every key already exists because the constructor puts them
     * all.
     */
    public void setModeListIndex(ComboBoxItem modeListIndex) {
        comboboxes.replace("mode", modeListIndex);
    }

    public ComboBoxItem getStartModeListIndex() {
        return comboboxes.get("startmode");
    }

    public void setStartModeListIndex(ComboBoxItem startModeListIndex) {
        comboboxes.replace("startmode", startModeListIndex);
    }

    public ComboBoxItem getEndModeListIndex() {
        return comboboxes.get("endmode");
    }

    public void setEndModeListIndex(ComboBoxItem endModeListIndex) {
        comboboxes.replace("endmode", endModeListIndex);
    }

    public ComboBoxItem getPolarityListIndex() {
        return comboboxes.get("polarity");
    }

    public void setPolarityListIndex(ComboBoxItem polarityListIndex) {
        comboboxes.replace("polarity", polarityListIndex);
    }

    public ComboBoxItem getExtrigcfgListIndex() {
        return comboboxes.get("extrigcfg");
    }

    public void setExtrigcfgListIndex(ComboBoxItem extrigcfgListIndex) {
        comboboxes.replace("extrigcfg", extrigcfgListIndex);
    }

    public ComboBoxItem getGatecfgListIndex() {
        return comboboxes.get("gatecfg");
    }

    public void setGatecfgListIndex(ComboBoxItem gatecfgListIndex) {
        comboboxes.replace("gatecfg", gatecfgListIndex);
    }

    public ComboBoxItem getStrescfgListIndex() {
        return comboboxes.get("strescfg");
    }

    public void setStrescfgListIndex(ComboBoxItem strescfgListIndex) {
        comboboxes.replace("strescfg", strescfgListIndex);
    }

    public ComboBoxItem getDiscardcfgListIndex() {
        return comboboxes.get("discardcfg");
    }

    public void setDiscardcfgListIndex(ComboBoxItem discardcfgListIndex) {
        comboboxes.replace("discardcfg", discardcfgListIndex);
    }

    /**
     * Returns the stored text as entered, with no number check.
     */
    public String getLldNumber() {
        return inputs.get("lld");
    }

    public void setLldNumber(String lldNumber) {
        inputs.replace("lld", lldNumber);
    }

    public String getUldNumber() {
        return inputs.get("uld");
    }

    public void setUldNumber(String uldNumber) {
        inputs.replace("uld", uldNumber);
    }

    public String getHystNumber() {
        return inputs.get("hyst");
    }

    public void setHystNumber(String hystNumber) {
        inputs.replace("hyst", hystNumber);
    }

    public String getClkmuxNumber() {
        return inputs.get("clkmux");
    }

    public void setClkmuxNumber(String clkmuxNumber) {
        inputs.replace("clkmux", clkmuxNumber);
    }

    public String getPretrigNumber() {
        return inputs.get("pretrig");
    }

    public void setPretrigNumber(String pretrigNumber) {
        inputs.replace("pretrig", pretrigNumber);
    }

    public String getCountNumber() {
        return inputs.get("count");
    }

    public void setCountNumber(String countNumber) {
        inputs.replace("count", countNumber);
    }

    public String getPosttrigNumber() {
        return inputs.get("posttrig");
    }

    public void setPosttrigNumber(String posttrigNumber) {
        inputs.replace("posttrig", posttrigNumber);
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isAutoStop() {
        return autoStop;
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
    }

    public int getAutoStartHours() {
        return autoStartHours;
    }

    public void setAutoStartHours(int autoStartHours) {
        this.autoStartHours = autoStartHours;
    }

    public int getAutoStartMinutes() {
        return autoStartMinutes;
    }

    public void setAutoStartMinutes(int autoStartMinutes) {
        this.autoStartMinutes = autoStartMinutes;
    }

    public int getAutoStartSeconds() {
        return autoStartSeconds;
    }

    public void setAutoStartSeconds(int autoStartSeconds) {
        this.autoStartSeconds = autoStartSeconds;
    }

    /**
     * Total delay in seconds: 1 h 2 min 3 s gives 3 + 2 * 60 + 1 * 3600 = 3723. Nothing checks the
     * ranges, so minutes or seconds above 59 simply add on.
     */
    public int getAutoStartSum() {
        return autoStartSeconds + autoStartMinutes * 60 + autoStartHours * 3600;
    }

    public int getAutoStopHours() {
        return autoStopHours;
    }

    public void setAutoStopHours(int autoStopHours) {
        this.autoStopHours = autoStopHours;
    }

    public int getAutoStopMinutes() {
        return autoStopMinutes;
    }

    public void setAutoStopMinutes(int autoStopMinutes) {
        this.autoStopMinutes = autoStopMinutes;
    }

    public int getAutoStopSeconds() {
        return autoStopSeconds;
    }

    public void setAutoStopSeconds(int autoStopSeconds) {
        this.autoStopSeconds = autoStopSeconds;
    }

    /**
     * The same sum for the stop time; 0 h 90 min 0 s gives 5400 seconds.
     */
    public int getAutoStopSum() {
        return autoStopSeconds + autoStopMinutes * 60 + autoStopHours * 3600;
    }

    public boolean isConfigurated() {
        return configurated;
    }

    public void setConfigurated(boolean configurated) {
        this.configurated = configurated;
    }

}
