/*
 * Installs an undo transaction on a realized graph that holds one group node with one child,
 * checks what a layout run would see, then uninstalls it. While installed, the grouping data maps
 * describe the hierarchy and the group realizer's auto-bounds feature is hidden; after uninstall
 * the maps are gone and the feature is visible again.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Insets;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import graph.animation.RealizedGraph;

public class UndoTransactionTest {

  @Test
  public void aLayoutRunSeesTheHierarchyAndNoAutoBounds() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    ResizableNodeRealizer realizer = new ResizableNodeRealizer();
    Node group = g.addNode(realizer);
    Node child = g.createNodeAt(0, 0);
    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(child), group);

    UndoTransaction transaction = new UndoTransaction(g);
    transaction.install();
    assertTrue(g.getDataMap(GroupingKeys.GROUP_FLAG_KEY).getBool(group));
    assertSame(group, g.getDataMap(GroupingKeys.PARENT_ID_KEY).get(child));
    // Each side of the group's insets must read 15 while the transaction is installed.
    assertEquals(new Insets(15, 15, 15, 15), g.getDataMap(GroupingKeys.INSETS_KEY).get(group));
    assertFalse(realizer.getAutoBoundsFeature().isVisible());

    transaction.uninstall();
    // Uninstall takes the group flag map away entirely rather than clearing it, so the lookup
    // yields null.
    assertNull(g.getDataMap(GroupingKeys.GROUP_FLAG_KEY));
    assertTrue(realizer.getAutoBoundsFeature().isVisible());
  }
}
