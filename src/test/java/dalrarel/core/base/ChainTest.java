/*
 * Exercises the linked chain and its typed node and edge lists. It covers insertion at both ends
 * and around a given cell, removal, cyclic neighbour lookup, popping, reversing, sorting and
 * cursor-based removal.
 */
package dalrarel.core.base;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChainTest {
    @Test
    public void cellsAndOrder() {
        Chain c = new Chain();
        ChainNode two = c.add("2");
        c.addFirst("1");
        ChainNode four = c.add("4");
        c.insertBefore("3", four);
        c.insertAfter("5", four);
        // Traced: [2], then [1, 2], then [1, 2, 4], then 3 before 4 and 5 after it.
        assertEquals("[1, 2, 3, 4, 5]", c.toString());
        c.removeCell(two);
        // A cell removed from the chain still reports the successor it had, here the cell holding
        // "3".
        assertEquals("3", two.next().getInfo());
        assertEquals(4, c.size());
        // Neighbour lookup through the chain wraps around, so last leads to first and first back
        // to last.
        assertSame(c.firstCell(), c.next(c.lastCell()));
        assertSame(c.lastCell(), c.prev(c.firstCell()));
        assertEquals("1", c.pop());
        assertEquals("5", c.popLast());
        c.reverse();
        // After "1" and "5" are popped, [3, 4] is reversed.
        assertEquals("[4, 3]", c.toString());
        c.sort();
        assertEquals("[3, 4]", c.toString());
        assertEquals(1, c.indexOf("4"));
        assertTrue(c.remove("3"));
        assertFalse(c.remove("3"));
    }

    @Test
    public void nodeAndEdgeLists() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b), f = g.createEdge(b, a);
        NodeQueue nodes = new NodeQueue(g.nodes());
        nodes.reverse();
        assertSame(b, nodes.first());
        NodeCursor nc = nodes.nodes();
        nc.next();
        assertSame(a, nc.node());
        assertSame(b, nodes.pop());
        EdgeList edges = new EdgeList(g.edges());
        // The comparator orders edges by descending index, so f (created second) comes before e.
        edges.sort((x, y) -> ((Edge) y).index() - ((Edge) x).index());
        assertSame(f, edges.first());
        EdgeCursor ec = edges.edges();
        // The fresh cursor points at the first entry, so f is removed and only e is left.
        edges.removeAt(ec);
        assertSame(e, edges.pop());
        assertTrue(edges.isEmpty());
    }
}
