package graph.animation;

/**
 * Receives the events that a {@link RealizedGraph} sends with {@link RealizedGraph#fireEvent(Object)}.
 */
public interface ViewListener {
    /**
     * Called once per fired event; getData on the event tells what happened.
     */
    void handleViewEvent(ViewEvent event);
}
