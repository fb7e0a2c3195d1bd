package dalrarel.core.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A directed graph. Nodes and edges are numbered by their position in the graph's node and edge
 * order ({@link Node#index()}, {@link Edge#index()}); the numbers stay dense when items are
 * removed. Removed items can be put back with {@link #addNode(Node)} and {@link #addEdge(Edge)}.
 * Values can be kept per item in node and edge maps, and data maps can be registered under keys.
 * Listeners are told of every structural change.
 */
public class Graph implements GraphModel {
    /** Places an edge after its reference edge. */
    public static final int AFTER = 0;
    /** Places an edge before its reference edge. */
    public static final int BEFORE = 1;

    /**
     * The position of every item in its list equals its index; unregister restores this after each
     * removal.
     */
    private final ArrayList nodeList = new ArrayList();
    private final ArrayList edgeList = new ArrayList();
    /**
     * Linked, so getDataMapKeys returns keys in the order they were first registered.
     */
    private final LinkedHashMap dataMaps = new LinkedHashMap();
    private final ArrayList listeners = new ArrayList();
    private dalrarel.graph.util.GraphCopier.Factory factory;

    public Graph() {
    }

    /**
     * Creates a graph with copies of the nodes that the cursor yields and of the edges of the
     * given graph between them.
     */
    public Graph(Graph g, Cursor2 nodes) {
        // Maps each original node to its copy; edges with an end outside the given nodes find no
        // copy and are left out.
        HashMap copies = new HashMap();
        for (; nodes.ok(); nodes.next()) {
            Node v = (Node) nodes.current();
            copies.put(v, v.copy(this));
        }
        for (int i = 0; i < g.edgeList.size(); i++) {
            Edge e = (Edge) g.edgeList.get(i);
            Node s = (Node) copies.get(e.source);
            Node t = (Node) copies.get(e.target);
            if (s != null && t != null) {
                // Edges are copied in the original edge order. The new graph has no listeners yet,
                // so its events reach no one.
                e.createEdge(this, s, t);
            }
        }
    }

    void registerNode(Node v) {
        v.graph = this;
        v.index = nodeList.size();
        nodeList.add(v);
    }

    /**
     * Source and target are set first because linkOut and linkIn read them; the index is the next
     * free one.
     */
    void registerEdge(Edge e, Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
        e.graph = this;
        e.source = v;
        e.target = w;
        linkOut(e, e1, d1);
        linkIn(e, e2, d2);
        e.index = edgeList.size();
        edgeList.add(e);
    }

    public Node createNode() {
        Node v = new Node(this);
        fire(GraphEvent.NODE_CREATION, v);
        return v;
    }

    /** Creates an edge from v to w, last in the edge orders of both. */
    public Edge createEdge(Node v, Node w) {
        return createEdge(v, null, w, null, AFTER, AFTER);
    }

    /**
     * Creates an edge from v to w. It is placed in the outgoing edges of v {@link #AFTER} or
     * {@link #BEFORE} the edge e1, and in the incoming edges of w next to e2 in the same way. With a
     * null reference edge, AFTER puts the edge last and BEFORE puts it first.
     */
    public Edge createEdge(Node v, Edge e1, Node w, Edge e2, int d1, int d2) {
        Edge e = new Edge(this, v, e1, w, e2, d1, d2);
        fire(GraphEvent.EDGE_CREATION, e);
        return e;
    }

    /** Removes a node and its edges from the graph; {@link #addNode(Node)} puts it back. */
    public void removeNode(Node v) {
        // Sent while the node still has its edges; each edge removal then sends its own events.
        fire(GraphEvent.PRE_NODE_REMOVAL, v);
        // removeEdge unlinks the first edge, so the loop ends when the list is empty. A self-loop
        // leaves both lists in this first loop.
        while (v.firstOut != null) {
            removeEdge(v.firstOut);
        }
        while (v.firstIn != null) {
            removeEdge(v.firstIn);
        }
        unregister(nodeList, v.index);
        v.graph = null;
        fire(GraphEvent.POST_NODE_REMOVAL, v);
    }

    /** Removes an edge from the graph; {@link #addEdge(Edge)} puts it back. */
    public void removeEdge(Edge e) {
        fire(GraphEvent.PRE_EDGE_REMOVAL, e);
        unlinkOut(e);
        unlinkIn(e);
        unregister(edgeList, e.index);
        // A null graph marks the edge as removed: ArrayCursor passes over it and addEdge accepts
        // it.
        e.graph = null;
        fire(GraphEvent.POST_EDGE_REMOVAL, e);
    }

    /**
     * Removing index 2 of five items gives the items at 3 and 4 the indices 2 and 3; time is
     * linear in the items after it.
     */
    private static void unregister(ArrayList list, int index) {
        list.remove(index);
        for (int i = index; i < list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof Node) {
                ((Node) o).index = i;
            } else {
                ((Edge) o).index = i;
            }
        }
    }

    /** Puts a removed node back, last in the node order. */
    public void addNode(Node v) {
        if (v.graph != null) {
            throw new GraphStructureException("Node is in a graph already");
        }
        registerNode(v);
        fire(GraphEvent.NODE_REINSERTION, v);
    }

    /** Puts a removed edge back, last in the edge orders; both its ends must be in this graph. */
    public void addEdge(Edge e) {
        // The edge must be out of every graph and both its ends in this one.
        if (e.graph != null || e.source.graph != this || e.target.graph != this) {
            throw new GraphStructureException("Edge can not be put back into this graph");
        }
        // The edge goes last in every order and gets the last index; its earlier place is not
        // restored.
        registerEdge(e, e.source, null, e.target, null, AFTER, AFTER);
        fire(GraphEvent.EDGE_REINSERTION, e);
    }

    /**
     * Gives an edge new ends and places it next to the reference edges, as
     * {@link #createEdge(Node, Edge, Node, Edge, int, int)} does.
     */
    public void connectEdge(Edge e, Node v, Edge e1, int d1, Node w, Edge e2, int d2) {
        // Unlinking comes before the ends change, because unlinkOut and unlinkIn find the lists
        // through e.source and e.target. The edge keeps its index.
        fire(GraphEvent.PRE_EDGE_CHANGE, e);
        unlinkOut(e);
        unlinkIn(e);
        e.source = v;
        e.target = w;
        linkOut(e, e1, d1);
        linkIn(e, e2, d2);
        fire(GraphEvent.POST_EDGE_CHANGE, e);
    }

    /** Gives an edge new ends; it goes last in their edge orders. */
    public void changeEdge(Edge e, Node v, Node w) {
        connectEdge(e, v, null, AFTER, w, null, AFTER);
    }

    /** Moves an edge within the edge orders of its ends, next to the reference edges. */
    public void moveEdge(Edge e, Edge e1, Edge e2, int d1, int d2) {
        connectEdge(e, e.source, e1, d1, e.target, e2, d2);
    }

    /** Swaps the source and target of an edge. */
    public void reverseEdge(Edge e) {
        // The edge keeps its index but goes last in the edge orders of both ends.
        changeEdge(e, e.target, e.source);
    }

    /**
     * Moves nodes into another graph. Edges between the moved nodes go with them; their other edges
     * are removed. Listeners hear of the edge removals, then of the nodes leaving this graph and
     * entering the other one as a whole.
     */
    public void moveNodes(NodeQueue nodes, Graph target) {
        // Edges between moved nodes, collected at their source; they leave this graph without
        // events.
        EdgeList inner = new EdgeList();
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                // An edge to a node outside the queue is removed with the usual events.
                if (!nodes.contains(e.opposite(nc.node()))) {
                    removeEdge(e);
                } else if (e.source == nc.node() && e.graph == this) {
                    inner.add(e);
                    unlinkOut(e);
                    unlinkIn(e);
                    unregister(edgeList, e.index);
                }
            }
        }
        // Sent after the cut edges are gone and the inner edges unlinked, while the nodes are
        // still in this graph.
        fire(GraphEvent.SUBGRAPH_REMOVAL, nodes);
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            // Each node leaves this numbering and is appended to the target's, so its index
            // changes.
            unregister(nodeList, nc.node().index);
            target.registerNode(nc.node());
        }
        for (EdgeCursor ec = inner.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // Source and target are unchanged, so the edge is relinked between the moved nodes,
            // last in their orders; its earlier order is not kept.
            target.registerEdge(e, e.source, null, e.target, null, AFTER, AFTER);
        }
        // Sent to the listeners of the target graph.
        target.fire(GraphEvent.SUBGRAPH_INSERTION, nodes);
    }

    /** Removes all nodes and edges. */
    public void clear() {
        // Removing the last node leaves no later indices to shift.
        while (!nodeList.isEmpty()) {
            removeNode((Node) nodeList.get(nodeList.size() - 1));
        }
    }

    /**
     * With no reference, AFTER means last and BEFORE first; with one, AFTER goes after ref and
     * BEFORE after ref's predecessor, that is before ref. ref must be an outgoing edge of e's
     * source.
     */
    private void linkOut(Edge e, Edge ref, int d) {
        Node v = e.source;
        Edge before;
        if (ref == null) {
            before = d == AFTER ? v.lastOut : null;
        } else {
            before = d == AFTER ? ref : ref.prevOut;
        }
        Edge after = before == null ? v.firstOut : before.nextOut;
        e.prevOut = before;
        e.nextOut = after;
        if (before == null) {
            v.firstOut = e;
        } else {
            before.nextOut = e;
        }
        if (after == null) {
            v.lastOut = e;
        } else {
            after.prevOut = e;
        }
        v.outDegree++;
    }

    /**
     * As linkOut, for the incoming edges of the target.
     */
    private void linkIn(Edge e, Edge ref, int d) {
        Node w = e.target;
        Edge before;
        if (ref == null) {
            before = d == AFTER ? w.lastIn : null;
        } else {
            before = d == AFTER ? ref : ref.prevIn;
        }
        Edge after = before == null ? w.firstIn : before.nextIn;
        e.prevIn = before;
        e.nextIn = after;
        if (before == null) {
            w.firstIn = e;
        } else {
            before.nextIn = e;
        }
        if (after == null) {
            w.lastIn = e;
        } else {
            after.prevIn = e;
        }
        w.inDegree++;
    }

    private static void unlinkOut(Edge e) {
        Node v = e.source;
        if (e.prevOut == null) {
            v.firstOut = e.nextOut;
        } else {
            e.prevOut.nextOut = e.nextOut;
        }
        if (e.nextOut == null) {
            v.lastOut = e.prevOut;
        } else {
            e.nextOut.prevOut = e.prevOut;
        }
        // Cleared so a removed edge keeps no links into its old neighbours.
        e.prevOut = e.nextOut = null;
        v.outDegree--;
    }

    private static void unlinkIn(Edge e) {
        Node w = e.target;
        if (e.prevIn == null) {
            w.firstIn = e.nextIn;
        } else {
            e.prevIn.nextIn = e.nextIn;
        }
        if (e.nextIn == null) {
            w.lastIn = e.prevIn;
        } else {
            e.nextIn.prevIn = e.prevIn;
        }
        e.prevIn = e.nextIn = null;
        w.inDegree--;
    }

    /** Relinks an edge last in its source's outgoing edges. */
    void toEndOut(Edge e) {
        unlinkOut(e);
        linkOut(e, null, AFTER);
    }

    /** Relinks an edge last in its target's incoming edges. */
    void toEndIn(Edge e) {
        unlinkIn(e);
        linkIn(e, null, AFTER);
    }

    public NodeCursor nodes() {
        // A snapshot, so the graph may change during the walk.
        return new ArrayCursor(nodeList.toArray());
    }

    public EdgeCursor edges() {
        return new ArrayCursor(edgeList.toArray());
    }

    public int nodeCount() {
        return nodeList.size();
    }

    public int edgeCount() {
        return edgeList.size();
    }

    public boolean isEmpty() {
        // Edges need end nodes, so no nodes means no edges.
        return nodeList.isEmpty();
    }

    /** The first node, or null. */
    public Node firstNode() {
        return nodeList.isEmpty() ? null : (Node) nodeList.get(0);
    }

    /** The first edge, or null. */
    public Edge firstEdge() {
        return edgeList.isEmpty() ? null : (Edge) edgeList.get(0);
    }

    /** The nodes, ordered by index. */
    public Node[] getNodeArray() {
        return (Node[]) nodeList.toArray(new Node[nodeList.size()]);
    }

    /** The edges, ordered by index. */
    public Edge[] getEdgeArray() {
        return (Edge[]) edgeList.toArray(new Edge[edgeList.size()]);
    }

    /**
     * Reorders the incoming edges of every node with the first comparator and the outgoing edges
     * with the second. A null comparator leaves that order as it is.
     */
    public void setComparators(java.util.Comparator inOrder, java.util.Comparator outOrder) {
        for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
            if (inOrder != null) {
                nc.node().sortInEdges(inOrder);
            }
            if (outOrder != null) {
                nc.node().sortOutEdges(outOrder);
            }
        }
    }

    public boolean contains(Node v) {
        return v.graph == this;
    }

    public boolean contains(Edge e) {
        return e.graph == this;
    }

    /** A new map that keeps values per node. */
    public NodeMap createNodeMap() {
        // Keyed by item; removing an item from the graph leaves its value in the map.
        return new ItemMap(new HashMap());
    }

    /** Releases a map made by {@link #createNodeMap()}: its values are dropped. */
    public void disposeNodeMap(NodeMap map) {
        ((ItemMap) map).values.clear();
    }

    /** A new map that keeps values per edge. */
    public EdgeMap createEdgeMap() {
        return new ItemMap(new HashMap());
    }

    /** Releases a map made by {@link #createEdgeMap()}: its values are dropped. */
    public void disposeEdgeMap(EdgeMap map) {
        ((ItemMap) map).values.clear();
    }

    /** A map in which every item reads as unset: null, 0, 0.0 or false. */
    public DataMap defaultDataMap() {
        // Each call makes a new empty map.
        return new ItemMap(new HashMap());
    }

    /** The data map registered under the key, or null. */
    public DataMap getDataMap(Object key) {
        return (DataMap) dataMaps.get(key);
    }

    /** Registers a data map under the key, in place of any map registered there before. */
    public void setProvider(Object key, DataMap map) {
        dataMaps.put(key, map);
    }

    /** Drops the data map registered under the key. */
    public void removeDataProvider(Object key) {
        dataMaps.remove(key);
    }

    public Object[] getDataMapKeys() {
        // Registering again under an existing key replaces the map but keeps the key's place.
        return dataMaps.keySet().toArray();
    }

    public Iterator nodeObjects() {
        return Arrays.asList(nodeList.toArray()).iterator();
    }

    public Iterator edgeObjects() {
        return Arrays.asList(edgeList.toArray()).iterator();
    }

    public Object getSource(Object edge) {
        return ((Edge) edge).source;
    }

    public Object getTarget(Object edge) {
        return ((Edge) edge).target;
    }

    /** The factory that copies nodes and edges into this graph, or null. */
    public dalrarel.graph.util.GraphCopier.Factory getFactory() {
        return factory;
    }

    public void setFactory(dalrarel.graph.util.GraphCopier.Factory factory) {
        this.factory = factory;
    }

    public void addGraphListener(GraphListener listener) {
        listeners.add(listener);
    }

    public void removeGraphListener(GraphListener listener) {
        listeners.remove(listener);
    }

    public boolean hasGraphListeners() {
        return !listeners.isEmpty();
    }

    /** Sends the event to every listener. */
    public void fireGraphEvent(GraphEvent event) {
        // A copy, so listeners may add or remove listeners while the event goes out; a listener
        // removed meanwhile still gets this event.
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((GraphListener) all[i]).onEvent(event);
        }
    }

    /** Tells the listeners that a group of changes begins. */
    public void firePreEvent() {
        fire(GraphEvent.PRE_EVENT, null);
    }

    /** Tells the listeners that a group of changes has ended. */
    public void firePostEvent() {
        fire(GraphEvent.POST_EVENT, null);
    }

    private void fire(byte type, Object data) {
        // With no listeners no event object is made.
        if (!listeners.isEmpty()) {
            fireGraphEvent(new GraphEvent(this, type, data));
        }
    }

    /**
     * The values of a node or edge map, by item, kept in the given map (a hash map for the maps of
     * a graph).
     */
    public static class ItemMap implements NodeMap, EdgeMap {
        final java.util.Map values;

        public ItemMap(java.util.Map values) {
            this.values = values;
        }

        public Object get(Object key) {
            return values.get(key);
        }

        public int getInt(Object key) {
            Object v = values.get(key);
            // The stored value must be a Number; a double is cut toward zero, so 2.7 reads as 2.
            return v == null ? 0 : ((Number) v).intValue();
        }

        public double getDouble(Object key) {
            Object v = values.get(key);
            return v == null ? 0 : ((Number) v).doubleValue();
        }

        public boolean getBool(Object key) {
            Object v = values.get(key);
            // The stored value must be a Boolean.
            return v != null && ((Boolean) v).booleanValue();
        }

        public void set(Object key, Object value) {
            values.put(key, value);
        }

        public void setInt(Object key, int value) {
            values.put(key, Integer.valueOf(value));
        }

        public void setDouble(Object key, double value) {
            values.put(key, Double.valueOf(value));
        }

        public void setBool(Object key, boolean value) {
            values.put(key, Boolean.valueOf(value));
        }
    }

    /**
     * A cursor over a fixed snapshot of nodes or edges; changes of the graph during a walk do not
     * disturb it, but items removed from their graph after the snapshot are passed over.
     */
    static class ArrayCursor implements NodeCursor, EdgeCursor {
        private final Object[] items;
        int pos;

        ArrayCursor(Object[] items) {
            this.items = items;
        }

        private boolean removed(int i) {
            Object o = items[i];
            return (o instanceof Node ? ((Node) o).graph : ((Edge) o).graph) == null;
        }

        private void step(int d) {
            // Moves at least one place, then past removed items; leaving either end ends the loop.
            do {
                pos += d;
            } while (ok() && removed(pos));
        }

        public boolean ok() {
            return pos >= 0 && pos < items.length;
        }

        public void next() {
            step(1);
        }

        public void prev() {
            step(-1);
        }

        public void cyclicNext() {
            for (int i = 0; i < items.length; i++) {
                // Wraps at both ends and tries each position once; if all items are removed it
                // stops on the last position tried, and an empty snapshot leaves pos as it is.
                pos = pos + 1 >= items.length ? 0 : pos + 1;
                if (!removed(pos)) {
                    return;
                }
            }
        }

        public void cyclicPrev() {
            for (int i = 0; i < items.length; i++) {
                pos = pos <= 0 ? items.length - 1 : pos - 1;
                if (!removed(pos)) {
                    return;
                }
            }
        }

        public Object current() {
            return ok() ? items[pos] : null;
        }

        public Node node() {
            return (Node) current();
        }

        public Edge edge() {
            return (Edge) current();
        }

        public void toFirst() {
            // Starting before the first slot lets step land on the first item not removed.
            pos = -1;
            step(1);
        }

        public void toLast() {
            pos = items.length;
            step(-1);
        }

        public int size() {
            // The length of the snapshot, counting items removed since.
            return items.length;
        }
    }
}
