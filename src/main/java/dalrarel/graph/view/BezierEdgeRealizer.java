package dalrarel.graph.view;

import graph.animation.DefaultEdgeRealizer;
import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge drawn as a Bezier curve with its bends as control points.
 * Stand-in: the path is drawn as straight segments through the bends.
 */
public class BezierEdgeRealizer extends DefaultEdgeRealizer
{

  public BezierEdgeRealizer()
  {
  }

  public BezierEdgeRealizer(EdgeRealizer other)
  {
    // There are no settings of its own, so everything comes from the given realizer.
    super(other);

  }

  /**
   * Copies r, not this realizer.
   */
  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new BezierEdgeRealizer(r);
  }
}
