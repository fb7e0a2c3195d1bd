package dalrarel.layout;

/**
 * A place where an edge end may connect to its node: a side of the node, and for a fixed
 * candidate also the offset of the end point from the node center. Each candidate has a cost; a
 * router prefers cheap candidates. The candidates of the edges are kept in edge maps under
 * {@link #SOURCE_CANDIDATES_KEY} and {@link #TARGET_CANDIDATES_KEY}.
 */
public class PortCandidate
{
  /** Key of the edge map that gives the candidates (a collection) of each edge at its source. */
  public static final Object SOURCE_CANDIDATES_KEY = "PortCandidate.SOURCE_CANDIDATES_KEY";

  /** Key of the edge map that gives the candidates (a collection) of each edge at its target. */
  public static final Object TARGET_CANDIDATES_KEY = "PortCandidate.TARGET_CANDIDATES_KEY";

  /**
   * Offsets from the node center; the free factory methods always leave them 0.
   */
  private final double xOffset;
  private final double yOffset;
  private final int direction;
  private final boolean fixed;
  private final double cost;

  /**
   * Private, so a candidate comes only from create (free) or createFixed (fixed).
   */
  private PortCandidate(double xOffset, double yOffset, int direction, boolean fixed, double cost)
  {
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.direction = direction;
    this.fixed = fixed;
    this.cost = cost;
  }

  /**
   * A free candidate at the given side (a {@link PortConstraint} side), without cost.
   */
  public static PortCandidate create(int direction)
  {
    return new PortCandidate(0, 0, direction, false, 0);
  }

  /**
   * A free candidate at the given side with the given cost.
   */
  public static PortCandidate create(int direction, double cost)
  {
    return new PortCandidate(0, 0, direction, false, cost);
  }

  /**
   * A fixed candidate at the given offset from the node center, without cost.
   */
  public static PortCandidate createFixed(double xOffset, double yOffset, int direction)
  {
    return createFixed(xOffset, yOffset, direction, 0);
  }

  /**
   * A fixed candidate at the given offset from the node center.
   */
  public static PortCandidate createFixed(double xOffset, double yOffset, int direction, double cost)
  {
    return new PortCandidate(xOffset, yOffset, direction, true, cost);
  }

  public double getXOffset()
  {
    return xOffset;
  }

  public double getYOffset()
  {
    return yOffset;
  }

  /**
   * The x offset as seen inside a {@link LayoutStageGroup} of the given orientation, that is in
   * its turned coordinates.
   */
  public double getXOffset(byte orientation)
  {
    // Both horizontal orientations swap the axes. Offset (3, 5) is seen as (5, 3) for
    // LEFT_TO_RIGHT, as (5, -3) for RIGHT_TO_LEFT and as (3, -5) for BOTTOM_TO_TOP.
    boolean quarter = orientation == LayoutStageGroup.LEFT_TO_RIGHT || orientation == LayoutStageGroup.RIGHT_TO_LEFT;
    return quarter ? yOffset : xOffset;
  }

  /**
   * The y offset as seen inside a {@link LayoutStageGroup} of the given orientation.
   */
  public double getYOffset(byte orientation)
  {
    switch (orientation)
    {
      case LayoutStageGroup.LEFT_TO_RIGHT:
        return xOffset;
      case LayoutStageGroup.RIGHT_TO_LEFT:
        return -xOffset;
      case LayoutStageGroup.BOTTOM_TO_TOP:
        return -yOffset;
      // Every other orientation value leaves y as it is.
      default:
        return yOffset;
    }
  }

  /**
   * The side of the candidate, as the sides of {@link PortConstraint}.
   */
  public int getDirection()
  {
    return direction;
  }

  /**
   * Whether the candidate lies at the given side. A candidate without a side lies at every side.
   */
  public boolean isInDirection(int side)
  {
    // The side is a bit mask. ANY_SIDE is 0 and would fail the & test, so it is matched
    // explicitly. A side argument such as NORTH | SOUTH (3) matches a candidate at either side. An
    // argument of 0 matches only ANY_SIDE candidates.
    return direction == PortConstraint.ANY_SIDE || (direction & side) != 0;
  }

  /**
   * Whether the candidate has a fixed offset.
   */
  public boolean isFixed()
  {
    return fixed;
  }

  public double getCost()
  {
    return cost;
  }
}
