/*
 * Checks the core layout stages on small DefaultGraphs: separating components, running a layouter
 * in place, through StageRunner or as a LayoutDataProvider copied back, LayoutGraphMapper
 * write-back, orientation, parallel edges, self-loops, dropping bends, clipping edge ends, moving
 * labels, the EdgeLayoutUtils helpers and port constraints from a sketch. Several tests put a
 * stage in front of TOP_TO_BOTTOM or another fixed core through setNext, so the stage's result can
 * be worked out by hand.
 */
package dalrarel.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.graph.util.DataProvider;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

public class LayoutCoreTest {

  /**
   * (x, y) is the upper left corner: in pathHelpers, node c placed at (300, 300) with size 20 has
   * its center at (310, 310).
   */
  public static Node node(LayoutGraph g, double x, double y, double w, double h) {
    Node v = g.createNode();
    g.setSize(v, w, h);
    g.setLocation(v, x, y);
    return v;
  }

  /** Two components a-b and c-d, all nodes on top of each other. */
  private static DefaultGraph twoComponents() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 30, 20);
    Node b = node(g, 10, 10, 30, 20);
    Node c = node(g, 0, 0, 30, 20);
    Node d = node(g, 10, 10, 30, 20);
    g.createEdge(a, b);
    g.createEdge(c, d);
    return g;
  }

  /**
   * Returns the union of the boxes of nodes first to last in array order, or null if the range is
   * empty.
   */
  private static Rectangle2D bounds(LayoutGraph g, int first, int last) {
    Node[] nodes = g.getNodeArray();
    Rectangle2D r = null;
    for (int i = first; i <= last; i++) {
      NodeBox b = g.getNodeLayout(nodes[i]);
      Rectangle2D.Double box = new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      if (r == null) {
        r = box;
      } else {
        r.add(box);
      }
    }
    return r;
  }

  @Test
  public void componentsEndUpSideBySide() {
    DefaultGraph g = twoComponents();
    new ComponentLayouter().doLayout(g);
    // Both components start on top of each other, so their bounds become disjoint only if the
    // layouter moved one away.
    assertFalse(bounds(g, 0, 1).intersects(bounds(g, 2, 3)));
    // each component keeps its own shape
    assertEquals(10, g.getX(g.getNodeArray()[1]) - g.getX(g.getNodeArray()[0]), 1e-9);
  }

  @Test
  public void layoutRunsInPlaceBufferedAndAsResult() {
    DefaultGraph inPlace = twoComponents();
    new ComponentLayouter().doLayout(inPlace);

    DefaultGraph buffered = twoComponents();
    // StageRunner.doLayout writes into the graph just as the in-place run does, while calcLayout
    // below leaves the graph as it was and hands back the results.
    new StageRunner(new ComponentLayouter()).doLayout(buffered);

    DefaultGraph result = twoComponents();
    LayoutDataProvider provider = new StageRunner(new ComponentLayouter()).calcLayout(result);
    Node c = result.getNodeArray()[2];
    // Node c was created at (0, 0) and is still there, so calcLayout only filled the provider;
    // copyLayoutFrom then applies it.
    assertEquals(0, result.getX(c), 0);
    assertEquals(inPlace.getX(inPlace.getNodeArray()[2]), provider.getNodeLayoutOf(c).getX(), 1e-9);
    EdgeLayoutUtils.copyLayoutFrom(result, provider);

    for (int i = 0; i < 4; i++) {
      Node v = inPlace.getNodeArray()[i];
      assertEquals(inPlace.getCenter(v), buffered.getCenter(buffered.getNodeArray()[i]));
      assertEquals(inPlace.getCenter(v), result.getCenter(result.getNodeArray()[i]));
    }
  }

  @Test
  public void mapperKeepsIdsOfTheSourceGraph() {
    DefaultGraph g = twoComponents();
    LayoutGraphMapper mapper = new LayoutGraphMapper(g);
    Node copy = mapper.getNodeArray()[3];
    // The mapper's NODE_ID_DPKEY map leads from a node of the copy back to the matching node of g.
    assertEquals(g.getNodeArray()[3], mapper.getDataMap(EdgeLayouter.NODE_ID_DPKEY).get(copy));
    mapper.setLocation(copy, 500, 0);
    // Moving the copy leaves g unchanged until writeBack, after which the original node sits at
    // 500.
    assertEquals(10, g.getX(g.getNodeArray()[3]), 0);
    mapper.writeBack();
    assertEquals(500, g.getX(g.getNodeArray()[3]), 0);
  }

  /** Puts each node 60 below the previous one, as a layouter from top to bottom would. */
  private static final EdgeLayouter TOP_TO_BOTTOM = new EdgeLayouter() {
    public void doLayout(LayoutGraph graph) {
      int i = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Centers go to (0, 0), (0, 60), (0, 120) and so on, in node order.
        graph.setCenter(nc.node(), 0, 60 * i++);
      }
    }

    public boolean canLayout(LayoutGraph graph) {
      return true;
    }
  };

  @Test
  public void leftToRightTurnsAChainToTheXAxis() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 40, 20);
    Node b = node(g, 0, 0, 40, 20);
    g.createEdge(a, b);
    LayoutStageGroup orientation = new LayoutStageGroup(LayoutStageGroup.LEFT_TO_RIGHT);
    orientation.setNext(TOP_TO_BOTTOM);
    // The core puts b 60 below a; LEFT_TO_RIGHT turns that into 60 to the right at equal y, and
    // the node keeps its width of 40 rather than taking its height of 20.
    orientation.doLayout(g);
    assertEquals(60, g.getCenterX(b) - g.getCenterX(a), 1e-9);
    assertEquals(g.getCenterY(a), g.getCenterY(b), 1e-9);
    assertEquals(40, g.getWidth2(a), 0);

    // The same stage runs again after a new orientation is set, and BOTTOM_TO_TOP puts b 60 above
    // a.
    orientation.setOrientation(LayoutStageGroup.BOTTOM_TO_TOP);
    orientation.doLayout(g);
    assertEquals(-60, g.getCenterY(b) - g.getCenterY(a), 1e-9);
  }

  @Test
  public void parallelEdgeIsRoutedBesideItsTwin() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 30, 30);
    Node b = node(g, 200, 0, 30, 30);
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(a, b);
    EdgeBundlingLayouter bundler = new EdgeBundlingLayouter();
    bundler.setBundleSpacing(10);
    // Both nodes span y 0 to 30, so the center line is y 15, and a spacing of 10 puts the two
    // edges at y 10 and 20.
    bundler.doLayout(g);
    assertEquals(2, g.edgeCount());
    // both run straight, 10 apart, on either side of the center line
    assertEquals(10, g.getSourcePointAbs(e2).y - g.getSourcePointAbs(e1).y, 1e-9);
    assertEquals(g.getSourcePointAbs(e2).y, g.getTargetPointAbs(e2).y, 1e-9);
    assertEquals(15, (g.getTargetPointAbs(e1).y + g.getTargetPointAbs(e2).y) / 2, 1e-9);
  }

  @Test
  public void parallelEdgeKeepsTheBendOfItsTwin() {
    DefaultGraph g = new DefaultGraph();
    Node d = node(g, 0, 0, 30, 30);
    Node e = node(g, 40, 40, 30, 30);
    Edge e1 = g.createEdge(d, e);
    Edge e2 = g.createEdge(d, e);
    // The old route goes from d's center (15, 15) through (55, 15) to e's center (55, 55);
    // shifting it 5 to each side gives e2 the points (15, 20), (50, 20), (50, 55) and gives e1 the
    // bend (60, 10).
    g.getEdgeLayout(e1).addPoint(55, 15);
    EdgeBundlingLayouter bundler = new EdgeBundlingLayouter();
    bundler.setBundleSpacing(10);
    bundler.doLayout(g);
    // the twin and the master run 5 to either side of the old route, from d to e, one bend each
    assertEquals(new Corner(15, 20), g.getSourcePointAbs(e2));
    assertEquals(new Corner(50, 20), g.getEdgeLayout(e2).getPoint(0));
    assertEquals(new Corner(50, 55), g.getTargetPointAbs(e2));
    assertEquals(1, g.getEdgeLayout(e1).pointCount());
    assertEquals(new Corner(60, 10), g.getEdgeLayout(e1).getPoint(0));
  }

  @Test
  public void selfLoopGoesAroundTheUpperLeftCorner() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 100, 100, 40, 40);
    Node b = node(g, 300, 100, 40, 40);
    g.createEdge(a, b);
    Edge loop = g.createEdge(a, a);
    SelfLoopLayouter stage = new SelfLoopLayouter();
    stage.setNext(TOP_TO_BOTTOM);
    // TOP_TO_BOTTOM sets a's center to (0, 0), so with its size of 40 its upper left corner is
    // (-20, -20).
    stage.doLayout(g);
    // the next layouter moved a to (0, 0), center (-20, -20)
    assertEquals(new Corner(-10, -10), g.getSourcePointAbs(loop));
    // The loop starts and ends at the same point, (-10, -10), halfway between a's center and that
    // corner.
    assertEquals(g.getSourcePointAbs(loop), g.getTargetPointAbs(loop));
    assertEquals(3, g.getEdgeLayout(loop).pointCount());
    // Of its three points, the middle one, (-40, -40), lies 20 beyond a's upper left corner in
    // both directions.
    assertEquals(new Corner(-40, -40), g.getEdgeLayout(loop).getPoint(1));
  }

  @Test
  public void collinearBendsAreDropped() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 100, 0, 20, 20);
    Edge e = g.createEdge(a, b);
    EdgeLayout path = g.getEdgeLayout(e);
    path.addPoint(40, 10.001);
    path.addPoint(70, 10);
    path.addPoint(90, 50);
    // The route goes from a's center (10, 10) to (70, 10), so (40, 10.001) adds no turn, while the
    // turn to (90, 50) keeps (70, 10).
    new BendSimplifier().doLayout(g);
    // (40, 10.001) lies on the line from the center of a to (70, 10) after rounding
    assertEquals(2, path.pointCount());
    assertEquals(new Corner(70, 10), path.getPoint(0));
    assertEquals(new Corner(90, 50), path.getPoint(1));
  }

  @Test
  public void edgeEndsAreClippedAtTheNodeBorders() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 100, 40, 20, 20);
    Edge e = g.createEdge(a, b);
    g.getEdgeLayout(e).addPoint(60, 10);
    g.getEdgeLayout(e).addPoint(60, 50);
    final IntersectionCalculator box = new IntersectionCalculator() {
      // The answer depends only on direction: the left side at y1 when the line runs leftward (x2
      // < x1), otherwise the right side.
      public Corner intersect(NodeBox n, double x1, double y1, double x2, double y2) {
        // lines in this test are horizontal
        return new Corner(x2 < x1 ? n.getX() : n.getX() + n.getWidth(), y1);
      }
    };
    // Every edge gets the same calculator, registered under both the SOURCE and TARGET keys.
    DataMap calculators = new DataProvider() {
      public Object get(Object edge) {
        return box;
      }
    };
    g.setProvider(IntersectionCalculator.SOURCE, calculators);
    g.setProvider(IntersectionCalculator.TARGET, calculators);
    new PortIntersectionEdgeRouter().doLayout(g);
    // From a's center (10, 10) toward the bend (60, 10), the line runs rightward, so the source is
    // clipped to a's right side at x 20; the target is clipped to b's left side at x 100 and y 50.
    assertEquals(new Corner(20, 10), g.getSourcePointAbs(e));
    assertEquals(new Corner(100, 50), g.getTargetPointAbs(e));
    // Only the end points move, so both bends stay.
    assertEquals(2, g.getEdgeLayout(e).pointCount());
  }

  /** A node label model whose parameter is the place of the label's upper left corner. */
  private static final EdgeRouter FREE_MODEL = new EdgeRouter() {
    // No candidates are offered; the tests use this model only to turn a parameter into a box and
    // back.
    public dalrarel.core.base.Chain computePath(NodeLabelLayout label, NodeBox box) {
      return new dalrarel.core.base.Chain();
    }

    // The parameter is the label's upper left corner itself, and computeState below gives that
    // corner back, so a parameter and a box map onto each other one to one.
    public Corner computeEndpoint(Dimension2 size, NodeBox box, Object param) {
      return (Corner) param;
    }

    public Object getDefaultState() {
      return Corner.ZERO;
    }

    public Object computeState(EdgeInfo bounds, NodeBox box) {
      return bounds.topLeft();
    }
  };

  @Test
  public void labelsMoveWithTheirNodes() {
    final DefaultGraph g = new DefaultGraph();
    final Node a = node(g, 0, 0, 20, 20);
    // The label's parameter and box both start at (30, 5), and the box is 10 by 4.
    final NodeLabelLayout label = new EdgeContext(FREE_MODEL, new Corner(30, 5), new EdgeInfo(30, 5, 10, 4), a);
    LayoutDataProvider withLabel = new LayoutDataProvider() {
      public NodeBox getNodeLayoutOf(Object v) {
        return g.getNodeLayout((Node) v);
      }

      public EdgeLayout getEdgeLayoutOf(Object e) {
        return g.getEdgeLayout((Edge) e);
      }

      public NodeLabelLayout[] getNodeLabelsOf(Object v) {
        return new NodeLabelLayout[] {label};
      }

      public EdgeLabelLayout[] getEdgeLabelsOf(Object e) {
        return new EdgeLabelLayout[0];
      }

      public java.awt.Rectangle getBoundingBox() {
        return g.getBoundingBox();
      }
    };
    // The mapper takes its label lists from withLabel, which gives node a its one label and no
    // edges any labels.
    LayoutGraphMapper graph = new LayoutGraphMapper(g, withLabel);
    BendLayouter keeper = new BendLayouter();
    keeper.setComputeNodeLabels(true);
    keeper.setApplyPortBends(true);
    // The next stage only moves the first node by (100, 50).
    keeper.setNext(new EdgeLayouter() {
      public void doLayout(LayoutGraph lg) {
        lg.moveNode(lg.firstNode(), 100, 50);
      }

      public boolean canLayout(LayoutGraph lg) {
        return true;
      }
    });
    keeper.doLayout(graph);
    // The label's parameter moved by the same (100, 50), from (30, 5) to (130, 55).
    assertEquals(new Corner(130, 55), label.getParameter());
    // getLabelOwner returns the mapper's node, and NODE_ID_DPKEY maps it back to a in g.
    assertEquals(a, graph.getDataMap(EdgeLayouter.NODE_ID_DPKEY).get(graph.getLabelOwner(label)));
  }

  @Test
  public void pathHelpers() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 100, 0, 20, 20);
    Node c = node(g, 300, 300, 20, 20);
    Edge e = g.createEdge(a, b);
    g.createEdge(b, c);
    g.getEdgeLayout(e).addPoint(10, 60);
    g.getEdgeLayout(e).addPoint(110, 60);
    // The path runs from a's center (10, 10) down 50 to (10, 60), across 100 to (110, 60) and up
    // 50 to b's center (110, 10), 200 in all.
    assertEquals(200, EdgeLayoutUtils.pathLength(g, e), 1e-9);

    // Nodes a and b move by (5, 7), and so do the bends of e, which runs between them; node c is
    // not in the list and stays at center (310, 310).
    EdgeLayoutUtils.moveNodesAndInternalEdges(g, new dalrarel.core.base.NodeQueue(new Node[] {a, b}).nodes(), 5, 7);
    assertEquals(new Corner(15, 67), g.getEdgeLayout(e).getPoint(0));
    assertEquals(new Corner(310, 310), g.getCenter(c));
    Rectangle2D r = EdgeLayoutUtils.boundsOfNodesAndEdges(g, g.nodes(), new dalrarel.core.base.EdgeList(e).edges());
    // The union runs from a's corner (5, 7) to c's far corner (320, 320), giving 315 by 313; the
    // bends at y 67 lie inside it.
    assertEquals(new Rectangle2D.Double(5, 7, 315, 313), r);

    Edge straight = g.createEdge(a, b);
    EdgeLayoutUtils.trimEdgeBends(g, straight);
    // After the move a spans x 5 to 25 and b spans x 105 to 125, both with center y 17, so the
    // straight edge is cut back to a's right side and b's left side.
    assertEquals(new Corner(25, 17), g.getSourcePointAbs(straight));
    assertEquals(new Corner(105, 17), g.getTargetPointAbs(straight));

    g.setSourcePoint(e, new Corner(10, 0));
    // reversePath reverses the bends, so the old last bend (115, 67) comes first, and swaps the
    // end points, so the target gets (10, 0) and the source gets the old target (0, 0).
    EdgeLayoutUtils.reversePath(g.getEdgeLayout(e));
    assertEquals(new Corner(115, 67), g.getEdgeLayout(e).getPoint(0));
    assertEquals(new Corner(10, 0), g.getTargetPoint(e));
    assertEquals(Corner.ZERO, g.getSourcePoint(e));
  }

  @Test
  public void copyEdgePathCopiesBothEndPoints() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 100, 0, 20, 20);
    Edge e = g.createEdge(a, b);
    Edge copy = g.createEdge(a, b);
    g.setSourcePoint(e, new Corner(5, 3));
    g.setTargetPoint(e, new Corner(-5, 0));
    // Both relative end points of e are copied to copy, the negative target offset included.
    EdgeLayoutUtils.copyEdgePath(g, copy, e);
    assertEquals(new Corner(5, 3), g.getSourcePoint(copy));
    assertEquals(new Corner(-5, 0), g.getTargetPoint(copy));
  }

  @Test
  public void oneWideRectangleIsPackedInOneRowAndOneColumn() {
    Rectangle2D[] cells = {new Rectangle2D.Double(0, 0, 20, 10)};
    // A single 20 by 10 rectangle with 1 as the last argument packs into one column and one row.
    assertEquals(new java.awt.Dimension(1, 1), EdgeLayoutUtils.packRectanglesSize(cells, null, 1));
  }

  @Test
  public void portConstraintsFollowTheSketch() {
    DefaultGraph g = new DefaultGraph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 0, 100, 20, 20);
    Edge e = g.createEdge(a, b);
    dalrarel.core.base.EdgeMap src = g.createEdgeMap();
    dalrarel.core.base.EdgeMap tgt = g.createEdgeMap();
    g.setProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS, src);
    g.setProvider(LayoutKeys.TARGET_PORT_CONSTRAINTS, tgt);
    // b is 20 wide, so the target offset (10, 2) lies on its east side; b lies below a, which
    // gives a south source.
    g.setTargetPoint(e, new Corner(10, 2));
    // The true flag after src makes the source constraint strong, and the false flag after tgt
    // leaves the target constraint weak, as the checks below show.
    new PortSketchApplier().apply(g, g.edges(), src, true, tgt, false);
    assertTrue(PortConstraint.getSourceConstraint(g, e).isAtSouth());
    assertTrue(PortConstraint.getSourceConstraint(g, e).isStrong());
    assertTrue(PortConstraint.getTargetConstraint(g, e).isAtEast());
    assertFalse(PortConstraint.getTargetConstraint(g, e).isStrong());
  }
}
