package dalrarel.core.base;

/**
 * Receives the structural changes of a graph.
 */
public interface GraphListener {
    /**
     * Receives each change as one event, whose type code says what kind it is.
     */
    void onEvent(GraphEvent event);
}
