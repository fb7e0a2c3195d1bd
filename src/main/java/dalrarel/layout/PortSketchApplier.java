package dalrarel.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;

/**
 * Takes port constraints from the present drawing: each edge end gets the side of its node at
 * which it connects now.
 */
public class PortSketchApplier
{
  /**
   * Stores a {@link PortConstraint} for both ends of every edge of the cursor.
   *
   * @param sourceMap receives the constraints at the sources
   * @param sourceStrong whether the constraints at the sources are strong
   * @param targetMap receives the constraints at the targets
   * @param targetStrong whether the constraints at the targets are strong
   */
  public void apply(LayoutGraph graph, EdgeCursor edges, EdgeMap sourceMap, boolean sourceStrong,
      EdgeMap targetMap, boolean targetStrong)
  {
    // Advances the caller's cursor to its end; the cursor cannot be reused afterwards.
    for (; edges.ok(); edges.next())
    {
      Edge e = edges.edge();
      EdgeLayout path = graph.getEdgeLayout(e);
      // Needed only when an end sits exactly at its node's center; it then decides the side.
      Corner towardsSource = path.pointCount() > 0 ? path.getPoint(0) : graph.getTargetPointAbs(e);
      Corner towardsTarget = path.pointCount() > 0 ? path.getPoint(path.pointCount() - 1)
          : graph.getSourcePointAbs(e);
      // The side comes from the end's offset relative to the node, while the fallback points are
      // absolute.
      sourceMap.set(e, PortConstraint.of(
          sideOf(graph, e.source(), graph.getSourcePoint(e), towardsSource), sourceStrong));
      targetMap.set(e, PortConstraint.of(
          sideOf(graph, e.target(), graph.getTargetPoint(e), towardsTarget), targetStrong));
    }
  }

  /**
   * The side of the node at which an end point with the given offset from the node center lies.
   * An end point at the center counts for the side towards the next point of the path.
   */
  private static byte sideOf(LayoutGraph graph, Node v, Corner offset, Corner next)
  {
    double dx = offset.x;
    double dy = offset.y;
    // Only an exact (0, 0) offset falls back; a tiny offset decides the side by itself.
    if (dx == 0 && dy == 0)
    {
      dx = next.x - graph.getCenterX(v);
      dy = next.y - graph.getCenterY(v);
      if (dx == 0 && dy == 0)
      {
        // The neighbour also lies at the center, so no direction can be found.
        return PortConstraint.ANY_SIDE;
      }
    }
    // Offsets are compared relative to the node size, so that the side whose border is nearest
    // in that scale wins: a point at (10, 4) of a 40 x 10 node lies at the lower side.
    double w = Math.max(graph.getWidth2(v), 1);
    // A floor of 1 keeps nodes of zero width or height from dividing by zero.
    double h = Math.max(graph.getHeight2(v), 1);
    // Ties go to north or south. Offset (20, 5) on a 40 x 10 node gives 0.5 against 0.5, so SOUTH.
    // With y growing downward, a negative dy is NORTH.
    if (Math.abs(dy) / h >= Math.abs(dx) / w)
    {
      return dy < 0 ? PortConstraint.NORTH : PortConstraint.SOUTH;
    }
    return dx < 0 ? PortConstraint.WEST : PortConstraint.EAST;
  }
}
