package dalrarel.tree.assistant;

import java.awt.geom.AffineTransform;

import dalrarel.layout.NodeBox;

/**
 * A node box as seen in the frame of a strategy: where the transform into the graph swaps the
 * axes, the width in the frame is the height of the box and the other way round.
 */
public class OrientedNodeBox {
  private final NodeBox box;
  private final boolean swapped;

  /**
   * @param transform the transform from the strategy's frame to the graph
   * @param box the box in the graph
   */
  public OrientedNodeBox(AffineTransform transform, NodeBox box) {
    this.box = box;
    // Among the transforms of Kind, only EAST has a nonzero shear term. NORTH and the identity
    // leave it 0, so their axes are not swapped.
    this.swapped = transform.getShearX() != 0;
  }

  public double getWidth() {
    return swapped ? box.getHeight() : box.getWidth();
  }

  public double getHeight() {
    return swapped ? box.getWidth() : box.getHeight();
  }
}
