package dalrarel.graph.util.queue;

import dalrarel.core.base.Node;

/**
 * A priority queue of nodes with int priorities; the node with the smallest priority comes out
 * first. Not to be confused with the node list {@link dalrarel.core.base.NodeQueue}.
 */
public interface NodeQueue {
    /** Adds a node that is not in the queue with the given priority. */
    void add(Node node, int priority);

    /** Removes and returns a node with the smallest priority. */
    Node removeMin();

    /**
     * Whether no node is left to remove.
     */
    boolean isEmpty();
}
