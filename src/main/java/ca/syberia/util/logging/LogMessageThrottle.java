package ca.syberia.util.logging;

import ca.syberia.util.Log;

/**
 * Reports through Log at most once per interval; the reports in between are dropped.
 */
public class LogMessageThrottle
{
    private final long m_intervalMillis;
    private long m_lastReportMillis;
    /**
     * The flag is false until the first report, so that report passes whatever m_lastReportMillis
     * holds.
     */
    private boolean m_reported = false;

    public LogMessageThrottle(long intervalMillis)
    {
        m_intervalMillis = intervalMillis;
    }

    public void report(Object source, int id, int level, String message)
    {
        report(source, id, level, message, null);
    }

    /**
     * The method is synchronized so that two threads cannot both pass the check within one
     * interval.
     */
    public synchronized void report(Object source, int id, int level, String message, Throwable t)
    {
        long now = System.currentTimeMillis();
        // With 60000 ms, reports at 0 s, 30 s and 60 s let the first and third through. If the
        // wall clock moves back, the difference goes negative and reports are held.
        if (!m_reported || now - m_lastReportMillis >= m_intervalMillis)
        {
            m_reported = true;
            m_lastReportMillis = now;
            Log.report(source, id, level, message, t);
        }
    }

    /**
     * Lets the next report through at once.
     */
    public synchronized void reset()
    {
        // The interval timing is kept. Only the first-report pass is restored.
        m_reported = false;
    }
}
