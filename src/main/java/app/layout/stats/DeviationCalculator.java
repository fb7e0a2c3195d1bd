package app.layout.stats;

/**
 * Spread of a set of values from their running sums.
 */
public class DeviationCalculator {

  private DeviationCalculator() {
  }

  /**
   * The variance of count values whose sum and sum of squares are given: the mean of the squares
   * less the square of the mean; 0 for no values.
   */
  public static double compute(final int count, final double sum, final double sumSquares) {
    if (count == 0) {
      return 0.0;
    }
    final double mean = sum / count;
    // For example, values 1 and 3 give sum 4 and squares 10, so 10/2 - 2*2 = 1.
    return sumSquares / count - mean * mean;
  }
}
