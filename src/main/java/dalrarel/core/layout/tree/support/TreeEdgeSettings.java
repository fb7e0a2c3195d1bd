package dalrarel.core.layout.tree.support;

/**
 * The edge settings of a {@link dalrarel.core.layout.tree.TreeLayouter}.
 */
public class TreeEdgeSettings {
  /**
   * The default 0.5 puts the edges midway between the first and the last child.
   */
  private double edgeAlignment = 0.5;

  /**
   * Sets where the edges of a node leave it relative to its children: 0 above the first child,
   * 1 above the last child, 0.5 in the middle between them, and so on.
   */
  public void setEdgeAlignment(double alignment) {
    // The value is stored as given; values outside 0 to 1 are not clamped here.
    this.edgeAlignment = alignment;
  }

  public double getEdgeAlignment() {
    return edgeAlignment;
  }
}
