package dalrarel.layout;

import dalrarel.hull.Dimension2;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.OrientedBox;

/**
 * Defines the context of an edge during routing.
 */
public class EdgeContext implements NodeLabelLayout
{
  /**
   * Nothing is validated, so any field may be null. Only state can change after construction.
   */
  private EdgeRouter router;
  private Object state;
  private EdgeInfo graph;
  private dalrarel.core.base.Node data;

  /**
   * Creates a new instance using the specified values.
   *
   * @param router the edge router of this context.
   * @param state the edge router state.
   * @param graph the edge information of this context.
   * @param data the data associated with the edge.
   */
  public EdgeContext(EdgeRouter router,
                     Object state,
                     EdgeInfo graph,
                     dalrarel.core.base.Node data)
  {
    this.router = router;
    this.state = state;
    this.graph = graph;
    this.data = data;
  }

  /**
   * Returns the graph information of this context.
   */
  public EdgeInfo getLayout()
  {
    return graph;
  }

  /**
   * Returns the graph information of this context as an upright box.
   */
  public OrientedBox getBox()
  {
    return new OrientedBox(graph.x, graph.y + graph.height, graph.width, graph.height, 0, -1);
  }

  /**
   * Returns the size of the graph information of this context.
   */
  public Dimension2 getSize()
  {
    return new Dimension2(graph.width, graph.height);
  }

  /**
   * Returns the edge router of this context.
   */
  public EdgeRouter getModel()
  {
    return router;
  }

  /**
   * Sets the edge router state.
   */
  public void setParameter(Object state)
  {
    // This replaces the stored state outright; getParameter returns the last value set.
    this.state = state;
  }

  /**
   * Returns the edge router state of this context.
   */
  public Object getParameter()
  {
    return state;
  }


  public dalrarel.core.base.Node getData() {
    return data;
  }
}
