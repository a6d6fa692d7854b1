package ca.syberia.util;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Formats whole seconds since the epoch with a SimpleDateFormat pattern, in UTC.
 */
public class NmxDateFormat
{
    private final SimpleDateFormat m_format;

    public NmxDateFormat(String pattern)
    {
        m_format = new SimpleDateFormat(pattern);
        // The format is fixed to UTC so the output does not depend on the JVM's default time zone.
        m_format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Synchronized, since a SimpleDateFormat must not be used by two threads at once.
     */
    public synchronized String format(long epochSeconds)
    {
        // Seconds are turned into milliseconds. For example, 90 gives 90000 ms, which is 00:01:30
        // on the first day of the epoch.
        return m_format.format(new java.util.Date(epochSeconds * 1000L));
    }
}
