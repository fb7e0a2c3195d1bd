package dalrarel.graph.view;

import java.awt.Graphics2D;

import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge drawn as a spline through its bends. Stand-in: the path is drawn
 * as straight segments through the bends.
 */
public class SplineEdgeRealizer extends EdgeRealizer
{

  public SplineEdgeRealizer()
  {
  }

  public SplineEdgeRealizer(EdgeRealizer other)
  {
    super(other);

  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new SplineEdgeRealizer(r);
  }

  protected void paint(Graphics2D g)
  {
    paintShape(g);
    super.paint(g);
  }

}
