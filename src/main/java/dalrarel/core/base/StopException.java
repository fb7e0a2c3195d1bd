package dalrarel.core.base;

/**
 * Thrown to end a traversal or a computation early.
 */
public class StopException extends RuntimeException {
    /**
     * Unchecked, so it can pass through callbacks that declare no exceptions.
     */
    public StopException(String message) {
        super(message);
    }
}
