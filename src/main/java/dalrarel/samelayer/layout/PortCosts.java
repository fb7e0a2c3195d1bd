package dalrarel.samelayer.layout;

import dalrarel.layout.NodeBox;

/**
 * The port places on the four sides of a node (0 north, 1 east, 2 south, 3 west). Each side has
 * a left and a right channel, which run clockwise around the node, the right one after the left
 * one, and a middle channel, which runs counter-clockwise from the other end of the side.
 */
public class PortCosts
{
  /**
   * The node whose width and height give the side lengths.
   */
  private final NodeBox box;
  private final ChannelCost[] left = new ChannelCost[4];
  private final ChannelCost[] right = new ChannelCost[4];
  private final ChannelCost[] middle = new ChannelCost[4];

  public PortCosts(NodeBox box)
  {
    this.box = box;
    // The channel getters take sides 0 to 3 only; any other side throws an
    // ArrayIndexOutOfBoundsException.
    for (int side = 0; side < 4; side++)
    {
      left[side] = new ChannelCost(box, side, true);
      right[side] = new ChannelCost(box, side, true);
      // The middle channel gets false, as it runs counter-clockwise, unlike the left and right
      // ones.
      middle[side] = new ChannelCost(box, side, false);
    }
  }

  public ChannelCost getLeftChannel(int side)
  {
    return left[side];
  }

  public ChannelCost getRightChannel(int side)
  {
    return right[side];
  }

  public ChannelCost getMiddleChannel(int side)
  {
    return middle[side];
  }

  /** The length of the side: the width for north and south, the height for east and west. */
  public double getSideLength(int side)
  {
    // Odd sides (east 1, west 3) take the height, even sides (north 0, south 2) the width.
    return (side & 1) == 0 ? box.getWidth() : box.getHeight();
  }
}
