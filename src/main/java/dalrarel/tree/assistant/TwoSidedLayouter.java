/*
 * Splits a node's children into two halves, each laid out by its own strategy. createEdgeState
 * hands back a NodeSplit. Its splitNode puts two copies of the node between the node and its
 * children and assigns firstLayouter and secondLayouter to them; its restoreNode undoes this.
 * placeAssistants then merges the child shapes into the node's RoutingNode, aligned according to
 * side. placeNodes does nothing, and computeKind and layoutNode throw.
 */
package dalrarel.tree.assistant;

import java.util.ArrayList;

import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Delegates to two other strategies to place the two halves of a node's
 * children.
 */
public class TwoSidedLayouter extends EdgeRouterBase {
  public final static byte sideLeft = 0;
  public final static byte sideRight = 1;

  private final LayoutStrategy firstLayouter;
  private final LayoutStrategy secondLayouter;
  /**
   * The side to layout.
   */
  private byte side;

  /**
   * Creates a new instance.
   * @param mode the mode of this strategy.
   * @param first the strategy for the first half of the children.
   * @param second the strategy for the second half of the children.
   */
  public TwoSidedLayouter(Kind mode,
                          LayoutStrategy first,
                          LayoutStrategy second) {
    super(mode);

    firstLayouter = first;
    secondLayouter = second;
  }

  public NodeSplitter createEdgeState(DelegatingTreeLayouter state, LayoutGraph graph, Node node) {
    return new NodeSplit(graph, node);
  }

  public void placeNodes(Node n, DataAcceptor consumer) {
  }

  public DelegatingTreeLayouter.SubtreeResult placeAssistants(DataMap right, DataMap left,
                                      LayoutGraph graph, Node node,
                                      byte kind) {
    // A node without children keeps the result already stored for it in the right map.
    if (node.outDegree() == 0) {
      return (DelegatingTreeLayouter.SubtreeResult) right.get(node);
    }
    rightMap = right;
    leftMap = left;
    this.graph = graph;
    this.assistants = new ArrayList<>();
    RoutingNode rn = getNodeShape(node);
    double minX = rn.getMinX();
    double minY = rn.getMinY();
    double maxX = rn.getMaxX();
    double maxY = rn.getMaxY();
    double centerX = rn.centerX();
    double centerY = rn.centerY();
    NodeQueue leftSubTree = getLeftChildren(node);
    NodeQueue rightSubTree = getRightChildren(node);
    // With sideLeft, each second-half child is moved so its shape's min x meets the node's min x
    // and the centers line up vertically. Any other side value centers it horizontally with its
    // min y on the node's min y. side starts at sideLeft, since a byte field defaults to 0.
    for (int i = 0; i < leftSubTree.size(); i++) {
      Node child = (Node) leftSubTree.get(i);
      RoutingNode rn2 = routingNodeOf(child);
      RoutingNode crn = getNodeShape(child);
      if (side == sideLeft) {
        rn2.translateX(-crn.getMinX() + minX);
        rn2.translateY(-crn.centerY() + centerY);
      } else {
        rn2.translateX(-crn.centerX() + centerX);
        rn2.translateY(-crn.getMinY() + minY);
      }

      rn.merge(rn2);
    }

    // The first half mirrors this, aligning the shapes' max x or max y with the node's instead.
    for (int i = 0; i < rightSubTree.size(); i++) {
      Node child = (Node) rightSubTree.get(i);
      RoutingNode rn2 = routingNodeOf(child);
      RoutingNode crn = getNodeShape(child);
      if (side == sideLeft) {
        rn2.translateX(-crn.getMaxX() + maxX);
        rn2.translateY(-crn.centerY() + centerY);
      } else {
        rn2.translateX(-crn.centerX() + centerX);
        rn2.translateY(-crn.getMaxY() + maxY);
      }

      rn.merge(rn2);
    }
    rn.complete();
    return rn.toResult();
  }

  /**
   * Returns the first outDegree/2 children in edge order; with 5 children, the first 2.
   */
  protected NodeQueue getRightChildren(Node node) {
    NodeQueue result = new NodeQueue();
    int half = node.outDegree() / 2;
    int i = 0;
    for (Edge next = node.firstOutEdge(); next != null; next = next.nextOutEdge()) {
      if (i >= half) {
        break;
      }
      result.add(next.target());
      i++;
    }
    return result;
  }

