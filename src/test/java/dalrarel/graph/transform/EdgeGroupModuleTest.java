/*
 * Runs the edge group module on realized graphs with manual and automatic configuration. It checks
 * which edge ends receive source and target group ids, that remove-all drops the group map, and
 * that a later run on another graph writes to that graph.
 */
package dalrarel.graph.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import dalrarel.binding.BindingContext;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutKeys;
import graph.animation.RealizedGraph;

public class EdgeGroupModuleTest {

  @Test
  public void manualGroupsOnSelectedNodes() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    Edge ab = g.createEdge(a, b);
    Edge ba = g.createEdge(b, a);
    // Only a is selected, so with SELECTED_NODES only edge ends at a are grouped: ab at its source
    // and ba at its target.
    g.setNodeSelected(a, true);

    EdgeGroupModule m = new EdgeGroupModule();
    BindingContext o = m.getOptionHandler();
    o.getItem("CONFIGURATION_METHOD").setValue("ENTER_MANUALLY");
    o.getItem("SPHERE_OF_ACTION").setValue("SELECTED_NODES");
    o.getItem("GROUP_AT_SOURCE").setValue("s");
    o.getItem("GROUP_AT_TARGET").setValue("t");
    m.start(g);

    DataMap source = g.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    DataMap target = g.getDataMap(LayoutKeys.TARGET_GROUP_KEY);
    assertEquals("s", source.get(ab));
    // ab ends at the unselected b, so it gets no target group.
    assertNull(target.get(ab));
    assertNull(source.get(ba));
    assertEquals("t", target.get(ba));

    // With REMOVE_ALL set, a run takes the group data map away completely.
    o.getItem("REMOVE_ALL").setValue(Boolean.TRUE);
    m.start(g);
    assertNull(g.getDataMap(LayoutKeys.SOURCE_GROUP_KEY));
  }

  /** Automatic: the node with the most open edges groups them, labelled with its index. */
  @Test
  public void automaticGroups() {
    RealizedGraph g = new RealizedGraph();
    Node hub = g.createNodeAt(0, 0);
    Edge e1 = g.createEdge(hub, g.createNodeAt(100, 0));
    Edge e2 = g.createEdge(hub, g.createNodeAt(100, 100));
    EdgeGroupModule m = new EdgeGroupModule();
    m.getOptionHandler().getItem("CONFIGURATION_METHOD").setValue("AUTOMATIC");
    m.start(g);
    DataMap source = g.getDataMap(LayoutKeys.SOURCE_GROUP_KEY);
    // The group id is the hub's index written as a string, and both of its edges share it.
    assertEquals(String.valueOf(hub.index()), source.get(e1));
    assertEquals(String.valueOf(hub.index()), source.get(e2));
    assertNull(g.getDataMap(LayoutKeys.TARGET_GROUP_KEY).get(e1));
  }

  @Test
  public void aRunOnAnotherGraphGroupsThatGraph() {
    EdgeGroupModule m = new EdgeGroupModule();
    BindingContext o = m.getOptionHandler();
    o.getItem("CONFIGURATION_METHOD").setValue("ENTER_MANUALLY");
    o.getItem("GROUP_AT_SOURCE").setValue("s");
    RealizedGraph g1 = new RealizedGraph();
    g1.createEdge(g1.createNodeAt(0, 0), g1.createNodeAt(100, 0));
    // The module first runs on g1 and then on g2; the edge of g2 must carry the group, so the
    // second run has to act on the graph it was given.
    m.start(g1);
    RealizedGraph g2 = new RealizedGraph();
    Edge e = g2.createEdge(g2.createNodeAt(0, 0), g2.createNodeAt(100, 0));
    m.start(g2);
    assertEquals("s", g2.getDataMap(LayoutKeys.SOURCE_GROUP_KEY).get(e));
  }
}
