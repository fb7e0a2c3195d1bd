package dalrarel.core.layout.orthogonal.cluster.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import dalrarel.c.h.c.b.routing.LayoutContext;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.ClusterNode;
import dalrarel.core.layout.orthogonal.cluster.hierarchy.HierarchyInfo;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;
import dalrarel.layout.LayoutGraph;

/**
 * The routing graph of a clustered orthogonal layout: the graph itself, in which the edges that
 * cross group borders are cut there.
 * <p>
 * Between {@link #beginSplit()} and {@link #endSplit()} every edge registered with
 * {@link #registerSplitEdge(Edge)} is replaced by pieces that meet at the group nodes whose
 * borders it crosses, and every piece gets a reverse twin. At a group node, the dart that leads
 * inside is an inner edge of the group ({@link #getInnerEdges(Node)}); the dart that continues it
 * on the other side of the group node is its split ({@link #getSplitOf(Edge)}) and its twin is its
 * partner. A splitter then replaces each group node by dummy nodes on its border, joined by border
 * edges ({@link #setNodeEdges(Node, EdgeList)}). Edges may also be replaced by other edges
 * ({@link #replaceEdge(Edge, EdgeList)}). {@link #dispose()} removes everything the routing graph
 * added.
 */
public class ClusterGraph extends LayoutContext {
    private LayoutGraph graph;
    private HierarchyInfo hierarchy;
    private EdgeList registered = new EdgeList();
    private EdgeList toSplit = new EdgeList();
    /** original edge to its pieces through the group nodes */
    private HashMap segments = new HashMap();
    /** replaced edge to the edges that replace it */
    private HashMap replacements = new HashMap();
    /**
     * The edges that replace others (see isSplitEdge).
     */
    private HashSet replacing = new HashSet();
    /** dart at a group node to the dart that continues it on the other side */
    private HashMap splitOf = new HashMap();
    /**
     * Group node to the darts that lead inside it.
     */
    private HashMap innerEdges = new HashMap();
    /**
     * Group node to its border edges, as the splitter set them.
     */
    private HashMap nodeEdges = new HashMap();
    /**
     * Twins taken out by endSplit, kept for getHiddenEdges.
     */
    private EdgeList hiddenEdges = new EdgeList();
    private EdgeList addedEdges = new EdgeList();
    private NodeQueue addedNodes = new NodeQueue();
    /**
     * The same nodes as addedNodes, for lookup. addedNodes keeps the order for dispose.
     */
    private HashSet dummies = new HashSet();

    public ClusterGraph(LayoutGraph graph, HierarchyInfo hierarchy) {
        this.graph = graph;
        this.hierarchy = hierarchy;
    }

    public Graph getGraph() {
        return graph;
    }

    public HierarchyInfo getHierarchy() {
        return hierarchy;
    }

    /** The routing tree of the groups, made from the group hierarchy. */
    public NodeMap getNodeMap() {
        // A new tree on each call, mirroring the hierarchy as it is now.
        NodeMap map = new NodeMap(null);
        mirror(hierarchy.getRoot(), map.getRoot(), map);
        return map;
    }

    private static void mirror(ClusterNode cluster, RoutingNode routing, NodeMap map) {
        for (Cursor2 c = cluster.children(); c.ok(); c.next()) {
            ClusterNode child = (ClusterNode) c.current();
            // The map makes the routing node, which is then hung under its parent, as with cluster
            // nodes.
            RoutingNode node = map.createChild(routing, child.getNode());
            routing.addChild(node);
            mirror(child, node, map);
        }
    }

    /** Registers an edge of the input graph. */
    public void registerEdge(Edge e) {
        registered.add(e);
    }

    /** The edges registered to be cut. */
    EdgeList getEdgesToSplit() {
        return toSplit;
    }

    /** Registers an edge to be cut at the group borders it crosses, in this order. */
    public void registerSplitEdge(Edge e) {
        toSplit.add(e);
    }

    /** Records that the edge, which is taken out of the graph, is replaced by the given edges. */
    public void replaceEdge(Edge e, EdgeList parts) {
        replacements.put(e, parts);
        // The parts count as registered edges too.
        for (EdgeCursor ec = parts.edges(); ec.ok(); ec.next()) {
            replacing.add(ec.edge());
            registered.add(ec.edge());
        }
    }

    /** The edges that replace the given one, or null. */
    public EdgeList getSplitEdges(Edge e) {
        return (EdgeList) replacements.get(e);
    }

    /** Whether the edge replaces another one. */
    public boolean isSplitEdge(Edge e) {
        return replacing.contains(e);
    }

