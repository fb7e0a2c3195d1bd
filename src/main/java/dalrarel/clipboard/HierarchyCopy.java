package dalrarel.clipboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphFactory;
import dalrarel.core.base.GraphListener;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.DataProvider;
import graph.animation.RealizedGraph;

/**
 * The nesting of the nodes of a graph. A <em>group node</em> contains other nodes of its own
 * graph; a <em>folder node</em> stands for a graph of its own, its inner graph, whose nodes lie in
 * the folder. The graph the hierarchy starts from is its root graph. Every node has a parent
 * node: the group node it lies in, the folder node of its graph, or none at the top level of the
 * root graph.
 * <P>
 * An edge of a graph may stand for an edge between nodes that lie deeper in folders
 * (an <em>inter-edge</em>); the hierarchy keeps its real end nodes.
 * <P>
 * A hierarchy registers itself on each of its graphs, where {@link #forGraph(Graph)} finds it, and
 * listens to them: it tells its {@link GraphEventListener}s of inserted and removed nodes, and of
 * each batch of changes (a pre and post event pair of a graph). Its own changes are told with the
 * event types of {@link EditEvent}.
 */
public class HierarchyCopy {
    /**
     * Key of the data provider put on every graph of the hierarchy; forGraph looks the hierarchy
     * up by it.
     */
    private static final Object HIERARCHY_KEY = "dalrarel.clipboard.HierarchyCopy";

    private final Graph root;
    /** The graphs of the hierarchy: the root graph and the inner graphs of the folder nodes. */
    private final ArrayList graphs = new ArrayList();
    private final HashSet groupNodes = new HashSet();
    /** Parent node of each node that has one. */
    private final HashMap parents = new HashMap();
    private final HashMap innerGraphs = new HashMap();
    private final HashMap owners = new HashMap();
    /** Real end nodes (Node[2]) of each inter-edge. */
    private final HashMap realEnds = new HashMap();
    private final ArrayList listeners = new ArrayList();
    private final ArrayList edgeListeners = new ArrayList();
    private GraphFactory graphFactory = new InnerGraphFactory();
    /** Set while the hierarchy moves nodes itself; the graph events of the move are not its news. */
    private boolean moving;

    /**
     * While moveNodes runs, the graph events of the move are dropped. They are not turned into
     * insert, remove or batch events, and PRE_NODE_REMOVAL does not hand children on; one type 3
     * event stands for the move.
     */
    private final GraphListener graphListener = new GraphListener() {
        public void onEvent(GraphEvent event) {
            if (!moving) {
                graphChanged(event);
            }
        }
    };

    /**
     * Creates the hierarchy of the given root graph; at first it has no group or folder nodes.
     */
    public HierarchyCopy(Graph graph) {
        this.root = graph;
        registerGraph(graph);
    }

    /**
     * The hierarchy of the given graph, which may be its root graph or an inner graph, or null.
     */
    public static HierarchyCopy forGraph(Graph graph) {
        DataMap map = graph.getDataMap(HIERARCHY_KEY);
        // The provider ignores its key and always gives the hierarchy, so looking it up by the
        // graph is enough.
        return map == null ? null : (HierarchyCopy) map.get(graph);
    }

    private void registerGraph(Graph graph) {
        graphs.add(graph);
        graph.setProvider(HIERARCHY_KEY, new DataProvider() {
            public Object get(Object key) {
                return HierarchyCopy.this;
            }
        });
        if (graph instanceof RealizedGraph) {
            ((RealizedGraph) graph).setDataProvider(this);
        }
        graph.addGraphListener(graphListener);
    }

    private void unregisterGraph(Graph graph) {
        graphs.remove(graph);
        graph.removeDataProvider(HIERARCHY_KEY);
        // The realized graph's provider is cleared only if it is still this hierarchy, so a
        // provider set there since is kept.
        if (graph instanceof RealizedGraph && ((RealizedGraph) graph).getDataProvider() == this) {
            ((RealizedGraph) graph).setDataProvider(null);
        }
        graph.removeGraphListener(graphListener);
    }

