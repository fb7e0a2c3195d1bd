package dalrarel.graph.util;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Shows one group of the nodes of a graph at a time: the groups are given by the values of a
 * node map, and {@link #select(Object)} hides every node of another group.
 */
public class GroupTracker {
    private final Graph graph;
    private final DataMap groups;
    private final GraphTransaction hider;

    /**
     * @param groups the group value of each node
     */
    public GroupTracker(Graph graph, DataMap groups) {
        this.graph = graph;
        this.groups = groups;
        this.hider = new GraphTransaction(graph);
    }

    /**
     * Leaves only the nodes whose group value equals the given one (and their edges) in the graph.
     * The nodes hidden by an earlier selection come back first.
     */
    public void select(Object group) {
        // Restoring first means every selection starts from the full graph, not from what the last
        // selection left.
        hider.restore();
        NodeQueue others = new NodeQueue();
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Object g = groups.get(nc.node());
            // A null group keeps only the nodes whose value is null; otherwise equals decides.
            if (g == null ? group != null : !g.equals(group)) {
                others.add(nc.node());
            }
        }
        // The nodes are collected first and hidden afterwards, so the graph's node cursor is not
        // walked while nodes are removed.
        hider.hideNodes(others);
    }

    /** Puts every hidden node and edge back. */
    public void restore() {
        hider.restore();
    }
}
