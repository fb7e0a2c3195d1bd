package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.PathInfo;

/**
 * One candidate placement of a label: the box the label would take, the model parameter (state)
 * that puts it there, and the label it belongs to. A label layouter collects the candidates of
 * all labels, marks those that overlap nodes or edges, and commits one candidate per label.
 */
public abstract class ModelResult implements PathInfo
{
  /**
   * The box is built once from location and size and never changes; getX through getHeight read
   * its fields.
   */
  private final EdgeInfo bounds;
  private final Object state;
  private final PayloadCarrier owner;
  private final boolean fixed;

  /**
   * The mark for an overlap with an edge, 0 while none was found.
   */
  private double weight;

  /**
   * The mark for an overlap with a node, 0 while none was found.
   */
  private double factor;

  /**
   * @param location the upper left corner of the box
   * @param size the size of the box
   * @param state the model parameter that places the label there
   * @param owner the label
   * @param fixed whether the box lies on its owner on purpose (inside the node of a node label,
   * on the path of an edge label); such a box does not count as overlapping its owner
   */
  protected ModelResult(Corner location, Dimension2 size, Object state, PayloadCarrier owner, boolean fixed)
  {
    // Location and size are combined into one box here, so a caller's later change to either does
    // not reach the candidate through this constructor.
    this.bounds = new EdgeInfo(location, size);
    this.state = state;
    this.owner = owner;
    this.fixed = fixed;
  }

  /**
   * The box of the candidate.
   */
  public EdgeInfo getBounds()
  {
    return bounds;
  }

  public double getX()
  {
    return bounds.x;
  }

  public double getY()
  {
    return bounds.y;
  }

  public double getWidth()
  {
    return bounds.width;
  }

  public double getHeight()
  {
    return bounds.height;
  }

  /**
   * The model parameter that places the label on this candidate.
   */
  public Object getState()
  {
    return state;
  }

  /**
   * The label this candidate belongs to.
   */
  public PayloadCarrier getOwner()
  {
    return owner;
  }

  public boolean isFixed()
  {
    return fixed;
  }

  /**
   * Marks an overlap with an edge.
   */
  public void setWeight(double weight)
  {
    // Replaces the mark rather than adding to it, so a second edge overlap overwrites the first.
    this.weight = weight;
  }

  /**
   * Marks an overlap with a node.
   */
  public void setFactor(double factor)
  {
    // Replaces the mark as well; a second node overlap overwrites the first.
    this.factor = factor;
  }

  /**
   * The edge overlap mark, 0 without overlap.
   */
  public double edgeOverlap()
  {
    return weight;
  }

  /**
   * The node overlap mark, 0 without overlap.
   */
  public double nodeOverlap()
  {
    return factor;
  }

  /**
   * The overlap marks together: 0 for a candidate that meets no node and no edge.
   */
  public double getSlack()
  {
    // A candidate that meets both a node and an edge scores the sum, so it ranks behind one that
    // meets only one of them when marks are positive.
    return factor + weight;
  }

  /**
   * Places the label on this candidate: the label takes the candidate's model parameter.
   */
  public void commit()
  {
    // Only the model parameter reaches the owner; the owner's place then follows from that
    // parameter, not from this box.
    owner.setParameter(state);
  }
}
