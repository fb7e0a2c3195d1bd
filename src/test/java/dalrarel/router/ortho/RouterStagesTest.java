/*
 * Checks the stages built around the orthogonal edge router: the tiled layouter, the
 * obstacle-avoiding stage for selected edges, the group node router, the bend clamp, the segment
 * distributor and the selection state. Graphs come from node(g, x, y, w, h), where x and y give
 * the box's top-left corner, as the clamp test's numbers confirm. Most tests end with assertRouted
 * on every edge; others compare exact points, counts or map identity.
 */
package dalrarel.router.ortho;

import static dalrarel.router.ortho.OrthogonalEdgeRouterTest.assertRouted;
import static dalrarel.layout.LayoutCoreTest.node;
import static dalrarel.layout.grouping.GroupingTest.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayouter;

public class RouterStagesTest {

  /** A grid of n by n boxes, each linked to its right and lower neighbour. */
  private static DefaultGraph grid(int n) {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[n * n];
    for (int i = 0; i < v.length; i++) {
      v[i] = node(g, (i % n) * 80, (i / n) * 70, 30, 20);
      // Skips the first column, so no edge wraps from one row's end to the next row's start.
      if (i % n > 0) {
        g.createEdge(v[i - 1], v[i]);
      }
      // Links each node to the one directly above it.
      if (i >= n) {
        g.createEdge(v[i - n], v[i]);
      }
    }
    return g;
  }

