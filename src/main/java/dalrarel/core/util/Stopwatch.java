package dalrarel.core.util;

/**
 * Measures elapsed wall-clock time since {@link #start()}.
 */
public class Stopwatch {
    private long startTime;
    private boolean running;

    public Stopwatch() {
    }

    /** A watch that is started at once if <I>start</I> is true. */
    public Stopwatch(boolean start) {
        if (start) {
            start();
        }
    }

    /** Stops the watch; the elapsed time reads zero until it is started again. */
    public void reset() {
        // startTime is kept, but getTime ignores it while the watch is stopped, and start()
        // overwrites it.
        running = false;
    }

    /** Stops a running watch (as {@link #reset()} does) and starts a stopped one. */
    public void toggle() {
        if (running) {
            reset();
        } else {
            start();
        }
    }

    /** Starts measuring from now. */
    public void start() {
        // Calling this on a running watch restarts it from now.
        startTime = System.currentTimeMillis();
        running = true;
    }

    /** The time elapsed since the start in milliseconds; zero while the watch is not running. */
    public long getTime() {
        // This is wall-clock time, so a change of the system clock can make the result jump or
        // turn negative.
        return running ? System.currentTimeMillis() - startTime : 0;
    }

    /** The time elapsed since the start, for example "12 ms". */
    public String toString() {
        return getTime() + " ms";
    }
}
