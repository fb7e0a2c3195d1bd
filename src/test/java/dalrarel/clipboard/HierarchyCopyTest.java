/*
 * Moves a node into a folder's inner graph and back, and checks how its edge is redirected through
 * the folder and then restored.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import graph.animation.EdgeRealizer;
import graph.animation.RealizedGraph;

public class HierarchyCopyTest {

  @Test
  public void nodesMovedIntoAFolderKeepTheirEdgesAsInterEdges() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    h.addEdgeListener(new EdgeLabelUpdater());
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    Edge e = g.createEdge(a, b);
    EdgeRealizer er = g.edgeRealizerOf(e);
    er.appendBend(50, 50);
    er.setSourcePoint(new Corner(5, 5));
    Node folder = g.createNodeAt(0, 100);
    Graph inner = h.getHierarchyGraphFactory().createGraph(g);
    h.convertToFolderNode(folder, inner);

    // After the move, the edge in g starts at the folder and is marked as an inter-edge whose real
    // source is a. Its source point is reset to Corner.ZERO, while the bend stays.
    h.moveToGraph(inner, new NodeQueue(a));
    assertSame(inner, a.getGraph());
    assertSame(folder, h.getParentNode(a));
    assertSame(folder, e.source());
    assertTrue(h.isInterEdge(e));
    assertSame(a, h.getRealSource(e));
    assertEquals(Corner.ZERO.getX(), er.getSourcePoint().getX(), 0);
    assertEquals(1, er.bendCount());
    assertSame(g, h.getCommonAncestor(inner, g));
    // The graph path of inner has 2 entries, and g is the common ancestor of inner and g.
    assertEquals(2, h.getGraphPath(inner).length);

    // Moving a back with the folder as anchor reconnects the edge to a, ends its inter-edge status
    // and leaves it with no bends.
    h.moveToAnchor(new NodeQueue(a), folder);
    assertSame(a, e.source());
    assertFalse(h.isInterEdge(e));
    assertEquals(0, er.bendCount());
  }
}
