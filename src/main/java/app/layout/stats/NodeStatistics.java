/*
 * Tracks a group of nodes, held in the inherited nodes collection, together with running sums of
 * their coordinates and of their squares. Averages and variances come from these sums without
 * walking the nodes. Every addNode must be balanced by a removeNode with the same coordinates to
 * keep the sums and the node count in step. The variants without a position always throw, so
 * callers must supply coordinates.
 */
package app.layout.stats;

import dalrarel.core.base.Node;

public class NodeStatistics extends LayoutGroup {

  /**
   * Sums hold coordinates cut toward zero by the int cast: 2.9 adds 2 and -2.9 adds -2.
   */
  private int sumX;

  private int sumY;

  /**
   * Squares of the cut coordinates go into long fields.
   */
  private long sumXSquares;

  private long sumYSquares;

  public void addNodeWithoutPosition(final Node node) {
    throw new IllegalStateException("Please call addNode(Node,double,double) instead");
  }

  public void addNode(final Node node, final double x, final double y) {
    nodes.add(node);
    sumX += (int) x;
    sumXSquares += (int) x * (int) x;
    sumY += (int) y;
    sumYSquares += (int) y * (int) y;
  }

  public void removeNode(final Node node, final double x, final double y) {
    // Subtracts the given coordinates regardless of what was added for this node, so they must
    // match the values passed to addNode.
    nodes.remove(node);
    sumX -= (int) x;
    sumXSquares -= (int) x * (int) x;
    sumY -= (int) y;
    sumYSquares -= (int) y * (int) y;
  }

  public void removeNodeWithoutPosition(final Node node) {
    throw new IllegalStateException("Please call removeNode(Node,double,double) instead");
  }

  public double averageX() {
    // An empty group returns the inherited default instead of dividing by zero.
    if (nodes.size() == 0) {
      return defaultX;
    } else {
      // The mean is clamped to the bounds: a sum of 30 over 2 nodes gives 15, which becomes 12 if
      // maxX() is 12.
      final double avg = sumX / (double) nodes.size();
      if (avg < minX()) {
        return minX();
      } else if (avg > maxX()) {
        return maxX();
      } else {
        return avg;
      }
    }
  }

  public double averageY() {
    if (nodes.size() == 0) {
      return defaultY;
    } else {
      final double avg = sumY / (double) nodes.size();
      if (avg < minY()) {
        return minY();
      } else if (avg > maxY()) {
        return maxY();
      } else {
        return avg;
      }
    }
  }

  public double varianceX() {
    // Hands the count, the sum and the sum of squares to DeviationCalculator, so the result
    // depends on the same cut coordinates as the average.
    return DeviationCalculator.compute(nodes.size(), sumX, sumXSquares);
  }

  public double varianceY() {
    return DeviationCalculator.compute(nodes.size(), sumY, sumYSquares);
  }

  public NodeStatistics(final double x, final double w, final double y, final double h) {
    super(x, w, y, h);
  }
}
