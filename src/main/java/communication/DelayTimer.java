/*
 * A TimerTask that counts a start delay down once per run. At zero it cancels its own timer,
 * removes itself from the shared map keyed by module address, sends an inhibit clear to that
 * address and updates the panels on the JavaFX thread. cancelTimer stops it early without sending
 * anything.
 */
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
 * Casovac pro zpozdeni zacatku merici sekvence
 */

public class DelayTimer extends TimerTask implements MyTimerTask {
    private int interval;
    private Timer timer;
    protected final Device device;
    protected final DeviceModule module;
    protected final TreeItem<MyTreeItem> item;
    HashMap <Byte, MyTimerTask> map;

    public DelayTimer (int interval, Timer timer, Device device, DeviceModule module, TreeItem<MyTreeItem> item,
        HashMap <Byte, MyTimerTask> map) {
        // A positive delay gets one extra tick. For example, 3 becomes 4: ticks at 0, 1, 2 and 3 s
        // count it down to 0, and the tick at 4 s fires. A delay of 0 fires on the first tick.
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
            tick();
        } catch (FTD2XXException ex) {
            Logger.getLogger(DelayTimer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Synchronized with getInterval, so other threads read a consistent count. It returns the
     * remaining count.
     */
    private synchronized int tick () throws FTD2XXException {
        if (interval == 0) {
            // Cancelled first so no further ticks run, and unlisted before the send, which can
            // fail.
            timer.cancel();

            map.remove(module.getAddress());
            countedDown();
            return interval;
        } else {
            return --interval;
        }
    }

    /**
     * Starts the module once the delay has run out.
     */
    protected void countedDown() throws FTD2XXException {
        // If the send throws, the panel update below is skipped. run then logs the error, while
        // the timer is already cancelled and unlisted.
        device.sendInhibitClear(module.getAddress());

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                //nastav panely na mereni
                device.getDocumentController().setModuleStart(item);
                device.getDocumentController().setPanelAfterStart();
            }
        });
    }

    @Override
    public synchronized int getInterval() {
        return interval;
    }

    /**
     * Stops the countdown and unlists the task without starting the module.
     */
    @Override
    public void cancelTimer () {
        timer.cancel();
        map.remove(module.getAddress());
    }
}
