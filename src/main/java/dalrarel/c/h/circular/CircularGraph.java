package dalrarel.c.h.circular;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graphalgo.BccComputer;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;

/**
 * The partition graph of a graph for {@link CircularLayouter}: each node stands for a partition,
 * a set of nodes of the original graph that go on one circle, and its box is the box of that
 * circle. The edges form a tree from the root partition (the largest one) that follows the
 * original edges between partitions; each tree edge points from parent to child and stands for
 * all original edges between the two partitions.
 * <p>
 * The partitions depend on the layout style. With {@link CircularLayouter#STYLE_NONE}, nodes with
 * the same value in the data map under {@link #DATA_KEY} share a partition, and a node with no
 * value is alone; without that map the style works like {@link CircularLayouter#STYLE_SINGLE}.
 * That style takes the biconnected components, and a node that lies in several (an articulation
 * node) goes to the largest of them. With {@link CircularLayouter#STYLE_DOUBLE} the components
 * lose their articulation nodes, each of which becomes a partition of its own. A node without
 * edges is a partition of its own.
 * <p>
 * While the partitions are laid out one by one ({@link #beginPartition(Node)} to
 * {@link #endPartition(Node)}, between {@link #startPartitionLayout()} and
 * {@link #finishPartitionLayout()}), the original graph holds only the nodes of the current
 * partition and the edges between them.
 */
public class CircularGraph extends DefaultGraph {
    /**
     * Key of the node map that gives the partition of each node for
     * {@link CircularLayouter#STYLE_NONE}.
     */
    public static final Object DATA_KEY = "CircularGraph.DATA_KEY";

    private final LayoutGraph graph;
    private byte layoutStyle = CircularLayouter.STYLE_NONE;
    private Node root;
    private NodeMap partitionNodes;
    private EdgeMap originalEdges;
    private HashMap partitionOf = new HashMap();
    private HashMap partitionInfos = new HashMap();
    private Node[] hiddenNodes;
    private Edge[] hiddenEdges;

    public CircularGraph(final LayoutGraph graph) {
        this.graph = graph;
        // The partitions reflect the graph as it is now, and later changes to it show only after a
        // rebuild.
        this.build();
    }

    /**
     * Sets the style that decides the partitions; the partition graph is built anew.
     */
    public void setLayoutStyle(final byte layoutStyle) {
        // Setting the same style again keeps the current partition graph as it is.
        if (layoutStyle != this.layoutStyle) {
            this.layoutStyle = layoutStyle;
            this.clear();
            this.build();
        }
    }

    public Node getRoot() {
        return this.root;
    }

    /**
     * The original nodes of a partition, in a new list.
     */
    public NodeQueue getPartitionNodes(final Node partition) {
        // The copy lets the caller change the list without changing the partition.
        return new NodeQueue(((NodeQueue) this.partitionNodes.get(partition)).nodes());
    }

    /**
     * The partition of an original node.
     */
    public Node getPartitionNode(final Node original) {
        // This is null for a node that was not in the graph at build time.
        return (Node) this.partitionOf.get(original);
    }

    /**
     * The original edges between the two partitions of a tree edge, in a new list.
     */
    public EdgeList getOriginalEdges(final Edge partitionEdge) {
        return new EdgeList(((EdgeList) this.originalEdges.get(partitionEdge)).edges());
    }

    /**
     * How the nodes of a partition connect to the other partitions.
     */
    public PartitionInfo getPartitionInfo(final Node partition) {
        return (PartitionInfo) this.partitionInfos.get(partition);
    }

    /**
     * Takes all nodes and edges out of the original graph.
     */
    public void startPartitionLayout() {
        // Both arrays are kept: beginPartition picks its edges from them and finishPartitionLayout
        // restores their order.
        this.hiddenNodes = this.graph.getNodeArray();
        this.hiddenEdges = this.graph.getEdgeArray();
        for (int i = 0; i < this.hiddenEdges.length; i++) {
            // Edges leave before nodes here and come back after them in finishPartitionLayout, so
            // an edge is in the graph only while both of its ends are.
            this.graph.removeEdge(this.hiddenEdges[i]);
        }
        for (int i = 0; i < this.hiddenNodes.length; i++) {
            this.graph.removeNode(this.hiddenNodes[i]);
        }
    }

