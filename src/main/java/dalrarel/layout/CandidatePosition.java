package dalrarel.layout;

import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;

/**
 * A candidate placement of an edge label.
 */
public class CandidatePosition extends ModelResult
{
  public CandidatePosition(Corner location, Dimension2 size, Object state, EdgeLabelLayout owner)
  {
    // Without the flag, a box that lies on its own edge counts as overlapping it.
    this(location, size, state, owner, false);
  }

  /**
   * @param fixed whether the box lies on the edge path on purpose, so it does not count as
   * overlapping its own edge
   */
  public CandidatePosition(Corner location, Dimension2 size, Object state, EdgeLabelLayout owner, boolean fixed)
  {
    super(location, size, state, owner, fixed);
  }
}
