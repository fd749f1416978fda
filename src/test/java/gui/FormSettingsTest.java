/*
 * Exports the settings of a form for module 1 to a file and imports them into a form for module 2.
 * Mode, start mode and count have to arrive unchanged.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FormSettingsTest {

    @Test
    void anExportedConfigurationImportsIntoAnotherModule(@TempDir File folder) throws Exception {
        FormSettings exported = new FormSettings("FT000001", (byte) 1);
        exported.setModeListIndex(ComboBoxItems.WAVEFORM);
        exported.setStartModeListIndex(ComboBoxItems.LLD_RISING_EDGE);
        exported.setCountNumber("40");
        File file = new File(folder, "module.mcfg");
        try (FileWriter writer = new FileWriter(file)) {
            exported.exportSettings(writer);
        }

        FormSettings imported = new FormSettings("FT000001", (byte) 2);
        try (FileReader reader = new FileReader(file)) {
            imported.importSettings(reader);
        }
        assertEquals(ComboBoxItems.WAVEFORM, imported.getModeListIndex());
        assertEquals(ComboBoxItems.LLD_RISING_EDGE, imported.getStartModeListIndex());
        assertEquals("40", imported.getCountNumber());
        // Polarity was never set on the exported form, so this checks that its starting value
        // comes through as well.
        assertEquals(ComboBoxItems.POSITIVE_POLARITY, imported.getPolarityListIndex());
    }
}
