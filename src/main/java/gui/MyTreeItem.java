/*
 * Wraps a Device or DeviceModule for an entry in a tree view, fixing at construction which of the
 * two it is and giving it its own FormSettings. The label is taken once from the object's toString
 * and is what the tree shows.
 */
package gui;

import communication.Configurable;
import communication.Device;
import communication.DeviceModule;

/**
 * MyTreeItem class serves as the base element for JavaFX TreeView. It is able
 * to keep the reference to Device a Module which can be manipulated through the
 * GUI TreeView element.
 *
 */
public class MyTreeItem {

    private final String label;
    private final boolean device;
    private final boolean module;
    private final Configurable objekt;
    private final FormSettings formSettings;

    /**
     * Any other Configurable type gets both flags false and an empty serial number, but still gets
     * a FormSettings with its address.
     */
    public MyTreeItem(Configurable objekt) {
        this.label = objekt.toString();
        this.objekt = objekt;
        String serialNum = "";

        if (objekt instanceof Device) {
            device = true;
            module = false;
            serialNum = ((Device) objekt).getSerialNumber();
        } else if (objekt instanceof DeviceModule) {
            device = false;
            module = true;
            serialNum = ((DeviceModule) objekt).getDevSerialNumber();
        } else {
            device = false;
            module = false;
        }

        formSettings = new FormSettings(serialNum, objekt.getAddress());
    }

    public boolean isDevice() {
        return device;
    }

    public boolean isModule() {
        return module;
    }

    /**
     * Returns null rather than throwing when the wrapped object is not a Device; getModule works
     * the same way for modules.
     */
    public Device getDevice() {
        if (device) {
            return (Device) objekt;
        }
        return null;
    }

    public DeviceModule getModule() {
        if (module) {
            return (DeviceModule) objekt;
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }

    public FormSettings getFormSettings() {
        return formSettings;
    }

}
