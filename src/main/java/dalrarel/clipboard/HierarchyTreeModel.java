package dalrarel.clipboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import graph.animation.RealizedGraph;

/**
 * <P>
 * An adapter that presents the nodes of a hierarchy as a <CODE>TreeModel</CODE>.
 * The root of the tree is the hierarchy's root graph, the tree nodes are the
 * <CODE>Node</CODE> objects of the hierarchy.
 * <P>
 * This class listens to the events of the hierarchy it represents and keeps its
 * child lists up to date. It can keep all children in sorted order, just set a
 * Comparator with <CODE>setComparator(Comparator)</CODE>.
 */
public class HierarchyTreeModel implements TreeModel {

  /**
   * Listeners are kept in registration order and each fire loop calls them in that order.
   */
  ArrayList listeners = new ArrayList();
  HierarchyCopy model;
  /**
   * Child lists keyed by parent: a Node for nested nodes, the root graph for top-level ones. Lists
   * are created on first lookup and never dropped.
   */
  HashMap childLists = new HashMap();
  /**
   * Parent key recorded when a node is first looked up. A later removal then finds the list the
   * node was put in, even after the hierarchy has already reparented it. removeNode drops the
   * entry.
   */
  HashMap keyCache = new HashMap();
  Comparator comparator;
  /**
   * Selected nodes taken out of and put back into a child list, re-selected by flushPending.
   */
  Set pendingUpdates = new HashSet();

  /**
   * Create a new <CODE>TreeModel</CODE> over the given model.
   */
  public HierarchyTreeModel(HierarchyCopy model) {
    this.model = model;
    // The listener is registered before the initial fill, and the fill itself fires no tree
    // events.
    model.addGraphListener(new EventForwarder());
    addSubtree(model.getRootGraph());
  }

