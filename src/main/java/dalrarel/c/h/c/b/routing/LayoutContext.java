package dalrarel.c.h.c.b.routing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.common.Section;
import dalrarel.core.layout.orthogonal.tree.model.NodeMap;
import dalrarel.core.layout.orthogonal.tree.model.RoutingNode;

/**
 * The embedded routing graph of a clustered orthogonal layout. Each node has an edge order: the
 * edges that start at it, in their order around the node. An edge that must be seen from both of
 * its ends has a reverse twin ({@link #createReverse(Edge)}); the twins carry the edge info. An
 * edge that was routed through other nodes is represented by pieces: the path of the original
 * edge lists them, and each piece knows its original edge, its cell in that path and the next
 * piece.
 * <p>
 * A subclass gives the graph and the routing tree of the clusters.
 */
public abstract class LayoutContext {
    private final Map edgeOrders = new HashMap();
    private final Map outerEdges = new HashMap();
    /**
     * This map holds both directions: edge to twin and twin to edge.
     */
    private final Map reverses = new HashMap();
    /**
     * The set holds only edges made by createReverse, which is why hasEdgeInfo and isTemporary are
     * the same test.
     */
    private final Set twins = new HashSet();
    /**
     * setNext keeps nextEdges and previousEdges inverse to each other.
     */
    private final Map nextEdges = new HashMap();
    private final Map previousEdges = new HashMap();
    private final Map paths = new HashMap();
    private final Map pathNodes = new HashMap();
    private final Map originalEdges = new HashMap();
    private final Set nodes = new HashSet();
    private final Set modified = new HashSet();
    /** The layout information of the run (the view of the graph), see {@link #setLayoutInfo}. */
    protected Object layoutInfo;

    /** The routing graph. */
    public abstract Graph getGraph();

    /** The routing tree of the clusters of the graph. */
    public abstract NodeMap getNodeMap();

    /** Opens a block of changes: the listeners of the graph see them as one block. */
    public void beginChanges() {
        getGraph().firePreEvent();
    }

    /** Closes the block of changes opened by {@link #beginChanges()}. */
    public void endChanges() {
        getGraph().firePostEvent();
    }

    public void setLayoutInfo(Object layoutInfo) {
        this.layoutInfo = layoutInfo;
    }

    /** Whether the edge is a reverse twin made by {@link #createReverse(Edge)}. */
    public boolean hasEdgeInfo(Edge edge) {
        return twins.contains(edge);
    }

    /** Twins are temporary: they are only needed while the edges are routed. */
    public boolean isTemporary(Edge edge) {
        return twins.contains(edge);
    }

    /** Makes the reverse twin of the edge, from its target to its source, and links the two. */
    public Edge createReverse(Edge edge) {
        // The twin is a real edge of the graph, so edge counts include twins until LayoutCleanup
        // removes them.
        Edge twin = getGraph().createEdge(edge.target(), edge.source());
        // The link is stored both ways, so getReverse works from either edge, and the twin's
        // reverse is the edge itself.
        reverses.put(edge, twin);
        reverses.put(twin, edge);
        twins.add(twin);
        return twin;
    }

    /** The reverse twin of the edge, or null. */
    public Edge getReverse(Edge edge) {
        return (Edge) reverses.get(edge);
    }

    /** The reverse twin of the piece before the edge, or null. */
    public Edge getPrevReverse(Edge edge) {
        Edge previous = getPrevious(edge);
        return previous == null ? null : getReverse(previous);
    }

    /** The piece that follows the edge on its path, or null. */
    public Edge getNext(Edge edge) {
        return (Edge) nextEdges.get(edge);
    }

    /** Links the piece that follows the edge on its path. */
    public void setNext(Edge edge, Edge next) {
        // The old next loses its back link only if that link still points to this edge. A link set
        // by another piece in the meantime stays.
        Edge old = (Edge) nextEdges.put(edge, next);
        if (old != null && previousEdges.get(old) == edge) {
            previousEdges.remove(old);
        }
        // A null next only unlinks: getNext then returns null.
        if (next != null) {
            previousEdges.put(next, edge);
        }
    }

    /** The piece whose next piece is the edge, or null. */
    public Edge getPrevious(Edge edge) {
        return (Edge) previousEdges.get(edge);
    }

    /**
     * The next edge around the region to the left of the edge: the edge after the reverse twin in
     * the edge order of the target (cyclic). Without a twin, the edge after the given one in the
     * order of its source.
     */
    public Edge getNextAround(Edge edge) {
        Edge reverse = getReverse(edge);
        // The twin starts at the target, so it is looked up in the target's order. Without a twin,
        // the edge itself is looked up in its source's order.
        EdgeList order = reverse == null ? getEdgeOrder(edge.source()) : getEdgeOrder(edge.target());
        ChainNode cell = order.findCell(reverse == null ? edge : reverse);
        // An edge missing from the order falls back to the first edge of the order.
        if (cell == null) {
            return (Edge) order.first();
        }
        return (Edge) order.next(cell).getInfo();
    }

    /** The edges that start at the node, in order around it. */
    public EdgeList getEdgeOrder(Node node) {
        // The order is created empty on first request and kept, so later calls return the same
        // list.
        EdgeList order = (EdgeList) edgeOrders.get(node);
        if (order == null) {
            order = new EdgeList();
            edgeOrders.put(node, order);
        }
        return order;
    }

    public void setEdgeOrder(Node node, EdgeList order) {
        edgeOrders.put(node, order);
    }