  @Test
  public void tiledRoutingRoutesEveryEdge() {
    DefaultGraph g = grid(12);
    TiledOrthogonalLayouter tiled = new TiledOrthogonalLayouter(new OrthogonalEdgeRouter());
    // The limit is far below this grid's size of 144 nodes and 264 edges.
    tiled.setProblemSizeLimit(100);
    tiled.doLayout(g);
    assertEquals(144, g.nodeCount());
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertRouted(g, ec.edge());
    }
  }

  /**
   * A 5x5 grid with a diagonal in each cell: at every limit the edges inside the tiles are routed
   * around the nodes of the other tiles, also when no tile holds an interior node.
   */
  @Test
  public void tiledRoutingAvoidsTheNodesOfOtherTilesAtEveryLimit() {
    // Eleven limits, 8 to 48 in steps of 4, each on a fresh grid.
    for (int limit = 8; limit <= 48; limit += 4) {
      DefaultGraph g = grid(5);
      Node[] v = g.getNodeArray();
      for (int i = 5; i < 25; i++) {
        // v[i - 4] is one row up and one column right, for example v[5] to v[1], so each of the 16
        // cells gets a rising diagonal; the last column is skipped.
        if (i % 5 < 4) {
          g.createEdge(v[i - 4], v[i]);
        }
      }
      TiledOrthogonalLayouter tiled = new TiledOrthogonalLayouter(new OrthogonalEdgeRouter());
      tiled.setProblemSizeLimit(limit);
      tiled.doLayout(g);
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        assertRouted(g, ec.edge());
      }
    }
  }

  @Test
  public void obstacleAvoidingRoutesTheSelectionOnly() {
    DefaultGraph g = grid(6);
    // Only edge 3 is marked in the selection map; edge 20 serves as the unselected witness.
    Edge selected = g.getEdgeArray()[3];
    Edge other = g.getEdgeArray()[20];
    EdgeMap map = g.createEdgeMap();
    map.setBool(selected, true);
    g.setProvider(EdgeLayouter.SELECTED_EDGES, map);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMode((byte) 2);
    ObstacleAvoidingRouter stage = new ObstacleAvoidingRouter(router);
    stage.setMinSize(10);
    stage.doLayout(g);
    assertEquals(36, g.nodeCount());
    assertEquals(60, g.edgeCount());
    assertRouted(g, selected);
    // A path list of two points means the unselected edge got no bends.
    assertEquals(2, g.getPathList(other).size());
  }

  @Test
  public void groupEdgesEndAtTheGroupBorder() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 200, 200);
    Node inner = node(g, 50, 50, 30, 30);
    Node outer = node(g, 400, 60, 30, 30);
    Edge toGroup = g.createEdge(outer, group);
    Edge fromInner = g.createEdge(inner, outer);
    group(g, group, new Node[] {inner});
    new GroupNodeRouter(new OrthogonalEdgeRouter()).doLayout(g);
    assertEquals(3, g.nodeCount());
    // Routing must leave the edge attached to the group node itself, not moved to a child.
    assertEquals(group, toGroup.target());
    assertRouted(g, toGroup);
    // The inner-to-outer edge must start on the inner box and end on the outer one.
    assertTrue(OrthogonalEdgeRouterTest.onBox(g.getNodeLayout(inner), (Corner) g.getPathList(fromInner).first()));
    assertTrue(OrthogonalEdgeRouterTest.onBox(g.getNodeLayout(outer), (Corner) g.getPathList(fromInner).last()));
  }

  @Test
  public void anEdgeBetweenTwoGroupsKeepsBothGroups() {
    DefaultGraph g = new DefaultGraph();
    Node left = node(g, 0, 0, 200, 200);
    Node right = node(g, 400, 0, 200, 200);
    Node inner = node(g, 50, 50, 30, 30);
    Edge e = g.createEdge(left, right);
    group(g, left, new Node[] {inner});
    ((NodeMap) g.getDataMap(GroupingKeys.GROUP_FLAG_KEY)).setBool(right, true);
    new GroupNodeRouter(new OrthogonalEdgeRouter()).doLayout(g);
    assertEquals(3, g.nodeCount());
    assertEquals(left, e.source());
    assertEquals(right, e.target());
  }

  @Test
  public void groupRouterCanLayoutWithANextLayouter() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 200, 200);
    Node inner = node(g, 50, 50, 30, 30);
    g.createEdge(node(g, 400, 60, 30, 30), group);
    group(g, group, new Node[] {inner});
    assertTrue(new GroupNodeRouter(new OrthogonalEdgeRouter()).canLayout(g));
    // canLayout must not leave helper nodes behind.
    assertEquals(3, g.nodeCount());
  }

  @Test
  public void bendClampMovesTheEndsIntoTheNodes() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 100, 100, 20, 20);
    Edge e = g.createEdge(a, b);
    // The source point (-30, 0) from a's center (10, 10) gives (-20, 10), clamped to a's left side
    // at (0, 10). The target point (0, 40) from b's center (110, 110) gives (110, 150), clamped to
    // b's bottom at (110, 120). The bend stays.
    g.setSourcePoint(e, new Corner(-30, 0));
    g.setTargetPoint(e, new Corner(0, 40));
    g.getEdgeLayout(e).addPoint(50, 0);
    new BendClampLayouter().doLayout(g);
    assertEquals("[(0.0, 10.0), (50.0, 0.0), (110.0, 120.0)]", g.getPathList(e).toString());
  }

  @Test
  public void closeParallelSegmentsEndASpacingApart() {
    DefaultGraph g = new DefaultGraph();
    Edge e1 = g.createEdge(node(g, 0, 0, 30, 30), node(g, 200, 200, 30, 30));
    Edge e2 = g.createEdge(node(g, 0, 60, 30, 30), node(g, 200, 260, 30, 30));
    Edge[] edges = {e1, e2};
    // Two vertical segments only 2 apart, below the spacing of 10; each edge leaves its source's
    // right side and runs down at x[i] to the target's row.
    double[] x = {100, 102};
    for (int i = 0; i < 2; i++) {
      g.setSourcePoint(edges[i], new Corner(15, 0));
      g.setTargetPoint(edges[i], new Corner(-15, 0));
      double y1 = g.getCenterY(edges[i].source());
      double y2 = g.getCenterY(edges[i].target());
      g.getEdgeLayout(edges[i]).addPoint(x[i], y1);
      g.getEdgeLayout(edges[i]).addPoint(x[i], y2);
    }
    SegmentDistributor distributor = new SegmentDistributor();
    distributor.setSpacing(10);
    distributor.doLayout(g);
    double x1 = g.getEdgeLayout(e1).getPoint(0).x;
    double x2 = g.getEdgeLayout(e2).getPoint(0).x;
    assertTrue(Math.abs(x1 - x2) >= 10 - 1e-6);
    // Both bends of an edge must keep one x, so the moved segment stays vertical.
    assertEquals(x1, g.getEdgeLayout(e1).getPoint(1).x, 0);
    assertEquals(x2, g.getEdgeLayout(e2).getPoint(1).x, 0);
  }

  /** Two columns of seven boxes, each box on the left linked to every box on the right. */
  @Test
  public void distributorRanksEveryEdgeOfABipartiteGraph() {
    DefaultGraph g = new DefaultGraph();
    Node[] v = new Node[14];
    for (int i = 0; i < v.length; i++) {
      // Even indices form the left column at x 0 and odd ones the right at x 200, giving 7 times 7
      // = 49 crossing edges.
      v[i] = node(g, (i % 2) * 200, (i / 2) * 60, 30, 20);
    }
    for (int i = 0; i < v.length; i += 2) {
      for (int j = 1; j < v.length; j += 2) {
        g.createEdge(v[i], v[j]);
      }
    }
    new OrthogonalEdgeRouter().doLayout(g);
    new SegmentDistributor().doLayout(g);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      assertRouted(g, ec.edge());
    }
  }

  /** In mode 2 the snapshot of the selection is taken down again and the user's map put back. */
  @Test
  public void selectionStateRestoresTheUsersSelectionInModeTwo() {
    DefaultGraph g = grid(2);
    EdgeMap map = g.createEdgeMap();
    g.setProvider(EdgeLayouter.SELECTED_EDGES, map);
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setMode((byte) 2);
    SelectionState state = new SelectionState(g, router);
    state.copySelectedEdges();
    // assertSame checks that the user's own map object is registered again, not a copy.
    state.restore();
    assertSame(map, g.getDataMap(EdgeLayouter.SELECTED_EDGES));
  }
}
