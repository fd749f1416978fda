package gui;

import communication.Device;

/**
 * Defines the fixed combo box choices for the device's mode, start mode, end mode and polarity
 * settings, both as one lookup array and as named constants, and turns a stored display text back
 * into its item.
 */
public class ComboBoxItems {
    
    /**
     * Lookup table for create, grouped as Mode, StartMode, EndMode and PolCfg values; every
     * display text here is distinct, so a text matches at most one entry.
     */
    public static final ComboBoxItem ALL_ITEMS[] = {
        new ComboBoxItem("Sample", Device.Mode.SAMPLE),
        new ComboBoxItem("Sample+TOT", Device.Mode.SAMPLE_TOT),
        new ComboBoxItem("Waveform", Device.Mode.WAVEFORM),
                
        new ComboBoxItem("Peak detection", Device.StartMode.PEAK_DETECT),
        new ComboBoxItem("Trigger/command rising edge", Device.StartMode.TRIGGER),
        new ComboBoxItem("LLD rising edge", Device.StartMode.LLD_RISING_EDGE),
        
        new ComboBoxItem("LLD falling edge", Device.EndMode.LLD_FALLING_EDGE),
        new ComboBoxItem("Number of samples", Device.EndMode.NUM_OF_SAMPLES),
        
        new ComboBoxItem("Disable", Device.PolCfg.DISABLE),
        new ComboBoxItem("Negative polarity", Device.PolCfg.NEGATIVE_POLARITY),
        new ComboBoxItem("Positive polarity", Device.PolCfg.POSITIVE_POLARITY),
    };
    
    /**
     * These constants are separate instances from the ALL_ITEMS entries; they compare equal
     * through ComboBoxItem.equals but not by reference.
     */
    public static final ComboBoxItem SAMPLE = new ComboBoxItem("Sample", Device.Mode.SAMPLE);
    public static final ComboBoxItem SAMPLE_TOT = new ComboBoxItem("Sample+TOT", Device.Mode.SAMPLE_TOT);
    public static final ComboBoxItem WAVEFORM = new ComboBoxItem("Waveform", Device.Mode.WAVEFORM);

    public static final ComboBoxItem PEAK_DETECT = new ComboBoxItem("Peak detection", Device.StartMode.PEAK_DETECT);
    public static final ComboBoxItem TRIGGER = new ComboBoxItem("Trigger/command rising edge", Device.StartMode.TRIGGER);
    public static final ComboBoxItem LLD_RISING_EDGE = new ComboBoxItem("LLD rising edge", Device.StartMode.LLD_RISING_EDGE);

    public static final ComboBoxItem LLD_FALLING_EDGE = new ComboBoxItem("LLD falling edge", Device.EndMode.LLD_FALLING_EDGE);
    public static final ComboBoxItem NUM_OF_SAMPLES = new ComboBoxItem("Number of samples", Device.EndMode.NUM_OF_SAMPLES);

    public static final ComboBoxItem DISABLE = new ComboBoxItem("Disable", Device.PolCfg.DISABLE);
    public static final ComboBoxItem NEGATIVE_POLARITY = new ComboBoxItem("Negative polarity", Device.PolCfg.NEGATIVE_POLARITY);
    public static final ComboBoxItem POSITIVE_POLARITY = new ComboBoxItem("Positive polarity", Device.PolCfg.POSITIVE_POLARITY);

    /**
     * Scans ALL_ITEMS for an exact, case-sensitive text match. For example, create("Sample")
     * returns ALL_ITEMS[0], which equals SAMPLE but is not the same object; an unknown text or
     * null yields null.
     */
    public static ComboBoxItem create(String string) {
        for (int i = 0; i < ALL_ITEMS.length; i++) {
            if (ALL_ITEMS[i].getString().equals(string))
                return ALL_ITEMS[i];
        }
        return null;
    }
}
