/*
 * Checks ClipboardController's copy, paste and cut, both through direct calls and through its
 * actions. The enabled state of those actions follows the graph's selection and whether anything
 * has been copied. Each test builds a small RealizedGraph, copies some of its nodes, pastes them
 * back into the same graph and counts nodes and edges.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

public class ClipboardControllerTest {

  @Test
  public void copyAndPasteTwoConnectedNodes() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    g.createEdge(a, b);
    ClipboardController clipboard = new ClipboardController(new OverviewPanel(g));
    // Nothing is selected and nothing has been copied, so copy and paste both start disabled.
    assertFalse(clipboard.getCopyAction().isEnabled());
    assertFalse(clipboard.getPasteAction().isEnabled());

    // Selecting nodes enables copy; paste only becomes enabled once the copy has been made.
    g.setNodesSelectedByCursor(g.nodes(), true);
    assertTrue(clipboard.getCopyAction().isEnabled());
    clipboard.copyToClipBoard(g, g.getSelectedNodes());
    assertTrue(clipboard.getPasteAction().isEnabled());

    NodeQueue pasted = clipboard.pasteFromClipBoard(g);
    assertEquals(2, pasted.size());
    assertEquals(4, g.nodeCount());
    assertEquals(2, g.edgeCount());
    // pasted.last() is the copy of b, and the test expects it at b's centre x of 100, so a paste
    // without a point keeps the copied positions.
    assertEquals(100, g.getNodeCenterX(pasted.last()), 0);
  }

  @Test
  public void theActionsCopyPasteAndCutTheSelection() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    g.createEdge(a, b);
    ClipboardController clipboard = new ClipboardController(new OverviewPanel(g));
    g.setNodesSelectedByCursor(g.nodes(), true);
    // The actions are fired with a null event, so they must not read the event.
    clipboard.getCopyAction().actionPerformed(null);
    clipboard.getPasteAction().actionPerformed(null);
    assertEquals(4, g.nodeCount());
    // After a paste the originals are unselected and only the two pasted nodes are selected.
    assertFalse(g.isNodeSelected(a));
    assertEquals(2, g.getSelectedNodes().size());

    // Cut removes the selected pasted pair and its edge. That leaves a, b and their edge: 2 nodes
    // and 1 edge.
    clipboard.getCutAction().actionPerformed(null);
    assertEquals(2, g.nodeCount());
    assertEquals(1, g.edgeCount());
    assertTrue(g.contains(a));
  }

  @Test
  public void onlyEdgesBetweenCopiedNodesAreCopied() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(100, 0);
    Node c = g.createNodeAt(200, 0);
    g.createEdge(a, b);
    g.createEdge(b, c);
    ClipboardController clipboard = new ClipboardController(new OverviewPanel(g));
    // Only a and b are copied. Edge a-b has both ends in the copy and is duplicated. Edge b-c has
    // c outside the copy and is not. That gives 3 + 2 = 5 nodes and 2 + 1 = 3 edges.
    clipboard.copyToClipBoard(g, new NodeQueue(new Node[] {a, b}).nodes());
    clipboard.pasteFromClipBoard(g);
    assertEquals(5, g.nodeCount());
    assertEquals(3, g.edgeCount());
  }

  @Test
  public void pastingAtAPointWorksInAViewThatIsNoOverviewPanel() {
    final RealizedGraph g = new RealizedGraph();
    g.createNodeAt(0, 0);
    // A minimal Handler whose canvas component is null and whose update callbacks do nothing.
    final Handler view = new Handler() {
      public void update() {
      }

      public void boundsChanged(double x, double y, double width, double height) {
      }

      public RealizedGraph getGraph() {
        return g;
      }

      public java.awt.Component getCanvasComponent() {
        return null;
      }
    };
    // A ViewSettings stub stands in where the other tests pass an OverviewPanel.
    ClipboardController clipboard = new ClipboardController(new ViewSettings() {
      public Handler getView() {
        return view;
      }

      public void addViewListener(RealizerVisitor listener) {
      }
    });
    clipboard.copyToClipBoard(g, g.nodes());
    // The paste places the copy around the point (100, 0) and returns the one pasted node.
    assertEquals(1, clipboard.pasteFromClipBoard(g, 100, 0).size());
    assertEquals(2, g.nodeCount());
  }
}
