package dalrarel.graph.view;

import graph.animation.DefaultEdgeRealizer;
import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge of straight segments whose bends may be smoothed. Stand-in: the
 * smoothing is kept as a setting, the bends are drawn as corners.
 */
public class SegmentedEdgeRealizer extends DefaultEdgeRealizer
{
  /**
   * False unless set or copied.
   */
  private boolean smoothedBends;

  public SegmentedEdgeRealizer()
  {
  }

  public SegmentedEdgeRealizer(EdgeRealizer other)
  {
    super(other);
    // Copied only from another segmented realizer; from any other realizer the bends stay
    // unsmoothed.
    if (other instanceof SegmentedEdgeRealizer)
    {
      smoothedBends = ((SegmentedEdgeRealizer) other).smoothedBends;
    }
  }

  /**
   * Copies r, not this realizer.
   */
  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new SegmentedEdgeRealizer(r);
  }


  /**
   * Whether the corners at the bends are drawn rounded.
   */
  public boolean isSmoothedBends()
  {
    return smoothedBends;
  }

  public void setSmoothedBends(boolean smoothedBends)
  {
    this.smoothedBends = smoothedBends;
  }
}
