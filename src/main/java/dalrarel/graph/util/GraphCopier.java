package dalrarel.graph.util;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Copies parts of a graph into another graph. How single nodes and edges are copied, and which
 * graph a copy goes into, is left to a {@link Factory}.
 * <p>
 * A copy pass starts with {@link #prepareCopy(Factory, Graph, Graph)}, copies nodes and edges with
 * {@link #copyNode(Factory, Graph, Node)} and {@link #copyEdge(Factory, Graph, Node, Node, Edge)},
 * and ends with {@link #finishCopy(Factory, Graph, Graph, Map, Map)}. Subclasses choose what is
 * copied ({@link #copyNodes(Graph)}, {@link #copyEdges(Graph)}) and add data through the hooks
 * {@link #prepareCopy(Graph, Graph)}, {@link #copyNodeData(Node, Node)},
 * {@link #copyEdgeData(Edge, Edge)} and {@link #postCopyGraphData(Graph, Graph, Map, Map)}.
 * </p>
 */
public class GraphCopier {
    private final Factory factory;
    /**
     * Replaced at the start of every pass, so the maps always describe the latest pass only.
     */
    private Map nodeMap;
    private Map edgeMap;

    public GraphCopier(Factory factory) {
        this.factory = factory;
    }

    public Factory factory() {
        return factory;
    }

    /**
     * Copies the nodes that {@link #copyNodes(Graph)} yields and the edges that
     * {@link #copyEdges(Graph)} yields between copied nodes from the source graph into the target
     * graph.
     */
    public void copy(Graph source, Graph target) {
        // This must come first, because it creates the node and edge maps that the loops below
        // fill.
        prepareCopy(factory, source, target);
        for (NodeCursor nc = copyNodes(source); nc.ok(); nc.next()) {
            Node copy = copyNode(factory, target, nc.node());
            if (copy != null) {
                // A node the factory declines (a null copy) gets no entry, so its edges are
                // skipped below.
                nodeMap.put(nc.node(), copy);
            }
        }
        // Edges are copied only after all nodes, so the copies of both ends can be looked up.
        for (EdgeCursor ec = copyEdges(source); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node s = (Node) nodeMap.get(e.source());
            Node t = (Node) nodeMap.get(e.target());
            // An edge is copied only when both of its ends were copied. Edges to nodes left out by
            // copyNodes are dropped.
            if (s != null && t != null) {
                Edge copy = copyEdge(factory, target, s, t, e);
                if (copy != null) {
                    // Only edges that were actually created are recorded; declined edges leave no
                    // entry.
                    edgeMap.put(e, copy);
                }
            }
        }
        // The maps hold only the items that were actually copied, never null copies.
        finishCopy(factory, source, target, nodeMap, edgeMap);
    }

    /** The nodes that {@link #copy(Graph, Graph)} copies: all nodes. */
    protected NodeCursor copyNodes(Graph source) {
        return source.nodes();
    }

    /** The edges that {@link #copy(Graph, Graph)} copies: all edges. */
    protected EdgeCursor copyEdges(Graph source) {
        return source.edges();
    }

    /**
     * Starts a copy pass: new node and edge maps, the pre-copy hook of the factory, then
     * {@link #prepareCopy(Graph, Graph)}.
     */
    protected void prepareCopy(Factory factory, Graph source, Graph target) {
        nodeMap = new HashMap();
        edgeMap = new HashMap();
        // The factory hook runs before the subclass hook, and both run before any node is copied.
        factory.preCopyGraphData(source, target);
        prepareCopy(source, target);
    }

    /** Called when a copy pass starts. */
    protected void prepareCopy(Graph source, Graph target) {
    }

    /** The map from the nodes copied in this pass to their copies. */
    protected Map nodeMap() {
        return nodeMap;
    }

    /** The map from the edges copied in this pass to their copies. */
    protected Map edgeMap() {
        return edgeMap;
    }

    /** Copies a node through the factory, then its data. */
    protected Node copyNode(Factory factory, Graph target, Node node) {
        Node copy = factory.copyNode(target, node);
        if (copy != null) {
            // Data is copied only when a copy was created, so copyNodeData never sees a null copy.
            copyNodeData(node, copy);
        }
        return copy;
    }

    /** Copies an edge between the given copies of its ends through the factory, then its data. */
    protected Edge copyEdge(Factory factory, Graph target, Node source, Node targetNode, Edge edge) {
        Edge copy = factory.copyEdge(target, source, targetNode, edge);
        if (copy != null) {
            // As with nodes, copyEdgeData never sees a null copy.
            copyEdgeData(edge, copy);
        }
        return copy;
    }

    /** Called after a node was copied. */
    protected void copyNodeData(Node original, Node copy) {
    }

    /** Called after an edge was copied. */
    protected void copyEdgeData(Edge original, Edge copy) {
    }

    /**
     * Ends a copy pass: the post-copy hook of the factory, then
     * {@link #postCopyGraphData(Graph, Graph, Map, Map)}.
     */
    protected void finishCopy(Factory factory, Graph source, Graph target, Map nodeMap, Map edgeMap) {
        // The factory hook runs first, then the subclass hook, in the same order as in
        // prepareCopy.
        factory.postCopyGraphData(source, target, nodeMap, edgeMap);
        postCopyGraphData(source, target, nodeMap, edgeMap);
    }

    /** Called when a copy pass ends, with the maps from the copied items to their copies. */
    public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap) {
    }

    /**
     * Creates the copies of single nodes and edges, and the graph that receives them.
     */
    public interface Factory {
        /** Creates a copy of the node in the target graph. */
        Node copyNode(Graph targetGraph, Node node);

        /** Creates a copy of the edge between the given copies of its end nodes. */
        Edge copyEdge(Graph targetGraph, Node source, Node target, Edge edge);

        /** Creates an empty graph to copy into. */
        Graph createGraph();

        /** Called before items are copied from the source graph into the target graph. */
        void preCopyGraphData(Graph sourceGraph, Graph targetGraph);

        /**
         * Called after the items are copied; the maps take each copied node and edge to its copy.
         */
        void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap);
    }
}
