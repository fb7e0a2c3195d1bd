package dalrarel.graph.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

/**
 * Hides and shows parts of a graph. A partition is the set of nodes to which a node map gives the
 * same value (the partition key). A hidden node takes its edges along; an edge comes back as soon
 * as both its ends are shown again.
 */
public class PartitionManager {
    private final Graph graph;
    /** The nodes of each partition (a list per key), in the order of the graph. */
    private final Map partitions = new LinkedHashMap();
    /** The edges that were hidden with their nodes. */
    private final Set hiddenEdges = new LinkedHashSet();

    public PartitionManager(Graph graph, DataMap partitionMap) {
        this.graph = graph;
        // Partitions are fixed here. Nodes added to the graph later belong to none, and later
        // changes to the map are not seen.
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            // A null value forms a partition of its own. The LinkedHashMap keeps the keys in
            // first-seen order, so hideAll and showAll go in that order.
            Object key = partitionMap.get(nc.node());
            List nodes = (List) partitions.get(key);
            if (nodes == null) {
                nodes = new ArrayList();
                partitions.put(key, nodes);
            }
            nodes.add(nc.node());
        }
    }

    /** Hides the nodes of the partition with the given key, and their edges. */
    public void hidePartition(Object key) {
        List nodes = (List) partitions.get(key);
        if (nodes == null) {
            return;
        }
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Node v = (Node) it.next();
            // Nodes that are already hidden are skipped, so hiding a partition twice has no
            // further effect.
            if (v.getGraph() == graph) {
                for (EdgeCursor ec = v.edges(); ec.ok(); ec.next()) {
                    // Edges are recorded before the node is removed, because the removal takes
                    // them out of the graph. The set keeps an edge only once, even when both of
                    // its ends are hidden.
                    hiddenEdges.add(ec.edge());
                }
                graph.removeNode(v);
            }
        }
    }

    /**
     * Shows the nodes of the partition with the given key again, and the hidden edges whose ends
     * are both in the graph then.
     */
    public void showPartition(Object key) {
        List nodes = (List) partitions.get(key);
        if (nodes == null) {
            return;
        }
        for (Iterator it = nodes.iterator(); it.hasNext();) {
            Node v = (Node) it.next();
            // Only nodes that are out of any graph are added back, so showing twice adds nothing.
            if (v.getGraph() == null) {
                graph.addNode(v);
            }
        }
        // An edge to a node of a partition that is still hidden stays in the set until that
        // partition is shown.
        showEdges();
    }

    /** Hides all partitions. */
    public void hideAll() {
        for (Iterator it = partitions.keySet().iterator(); it.hasNext();) {
            hidePartition(it.next());
        }
    }

    /** Shows all partitions. */
    public void showAll() {
        for (Iterator it = partitions.keySet().iterator(); it.hasNext();) {
            showPartition(it.next());
        }
    }

    private void showEdges() {
        for (Iterator it = hiddenEdges.iterator(); it.hasNext();) {
            Edge e = (Edge) it.next();
            if (e.source().getGraph() == graph && e.target().getGraph() == graph) {
                graph.addEdge(e);
                // The edge is removed through the iterator, so the set can shrink while the loop
                // runs.
                it.remove();
            }
        }
    }
}
