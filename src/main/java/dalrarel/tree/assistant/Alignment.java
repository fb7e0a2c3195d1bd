package dalrarel.tree.assistant;

import dalrarel.layout.NodeBox;

/**
 * Where a routing strategy keeps room for the edges around a node: on both sides of it
 * ({@link #CENTER}), only left of it ({@link #START}) or only right of it ({@link #END}).
 */
public final class Alignment {
  public static final Alignment START = new Alignment("START");
  public static final Alignment CENTER = new Alignment("CENTER");
  public static final Alignment END = new Alignment("END");

  private final String name;

  private Alignment(String name) {
    this.name = name;
  }

  /**
   * Keeps room free around the node of the shape: the margin beside it on the sides of this
   * alignment, and the gap below it.
   */
  public void apply(RoutingNode shape, double gap, double margin) {
    NodeBox box = shape.graph.getNodeLayout(shape.node);
    // END keeps no room on the left and START none on the right; CENTER keeps the margin on both
    // sides.
    double left = this == END ? 0 : margin;
    double right = this == START ? 0 : margin;
    // Anchored at the box, so it follows the box. Example: box at x 10, width 30, margin 5, CENTER
    // gives x 5, width 40; the gap only adds height below.
    shape.addRect(box, box.getX() - left, box.getY(), box.getWidth() + left + right, box.getHeight() + gap);
  }

  public String toString() {
    return name;
  }
}
