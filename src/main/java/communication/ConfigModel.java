/*
 * Holds configuration values in two maps keyed by label: enum choices and integer inputs.
 */
package communication;

import java.util.HashMap;

public class ConfigModel {
    HashMap <String, ADevice.IEnum> choiceCfgs = new HashMap<>();
    HashMap <String, Integer> inputCfgs = new HashMap<>();
    

    public void addChoiceCfg (String label, ADevice.IEnum value) {
        choiceCfgs.put(label, value);
    }

    public void addInputCfg (String label, int value) {
        inputCfgs.put(label, value);
    }

    public ADevice.IEnum getChoiceCfg (String label) {
        return choiceCfgs.get(label);
    }

    /**
     * Unboxing the Integer throws a NullPointerException when the label was never added.
     */
    public int getInputCfg (String label) {
        return inputCfgs.get(label);
    }
}