  /**
   * Returns the children from index outDegree/2 on, so an odd middle child lands here; with 5
   * children, the last 3.
   */
  protected NodeQueue getLeftChildren(Node node) {
    NodeQueue result = new NodeQueue();
    int half = node.outDegree() / 2;
    int i = 0;
    for (Edge next = node.firstOutEdge(); next != null; next = next.nextOutEdge()) {
      if (i >= half) {
        result.add(next.target());
      }
      i++;
    }
    return result;
  }

  /**
   * Throws because this class's placeNodes and placeAssistants never call it.
   */
  protected byte computeKind(Node n) {
    throw new IllegalArgumentException("Should not reach");
  }

  protected RoutingNode layoutNode(Node n, byte kind) {
    throw new IllegalArgumentException("Should not reach");
  }

  /**
   * Sets how the two halves of the children are aligned to the node.
   * 
   * @param side <code>TwoSidedLayouter.sideLeft</code> or
   * <code>TwoSidedLayouter.sideRight</code>
   */
  public void setSide(byte side) {
    this.side = side;
  }

  /**
   * The property set by <code>setSide(byte)</code>.
   * @return <code>TwoSidedLayouter.sideRight</code> or
   * <code>TwoSidedLayouter.sideLeft</code>.
   */
  public byte getSide() {
    return side;
  }

  public LayoutStrategy getSecondLayouter() {
    return secondLayouter;
  }

  public LayoutStrategy getFirstLayouter() {
    return firstLayouter;
  }

  private class NodeSplit implements NodeSplitter {
    private LayoutGraph graph;
    private Node node;
    private Node firstPart;
    private Node secondPart;

    NodeSplit(LayoutGraph graph, Node node) {
      this.graph = graph;
      this.node = node;
    }

    public void splitNode(DataAcceptor consumer, DataAcceptor leftLayouter, DataAcceptor rightLayouter) {
      // Each part copies the node's size and location and is assigned its strategy through
      // consumer.
      NodeBox box = graph.getNodeLayout(node);
      //create a first subtree
      firstPart = graph.createNode();
      NodeBox b = graph.getNodeLayout(firstPart);
      b.setSize(box.getWidth(), box.getHeight());
      b.setLocation(box.getX(), box.getY());
      consumer.set(firstPart, firstLayouter);
      //create a second subtree
      secondPart = graph.createNode();
      b = graph.getNodeLayout(secondPart);
      b.setSize(box.getWidth(), box.getHeight());
      b.setLocation(box.getX(), box.getY());
      consumer.set(secondPart, secondLayouter);

      // The first outDegree/2 edges go to firstPart and the rest to secondPart, the same split
      // that getRightChildren and getLeftChildren use.
      int half = node.outDegree() / 2;
      int i = 0;
      for (Edge next = node.firstOutEdge(); next != null; ) {
        // The next edge is read before changeEdge moves the current edge off this node; after the
        // move, its nextOutEdge would walk the other node's list.
        Edge nextEdge = next.nextOutEdge();
        if (i < half) {
          graph.changeEdge(next, firstPart, next.target());
        } else {
          graph.changeEdge(next, secondPart, next.target());
        }
        next = nextEdge;
        i++;
      }
      // After this, the node's only out-edges lead to the two parts.
      graph.createEdge(node, firstPart);
      graph.createEdge(node, secondPart);
    }

    /**
     * Must follow splitNode, since firstPart and secondPart are null until then. Each part's
     * out-edges return to the node before that part is removed, caching the next edge for the same
     * reason as in splitNode.
     */
    public void restoreNode() {
      for (Edge next = firstPart.firstOutEdge(); next != null; ) {
        Edge nextEdge = next.nextOutEdge();
        graph.changeEdge(next, node, next.target());
        next = nextEdge;
      }
      graph.removeNode(firstPart);
      for (Edge next = secondPart.firstOutEdge(); next != null; ) {
        Edge nextEdge = next.nextOutEdge();
        graph.changeEdge(next, node, next.target());
        next = nextEdge;
      }
      graph.removeNode(secondPart);
    }

  }
}
