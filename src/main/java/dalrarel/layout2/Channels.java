package dalrarel.layout2;

import dalrarel.core.base.EdgeList;
import dalrarel.hull.Corner;
import dalrarel.layout.NodeBox;
import dalrarel.layout.PortConstraint;

/**
 * The space around nodes in which self-loops are routed. Each node gets a {@link Channel}; each
 * side of the node, numbered 0 (north), 1 (east), 2 (south) and 3 (west) in clockwise order, is
 * cut into three {@link Segment}s: the middle one ({@link Channel#segmentAt}) for loops that
 * leave and enter at the same side, the one next to the following side
 * ({@link Channel#firstSegment}) and the one next to the preceding side
 * ({@link Channel#secondSegment}) for loops around a corner.
 * <p>
 * A channel is used in two passes. In the first pass every loop asks each segment it uses for
 * its {@link Segment#length() length} and, if it passes along a whole side, the channel for that
 * side's {@link Channel#offset(int) offset}; this counts the lines each segment needs. Then
 * {@link Channel#layout()} fixes the geometry, and the second pass asks the same questions in the
 * same order, now getting the actual distances: the k-th loop of a segment gets the k-th line
 * from the node and the k-th port from the corner, so loops around one corner nest without
 * crossing.
 */
class Channels
{
  /** The distance between neighbouring loop lines, and between the node and the first line. */
  public static final double SPACING = 10;

  /**
   * The side index (0 north, 1 east, 2 south, 3 west) of the given port constraint side,
   * turned clockwise by the given number of quarter turns.
   *
   * @param side one of the side constants of {@link PortConstraint}
   * @param turns the number of quarter turns
   */
  static int rotate(byte side, int turns)
  {
    int index;
    switch (side)
    {
      case PortConstraint.EAST:
        index = 1;
        break;
      case PortConstraint.SOUTH:
        index = 2;
        break;
      case PortConstraint.WEST:
        index = 3;
        break;
      // Any other value, NORTH included, maps to 0.
      default:
        index = 0;
    }
    // The mask wraps modulo 4, also for negative turns. Example: WEST (3) turned by 2 gives 5 & 3
    // = 1, east. A turn of -1 from NORTH gives -1 & 3 = 3, west.
    return (index + turns) & 0x3;
  }

  /**
   * The channel of one node.
   */
  static class Channel
  {
    /** The loops of the node, in the order in which they are routed. */
    EdgeList edges = new EdgeList();

    private NodeBox box;
    private final Segment[] middle = new Segment[4];
    private final Segment[] first = new Segment[4];
    private final Segment[] second = new Segment[4];
    /** The distance of the last line handed out along each whole side. */
    private final double[] offsets = new double[4];

    Channel(NodeBox box)
    {
      this.box = box;
      for (int side = 0; side < 4; side++)
      {
        // Part 0 is the middle, 1 lies next to the following side and -1 next to the preceding
        // side.
        middle[side] = new Segment(this, side, 0);
        first[side] = new Segment(this, side, 1);
        second[side] = new Segment(this, side, -1);
      }
    }

    /** The middle segment of the side. */
    Segment segmentAt(int side)
    {
      return middle[side];
    }

    /** The segment of the side next to the following side (side + 1). */
    Segment firstSegment(int side)
    {
      return first[side];
    }

    /** The segment of the side next to the preceding side (side - 1). */
    Segment secondSegment(int side)
    {
      return second[side];
    }

    /** Sets the node box the segments lie on. */
    void setNodeBounds(NodeBox box)
    {
      this.box = box;
      for (int side = 0; side < 4; side++)
      {
        // Segments read the box from the channel, so it must be set before they are placed again.
        middle[side].place();
        first[side].place();
        second[side].place();
      }
    }

