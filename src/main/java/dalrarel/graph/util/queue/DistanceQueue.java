package dalrarel.graph.util.queue;

import dalrarel.core.base.Node;

/**
 * A priority queue of nodes keyed by double distances; the node with the smallest distance comes
 * out first.
 */
public interface DistanceQueue {
    /** Adds a node that is not in the queue with the given distance. */
    void insert(Node node, double distance);

    /** Removes and returns a node with the smallest distance. */
    Node poll();

    /** Lowers the distance of a node in the queue. */
    void decrease(Node node, double distance);

    /** Whether the node is in the queue. */
    boolean contains(Node node);

    boolean isEmpty();
}
