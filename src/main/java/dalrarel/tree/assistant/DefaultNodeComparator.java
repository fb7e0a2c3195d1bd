package dalrarel.tree.assistant;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.layout.LayoutGraph;

/**
 * Orders the out edges of a node by the position of their targets, from left to right and, at the
 * same x, from top to bottom, so that a layout keeps the order of the children as drawn.
 */
public class DefaultNodeComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    Edge e1 = (Edge) o1;
    Edge e2 = (Edge) o2;
    // Both edges are read through the graph of the first, so they must belong to the same layout
    // graph.
    LayoutGraph graph = (LayoutGraph) e1.getGraph();
    int c = Double.compare(graph.getCenterX(e1.target()), graph.getCenterX(e2.target()));
    if (c != 0) {
      return c;
    }
    // Ties in x fall back to y; equal centers compare as 0.
    return Double.compare(graph.getCenterY(e1.target()), graph.getCenterY(e2.target()));
  }
}
