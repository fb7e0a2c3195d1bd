package dalrarel.graph.layout;

/**
 * Tells how a bend of an edge follows the moves of the two end nodes of the edge: the nearer
 * end node weighs more. An end node at distance d weighs 1 / d<sup>exponent</sup>, so exponent
 * 1 moves a bend halfway between the two moves when it lies halfway between the nodes, and a
 * larger exponent lets a bend follow its nearer node more closely.
 */
public class MoveMetric {
  private final double exponent;

  public MoveMetric(double exponent) {
    this.exponent = exponent;
  }

  /**
   * The share (0 to 1) of the source node's move that a bend takes, given its distances to the
   * source and the target node; the rest of its move is the target node's share.
   */
  public double sourceShare(double sourceDistance, double targetDistance) {
    double s = Math.pow(sourceDistance, exponent);
    double t = Math.pow(targetDistance, exponent);
    // Two zero distances split the move evenly instead of dividing 0 by 0.
    if (s + t == 0) {
      return 0.5;
    }
    // For example, with exponent 1, a source distance of 10 and a target distance of 30, the share
    // is 30 / 40 = 0.75 of the source node's move.
    return t / (s + t);
  }
}
