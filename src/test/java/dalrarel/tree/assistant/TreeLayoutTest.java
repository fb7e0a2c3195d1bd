/*
 * Tests the tree layouters of this package on small trees built by tree(), where every node is 30
 * by 20 and centred at the origin. Because of that, every layout starts from fully overlapping
 * boxes. A test either runs a layouter directly or installs per-node LayoutStrategy objects
 * through strategy() for DelegatingTreeLayouter. It then checks the result with assertNoOverlap,
 * assertParentsAbove or assertOrthogonal. The fields g and n belong to the most recent tree()
 * call, so the helpers always read the graph built last, and calling sample() again starts over.
 */
package dalrarel.tree.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;

public class TreeLayoutTest {
  private DefaultGraph g;
  private Node[] n;

  /** Nodes of 30 x 20, all at the origin, and the edges given as {source, target} pairs. */
  private void tree(int count, int[][] edges) {
    // Replaces the previous graph, which also discards any strategy map registered on it.
    g = new DefaultGraph();
    n = new Node[count];
    for (int i = 0; i < count; i++) {
      n[i] = g.createNode();
      g.setSize(n[i], 30, 20);
      g.setCenter(n[i], 0, 0);
    }
    for (int i = 0; i < edges.length; i++) {
      g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
  }

  /** Root 0 with children 1, 2, 3; node 1 with children 4, 5; node 3 with child 6. */
  private void sample() {
    tree(7, new int[][] {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {3, 6}});
  }

  private void strategy(Node v, LayoutStrategy s) {
    // Reuses a strategy map already registered, so strategies set earlier in the same test are
    // kept.
    NodeMap map = (NodeMap) g.getDataMap(DelegatingTreeLayouter.STRATEGY_KEY);
    if (map == null) {
      map = g.createNodeMap();
      g.setProvider(DelegatingTreeLayouter.STRATEGY_KEY, map);
    }
    map.set(v, s);
  }

  private double top(int i) {
    return g.getNodeLayout(n[i]).getY();
  }

  private double bottom(int i) {
    return top(i) + g.getNodeLayout(n[i]).getHeight();
  }

  private void assertNoOverlap() {
    for (int i = 0; i < n.length; i++) {
      for (int j = i + 1; j < n.length; j++) {
        NodeBox a = g.getNodeLayout(n[i]);
        NodeBox b = g.getNodeLayout(n[j]);
        // Strict comparisons: boxes that only touch along an edge do not count as overlapping.
        boolean overlap = a.getX() < b.getX() + b.getWidth() && b.getX() < a.getX() + a.getWidth()
            && a.getY() < b.getY() + b.getHeight() && b.getY() < a.getY() + a.getHeight();
        assertFalse("nodes " + i + " and " + j + " overlap", overlap);
      }
    }
  }

  /** Every edge runs down from its parent to its child. */
  private void assertParentsAbove() {
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The child's top must lie strictly below the parent's bottom, so touching boxes fail.
      assertTrue(g.getNodeLayout(e.target()).getY() > g.getNodeLayout(e.source()).getY()
          + g.getNodeLayout(e.source()).getHeight());
    }
  }

  /** Every segment of the edge's path, from source point to target point, is axis-parallel. */
  private void assertOrthogonal(Edge e) {
    Corner p = g.getSourcePointAbs(e);
    EdgeLayout path = g.getEdgeLayout(e);
    // Runs pointCount + 1 times, and the last round takes the target point as q. So every segment
    // from source point through the bends to the target point is checked, and with no bends only
    // source to target is.
    for (int i = 0; i <= path.pointCount(); i++) {
      Corner q = i < path.pointCount() ? path.getPoint(i) : g.getTargetPointAbs(e);
      assertTrue("edge segment " + p + " " + q, Math.abs(p.x - q.x) < 1e-6 || Math.abs(p.y - q.y) < 1e-6);
      p = q;
    }
  }

  @Test
  public void treeLayouterPutsSubtreesBelowRightOfParent() {
    sample();
    new TreeLayouter().doLayout(g);
    assertParentsAbove();
    assertNoOverlap();
    assertTrue(g.getCenterX(n[1]) > g.getCenterX(n[0]));
  }

  @Test
  public void treeLayouterLaysOutUnmappedNodesHorizontally() {
    sample();
    NodeMap orientation = g.createNodeMap();
    // Only the root gets a value, so node 1, whose children 4 and 5 must share a top, has none.
    orientation.set(n[0], TreeLayouter.VERTICAL_SUBTREE_VALUE);
    g.setProvider(TreeLayouter.SUBTREE_ORIENTATION_KEY, orientation);
    new TreeLayouter().doLayout(g);
    assertNoOverlap();
    assertEquals(top(4), top(5), 1e-9);
  }

