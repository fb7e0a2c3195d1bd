package dalrarel.samelayer.layout;

import dalrarel.layout.PortConstraint;

/**
 * What the layered layout knows about an edge: its direction, its port constraints and how it is
 * routed.
 */
public class PortInfo
{
  /**
   * The reversed flag, the spacing and the style have no setter in this class.
   */
  private boolean reversed;
  private PortConstraint sourceConstraint;
  private PortConstraint targetConstraint;
  private Spacing spacing;
  private boolean crossing;
  private byte style;

  /** Whether the edge runs against its original direction. */
  public boolean isReversed()
  {
    return reversed;
  }

  public PortConstraint getSourcePortConstraint()
  {
    return sourceConstraint;
  }

  public void setSourcePortConstraint(PortConstraint constraint)
  {
    this.sourceConstraint = constraint;
  }

  public PortConstraint getTargetPortConstraint()
  {
    return targetConstraint;
  }

  public void setTargetPortConstraint(PortConstraint constraint)
  {
    this.targetConstraint = constraint;
  }

  /** The gaps the edge keeps to its neighbours, or null for the defaults. */
  public Spacing getSpacing()
  {
    return spacing;
  }

  /**
   * For a same-layer edge: whether it runs above its layer (true) or below it (false).
   */
  public boolean isCrossing()
  {
    // Reads the field that setDirection writes: true means above the layer.
    return crossing;
  }

  /** Lets a same-layer edge run above its layer (true) or below it (false). */
  public void setDirection(boolean above)
  {
    // Stored in the field that isCrossing reads, so the two always agree.
    this.crossing = above;
  }

  /** The routing style; style 4 edges get no bends from the same-layer routing. */
  public byte getStyle()
  {
    // The value is not checked here; any byte may be stored.
    return style;
  }
}
