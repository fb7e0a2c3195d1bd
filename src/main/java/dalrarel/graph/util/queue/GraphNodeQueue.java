package dalrarel.graph.util.queue;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * A binary heap of the nodes of a graph with int priorities: the distance heap, read with int
 * keys. Nodes are kept by their index, so the graph must not change while the queue is in use.
 */
public class GraphNodeQueue extends HeapDistanceQueue implements NodeQueue {
    public GraphNodeQueue(Graph graph) {
        super(graph);
    }

    public void add(Node node, int p) {
        insert(node, p);
    }

    public Node removeMin() {
        return poll();
    }

    /** The node removeMin would return, left in the queue. */
    public Node first() {
        // heap[0] holds the node with the smallest key.
        return heap[0];
    }

    /** The smallest priority in the queue, that of the node removeMin would return. */
    public int getMinPriority() {
        return getPriority(heap[0]);
    }

    /** The priority of a node in the queue. */
    public int getPriority(Node node) {
        // Keys are stored as doubles; the cast turns them back into the int priority that was
        // given.
        return (int) key[node.index()];
    }

    /** Gives a node in the queue a new priority, higher or lower. */
    public void changePriority(Node node, int p) {
        // update sifts both ways, so a priority can be raised as well as lowered.
        update(node, p);
    }

    /** Empties the queue and releases its arrays. */
    public void dispose() {
        // The zero-length arrays drop all references to nodes and leave the queue empty.
        heap = new Node[0];
        key = new double[0];
        position = new int[0];
        size = 0;
    }
}
