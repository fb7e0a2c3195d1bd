package dalrarel.core.base;

/**
 * Thrown when capacity bounds of a flow problem are invalid, for example negative or with a lower
 * bound above the upper bound.
 */
public class BoundsException extends RuntimeException {
    /**
     * Unchecked, so methods that throw it need not declare it.
     */
    public BoundsException(String message) {
        super(message);
    }
}
