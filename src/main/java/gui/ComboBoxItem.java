/*
 * Pairs a display text with an ADevice.IEnum value for combo boxes. toString yields the text, so
 * the box shows it, while equality and hashing cover both text and value, so two separately built
 * items with the same pair count as the same choice.
 */
package gui;

import communication.ADevice;

import java.util.Objects;

public class ComboBoxItem {
    
    String string;
    ADevice.IEnum value;

    public ComboBoxItem(String string, ADevice.IEnum value) {
        this.string = string;
        this.value = value;
    }

    public String getString() {
        return string;
    }

    public ADevice.IEnum getValue() {
        return value;
    }

    @Override
    public String toString() {
        return string;
    }

    @Override
    public int hashCode() {
        // Combines both fields as equals does, so equal items always give equal hashes.
        int hash = 7;
        hash = 47 * hash + Objects.hashCode(this.string);
        hash = 47 * hash + Objects.hashCode(this.value);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ComboBoxItem other = (ComboBoxItem) obj;
        if (!Objects.equals(this.string, other.string)) {
            return false;
        }
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        return true;
    }
    
    
    
}
