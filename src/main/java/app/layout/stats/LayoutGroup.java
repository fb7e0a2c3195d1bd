package app.layout.stats;

import dalrarel.core.base.NodeQueue;

/**
 * A set of nodes that belong to one range of positions: x from x to x + w, y from y to y + h.
 * Without nodes the group stands at the middle of its range.
 */
public class LayoutGroup {

  /**
   * The queue starts empty, so a new group stands at its default point.
   */
  protected NodeQueue nodes = new NodeQueue();

  protected double defaultX;

  protected double defaultY;

  private final double x;

  private final double w;

  private final double y;

  private final double h;

  public LayoutGroup(final double x, final double w, final double y, final double h) {
    this.x = x;
    this.w = w;
    this.y = y;
    this.h = h;
    // For example, x 10 and w 20 give a default x of 20.
    this.defaultX = x + w / 2.0;
    this.defaultY = y + h / 2.0;
  }

  public double minX() {
    return x;
  }

  public double maxX() {
    return x + w;
  }

  public double minY() {
    return y;
  }

  public double maxY() {
    return y + h;
  }
}
