package dalrarel.core.base;

/**
 * Thrown when a graph does not have the structure an operation requires.
 */
public class GraphStructureException extends RuntimeException {
    /**
     * Unchecked, so operations need not declare it; the message names the structure that is
     * lacking.
     */
    public GraphStructureException(String message) {
        super(message);
    }
}
