/*
 * Tests the core graph through its node and edge operations: building and editing, the order of
 * edges around a node, cursor walks, node and edge maps with registered data maps, listener
 * events, and copying or moving node sets between graphs.
 */
package dalrarel.core.base;

import static org.junit.Assert.*;

import org.junit.Test;

public class GraphTest {
    @Test
    public void buildAndEdit() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c), ac = g.createEdge(a, c);
        assertEquals(3, g.nodeCount());
        assertEquals(3, g.edgeCount());

        // Removing b also removes its edges ab and bc, so only ac is left; the removed elements
        // report no graph.
        g.removeNode(b);
        assertEquals(2, g.nodeCount());
        assertEquals(1, g.edgeCount());
        assertNull(b.getGraph());
        assertNull(ab.getGraph());
        // Indices are compacted after removal: c drops from 2 to 1 and ac from 2 to 0.
        assertEquals(1, c.index());
        assertEquals(0, ac.index());

        g.addNode(b);
        g.addEdge(ab);
        g.addEdge(bc);
        assertEquals(3, g.edgeCount());
        assertSame(b, a.getEdgeTo(b).target());
        try {
            // Adding an edge that is already in the graph must throw GraphStructureException.
            g.addEdge(ab);
            fail("an edge in the graph can not be put back");
        } catch (GraphStructureException expected) {
        }

        g.reverseEdge(ab);
        assertSame(b, ab.source());
        assertSame(a, ab.target());
        // Giving ab the ends c and a takes it away from b, so b keeps only bc and has degree 1.
        g.changeEdge(ab, c, a);
        assertSame(c, ab.source());
        assertEquals(1, b.degree());
    }

    @Test
    public void edgeOrderAtNode() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        Edge e1 = g.createEdge(a, b), e2 = g.createEdge(a, c), e3 = g.createEdge(a, d);
        // Moving e3 to just before e1 at the source gives the out order e3, e1, e2.
        g.moveEdge(e3, e1, null, Graph.BEFORE, Graph.AFTER);
        assertSame(e3, a.firstOutEdge());
        assertSame(e1, e3.nextOutEdge());
        assertSame(e3, e1.altOut());
        assertSame(e2, a.lastOutEdge());
        // The new edge goes after e2 in a's out list; with a null reference and BEFORE it becomes
        // the first in-edge of b, ahead of e1.
        Edge e0 = g.createEdge(a, e2, b, null, Graph.AFTER, Graph.BEFORE);
        assertSame(e0, a.lastOutEdge());
        assertSame(e0, b.firstInEdge());
        assertSame(e1, e0.nextIn());

        // Sorting by target index puts b (1) first and d (3) last.
        a.sortOutEdges((x, y) -> ((Edge) x).target().index() - ((Edge) y).target().index());
        assertSame(b, a.firstOutEdge().target());
        assertSame(d, a.lastOutEdge().target());
    }

    @Test
    public void walk() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        Edge ab = g.createEdge(a, b), ca = g.createEdge(c, a), loop = g.createEdge(a, a);
        // The self-loop counts twice, as an out-edge and as an in-edge: ab, ca and the loop twice
        // give 4, while the out-edges ab and loop give 2.
        assertEquals(4, a.degree());
        assertEquals(2, a.outDegree());
        NodeCursor succ = a.successors();
        assertEquals(2, succ.size());
        assertSame(b, succ.node());
        assertSame(c, a.predecessors().node());
        assertSame(loop, a.getSelfLoop());
        assertTrue(loop.isSelfLoop());
        assertSame(c, ca.opposite(a));

        EdgeCursor ec = a.outEdgesFrom(loop);
        assertSame(loop, ec.edge());
        // The loop is a's last out-edge, so a cyclic step forward wraps to ab and a step back
        // returns to the loop.
        ec.cyclicNext();
        assertSame(ab, ec.edge());
        ec.cyclicPrev();
        assertSame(loop, ec.edge());

        EdgeCursor around = a.edges();
        // The cursor was made before the loop was removed, yet it must still visit only the two
        // remaining edges.
        g.removeEdge(loop);
        int seen = 0;
        for (; around.ok(); around.next()) {
            assertNotSame(loop, around.edge());
            seen++;
        }
        assertEquals(2, seen);

        int n = 0;
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Removing the current node while walking must still let the cursor reach all three
            // nodes.
            g.removeNode(nc.node());
            n++;
        }
        assertEquals(3, n);
        assertTrue(g.isEmpty());
    }

    @Test
    public void mapsAndDataMaps() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode();
        Edge e = g.createEdge(a, b);
        NodeMap nm = g.createNodeMap();
        nm.setInt(a, 7);
        nm.setBool(b, true);
        nm.set(a, "x");
        // A map slot holds one value at a time whatever its type, so the later set replaces the
        // earlier one.
        nm.setDouble(b, 2.5);
        assertEquals("x", nm.get(a));
        assertEquals(2.5, nm.getDouble(b), 0);
        // A node that was never written reads as 0.
        assertEquals(0, nm.getInt(g.createNode()));
        EdgeMap em = g.createEdgeMap();
        em.setBool(e, true);
        assertTrue(em.getBool(e));
        em.setInt(e, 3);
        // An int stored in an edge map reads back as the equal double.
        assertEquals(3.0, em.getDouble(e), 0);

        // Registering the map under a key makes it reachable through getDataMap and listed among
        // the data map keys until it is removed.
        g.setProvider("key", em);
        assertSame(em, g.getDataMap("key"));
        assertArrayEquals(new Object[] {"key"}, g.getDataMapKeys());
        g.removeDataProvider("key");
        assertNull(g.getDataMap("key"));

        g.disposeEdgeMap(em);
        // After disposal the maps answer with defaults: false and null.
        assertFalse(em.getBool(e));
        g.disposeNodeMap(nm);
        assertNull(nm.get(a));
    }

    @Test
    public void listenersHearChanges() {
        Graph g = new Graph();
        StringBuilder types = new StringBuilder();
        g.addGraphListener(ev -> types.append(ev.getType()).append(' '));
        Node a = g.createNode();
        Edge e = g.createEdge(a, a);
        g.removeNode(a);
        // The exact space-separated sequence of event type codes is pinned for one node creation,
        // one self-loop creation and removal of that node. Any change to the order or number of
        // events breaks this string.
        assertEquals("0 1 2 4 5 3 ", types.toString());
        assertNull(e.getGraph());
    }

    @Test
    public void copyKeepsInducedEdges() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        // The copy takes only the listed nodes a and b and the edge between them; b-c is left out.
        Graph copy = new Graph(g, new NodeQueue(new Node[] {a, b}).nodes());
        assertEquals(2, copy.nodeCount());
        assertEquals(1, copy.edgeCount());

        NodeQueue moved = new NodeQueue(b);
        moved.add(c);
        Graph other = new Graph();
        // Moving b and c carries the edge b-c with them. The edge a-b, which joins a moved node
        // and a staying one, is counted in neither graph afterwards.
        g.moveNodes(moved, other);
        assertEquals(1, g.nodeCount());
        assertEquals(0, g.edgeCount());
        assertEquals(1, other.edgeCount());
        assertSame(other, c.getGraph());
    }
}
