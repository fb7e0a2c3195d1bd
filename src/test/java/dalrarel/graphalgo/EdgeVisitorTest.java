/*
 * Checks that EdgeVisitor numbers nodes in the order its search reaches them, with and without
 * edge directions and restarts, and that ThreadUtils.checkInterrupt throws StopException on an
 * interrupted thread.
 */
package dalrarel.graphalgo;

import static org.junit.Assert.*;

import org.junit.Test;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.StopException;

public class EdgeVisitorTest {

    @Test
    public void numbersTheNodesInSearchOrder() {
        Graph g = new Graph();
        Node a = g.createNode(), b = g.createNode(), c = g.createNode(), d = g.createNode();
        g.createEdge(b, a);
        g.createEdge(b, c);
        final StringBuilder order = new StringBuilder();
        EdgeVisitor visitor = new EdgeVisitor() {
            protected void visit(Node node, int number) {
                order.append(node).append('=').append(number).append(' ');
            }
        };
        // Undirected, a reaches b over b->a and then c; d has no edge and is never numbered.
        visitor.setDirected(false);
        visitor.start(g, a);
        assertEquals("#0=0 #1=1 #2=2 ", order.toString());

        order.setLength(0);
        visitor.setDirected(true);
        // Directed, a has no outgoing edge; visiting all restarts at unreached nodes and the
        // numbers run on to 3.
        visitor.setVisitAll(true);
        visitor.start(g, a);
        assertEquals("#0=0 #1=1 #2=2 #3=3 ", order.toString());
    }

    @Test
    public void interruptedThreadStopsAtTheCheckpoint() {
        // Without a pending interrupt the call returns normally.
        ThreadUtils.checkInterrupt();
        Thread.currentThread().interrupt();
        try {
            ThreadUtils.checkInterrupt();
            fail();
        } catch (StopException expected) {
            // The flag is still set after the throw; Thread.interrupted clears it again for later
            // tests.
            assertTrue(Thread.interrupted());
        }
    }
}
