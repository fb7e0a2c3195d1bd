package dalrarel.layout;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;

/**
 * A layout stage that hides the self-loops from the next layouter and afterwards routes each of
 * them around the upper left corner of its node (see {@link EdgeLayoutUtils#createSelfLoop}).
 */
public class SelfLoopLayouter extends AbstractEdgeRouter {

  public boolean canLayout(LayoutGraph graph) {
    // Loops are hidden here too, so the next layouter is asked about the same graph it would lay
    // out. The graph is left as it was.
    EdgeList loops = hideLoops(graph);
    boolean result = canLayoutNext(graph);
    restore(graph, loops);
    return result;
  }

  public void doLayout(LayoutGraph graph) {
    EdgeList loops = hideLoops(graph);
    // The finally block brings the loops back even when the next layouter throws.
    try {
      doLayoutNext(graph);
    } finally {
      restore(graph, loops);
    }
    // Loops are routed only after the next layouter has placed the nodes and the loops are back in
    // the graph.
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      EdgeLayoutUtils.createSelfLoop(graph, ec.edge());
    }
  }

  private EdgeList hideLoops(LayoutGraph graph) {
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isSelfLoop()) {
        loops.add(ec.edge());
        graph.removeEdge(ec.edge());
      }
    }
    return loops;
  }

  private void restore(LayoutGraph graph, EdgeList loops) {
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      // Loops are re-added in the order they were hidden.
      graph.addEdge(ec.edge());
    }
  }
}
