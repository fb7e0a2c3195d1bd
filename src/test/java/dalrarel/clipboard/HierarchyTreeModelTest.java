/*
 * Checks the tree model over the grouping hierarchy: the graph is the root and group nodes list
 * their children. Changes to the hierarchy, a batch of removals and a label edit must each reach
 * listeners as tree model events. A recorder keeps the kind of each event in order, so whole
 * sequences can be compared as text.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import graph.animation.RealizedGraph;

public class HierarchyTreeModelTest {

  /** Records the kind of each tree model event. */
  static class Recorder implements TreeModelListener {
    /**
     * A raw list of strings, whose toString gives the "[a, b]" form that the assertions compare.
     */
    ArrayList events = new ArrayList();

    public void treeNodesChanged(TreeModelEvent e) {
      events.add("changed");
    }

    public void treeNodesInserted(TreeModelEvent e) {
      events.add("inserted");
    }

    public void treeNodesRemoved(TreeModelEvent e) {
      events.add("removed");
    }

    public void treeStructureChanged(TreeModelEvent e) {
      events.add("structure");
    }
  }

  @Test
  public void aGroupListsItsChildrenUnderIt() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    Node group = g.createLabeledNodeAt(0, 0, "group");
    Node a = g.createLabeledNodeAt(0, 0, "a");
    Node b = g.createLabeledNodeAt(0, 0, "b");
    Node c = g.createLabeledNodeAt(0, 0, "c");
    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(new Node[] {a, b}), group);

    HierarchyTreeModel model = new HierarchyTreeModel(h);
    Object root = model.getRoot();
    assertSame(g, root);
    // The root lists group and c, with c at index 1, because a and b now sit under group.
    assertEquals(2, model.getChildCount(root));
    assertSame(c, model.getChild(root, 1));
    assertEquals(2, model.getChildCount(group));
    assertSame(b, model.getChild(group, 1));
    assertFalse(model.isLeaf(group));
    assertTrue(model.isLeaf(a));
  }

  @Test
  public void theModelFollowsTheHierarchy() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    Node group = g.createLabeledNodeAt(0, 0, "group");
    h.convertToGroupNode(group);
    HierarchyTreeModel model = new HierarchyTreeModel(h);
    // Children are ordered by label, so a comes before b whatever order they were added in.
    model.setComparator(HierarchyTreeModel.labelComparator());
    Recorder recorder = new Recorder();
    model.addTreeModelListener(recorder);

    Node b = g.createLabeledNodeAt(0, 0, "b");
    Node a = g.createLabeledNodeAt(0, 0, "a");
    h.setParentNode(new NodeQueue(new Node[] {b, a}), group);
    assertEquals(0, model.getIndexOfChild(g, group));
    assertSame(a, model.getChild(group, 0));
    // Each new node is first inserted at the root, then removed from it and inserted under group,
    // one event per node.
    assertEquals("[inserted, inserted, removed, removed, inserted, inserted]", recorder.events.toString());

    // a batch of changes reaches the tree as one structure change
    g.firePreEvent();
    g.removeNode(a);
    g.removeNode(b);
    g.firePostEvent();
    assertEquals(0, model.getChildCount(group));
    // The two removals between firePreEvent and firePostEvent arrive as a single structure change
    // at the end.
    assertEquals("structure", recorder.events.get(recorder.events.size() - 1));
  }

  @Test
  public void aLabelEditIsAChangeOfTheNode() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    g.addEventListener(new RealizerChangeListener());
    Node a = g.createLabeledNodeAt(0, 0, "a");
    HierarchyTreeModel model = new HierarchyTreeModel(h);
    Recorder recorder = new Recorder();
    model.addTreeModelListener(recorder);
    g.setNodeLabelText(a, "b");
    // With the listener on the graph, a label edit is reported once, as a change.
    assertEquals("[changed]", recorder.events.toString());
  }
}
