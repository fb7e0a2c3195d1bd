/*
 * Checks that an UndoRedoManager attached to a RealizedGraph as its graph listener records edits
 * as steps it can undo and redo. Edits made between firePreEvent and firePostEvent form a single
 * step. The tests also check the enabled state of the undo and redo actions, the undo limit, and
 * that a bracketed single edit is recorded once.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

public class UndoRedoManagerTest {

  @Test
  public void undoAllRestoresTheGraphAndRedoAllRepeatsTheEdits() {
    RealizedGraph g = new RealizedGraph();
    // c is created before the manager is attached, so it is never recorded; undoing everything
    // leaves this one node.
    Node c = g.createNodeAt(0, 0);
    UndoRedoManager undo = new UndoRedoManager();
    g.addGraphListener(undo);
    // Registered as change listener as well, so the later center change of c reaches the manager.
    g.setChangeListener(undo);
    assertFalse(undo.getUndoAction().isEnabled());

    Node a = g.createNodeAt(10, 10);
    Node b = g.createNodeAt(50, 50);
    g.createEdge(a, b);
    // c is announced as changed before it is moved; the asserts below expect the move from x 0 to
    // 30 to be undone and then redone.
    g.notifyNodesChanged(new NodeQueue(c).nodes());
    g.setNodeCenter(c, 30, 30);
    g.firePreEvent();
    g.removeNode(b);
    g.firePostEvent();
    assertTrue(undo.getUndoAction().isEnabled());

    // the removal between the pre and post event is one step: b comes back with its edge
    undo.undo();
    assertEquals(3, g.nodeCount());
    assertEquals(1, g.edgeCount());
    while (undo.canUndo()) {
      undo.undo();
    }
    assertEquals(1, g.nodeCount());
    assertEquals(0, g.getNodeCenterX(c), 0);
    assertFalse(undo.getUndoAction().isEnabled());
    assertTrue(undo.getRedoAction().isEnabled());

    while (undo.canRedo()) {
      undo.redo();
    }
    assertEquals(2, g.nodeCount());
    // After redo, only c and a remain: b and its edge were removed again in the last step.
    assertEquals(0, g.edgeCount());
    assertTrue(g.contains(a));
    assertEquals(30, g.getNodeCenterX(c), 0);
    assertFalse(undo.getRedoAction().isEnabled());
  }

  @Test
  public void theUndoLimitDropsTheOldestEdits() {
    RealizedGraph g = new RealizedGraph();
    UndoRedoManager undo = new UndoRedoManager();
    g.addGraphListener(undo);
    undo.setUndoLimit(2);
    g.createNode();
    g.createNode();
    g.createNode();
    undo.undo();
    undo.undo();
    assertFalse(undo.canUndo());
    // With a limit of 2, only the last two creations can be undone, so the first node stays.
    assertEquals(1, g.nodeCount());
  }

  @Test
  public void aGroupOfOneEditIsRecordedOnce() {
    RealizedGraph g = new RealizedGraph();
    UndoRedoManager undo = new UndoRedoManager();
    g.addGraphListener(undo);
    g.firePreEvent();
    g.createNode();
    g.firePostEvent();
    undo.undo();
    assertEquals(0, g.nodeCount());
    // One undo empties the graph and leaves nothing to undo, so the bracketed edit was not stored
    // twice.
    assertFalse(undo.canUndo());
  }
}
