package graph.animation;

import dalrarel.core.base.Edge;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeCalculator;
import dalrarel.layout.EdgeLabelLayout;

/**
 * The label of an edge. Its box is placed by its label model with the model parameter; a label
 * without a model is centered on the middle of the edge path. As an {@link EdgeLabelLayout} it is the
 * label layout that label layouters read and place.
 */
public class EdgeLabel extends Label implements EdgeLabelLayout {
    private EdgeRealizer realizer;
    /**
     * When this is null, the label is centered on the middle of the edge path.
     */
    private EdgeCalculator model;

    public EdgeLabel() {
    }

    public EdgeLabel(String text) {
        super(text);
    }

    /**
     * Copies the text, look, model and model parameter of the given label.
     */
    public EdgeLabel(EdgeLabel other) {
        super(other);
        // The realizer is not copied. Until setRealizer is called, the copy has no edge and
        // reports 0, 0.
        this.model = other.model;
    }

    void setRealizer(EdgeRealizer realizer) {
        this.realizer = realizer;
    }

    /**
     * The edge the label belongs to, or null.
     */
    public Edge getEdge() {
        return realizer == null ? null : realizer.getEdge();
    }

    protected RealizedGraph getGraph() {
        Edge edge = getEdge();
        // The edge's graph must be a RealizedGraph, or the cast fails.
        return edge == null ? null : (RealizedGraph) edge.getGraph();
    }

    public EdgeCalculator getModel() {
        return model;
    }

    /**
     * Sets the label model; the model parameter becomes the default of the model.
     */
    public void setModel(EdgeCalculator model) {
        this.model = model;
        // Any earlier parameter is replaced; a null model clears it.
        setParameter(model == null ? null : model.getDefaultState());
    }

    /**
     * Where the label prefers to lie on its edge; 0, no preference.
     */
    public int getPlacement() {
        return 0;
    }

    public double getX() {
        // A label without an edge reports 0, 0.
        if (getEdge() == null) {
            return 0;
        }
        if (model != null) {
            return location().getX();
        }
        // For example, midpoint x 100 and width 40 give x 80.
        return realizer.midpoint().getX() - getWidth() / 2;
    }

    public double getY() {
        if (getEdge() == null) {
            return 0;
        }
        if (model != null) {
            return location().getY();
        }
        return realizer.midpoint().getY() - getHeight() / 2;
    }

    private Corner location() {
        // Recomputed on every call from the current size, edge and parameter; getX and getY each
        // call the model.
        return model.computeEndpoint(getSize(), realizer, realizer.sourceNode(), realizer.targetNode(), getParameter());
    }
}