    /** The edges that leave the cluster of the node, in order around it. */
    public EdgeList getOuterEdges(Node node) {
        EdgeList edges = (EdgeList) outerEdges.get(node);
        if (edges == null) {
            edges = new EdgeList();
            outerEdges.put(node, edges);
        }
        return edges;
    }

    public void setOuterEdges(Node node, EdgeList edges) {
        outerEdges.put(node, edges);
    }

    /** The pieces of a routed edge, in path order, or null. */
    public EdgeList getPath(Edge edge) {
        return (EdgeList) paths.get(edge);
    }

    public void setPath(Edge edge, EdgeList path) {
        paths.put(edge, path);
    }

    /** The cell of the piece in the path of its original edge. */
    public ChainNode getPathNode(Edge edge) {
        return (ChainNode) pathNodes.get(edge);
    }

    public void setPathNode(Edge edge, ChainNode cell) {
        pathNodes.put(edge, cell);
    }

    /** The edge of which the piece is a part, or null. */
    public Edge getOriginalEdge(Edge edge) {
        return (Edge) originalEdges.get(edge);
    }

    public void setOriginalEdge(Edge edge, Edge original) {
        originalEdges.put(edge, original);
    }

    /** Inserts the edge after the reference edge in the order of the node, at the end without one. */
    public void insertAfter(Node node, Edge reference, Edge edge) {
        EdgeList order = getEdgeOrder(node);
        ChainNode cell = reference == null ? null : order.findCell(reference);
        // A reference edge that is not in the order is treated like a missing one.
        if (cell == null) {
            order.add(edge);
        } else {
            order.insertAfter(edge, cell);
        }
    }

    /** Inserts the edge before the reference edge in the order of the node, in front without one. */
    public void insertBefore(Node node, Edge reference, Edge edge) {
        EdgeList order = getEdgeOrder(node);
        ChainNode cell = reference == null ? null : order.findCell(reference);
        if (cell == null) {
            order.addFirst(edge);
        } else {
            order.insertBefore(edge, cell);
        }
    }

    /**
     * Puts the new edge in the place of the old one in the order of the node; if the old edge is
     * not there, the new one is appended.
     */
    public void replaceEdge(Node node, Edge oldEdge, Edge newEdge) {
        EdgeList order = getEdgeOrder(node);
        ChainNode cell = oldEdge == null ? null : order.findCell(oldEdge);
        if (cell == null) {
            order.add(newEdge);
        } else {
            // Only the element of the cell changes, so the position is kept and no other cell
            // moves.
            cell.setElement(newEdge);
        }
    }

    /** Replaces the old edge by the new one in the order of the node, as replaceEdge does. */
    public void exchangeEdge(Node node, Edge oldEdge, Edge newEdge) {
        replaceEdge(node, oldEdge, newEdge);
    }

    /**
     * Replaces the old edge by the new one in the order of the node, and the new edge also takes
     * over the place of the old one in its path chain.
     */
    public void swapEdge(Node node, Edge oldEdge, Edge newEdge) {
        replaceEdge(node, oldEdge, newEdge);
        // The piece before the old edge now leads to the new one, and the old edge loses its back
        // link. The old edge's next link is copied only if the new edge has none.
        Edge previous = getPrevious(oldEdge);
        if (previous != null) {
            setNext(previous, newEdge);
        }
        if (getNext(oldEdge) != null && getNext(newEdge) == null) {
            setNext(newEdge, getNext(oldEdge));
        }
    }

    /** Registers a node that routing added to the graph. */
    public void addNode(Node node) {
        nodes.add(node);
        // This creates the node's empty edge order at once.
        getEdgeOrder(node);
    }

    /** Takes the node out of the cluster bookkeeping: its outer edges are dropped. */
    public void removeNode(Node node) {
        nodes.remove(node);
        // Only the outer edges are dropped; the node's edge order stays.
        outerEdges.remove(node);
    }

    /** Marks an edge whose path was changed. */
    public void markModified(Edge edge) {
        // LayoutCleanup relinks the pieces only of edges marked here.
        modified.add(edge);
    }

    /** Whether the path of the edge was changed since it was routed. */
    boolean isModified(Edge edge) {
        return modified.contains(edge);
    }

    /**
     * Whether the node is blocked: a cluster (an inner node of the routing tree), whose inside an
     * edge does not pass through.
     */
    public boolean isBlocked(Node node) {
        RoutingNode routingNode = getNodeMap().getRoutingNode(node);
        // Nodes outside the tree and leaves are not blocked.
        return routingNode != null && !routingNode.isLeaf();
    }

    /** The section of the region to the left of the edge: the edges around it from the edge on. */
    public Section createSection(Edge edge) {
        Section section = new Section();
        Edge current = edge;
        // the walk is bounded, in case the edge orders do not close the region
        int steps = 2 * getGraph().edgeCount() + 1;
        do {
            section.add(current);
            current = getNextAround(current);
        } while (current != null && current != edge && --steps > 0);
        return section;
    }

    /**
     * The sections into which a new edge divides a section: the regions to the left of the edge
     * and of its twin.
     */
    public Section[] createSections(Section section, Edge edge) {
        Edge reverse = getReverse(edge);
        // An edge without a twin bounds only one region, so it yields one section.
        if (reverse == null) {
            return new Section[] {createSection(edge)};
        }
        return new Section[] {createSection(edge), createSection(reverse)};
    }

    /**
     * The sections for a new edge that ends at a blocked node: only the region to the left of the
     * edge, because the edge does not pass the node.
     */
    public Section[] createBlockedSections(Section section, Edge edge, Node node) {
        return new Section[] {createSection(edge)};
    }
}
