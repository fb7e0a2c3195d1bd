package dalrarel.core.base;

/**
 * A recorded change that can be taken back and made again.
 */
public interface UndoableEdit {
    /** Takes the change back. */
    void undo();

    /** Makes the change again after {@link #undo()}. */
    void redo();

    /**
     * Called when the edit leaves the history for good ({@link BoundedStack}); an edit that holds
     * resources releases them here.
     */
    default void discard() {
    }
}
