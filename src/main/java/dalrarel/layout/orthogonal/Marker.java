package dalrarel.layout.orthogonal;

/**
 * The first stage of an orthogonal layout pipeline: it marks up the graph of a planar view
 * (embedding, edge directions, layers or groups) for the stages that follow it.
 */
public interface Marker {
    /** Sets the view the stage works on. */
    void setInfo(Graph2DView view);

    /** Runs the stage on the view. */
    void embed();

    /** Undoes what the stage changed in the view's graph, once the later stages are done. */
    void finish();
}
