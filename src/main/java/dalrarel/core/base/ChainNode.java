package dalrarel.core.base;

/**
 * A cell of a {@link Chain}: it holds one value and links to its neighbours.
 */
public class ChainNode {
    /**
     * Package access lets Chain relink cells directly; owner is set by link and cleared by
     * removeCell.
     */
    Object value;
    ChainNode next;
    ChainNode prev;
    Chain owner;

    public ChainNode(Object value) {
        this.value = value;
    }

    /** The next cell, or null at the end of the chain. */
    public ChainNode next() {
        return next;
    }

    /** The previous cell, or null at the start of the chain. */
    public ChainNode prev() {
        return prev;
    }

    /** The value held by this cell. */
    public Object getInfo() {
        return value;
    }

    /** Replaces the value held by this cell. */
    public void setElement(Object value) {
        this.value = value;
    }
}