    /**
     * Detaches the hierarchy from all its graphs; the graphs themselves stay as they are.
     */
    public void dispose() {
        // Goes backwards because unregisterGraph removes the graph from this list; going forwards
        // would skip entries.
        for (int i = graphs.size() - 1; i >= 0; i--) {
            unregisterGraph((Graph) graphs.get(i));
        }
        listeners.clear();
    }

    public Graph getRootGraph() {
        return root;
    }

    /**
     * The factory that makes new inner graphs. By default it makes an empty graph of the kind of
     * the graph it is given.
     */
    public GraphFactory getHierarchyGraphFactory() {
        return graphFactory;
    }

    public void setHierarchyGraphFactory(GraphFactory factory) {
        this.graphFactory = factory;
    }

    public void addGraphListener(GraphEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds a listener that is told of each edge the hierarchy gives other end nodes.
     */
    public void addEdgeListener(EdgeListener listener) {
        edgeListeners.add(listener);
    }

    /**
     * Sends the event to every listener, in the order they were added.
     */
    public void fireEvent(EditEvent event) {
        // Iterates over a copy, so a listener may add listeners while the event is sent without
        // breaking the loop.
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((GraphEventListener) all[i]).onEvent(event);
        }
    }

    private void fire(byte type, Object data, Node parent, Graph parentGraph) {
        // Without listeners no event object is built at all.
        if (!listeners.isEmpty()) {
            fireEvent(new EditEvent(this, type, data, parent, parentGraph));
        }
    }

    /**
     * Keeps the hierarchy in step with a change of one of its graphs. A new node of an inner graph
     * lies in the folder; a group node that is about to be removed passes its children on to its
     * own parent.
     */
    private void graphChanged(GraphEvent event) {
        switch (event.getType()) {
            case GraphEvent.NODE_CREATION:
            case GraphEvent.NODE_REINSERTION: {
                Node node = (Node) event.getData();
                // A reinserted node that still has a parent keeps it. A new node of an inner graph
                // gets the folder node; a node of the root graph gets no entry.
                if (!parents.containsKey(node)) {
                    Node owner = getOwnerNode(node.getGraph());
                    if (owner != null) {
                        parents.put(node, owner);
                    }
                }
                // Read after the put, so a new node of an inner graph is reported with its folder
                // node as parent.
                fire((byte) 0, node, getParentNode(node), node.getGraph());
                break;
            }
            case GraphEvent.PRE_NODE_REMOVAL: {
                Node node = (Node) event.getData();
                NodeQueue children = new NodeQueue();
                // Runs before the node goes, so its children move to its own parent (with a type 8
                // event) and none is left pointing at a removed node.
                collectChildren(node.getGraph(), node, children);
                if (!children.isEmpty()) {
                    setParentNode(children, getParentNode(node));
                }
                break;
            }
            case GraphEvent.POST_NODE_REMOVAL:
                // The entry of the removed node is not dropped, so its former parent can still be
                // given with the event.
                fire((byte) 1, event.getData(), getParentNode((Node) event.getData()), event.getGraph());
                break;
            case GraphEvent.PRE_EVENT:
                fire((byte) 10, null, null, event.getGraph());
                break;
            case GraphEvent.POST_EVENT:
                fire((byte) 11, null, null, event.getGraph());
                break;
            default:
                break;
        }
    }

    // node kinds

    public boolean isGroupNode(Node node) {
        return groupNodes.contains(node);
    }

    public boolean isFolderNode(Node node) {
        return innerGraphs.containsKey(node);
    }

    public boolean hasInnerGraph(Node node) {
        return innerGraphs.containsKey(node);
    }

    /**
     * Whether the node is neither a group node nor a folder node.
     */
    public boolean isNormalNode(Node node) {
        return !isGroupNode(node) && !isFolderNode(node);
    }

