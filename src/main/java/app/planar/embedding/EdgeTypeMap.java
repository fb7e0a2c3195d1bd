package app.planar.embedding;

import java.util.HashMap;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.planar.EdgeEventListener;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;

/**
 * The directions of the darts of a planar st-embedding and two marked darts per node. A dart has
 * direction 1 if it runs upward (from the source side of the st-order to the sink side), 2 if it
 * runs downward, and 0 if it has none yet; a dart and its reverse have opposite directions. The
 * next edge of a node is its first upward dart, the previous edge a dart leaving it downward.
 * Besides, each edge has a circle flag (0: inner edge, 1: outer edge).
 * <p>
 * After {@link #initialize(Graph2DView)} the map follows the view: the pieces of a split edge take
 * its direction and flag, and a marked dart that leaves the embedding is unmarked.
 */
public class EdgeTypeMap implements EdgeEventListener {
    private Graph graph;
    private Graph2DView view;
    /**
     * Edges without an entry read as direction 0.
     */
    private HashMap directions = new HashMap();
    private HashMap nextEdges = new HashMap();
    private HashMap previousEdges = new HashMap();
    private EdgeMap circleFlags;

    public EdgeTypeMap(Graph graph) {
        this.graph = graph;
        // dispose() gives this map back to the graph.
        circleFlags = graph.createEdgeMap();
    }

