package graph.animation;

import java.util.EventObject;

/**
 * An event that a {@link RealizedGraph} sends to its {@link ViewListener}s; it carries an object
 * that tells the listeners what happened.
 */
public class ViewEvent extends EventObject {
    private final Object data;

    public ViewEvent(RealizedGraph graph, Object data) {
        // The graph becomes the event source, so getSource returns the RealizedGraph that fired
        // it.
        super(graph);
        this.data = data;
    }

    /**
     * The object sent with the event.
     */
    public Object getData() {
        return data;
    }
}
