package dalrarel.graph.util.queue;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * A binary heap of the nodes of a graph with int priorities. Nodes are kept by their index, so
 * the graph must not change while the queue is in use.
 */
public class GraphNodeQueue implements NodeQueue {
    private Node[] heap;
    private int[] priority;
    /** Heap position per node index, or -1 when the node is not in the queue. */
    private int[] position;
    private int size;

    public GraphNodeQueue(Graph graph) {
        int n = graph.nodeCount();
        heap = new Node[n];
        priority = new int[n];
        position = new int[n];
        java.util.Arrays.fill(position, -1);
    }

    public void add(Node node, int p) {
        priority[node.index()] = p;
        heap[size] = node;
        position[node.index()] = size;
        size++;
        siftUp(size - 1);
    }

    public Node removeMin() {
        Node min = heap[0];
        remove(min);
        return min;
    }

    /** The node removeMin would return, left in the queue. */
    public Node first() {
        return heap[0];
    }

    /** The smallest priority in the queue, that of the node removeMin would return. */
    public int getMinPriority() {
        return priority[heap[0].index()];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** The priority of a node in the queue. */
    public int getPriority(Node node) {
        return priority[node.index()];
    }

    /** Gives a node in the queue a new priority, higher or lower. */
    public void changePriority(Node node, int p) {
        int old = priority[node.index()];
        priority[node.index()] = p;
        if (p < old) {
            siftUp(position[node.index()]);
        } else {
            siftDown(position[node.index()]);
        }
    }

    /** Takes a node out of the queue. */
    public void remove(Node node) {
        int pos = position[node.index()];
        size--;
        position[node.index()] = -1;
        if (pos != size) {
            Node last = heap[size];
            heap[pos] = last;
            position[last.index()] = pos;
            siftUp(pos);
            siftDown(position[last.index()]);
        }
        heap[size] = null;
    }

    /** Empties the queue and releases its arrays. */
    public void dispose() {
        heap = new Node[0];
        priority = new int[0];
        position = new int[0];
        size = 0;
    }

    private void siftUp(int pos) {
        Node node = heap[pos];
        int p = priority[node.index()];
        while (pos > 0) {
            int parent = (pos - 1) / 2;
            Node up = heap[parent];
            if (priority[up.index()] <= p) {
                break;
            }
            heap[pos] = up;
            position[up.index()] = pos;
            pos = parent;
        }
        heap[pos] = node;
        position[node.index()] = pos;
    }

    private void siftDown(int pos) {
        Node node = heap[pos];
        int p = priority[node.index()];
        while (true) {
            int child = 2 * pos + 1;
            if (child >= size) {
                break;
            }
            if (child + 1 < size && priority[heap[child + 1].index()] < priority[heap[child].index()]) {
                child++;
            }
            Node down = heap[child];
            if (priority[down.index()] >= p) {
                break;
            }
            heap[pos] = down;
            position[down.index()] = pos;
            pos = child;
        }
        heap[pos] = node;
        position[node.index()] = pos;
    }
}
