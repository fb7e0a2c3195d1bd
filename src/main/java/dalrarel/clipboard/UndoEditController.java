/*
 * Turns hierarchy edit events into undoable edits and tracks which graph is active. Edit events of
 * types 7, 6 and 8 become edge, node-membership and node-bends edits. Graph events other than
 * types 13 and 12 update the active graph before going to the superclass. While isBusy() reports
 * true, setActiveGraph merges graphs into pendingGraph instead. undo and redo clear pendingGraph
 * first, then apply it and notify listeners. Each edit reads and restores state through the owning
 * HierarchyCopy.
 */
package dalrarel.clipboard;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import graph.animation.UndoRedoManager;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.UndoableEdit;

public class UndoEditController extends UndoRedoManager implements GraphEventListener {

  private HierarchyCopy owner;
  private Graph activeGraph;
  private Graph pendingGraph = null;
  
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

  public UndoEditController(HierarchyCopy owner) {
    this.owner = owner;
  }

  public void onEvent(EditEvent event) {
    switch (event.getType()) {
      // Whether the edge crosses graphs decides which direction the edge edit treats as adding.
      case 7:
        Edge edge = (Edge) event.getData();
        Graph graph = event.getGraph();
        recordEdit(new EdgeInsertEdit(graph, edge, owner.isInterEdge(edge)));
        setActiveGraph(graph);
        break;
      case 6:
        Node node = (Node) event.getData(); 
        graph = event.getGraph();
        recordEdit(new NodeMembershipEdit(node));
        setActiveGraph(graph);
        break;
      // Unlike the other cases, this one leaves the active graph unchanged, and an empty queue
      // records nothing.
      case 8:
        NodeQueue nodeQueue = (NodeQueue) event.getData();
        if (!nodeQueue.isEmpty()) {
          nodeQueue.nodes().toFirst();
          node = (Node) event.getParent();
          // The queue is known to be non-empty here, which NodeBendsEdit.undo relies on when it
          // reads bends.first().
          recordEdit(new NodeBendsEdit(node, nodeQueue));
        }
        break;
    }
  }

