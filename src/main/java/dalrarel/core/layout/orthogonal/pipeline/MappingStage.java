package dalrarel.core.layout.orthogonal.pipeline;

import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The pipeline stage that maps the input graph to the graph the other stages lay out, and maps
 * the result back: {@link #applySplit()} before the layout, {@link #undo()} after it.
 */
public interface MappingStage {
    /** Sets the view of the input graph. */
    void setGraphView(Graph2DView view);

    /** Sets the index of the part of the input that is laid out. */
    void setLocalIndex(int localIndex);

    /** Maps the input graph to the graph to lay out. */
    void applySplit();

    /** The view of the graph to lay out. */
    Graph2DView getResult();

    /** Maps the layout back to the input graph. */
    void undo();
}
