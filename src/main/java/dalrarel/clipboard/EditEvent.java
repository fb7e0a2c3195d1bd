package dalrarel.clipboard;

import java.util.EventObject;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;

/**
 * A change of a {@link HierarchyCopy}, as sent to its {@link GraphEventListener}s. The types:
 * 0 a node was inserted, 1 a node was removed, 2 a node changed (its label), 3 nodes moved to
 * another graph, 4 a node changed in a way that may change its place among sorted siblings,
 * 6 the kind of a node (normal, group, folder) is about to change, 7 the real end nodes of an
 * edge are about to change, 8 nodes moved to another parent node, 10 a batch of changes begins,
 * 11 the batch ends.
 */
public class EditEvent extends EventObject {
  private final byte type;
  private final Object data;
  private final Node parent;
  private final Graph parentGraph;
  private final Graph graph;

  /**
   * An event about the data: a node, an edge or, for moves, a {@link NodeQueue}. For moves, the
   * parent is the parent node the nodes had before and the parent graph the graph they left.
   */
  public EditEvent(HierarchyCopy source, byte type, Object data, Node parent, Graph parentGraph) {
    // The source is always the hierarchy that made the event.
    super(source);
    this.type = type;
    this.data = data;
    this.parent = parent;
    this.parentGraph = parentGraph;
    // The graph is read from the data once, here. A move (type 3) is fired after the nodes have
    // moved, so getGraph gives the graph they entered and getParentGraph the one they left.
    this.graph = graphOf(data);
  }

  /**
   * An event about a single node, such as a label edit. The index is the node's index in its
   * graph; the event keeps the node itself.
   */
  public EditEvent(HierarchyCopy source, byte type, int index, Node node) {
    // The index is not kept. The parent is read from the hierarchy now, so a later change of
    // parent does not alter this event.
    this(source, type, node, source.getParentNode(node), node.getGraph());
  }

  private static Graph graphOf(Object data) {
    if (data instanceof Node) {
      return ((Node) data).getGraph();
    } else if (data instanceof Edge) {
      return ((Edge) data).getGraph();
    } else if (data instanceof NodeQueue && !((NodeQueue) data).isEmpty()) {
      // An empty queue has no first node and gives a null graph.
      return ((NodeQueue) data).first().getGraph();
    }
    return null;
  }

  public byte getType() {
    return type;
  }

  /**
   * The node, edge or node list the event is about.
   */
  public Object getData() {
    return data;
  }

  /**
   * The graph that held the data when the event was made; null for a node already removed.
   */
  public Graph getGraph() {
    return graph;
  }

  /**
   * The parent node the data had before a move, or null.
   */
  public Node getParent() {
    return parent;
  }

  /**
   * The graph the data left in a move.
   */
  public Graph getParentGraph() {
    return parentGraph;
  }
}
