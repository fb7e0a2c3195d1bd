/*
 * Checks that LayoutMorph carries node positions and edge bends from the graph's current drawing
 * to a target layout. prepareLayout must run first; each later interpolate call between 0 and 1
 * then sets the drawing to that fraction of the way. layoutOf computes the target with a
 * StageRunner around a one-off EdgeLayouter.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutDataProvider;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.layout.StageRunner;

public class LayoutMorphTest {

  /** The layout of a graph that puts its first node at (100, 50) and the bends given. */
  static LayoutDataProvider layoutOf(RealizedGraph g, final double[] bends) {
    // The layouter places the first node at (100, 50). If the graph has a first edge, it also
    // replaces that edge's bends with the flat array read in pairs: x0, y0, x1, y1 and so on.
    return new StageRunner(new EdgeLayouter() {
      public void doLayout(LayoutGraph graph) {
        graph.setLocation(graph.firstNode(), 100, 50);
        if (graph.firstEdge() != null) {
          graph.getEdgeLayout(graph.firstEdge()).clear();
          for (int i = 0; i < bends.length; i += 2) {
            graph.getEdgeLayout(graph.firstEdge()).addPoint(bends[i], bends[i + 1]);
          }
        }
      }

      // canLayout always returns true, so the runner does not skip the layouter.
      public boolean canLayout(LayoutGraph graph) {
        return true;
      }
    }).calcLayout(g);
  }

  @Test
  public void halfWayPutsANodeHalfWayToItsNewPlace() {
    RealizedGraph g = new RealizedGraph();
    // Nodes made by createNodeAt are 30 by 30, so a centre at (15, 15) puts the corner at (0, 0).
    // Halfway to (100, 50) is then (50, 25).
    Node a = g.createNodeAt(15, 15);
    LayoutMorph morph = new LayoutMorph(new OverviewPanel(g), layoutOf(g, new double[0]));
    morph.prepareLayout();
    morph.interpolate(0.5);
    assertEquals(50, g.getX(a), 1e-9);
    assertEquals(25, g.getY(a), 1e-9);
    morph.interpolate(1);
    assertEquals(100, g.getX(a), 1e-9);
    assertEquals(50, g.getY(a), 1e-9);
  }

  @Test
  public void missingBendsAreInsertedAndMovedOntoTheNewPath() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(15, 15);
    Node b = g.createNodeAt(215, 15);
    Edge e = g.createEdge(a, b);
    EdgeRealizer er = g.edgeRealizerOf(e);
    // The edge has one bend at (100, 15), but the target path has two: (100, 100) and (150, 100).
    er.appendBend(100, 15);
    LayoutMorph morph = new LayoutMorph(new OverviewPanel(g), layoutOf(g, new double[] {100, 100, 150, 100}));
    morph.prepareLayout();
    // the new bend starts on the old path, below its layout point (150, 100)
    assertEquals(2, er.bendCount());
    assertEquals(150, er.getBend(1).getX(), 1e-9);
    assertEquals(15, er.getBend(1).getY(), 1e-9);
    // Bend 0 moves from (100, 15) to (100, 100) and bend 1 from (150, 15) to (150, 100). Halfway,
    // both are at y = 15 + 85 / 2 = 57.5.
    morph.interpolate(0.5);
    assertEquals(57.5, er.getBend(0).getY(), 1e-9);
    assertEquals(57.5, er.getBend(1).getY(), 1e-9);
  }

  @Test
  public void anEdgeWithoutALayoutKeepsItsBends() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(15, 15);
    Edge e = g.createEdge(a, g.createNodeAt(215, 15));
    g.edgeRealizerOf(e).appendBend(100, 15);
    final LayoutDataProvider layout = layoutOf(g, new double[0]);
    // This provider forwards everything to the computed layout except edge layouts, for which it
    // returns null.
    LayoutMorph morph = new LayoutMorph(new OverviewPanel(g), new LayoutDataProvider() {
      public NodeBox getNodeLayoutOf(Object node) {
        return layout.getNodeLayoutOf(node);
      }

      public EdgeLayout getEdgeLayoutOf(Object edge) {
        return null;
      }

      public NodeLabelLayout[] getNodeLabelsOf(Object node) {
        return layout.getNodeLabelsOf(node);
      }

      public EdgeLabelLayout[] getEdgeLabelsOf(Object edge) {
        return layout.getEdgeLabelsOf(edge);
      }

      public Rectangle getBoundingBox() {
        return layout.getBoundingBox();
      }
    });
    morph.prepareLayout();
    morph.interpolate(0.5);
    // With no edge layout the morph leaves the existing bend where it was, at x 100.
    assertEquals(100, g.edgeRealizerOf(e).getBend(0).getX(), 1e-9);
  }
}
