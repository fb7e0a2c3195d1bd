package dalrarel.samelayer.layout;

/**
 * The gaps an edge keeps: to its neighbouring edges, and at its left and right ends.
 */
public interface Spacing
{
  /**
   * The gap to neighbouring edges; the two below apply at the ends.
   */
  public double getGap();

  public double getLeftGap();

  public double getRightGap();

  /** The least extent the edge's segment needs. */
  public double getOverlap();
}
