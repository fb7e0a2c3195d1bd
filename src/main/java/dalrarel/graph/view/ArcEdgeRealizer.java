package dalrarel.graph.view;

import graph.animation.DefaultEdgeRealizer;
import graph.animation.EdgeRealizer;

/**
 * An edge realizer for an edge drawn as an arc, of a fixed height (arc type 0) or of a height
 * that is a fixed ratio of the distance of its ends (arc type 1). Stand-in: the arc settings are
 * kept, the path is drawn as straight segments through the bends.
 */
public class ArcEdgeRealizer extends DefaultEdgeRealizer
{
  /**
   * Type 1 (fixed ratio) with ratio 1 is the default; the height of 0 matters only for type 0.
   */
  private byte arcType = 1;
  private float arcHeight;
  private float arcRatio = 1;

  public ArcEdgeRealizer()
  {
  }

  public ArcEdgeRealizer(EdgeRealizer other)
  {
    super(other);
    // The arc settings come only from another arc realizer; from any other realizer the defaults
    // stay.
    if (other instanceof ArcEdgeRealizer)
    {
      ArcEdgeRealizer arc = (ArcEdgeRealizer) other;
      arcType = arc.arcType;
      arcHeight = arc.arcHeight;
      arcRatio = arc.arcRatio;
    }
  }

  /**
   * Copies r, not this realizer, so the arc settings carry over only when r is an ArcEdgeRealizer.
   */
  public EdgeRealizer createCopy(EdgeRealizer r)
  {
    return new ArcEdgeRealizer(r);
  }


  /**
   * 0 for a fixed height, 1 for a fixed ratio.
   */
  public byte getArcType()
  {
    return arcType;
  }

  public void setArcType(byte arcType)
  {
    this.arcType = arcType;
  }

  public float getArcHeight()
  {
    return arcHeight;
  }

  public void setArcHeight(float arcHeight)
  {
    this.arcHeight = arcHeight;
  }

  public float getArcRatio()
  {
    return arcRatio;
  }

  public void setArcRatio(float arcRatio)
  {
    this.arcRatio = arcRatio;
  }
}
