package ca.syberia.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A thread with a stay-alive flag for its loop and a watchdog.
 * <p>
 * setWdgTimeout arms the watchdog: when the running thread has not armed it again within that
 * many seconds, its WatchdogCheck is told, once until it is armed again. By default the check
 * logs a warning that names the runner.
 */
public class Runner extends Thread
{
    /**
     * One daemon timer checks the watchdogs of every runner.
     */
    private static final Timer WATCHDOG_TIMER = new Timer("Runner watchdog", true);

    /**
     * This is the default check. It logs with id 1 and leaves the runner running.
     */
    private static final WatchdogCheck LOG_WARNING = new WatchdogCheck()
    {
        @Override
        public void watchdogExpired(Runner runner)
        {
            Log.warning(runner, 1, "Watchdog timed out: " + runner.getName());
        }
    };

    private volatile boolean m_stayAlive = true;

    private final WatchdogCheck m_watchdogCheck;
    private final Object m_wdgLock = new Object();
    /**
     * The field is volatile so the timer thread sees a deadline moved by the running thread
     * without taking the lock.
     */
    private volatile long m_wdgDeadline;
    /**
     * True while a timer task is scheduled for this runner, so arming never queues a second one.
     */
    private boolean m_wdgScheduled = false;

    /**
     * @param name the thread name; null keeps Thread's default name
     */
    public Runner(String name)
    {
        this(name, LOG_WARNING);
    }

    public Runner(String name, WatchdogCheck watchdogCheck)
    {
        if (name != null)
            setName(name);
        m_watchdogCheck = watchdogCheck;
    }

    public boolean isStayAlive()
    {
        return m_stayAlive;
    }

    /**
     * Asks the loop to end at its next check.
     */
    public void setNotAlive()
    {
        m_stayAlive = false;
    }

    /**
     * An interrupt is swallowed, so a loop can call this without a catch.
     */
    public void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ie)
        {
        }
    }

    public void setWdgTimeout(int seconds)
    {
        // The deadline moves first, outside the lock. For example, 60 gives now + 60000 ms. An
        // already scheduled task reads the new deadline when it fires and waits again.
        m_wdgDeadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (m_wdgLock)
        {
            // A runner has at most one pending task. m_wdgScheduled is read and written only under
            // m_wdgLock.
            if (!m_wdgScheduled)
            {
                m_wdgScheduled = true;
                scheduleWatchdog();
            }
        }
    }

    private void scheduleWatchdog()
    {
        // The delay is the time left to the deadline, floored at 0, because Timer.schedule throws
        // IllegalArgumentException on a negative delay.
        WATCHDOG_TIMER.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                checkWatchdog();
            }
        }, Math.max(0L, m_wdgDeadline - System.currentTimeMillis()));
    }

    /**
     * Runs on the timer thread at the deadline that was armed when the task was scheduled; a
     * deadline that was moved since then is waited for in turn.
     */
    private void checkWatchdog()
    {
        synchronized (m_wdgLock)
        {
            // If the deadline was moved into the future, the task waits again. Once the thread has
            // ended, no further task is scheduled.
            if (isAlive() && System.currentTimeMillis() < m_wdgDeadline)
            {
                scheduleWatchdog();
                return;
            }
            // The flag is cleared under the lock so that the next setWdgTimeout schedules a fresh
            // task.
            m_wdgScheduled = false;
        }
        // The check runs outside the lock, so it cannot block setWdgTimeout. It does run on the
        // one shared timer thread, so a slow check delays every runner's watchdog.
        if (isAlive())
        {
            m_watchdogCheck.watchdogExpired(this);
        }
    }
}
