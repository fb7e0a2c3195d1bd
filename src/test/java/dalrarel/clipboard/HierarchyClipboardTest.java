/*
 * Copies a graph holding a group with two children and a folder with an inner graph, pastes it
 * back, and counts the groups, folders, their children, inner nodes and edges.
 */
package dalrarel.clipboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

public class HierarchyClipboardTest {

  @Test
  public void aPastedGroupKeepsItsChildrenAndItsFolderItsContent() {
    RealizedGraph g = new RealizedGraph();
    HierarchyCopy h = new HierarchyCopy(g);
    Node group = g.createNodeAt(0, 0);
    Node a = g.createNodeAt(10, 10);
    Node b = g.createNodeAt(50, 10);
    g.createEdge(a, b);
    h.convertToGroupNode(group);
    h.setParentNode(new NodeQueue(new Node[] {a, b}), group);
    Node folder = g.createNodeAt(200, 0);
    RealizedGraph inner = (RealizedGraph) h.getHierarchyGraphFactory().createGraph(g);
    inner.createNodeAt(0, 0);
    h.convertToFolderNode(folder, inner);

    HierarchyClipboard clipboard = new HierarchyClipboard(new OverviewPanel(g));
    // Copies every top-level node: the group, a, b and the folder.
    clipboard.copyToClipBoard(g, g.nodes());
    NodeQueue pasted = clipboard.pasteFromClipBoard(g);
    // The pasted queue holds 5 nodes, while the top-level count grows from 4 to 8 and the edge
    // count from 1 to 2.
    assertEquals(5, pasted.size());
    assertEquals(8, g.nodeCount());
    assertEquals(2, g.edgeCount());
    int groups = 0;
    int folders = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (h.isGroupNode(n)) {
        groups++;
        assertEquals(2, h.getChildren(n).size());
      }
      if (h.isFolderNode(n)) {
        folders++;
        assertEquals(1, h.getInnerGraph(n).nodeCount());
      }
    }
    // The original group and its copy each have two children, and each folder's inner graph has
    // its one node.
    assertEquals(2, groups);
    assertEquals(2, folders);
  }
}