    /**
     * The inner graph of a folder node, or null.
     */
    public Graph getInnerGraph(Node node) {
        return (Graph) innerGraphs.get(node);
    }

    /**
     * The folder node whose inner graph the graph is, or null for the root graph.
     */
    public Node getOwnerNode(Graph graph) {
        return (Node) owners.get(graph);
    }

    /**
     * Marks a node as a group node without telling the listeners, as when a hierarchy is copied.
     */
    public void registerNode(Node node) {
        // Only adds to the group set; folder state and the listeners are not touched.
        groupNodes.add(node);
    }

    /**
     * Puts the child into the given parent node without telling the listeners, as when a hierarchy
     * is copied; a null parent puts it at the top level of its graph.
     */
    public void linkNodes(Node child, Node parent) {
        setParent(child, parent);
    }

    private void setParent(Node child, Node parent) {
        // A null parent falls back to the folder node of the child's graph. Only at the top level
        // of the root graph does the child end up with no entry.
        if (parent == null) {
            parent = getOwnerNode(child.getGraph());
        }
        if (parent == null) {
            parents.remove(child);
        } else {
            parents.put(child, parent);
        }
    }

    /**
     * Makes the node a group node. A folder node loses its inner graph, which is kept as it is.
     */
    public void convertToGroupNode(Node node) {
        // Type 6 comes before the change and type 4 after, so listeners can read the old kind
        // first and the new kind last.
        fire((byte) 6, node, getParentNode(node), node.getGraph());
        // The inner graph is unregistered: the hierarchy stops listening to it and forGraph no
        // longer finds this hierarchy for it.
        detachInnerGraph(node);
        groupNodes.add(node);
        fire((byte) 4, node, getParentNode(node), node.getGraph());
    }

    /**
     * Makes the node a folder node with the given inner graph. The nodes of that graph that lie in
     * no node of it lie in the folder. The children of a group node go to its parent.
     */
    public void convertToFolderNode(Node node, Graph innerGraph) {
        fire((byte) 6, node, getParentNode(node), node.getGraph());
        // Must run while the node is still in the group set; releaseChildren does nothing for a
        // node that is no longer a group node.
        releaseChildren(node);
        groupNodes.remove(node);
        // The old inner graph is unregistered first. If it is the same graph as the new one, it is
        // registered again just below.
        detachInnerGraph(node);
        innerGraphs.put(node, innerGraph);
        owners.put(innerGraph, node);
        // Guards against registering a graph twice, which would add the listener twice and double
        // every event from it.
        if (!graphs.contains(innerGraph)) {
            registerGraph(innerGraph);
        }
        // A node with no parent, or with a parent outside the inner graph, goes into the folder.
        // Nodes in group nodes of the inner graph keep their group.
        for (NodeCursor nc = innerGraph.nodes(); nc.ok(); nc.next()) {
            Node parent = (Node) parents.get(nc.node());
            if (parent == null || parent.getGraph() != innerGraph) {
                parents.put(nc.node(), node);
            }
        }
        fire((byte) 4, node, getParentNode(node), node.getGraph());
    }

    /**
     * Makes the node a normal node: a folder node loses its inner graph, which is kept as it is, and
     * the children of a group node go to its parent.
     */
    public void convertToNormalNode(Node node) {
        fire((byte) 6, node, getParentNode(node), node.getGraph());
        releaseChildren(node);
        groupNodes.remove(node);
        detachInnerGraph(node);
        fire((byte) 4, node, getParentNode(node), node.getGraph());
    }

    private void releaseChildren(Node group) {
        // Only a group node has children in its own graph to hand on; a folder node's inner graph
        // keeps its nodes.
        if (isGroupNode(group)) {
            NodeQueue children = new NodeQueue();
            collectChildren(group.getGraph(), group, children);
            if (!children.isEmpty()) {
                setParentNode(children, getParentNode(group));
            }
        }
    }

    private void detachInnerGraph(Node node) {
        Graph inner = (Graph) innerGraphs.remove(node);
        if (inner != null) {
            owners.remove(inner);
            unregisterGraph(inner);
        }
    }

