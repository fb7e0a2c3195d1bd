package dalrarel.layout;

import dalrarel.core.base.Chain;
import dalrarel.hull.Corner;
import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;

/**
 * The model of an edge label: it places a label of a given size along the path of an edge, as
 * described by a model parameter. It is the edge twin of the node label model {@link EdgeRouter}.
 */
public interface EdgeCalculator
{
  /**
   * Computes the upper left corner of a label of the given size for the model parameter.
   *
   * @param size the size of the label
   * @param edge the path of the edge
   * @param source the box of the source node
   * @param target the box of the target node
   * @param state the model parameter
   */
  public Corner computeEndpoint(Dimension2 size, EdgeLayout edge, NodeBox source, NodeBox target, Object state);

  /**
   * Computes the candidate positions of the label.
   */
  public Chain computePath(EdgeLabelLayout label, EdgeLayout edge, NodeBox source, NodeBox target);

  /**
   * Returns a default model parameter.
   */
  public Object getDefaultState();

  /**
   * Returns the model parameter that describes the given label bounds best.
   */
  public Object computeState(EdgeInfo bounds, EdgeLayout edge, NodeBox source, NodeBox target);
}
