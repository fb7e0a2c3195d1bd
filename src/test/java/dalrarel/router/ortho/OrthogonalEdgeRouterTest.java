package dalrarel.router.ortho;

import static dalrarel.layout.LayoutCoreTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;

public class OrthogonalEdgeRouterTest {

  /**
   * True for points on the border and inside the box, with 1e-6 of slack for rounding.
   */
  static boolean onBox(NodeBox b, Corner c) {
    return c.x >= b.getX() - 1e-6 && c.x <= b.getX() + b.getWidth() + 1e-6
        && c.y >= b.getY() - 1e-6 && c.y <= b.getY() + b.getHeight() + 1e-6;
  }

  /**
   * Checks that the path of the edge is made of axis-parallel segments, starts and ends at the
   * boxes of its nodes and enters the inside of no other node box.
   */
  static void assertRouted(LayoutGraph g, Edge e) {
    Chain path = g.getPathList(e);
    assertTrue(onBox(g.getNodeLayout(e.source()), (Corner) path.first()));
    assertTrue(onBox(g.getNodeLayout(e.target()), (Corner) path.last()));
    Corner prev = null;
    for (Object o : path) {
      Corner c = (Corner) o;
      if (prev != null) {
        // Exact equality: a bend must repeat one coordinate of the previous point without any
        // rounding drift.
        assertTrue("not orthogonal: " + path, prev.x == c.x || prev.y == c.y);
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
          Node v = nc.node();
          NodeBox b = g.getNodeLayout(v);
          // Strict comparisons, so a segment along a border or ending on it does not enter; only
          // overlap with the open inside counts.
          boolean enters = Math.max(prev.x, c.x) > b.getX() && Math.min(prev.x, c.x) < b.getX() + b.getWidth()
              && Math.max(prev.y, c.y) > b.getY() && Math.min(prev.y, c.y) < b.getY() + b.getHeight();
          // The end nodes are exempt, since the path starts and ends on their boxes.
          assertTrue("crosses " + v + ": " + path, v == e.source() || v == e.target() || !enters);
        }
      }
      prev = c;
    }
  }

  /** Three boxes in a row, the middle one between the ends of an edge, and two more edges. */
  private static DefaultGraph threeInARow() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 40, 30);
    Node b = node(g, 100, 0, 40, 30);
    Node c = node(g, 200, 0, 40, 30);
    Node d = node(g, 100, 150, 40, 30);
    // The straight line from a to c passes through b; b also gets a self-loop.
    g.createEdge(a, c);
    g.createEdge(a, d);
    g.createEdge(d, c);
    g.createEdge(b, b);
    return g;
  }

  @Test
  public void routesEveryEdgeAroundTheNodes() {
    DefaultGraph g = threeInARow();
    new OrthogonalEdgeRouter().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertRouted(g, ec.edge());
    }
  }

  @Test
  public void onlyTheAffectedEdgesChange() {
    DefaultGraph g = threeInARow();
    Edge routed = g.getEdgeArray()[0];
    Edge kept = g.getEdgeArray()[1];
    // One bend makes the kept edge an L from the centre of a at (20, 15) to the centre of d at
    // (120, 165); it must come back unchanged.
    g.getEdgeLayout(kept).addPoint(20, 165);
    EdgeMap affected = g.createEdgeMap();
    affected.setBool(routed, true);
    g.setProvider(OrthogonalEdgeRouter.AFFECTED_EDGES_KEY, affected);
    new OrthogonalEdgeRouter().doLayout(g);
    assertRouted(g, routed);
    assertEquals("[(20.0, 15.0), (20.0, 165.0), (120.0, 165.0)]", g.getPathList(kept).toString());
  }

  /** Without an affected-edge map every edge is rerouted, so no old path is an obstacle. */
  @Test
  public void oldPathsOfRoutedEdgesAreNoObstacles() {
    DefaultGraph g = new DefaultGraph();
    Edge e = g.createEdge(node(g, 0, 0, 40, 30), node(g, 200, 0, 40, 30));
    Edge old = g.createEdge(node(g, 300, -100, 20, 10), node(g, 300, 100, 20, 10));
    // the old path crosses the straight line between the first two nodes at (100, 15)
    g.getEdgeLayout(old).addPoint(310, 5);
    g.getEdgeLayout(old).addPoint(100, 5);
    g.getEdgeLayout(old).addPoint(100, 25);
    g.getEdgeLayout(old).addPoint(310, 25);
    // With no map, old is rerouted as well, so e keeps its straight line from the right side of
    // the first box to the left side of the second.
    new OrthogonalEdgeRouter().doLayout(g);
    assertEquals("[(40.0, 15.0), (200.0, 15.0)]", g.getPathList(e).toString());
  }

  /**
   * Random boxes in the cells of a 6x6 grid, spaced wider than twice the margin, and twice as many
   * edges between distinct boxes: every path avoids the other boxes. The node-crossing penalty is
   * only charged if the binary searches over the sweep events find the right event.
   */
  @Test
  public void randomSpacedBoxesAreRoutedAround() {
    // A fixed seed makes every run repeatable.
    Random random = new Random(7);
    for (int run = 0; run < 20; run++) {
      DefaultGraph g = new DefaultGraph();
      List cells = new ArrayList();
      for (int i = 0; i < 36; i++) {
        cells.add(Integer.valueOf(i));
      }
      Collections.shuffle(cells, random);
      // 4 to 15 boxes, never more than the 36 cells.
      Node[] nodes = new Node[4 + random.nextInt(12)];
      for (int i = 0; i < nodes.length; i++) {
        int cell = ((Integer) cells.get(i)).intValue();
        // A box starts up to 19 into its 120 wide cell and is at most 59 by 39, so it ends by 78
        // in x and 58 in y, leaving gaps of at least 42 and 62 to the next cell.
        nodes[i] = node(g, cell % 6 * 120 + random.nextInt(20), cell / 6 * 120 + random.nextInt(20),
            30 + random.nextInt(30), 20 + random.nextInt(20));
      }
      for (int i = 0; i < 2 * nodes.length; i++) {
        int source = random.nextInt(nodes.length);
        // The offset runs from 1 to n - 1, so the target is never the source; with n = 4 and
        // source 3 it is 0, 1 or 2.
        g.createEdge(nodes[source], nodes[(source + 1 + random.nextInt(nodes.length - 1)) % nodes.length]);
      }
      new OrthogonalEdgeRouter().doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        assertRouted(g, ec.edge());
      }
    }
  }

  /** The wrappers switch the router to mode 2, which routes the edges of SELECTED_EDGES. */
  @Test
  public void modeTwoRoutesTheSelectedEdges() {
    DefaultGraph g = threeInARow();
    Edge selected = g.getEdgeArray()[2];
    EdgeMap map = g.createEdgeMap();
    map.setBool(selected, true);
    g.setProvider(EdgeLayouter.SELECTED_EDGES, map);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMode((byte) 2);
    router.doLayout(g);
    assertRouted(g, selected);
    // The unselected edge from a to c keeps its two points.
    assertEquals(2, g.getPathList(g.getEdgeArray()[0]).size());
  }

  /** A strong port constraint keeps the present end point, given relative to the node centre. */
  @Test
  public void strongConstraintStartsAtThePresentEndPoint() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 40, 30);
    Node b = node(g, 200, 100, 40, 30);
    Edge e = g.createEdge(a, b);
    // Relative to the centre (20, 15) of a this is (30, 30), the middle of its bottom side, which
    // the strong south constraint keeps.
    g.setSourcePoint(e, new Corner(10, 15));
    EdgeMap constraints = g.createEdgeMap();
    constraints.set(e, PortConstraint.of(PortConstraint.SOUTH, true));
    g.setProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS, constraints);
    new OrthogonalEdgeRouter().doLayout(g);
    assertEquals(new Corner(30, 30), g.getPathList(e).first());
    assertRouted(g, e);
  }

  /** With grid routing every segment lies on a grid line, also for a grid origin other than zero. */
  @Test
  public void gridRoutingUsesTheGridOrigin() {
    DefaultGraph g = new DefaultGraph();
    Edge e = g.createEdge(node(g, 0, 0, 40, 30), node(g, 200, 200, 40, 30));
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setGridRouting(true);
    router.setGridOrigin(new Corner(0, 4));
    router.doLayout(g);
    Corner prev = null;
    for (Object o : g.getPathList(e)) {
      Corner c = (Corner) o;
      if (prev != null) {
        // A vertical segment must lie on an x that is a multiple of 10, a horizontal one on a y
        // where y - 4 is a multiple of 10; IEEEremainder gives values around 0 of either sign.
        assertEquals(0, Math.IEEEremainder(prev.x == c.x ? c.x : c.y - 4, 10), 1e-9);
      }
      prev = c;
    }
  }
}
