package dalrarel.layout.grouping;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.LayoutGraph;

/**
 * The group hierarchy of a graph, read from the data maps under {@link GroupingKeys#NODE_ID_KEY},
 * {@link GroupingKeys#PARENT_ID_KEY} and {@link GroupingKeys#GROUP_FLAG_KEY} when it is created. The nodes
 * at the top level are the children of the root, which is <code>null</code>. Without those maps
 * every node is at the top level and no node is a group node.
 */
public class LayoutChecker {
  private final LayoutGraph graph;
  private final DataMap groupMarks;
  /** The parent of each node that has one. */
  private HashMap parents = new HashMap();
  /** The children of each node that has some, and of the root under the key null. */
  private HashMap children = new HashMap();

  public LayoutChecker(LayoutGraph graph) {
    this.graph = graph;
    this.groupMarks = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
    DataMap ids = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
    DataMap parentIds = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
    HashMap nodeById = new HashMap();
    if (ids != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // When two nodes have the same id, the one the cursor reaches last wins.
        nodeById.put(ids.get(nc.node()), nc.node());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      Object parentId = parentIds == null ? null : parentIds.get(v);
      // A parent id that matches no node, or no id map at all, leaves the node at the top level.
      Node parent = parentId == null ? null : (Node) nodeById.get(parentId);
      // A node named as its own parent is put at the top level.
      if (parent == v) {
        parent = null;
      }
      if (parent != null) {
        parents.put(v, parent);
      }
      // The root's children are kept under the key null, which HashMap allows.
      childList(parent).add(v);
    }
  }

  private NodeQueue childList(Node v) {
    NodeQueue list = (NodeQueue) children.get(v);
    if (list == null) {
      list = new NodeQueue();
      children.put(v, list);
    }
    return list;
  }

  /**
   * Whether the node is marked as a group node.
   */
  public boolean isGroupNode(Node v) {
    return groupMarks != null && groupMarks.getBool(v);
  }

  /**
   * The group node that contains the node, or null for a node at the top level.
   */
  public Node nextNode(Node v) {
    return (Node) parents.get(v);
  }

  /**
   * The root of the hierarchy, which stands for the whole graph: <code>null</code>.
   */
  public Node getRoot() {
    return null;
  }

  /**
   * A new list of the nodes directly contained in the node; for the root, the nodes at the top
   * level.
   */
  public NodeQueue getChildren(Node v) {
    NodeQueue list = (NodeQueue) children.get(v);
    // A copy, so callers may change it.
    return list == null ? new NodeQueue() : new NodeQueue(list.nodes());
  }

  /**
   * A new list of the nodes contained in the node at any depth, each group before its contents;
   * for the root, all nodes.
   */
  public NodeQueue getDescendants(Node v) {
    NodeQueue result = new NodeQueue();
    NodeQueue open = getChildren(v);
    while (!open.isEmpty()) {
      Node w = open.pop();
      result.add(w);
      NodeQueue inner = (NodeQueue) children.get(w);
      if (inner != null) {
        for (NodeCursor nc = inner.nodes(); nc.ok(); nc.next()) {
          open.add(nc.node());
        }
      }
    }
    return result;
  }

  /**
   * Whether the node lies inside the group node, at any depth.
   */
  private boolean isInside(Node v, Node group) {
    // The node itself counts as inside, so edges ending at the group node are included. For the
    // root, null, nothing is inside and no edges are found.
    for (Node p = v; p != null; p = nextNode(p)) {
      if (p == group) {
        return true;
      }
    }
    return false;
  }

  /**
   * The edges that come from outside the group node and end at the group node or inside it.
   */
  public EdgeList getEdgesGoingIn(Node group) {
    return crossingEdges(group, true);
  }

  /**
   * The edges that start at the group node or inside it and end outside of it.
   */
  public EdgeList getEdgesGoingOut(Node group) {
    return crossingEdges(group, false);
  }

  private EdgeList crossingEdges(Node group, boolean in) {
    EdgeList result = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node inner = in ? e.target() : e.source();
      Node outer = in ? e.source() : e.target();
      // An edge with both ends inside, such as a self-loop at the group, is not crossing.
      if (isInside(inner, group) && !isInside(outer, group)) {
        result.add(e);
      }
    }
    return result;
  }

  /**
   * Releases the hierarchy.
   */
  public void dispose() {
    // Afterwards every node looks like it is at the top level and nothing has children; group
    // marks still answer.
    parents.clear();
    children.clear();
  }

  /**
   * Whether the box of every group node contains the boxes of the nodes inside it.
   */
  public static boolean isValid(LayoutGraph graph) {
    LayoutChecker checker = new LayoutChecker(graph);
    boolean valid = true;
    // Only direct parent and child pairs are compared, and the loop stops at the first box that
    // does not contain its child. A graph without hierarchy is valid.
    for (Iterator it = checker.parents.entrySet().iterator(); valid && it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      valid = graph.getFrame((Node) entry.getValue()).contains(graph.getFrame((Node) entry.getKey()));
    }
    checker.dispose();
    return valid;
  }

  /**
   * Whether the graph has no real hierarchy: no node lies inside a group node.
   */
  public static boolean isDegenerate(LayoutGraph graph) {
    LayoutChecker checker = new LayoutChecker(graph);
    // Group marks alone do not count; only nodes that have a parent do.
    boolean degenerate = checker.parents.isEmpty();
    checker.dispose();
    return degenerate;
  }
}
