package dalrarel.graph.util;

/**
 * Writes progress and warning messages of the library to java.util.logging, under the class
 * name of the object that reports them. Progress messages are logged at the levels FINE and
 * FINER, so they stay silent unless a caller turns those levels on.
 */
public class Logger {
    private Logger() {
    }

    /** Logs a progress message of the given object at level FINE. */
    public static void log(Object source, String message) {
        loggerOf(source).fine(message);
    }

    /** Logs a progress message at level FINE. */
    public static void log(Object message) {
        // With no source, the message goes to the logger named after this class.
        loggerOf(null).fine(String.valueOf(message));
    }

    /**
     * Logs a progress message of the given object with a detail level: level 0 at FINE, deeper
     * levels at FINER.
     */
    public static void log(Object source, int level, String message) {
        // Levels 0 and below go to FINE; level 2, for example, goes to FINER.
        if (level <= 0) {
            loggerOf(source).fine(message);
        } else {
            loggerOf(source).finer(message);
        }
    }

    /** Logs a detailed progress message of the given object at level FINER. */
    public static void debug(Object source, String message) {
        loggerOf(source).finer(message);
    }

    /** Logs a detailed progress message with a detail level, at level FINER. */
    public static void debug(int level, String message) {
        // The level argument does not change the log level; every message here goes out at FINER.
        loggerOf(null).finer(message);
    }

    /** Logs a warning. */
    public static void warn(Object message) {
        // Warnings always go to this class's logger at level WARNING, which java.util.logging
        // prints by default.
        java.util.logging.Logger.getLogger(Logger.class.getName()).warning(String.valueOf(message));
    }

    private static java.util.logging.Logger loggerOf(Object source) {
        // The logger is named after the source's class, so each class's output can be turned on
        // separately.
        String name = source == null ? Logger.class.getName() : source.getClass().getName();
        return java.util.logging.Logger.getLogger(name);
    }
}