  @Test
  public void treeLayoutCorePacksSiblingsUnderCenteredParent() {
    sample();
    TreeLayoutCore core = new TreeLayoutCore();
    core.setSiblingDistance(10);
    core.doLayoutCore(g);
    assertParentsAbove();
    assertNoOverlap();
    assertEquals(top(1), top(3), 1e-9);
    // The centres of 1 and 2 must be at least one node width (30) plus the sibling distance (10)
    // apart, that is 40.
    assertTrue(g.getCenterX(n[2]) - g.getCenterX(n[1]) >= 30 + 10);
    // The root is centred between its first and last child: if they sit at x 0 and 80, it sits at
    // 40.
    assertEquals((g.getCenterX(n[1]) + g.getCenterX(n[3])) / 2, g.getCenterX(n[0]), 1e-9);
  }

  @Test
  public void treeLayoutCoreEndsEdgesAtChildTopsAndBendsUnderTheNodes() {
    tree(4, new int[][] {{0, 1}, {0, 2}, {0, 3}});
    // Node 1 is taller than its siblings, so the edge ends must follow each child's own top.
    g.setSize(n[1], 30, 40);
    TreeLayoutCore core = new TreeLayoutCore();
    core.setEdgeStyle(TreeLayoutCore.STYLE_TWO);
    core.setBendStyle(TreeLayoutCore.STYLE_ONE);
    core.doLayoutCore(g);
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      assertEquals(top(e.target().index()), g.getTargetPointAbs(e).y, 1e-9);
      EdgeLayout path = g.getEdgeLayout(e);
      // The first bend lies straight below the source point and the second above the child's
      // centre, which keeps both segments axis-parallel.
      assertEquals(g.getSourcePointAbs(e).x, path.getPoint(0).x, 1e-9);
      assertEquals(g.getCenterX(e.target()), path.getPoint(1).x, 1e-9);
    }
  }

  @Test
  public void configurableLayouterRoutesThroughStrategiesWhenCustomized() {
    sample();
    ConfigurableTreeLayouter layouter = new ConfigurableTreeLayouter();
    layouter.setBendStyle(ConfigurableTreeLayouter.BEND_ALTERNATE);
    layouter.setLabelRatio(0.25);
    layouter.doLayout(g);
    assertParentsAbove();
    assertNoOverlap();
    EdgeLayout path = g.getEdgeLayout(n[0].firstOutEdge());
    // Two bends are expected on the root's first out-edge.
    assertEquals(2, path.pointCount());
    // The bends lie a quarter of the level distance (40) below the parent.
    assertEquals(bottom(0) + 10, path.getPoint(0).y, 1e-9);
    assertOrthogonal(n[0].firstOutEdge());
  }

  @Test
  public void labelLayoutPutsChildrenInOneRowOrColumn() {
    sample();
    strategy(n[0], new LabelLayout());
    new DelegatingTreeLayouter().doLayout(g);
    assertNoOverlap();
    // The default LabelLayout puts children 1, 2 and 3 on one level.
    assertEquals(top(1), top(2), 1e-9);
    assertEquals(top(1), top(3), 1e-9);
    for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
      assertOrthogonal(ec.edge());
    }

    // A new sample() discards the first graph and its strategy map before the second variant.
    sample();
    strategy(n[0], new LabelLayout(LabelLayout.PLACE_ABOVE, 20, 20));
    new DelegatingTreeLayouter().doLayout(g);
    assertNoOverlap();
    // With PLACE_ABOVE and 20, 20, nodes 2 and 3 share a centre x and are stacked at least 20
    // apart, so the children form a column.
    assertEquals(g.getCenterX(n[2]), g.getCenterX(n[3]), 1e-9);
    assertTrue(top(3) >= bottom(2) + 20);
  }

  @Test
  public void twoSidedLayouterPutsChildrenOnBothSides() {
    tree(5, new int[][] {{0, 1}, {0, 2}, {0, 3}, {0, 4}});
    strategy(n[0], new TwoSidedLayouter(EdgeRouterBase.Kind.NONE,
        new DefaultTreeStrategy(EdgeRouterBase.Kind.NORTH, EdgeRouterBase.Kind.NORTH),
        new DefaultTreeStrategy(EdgeRouterBase.Kind.SOUTH, EdgeRouterBase.Kind.SOUTH)));
    new DelegatingTreeLayouter().doLayout(g);
    assertNoOverlap();
    // The first two children must end up above the root and the last two below it.
    assertTrue(bottom(1) < top(0) && bottom(2) < top(0));
    assertTrue(top(3) > bottom(0) && top(4) > bottom(0));
    assertEquals(5, g.nodeCount());
    assertEquals(4, n[0].outDegree());
  }

  @Test
  public void assistantPlacerPutsAssistantsBesideTheOthersBelow() {
    sample();
    strategy(n[0], new AssistantPlacer());
    NodeMap marks = g.createNodeMap();
    // Nodes 1 and 2 are assistants: they must sit on one level, one on each side of the root, with
    // the non-assistant child 3 below them.
    marks.setBool(n[1], true);
    marks.setBool(n[2], true);
    g.setProvider(AssistantPlacer.ASSISTANT_KEY, marks);
    new DelegatingTreeLayouter().doLayout(g);
    assertNoOverlap();
    assertEquals(7, g.nodeCount());
    assertEquals(top(1), top(2), 1e-9);
    assertTrue(g.getCenterX(n[1]) > g.getCenterX(n[0]) && g.getCenterX(n[2]) < g.getCenterX(n[0]));
    assertTrue(top(3) > bottom(1));
    assertTrue(top(3) > top(4));
  }

  @Test
  public void portOffsetPlacerTakesSidesFromConstraints() {
    tree(3, new int[][] {{0, 1}, {0, 2}});
    NodeMap placers = g.createNodeMap();
    placers.set(n[0], new PortOffsetPlacer(PortOffsetPlacer.MODE_OFFSET));
    g.setProvider(DelegatingTreeLayouter.PORT_PLACER_KEY, placers);
    EdgeMap constraints = g.createEdgeMap();
    // Only the first out-edge is constrained to the east side. Its source point ends at x 15, half
    // the width of 30, while the unconstrained edge stays at 0.
    constraints.set(n[0].firstOutEdge(), PortConstraint.of(PortConstraint.EAST));
    g.setProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS, constraints);
    new DelegatingTreeLayouter().doLayout(g);
    assertEquals(15, g.getSourcePoint(n[0].firstOutEdge()).x, 1e-9);
    assertEquals(0, g.getSourcePoint(n[0].lastOutEdge()).x, 1e-9);
  }

  @Test
  public void routersPlaceChildrenApartAndRouteOrthogonally() {
    // Both routers go through the same checks, and each round rebuilds the tree first.
    LayoutStrategy[] routers = {new CompactTreeRouter(), new TreeEdgeRouter()};
    for (int r = 0; r < routers.length; r++) {
      sample();
      strategy(n[0], routers[r]);
      new DelegatingTreeLayouter().doLayout(g);
      assertNoOverlap();
      for (EdgeCursor ec = n[0].outEdges(); ec.ok(); ec.next()) {
        assertOrthogonal(ec.edge());
        assertTrue(g.getNodeLayout(ec.edge().target()).getY() > bottom(0));
      }
    }
  }

  @Test
  public void routersOnEveryNodeTakeLeavesWithParentForLeaves() {
    LayoutStrategy[] routers = {new CompactTreeRouter(), new TreeEdgeRouter()};
    for (int r = 0; r < routers.length; r++) {
      sample();
      for (int i = 0; i < n.length; i++) {
        // Every node gets the router, leaves included.
        strategy(n[i], routers[r]);
      }
      new DelegatingTreeLayouter().doLayout(g);
      assertNoOverlap();
      assertParentsAbove();
    }
  }

  @Test
  public void graphWithCycleIsRejected() {
    // The edges 0→1→2→0 form a cycle, and the layouter must reject it with this exact message.
    tree(3, new int[][] {{0, 1}, {1, 2}, {2, 0}});
    try {
      new DelegatingTreeLayouter().doLayout(g);
      fail();
    } catch (GraphStructureException e) {
      assertEquals("Graph is not a tree", e.getMessage());
    }
  }

  @Test
  public void radialBaseSurroundsRootWithChildren() {
    sample();
    new RadialBase().doLayout(g);
    assertNoOverlap();
    // The root stays at x 0, with child 1 to its left and child 2 to its right.
    assertEquals(0, g.getCenterX(n[0]), 1e-9);
    assertTrue(g.getCenterX(n[1]) < 0 && g.getCenterX(n[2]) > 0);
  }
}
