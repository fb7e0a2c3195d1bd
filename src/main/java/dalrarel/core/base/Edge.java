package dalrarel.core.base;

/**
 * A directed edge of a {@link Graph}. Creating an edge adds it to its graph, placed in the edge
 * orders of its end nodes relative to the given reference edges (see
 * {@link Graph#createEdge(Node, Edge, Node, Edge, int, int)}).
 */
public class Edge {
    /**
     * Set by Graph: graph is null while removed; nextOut and prevOut chain the source's outgoing
     * edges, nextIn and prevIn the target's incoming ones.
     */
    Graph graph;
    int index;
    Node source;
    Node target;
    Edge nextOut;
    Edge prevOut;
    Edge nextIn;
    Edge prevIn;

    /**
     * Registering links and numbers the edge but sends no event; Graph.createEdge sends
     * EDGE_CREATION after this returns.
     */
    public Edge(Graph g, Node source, Edge sourceRef, Node target, Edge targetRef, int sourceDir, int targetDir) {
        g.registerEdge(this, source, sourceRef, target, targetRef, sourceDir, targetDir);
    }

    /** Creates an edge like this one in the given graph, between the given nodes. */
    public Edge createEdge(Graph g, Node source, Node target) {
        // Graph's copying constructor calls this for every edge it copies, so an override decides
        // what the copies are.
        return g.createEdge(source, target);
    }

    /** Releases what a subclass attached to this edge. */
    protected void releaseRealizer() {
    }

    public Node source() {
        return source;
    }

    public Node target() {
        return target;
    }

    /** The end of this edge that is not the given one. */
    public Node opposite(Node v) {
        // For a node that is neither end this returns the source; on a self-loop it returns the
        // node itself.
        return v == source ? target : source;
    }

    /** The position of this edge in its graph's edge order. */
    public int index() {
        // Changes when an edge before it in the order is removed.
        return index;
    }

    /** The graph this edge belongs to, or null while it is removed from its graph. */
    public Graph getGraph() {
        return graph;
    }

    public boolean isSelfLoop() {
        return source == target;
    }

    /** The next outgoing edge of the source, or null. */
    public Edge nextOutEdge() {
        return nextOut;
    }

    /** The next incoming edge of the target, or null. */
    public Edge nextIn() {
        return nextIn;
    }

    /** The previous outgoing edge of the source, or null. */
    public Edge altOut() {
        return prevOut;
    }

    /** The previous incoming edge of the target, or null. */
    public Edge altIn() {
        return prevIn;
    }

    public String toString() {
        return "(" + source + "->" + target + ")";
    }
}
