package dalrarel.graphalgo;

import dalrarel.core.base.StopException;

/**
 * Lets long computations end early when their thread is interrupted.
 */
public class ThreadUtils {

	/**
	 * Only static methods; no instances.
	 */
	private ThreadUtils() {
	}

	/**
	 * A checkpoint: if the current thread has been interrupted, the computation ends with a
	 * {@link StopException}.
	 */
	public static void checkInterrupt() {
		// isInterrupted leaves the flag set, unlike Thread.interrupted.
		if (Thread.currentThread().isInterrupted())
			handleInterrupt();
	}

	/**
	 * To be called after an {@link InterruptedException} was caught: marks the current thread as
	 * interrupted again and ends the computation with a {@link StopException}.
	 */
	public static void handleInterrupt() {
		// The flag is set again so code further up still sees the interrupt after the
		// StopException.
		Thread.currentThread().interrupt();
		throw new StopException("interrupted");
	}
}
