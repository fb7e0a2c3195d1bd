package dalrarel.samelayer.layout;

/**
 * The gaps an edge keeps: to its neighbouring edges, and at its left and right ends.
 */
public class Spacing
{
  private final double gap;
  private final double leftGap;
  private final double rightGap;
  private final double overlap;

  /**
   * @param overlap the least extent the edge's segment needs
   */
  public Spacing(double gap, double leftGap, double rightGap, double overlap)
  {
    this.gap = gap;
    this.leftGap = leftGap;
    this.rightGap = rightGap;
    this.overlap = overlap;
  }

  public double getGap()
  {
    return gap;
  }

  public double getLeftGap()
  {
    return leftGap;
  }

  public double getRightGap()
  {
    return rightGap;
  }

  public double getOverlap()
  {
    return overlap;
  }
}
