package dalrarel.samelayer.layout;

import dalrarel.hull.Corner;

/**
 * A point at a node, such as a port, given by the place of a slot along a side and the distance
 * from that side.
 */
abstract class AnchorBase
{
  /** The x offset of the point from the node center. */
  public abstract double offsetX(double slot, double child);

  /** The y offset of the point from the node center. */
  public abstract double offsetY(double slot, double child);

  /** The point itself. */
  public abstract Corner anchorPoint(double slot, double child);
}
