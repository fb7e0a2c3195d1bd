package dalrarel.samelayer.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.hull.Corner;
import dalrarel.layout.NodeBox;

/**
 * A row of port places along one side of a node (0 north, 1 east, 2 south, 3 west). Places are
 * measured along the side from one of its corners: either clockwise around the node (from the
 * north-west corner on the north side, from the north-east corner on the east side, and so on) or
 * counter-clockwise. The edges of the channel take the places in their list order, the first edge
 * at the start, the others at the channel's spacing.
 */
public class ChannelCost
{
  private final NodeBox box;
  private final int side;
  private final boolean clockwise;
  private final EdgeList edges = new EdgeList();
  private double spacing;
  private double start;
  /** The number of offsets handed out since the start was set. */
  private int used;

  public ChannelCost(NodeBox box, int side, boolean clockwise)
  {
    this.box = box;
    this.side = side;
    this.clockwise = clockwise;
  }

  /** Adds an edge after the others. */
  public void append(Edge edge)
  {
    edges.add(edge);
  }

  /** Adds an edge before the others. */
  public void prepend(Edge edge)
  {
    edges.addFirst(edge);
  }

  public int size()
  {
    return edges.size();
  }

  /** The edges in the order of their places. */
  public EdgeList getEdges()
  {
    return edges;
  }

  /** Sets the distance between neighbouring places. */
  public void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }

  /** Sets the place of the first edge, measured from the corner, and starts handing out anew. */
  public void setStart(double start)
  {
    this.start = start;
    this.used = 0;
  }

  /** Where the next channel on the side starts: one spacing after the last place. */
  public double getEnd()
  {
    // Does not depend on how many offsets were handed out. For example, start 10, three edges and
    // spacing 5 give 25, one spacing past the last place at 20.
    return start + edges.size() * spacing;
  }

  /** The place of the next edge, measured from the corner. */
  public double nextOffset()
  {
    // Post-increment, so the first call after setStart returns start itself. With start 10 and
    // spacing 5 the calls return 10, 15, 20.
    return start + (used++) * spacing;
  }

  /**
   * The point at the given place, the given distance outside the side, as an offset from the
   * node center.
   */
  public Corner toPoint(double place, double distance)
  {
    double w = box.getWidth() * 0.5;
    double h = box.getHeight() * 0.5;
    // Counter-clockwise places are mirrored across the side, so both directions can use the
    // clockwise formulas below.
    double along = clockwise ? place : getSideLength() - place;
    switch (side)
    {
      case 0:
        // North: x grows from the west corner, and the point lies above the top edge.
        return new Corner(-w + along, -h - distance);
      case 1:
        // East: y grows from the north corner downward.
        return new Corner(w + distance, -h + along);
      case 2:
        // South: x shrinks from the east corner.
        return new Corner(w - along, h + distance);
      default:
        // Also catches any side value other than 0 to 2: it is treated as west, with y shrinking
        // from the south corner.
        return new Corner(-w - distance, h - along);
    }
  }

  private double getSideLength()
  {
    // Even sides (north, south) run along the width, odd sides along the height.
    return (side & 1) == 0 ? box.getWidth() : box.getHeight();
  }
}
