package dalrarel.graph.util;

import java.util.ArrayList;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Hides nodes and edges of a graph for a while: hidden items are removed from the graph, and
 * {@link #restore()} puts all of them back.
 */
public class GraphTransaction {
    private final Graph graph;
    /** The hidden items in the order they were removed. */
    private final ArrayList hidden = new ArrayList();

    public GraphTransaction(Graph graph) {
        this.graph = graph;
    }

    public Graph getGraph() {
        return graph;
    }

    /** Hides a node together with its edges. */
    public void hide(Node v) {
        for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
            // An edge that is hidden already has no graph and is skipped, so no item enters the
            // list twice.
            if (ec.edge().getGraph() != null) {
                hide(ec.edge());
            }
        }
        // The edges are listed before their node, so restore, working backwards, adds the node
        // before its edges.
        graph.removeNode(v);
        hidden.add(v);
    }

    /** Hides an edge. */
    public void hide(Edge e) {
        graph.removeEdge(e);
        hidden.add(e);
    }

    /** Hides the edges that the cursor yields; edges that are hidden already are skipped. */
    public void hideEdges(EdgeCursor edges) {
        for (; edges.ok(); edges.next()) {
            // An edge that is already hidden is skipped, for the same reason as in hide(Node).
            if (edges.edge().getGraph() != null) {
                hide(edges.edge());
            }
        }
    }

    /** Hides the given nodes together with their edges. */
    public void hideNodes(NodeQueue nodes) {
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            hide(nc.node());
        }
    }

    /** The hidden nodes, in the order they were hidden. */
    public NodeCursor hiddenNodes() {
        NodeQueue nodes = new NodeQueue();
        for (int i = 0; i < hidden.size(); i++) {
            if (hidden.get(i) instanceof Node) {
                nodes.add(hidden.get(i));
            }
        }
        return nodes.nodes();
    }

    /** The hidden edges, in the order they were hidden. */
    public EdgeCursor hiddenEdges() {
        EdgeList edges = new EdgeList();
        for (int i = 0; i < hidden.size(); i++) {
            if (hidden.get(i) instanceof Edge) {
                edges.add(hidden.get(i));
            }
        }
        return edges.edges();
    }

    /**
     * Puts back the hidden edges whose end nodes are both in the graph; the other hidden items
     * stay hidden.
     */
    public void unhideEdges() {
        // The loop walks backwards, so remove(i) does not shift the items still to be visited.
        for (int i = hidden.size() - 1; i >= 0; i--) {
            Object o = hidden.get(i);
            // Only edges whose two ends are back in this graph can be added; the others stay in
            // the list.
            if (o instanceof Edge && ((Edge) o).source().getGraph() == graph
                    && ((Edge) o).target().getGraph() == graph) {
                graph.addEdge((Edge) o);
                hidden.remove(i);
            }
        }
    }

    /** Puts all hidden items back into the graph, the last hidden one first. */
    public void restore() {
        // Reverse order puts each node back before the edges that were hidden with it.
        for (int i = hidden.size() - 1; i >= 0; i--) {
            Object o = hidden.get(i);
            if (o instanceof Node) {
                graph.addNode((Node) o);
            } else {
                graph.addEdge((Edge) o);
            }
        }
        hidden.clear();
    }
}
