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
        loggerOf(null).fine(String.valueOf(message));
    }

    /** Logs a detailed progress message of the given object at level FINER. */
    public static void debug(Object source, String message) {
        loggerOf(source).finer(message);
    }

    /** Logs a warning. */
    public static void warn(Object message) {
        java.util.logging.Logger.getLogger(Logger.class.getName()).warning(String.valueOf(message));
    }

    private static java.util.logging.Logger loggerOf(Object source) {
        String name = source == null ? Logger.class.getName() : source.getClass().getName();
        return java.util.logging.Logger.getLogger(name);
    }
}
