package dalrarel.core.base;

import java.util.Iterator;

/**
 * A list of nodes.
 */
public class NodeQueue extends Chain {
    public NodeQueue() {
    }

    public NodeQueue(Node node) {
        add(node);
    }

    /** A list of the nodes that the cursor yields from its current position on. */
    public NodeQueue(Cursor2 cursor) {
        // Elements before the cursor's current position are left out.
        super(cursor);
    }

    /**
     * This consumes the iterator; elements are added unchecked, so a non-Node element makes the
     * casts in first(), last() and pop() fail.
     */
    public NodeQueue(Iterator it) {
        while (it.hasNext()) {
            add(it.next());
        }
    }

    public NodeQueue(Node[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            add(nodes[i]);
        }
    }

    /** A cursor over the nodes. */
    public NodeCursor nodes() {
        return (NodeCursor) super.cursor();
    }

    public NodeCursor cursor() {
        return nodes();
    }

    public Node first() {
        return (Node) super.first();
    }

    public Node last() {
        return (Node) super.last();
    }

    /** Removes and returns the first node. */
    public Node pop() {
        return (Node) super.pop();
    }
}
