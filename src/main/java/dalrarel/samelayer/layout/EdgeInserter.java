package dalrarel.samelayer.layout;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.layout.PortConstraint;

/**
 * Changes a layered graph together with the data of its nodes and edges.
 */
public interface EdgeInserter
{
  /** Creates a dummy node for the given edge in the given layer. */
  public Node createDummyNode(Layer layer, Edge edge);

  /**
   * Creates an edge from source to target that stands for a part of the given original edge.
   * <code>atSource</code> and <code>atTarget</code> tell whether the new edge reaches the
   * original edge's source or target.
   */
  public Edge insertEdge(Node source, Node target, Edge original, boolean atSource,
                         boolean atTarget);

  /**
   * Like {@link #insertEdge}, for a part that runs against the direction of the original edge.
   */
  public Edge insertReversedEdge(Node source, Node target, Edge original, boolean atSource,
                                 boolean atTarget);

  /**
   * Gives the edge a new port constraint at its source (<code>source</code> true) or target, and
   * returns the edge's data.
   */
  public PortInfo setPortConstraint(Edge edge, boolean source, PortConstraint constraint);

  /** Readies a same-layer edge for routing. */
  public void prepareEdge(Edge edge);

  /** Drops the port constraints and the route that an edge got while it was laid out. */
  public void resetEdge(Edge edge);
}
