package dalrarel.graph.view;

import graph.animation.DefaultEdgeRealizer;
import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge drawn as a spline through its bends. Stand-in: the path is drawn
 * as straight segments through the bends.
 */
public class SplineEdgeRealizer extends DefaultEdgeRealizer
{

  public SplineEdgeRealizer()
  {
  }

  public SplineEdgeRealizer(EdgeRealizer other)
  {
    super(other);

  }

  /**
   * Copies r, not this realizer.
   */
  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new SplineEdgeRealizer(r);
  }
}
