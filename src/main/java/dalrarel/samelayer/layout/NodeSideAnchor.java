package dalrarel.samelayer.layout;

/**
 * A NodeSideAnchor computes a point as offset from one side of a node bounding box.
 */
class NodeSideAnchor extends AnchorBase
{

  //index of the node side, 0 to 3
  protected int           side;

  //horizontal or vertical orientation
  protected boolean       horizontal;

  //the box of the node the anchor belongs to
  protected dalrarel.layout.NodeBox node;

  /**
   * 
   * @param node
   *          The box of the node.
   * @param side
   *          The index of the node side.
   * @param horizontal
   *          The orientation of the port - horizontal or vertical.
   */
  public NodeSideAnchor(dalrarel.layout.NodeBox node,
      int side, boolean horizontal)
  {
    this.node = node;
    this.side = side;
    this.horizontal = horizontal;
  }


  /**
   * Returns the x offset of the anchor relative to the node center.
   */
  public double offsetX(double slot, double child)
  {
    // Side 1 and 3 offsets use child to go outward; sides 0 and 2 use slot to go inward, and the
    // two orientations number the sides differently.
    if (horizontal)
    {
      switch (side)
      {
      case 0:
        return node.getWidth() * 0.5 - slot;
      case 1:
        return node.getWidth() * 0.5 + child;
      case 2:
        return node.getWidth() * -0.5 + slot;
      case 3:
        return node.getWidth() * -0.5 - child;
      default:
        // Any side outside 0 to 3 is rejected here.
        throw new RuntimeException("Cannot be!");
      }
    }
    else
    {
      switch (side)
      {
      case 0:
        return node.getWidth() * -0.5 + slot;
      case 1:
        return node.getWidth() * 0.5 + child;
      case 2:
        return node.getWidth() * 0.5 - slot;
      case 3:
        return node.getWidth() * -0.5 - child;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }
  }


  /**
   * Returns the y offset of the anchor relative to the node center.
   */
  public double offsetY(double slot, double child)
  {
    if (horizontal)
    {
      switch (side)
      {
      case 0:
        return node.getHeight() * -0.5 - child;
      case 1:
        return node.getHeight() * 0.5 - slot;
      case 2:
        return node.getHeight() * 0.5 + child;
      case 3:
        return node.getHeight() * -0.5 + slot;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }
    else
    {
      switch (side)
      {
      case 0:
        return node.getHeight() * -0.5 - child;
      case 1:
        return node.getHeight() * -0.5 + slot;
      case 2:
        return node.getHeight() * 0.5 + child;
      case 3:
        return node.getHeight() * 0.5 - slot;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }
  }


  /**
   * Adds the offset to the node centre, so for a 40 by 20 box at 0,0, horizontal side 1 with child
   * 5 gives x 45.
   */
  public dalrarel.hull.Corner anchorPoint(double slot, double child)
  {
    return new dalrarel.hull.Corner(
        node.getX() + node.getWidth() * 0.5 + offsetX(slot, child),
        node.getY() + node.getHeight() * 0.5 + offsetY(slot, child));
  }
}
