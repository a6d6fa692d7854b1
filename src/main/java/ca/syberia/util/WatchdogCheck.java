package ca.syberia.util;

/**
 * Told by a Runner's watchdog when the runner did not re-arm it in time.
 */
public interface WatchdogCheck
{
    /**
     * @param runner the runner whose watchdog time ran out
     */
    public void watchdogExpired(Runner runner);
}
