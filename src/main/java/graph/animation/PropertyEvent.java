package graph.animation;

import java.beans.PropertyChangeEvent;

/**
 * The change of a property of an element of a {@link RealizedGraph}: a realizer swapped on a node
 * or edge, a label text, the URL of the graph. The source is the element whose property changed.
 */
public class PropertyEvent extends PropertyChangeEvent {
    private final RealizedGraph graph;

    public PropertyEvent(RealizedGraph graph, Object source, String propertyName, Object oldValue, Object newValue) {
        // The changed element is the event source and the graph is kept beside it. The source must
        // not be null, since EventObject rejects a null source.
        super(source, propertyName, oldValue, newValue);
        this.graph = graph;
    }

    /**
     * The graph the changed element belongs to.
     */
    public RealizedGraph getGraph() {
        return graph;
    }
}
