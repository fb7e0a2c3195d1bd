package dalrarel.layout;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;

/**
 * A layout stage that runs the next layouter and then moves the ends of the edges to the borders
 * of their nodes. The shape of a node is given by the {@link IntersectionCalculator} that the data
 * map under {@link IntersectionCalculator#SOURCE} (for the source end of an edge) or
 * {@link IntersectionCalculator#TARGET} (for the target end) holds for the edge. An end without a
 * calculator, or whose calculator finds no border point, stays where it is.
 */
public class PortIntersectionEdgeRouter extends AbstractEdgeRouter {

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutNext(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The next layouter runs first, so the clipping works on the points it leaves.
    doLayoutNext(graph);
    DataMap sourceCalculators = graph.getDataMap(IntersectionCalculator.SOURCE);
    DataMap targetCalculators = graph.getDataMap(IntersectionCalculator.TARGET);
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      EdgeLayout path = graph.getEdgeLayout(e);
      if (sourceCalculators != null) {
        IntersectionCalculator calc = (IntersectionCalculator) sourceCalculators.get(e);
        // The point after the source end: the first bend, or the target end when the path has no
        // bends.
        Corner next = path.pointCount() > 0 ? path.getPoint(0) : graph.getTargetPointAbs(e);
        Corner p = clip(graph, calc, e.source(), graph.getSourcePointAbs(e), next);
        if (p != null) {
          // The source end is moved before the target is handled. For a path without bends, the
          // target is then clipped towards the new source point.
          graph.setSourcePointAbs(e, p);
        }
      }
      if (targetCalculators != null) {
        IntersectionCalculator calc = (IntersectionCalculator) targetCalculators.get(e);
        // For the target end, the neighbour is the last bend.
        Corner next = path.pointCount() > 0 ? path.getPoint(path.pointCount() - 1)
            : graph.getSourcePointAbs(e);
        Corner p = clip(graph, calc, e.target(), graph.getTargetPointAbs(e), next);
        if (p != null) {
          graph.setTargetPointAbs(e, p);
        }
      }
    }
  }

  /**
   * The point where the line from the end point to the next point of the path leaves the node,
   * or null.
   */
  private static Corner clip(LayoutGraph graph, IntersectionCalculator calc, Node v, Corner end,
      Corner next) {
    // An edge without a calculator in this map keeps its end.
    if (calc == null) {
      return null;
    }
    // Works in absolute coordinates against the node's layout. A null result leaves the end
    // unchanged.
    return calc.intersect(graph.getNodeLayout(v), end.x, end.y, next.x, next.y);
  }
}
