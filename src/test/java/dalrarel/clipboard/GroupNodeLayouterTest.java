/*
 * Checks how a group node's bounds follow its children. The box is the union of the child boxes
 * widened by the border insets, and it changes at once when the margin is set or a child moves. A
 * label at the top adds its height to the top inset.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.SideLabelModel;
import graph.animation.NodeLabel;
import graph.animation.RealizedGraph;

public class GroupNodeLayouterTest {

  @Test
  public void aGroupIsSizedAroundItsChildren() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    ResizableNodeRealizer realizer = new ResizableNodeRealizer();
    Node group = g.addNode(realizer);
    Node a = g.createNodeAt(100, 100);
    Node b = g.createNodeAt(200, 150);
    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(new Node[] {a, b}), group);

    // children boxes (85,85,30,30) and (185,135,30,30), border insets 15
    realizer.setUpdatePending(true);
    // The union of the child boxes spans x 85 to 215 and y 85 to 165; adding 15 on every side
    // gives (70, 70, 160, 110).
    new GroupNodeLayouter().updateNodeSize(realizer);
    assertEquals(new Rectangle2D.Double(70, 70, 160, 110), realizer.getBoundingBox());

    // a new margin moves the border around the same content
    realizer.getAutoBoundsFeature().setMargin(new Insets(5, 5, 5, 5));
    // With margin 5, the same union gives (80, 80, 140, 90) without another call to
    // updateNodeSize.
    assertEquals(new Rectangle2D.Double(80, 80, 140, 90), realizer.getBoundingBox());
  }

  @Test
  public void aGroupFollowsAChildMovedOutOfItsBox() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    ResizableNodeRealizer realizer = new ResizableNodeRealizer();
    Node group = g.addNode(realizer);
    Node a = g.createNodeAt(15, 15);
    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(a), group);

    // the child box becomes (285,185,30,30); border insets 15
    g.setNodeCenter(a, 300, 200);
    // 285 - 15 = 270 and 185 - 15 = 170, and 30 + 2 * 15 = 60 on both axes.
    assertEquals(new Rectangle2D.Double(270, 170, 60, 60), realizer.getBoundingBox());
  }

  @Test
  public void aLabelAtTheTopAddsItsHeightToTheTopInset() {
    RealizedGraph g = new RealizedGraph();
    ResizableNodeRealizer realizer = new ResizableNodeRealizer();
    realizer.setSize(200, 200);
    g.addNode(realizer);
    realizer.setLabelText("group");
    NodeLabel label = realizer.getLabel();
    label.setModel(new SideLabelModel(SideLabelModel.INNER_NORTH));
    label.setParameter(Integer.valueOf(SideLabelModel.INNER_NORTH));
    Insets insets = new GroupNodeLayouter().getLabelInsets(realizer);
    // Math.rint rounds the label height to the nearest whole number for the int inset. The bottom
    // inset stays 0 because the label sits only at the top.
    assertEquals(Math.rint(label.getHeight()), insets.top, 0);
    assertEquals(0, insets.bottom);
  }
}
