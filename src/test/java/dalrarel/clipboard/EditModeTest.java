/*
 * Drives the edit mode with synthetic mouse presses, releases and drags on an overview panel, then
 * checks the graph. Clicks create, select and unselect nodes, and drags from a node create edges,
 * with bends placed by releases on empty space. Drags on the selection move it as one undo step,
 * drags on empty space select by rectangle, and drags on a hot spot resize within the node's
 * limits. Group nodes react differently in their border band and their inner area. The tests
 * expect view and graph coordinates to coincide in the 400 by 300 view.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Dimension2;
import graph.animation.DefaultNodeInfo;
import graph.animation.EdgeRealizer;
import graph.animation.NodeInfo;
import graph.animation.OverviewPanel;
import graph.animation.OverviewPanelTest;
import graph.animation.RealizedGraph;
import graph.animation.SizeConstraintProvider;
import graph.animation.UndoRedoManager;

public class EditModeTest {
  private static OverviewPanel view(RealizedGraph g) {
    OverviewPanel view = new OverviewPanel(g);
    view.setSize(400, 300);
    view.setViewMode(new EditMode());
    return view;
  }

  private static void click(OverviewPanel view, int x, int y) {
    Component c = view.getCanvasComponent();
    // A press with button 1 held, then a release at the same point with no buttons down.
    OverviewPanelTest.send(c, MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
    OverviewPanelTest.send(c, MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1);
  }

  private static void drag(OverviewPanel view, int x1, int y1, int x2, int y2) {
    OverviewPanelTest.drag(view, x1, y1, x2, y2);
  }

  @Test
  public void clicksCreateSelectAndUnselectNodes() {
    RealizedGraph g = new RealizedGraph();
    OverviewPanel view = view(g);
    click(view, 100, 80);
    assertEquals(1, g.nodeCount());
    Node n = g.firstNode();
    assertEquals(100, g.getNodeCenterX(n), 0);
    assertEquals(80, g.getNodeCenterY(n), 0);

    // This click lands on the new node and selects it. With a node selected, a click on empty
    // space only clears the selection and creates no node.
    click(view, 100, 80);
    assertTrue(g.isNodeSelected(n));
    click(view, 300, 200);
    assertFalse(g.isNodeSelected(n));
    assertEquals(1, g.nodeCount());
  }

  @Test
  public void dragsFromANodeCreateEdgesWithTheBendsClickedOnTheWay() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(50, 50);
    Node b = g.createNodeAt(300, 200);
    OverviewPanel view = view(g);
    drag(view, 50, 50, 300, 200);
    assertEquals(1, g.edgeCount());
    Edge e = g.firstEdge();
    assertSame(a, e.source());
    assertSame(b, e.target());
    assertEquals(0, g.edgeRealizerOf(e).bendCount());

    // A drag from b that ends on empty space leaves the edge open, with a bend at (300, 50); the
    // click on a finishes it.
    drag(view, 300, 200, 300, 50);
    click(view, 50, 50);
    assertEquals(2, g.edgeCount());
    EdgeRealizer r = g.edgeRealizerOf(g.getEdgeArray()[1]);
    assertEquals(1, r.bendCount());
    assertEquals(300, r.getBend(0).getX(), 0);
    assertEquals(50, r.getBend(0).getY(), 0);
    // No overlay is left once the edge is finished.
    assertEquals(0, g.getOverlays().size());
  }

  @Test
  public void dragsOnTheSelectionMoveItWithItsInnerBendsAsOneUndoStep() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(50, 50);
    Node b = g.createNodeAt(150, 50);
    Node c = g.createNodeAt(300, 200);
    Edge e = g.createEdge(a, b);
    g.edgeRealizerOf(e).appendBend(100, 100);
    g.setNodeSelected(a, true);
    g.setNodeSelected(b, true);
    UndoRedoManager undo = new UndoRedoManager();
    undo.setBatchMode(true);
    g.addGraphListener(undo);
    g.setChangeListener(undo);
    OverviewPanel view = view(g);
    // the undo manager in batch mode gives the changed nodes and edges new realizers
    drag(view, 50, 50, 80, 70);
    // The drag moves by (30, 20): a goes to (80, 70), b to (180, 70), and the bend from (100, 100)
    // to (130, 120); c is not selected and stays where it was.
    assertEquals(80, g.getNodeCenterX(a), 0);
    assertEquals(70, g.getNodeCenterY(a), 0);
    assertEquals(180, g.getNodeCenterX(b), 0);
    assertEquals(130, g.edgeRealizerOf(e).getBend(0).getX(), 0);
    assertEquals(300, g.getNodeCenterX(c), 0);

    undo.undo();
    // One undo restores all three and nothing else is left to undo, so the move was recorded as a
    // single step.
    assertFalse(undo.canUndo());
    assertEquals(50, g.getNodeCenterX(a), 0);
    assertEquals(150, g.getNodeCenterX(b), 0);
    assertEquals(100, g.edgeRealizerOf(e).getBend(0).getX(), 0);
  }

  @Test
  public void dragsOnEmptySpaceSelectTheNodesInTheRectangle() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(100, 100);
    Node b = g.createNodeAt(300, 200);
    OverviewPanel view = view(g);
    // The rectangle from (50, 50) to (200, 150) holds a at (100, 100) but not b at (300, 200).
    drag(view, 50, 50, 200, 150);
    assertTrue(g.isNodeSelected(a));
    assertFalse(g.isNodeSelected(b));
    assertEquals(2, g.nodeCount());
  }

  @Test
  public void dragsOnAHotSpotResizeTheNodeWithinItsSizeLimits() {
    RealizedGraph g = new RealizedGraph();
    // The node may not shrink below 20 by 20 or grow beyond 100 by 100.
    NodeInfo limited = new DefaultNodeInfo() {
      public SizeConstraintProvider getSizeConstraintProvider() {
        return new SizeConstraintProvider() {
          public Dimension2 getMinimumSize() {
            return new Dimension2(20, 20);
          }

          public Dimension2 getMaximumSize() {
            return new Dimension2(100, 100);
          }
        };
      }
    };
    limited.setFrame(85, 85, 30, 30);
    Node n = g.addNode(limited);
    g.setNodeSelected(n, true);
    OverviewPanel view = view(g);

    // The frame spans 85 to 115 on both axes. Dragging the bottom right corner by (20, 30) gives
    // 50 by 60, and the top left corner stays at 85.
    drag(view, 115, 115, 135, 145);
    assertEquals(85, limited.getX(), 0);
    assertEquals(85, limited.getY(), 0);
    assertEquals(50, limited.getWidth(), 0);
    assertEquals(60, limited.getHeight(), 0);

    // the top left corner dragged past the minimum size: the right and bottom sides stay
    drag(view, 85, 85, 125, 300);
    // The right side 85 + 50 = 135 and the bottom 85 + 60 = 145 stay. The new left 125 would give
    // width 10 and the top 300 a negative height, so both clamp to 20, which puts x at 135 - 20 =
    // 115 and y at 145 - 20 = 125.
    assertEquals(20, limited.getWidth(), 0);
    assertEquals(115, limited.getX(), 0);
    assertEquals(20, limited.getHeight(), 0);
    assertEquals(125, limited.getY(), 0);
  }

  @Test
  public void onAGroupNodeOnlyTheBorderBandStartsAnEdgeAndBendsMayLieInside() {
    RealizedGraph g = new RealizedGraph();
    Node group = g.createSizedNode(200, 150, 200, 160, "");
    Node a = g.createNodeAt(30, 30);
    Node b = g.createNodeAt(370, 270);
    new HierarchyCopy(g).convertToGroupNode(group);
    OverviewPanel view = view(g);

    // the inner area moves the group node
    drag(view, 170, 120, 180, 130);
    assertEquals(0, g.edgeCount());
    // Dragged by (10, 10), the group center moves from x 200 to 210, and no edge starts.
    assertEquals(210, g.getNodeCenterX(group), 0);
    // Clears the selection left by the move, so the next drag starts with nothing selected.
    g.unselectAll();

    // the border band (x 110 to 120) starts an edge
    drag(view, 115, 160, 30, 30);
    assertEquals(1, g.edgeCount());
    assertSame(group, g.firstEdge().source());

    // a release in the inner area of the group is a bend, on a node ends the edge
    drag(view, 30, 30, 180, 130);
    click(view, 370, 270);
    assertEquals(2, g.edgeCount());
    Edge e = g.getEdgeArray()[1];
    assertSame(a, e.source());
    assertSame(b, e.target());
    // The release inside the group became the one bend, and the edge ends at b rather than at the
    // group.
    assertEquals(1, g.edgeRealizerOf(e).bendCount());
  }
}