    /**
     * Puts the nodes of the partition and the edges between them back into the original graph.
     */
    public void beginPartition(final Node partition) {
        final NodeQueue nodes = (NodeQueue) this.partitionNodes.get(partition);
        for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
            this.graph.addNode(nc.node());
        }
        // Each partition scans every original edge, and only those with both ends inside it come
        // back.
        for (int i = 0; i < this.hiddenEdges.length; i++) {
            final Edge e = this.hiddenEdges[i];
            if (this.partitionOf.get(e.source()) == partition && this.partitionOf.get(e.target()) == partition) {
                this.graph.addEdge(e);
            }
        }
    }

    /**
     * Takes the nodes and edges of the partition out of the original graph again.
     */
    public void endPartition(final Node partition) {
        // This removes whatever the graph holds now, including anything the partition's layout
        // added.
        final Edge[] edges = this.graph.getEdgeArray();
        for (int i = 0; i < edges.length; i++) {
            this.graph.removeEdge(edges[i]);
        }
        final Node[] nodes = this.graph.getNodeArray();
        for (int i = 0; i < nodes.length; i++) {
            this.graph.removeNode(nodes[i]);
        }
    }

    /**
     * Puts all nodes and edges back into the original graph, in their old order.
     */
    public void finishPartitionLayout() {
        // Nodes come back first, so both ends of each edge exist when it is added.
        for (int i = 0; i < this.hiddenNodes.length; i++) {
            this.graph.addNode(this.hiddenNodes[i]);
        }
        for (int i = 0; i < this.hiddenEdges.length; i++) {
            this.graph.addEdge(this.hiddenEdges[i]);
        }
        // From here on, beginPartition needs a new startPartitionLayout.
        this.hiddenNodes = null;
        this.hiddenEdges = null;
    }

    /**
     * Releases the partition data.
     */
    public void dispose() {
        this.disposeNodeMap(this.partitionNodes);
        this.disposeEdgeMap(this.originalEdges);
        this.partitionOf.clear();
        this.partitionInfos.clear();
    }

    private void build() {
        this.partitionNodes = this.createNodeMap();
        this.originalEdges = this.createEdgeMap();
        this.partitionOf.clear();
        final List sets = this.partitions();
        for (int i = 0; i < sets.size(); i++) {
            final NodeQueue set = (NodeQueue) sets.get(i);
            final Node partition = this.createNode();
            this.partitionNodes.set(partition, set);
            for (NodeCursor nc = set.nodes(); nc.ok(); nc.next()) {
                this.partitionOf.put(nc.node(), partition);
            }
        }
        this.partitionInfos.clear();
        // These are the partition nodes just created, one per node set.
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            this.partitionInfos.put(nc.node(), this.connectors(nc.node()));
        }
        this.root = null;
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            // A partition must be strictly larger to win, so a tie goes to the earlier one. With
            // an empty graph the root stays null.
            if (this.root == null || size(nc.node()) > size(this.root)) {
                this.root = nc.node();
            }
        }
        this.buildTree();
    }

    private PartitionInfo connectors(final Node partition) {
        final NodeQueue connectors = new NodeQueue();
        for (NodeCursor nc = ((NodeQueue) this.partitionNodes.get(partition)).nodes(); nc.ok(); nc.next()) {
            for (NodeCursor nb = nc.node().neighbors(); nb.ok(); nb.next()) {
                if (this.partitionOf.get(nb.node()) != partition) {
                    connectors.add(nc.node());
                    // The break adds each connector once, however many outside neighbors it has.
                    break;
                }
            }
        }
        return new PartitionInfo(connectors);
    }

    private int size(final Node partition) {
        return ((NodeQueue) this.partitionNodes.get(partition)).size();
    }

    /**
     * Breadth-first from the root, and from the first partition of every part that it does not
     * reach: each partition that is reached for the first time gets an edge from the partition it
     * was reached from.
     */
    private void buildTree() {
        final HashMap edgeOf = new HashMap();
        final NodeQueue order = new NodeQueue();
        // The root goes first, so every partition it reaches hangs below it. The rest start
        // further trees for the parts it does not reach.
        if (this.root != null) {
            order.add(this.root);
        }
        for (NodeCursor nc = this.nodes(); nc.ok(); nc.next()) {
            if (nc.node() != this.root) {
                order.add(nc.node());
            }
        }
        // This relies on partition node indices being below nodeCount.
        final boolean[] reached = new boolean[this.nodeCount()];
        for (NodeCursor start = order.nodes(); start.ok(); start.next()) {
            if (reached[start.node().index()]) {
                continue;
            }
            reached[start.node().index()] = true;
            final NodeQueue queue = new NodeQueue(start.node());
            while (!queue.isEmpty()) {
                final Node partition = queue.pop();
                for (NodeCursor nc = ((NodeQueue) this.partitionNodes.get(partition)).nodes(); nc.ok(); nc.next()) {
                    for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                        final Node other = (Node) this.partitionOf.get(ec.edge().opposite(nc.node()));
                        if (other == partition) {
                            continue;
                        }
                        // The first partition to reach another one becomes its parent through a
                        // new tree edge.
                        if (!reached[other.index()]) {
                            reached[other.index()] = true;
                            final Edge treeEdge = this.createEdge(partition, other);
                            this.originalEdges.set(treeEdge, new EdgeList());
                            edgeOf.put(other, treeEdge);
                            queue.add(other);
                        }
                        // An original edge is recorded only on the tree edge from this partition
                        // to the other one. An edge seen from the child's side, or between
                        // partitions that are not parent and child, goes on no tree edge. The
                        // contains check keeps each edge once.
                        final Edge treeEdge = (Edge) edgeOf.get(other);
                        if (treeEdge != null && treeEdge.source() == partition
                            && !((EdgeList) this.originalEdges.get(treeEdge)).contains(ec.edge())) {
                            ((EdgeList) this.originalEdges.get(treeEdge)).add(ec.edge());
                        }
                    }
                }
            }
        }
    }

    /**
     * The node sets of the partitions for the layout style.
     */
    private List partitions() {
        final List result = new ArrayList();
        final DataMap ids = this.graph.getDataMap(DATA_KEY);
        // STYLE_NONE without the map falls through to the component path, where it acts like
        // STYLE_SINGLE, because only STYLE_DOUBLE sets nodes apart.
        if (this.layoutStyle == CircularLayouter.STYLE_NONE && ids != null) {
            final HashMap byId = new HashMap();
            for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
                final Object id = ids.get(nc.node());
                // A node without an id always opens a set of its own that nothing else joins.
                NodeQueue set = id == null ? null : (NodeQueue) byId.get(id);
                if (set == null) {
                    set = new NodeQueue();
                    result.add(set);
                    if (id != null) {
                        byId.put(id, set);
                    }
                }
                set.add(nc.node());
            }
            return result;
        }
        final NodeQueue[] components = BccComputer.compute(this.graph);
        // Largest first, so an articulation node is taken by the largest component that holds it.
        Arrays.sort(components, new Comparator() {
            public int compare(final Object o1, final Object o2) {
                return ((NodeQueue) o2).size() - ((NodeQueue) o1).size();
            }
        });
        // A count above 1 marks a node that lies in several components, which is an articulation
        // node.
        final int[] count = new int[this.graph.nodeCount()];
        for (int i = 0; i < components.length; i++) {
            for (NodeCursor nc = components[i].nodes(); nc.ok(); nc.next()) {
                count[nc.node().index()]++;
            }
        }
        final boolean[] taken = new boolean[this.graph.nodeCount()];
        for (int i = 0; i < components.length; i++) {
            final NodeQueue set = new NodeQueue();
            for (NodeCursor nc = components[i].nodes(); nc.ok(); nc.next()) {
                final Node v = nc.node();
                final boolean apart = this.layoutStyle == CircularLayouter.STYLE_DOUBLE && count[v.index()] > 1;
                if (!taken[v.index()] && !apart) {
                    taken[v.index()] = true;
                    set.add(v);
                }
            }
            // A component made only of set-apart nodes leaves an empty set, which is dropped. For
            // the path a-b-c under STYLE_DOUBLE, b is set apart, giving {a} and {c} here and {b}
            // below.
            if (!set.isEmpty()) {
                result.add(set);
            }
        }
        // Nodes in no set so far each become a partition of their own, such as set-apart
        // articulation nodes.
        for (NodeCursor nc = this.graph.nodes(); nc.ok(); nc.next()) {
            if (!taken[nc.node().index()]) {
                result.add(new NodeQueue(nc.node()));
            }
        }
        return result;
    }

    /**
     * The nodes of a partition that have edges to other partitions.
     */
    public static class PartitionInfo {
        private final NodeQueue connectors;

        PartitionInfo(final NodeQueue connectors) {
            this.connectors = connectors;
        }

        public boolean isConnector(final Node node) {
            return this.connectors.contains(node);
        }
    }
}
