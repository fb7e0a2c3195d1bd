package dalrarel.core.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A doubly linked list of objects. Its cells ({@link ChainNode}) can be kept to insert or remove
 * at a known place in constant time. A removed cell keeps its links, so a walk that removes the
 * cell it is on can still step to the next one.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class Chain implements Iterable {
    // Head and tail are both null exactly when the chain is empty; size is kept by link and
    // removeCell.
    private ChainNode head;
    private ChainNode tail;
    private int size;

    public Chain() {
    }

    /** A chain of the elements that the cursor yields from its current position on. */
    public Chain(Cursor2 cursor) {
        appendAll(cursor);
    }

    /** A copy of the given chain. */
    public Chain(Chain chain) {
        appendAll(chain);
    }

    /** Appends a value; returns its cell. */
    public ChainNode add(Object value) {
        ChainNode cell = new ChainNode(value);
        appendCell(cell);
        return cell;
    }

    /** Inserts a value at the given position (size appends it); returns its cell. */
    public ChainNode add(int index, Object value) {
        // The index must lie in 0..size; finding the cell walks from the head, so this takes time
        // linear in the index.
        return insertBefore(value, index == size ? null : getCell(index));
    }

    /** Puts a value in front; returns its cell. */
    public ChainNode addFirst(Object value) {
        ChainNode cell = new ChainNode(value);
        prependCell(cell);
        return cell;
    }

    /** Inserts a value after the given cell, or in front if the cell is null. */
    public ChainNode insertAfter(Object value, ChainNode ref) {
        ChainNode cell = new ChainNode(value);
        // With a null reference the new cell goes before the current head.
        link(cell, ref, ref == null ? head : ref.next);
        return cell;
    }

    /** Inserts a value before the given cell, or at the end if the cell is null. */
    public ChainNode insertBefore(Object value, ChainNode ref) {
        ChainNode cell = new ChainNode(value);
        insertCellBefore(cell, ref);
        return cell;
    }

    /** Links a cell that is in no chain at the end. */
    public void appendCell(ChainNode cell) {
        // The cell's old links are overwritten without being undone, so it must not be in a chain
        // already.
        link(cell, tail, null);
    }

    /** Links a cell that is in no chain in front. */
    public void prependCell(ChainNode cell) {
        link(cell, null, head);
    }

    /** Links a cell that is in no chain before the given cell, or at the end if that is null. */
    public void insertCellBefore(ChainNode cell, ChainNode ref) {
        // With a null reference the cell goes after the tail, that is at the end.
        link(cell, ref == null ? tail : ref.prev, ref);
    }

    /** Appends the elements that the cursor yields from its current position on. */
    public void appendAll(Cursor2 cursor) {
        for (; cursor.ok(); cursor.next()) {
            add(cursor.current());
        }
    }

    /** Appends the elements of another chain. */
    public void appendAll(Chain chain) {
        for (ChainNode c = chain.head; c != null; c = c.next) {
            add(c.value);
        }
    }

    // Before and after must be neighbours in this chain, or null at an end; the cell is spliced
    // between them and marked as owned by this chain.
    private void link(ChainNode cell, ChainNode before, ChainNode after) {
        cell.prev = before;
        cell.next = after;
        cell.owner = this;
        if (before == null) {
            head = cell;
        } else {
            before.next = cell;
        }
        if (after == null) {
            tail = cell;
        } else {
            after.prev = cell;
        }
        size++;
    }

    /**
     * Unlinks a cell. The cell keeps its own links, so the cell that followed it can still be
     * reached from it.
     */
    public void removeCell(ChainNode cell) {
        // The cell must be in this chain; its owner is not checked.
        if (cell.prev == null) {
            head = cell.next;
        } else {
            cell.prev.next = cell.next;
        }
        if (cell.next == null) {
            tail = cell.prev;
        } else {
            cell.next.prev = cell.prev;
        }
        // The cell's prev and next are left as they were, so a walk standing on it can still step
        // on.
        cell.owner = null;
        size--;
    }

    /** Removes the first cell that holds the value; returns whether there was one. */
    public boolean remove(Object value) {
        ChainNode cell = findCell(value);
        if (cell == null) {
            return false;
        }
        removeCell(cell);
        return true;
    }

    /** Removes the element at the given position and returns it. */
    public Object remove(int index) {
        ChainNode cell = getCell(index);
        removeCell(cell);
        return cell.value;
    }

    /** Removes the element that a cursor of this chain is on. */
    public void removeAt(Cursor2 cursor) {
        // The cursor must be a ChainCursor; it stays on the removed cell, and next() still reaches
        // the following cell through the kept links.
        removeCell(((ChainCursor) cursor).cell);
    }

    /** Removes and returns the first element. */
    public Object pop() {
        // The chain must not be empty: with no head, removeCell throws NullPointerException.
        ChainNode cell = head;
        removeCell(cell);
        return cell.value;
    }

    /** Removes and returns the last element. */
    public Object popLast() {
        // As for pop, the chain must not be empty.
        ChainNode cell = tail;
        removeCell(cell);
        return cell.value;
    }

    // Constant time: the cells are let go as they are, not unlinked one by one.
    public void clear() {
        head = null;
        tail = null;
        size = 0;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** The first element, or null if the chain is empty. */
    public Object first() {
        return head == null ? null : head.value;
    }

    /** The last element, or null if the chain is empty. */
    public Object last() {
        return tail == null ? null : tail.value;
    }

    /** The first cell, or null. */
    public ChainNode firstCell() {
        return head;
    }

    /** The last cell, or null. */
    public ChainNode lastCell() {
        return tail;
    }

    /** The cell after the given one; after the last cell comes the first. */
    public ChainNode next(ChainNode cell) {
        return cell.next == null ? head : cell.next;
    }

    /** The cell before the given one; before the first cell comes the last. */
    public ChainNode prev(ChainNode cell) {
        return cell.prev == null ? tail : cell.prev;
    }

    /** The element at the given position. */
    public Object get(int index) {
        return getCell(index).value;
    }

    /** The cell at the given position. */
    public ChainNode getCell(int index) {
        // Index 0..size-1 gives a cell and size gives null; beyond that the walk throws
        // NullPointerException.
        ChainNode cell = head;
        for (int i = 0; i < index; i++) {
            cell = cell.next;
        }
        return cell;
    }

    /** The position of the first cell that holds the value, or -1. */
    public int indexOf(Object value) {
        int i = 0;
        for (ChainNode c = head; c != null; c = c.next, i++) {
            // Null values match null; others are compared with equals.
            if (value == null ? c.value == null : value.equals(c.value)) {
                return i;
            }
        }
        return -1;
    }

    /** The first cell that holds the value, or null. */
    public ChainNode findCell(Object value) {
        for (ChainNode c = head; c != null; c = c.next) {
            if (value == null ? c.value == null : value.equals(c.value)) {
                return c;
            }
        }
        return null;
    }

    public boolean contains(Object value) {
        return findCell(value) != null;
    }

    /** Reverses the order of the elements. */
    public void reverse() {
        // The links of c are already swapped when the loop steps, so c.prev is the old next cell.
        for (ChainNode c = head; c != null; c = c.prev) {
            ChainNode n = c.next;
            c.next = c.prev;
            c.prev = n;
        }
        ChainNode h = head;
        head = tail;
        tail = h;
    }

    /** Sorts the elements by their natural order. */
    public void sort() {
        sort(null);
    }

    /** Sorts the elements with the comparator; equal elements keep their order. */
    public void sort(Comparator comparator) {
        // The values are sorted in a list and written back into the same cells, so kept cells stay
        // in place but may now hold other values.
        ArrayList values = new ArrayList(size);
        for (ChainNode c = head; c != null; c = c.next) {
            values.add(c.value);
        }
        // A null comparator sorts by natural order, which needs Comparable values.
        Collections.sort(values, comparator);
        int i = 0;
        for (ChainNode c = head; c != null; c = c.next) {
            c.value = values.get(i++);
        }
    }

    /** The elements in order, in the given array if it is large enough. */
    public Object[] toArray(Object[] array) {
        // A larger array is filled from the start; slots beyond size are left as they were.
        if (array.length < size) {
            array = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
        }
        int i = 0;
        for (ChainNode c = head; c != null; c = c.next) {
            array[i++] = c.value;
        }
        return array;
    }

    /** A cursor on the first element. */
    public Cursor2 cursor() {
        return new ChainCursor(this);
    }

    /** An iterator over the elements, first to last (for-each loops). */
    public java.util.Iterator iterator() {
        return new java.util.Iterator() {
            private ChainNode cell = head;

            public boolean hasNext() {
                return cell != null;
            }

            public Object next() {
                if (cell == null) {
                    throw new java.util.NoSuchElementException();
                }
                Object value = cell.value;
                // The iterator moves past the cell before returning its value, so removing that
                // cell from the chain does not stop the walk.
                cell = cell.next;
                return value;
            }
        };
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (ChainNode c = head; c != null; c = c.next) {
            sb.append(c.value);
            if (c.next != null) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }

    /**
     * A cursor over the cells of a chain; it serves node and edge lists too.
     */
    static class ChainCursor implements NodeCursor, EdgeCursor {
        private final Chain chain;
        ChainNode cell;

        ChainCursor(Chain chain) {
            this.chain = chain;
            this.cell = chain.head;
        }

        public boolean ok() {
            return cell != null;
        }

        public void next() {
            // A cursor that has left the chain stays off it; prev() behaves the same.
            if (cell != null) {
                cell = cell.next;
            }
        }

        public void prev() {
            if (cell != null) {
                cell = cell.prev;
            }
        }

        public void cyclicNext() {
            // From off the chain, or from the last cell, the cursor goes to the head; on an empty
            // chain it stays off.
            cell = cell == null || cell.next == null ? chain.head : cell.next;
        }

        public void cyclicPrev() {
            cell = cell == null || cell.prev == null ? chain.tail : cell.prev;
        }

        public Object current() {
            return cell == null ? null : cell.value;
        }

        /**
         * The cast fails unless the chain holds nodes; edge() likewise needs edges.
         */
        public Node node() {
            return (Node) current();
        }

        public Edge edge() {
            return (Edge) current();
        }

        public void toFirst() {
            cell = chain.head;
        }

        public void toLast() {
            cell = chain.tail;
        }

        /**
         * The size of the whole chain, not of what lies ahead of the cursor.
         */
        public int size() {
            return chain.size;
        }
    }
}
