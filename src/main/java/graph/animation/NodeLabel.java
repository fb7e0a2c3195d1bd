package graph.animation;

import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeRouter;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.SideLabelModel;

/**
 * The label of a node. Its box is placed by its label model with the model parameter; a label
 * without a model is centered on its node. As a {@link NodeLabelLayout} it is the label layout that
 * label layouters read and place.
 */
public class NodeLabel extends Label implements NodeLabelLayout {
    private NodeInfo realizer;
    private EdgeRouter model;

    /** A label centred on its node by the centre position of a {@link SideLabelModel}. */
    public NodeLabel() {
        setModel(new SideLabelModel());
    }

    /**
     * Copies the text, look, model and model parameter of the given label.
     */
    public NodeLabel(NodeLabel other) {
        super(other);
        // The model object is shared, not copied. The realizer is not taken over, so the copy
        // belongs to no node until it is added.
        this.model = other.model;
    }

    void setRealizer(NodeInfo realizer) {
        this.realizer = realizer;
    }

    /**
     * The node the label belongs to, or null.
     */
    public Node getNode() {
        return realizer == null ? null : realizer.getNode();
    }

    protected RealizedGraph getGraph() {
        Node node = getNode();
        return node == null ? null : (RealizedGraph) node.getGraph();
    }

    public EdgeRouter getModel() {
        return model;
    }

    /**
     * Sets the label model; the model parameter becomes the default of the model.
     */
    public void setModel(EdgeRouter model) {
        this.model = model;
        // With no model the parameter is null, and the label is centred on the node.
        setParameter(model == null ? null : model.getDefaultState());
    }

    public double getX() {
        // A label outside any realizer sits at 0.
        if (realizer == null) {
            return 0;
        }
        if (model != null) {
            return location().getX();
        }
        // Example: a node at x 10 with width 30 and a label of width 10 give x 20.
        return realizer.getCenterX() - getWidth() / 2;
    }

    public double getY() {
        if (realizer == null) {
            return 0;
        }
        if (model != null) {
            return location().getY();
        }
        return realizer.getCenterY() - getHeight() / 2;
    }

    /**
     * The width of the text area; the width of the node less the inset when the width follows the
     * node.
     */
    public double getContentWidth() {
        // Policy 3 follows both width and height, 1 only the width and 2 only the height. Math.max
        // gives width 0 for a node narrower than twice the inset.
        if ((getAutoSizePolicy() == 1 || getAutoSizePolicy() == 3) && realizer != null) {
            return Math.max(0, realizer.getWidth() - 2 * INSET);
        }
        return super.getContentWidth();
    }

    /**
     * The height of the text area; the height of the node less the inset when the height follows
     * the node.
     */
    public double getContentHeight() {
        if ((getAutoSizePolicy() == 2 || getAutoSizePolicy() == 3) && realizer != null) {
            return Math.max(0, realizer.getHeight() - 2 * INSET);
        }
        return super.getContentHeight();
    }

    /**
     * Where the label lies on its node, by the third of the node box that holds the centre of the
     * label box: 102 top, 101 bottom, 115 left, 116 right, 117 top left, 118 top right, 119 bottom
     * left, 120 bottom right, 100 the middle.
     */
    public byte getPosition() {
        if (realizer == null) {
            return 100;
        }
        int col = third(getX() + getWidth() / 2, realizer.getX(), realizer.getWidth());
        int row = third(getY() + getHeight() / 2, realizer.getY(), realizer.getHeight());
        if (row == 0) {
            return col == 0 ? (byte) 117 : col == 2 ? (byte) 118 : (byte) 102;
        } else if (row == 2) {
            return col == 0 ? (byte) 119 : col == 2 ? (byte) 120 : (byte) 101;
        }
        return col == 0 ? (byte) 115 : col == 2 ? (byte) 116 : (byte) 100;
    }

    private static int third(double v, double start, double length) {
        // A centre exactly on a third line counts as the middle: for a node at x 0 with width 90,
        // centres at 30 and 60 both give column 1.
        if (v < start + length / 3) {
            return 0;
        }
        return v > start + 2 * length / 3 ? 2 : 1;
    }

    private Corner location() {
        // Called only when a model and a realizer are present; getX and getY check both first.
        return model.computeEndpoint(getSize(), realizer, getParameter());
    }
}
