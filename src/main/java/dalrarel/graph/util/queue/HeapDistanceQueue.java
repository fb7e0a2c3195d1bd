package dalrarel.graph.util.queue;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * A binary heap of the nodes of a graph keyed by double distances. Nodes are kept by their index,
 * so the graph must not change while the queue is in use.
 */
public class HeapDistanceQueue implements DistanceQueue {
    Node[] heap;
    double[] key;
    /** Heap position per node index, or -1 when the node is not in the queue. */
    int[] position;
    int size;

    public HeapDistanceQueue(Graph graph) {
        // The arrays are sized by the node count, so every node index must be below the count
        // taken here.
        int n = graph.nodeCount();
        heap = new Node[n];
        key = new double[n];
        position = new int[n];
        // -1 marks a node that is not in the queue.
        java.util.Arrays.fill(position, -1);
    }

    public void insert(Node node, double distance) {
        // The key is stored by node index before sifting, because siftUp reads it from there.
        key[node.index()] = distance;
        heap[size] = node;
        position[node.index()] = size;
        size++;
        siftUp(size - 1);
    }

    public Node poll() {
        Node min = heap[0];
        size--;
        // The minimum is marked absent before the last node moves into the root.
        position[min.index()] = -1;
        if (size > 0) {
            Node last = heap[size];
            heap[0] = last;
            position[last.index()] = 0;
            siftDown(0);
        }
        // The vacated slot is cleared, so the heap keeps no references beyond size.
        heap[size] = null;
        return min;
    }

    /** Lowers the distance of a node in the queue; a node that is not in it stays out. */
    public void decrease(Node node, double distance) {
        if (position[node.index()] >= 0) {
            key[node.index()] = distance;
            // A lower key can only move the node toward the root.
            siftUp(position[node.index()]);
        }
    }

    /** Gives a node in the queue a new distance, lower or higher; a node that is not in it stays out. */
    public void update(Node node, double distance) {
        int pos = position[node.index()];
        if (pos >= 0) {
            key[node.index()] = distance;
            // At most one of the two sifts moves the node; siftDown starts from wherever siftUp
            // left it.
            siftUp(pos);
            siftDown(position[node.index()]);
        }
    }

    /** Takes a node out of the queue; a node that is not in it is ignored. */
    public void remove(Node node) {
        int pos = position[node.index()];
        if (pos < 0) {
            return;
        }
        size--;
        position[node.index()] = -1;
        // When the removed node was in the last slot, nothing needs to move.
        if (pos < size) {
            Node last = heap[size];
            heap[pos] = last;
            position[last.index()] = pos;
            siftUp(pos);
            // The node moved into the gap may belong above or below it, so both sifts run.
            siftDown(position[last.index()]);
        }
        heap[size] = null;
    }

    public boolean contains(Node node) {
        return position[node.index()] >= 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    private void siftUp(int pos) {
        Node node = heap[pos];
        double k = key[node.index()];
        while (pos > 0) {
            // The children of slot i sit at 2i+1 and 2i+2, so the parent of slot 4 is slot 1.
            int parent = (pos - 1) / 2;
            Node up = heap[parent];
            // An equal key stops the climb, so a node never passes a parent with the same key.
            if (key[up.index()] <= k) {
                break;
            }
            heap[pos] = up;
            position[up.index()] = pos;
            pos = parent;
        }
        // The node is written once at its final slot instead of being swapped at every step.
        heap[pos] = node;
        position[node.index()] = pos;
    }

    private void siftDown(int pos) {
        Node node = heap[pos];
        double k = key[node.index()];
        while (true) {
            int child = 2 * pos + 1;
            if (child >= size) {
                break;
            }
            // The smaller child is picked; the right child only when its key is strictly smaller.
            if (child + 1 < size && key[heap[child + 1].index()] < key[heap[child].index()]) {
                child++;
            }
            Node down = heap[child];
            // The sift stops when the smaller child's key is not below the node's key, so equal
            // keys do not move.
            if (key[down.index()] >= k) {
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
