/*
 * Tests OrthogonalEdgeRouter2 on small hand-built graphs whose edges start with preset bend paths.
 * Each test builds a DefaultGraph, runs a router configured by router() and checks the resulting
 * paths. sharedChannel gives three edges whose first segments lie on one vertical line, so the
 * router has to pull them apart. startX reads the first path point back, and assertRouted from
 * OrthogonalEdgeRouterTest checks that a path is orthogonal and avoids other boxes.
 */
package dalrarel.router.ortho;

import static dalrarel.router.ortho.OrthogonalEdgeRouterTest.assertRouted;
import static dalrarel.layout.LayoutCoreTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;

public class OrthogonalEdgeRouter2Test {

  /**
   * Reads xy as consecutive (x, y) pairs, so an odd-length array makes xy[i + 1] run past the end
   * and throw.
   */
  private static Edge edge(DefaultGraph g, Node s, Node t, double... xy) {
    Edge e = g.createEdge(s, t);
    Chain path = new Chain();
    for (int i = 0; i < xy.length; i += 2) {
      path.add(new Corner(xy[i], xy[i + 1]));
    }
    // The list holds every point of the path, end points included, because startX and the
    // last-point assertions read the first and last entries back.
    g.setBendsFromList(e, path);
    return e;
  }

  private static OrthogonalEdgeRouter2 router() {
    OrthogonalEdgeRouter2 router = new OrthogonalEdgeRouter2();
    // The threshold of 10 in spreadsSegmentsThatShareALine is twice this spacing of 5.
    router.spacing = 5;
    router.setProperty("addS", Boolean.TRUE);
    return router;
  }

  /**
   * Box a on top, three edges leave its bottom side on the same vertical line x = 30: one turns
   * left to b, one runs straight down to d, one turns right to c.
   */
  private static Edge[] sharedChannel(DefaultGraph g) {
    Node a = node(g, 0, 0, 60, 30);
    Node b = node(g, -100, 100, 40, 30);
    Node c = node(g, 120, 100, 40, 30);
    Node d = node(g, 0, 200, 60, 30);
    return new Edge[] {
        edge(g, a, b, 30, 30, 30, 60, -80, 60, -80, 100),
        edge(g, a, d, 30, 30, 30, 200),
        edge(g, a, c, 30, 30, 30, 70, 140, 70, 140, 100)};
  }

  private static double startX(DefaultGraph g, Edge e) {
    // The first entry of the path list is the start point on the source box, so this is where the
    // edge leaves a.
    return ((Corner) g.getPathList(e).first()).x;
  }

  @Test
  public void spreadsSegmentsThatShareALine() {
    DefaultGraph g = new DefaultGraph();
    Edge[] e = sharedChannel(g);
    router().doLayout(g);
    for (int i = 0; i < e.length; i++) {
      assertRouted(g, e[i]);
    }
    // left turn, straight, right turn: left to right, at least twice the spacing apart
    assertTrue(startX(g, e[1]) - startX(g, e[0]) >= 10);
    assertTrue(startX(g, e[2]) - startX(g, e[1]) >= 10);
    // the far ends stay where they were
    assertEquals(new Corner(-80, 100), g.getPathList(e[0]).last());
    assertEquals(new Corner(140, 100), g.getPathList(e[2]).last());
  }

  @Test
  public void nodeModeLeavesUnselectedNodesAlone() {
    DefaultGraph g = new DefaultGraph();
    Edge[] e = sharedChannel(g);
    // Only b, the target of the left-turning edge, is selected, and a, where all three edges
    // start, is not. So every start point must still be at x = 30.
    NodeMap selected = g.createNodeMap();
    selected.setBool(e[0].target(), true);
    g.setProvider(EdgeLayouter.SELECTED_NODES, selected);
    OrthogonalEdgeRouter2 router = router();
    router.setMode(OrthogonalEdgeRouter2.MODE_NODES);
    router.doLayout(g);
    for (int i = 0; i < e.length; i++) {
      assertEquals(30.0, startX(g, e[i]), 0);
    }
  }

  @Test
  public void longSelfLoopIsJoinedAgain() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 60, 30);
    // Five coordinate pairs give five corners: the loop leaves a's right side at (60, 10), runs
    // above the box and comes back down to (30, 0) on its top side.
    Edge loop = edge(g, a, a, 60, 10, 80, 10, 80, -20, 30, -20, 30, 0);
    router().doLayout(g);
    // After the run the graph must still have exactly its one node and one edge, and the loop must
    // still have five points.
    assertEquals(1, g.nodeCount());
    assertEquals(1, g.edgeCount());
    assertEquals(5, g.getPathList(loop).size());
    assertRouted(g, loop);
  }
}
