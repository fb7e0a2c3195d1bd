package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.event.ActionEvent;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.IntersectionCalculator;
import graph.animation.NodeLabel;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

/** Layouts run from a module on a graph that a view shows. */
public class LayoutModuleTest {

  /** Morphing, buffered without morphing, and direct: each ends with the same layout. */
  @Test
  public void bufferedAndMorphingModes() {
    // Mode 0 is buffered with morphing, 1 is buffered without morphing, and 2 is direct.
    for (int mode = 0; mode < 3; mode++) {
      RealizedGraph g = new RealizedGraph();
      Node a = g.createNodeAt(0, 0);
      Node b = g.createNodeAt(100, 0);
      g.createEdge(a, b);
      // Attaching a view makes the module run on a graph that is shown.
      new OverviewPanel(g);
      GraphTransformerModule m = new GraphTransformerModule();
      m.setMorphingEnabled(mode == 0);
      m.setBufferedMode(mode != 2);
      m.setPortIntersectionCalculatorEnabled(true);
      m.getOptionHandler().getItem("OPERATION").setValue("ROTATE");
      m.getOptionHandler().getItem("ROTATION_ANGLE").setValue(Double.valueOf(90));
      m.start(g);
      // A 90 degree turn makes the horizontal gap of 100 vertical.
      assertEquals("mode " + mode, g.getCenterX(a), g.getCenterX(b), 1e-6);
      assertEquals("mode " + mode, 100, Math.abs(g.getCenterY(a) - g.getCenterY(b)), 1e-6);
      // No intersection map is left on the graph after the run, even with the calculator enabled.
      assertNull(g.getDataMap(IntersectionCalculator.SOURCE));
    }
  }

  /** The morph moves nodes with labels, and their labels stay centred on them. */
  @Test
  public void morphWithNodeLabels() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createLabeledNodeAt(0, 0, "a");
    Node b = g.createLabeledNodeAt(100, 0, "b");
    new OverviewPanel(g);
    GraphTransformerModule m = new GraphTransformerModule();
    m.getOptionHandler().getItem("OPERATION").setValue("ROTATE");
    m.getOptionHandler().getItem("ROTATION_ANGLE").setValue(Double.valueOf(90));
    m.start(g);
    assertEquals(g.getCenterX(a), g.getCenterX(b), 1e-6);
    NodeLabel label = g.realizerOf(b).getLabel();
    // The label's vertical centre must match the node's centre once the morph ends.
    assertEquals(g.getCenterY(b), label.getY() + label.getHeight() / 2, 1e-6);
  }

  /** The action runs a module without options on the graph of the view at once. */
  @Test
  public void actionRunsModule() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(200, 0);
    Edge e1 = g.createEdge(a, b);
    Edge e2 = g.createEdge(a, b);
    OverviewPanel view = new OverviewPanel(g);
    // The action runs the module on the view's graph. The nodes stay put while the two parallel
    // edges get distinct paths.
    new ModuleAction(view, new ParallelEdgesLayout()).actionPerformed(
        new ActionEvent(view, ActionEvent.ACTION_PERFORMED, "PARALLEL_EDGES"));
    assertEquals(0, g.getCenterX(a), 0);
    assertEquals(200, g.getCenterX(b), 0);
    assertFalse(g.getPathList(e1).equals(g.getPathList(e2)));
  }
}
