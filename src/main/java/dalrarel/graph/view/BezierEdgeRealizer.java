package dalrarel.graph.view;

import java.awt.Graphics2D;

import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge drawn as a Bezier curve with its bends as control points.
 * Stand-in: the path is drawn as straight segments through the bends.
 */
public class BezierEdgeRealizer extends EdgeRealizer
{

  public BezierEdgeRealizer()
  {
  }

  public BezierEdgeRealizer(EdgeRealizer other)
  {
    super(other);

  }

  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new BezierEdgeRealizer(r);
  }

  protected void paint(Graphics2D g)
  {
    paintShape(g);
    super.paint(g);
  }

}
