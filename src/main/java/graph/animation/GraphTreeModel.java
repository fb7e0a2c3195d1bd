/*
 * Presents a Graph to Swing as a two-level TreeModel: a sentinel root whose children are the
 * graph's nodes, each a leaf. Listeners are kept in a Chain and are told of changes only when
 * fireTreeStructureChanged is called, since nothing else notifies them.
 */
package graph.animation;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;

public class GraphTreeModel implements TreeModel {

  private Graph graph;
  // Sentinel root; the graph's nodes are its only children.
  private Object root = new String("ROOT");

  private Chain listeners;


  public GraphTreeModel(Graph graph) {
    this.graph = graph;
    listeners = new Chain();
  }

  public Object getChild(Object parent, int index) {
    if (parent == root) {
      NodeCursor nc = graph.nodes();
      // Walks from the first node each call, so reaching a child costs index steps.
      for (int i = 0; i < index; i++)
        nc.next();
      return nc.node();
    } else return null;
  }

  public int getChildCount(Object parent) {
    if (parent == root) return graph.nodeCount();
    else return 0;
  }

  public int getIndexOfChild(Object parent, Object child) {
    // Uses the node's own index as its position, so Node.index() must agree with the order
    // graph.nodes() yields.
    if (parent == root) return ((Node) child).index();
    else return 0;
  }

  public Object getRoot() {
    return root;
  }

  public boolean isLeaf(Object node) {
    // Every object other than the sentinel root counts as a leaf.
    if (node!= root) return true; else return false;
  }

  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(l);
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  public void valueForPathChanged(TreePath path, Object value) {
  }

  public void fireTreeStructureChanged() {
    Cursor2 cur = listeners.cursor();
    while(cur.ok()) {
      ((TreeModelListener) cur.current()).treeStructureChanged(new TreeModelEvent(root, new TreePath(root)));      
      cur.next();
    }
  }

}
