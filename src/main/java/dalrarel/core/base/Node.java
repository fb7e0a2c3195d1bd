package dalrarel.core.base;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. It knows its outgoing and incoming edges in order. Creating a node
 * adds it to its graph.
 */
public class Node {
    /**
     * Graph, which shares this package, fills these fields in; this class only reads them.
     */
    Graph graph;
    int index;
    /**
     * Out-edges and in-edges form two separate lists, chained through Edge.nextOut and
     * Edge.nextIn.
     */
    Edge firstOut;
    Edge lastOut;
    Edge firstIn;
    Edge lastIn;
    int outDegree;
    int inDegree;

    /**
     * A null g throws NullPointerException before anything is registered.
     */
    public Node(Graph g) {
        g.registerNode(this);
    }

    /** Creates a node like this one in the given graph. */
    public Node copy(Graph g) {
        // Nothing of this node is carried over; the copy is a plain new node of g.
        return g.createNode();
    }

    /** The position of this node in its graph's node order. */
    public int index() {
        return index;
    }

    /** The graph this node belongs to, or null while it is removed from its graph. */
    public Graph getGraph() {
        return graph;
    }

    public int outDegree() {
        return outDegree;
    }

    public int inDegree() {
        return inDegree;
    }

    /** The number of adjacent edges; a self-loop counts twice. */
    public int degree() {
        return outDegree + inDegree;
    }

    public Edge firstOutEdge() {
        return firstOut;
    }

    public Edge firstInEdge() {
        return firstIn;
    }

    public Edge lastOutEdge() {
        return lastOut;
    }

    public Edge lastInEdge() {
        return lastIn;
    }

    /** The outgoing edges, then the incoming edges. */
    public EdgeCursor edges() {
        // Each call works on a fresh array, so edges changed later do not affect the cursor; a
        // self-loop appears twice, once out and once in.
        return new Graph.ArrayCursor(adjacent(true, true));
    }

    public EdgeCursor outEdges() {
        return new Graph.ArrayCursor(adjacent(true, false));
    }

    public EdgeCursor inEdges() {
        return new Graph.ArrayCursor(adjacent(false, true));
    }

    /**
     * The outgoing edges, starting at the given one. In a planar view, where every edge has a
     * reverse edge, they are the cyclic order of all edges around the node.
     */
    public EdgeCursor outEdgesFrom(Edge start) {
        Object[] out = adjacent(true, false);
        Graph.ArrayCursor c = new Graph.ArrayCursor(out);
        // If start is not among the out-edges, pos stays where the new cursor put it.
        for (int i = 0; i < out.length; i++) {
            if (out[i] == start) {
                c.pos = i;
            }
        }
        return c;
    }

    /** The targets of the outgoing edges. */
    public NodeCursor successors() {
        return ends(adjacent(true, false));
    }

    /** The sources of the incoming edges. */
    public NodeCursor predecessors() {
        return ends(adjacent(false, true));
    }

    /** The opposite ends of all adjacent edges. */
    public NodeCursor neighbors() {
        return ends(adjacent(true, true));
    }

    /** An edge from this node to the given one, or null. */
    public Edge getEdgeTo(Node other) {
        // The first match in out order wins, and only out-edges are searched, so an edge from
        // other to this node is not found.
        for (Edge e = firstOut; e != null; e = e.nextOut) {
            if (e.target == other) {
                return e;
            }
        }
        return null;
    }

    /** A self-loop at this node, or null. */
    public Edge getSelfLoop() {
        return getEdgeTo(this);
    }

    /** Reorders the outgoing edges with the comparator. */
    public void sortOutEdges(Comparator c) {
        // Moving each edge to the end in sorted order rebuilds the list in that order: with
        // [a,b,c] sorted, moving a, then b, then c gives a,b,c. graph is null while the node is
        // removed, so this throws then.
        Object[] edges = adjacent(true, false);
        java.util.Arrays.sort(edges, c);
        for (int i = 0; i < edges.length; i++) {
            graph.toEndOut((Edge) edges[i]);
        }
    }

    /** Reorders the incoming edges with the comparator. */
    public void sortInEdges(Comparator c) {
        Object[] edges = adjacent(false, true);
        java.util.Arrays.sort(edges, c);
        for (int i = 0; i < edges.length; i++) {
            graph.toEndIn((Edge) edges[i]);
        }
    }

    Object[] adjacent(boolean out, boolean in) {
        // A capacity of degree() fits both lists together.
        ArrayList list = new ArrayList(degree());
        if (out) {
            for (Edge e = firstOut; e != null; e = e.nextOut) {
                list.add(e);
            }
        }
        if (in) {
            for (Edge e = firstIn; e != null; e = e.nextIn) {
                list.add(e);
            }
        }
        return list.toArray();
    }

    private NodeCursor ends(Object[] edges) {
        Object[] nodes = new Object[edges.length];
        for (int i = 0; i < edges.length; i++) {
            // Order and repetition follow the edges, so a node joined by two edges appears twice.
            nodes[i] = ((Edge) edges[i]).opposite(this);
        }
        return new Graph.ArrayCursor(nodes);
    }

    public String toString() {
        return "#" + index;
    }
}
