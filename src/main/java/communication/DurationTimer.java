package communication;

import com.ftdi.FTD2XXException;

import gui.MyTreeItem;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.TreeItem;

/**
 * Timer for the automatic end of the measuring sequence, the twin of DelayTimer.
 */
public class DurationTimer extends TimerTask implements MyTimerTask {
    private int interval;
    private Timer timer;
    private final Device device;
    private final DeviceModule module;
    private final TreeItem<MyTreeItem> item;
    HashMap <Byte, MyTimerTask> map;

    public DurationTimer (int interval, Timer timer, Device device, DeviceModule module, TreeItem<MyTreeItem> item,
        HashMap <Byte, MyTimerTask> map) {
        // As in DelayTimer, the first tick runs at once and only decrements.
        if (interval > 0)  {
            this.interval = interval+1;
        } else {
            this.interval = interval;
        }

        this.timer = timer;
        this.device = device;
        this.module = module;
        this.item = item;
        this.map = map;
    }

    @Override
    public void run() {
        try {
            setInterval();
        } catch (FTD2XXException ex) {
            Logger.getLogger(DurationTimer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private synchronized int setInterval () throws FTD2XXException {
        if (interval == 0) {
            timer.cancel();

            device.sendInhibitSet(module.getAddress());

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    device.getDocumentController().setModuleStop(item);
                    device.getDocumentController().setPanelAfterStop();
                }
                          });
            map.remove(module.getAddress());
            return interval;
        } else {
            return --interval;
        }
    }

    @Override
    public synchronized int getInterval() {
        return interval;
    }

    @Override
    public void cancelTimer () {
        timer.cancel();
        map.remove(module.getAddress());
    }
}
