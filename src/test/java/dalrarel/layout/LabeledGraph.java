package dalrarel.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * A {@link DefaultGraph} that also keeps labels, for the label placement tests.
 */
public class LabeledGraph extends DefaultGraph {
    /**
     * Each label list is keyed by its node or edge.
     */
    private final HashMap nodeLabels = new HashMap();
    private final HashMap edgeLabels = new HashMap();
    /**
     * This map is shared by both kinds of label and maps each label back to its owner.
     */
    private final HashMap owners = new HashMap();

    /** A node with the given box. */
    public Node node(double x, double y, double w, double h) {
        Node v = createNode();
        getNodeLayout(v).setSize(w, h);
        getNodeLayout(v).setLocation(x, y);
        return v;
    }

    /** Adds a node label of the given size, placed by the model's default parameter. */
    public NodeLabelLayout addNodeLabel(Node v, EdgeRouter model, double w, double h) {
        NodeBox box = getNodeLayout(v);
        Object state = model.getDefaultState();
        // The label's box is fixed here from the default state; its top-left comes from the model
        // and its size is w by h.
        EdgeInfo bounds = new EdgeInfo(model.computeEndpoint(new Dimension2(w, h), box, state), new Dimension2(w, h));
        NodeLabelLayout label = new EdgeContext(model, state, bounds, v);
        list(nodeLabels, v).add(label);
        owners.put(label, v);
        return label;
    }

    /** Adds an edge label of the given size with the given model and no parameter. */
    public EdgeLabelLayoutImpl addEdgeLabel(Edge e, EdgeCalculator model, double w, double h) {
        EdgeLabelLayoutImpl label = new EdgeLabelLayoutImpl();
        label.setModel(model);
        label.setBox(new OrientedBox(0, h, w, h, 0, -1));
        list(edgeLabels, e).add(label);
        owners.put(label, e);
        return label;
    }

    /** The box a node label takes with its current parameter. */
    public EdgeInfo boxOf(NodeLabelLayout label) {
        Dimension2 size = label.getSize();
        // The box is recomputed on every call, so it follows any later setParameter.
        return new EdgeInfo(label.getModel().computeEndpoint(size, getNodeLayout(getLabelOwner(label)),
                label.getParameter()), size);
    }

    /** The box an edge label takes with its current parameter. */
    public EdgeInfo boxOf(EdgeLabelLayout label) {
        Edge e = getLabelEdge(label);
        Dimension2 size = label.getSize();
        return new EdgeInfo(label.getModel().computeEndpoint(size, getEdgeLayout(e), getNodeLayout(e.source()),
                getNodeLayout(e.target()), label.getParameter()), size);
    }

    /**
     * This creates the list the first time a key is used.
     */
    private static List list(HashMap map, Object key) {
        List l = (List) map.get(key);
        if (l == null) {
            l = new ArrayList();
            map.put(key, l);
        }
        return l;
    }

    public NodeLabelLayout[] getNodeLabels(Node v) {
        List l = (List) nodeLabels.get(v);
        // A node without labels gives an empty array, never null.
        return l == null ? new NodeLabelLayout[0] : (NodeLabelLayout[]) l.toArray(new NodeLabelLayout[l.size()]);
    }

    public EdgeLabelLayout[] getEdgeLabels(Edge e) {
        List l = (List) edgeLabels.get(e);
        return l == null ? new EdgeLabelLayout[0] : (EdgeLabelLayout[]) l.toArray(new EdgeLabelLayout[l.size()]);
    }

    public Node getLabelOwner(NodeLabelLayout label) {
        // This gives null for a label that was not added through this graph.
        return (Node) owners.get(label);
    }

    public Edge getLabelEdge(EdgeLabelLayout label) {
        return (Edge) owners.get(label);
    }
}