    /**
     * The pieces that stand for an edge in the layout, from its source to its target: its pieces
     * through the group nodes, and where an edge was routed through other nodes the pieces of its
     * route; null for an edge that stands for itself.
     */
    public EdgeList getEdgeSegments(Edge e) {
        EdgeList pieces = (EdgeList) segments.get(e);
        if (pieces == null) {
            // An edge without pieces of its own may still have a route.
            pieces = getPath(e);
        }
        return pieces == null ? null : routed(pieces);
    }

    /** The edges, each one that was routed anew (and left the graph) by the pieces of its route. */
    private EdgeList routed(EdgeList edges) {
        EdgeList result = new EdgeList();
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
            EdgeList route = getPath(ec.edge());
            // Only a routed edge that has left the graph is expanded; one still in the graph
            // stands for itself. Routes of routes are followed by recursion.
            if (route != null && ec.edge().getGraph() == null) {
                result.appendAll(routed(route));
            } else {
                result.add(ec.edge());
            }
        }
        return result;
    }

    /** Registers a node that the routing graph added; {@link #dispose()} removes it. */
    public void addNode(Node node) {
        super.addNode(node);
        addedNodes.add(node);
        dummies.add(node);
    }

    /**
     * Registers an edge that the routing graph added, with a reverse twin; {@link #dispose()}
     * removes both.
     */
    public void addEdge(Edge e) {
        // One twin per edge. An edge that already has one, such as a piece made in cut, gets no
        // second one.
        if (getReverse(e) == null) {
            Edge twin = createReverse(e);
            addedEdges.add(twin);
        }
        // Keeps an edge from being listed twice when it is added again.
        if (!addedEdges.contains(e)) {
            addedEdges.add(e);
        }
    }

    /** The twins that stay out of the layout. */
    public EdgeList getHiddenEdges() {
        return hiddenEdges;
    }

    public boolean isGroupNode(Node n) {
        ClusterNode c = hierarchy.getClusterNode(n);
        // The root and the leaves, groups without content among them, are no group nodes here.
        return c != null && !c.isRoot() && !c.isLeaf();
    }

    /** Whether the node was added by the routing graph. */
    public boolean isHiddenNode(Node n) {
        return dummies.contains(n);
    }

    /** Whether the edge lies outside all groups: neither end is inside a group. */
    public boolean isOuterEdge(Edge e) {
        return isTopLevel(e.source()) && isTopLevel(e.target());
    }

    private boolean isTopLevel(Node n) {
        ClusterNode c = hierarchy.getClusterNode(n);
        // A node outside the hierarchy counts as top level.
        return c == null || c.getParent() == null || c.getParent().isRoot();
    }

    /** The darts at the group node that lead inside it. */
    public EdgeList getInnerEdges(Node group) {
        EdgeList list = (EdgeList) innerEdges.get(group);
        // When none are stored, the result is a fresh empty list, and adding to it changes nothing
        // here.
        return list == null ? new EdgeList() : list;
    }

    /** The dart that continues the given one on the other side of its group node. */
    public Edge getSplitOf(Edge e) {
        return (Edge) splitOf.get(e);
    }

    /** The twin of the dart. */
    public Edge getSplitPartner(Edge e) {
        return getReverse(e);
    }

    /**
     * The border edges of a split group node; a border edge that was routed anew is given by the
     * pieces of its route, which carry its drawing.
     */
    public EdgeList getNodeEdges(Node group) {
        EdgeList list = (EdgeList) nodeEdges.get(group);
        return list == null ? new EdgeList() : routed(list);
    }

    public void setNodeEdges(Node group, EdgeList edges) {
        // The list is kept as given, so later changes to it show through getNodeEdges.
        nodeEdges.put(group, edges);
    }

    /**
     * Cuts the registered edges at the group borders they cross: an edge becomes a chain of
     * pieces through the group nodes, each with a twin.
     */
    public void beginSplit() {
        // Opens a bracket that endSplit closes, so graph listeners see the whole split as one
        // change.
        graph.firePreEvent();
        for (EdgeCursor ec = toSplit.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            // An edge no longer in the graph is skipped, so an edge registered twice is cut once.
            if (e.getGraph() == graph) {
                cut(e);
            }
        }
    }

    private void cut(Edge e) {
        ClusterNode cu = hierarchy.getClusterNode(e.source());
        ClusterNode cv = hierarchy.getClusterNode(e.target());
        if (cu == null || cv == null) {
            return;
        }
        // groups around the source that do not hold the target, innermost first
        ArrayList up = new ArrayList();
        // Example: a source in A inside B and a target in C inside B give up = [A] and down = [C].
        // The stops are source, A, C, target, so there are three pieces.
        for (ClusterNode c = cu.getParent(); c != null && !c.isRoot() && !cv.isInside(c); c = c.getParent()) {
            up.add(c.getNode());
        }
        ArrayList down = new ArrayList();
        for (ClusterNode c = cv.getParent(); c != null && !c.isRoot() && !cu.isInside(c); c = c.getParent()) {
            // Inserted at the front, so down runs outermost first, the order in which the path
            // enters the groups.
            down.add(0, c.getNode());
        }
        // Both ends lie in the same group: nothing is cut and the edge stays.
        if (up.isEmpty() && down.isEmpty()) {
            return;
        }
        ArrayList stops = new ArrayList();
        stops.add(e.source());
        stops.addAll(up);
        stops.addAll(down);
        stops.add(e.target());
        EdgeList pieces = new EdgeList();
        Edge previous = null;
        for (int i = 1; i < stops.size(); i++) {
            Edge piece = graph.createEdge((Node) stops.get(i - 1), (Node) stops.get(i));
            createReverse(piece);
            setOriginalEdge(piece, e);
            pieces.add(piece);
            if (previous != null) {
                // previous ends at a group node where piece starts
                Node g = piece.source();
                // If previous came from inside g, the path leaves g, and the dart leading inside
                // is the twin of previous. Otherwise the path enters g, and piece leads inside.
                Edge in = isInnerSide(g, previous.source()) ? getReverse(previous) : piece;
                list(innerEdges, g).add(in);
                // only the inner dart and its twin are keys: a piece between two group nodes is
                // the inner dart of one of them, and the other one must not overwrite its entry
                if (in == piece) {
                    splitOf.put(piece, previous);
                    // Twins map to twins, so either direction finds its continuation.
                    splitOf.put(getReverse(piece), getReverse(previous));
                } else {
                    splitOf.put(previous, piece);
                    splitOf.put(getReverse(previous), getReverse(piece));
                }
            }
            previous = piece;
        }
        // The original leaves the graph; dispose puts it back.
        segments.put(e, pieces);
        graph.removeEdge(e);
    }

    /** Whether the node lies inside the group node. */
    private boolean isInnerSide(Node group, Node n) {
        ClusterNode c = hierarchy.getClusterNode(n);
        // Unlike ClusterNode.isInside, a group is not inside itself here.
        return c != null && c != hierarchy.getClusterNode(group) && c.isInside(hierarchy.getClusterNode(group));
    }

    private static EdgeList list(HashMap map, Object key) {
        EdgeList list = (EdgeList) map.get(key);
        if (list == null) {
            list = new EdgeList();
            map.put(key, list);
        }
        return list;
    }

    /** Ends the split: the twins leave the graph, so that the layout sees every edge once. */
    public void endSplit() {
        // A snapshot, since edges leave the graph during the loop.
        for (EdgeCursor ec = graph.createSnapshot().edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (isTemporary(e)) {
                graph.removeEdge(e);
                // Keeps a twin listed once over repeated splits.
                if (!hiddenEdges.contains(e)) {
                    hiddenEdges.add(e);
                }
            }
        }
        graph.firePostEvent();
    }

    /**
     * Removes what the routing graph added: the pieces of the cut edges (whose originals come
     * back), the added edges and twins, the edges that the routing made in place of others, and
     * the added nodes.
     */
    public void dispose() {
        for (java.util.Iterator it = segments.keySet().iterator(); it.hasNext();) {
            Edge e = (Edge) it.next();
            EdgeList pieces = (EdgeList) segments.get(e);
            for (EdgeCursor ec = pieces.edges(); ec.ok(); ec.next()) {
                // remove skips null and edges already out of the graph.
                remove(ec.edge());
                remove(getReverse(ec.edge()));
            }
            // The original comes back only if it is out and both its ends are still in the graph.
            if (e.getGraph() == null && e.source().getGraph() == graph && e.target().getGraph() == graph) {
                graph.addEdge(e);
            }
        }
        for (EdgeCursor ec = addedEdges.edges(); ec.ok(); ec.next()) {
            remove(ec.edge());
        }
        // A final sweep over a snapshot: temporary edges and any edge that has an original edge.
        for (EdgeCursor ec = graph.createSnapshot().edges(); ec.ok(); ec.next()) {
            if (isTemporary(ec.edge()) || getOriginalEdge(ec.edge()) != null) {
                graph.removeEdge(ec.edge());
            }
        }
        // Nodes go after the edges. A node already out of the graph is skipped.
        for (Cursor2 c = addedNodes.nodes(); c.ok(); c.next()) {
            Node n = (Node) c.current();
            if (n.getGraph() == graph) {
                graph.removeNode(n);
            }
        }
        // The registered and split lists, the replacements, the hidden twins and the dummy set are
        // kept; isHiddenNode still answers for the removed nodes.
        segments.clear();
        splitOf.clear();
        innerEdges.clear();
        nodeEdges.clear();
        addedEdges.clear();
        addedNodes.clear();
    }

    private void remove(Edge e) {
        if (e != null && e.getGraph() == graph) {
            graph.removeEdge(e);
        }
    }
}
