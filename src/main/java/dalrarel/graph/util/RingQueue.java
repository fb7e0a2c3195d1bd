package dalrarel.graph.util;

/**
 * A first-in first-out queue of objects in a circular array. It accepts null elements. The array
 * grows when the queue is full.
 */
public class RingQueue {
    private Object[] items;
    private int head;
    private int size;

    /** Creates a queue with room for the given number of elements. */
    public RingQueue(int capacity) {
        // The queue always has at least one slot, so doubling in add always makes room.
        items = new Object[Math.max(capacity, 1)];
    }

    /** Appends an element at the end. */
    public void add(Object item) {
        if (size == items.length) {
            // The elements are copied in queue order to the front. With head 3 in 4 slots, slots
            // 3, 0, 1, 2 land at 0 to 3.
            Object[] larger = new Object[items.length * 2];
            for (int i = 0; i < size; i++) {
                larger[i] = items[(head + i) % items.length];
            }
            items = larger;
            head = 0;
        }
        items[(head + size) % items.length] = item;
        size++;
    }

    /** Removes and returns the first element. */
    public Object pollFirst() {
        Object item = items[head];
        // The slot is cleared so the queue keeps no reference to the removed element.
        items[head] = null;
        head = (head + 1) % items.length;
        size--;
        return item;
    }

    /** The first element, which stays in the queue. */
    public Object peekFirst() {
        return items[head];
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int size() {
        return size;
    }

    public void clear() {
        // Every slot is nulled, not only the used ones, so no stale reference remains.
        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
        head = 0;
        size = 0;
    }
}
