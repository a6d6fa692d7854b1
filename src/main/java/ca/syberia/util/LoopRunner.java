package ca.syberia.util;

/**
 * A Runner whose run() calls open(), then body() while it stays alive, then close(). The
 * watchdog is armed before each body().
 */
public abstract class LoopRunner extends Runner
{
    /**
     * Seconds that one body() may take before the watchdog is told.
     */
    private static final int WDG_LOOP_TIMEOUT = 60;

    public LoopRunner(String name)
    {
        super(name);
    }

    public LoopRunner(String name, WatchdogCheck watchdogCheck)
    {
        super(name, watchdogCheck);
    }

    protected abstract void open();

    protected abstract void body();

    protected abstract void close();

    @Override
    public void run()
    {
        open();
        // The flag is checked only between bodies, so setNotAlive takes effect after the current
        // body returns.
        while (isStayAlive())
        {
            // The watchdog is re-armed before every body, so it fires only when one body runs past
            // 60 s. open() and close() are not armed here.
            setWdgTimeout(WDG_LOOP_TIMEOUT);
            body();
        }
        close();
    }
}
