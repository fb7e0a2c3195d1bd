/*
 * Base for per-node tree layout strategies. placeNodes tags every child of a node with a kind byte
 * from the subclass's computeKind. placeAssistants stores the right and left result maps and the
 * graph in fields, then calls the subclass's layoutNode, which can read child results through
 * getLeftResult and getRightResult.
 */
package dalrarel.tree.assistant;

import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

/**
 * A base implementation for layout strategies.
 *
 */
public abstract  class AbstractLayoutDelegate implements LayoutStrategy, Cloneable {
  protected DataMap leftMap;
  protected DataMap rightMap;
  protected LayoutGraph graph;

  protected DelegatingTreeLayouter.SubtreeResult getLeftResult(Node n) {
    return (DelegatingTreeLayouter.SubtreeResult) leftMap.get(n);
  }

  protected DelegatingTreeLayouter.SubtreeResult getRightResult(Node n) {
    return (DelegatingTreeLayouter.SubtreeResult) rightMap.get(n);
  }

  /**
   * Gives no NodeSplitter here; strategies that split a node override this.
   */
  public NodeSplitter createEdgeState(DelegatingTreeLayouter state, LayoutGraph graph, Node node) {
    return null;
  }

  public void placeNodes(Node n, DataAcceptor consumer) {
    graph = (LayoutGraph) n.getGraph();
    try {
      for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node child = e.target();
        consumer.set(child, computeKind(child));
      }
    } finally {
      // The graph is set only while computeKind runs, whereas placeAssistants leaves its graph in
      // place afterwards.
      graph = null;
    }
  }

  protected abstract byte computeKind(Node n);

  protected abstract DelegatingTreeLayouter.SubtreeResult layoutNode(Node n, byte kind);

  public DelegatingTreeLayouter.SubtreeResult placeAssistants(DataMap right, DataMap left, LayoutGraph graph, Node n, byte kind) {
    this.leftMap = left;
    this.rightMap = right;
    this.graph = graph;
    return layoutNode(n, kind);
  }
}
