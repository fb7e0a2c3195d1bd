package dalrarel.c.h.circular;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.graphalgo.Sequencer;

/**
 * Orders the nodes depth first, edge directions ignored, starting with the first node of the
 * graph and then with the first node that is not reached yet. Neighbors thus tend to follow each
 * other; the nodes of a cycle come in the order of the cycle.
 */
class DefaultSequencer implements Sequencer {
    public NodeCursor sequence(Graph graph) {
        NodeQueue order = new NodeQueue();
        // This relies on node indices being below nodeCount.
        boolean[] seen = new boolean[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (!seen[nc.node().index()]) {
                visit(nc.node(), seen, order);
            }
        }
        return order.nodes();
    }

    private void visit(Node start, boolean[] seen, NodeQueue order) {
        NodeQueue stack = new NodeQueue(start);
        while (!stack.isEmpty()) {
            Node v = (Node) stack.popLast();
            // A node can be pushed several times before it is visited, and this check makes the
            // later copies no-ops.
            if (seen[v.index()]) {
                continue;
            }
            seen[v.index()] = true;
            order.add(v);
            NodeQueue next = new NodeQueue();
            for (NodeCursor nc = v.neighbors(); nc.ok(); nc.next()) {
                if (!seen[nc.node().index()]) {
                    // Reversing here and then popping from the end visits neighbors in cursor
                    // order. Neighbors a, b, c are stacked as c, b, a, so a comes off first.
                    next.addFirst(nc.node());
                }
            }
            for (NodeCursor nc = next.nodes(); nc.ok(); nc.next()) {
                stack.add(nc.node());
            }
        }
    }
}
