/*
 * Exercises RealizedGraph both as a drawing model and as a layout graph. The tests cover node
 * boxes and labels, a layouter writing back to realizers, selection, deletion and visibility,
 * attached views and property listeners, copying with a group hierarchy, a tree model, and group
 * bounds that follow a child. Each test builds its own graph.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.junit.Test;

import dalrarel.clipboard.HierarchyCopy;
import dalrarel.clipboard.ResizableNodeRealizer;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.ComponentLayouter;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.NodeLabelLayout;

public class RealizedGraphTest {

  @Test
  public void nodesReportTheirBoxesThroughTheLayoutGraph() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createSizedNode(100, 50, 40, 20, "a");
    Node b = g.createNodeAt(10, 10);
    // A 40 by 20 node centred at (100, 50) has its corner at (80, 40); getWidth2 and getHeight2
    // report its width and height.
    assertEquals(80, g.getX(a), 0);
    assertEquals(40, g.getY(a), 0);
    assertEquals(40, g.getWidth2(a), 0);
    assertEquals(20, g.getHeight2(a), 0);
    assertEquals(10, g.getCenterX(b), 0);
    // The node's realizer doubles as its layout, so the same object is returned.
    assertSame(g.realizerOf(a), g.getNodeLayout(a));
    // The sized node has one label, and that label's owner is a.
    NodeLabelLayout[] labels = g.getNodeLabels(a);
    assertEquals(1, labels.length);
    assertSame(a, g.getLabelOwner(labels[0]));
    Edge e = g.createEdge(a, b);
    g.setEdgeLabelText(e, "e");
    EdgeLabelLayout[] edgeLabels = g.getEdgeLabels(e);
    assertSame(e, g.getLabelEdge(edgeLabels[0]));
    assertEquals("e", g.getEdgeLabelText(e));
  }

  @Test
  public void aLayouterMovesTheRealizers() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createNodeAt(10, 10);
    Node c = g.createNodeAt(0, 0);
    Node d = g.createNodeAt(10, 10);
    g.createEdge(a, b);
    g.createEdge(c, d);
    // The two components start on top of each other. ComponentLayouter must pull them apart while
    // keeping the 10-unit offset inside each one.
    new ComponentLayouter().doLayout(g);
    Rectangle2D ab = g.realizerOf(a).getBoundingBox().createUnion(g.realizerOf(b).getBoundingBox());
    Rectangle2D cd = g.realizerOf(c).getBoundingBox().createUnion(g.realizerOf(d).getBoundingBox());
    assertFalse(ab.intersects(cd));
    assertEquals(10, g.realizerOf(b).getX() - g.realizerOf(a).getX(), 1e-9);
  }

  @Test
  public void selectUnselectHideAndDelete() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(20, 20);
    Node b = g.createLabeledNodeAt(200, 20, "b");
    Edge e = g.createEdge(a, b);
    BendPoint bend = g.edgeRealizerOf(e).appendBend(100, 100);

    g.setNodeSelected(a, true);
    // With only a selected, the selection holds a single element.
    assertTrue(g.hasSingleElement());
    // Selecting the edges selects their bends as well.
    g.setEdgesSelected(g.edges(), true);
    assertTrue(bend.isSelected());
    assertEquals(1, g.getSelectedEdgeCursor().size());
    g.unselectAll();
    assertTrue(g.isClear());

    // The box from (0, 0) to (120, 120) holds a at (20, 20) and the bend at (100, 100), but not b
    // at (200, 20).
    g.selectInBox(0, 0, 120, 120);
    assertTrue(g.isNodeSelected(a));
    assertFalse(g.isNodeSelected(b));
    assertTrue(bend.isSelected());
    g.unselectAll();

    g.realizerOf(b).getLabel().setSelected(true);
    assertEquals(1, g.getSelectedLabels().size());
    g.setNodeSelected(a, true);
    final ArrayList changed = new ArrayList();
    // The listener records each node that deleteSelection reports as changed.
    g.setChangeListener(new RealizedGraph.GraphChangeListener() {
      public void onEdgesChanged(RealizedGraph sender, EdgeCursor edges) {
      }

      public void onNodesChanged(RealizedGraph sender, NodeCursor nodes) {
        changed.add(nodes.node());
      }
    });
    // a goes with its edge. b stays, but its selected label is removed, and b is reported as
    // changed.
    g.deleteSelection();
    assertEquals(1, g.nodeCount());
    assertEquals(0, g.edgeCount());
    assertEquals(0, g.realizerOf(b).labelCount());
    assertSame(b, changed.get(0));

    g.realizerOf(b).setVisible(false);
    // The filter reads the realizer's visibility when accept is called, so it follows the flag as
    // it changes.
    assertFalse(new VisibilityFilter(g).accept(b));
    g.realizerOf(b).setVisible(true);
    assertTrue(new VisibilityFilter(g).accept(b));
  }

  @Test
  public void viewsAndListenersHearOfChanges() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    final int[] updates = new int[1];
    Handler view = new Handler() {
      public void update() {
        updates[0]++;
      }

      public void boundsChanged(double x, double y, double width, double height) {
      }

      public RealizedGraph getGraph() {
        return null;
      }

      public java.awt.Component getCanvasComponent() {
        return null;
      }
    };
    // updateHandlers calls update once on the added handler, and removing that handler leaves no
    // current handler.
    g.addHandler(view);
    g.updateHandlers();
    assertEquals(1, updates[0]);
    assertSame(view, g.getCurrentHandler());
    g.removeHandler(view);
    assertNull(g.getCurrentHandler());

    final ArrayList events = new ArrayList();
    g.addEventListener(new GraphElementVisitor() {
      public void visit(PropertyEvent event) {
        events.add(event);
      }
    });
    g.setNodeLabelText(a, "x");
    // Changing the label text fires a "text" event whose source is the label, not the node.
    PropertyEvent text = (PropertyEvent) events.get(0);
    assertSame(g.realizerOf(a).getLabel(), text.getSource());
    assertEquals("text", text.getPropertyName());
    assertEquals("x", text.getNewValue());
    NodeInfo old = g.realizerOf(a);
    // Swapping the realizer fires a "realizer" event carrying the old realizer, and the new
    // realizer is bound to node a.
    g.setRealizerOfNode(a, new DefaultNodeInfo());
    PropertyEvent swap = (PropertyEvent) events.get(1);
    assertEquals("realizer", swap.getPropertyName());
    assertSame(old, swap.getOldValue());
    assertSame(a, g.realizerOf(a).getNode());
  }

  @Test
  public void copiesKeepTheRealizersAndTheHierarchy() {
    RealizedGraph g = new RealizedGraph();
    Node group = g.createLabeledNodeAt(50, 60, "group");
    Node child = g.createNodeAt(80, 90);
    PolyLineRealizer r = new PolyLineRealizer();
    r.setCurvature(0.3);
    g.createEdgeWithRealizer(group, child, r);
    r.appendBend(100, 10);
    // HierarchyCopy serves as the graph's data provider: group is registered as a group node and
    // child is linked under it.
    HierarchyCopy hierarchy = new HierarchyCopy(g);
    g.setDataProvider(hierarchy);
    hierarchy.registerNode(group);
    hierarchy.linkNodes(child, group);

    RealizedGraph copy = new RealizedGraph();
    // The copier duplicates each realizer with its class, curvature and bends, but as a new
    // object. It also carries the hierarchy over, so the second node, the child, has depth 1.
    new RealizerGraphFactory.GraphDataCopier().copy(g, copy);
    Node groupCopy = copy.firstNode();
    assertEquals("group", copy.getNodeLabelText(groupCopy));
    assertEquals(50, copy.getCenterX(groupCopy), 0);
    EdgeRealizer er = copy.edgeRealizerOf(copy.firstEdge());
    assertTrue(er instanceof PolyLineRealizer);
    assertEquals(0.3, ((PolyLineRealizer) er).getCurvature(), 0);
    assertEquals(100, er.getPoint(0).getX(), 0);
    assertFalse(er == r);
    assertEquals(1, copy.getDataProvider().getDepth(copy.getNodeArray()[1]));
  }

  @Test
  public void theTreeModelListsTheNodes() {
    RealizedGraph g = new RealizedGraph();
    g.createLabeledNodeAt(0, 0, "a");
    Node b = g.createLabeledNodeAt(0, 0, "b");
    // The root's children are the nodes in creation order, each node is a leaf, and a node's
    // toString gives its label text.
    GraphTreeModel model = new GraphTreeModel(g);
    Object root = model.getRoot();
    assertEquals(2, model.getChildCount(root));
    assertSame(b, model.getChild(root, 1));
    assertEquals(1, model.getIndexOfChild(root, b));
    assertTrue(model.isLeaf(b));
    assertEquals("b", b.toString());
  }

  @Test
  public void aGroupFollowsAChildWhoseXIsSet() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    ResizableNodeRealizer group = new ResizableNodeRealizer();
    h.convertToGroupNode(g.addNode(group));
    Node a = g.createNodeAt(15, 15);
    h.setParentNode(new NodeQueue(a), group.getNode());

    // Setting x to 285 puts the child at 285 to 315 by 0 to 30. The group's box grows to that plus
    // 15 on every side: (270, -15) with size 60 by 60.
    g.realizerOf(a).setX(285);
    assertEquals(new Rectangle2D.Double(270, -15, 60, 60), group.getBoundingBox());
  }
}