    /**
     * Ends the counting pass: lines along a whole side start beyond the farthest line any of its
     * segments needs, and every segment starts again at its first line and port.
     */
    void layout()
    {
      for (int side = 0; side < 4; side++)
      {
        // Lines along a whole side start beyond every segment line of that side. Example: lengths
        // 20, 10 and 30 give an offset of 30, and the first offset() call then returns 40.
        offsets[side] = Math.max(middle[side].length,
            Math.max(first[side].length, second[side].length));
        // Both counters go back to zero, so the second pass hands out the same distances in the
        // same order as the first.
        middle[side].reset();
        first[side].reset();
        second[side].reset();
      }
    }

    /** The distance from the side of the next line that runs along the whole side. */
    double offset(int side)
    {
      // The value is raised before it is returned, so the first line lies SPACING beyond the
      // start.
      offsets[side] += SPACING;
      return offsets[side];
    }
  }

  /**
   * A third of one side of a node.
   */
  static class Segment
  {
    /** The loop ends that have a port on this segment. */
    EdgeList edges = new EdgeList();
    /** The start point of the segment: x on the east and west sides, y on the north and south. */
    double xPosition;
    double yPosition;

    private final Channel channel;
    private final int side;
    /** 1 next to the following side, -1 next to the preceding side, 0 in the middle. */
    private final int part;
    /** The distance of the last line handed out. */
    private double length;
    /** The number of ports handed out. */
    private int ports;
    /** The end of the segment where the ports start, and the direction they run in. */
    private double start;
    private double direction;
    private double span;

    Segment(Channel channel, int side, int part)
    {
      this.channel = channel;
      this.side = side;
      this.part = part;
      place();
    }

    /** Computes the position of the segment from the node box. */
    void place()
    {
      NodeBox box = channel.box;
      // Sides 0 and 2 run along x, sides 1 and 3 along y.
      boolean horizontal = (side & 0x1) == 0;
      double lo = horizontal ? box.getX() : box.getY();
      double hi = lo + (horizontal ? box.getWidth() : box.getHeight());
      // Example: a side of 90 gives segments of 30, and the middle segment starts at lo + 30.
      span = (hi - lo) / 3;
      // The corner with the following side lies at the high end for north and east.
      boolean followingAtHigh = side == 0 || side == 1;
      if (part == 0)
      {
        start = lo + span;
        direction = 1;
      }
      else if ((part == 1) == followingAtHigh)
      {
        start = hi;
        direction = -1;
      }
      else
      {
        start = lo;
        direction = 1;
      }
      // The reported start is the lower end of the segment, whichever way its ports run.
      double from = Math.min(start, start + direction * span);
      Corner p = pointAt(from, 0);
      xPosition = p.x;
      yPosition = p.y;
    }

    void reset()
    {
      length = 0;
      ports = 0;
    }

    /**
     * The point at the given coordinate along the side (x on the north and south sides, y on the
     * east and west sides) and the given distance outside the node.
     */
    Corner pointAt(double along, double distance)
    {
      NodeBox box = channel.box;
      switch (side)
      {
        case 0:
          return new Corner(along, box.getY() - distance);
        case 1:
          return new Corner(box.getX() + box.getWidth() + distance, along);
        case 2:
          return new Corner(along, box.getY() + box.getHeight() + distance);
        default:
          return new Corner(box.getX() - distance, along);
      }
    }

    double xAt(double along, double distance)
    {
      return pointAt(along, distance).x;
    }

    double yAt(double along, double distance)
    {
      return pointAt(along, distance).y;
    }

    /**
     * The coordinate along the side of the next port: the ports of the segment's loop ends are
     * spread evenly, the first one nearest to the corner (or to the start of the middle segment).
     */
    double coordinate()
    {
      ports++;
      // All loop ends of the segment must be in edges before the first call. Example: 2 ends on a
      // span of 30 give ports at 10 and 20 from start.
      return start + direction * ports * span / (edges.size() + 1);
    }

    /** The distance from the side of the next line. */
    double length()
    {
      // Pre-increment: the first line lies SPACING from the node.
      length += SPACING;
      return length;
    }

    /** Sets the distance of the last line handed out. */
    void setLength(double length)
    {
      this.length = length;
    }
  }
}
