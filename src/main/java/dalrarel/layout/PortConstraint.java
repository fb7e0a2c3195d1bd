package dalrarel.layout;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;

/**
 * Restricts the side of its node at which an edge end may connect. A strong constraint also keeps
 * the end point where it is. Constraints are kept in edge maps under
 * {@link LayoutKeys#SOURCE_PORT_CONSTRAINTS} and {@link LayoutKeys#TARGET_PORT_CONSTRAINTS}.
 */
public class PortConstraint
{
  /** No side is given: the edge end may connect at any side. */
  public static final byte ANY_SIDE = 0;
  /** The upper side of the node. */
  public static final byte NORTH = 1;
  /** The lower side of the node. */
  public static final byte SOUTH = 2;
  /** The right side of the node. */
  public static final byte EAST = 4;
  /** The left side of the node. */
  public static final byte WEST = 8;

  /**
   * Stored as given. For a combined value such as NORTH | EAST, every isAt method and isUnset
   * return false.
   */
  private final byte side;
  private final boolean strong;

  private PortConstraint(byte side, boolean strong)
  {
    this.side = side;
    this.strong = strong;
  }

  /**
   * A weak constraint for the given side.
   */
  public static PortConstraint of(byte side)
  {
    // Weak: only the side is kept, not the end point.
    return new PortConstraint(side, false);
  }

  /**
   * A constraint for the given side; a strong one also keeps the end point.
   */
  public static PortConstraint of(byte side, boolean strong)
  {
    return new PortConstraint(side, strong);
  }

  /**
   * The constraint of the edge at its source, or null if there is none.
   */
  public static PortConstraint getSourceConstraint(LayoutGraph graph, Edge e)
  {
    return lookUp(graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS), e);
  }

  /**
   * The constraint of the edge at its target, or null if there is none.
   */
  public static PortConstraint getTargetConstraint(LayoutGraph graph, Edge e)
  {
    return lookUp(graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS), e);
  }

  private static PortConstraint lookUp(DataMap map, Edge e)
  {
    // A graph without the map gives null for every edge.
    return map == null ? null : (PortConstraint) map.get(e);
  }

  /**
   * The side: one of {@link #ANY_SIDE}, {@link #NORTH}, {@link #SOUTH}, {@link #EAST} and
   * {@link #WEST}.
   */
  public byte getDirection()
  {
    return side;
  }

  /**
   * Whether the end point must stay where it is.
   */
  public boolean isStrong()
  {
    return strong;
  }

  /**
   * Whether no side is given.
   */
  public boolean isUnset()
  {
    return side == ANY_SIDE;
  }

  public boolean isAtNorth()
  {
    return side == NORTH;
  }

  public boolean isAtSouth()
  {
    return side == SOUTH;
  }

  public boolean isAtEast()
  {
    return side == EAST;
  }

  public boolean isAtWest()
  {
    return side == WEST;
  }

  public String toString()
  {
    // The side is printed as its number, for example 4 for EAST.
    return "PortConstraint[side=" + side + (strong ? ", strong]" : "]");
  }
}
