package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;

/**
 * A candidate placement of a node label.
 */
public class NodeLabelCandidate extends ModelResult
{
  public NodeLabelCandidate(Corner location, Dimension2 size, Object state, NodeLabelLayout owner)
  {
    // Candidates made through this constructor are not fixed, so they are checked against all
    // nodes, their own included.
    this(location, size, state, owner, false);
  }

  /**
   * @param fixed whether the box lies inside the node on purpose, so it is not checked against
   * nodes
   */
  public NodeLabelCandidate(Corner location, Dimension2 size, Object state, NodeLabelLayout owner, boolean fixed)
  {
    super(location, size, state, owner, fixed);
  }
}
