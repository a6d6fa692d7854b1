package ca.syberia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging for the library. Every message goes to the one java.util.logging logger
 * "ca.syberia", so users set levels and handlers the standard way.
 * <p>
 * The source is the reporting object, or a Class for static code; its class name and the message
 * id are put in front of the message.
 */
public final class Log
{
    /**
     * A lower number is more severe. Each value indexes LEVELS.
     */
    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int VERBOSE = 4;
    public static final int DEBUG = 5;

    /**
     * The java.util.logging level of each of the levels above, indexed by them.
     */
    private static final Level[] LEVELS =
        { Level.SEVERE, Level.SEVERE, Level.WARNING, Level.INFO, Level.FINE, Level.FINER };

    private static final Logger LOGGER = Logger.getLogger("ca.syberia");

    private Log()
    {
    }

    public static void report(Object source, int id, int level, String message)
    {
        report(source, id, level, message, null);
    }

    public static void report(Object source, int id, int level, String message, Throwable t)
    {
        // level must be 0 to 5, or indexing LEVELS throws ArrayIndexOutOfBoundsException. The
        // check skips the class lookup and the prefix when the level is off.
        if (LOGGER.isLoggable(LEVELS[level]))
        {
            // static code can pass a Class, such as Foo.class, and it names itself. Any other
            // source names its runtime class. A null source throws NullPointerException, but only
            // when the level is loggable.
            Class<?> type = (source instanceof Class) ? (Class<?>) source : source.getClass();
            // The source method is left null. With id 7, the message "text" is logged as "[7]
            // text".
            LOGGER.logp(LEVELS[level], type.getName(), null, "[" + id + "] " + message, t);
        }
    }

    public static void info(Object source, int id, String message)
    {
        report(source, id, INFO, message);
    }

    public static void verbose(Object source, int id, String message)
    {
        report(source, id, VERBOSE, message);
    }

    public static void debug(Object source, int id, String message)
    {
        report(source, id, DEBUG, message);
    }

    public static void warning(Object source, int id, String message)
    {
        report(source, id, WARNING, message);
    }

    public static void warning(Object source, int id, String message, Throwable t)
    {
        report(source, id, WARNING, message, t);
    }

    public static void error(Object source, int id, String message, Throwable t)
    {
        report(source, id, ERROR, message, t);
    }

    public static boolean isWarning()
    {
        return LOGGER.isLoggable(LEVELS[WARNING]);
    }

    public static boolean isVerbose()
    {
        return LOGGER.isLoggable(LEVELS[VERBOSE]);
    }

    public static boolean isDebug()
    {
        return LOGGER.isLoggable(LEVELS[DEBUG]);
    }
}
