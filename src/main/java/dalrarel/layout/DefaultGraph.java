package dalrarel.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;

/**
 * A plain {@link LayoutGraph}: it keeps a {@link NodeRectangle} per node and an {@link EdgePath} per
 * edge, and has no labels. A new node has an empty box at (0, 0); a new edge has no bends and ends
 * at the centers of its nodes. Items that are removed and put back keep their layout.
 */
public class DefaultGraph extends LayoutGraph {
    private final NodeMap nodeLayouts;
    private final EdgeMap edgeLayouts;

    public DefaultGraph() {
        // The maps belong to this graph and keep an entry when an item is removed, so put back
        // items keep their layout.
        this.nodeLayouts = this.createNodeMap();
        this.edgeLayouts = this.createEdgeMap();
    }

    public NodeBox getNodeLayout(Node v) {
        NodeBox box = (NodeBox) this.nodeLayouts.get(v);
        // A layout is made on the first request and stored, so later calls return the same object,
        // and changes to it stay.
        if (box == null) {
            box = new NodeRectangle();
            this.nodeLayouts.set(v, box);
        }
        return box;
    }

    public EdgeLayout getEdgeLayout(Edge e) {
        EdgeLayout path = (EdgeLayout) this.edgeLayouts.get(e);
        if (path == null) {
            path = new EdgePath();
            this.edgeLayouts.set(e, path);
        }
        return path;
    }

    public NodeLabelLayout[] getNodeLabels(Node v) {
        // This graph has no labels; every call gives a new empty array.
        return new NodeLabelLayout[0];
    }

    public EdgeLabelLayout[] getEdgeLabels(Edge e) {
        return new EdgeLabelLayout[0];
    }

    public Node getLabelOwner(NodeLabelLayout label) {
        // There are no labels here, so no label has an owner.
        return null;
    }

    public Edge getLabelEdge(EdgeLabelLayout label) {
        return null;
    }
}
