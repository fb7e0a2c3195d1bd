package dalrarel.core.layout.tree.support;

/**
 * The node distances of a {@link dalrarel.core.layout.tree.TreeLayouter}.
 */
public class TreeNodeSettings {
  /**
   * Contour packing is on by default.
   */
  private boolean compactionEnabled = true;
  /**
   * The defaults are 40 between layers and 20 between subtrees; the setters store values without
   * checks.
   */
  private double layerSpacing = 40;
  private double nodeSpacing = 20;

  /**
   * Sets whether neighbouring subtrees are packed along their contours (true) or kept apart by
   * their bounding boxes (false).
   */
  public void setCompactionEnabled(boolean enabled) {
    this.compactionEnabled = enabled;
  }

  public boolean isCompactionEnabled() {
    return compactionEnabled;
  }

  /**
   * Sets the distance between the layers of the tree.
   */
  public void setLayerSpacing(double spacing) {
    this.layerSpacing = spacing;
  }

  public double getLayerSpacing() {
    return layerSpacing;
  }

  /**
   * Sets the distance between neighbouring subtrees.
   */
  public void setNodeSpacing(double spacing) {
    this.nodeSpacing = spacing;
  }

  public double getNodeSpacing() {
    return nodeSpacing;
  }
}
