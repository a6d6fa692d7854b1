/*
 * Converts minutes to milliseconds: 2 minutes gives 120000.
 */
package ca.syberia.util;

/**
 * Time unit conversions.
 */
public final class Time
{
    private Time()
    {
    }

    public static long minutesToMillis(long minutes)
    {
        return minutes * 60L * 1000L;
    }
}
