/*
 * Runs the port constraints module on small realized graphs. It checks manual sides with a fixed
 * port, sides derived from the sketch, and restriction to selected nodes, by reading each edge's
 * source and target constraints.
 */
package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.binding.BindingContext;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.PortConstraint;
import graph.animation.RealizedGraph;

public class PortConstraintsModuleTest {

  @Test
  public void manualSides() {
    RealizedGraph g = new RealizedGraph();
    Edge e = g.createEdge(g.createNodeAt(0, 0), g.createNodeAt(100, 0));
    PortConstraintsModule m = new PortConstraintsModule();
    BindingContext o = m.getOptionHandler();
    // The side option stays disabled until manual configuration is chosen.
    assertFalse(o.getItem("SIDE_AT_SOURCE").getState());
    o.getItem("CONFIGURATION_METHOD").setValue("ENTER_MANUALLY");
    assertTrue(o.getItem("SIDE_AT_SOURCE").getState());
    o.getItem("SIDE_AT_SOURCE").setValue("EAST");
    // A fixed source port makes the source constraint strong.
    o.getItem("SOURCE_PORT_FIXED").setValue(Boolean.TRUE);
    m.start(g);

    PortConstraint source = PortConstraint.getSourceConstraint(g, e);
    PortConstraint target = PortConstraint.getTargetConstraint(g, e);
    assertEquals(PortConstraint.EAST, source.getDirection());
    assertTrue(source.isStrong());
    // The target side was never set, so it keeps the default NORTH and stays weak.
    assertEquals(PortConstraint.NORTH, target.getDirection());
    assertFalse(target.isStrong());
  }

  /** From the sketch: an edge leaving its source to the right gets the east side there. */
  @Test
  public void sidesFromSketch() {
    RealizedGraph g = new RealizedGraph();
    Edge e = g.createEdge(g.createNodeAt(0, 0), g.createNodeAt(100, 0));
    // With default options the sides follow the drawing: the target lies right of the source,
    // giving EAST at the source and WEST at the target.
    new PortConstraintsModule().start(g);
    assertEquals(PortConstraint.EAST, PortConstraint.getSourceConstraint(g, e).getDirection());
    assertEquals(PortConstraint.WEST, PortConstraint.getTargetConstraint(g, e).getDirection());
  }

  /** Selected nodes: only the ends at selected nodes get a constraint. */
  @Test
  public void selectedNodesOnly() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Edge e = g.createEdge(a, g.createNodeAt(100, 0));
    g.setNodeSelected(a, true);
    PortConstraintsModule m = new PortConstraintsModule();
    m.getOptionHandler().getItem("SPHERE_OF_ACTION").setValue("SELECTED_NODES");
    m.start(g);
    assertEquals(PortConstraint.EAST, PortConstraint.getSourceConstraint(g, e).getDirection());
    // The target end is at an unselected node, so it gets no constraint at all.
    assertNull(PortConstraint.getTargetConstraint(g, e));
  }
}
