package dalrarel.core.base;

import java.util.ArrayList;

/**
 * An undo history of bounded size. The entries below the current position can be taken back one
 * by one ({@link #retreat()}); the entries above it, those taken back, can be made again
 * ({@link #advance()}). A push drops the entries above the position. When the history holds more
 * entries than its capacity, the oldest are dropped. Dropped entries are discarded.
 */
public class BoundedStack {
    private final ArrayList entries = new ArrayList();
    /**
     * Starts at 0, so until setCapacity is called each push is dropped again at once.
     */
    private int capacity;
    /** Number of entries that are done; the next undo takes entry top-1. */
    private int top;

    /**
     * Sets the number of entries the history can hold, dropping the oldest entries beyond it.
     * A capacity of 0 drops every entry.
     */
    public void setCapacity(int capacity) {
        this.capacity = Math.max(0, capacity);
        trim();
    }

    /** The number of entries the history can hold. */
    public int size() {
        // Returns the capacity, not the number of entries held.
        return capacity;
    }

    /** Adds an entry on top of the done entries; the entries taken back before are dropped. */
    public void push(UndoableEdit edit) {
        // Entries above top were taken back; a new edit makes them unreachable, so they are
        // discarded first.
        while (entries.size() > top) {
            ((UndoableEdit) entries.remove(entries.size() - 1)).discard();
        }
        entries.add(edit);
        top++;
        trim();
    }

    private void trim() {
        while (entries.size() > capacity) {
            ((UndoableEdit) entries.remove(0)).discard();
            // Dropping from the bottom shifts the done entries down. Example: capacity 3, four
            // entries, top 4: the oldest goes and top becomes 3. Top stays at 0 when all were
            // taken back.
            if (top > 0) {
                top--;
            }
        }
    }

    /** Whether a done entry can be taken back. */
    public boolean canRetreat() {
        return top > 0;
    }

    /** Whether an entry taken back can be made again. */
    public boolean canAdvance() {
        return top < entries.size();
    }

    /** Steps back over the last done entry and returns it, or null if there is none. */
    public UndoableEdit retreat() {
        if (!canRetreat()) {
            return null;
        }
        top--;
        return (UndoableEdit) entries.get(top);
    }

    /** Steps forward over the entry taken back last and returns it, or null if there is none. */
    public UndoableEdit advance() {
        if (!canAdvance()) {
            return null;
        }
        // Returns the entry at top, then counts it as done again.
        return (UndoableEdit) entries.get(top++);
    }

    /** The last done entry, or null. */
    public UndoableEdit peek() {
        return top > 0 ? (UndoableEdit) entries.get(top - 1) : null;
    }

    /** Removes the entry from the history; false if it was not in it. */
    public boolean remove(Object edit) {
        int i = entries.indexOf(edit);
        if (i < 0) {
            return false;
        }
        // The entry is taken out without being discarded.
        entries.remove(i);
        // Done entries above it shift down one place, so top follows.
        if (i < top) {
            top--;
        }
        return true;
    }
}
