package graph.animation;

import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeRouter;
import dalrarel.layout.NodePort;

/**
 * The label of a node. Its box is placed by its label model with the model parameter; a label
 * without a model is centered on its node. As a {@link NodePort} it is the label layout that
 * label layouters read and place.
 */
public class NodeLabel extends Label implements NodePort {
    private NodeInfo realizer;
    private EdgeRouter model;
    private Object parameter;

    public NodeLabel() {
    }

    public NodeLabel(String text) {
        super(text);
    }

    /**
     * Copies the text, look, model and model parameter of the given label.
     */
    public NodeLabel(NodeLabel other) {
        super(other);
        this.model = other.model;
        this.parameter = other.parameter;
    }

    /**
     * The realizer the label belongs to, or null.
     */
    public NodeInfo getRealizer() {
        return realizer;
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
        this.parameter = model == null ? null : model.getDefaultState();
    }

    public Object getParameter() {
        return parameter;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public double getX() {
        if (realizer == null) {
            return 0;
        }
        if (model != null) {
            return location().getX();
        }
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

    private Corner location() {
        return model.computeEndpoint(getSize(), realizer, parameter);
    }
}