    // the tree of nodes

    /**
     * The parent node of the node: the group node it lies in, the folder node of its graph, or null
     * at the top level of the root graph.
     */
    public Node getParentNode(Node node) {
        return (Node) parents.get(node);
    }

    /**
     * The nodes whose parent the node is.
     */
    public NodeCursor getChildren(Node node) {
        NodeQueue children = new NodeQueue();
        // A removed node has no graph, so only its inner graph, if any, is searched.
        if (node.getGraph() != null) {
            collectChildren(node.getGraph(), node, children);
        }
        Graph inner = getInnerGraph(node);
        if (inner != null) {
            // A folder node's children are the nodes of its inner graph that have it as parent.
            collectChildren(inner, node, children);
        }
        return children.nodes();
    }

    private void collectChildren(Graph graph, Node parent, NodeQueue children) {
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // Scans every node of the graph, so a call costs the size of the graph.
            if (parents.get(nc.node()) == parent) {
                children.add(nc.node());
            }
        }
    }

    /**
     * Puts the nodes, which lie in one graph, into the given parent node, a group node of that
     * graph or the folder node of it; null puts them at the top level of their graph.
     */
    public void setParentNode(NodeQueue nodes, Node parent) {
        if (nodes.isEmpty()) {
            return;
        }
        // The event gives the old parent and graph of the first node only; the nodes are expected
        // to share them.
        Node oldParent = getParentNode(nodes.first());
        Graph graph = nodes.first().getGraph();
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            setParent(nc.node(), parent);
        }
        fire((byte) 8, nodes, oldParent, graph);
    }

    /**
     * The number of nodes the node lies in.
     */
    public int getDepth(Node node) {
        int depth = 0;
        // Counts group and folder nodes alike, across graphs. For example, a node in a group that
        // lies in a folder at the top level of the root graph has depth 2.
        for (Node p = getParentNode(node); p != null; p = getParentNode(p)) {
            depth++;
        }
        return depth;
    }

    /**
     * The path from the root graph down to the parent node of the node, for a tree of the
     * hierarchy: the root graph, then the nodes the node lies in, outermost first.
     */
    public Object[] getParentPath(Node node) {
        ArrayList path = new ArrayList();
        for (Node p = getParentNode(node); p != null; p = getParentNode(p)) {
            // Inserting at the front puts the outermost node first. The root graph goes in last,
            // at index 0, giving for example [root, folder, group].
            path.add(0, p);
        }
        path.add(0, root);
        return path.toArray();
    }

    /**
     * The tree path of a graph: the root graph, or the path of the folder node that owns it.
     */
    public Object[] getGraphPath(Graph graph) {
        return getGraphPath(graph, true);
    }

    /**
     * The tree path of a graph: for the root graph just the root graph; for an inner graph the
     * path of its folder node, with the folder node itself at the end if withOwner is set.
     */
    public Object[] getGraphPath(Graph graph, boolean withOwner) {
        Node owner = getOwnerNode(graph);
        if (owner == null) {
            // A graph with no owner node, the root graph among them, is placed at the root.
            return new Object[] {root};
        }
        Object[] parentPath = getParentPath(owner);
        if (!withOwner) {
            return parentPath;
        }
        Object[] path = new Object[parentPath.length + 1];
        System.arraycopy(parentPath, 0, path, 0, parentPath.length);
        path[parentPath.length] = owner;
        return path;
    }

    /**
     * The innermost graph that contains both graphs, each graph containing the inner graphs of its
     * folder nodes; null if they have none in common.
     */
    public Graph getCommonAncestor(Graph g1, Graph g2) {
        HashSet above = new HashSet();
        // Walks up through the owner nodes, so each graph counts as lying in the graph of its
        // folder node.
        for (Graph g = g1; g != null; g = parentGraph(g)) {
            above.add(g);
        }
        for (Graph g = g2; g != null; g = parentGraph(g)) {
            if (above.contains(g)) {
                return g;
            }
        }
        return null;
    }

    private Graph parentGraph(Graph graph) {
        Node owner = getOwnerNode(graph);
        return owner == null ? null : owner.getGraph();
    }

    /**
     * Moves the nodes, which lie in one graph, into the given graph, at its top level. Edges between
     * the moved nodes go with them. An edge from a moved node to a node that stays is kept when the
     * nodes go into a folder node of their graph: it then ends at the folder node and remembers its
     * real end. Any other such edge is removed. An edge that ended at the folder node of the
     * nodes' graph in place of a moved node ends at that node again once the node comes out into
     * the edge's graph.
     */
    public void moveToGraph(Graph graph, NodeQueue nodes) {
        moveNodes(nodes, graph, getOwnerNode(graph));
    }

    /**
     * Moves the nodes out of the inner graph of a folder node into the graph of the folder node,
     * where they lie in the parent node of the folder node.
     */
    public void moveToAnchor(NodeQueue nodes, Node anchor) {
        moveNodes(nodes, anchor.getGraph(), getParentNode(anchor));
    }

    private void moveNodes(NodeQueue nodes, Graph target, Node parent) {
        // Nodes already in the target are not moved, and an empty queue or such a call fires no
        // event.
        if (nodes.isEmpty() || nodes.first().getGraph() == target) {
            return;
        }
        Graph source = nodes.first().getGraph();
        Node oldParent = getParentNode(nodes.first());
        Node folder = getOwnerNode(target);
        // Inter-edges are made only when the target is the inner graph of a folder node lying in
        // the nodes' own graph.
        boolean intoFolder = folder != null && folder.getGraph() == source;
        Node anchor = getOwnerNode(source);
        moving = true;
        try {
            if (intoFolder) {
                EdgeList crossing = new EdgeList();
                for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                    for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                        Edge e = ec.edge();
                        // Edges with both ends moving travel with the nodes. Only edges with one
                        // end staying are collected, each once, through its moved end.
                        if (!(nodes.contains(e.source()) && nodes.contains(e.target()))) {
                            crossing.add(e);
                        }
                    }
                }
                for (EdgeCursor ec = crossing.edges(); ec.ok(); ec.next()) {
                    Edge e = ec.edge();
                    // An edge that is already an inter-edge keeps its earlier real ends.
                    if (!realEnds.containsKey(e)) {
                        realEnds.put(e, new Node[] {e.source(), e.target()});
                    }
                    // The moved end is replaced by the folder node before the nodes move. For
                    // example, edge a->b with a moved into folder f becomes f->b with real ends
                    // [a, b].
                    reconnect(e, nodes.contains(e.source()) ? folder : e.source(),
                        nodes.contains(e.target()) ? folder : e.target());
                }
            }
            source.moveNodes(nodes, target);
            // Done after the move, so a null parent falls back to the owner of the graph the nodes
            // are now in.
            for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
                setParent(nc.node(), parent);
            }
            // Only when the nodes come out of an inner graph into the graph of its folder node do
            // edges at the folder node get their moved ends back.
            if (anchor != null && anchor.getGraph() == target) {
                restoreEdges(anchor, nodes);
            }
        } finally {
            // Cleared even if the move throws; in that case no type 3 event is sent.
            moving = false;
        }
        // Sent after the flag is cleared and the nodes are in the target graph, so the event's
        // graph is the target and its parent graph the source.
        fire((byte) 3, nodes, oldParent, source);
    }

    /**
     * Reconnects the inter-edges at the folder node whose real end is one of the given nodes, which
     * now lie beside the folder node, to those nodes.
     */
    private void restoreEdges(Node folder, NodeQueue nodes) {
        for (EdgeCursor ec = folder.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            Node[] ends = (Node[]) realEnds.get(e);
            if (ends != null) {
                // Each folder end is swapped back only if its real end is among the nodes now
                // beside the folder node.
                Node s = e.source() == folder && nodes.contains(ends[0]) ? ends[0] : e.source();
                Node t = e.target() == folder && nodes.contains(ends[1]) ? ends[1] : e.target();
                // Once both ends equal the real ends the edge is plain again. For example, f->b
                // with real ends [a, b] becomes a->b when a comes out. If a lies in a deeper
                // folder, the edge stays an inter-edge.
                if (s == ends[0] && t == ends[1]) {
                    realEnds.remove(e);
                }
                reconnect(e, s, t);
            }
        }
    }

    /**
     * Gives the edge the end nodes, then tells the edge listeners, with the old end nodes.
     */
    private void reconnect(Edge e, Node source, Node target) {
        Node oldSource = e.source();
        Node oldTarget = e.target();
        // An edge whose ends do not change is left alone and no listener is told.
        if (oldSource != source || oldTarget != target) {
            e.getGraph().changeEdge(e, source, target);
            for (int i = 0; i < edgeListeners.size(); i++) {
                ((EdgeListener) edgeListeners.get(i)).onEdgeUpdated(e, true, oldSource, oldTarget);
            }
        }
    }

    // inter-edges

    /**
     * Whether the edge stands for an edge between other nodes, its real end nodes.
     */
    public boolean isInterEdge(Edge edge) {
        return realEnds.containsKey(edge);
    }

    /**
     * The real source of an inter-edge; the source of any other edge.
     */
    public Node getRealSource(Edge edge) {
        Node[] ends = (Node[]) realEnds.get(edge);
        return ends == null ? edge.source() : ends[0];
    }

    /**
     * The real target of an inter-edge; the target of any other edge.
     */
    public Node getRealTarget(Edge edge) {
        Node[] ends = (Node[]) realEnds.get(edge);
        return ends == null ? edge.target() : ends[1];
    }

    /**
     * Makes the edge an inter-edge with the given real end nodes.
     */
    public void setRealEndpoints(Edge edge, Node source, Node target) {
        // Fired before the change, so listeners can still read the old real ends.
        fire((byte) 7, edge, null, edge.getGraph());
        realEnds.put(edge, new Node[] {source, target});
    }

    /**
     * Makes the edge a plain edge again.
     */
    public void clearRealEndpoints(Edge edge) {
        fire((byte) 7, edge, null, edge.getGraph());
        realEnds.remove(edge);
    }

    // grouping data for layouters

    /**
     * Tells for each node whether it is a group node.
     */
    public DataMap getNodeFilter() {
        return new DataProvider() {
            public Object get(Object node) {
                return Boolean.valueOf(isGroupNode((Node) node));
            }
        };
    }

    /**
     * Gives for each node its id: the node itself.
     */
    public DataMap getIdMap() {
        return new DataProvider() {
            public Object get(Object key) {
                return key;
            }
        };
    }

    /**
     * Gives for each node the id of the group node of its graph that it lies in, or null.
     */
    public DataMap getParentMap() {
        return new DataProvider() {
            public Object get(Object key) {
                Node parent = getParentNode((Node) key);
                // A folder node, which lies in another graph, is not given as a parent, so a
                // layouter of one graph sees only the groups inside it.
                return parent != null && parent.getGraph() == ((Node) key).getGraph() ? parent : null;
            }
        };
    }

    /**
     * Makes new inner graphs: an empty graph of the kind of the given one.
     */
    private static class InnerGraphFactory implements GraphFactory {
        public Graph createGraph(Object suggestion) {
            if (suggestion instanceof RealizedGraph) {
                // An inner graph of a RealizedGraph is made from it with createEmpty; any other
                // graph gives a plain Graph.
                return ((RealizedGraph) suggestion).createEmpty();
            }
            return new Graph();
        }

        public Node createNode(Graph graph, Object suggestion) {
            return graph.createNode();
        }

        public Edge createEdge(Graph graph, Node source, Node target, Object suggestion) {
            return graph.createEdge(source, target);
        }
    }
}
