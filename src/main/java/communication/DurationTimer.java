package communication;

import com.ftdi.FTD2XXException;

import gui.MyTreeItem;

import java.util.HashMap;
import java.util.Timer;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;

/**
 * Timer for the automatic end of the measuring sequence. It counts down as DelayTimer does, then
 * stops the module.
 */
public class DurationTimer extends DelayTimer {

    public DurationTimer (int interval, Timer timer, Device device, DeviceModule module, TreeItem<MyTreeItem> item,
        HashMap <Byte, MyTimerTask> map) {
        super(interval, timer, device, module, item, map);
    }

    @Override
    protected void countedDown() throws FTD2XXException {
        device.sendInhibitSet(module.getAddress());

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // As the Stop button does, so that the spectrum stops counting its last event.
                module.setActive(false);
                device.getDocumentController().setModuleStop(item);
                device.getDocumentController().setPanelAfterStop();
            }
        });
    }
}
