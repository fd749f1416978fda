package communication;

/**
 * Countdown timer of one module, kept in a device's timer maps by module address.
 */
public interface MyTimerTask {

    /**
     * Seconds left on the countdown.
     */
    int getInterval();

    /**
     * Stops the countdown and removes the task from its map.
     */
    void cancelTimer();
}