    /**
     * Prepares the map for an embedding in the view: the marked darts of the nodes and the circle
     * flags are cleared, the directions are kept, and the map starts to follow the view's splits.
     */
    public void initialize(Graph2DView view) {
        // The old view is dropped as a listener so that its splits no longer change this map.
        if (this.view != null) {
            this.view.removeListener(this);
        }
        this.view = view;
        // Directions are kept, but the marked darts belong to one embedding and are cleared.
        nextEdges.clear();
        previousEdges.clear();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            circleFlags.setInt(ec.edge(), 0);
        }
        // Listening starts only after the marks and flags are reset.
        view.addListener(this);
    }

    /** Stops following the view and drops all values. */
    public void dispose() {
        if (view != null) {
            view.removeListener(this);
            view = null;
        }
        directions.clear();
        nextEdges.clear();
        previousEdges.clear();
        graph.disposeEdgeMap(circleFlags);
    }

    public int getDirection(Edge e) {
        Integer d = (Integer) directions.get(e);
        return d == null ? 0 : d.intValue();
    }

    public void setDirection(Edge e, int direction) {
        directions.put(e, Integer.valueOf(direction));
    }

    /** The first upward dart of the node, or null. */
    public Edge getNextEdge(Node v) {
        return (Edge) nextEdges.get(v);
    }

    public void setNextEdge(Node v, Edge e) {
        nextEdges.put(v, e);
    }

    /** A dart that leaves the node downward, or null. */
    public Edge getPreviousEdge(Node v) {
        return (Edge) previousEdges.get(v);
    }

    public void setPreviousEdge(Node v, Edge e) {
        previousEdges.put(v, e);
    }

    /**
     * The first upward dart of the node's run of upward darts, in the order of its outgoing edges:
     * the upward dart that follows a dart of another direction (or the first outgoing dart if all
     * are upward). Null if the node has no upward dart.
     */
    public Edge getFirstEdgeOfTypeOne(Node v) {
        return firstOfRun(v, 1);
    }

    /**
     * The first downward dart of the node's run of downward darts, as
     * {@link #getFirstEdgeOfTypeOne(Node)} for upward darts.
     */
    public Edge getFirstEdgeOfTypeTwo(Node v) {
        return firstOfRun(v, 2);
    }

    private Edge firstOfRun(Node v, int direction) {
        // The search starts from the last out edge, so the first edge's predecessor wraps around.
        // For example, directions 1, 1, 2, 1 make the fourth dart the start of the run.
        Edge previous = v.lastOutEdge();
        Edge found = null;
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            if (getDirection(e) == direction) {
                if (getDirection(previous) != direction) {
                    return e;
                }
                // This keeps the first matching dart for the case where every out dart has the
                // direction.
                if (found == null) {
                    found = e;
                }
            }
            previous = e;
        }
        return found;
    }

    /** The circle flag of each edge (an int). */
    public EdgeMap getCircleFlags() {
        return circleFlags;
    }

    /**
     * Whether the darts with a direction form an st-graph: without cycles, with exactly one node
     * that no dart enters upward (the source) and exactly one that no dart leaves upward (the
     * sink).
     */
    public boolean isStGraph() {
        int n = graph.nodeCount();
        // These arrays are indexed by node index, so indices must run from 0 to nodeCount - 1.
        int[] in = new int[n];
        int[] out = new int[n];
        java.util.HashSet arcs = new java.util.HashSet();
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node from;
            Node to;
            if (getDirection(e) == 1) {
                from = e.source();
                to = e.target();
            } else if (getDirection(e) == 2) {
                from = e.target();
                to = e.source();
            } else {
                continue;
            }
            // Without a view no reverse is known, and every dart with a direction counts as its
            // own arc.
            Edge r = view == null ? null : view.getReverse(e);
            // a dart and its reverse give the same arc
            if (r != null && arcs.contains(r)) {
                continue;
            }
            arcs.add(e);
            out[from.index()]++;
            in[to.index()]++;
        }
        int sources = 0;
        int sinks = 0;
        int[] missing = new int[n];
        Node[] queue = new Node[n];
        int tail = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node v = nc.node();
            // Nodes that no arc enters start the sweep; an isolated node counts as both a source
            // and a sink.
            if (in[v.index()] == 0) {
                sources++;
                queue[tail++] = v;
            }
            if (out[v.index()] == 0) {
                sinks++;
            }
            // This counts the arcs into the node that remain unprocessed; the node joins the queue
            // when the count reaches 0.
            missing[v.index()] = in[v.index()];
        }
        // topological sweep: all nodes are reached if there is no cycle
        for (int head = 0; head < tail; head++) {
            Node v = queue[head];
            for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // Skipped reverse darts are not followed, so an arc lowers a count only once.
                if (!arcs.contains(e)) {
                    continue;
                }
                boolean up = getDirection(e) == 1;
                Node from = up ? e.source() : e.target();
                Node to = up ? e.target() : e.source();
                // v.edges() yields edges in both directions, and an arc is followed only from its
                // tail.
                if (from == v && --missing[to.index()] == 0) {
                    queue[tail++] = to;
                }
            }
        }
        // Every node is reached only if no cycle blocks the sweep. For example, one node without
        // edges passes.
        return tail == n && sources == 1 && sinks == 1;
    }

    // FOLLOWING THE VIEW

    /** The pieces take the direction and circle flag of the edge, their reverses those of its reverse. */
    public void edgeSplit(Edge edge, Edge[] pieces) {
        Edge reverse = view.getReverse(edge);
        for (int i = 0; i < pieces.length; i++) {
            copy(edge, pieces[i]);
            Edge pr = view.getReverse(pieces[i]);
            // A piece without a reverse keeps only its own values.
            if (reverse != null && pr != null) {
                copy(reverse, pr);
            }
        }
        // A mark on the split dart moves to a piece that leaves the same node.
        replaceMarks(edge, pieces);
        if (reverse != null) {
            Edge[] reversePieces = new Edge[pieces.length];
            for (int i = 0; i < pieces.length; i++) {
                reversePieces[i] = view.getReverse(pieces[i]);
            }
            replaceMarks(reverse, reversePieces);
        }
    }

    /** The edge takes the direction and circle flag of the first piece. */
    public void edgesMerged(Edge[] pieces, Edge edge) {
        // Only the first piece decides the direction and flag; the values of the other pieces are
        // dropped.
        copy(pieces[0], edge);
        Edge pr = view.getReverse(pieces[0]);
        Edge r = view.getReverse(edge);
        if (pr != null && r != null) {
            copy(pr, r);
        }
        for (int i = 0; i < pieces.length; i++) {
            replaceMarks(pieces[i], new Edge[] {edge});
            Edge rp = view.getReverse(pieces[i]);
            if (rp != null && r != null) {
                replaceMarks(rp, new Edge[] {r});
            }
        }
    }

    /** The edge leaves the embedding: nodes whose marked dart it (or its reverse) is lose the mark. */
    public void facesRestored(Edge edge, Face[] left, Face[] right) {
        Edge reverse = view.getReverse(edge);
        clearMark(edge);
        if (reverse != null) {
            clearMark(reverse);
        }
    }

    private void clearMark(Edge e) {
        Node v = e.source();
        // The mark is compared by identity, so only a mark on this exact dart is cleared.
        if (nextEdges.get(v) == e) {
            nextEdges.remove(v);
        }
        if (previousEdges.get(v) == e) {
            previousEdges.remove(v);
        }
    }

    /**
     * Face changes leave the directions and marks as they are.
     */
    public void facesChanged(Edge edge, Face[] left, Face[] right) {
    }

    private void copy(Edge from, Edge to) {
        setDirection(to, getDirection(from));
        circleFlags.setInt(to, circleFlags.getInt(from));
    }

    /** A node whose marked dart was replaced gets the replacement that leaves it. */
    private void replaceMarks(Edge old, Edge[] replacements) {
        Node v = old.source();
        for (int i = 0; i < replacements.length; i++) {
            Edge e = replacements[i];
            // Only a replacement that leaves the marked node can take the mark. Once it is taken,
            // the mark no longer equals the old dart, so the first match wins.
            if (e != null && e.source() == v) {
                if (nextEdges.get(v) == old) {
                    nextEdges.put(v, e);
                }
                if (previousEdges.get(v) == old) {
                    previousEdges.put(v, e);
                }
            }
        }
    }
}