  public void addGraphListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }
  
  public void removeGraphListener(PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
  
  public Graph getActiveGraph() {
    return activeGraph;
  }
  
  /**
   * While busy, graphs accumulate as a common ancestor. For example, pending A followed by B
   * becomes the common ancestor of A and B. When not busy, repeating the current graph returns
   * early.
   */
  public void setActiveGraph(Graph graph) {
    if (isBusy()) {
      if (pendingGraph == null) {
        pendingGraph = graph;
      } else {
        pendingGraph = owner.getCommonAncestor(pendingGraph, graph);
      }
    } else {
      if (activeGraph == graph) {
        return;
      }
      activeGraph = graph;
    }
  }

  /**
   * Types 13 and 12 skip the active-graph update but still reach the superclass handler.
   */
  public void onEvent(GraphEvent event) {
    byte type = event.getType();
    if (type != 13 &&
        type != 12) {
      setActiveGraph(event.getGraph());
    }
    super.onEvent(event);
  }

  public void redo() {
    pendingGraph = null;
    super.redo();
    // graphs touched while redoing were collected in pendingGraph
    if (pendingGraph != null) {
      setActiveGraph(pendingGraph);
      // Passing null as the old value makes PropertyChangeSupport fire even if the active graph
      // did not change.
      changeSupport.firePropertyChange("activeGraph", null, activeGraph);
      pendingGraph = null;
    }
  }
  
  public void undo() {
    pendingGraph = null;
    super.undo();
    // graphs touched while undoing were collected in pendingGraph
    if (pendingGraph != null) {
      setActiveGraph(pendingGraph);
      changeSupport.firePropertyChange("activeGraph", null, activeGraph);
      pendingGraph = null;
    }
  }

  /**
   * Leaves execute empty, so subclasses supply only undo and redo.
   */
  abstract class BaseEdit implements UndoableEdit {
    public void execute() { }
  }
  
  /**
   * When adding, the real endpoints are captured at construction. undo restores them, and redo
   * captures them again before clearing them. When not adding, the same steps run in the opposite
   * order.
   */
  class EdgeInsertEdit extends BaseEdit {
    
    boolean adding;
    Graph sourceGraph;
    Edge edge;
    Node targetNode;
    Node sourceNode;
    Graph savedGraph;
    
    public EdgeInsertEdit(Graph sourceGraph, Edge edge, boolean adding) {
      this.sourceGraph = sourceGraph;
      this.edge = edge;
      this.adding = adding;
      if (adding) {
        sourceNode = owner.getRealSource(edge);
        targetNode = owner.getRealTarget(edge);
      }
    }
    
    public void undo() {
      if (adding) {
        owner.setRealEndpoints(edge, sourceNode, targetNode);
      } else {
        sourceNode = owner.getRealSource(edge);
        targetNode = owner.getRealTarget(edge);
        owner.clearRealEndpoints(edge);
      }
    }
    
    public void redo() {
      if (adding) {
        sourceNode = owner.getRealSource(edge);
        targetNode = owner.getRealTarget(edge);
        owner.clearRealEndpoints(edge);
      } else {
        owner.setRealEndpoints(edge, sourceNode, targetNode);
      }
    }
    
  }

  /**
   * Same pattern as the edge edit, but it saves the node's inner graph and switches the node
   * between folder and normal form.
   */
  class NodeInsertEdit extends BaseEdit {
    
    boolean adding;
    Graph sourceGraph;
    Node node;
    Graph savedGraph;
    
    public NodeInsertEdit(Graph sourceGraph, Node node, boolean adding) {
      this.sourceGraph = sourceGraph;
      this.node = node;
      this.adding = adding;
      if (adding) {
        savedGraph = owner.getInnerGraph(node);
      }
    }
    
    public void undo() {
      if (adding) {
        owner.convertToFolderNode(node, savedGraph);
      } else {
        savedGraph = owner.getInnerGraph(node);
        owner.convertToNormalNode(node);
      }
    }
    
    public void redo() {
      if (adding) {
        savedGraph = owner.getInnerGraph(node);
        owner.convertToNormalNode(node);
      } else {
        owner.convertToFolderNode(node, savedGraph);
      }
    }
    
  }

  class NodeMembershipEdit extends BaseEdit {
    
    static final byte STATE_ADDED = 0;
    static final byte STATE_REPLACED = 1;
    static final byte STATE_REMOVED = 2;
    
    byte state;
    Graph savedGraph;
    Node node;
    
    public NodeMembershipEdit(Node node) {
      this.node = node;
      classify();
      if (state == STATE_REPLACED) {
        savedGraph = owner.getInnerGraph(node);
      }
    }
    
    /**
     * The group check runs first, so a node reported as both group and folder counts as removed.
     */
    void classify() {
      if (owner.isGroupNode(node)) {
        state = STATE_REMOVED;
      } else if (owner.isFolderNode(node)) {
        state = STATE_REPLACED;
      } else {
        state = STATE_ADDED;
      }
    }
    
    /**
     * Classifies the node's current form before converting it back to the form captured earlier,
     * so state always holds the form to return to next. Suppose the edit was built on a folder
     * node, which saved its inner graph. If the node is now normal, undo refolds it with that
     * graph. The next call sees a folder, saves its graph again and makes it normal.
     */
    public void undo() {
      byte previous = state;
      classify();
      if (state == STATE_REPLACED) {
        savedGraph = owner.getInnerGraph(node);
      }
      if (previous == STATE_REPLACED) {
        owner.convertToFolderNode(node, savedGraph);
      } else if (previous == STATE_ADDED) {
        owner.convertToNormalNode(node);
      } else if (previous == STATE_REMOVED) {
        owner.convertToGroupNode(node);
      }
    }
    
    public void redo() {
      // Because each call swaps forms, running undo again reverses the previous call.
      undo();
    }
    
  }
  
  class NodeBendsEdit extends BaseEdit {

    Node node;
    NodeQueue bends;

    NodeBendsEdit(Node node, NodeQueue bends) {
      this.node = node;
      this.bends = bends;
    }

    public void undo() {
      // Swaps the parent: it remembers the first queued node's current parent, reparents the whole
      // queue to the stored node, then keeps the old parent for the next call.
      Node tmp = owner.getParentNode(bends.first());
      owner.setParentNode(bends, node);
      node = tmp;
    }

    public void redo() {
      undo();
    }

  }

  class GraphBendsSwapEdit extends BaseEdit {
    
    Graph sourceGraph;
    Graph graph;
    NodeQueue bends;
    
    public GraphBendsSwapEdit(Graph sourceGraph, Graph graph, NodeQueue bends) {
      this.sourceGraph = sourceGraph;
      this.graph = graph;
      this.bends = bends;
    }

    /**
     * Moves the queued nodes into graph, while redo moves them to the anchor of graph's owner
     * node.
     */
    public void undo() {
      owner.moveToGraph(graph, bends);
    }

    public void redo() {
      owner.moveToAnchor(bends, owner.getOwnerNode(graph));
    }
    
  }

  class GraphBendsEdit extends BaseEdit {

    Graph graph;
    Graph targetGraph;
    NodeQueue bends;
    
    public GraphBendsEdit(Graph graph, Graph targetGraph, NodeQueue bends) {
      this.graph = graph;
      this.targetGraph = targetGraph;
      this.bends = bends;
    }

    /**
     * Mirrors GraphBendsSwapEdit, so here undo anchors the nodes at graph's owner node and redo
     * moves them into graph.
     */
    public void undo() {
      owner.moveToAnchor(bends, owner.getOwnerNode(graph));
    }

    public void redo() {
      owner.moveToGraph(graph, bends);
    }

  }
  
}
