/*
 * Checks that a controller listening to both the graph and the hierarchy undoes and redoes
 * hierarchy edits in order. It also checks that the controller reports the graph it acts on to
 * property listeners.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import graph.animation.RealizedGraph;

public class UndoEditControllerTest {

  @Test
  public void hierarchyEditsAreUndoneAndRedone() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    Node group = g.createNodeAt(0, 0);
    Node child = g.createNodeAt(10, 10);
    UndoEditController undo = new UndoEditController(h);
    g.addGraphListener(undo);
    h.addGraphListener(undo);
    final ArrayList active = new ArrayList();
    // Collects the new value of each property change, which the test expects to be the graph.
    undo.addGraphListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        active.add(e.getNewValue());
      }
    });

    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(child), group);
    assertSame(group, h.getParentNode(child));

    // The first undo reverts the newest edit, the reparenting, and the second reverts the
    // conversion to a group.
    undo.undo();
    assertEquals(null, h.getParentNode(child));
    undo.undo();
    assertFalse(h.isGroupNode(group));
    assertSame(g, active.get(0));

    // Redo replays both edits in their original order.
    undo.redo();
    undo.redo();
    assertTrue(h.isGroupNode(group));
    assertSame(group, h.getParentNode(child));
  }
}