  // scan all the nodes of the model and add them
  private void addSubtree(Graph graph) {
    // Depth first: each node is added to its parent's list before the nodes of its inner graph.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node node = nc.node();
      insertNode(node);
      if (model.hasInnerGraph(node)) { 
        addSubtree(model.getInnerGraph(node));
      }
    }
  }
  
  /**
   * Set the comparator used to sort children of newly added or changed nodes.
   * Without a comparator children are kept in insertion order.
   */
  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }
  
  /**
   * Return the comparator used to maintain sorted order of children, if one is in use.
   */
  public Comparator getComparator() {
    return comparator;
  }
  
  private boolean hasComparator() {
    return (comparator != null);
  }

  // the parent node of a node, or the root graph for top level nodes
  private Object keyFor(Object child) {
    Object key = keyCache.get(child);
    if (null == key) {
      Node node = (Node)child;
      key = model.getParentNode(node);
      if (null == key) {
        key = model.getRootGraph();
      }
      keyCache.put(node, key);
    }
    return key;
  }

  // TreeModel API

  public void addTreeModelListener(TreeModelListener l) {
    listeners.add(l);
  }

  public Object getChild(Object parent, int index) {
    return childList(parent).get(index);
  }

  public int getChildCount(Object parent) {
    return childList(parent).size();
  }

  public int getIndexOfChild(Object parent, Object child) {
    return childList(parent).indexOf(child);
  }

  public Object getRoot() {
    return model.getRootGraph();
  }

  /**
   * A node no longer in a graph is a leaf; the root graph is never one.
   */
  public boolean isLeaf(Object node) { 
    if (node instanceof Node) {
      Node n = (Node)node;
      if (n.getGraph() == null) { 
        return true;
      } else if (model.isGroupNode(n)) {
        return false;
      } else if (model.hasInnerGraph(n)) {
        return false;
      }
      return true;
    }
    
    return false;
  }

  public void removeTreeModelListener(TreeModelListener l) {
    listeners.remove(l);
  }

  /**
   * Change the underlying graph to reflect the user's editing.
   * <P>
   * Sets the label text of the edited node to the string of the new value and
   * updates its graph and the graphs of all enclosing group nodes.
   */
  public void valueForPathChanged(TreePath path, Object newValue) {
    // The graph is marked changed before the label is set, and every enclosing group's graph is
    // then updated up to the top level. Each enclosing graph is cast to RealizedGraph.
    Object node = path.getLastPathComponent();
    if (node instanceof Node) {
      Node n = (Node)node;
      if (n.getGraph() instanceof RealizedGraph) { 
        RealizedGraph graph = (RealizedGraph)n.getGraph();
        graph.notifyNodesChanged(new NodeQueue(n).nodes());
        graph.setNodeLabelText(n, newValue.toString());
        graph.updateHandlers();
        HierarchyCopy h = HierarchyCopy.forGraph(graph);
        if (null != h) {
          // walk up through the enclosing group nodes
          Object tmp = h.getOwnerNode(graph);
          while (tmp != null) {
            graph = (RealizedGraph)((Node)tmp).getGraph();
            graph.updateHandlers();
            tmp = h.getOwnerNode(graph);
          }
        }
      }
    }
  }

  private int indexOfNode(Object node) {
    ArrayList list = childList(keyFor(node));
    return list.indexOf(node);
  }

  /**
   * With a comparator the list must already be sorted by it. Lists filled before setComparator are
   * not re-sorted. A negative search result x gives the insertion point -x - 1, e.g. -3 inserts at
   * index 2; for an equal element the new node goes at the found index. Returns the index used,
   * for the event.
   */
  private int insertNode(Object node) {
    ArrayList list = childList(keyFor(node));
    if (hasComparator()) {
      int x = Collections.binarySearch(list, node, comparator);
      if (x < 0) {
        x = (-x) - 1;
      }
      list.add(x, node);
      return x;
    }
    
    list.add(node);
    return list.size() - 1;
  }

  /**
   * Returns -1 if the node is not in its list; the cached key is then kept.
   */
  private int removeNode(Object child) {
    List list = childList(keyFor(child));
    int x = list.indexOf(child);
    if (x >= 0) {
      list.remove(x);
      keyCache.remove(child);
    }
    return x;
  }

  /**
   * Never returns null, so getChildCount on an unknown parent is 0 and leaves an empty list in the
   * map.
   */
  private ArrayList childList(Object node) {
    ArrayList result = (ArrayList)childLists.get(node);
    if (null == result) {
      result = new ArrayList();
      childLists.put(node, result);
    }
    return result;
  }

  // remember a selected node so that its selection can be restored later
  void markPending(Node n) {
    // Nodes outside a graph and unselected nodes are not recorded.
    RealizedGraph g = (RealizedGraph)n.getGraph();
    if (null == g) {
      return;
    }
    if (g.isNodeSelected(n)) {
      pendingUpdates.add(n);
    }
  }

  // restore the selection of the remembered nodes
  void flushPending() {
    // Nodes removed from their graph since being recorded are skipped; the set is always emptied.
    for (Iterator i = pendingUpdates.iterator(); i.hasNext(); ) {
      Node n = (Node)i.next();
      RealizedGraph g = (RealizedGraph)n.getGraph();
      if (null != g) {  
        g.setNodeSelected(n, true);
      }
    }
    pendingUpdates.clear();
  }


  /**
   * Return a <CODE>Comparator</CODE> that sorts according to 
   * <CODE>Object.toString()</CODE>.
   */
  public static Comparator naturalComparator() {
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        return o1.toString().compareTo(o2.toString());
      }
    };
  }

  /**
   * Return a <CODE>Comparator</CODE> that sorts <CODE>Node</CODE> objects
   * so that they appear in order of their label text.
   */
  public static Comparator labelComparator() {
    // Both nodes must belong to a RealizedGraph.
    return new Comparator() {
      public int compare(Object o1, Object o2) {
        Node n1 = (Node)o1;
        Node n2 = (Node)o2;
        RealizedGraph g1 = (RealizedGraph)n1.getGraph();
        RealizedGraph g2 = (RealizedGraph)n2.getGraph();
        return g1.getNodeLabelText(n1).compareTo(g2.getNodeLabelText(n2));
      }
    };
  }

  /**
   * Return a <CODE>Comparator</CODE> that sorts normal nodes of the given hierarchy
   * after the other nodes and otherwise by label text.
   */
  public static Comparator groupComparator(HierarchyCopy tree) {
    return new GroupComparator(tree);
  }

  // Sorts normal nodes after the others, then by label text
  static class GroupComparator implements Comparator {
    HierarchyCopy tree;
    GroupComparator(HierarchyCopy tree) {
      this.tree = tree;
    }
    public int compare(Object o1, Object o2) {
      Node n1 = (Node)o1;
      Node n2 = (Node)o2;
      boolean b1 = tree.isNormalNode(n1);
      boolean b2 = tree.isNormalNode(n2);
      if (b1 && !b2) {
        return 1;
      } else if (!b1 && b2) {
        return -1;
      }
      
      String s1 = ((RealizedGraph)n1.getGraph()).getNodeLabelText(n1);
      String s2 = ((RealizedGraph)n1.getGraph()).getNodeLabelText(n2);
      if (b1 == b2) {  // both equal
        return s1.compareTo(s2);
      }
      return 0;
    }
  }

  private static final byte REMOVED = 0;
  private static final byte INSERTED = 1;
  private static final byte CHANGED = 2;
  private static final byte STRUCTURE_CHANGED = 3;
  
  /**
   * An event held back during a batch, with the listener method it is meant for.
   */
  private static final class PendingEvent {
    TreeModelEvent event;
    byte type;
    PendingEvent(TreeModelEvent event, byte type) {
      this.event = event;
      this.type = type;
    }
    // for when just one listener will do
    void fire(TreeModelListener l) {
      switch (type) {
        case REMOVED: l.treeNodesRemoved(event); break;
        case INSERTED: l.treeNodesInserted(event); break;
        case CHANGED: l.treeNodesChanged(event); break;
        case STRUCTURE_CHANGED: l.treeStructureChanged(event); break;
        default: throw new IllegalArgumentException("Unknown event type " + type);
      }
    }
    // fires the event to all given listeners
    void fireAll(ArrayList listeners) {
      switch (type) {
        case REMOVED: 
          for (int i = 0; i < listeners.size(); i++) {
            ((TreeModelListener)listeners.get(i)).treeNodesRemoved(event);
          }
          break;
        case INSERTED: 
          for (int i = 0; i < listeners.size(); i++) {
            ((TreeModelListener)listeners.get(i)).treeNodesInserted(event);
          }
          break;
        case CHANGED: 
          for (int i = 0; i < listeners.size(); i++) {
            ((TreeModelListener)listeners.get(i)).treeNodesChanged(event);
          }
          break;
        case STRUCTURE_CHANGED: 
          for (int i = 0; i < listeners.size(); i++) {
            ((TreeModelListener)listeners.get(i)).treeStructureChanged(event);
          }
          break;
        default: throw new IllegalArgumentException("Unknown event type " + type);
      }
    }
  }
  
  // Read graph events and forward to TreeModel listeners
  private class EventForwarder implements GraphEventListener {
    // batchDepth counter for batch mode
    private int batchDepth;
    // list of pending events in batch mode
    private List pending = new ArrayList();
    /**
     * Not read by the shown code.
     */
    private int spare = 0;

    /**
     * Translates the events of the hierarchy into tree model events.
     * <P>
     * Inside a batch the events are collected. When the outermost batch ends,
     * a single pending event is fired as it is, more than one pending event
     * results in a structure change event.
     */
    public void onEvent(EditEvent event) {
      switch (event.getType()) {
        case 0: { // node inserted
          Node n = (Node)event.getData();
          Object[] pathToParent = model.getParentPath(n);
          // The node is inserted into its list before the event is built, because the event
          // carries the index it got.
          int[] which = {insertNode(n)};
          Object[] inserted = {n};
          TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, inserted);
          if (batchDepth == 0) {
            fireNodesInserted(ev);
          } else {
            pending.add(new PendingEvent(ev, INSERTED));
          }
          break; 
        }

        case 1: { // node removed
          Node n = (Node)event.getData();
          Object[] pathToParent = model.getParentPath(n);
          Object[] removed = {n};
          // The index is taken before the event is built; -1 if the node was not listed.
          int[] which = {removeNode(n)};
          TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, removed);
          if (batchDepth == 0) {
            fireNodesRemoved(ev);
          } else {
            pending.add(new PendingEvent(ev, REMOVED));
          }
          break; 
        }

        // Only sent on to the tree if a comparator is set; then handled exactly like a change.
        case 4: // only relevant if the children are sorted
          if (!hasComparator()) {
            break;
          }
          // fall through
        case 2: { // node changed
          Node n = (Node)event.getData();
          Object[] pathToParent = model.getParentPath(n);

          // if no comparator, just send update
          if (!hasComparator()) {
            int[] which = {indexOfNode(n)};
            Object[] changed = {n};
            TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, changed);
            if (batchDepth == 0) {
              fireNodesChanged(ev);
            } else {
              pending.add(new PendingEvent(ev, CHANGED));
            }
          } else { // put at new location
            // With a comparator the node may belong at another index, so it is removed and
            // reinserted. Listeners get a removal and then an insertion instead of a change, and
            // its selection is restored afterwards.
            markPending(n);
            int index = removeNode(n);
            int[] which = {index};
            Object[] removedChildren = {n};
            TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, removedChildren);
            if (batchDepth == 0) {
              fireNodesRemoved(ev);
            } else {
              pending.add(new PendingEvent(ev, REMOVED));
            }

            which = new int[] {insertNode(n)};
            Object[] inserted = {n};
            ev = new TreeModelEvent(this, pathToParent, which, inserted);
            if (batchDepth == 0) {
              fireNodesInserted(ev);
              flushPending();
            } else {
              pending.add(new PendingEvent(ev, INSERTED));
            }
          }
          break; 
        }

        case 3:
        case 8: { // nodes moved
          NodeQueue queue = (NodeQueue)event.getData();
          // Removals are reported under the graph the nodes left; insertions under the new parent
          // of the first node, so all nodes in the queue are assumed to share that parent.
          Object[] pathToParent = model.getGraphPath(event.getParentGraph(), true);
          // protocol is: remove then reinsert
          for (NodeCursor nc = queue.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            markPending(n);
            int index = removeNode(n);
            int[] which = {index};
            Object[] removedChildren = {n};
            TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, removedChildren);
            if (batchDepth == 0) {
              fireNodesRemoved(ev);
            } else {
              pending.add(new PendingEvent(ev, REMOVED));
            }
          }

          Object[] pathToTarget = model.getParentPath(queue.first());
          for (NodeCursor nc = queue.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            int[] which = {insertNode(n)};
            Object[] inserted = {n};
            TreeModelEvent ev = new TreeModelEvent(this, pathToTarget, which, inserted);
            if (batchDepth == 0) {
              fireNodesInserted(ev);
              flushPending();
            } else {
              pending.add(new PendingEvent(ev, INSERTED));
            }
            // the content of a moved group node is inserted as well
            if (model.hasInnerGraph(n)) { 
              // The moved node keeps its own child list, so only events are fired for its content,
              // not new list entries.
              fireChildrenInserted(n);
            }
          }
          break;
        }

        case 10: // batch start
          batchDepth++;
          break;
          
        case 11: // batch end
          // fire tree update/s
          batchDepth--;
          // Nested batches only flush when the outermost one ends.
          if (batchDepth == 0) {
            // if more than one event is pending, fire structure changed 
            // on lowest common ancestor (if > 500 just send root)
            if (pending.size() > 1) {
              if (pending.size() > 500) {
                fireStructureChanged(new TreeModelEvent(this, new Object[]{getRoot()}));
              } else {
                Graph lca = null;
                for (int i = 0, s = pending.size(); i < s; i++) {
                  // The last component of an event path is the parent of the changed node, either
                  // a Node or the root graph.
                  Object child = ((PendingEvent)pending.get(i)).event.getTreePath().getLastPathComponent();
                  if (!(child instanceof Node)) { // the root is involved
                    lca = model.getRootGraph();
                    break;
                  }
                  // For a Node parent this is the graph that contains it; a parent no longer in a
                  // graph adds nothing to the ancestor.
                  Graph g = ((Node)child).getGraph();
                  if (null == lca) {
                    lca = g;
                  } else if (null != g) { // only non-null graphs
                    lca = model.getCommonAncestor(lca, g);
                  }
                }
                if (null != lca) {
                  // get path for common ancestor
                  Object[] pathToCommonAncestor = model.getGraphPath(lca);
                  // fire event
                  TreePath common = new TreePath(pathToCommonAncestor);
                  fireStructureChanged(new TreeModelEvent(this, common));
                } else {
                  // no common ancestor, send update to root
                  fireStructureChanged(new TreeModelEvent(this, new Object[]{getRoot()}));
                }
              }
            } else {
              // otherwise fire the pending event as it is
              for (int i = 0, s = pending.size(); i < s; i++) {
                ((PendingEvent)pending.get(i)).fireAll(listeners);
              }
            }
            // now we can flush the list
            pending.clear();
            // and the selected nodes...
            flushPending();
          }
          break;
          
        default: break;
      }
    }

    // recursively fire insertion events for the content of a node's inner graph
    private void fireChildrenInserted(Node n) {
      Graph graph = model.getInnerGraph(n);
      Object[] pathToParent = model.getGraphPath(graph);
      int[] which = {0};
      Object[] inserted = {null};
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        n = nc.node();
        // indexOfNode, not insertNode: the content is already in its lists and must not be added
        // twice.
        which[0] = indexOfNode(n);
        inserted[0] = n;
        TreeModelEvent ev = new TreeModelEvent(this, pathToParent, which, inserted);
        if (batchDepth == 0) {
          fireNodesInserted(ev);
        } else {
          pending.add(new PendingEvent(ev, INSERTED));
        }
        if (model.hasInnerGraph(n)) { 
          fireChildrenInserted(n);
        }
      }
    }
    
    private void fireNodesInserted(TreeModelEvent ev) {
      for (int i = 0; i < listeners.size(); i++) {
        ((TreeModelListener)listeners.get(i)).treeNodesInserted(ev);
      }
    }

    private void fireNodesChanged(TreeModelEvent ev) {
      for (int i = 0; i < listeners.size(); i++) {
        ((TreeModelListener)listeners.get(i)).treeNodesChanged(ev);
      }
    }

    private void fireStructureChanged(TreeModelEvent ev) {
      for (int i = 0; i < listeners.size(); i++) {
        ((TreeModelListener)listeners.get(i)).treeStructureChanged(ev);
      }
    }

    private void fireNodesRemoved(TreeModelEvent ev) {
      for (int i = 0; i < listeners.size(); i++) {
        ((TreeModelListener)listeners.get(i)).treeNodesRemoved(ev);
      }
    }

  }

}
