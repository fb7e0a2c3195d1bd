/*
 * These tests cover group handling: a row layouter that fits grouped nodes into their group node's
 * box, a placer that computes group bounds with a minimum size and an alignment, and a checker
 * that reads the group hierarchy. The static helper group registers the three node maps under the
 * grouping keys that these parts read, and other tests in the package also use it. Each test
 * builds a fresh graph through node from LayoutCoreTest.
 */
package dalrarel.layout.grouping;

import static dalrarel.layout.LayoutCoreTest.node;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Dimension2;
import dalrarel.layout.DefaultGraph;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.core.layout.grouping.GroupingKeys;

public class GroupingTest {

  /** Registers the group maps: each node is its own id, and the given group contains the children. */
  public static void group(LayoutGraph g, Node group, Node[] children) {
    // Each node becomes its own id and each parent entry is a node object, so ids and parents
    // compare by identity.
    NodeMap ids = g.createNodeMap();
    NodeMap parents = g.createNodeMap();
    NodeMap groups = g.createNodeMap();
    // Only nodes that exist at this call get an id, so the helper must run after the last node has
    // been created.
    Node[] all = g.getNodeArray();
    for (int i = 0; i < all.length; i++) {
      ids.set(all[i], all[i]);
    }
    for (int i = 0; i < children.length; i++) {
      parents.set(children[i], group);
    }
    // Only the given node is flagged as a group; every other node has no flag entry.
    groups.setBool(group, true);
    g.setProvider(GroupingKeys.NODE_ID_KEY, ids);
    g.setProvider(GroupingKeys.PARENT_ID_KEY, parents);
    g.setProvider(GroupingKeys.GROUP_FLAG_KEY, groups);
  }

  private static Rectangle2D box(LayoutGraph g, Node v) {
    // The node box is copied into a Rectangle2D so that the asserts can use getMaxX and
    // intersects.
    NodeBox b = g.getNodeLayout(v);
    return new Rectangle2D.Double(b.getX(), b.getY(), b.getWidth(), b.getHeight());
  }

  @Test
  public void groupRowIsPlacedAtItsGroupNode() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 200, 0, 10, 10);
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 40, 0, 20, 20);
    Node c = node(g, 0, 100, 20, 20);
    g.createEdge(a, b);
    group(g, group, new Node[] {a, b});
    LayerRowLayouter rows = new LayerRowLayouter();
    rows.setGridSize(10);
    rows.doLayout(g);

    // The group box must start at a, end at b's right side, and keep clear of c, which is not a
    // member.
    Rectangle2D groupBox = box(g, group);
    assertEquals(60, groupBox.getWidth(), 0);
    assertEquals(groupBox.getX(), g.getX(a), 1e-9);
    assertEquals(groupBox.getY(), g.getY(a), 1e-9);
    assertEquals(groupBox.getMaxX(), box(g, b).getMaxX(), 1e-9);
    assertFalse(groupBox.intersects(box(g, c)));
  }

  @Test
  public void groupKeepsItsRowSizeWithoutGrid() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 200, 0, 10, 10);
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 40, 0, 20, 20);
    g.createEdge(a, b);
    group(g, group, new Node[] {a, b});
    // Without setGridSize, the default grid is used; the second test expects the same 60 width as
    // the gridded first test.
    new LayerRowLayouter().doLayout(g);

    assertEquals(60, box(g, group).getWidth(), 0);
    // A height of 20 matches the single row of a and b, each 20 high.
    assertEquals(20, box(g, group).getHeight(), 0);
  }

  @Test
  public void groupBoundsGrowToTheMinimumSize() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 100, 50, 40, 20);
    AlignedNodePlacer placer = new AlignedNodePlacer();
    placer.setMinSize(new Dimension2(100, 10));
    placer.setXAlignment(0.25);
    // The minimum height of 10 is below a's 20, so the height stays 20 and y stays 50.
    Rectangle2D bounds = placer.calcBounds(g, group, new NodeQueue(a));
    // 60 more width, a quarter of it to the left
    assertEquals(new Rectangle2D.Double(85, 50, 100, 20), bounds);
  }

  @Test
  public void checkerReadsTheHierarchy() {
    DefaultGraph g = new DefaultGraph();
    Node group = node(g, 0, 0, 10, 10);
    Node a = node(g, 0, 0, 10, 10);
    Node b = node(g, 0, 0, 10, 10);
    g.createEdge(b, a);
    group(g, group, new Node[] {a});
    LayoutChecker checker = new LayoutChecker(g);
    assertEquals(group, checker.nextNode(a));
    // b has no parent entry, so it has no next node.
    assertNull(checker.nextNode(b));
    // The root's children are the group and b, since a sits inside the group; the descendants of
    // null cover all three nodes.
    assertEquals(2, checker.getChildren(checker.getRoot()).size());
    assertEquals(3, checker.getDescendants(null).size());
    // The edge from b to a enters the group, because a is inside it, and no edge leaves the group.
    assertEquals(1, checker.getEdgesGoingIn(group).size());
    assertEquals(0, checker.getEdgesGoingOut(group).size());
    assertFalse(LayoutChecker.isDegenerate(g));
  }
}
