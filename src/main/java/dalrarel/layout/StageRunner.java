package dalrarel.layout;

import dalrarel.core.base.GraphModel;

/**
 * Runs the next {@link EdgeLayouter} on a {@link LayoutGraphMapper} built from a
 * {@link GraphModel} and a {@link LayoutDataProvider}.
 */
public class StageRunner extends AbstractEdgeRouter
{
  /**
   * Creates a new instance without a link to a next EdgeLayouter element.
   */
  public StageRunner()
  {}

  /**
   * Creates a new instance with a link to a next EdgeLayouter element.
   * @param next the next layouter in the EdgeLayouter chain
   */
  public StageRunner(EdgeLayouter next)
  {
    setNext(next);
  }

  public LayoutDataProvider calcLayout(LayoutGraph graph)
  {
    return calcLayout(graph, graph);
  }

  public LayoutDataProvider calcLayout(GraphModel graph, LayoutDataProvider layoutDataProvider)
  {
    // The layout runs on a mapper, and its result is returned as a provider without writing back
    // into the graph.
    LayoutGraphMapper mapper = new LayoutGraphMapper(graph, layoutDataProvider);
    doLayoutNext(mapper);
    return mapper.createDataProvider();
  }

  public void doLayout(LayoutGraph graph)
  {
    doLayout2(graph, graph);
  }

  public void doLayout2(GraphModel graph, LayoutDataProvider layoutDataProvider)
  {
    // Without a successor, no mapper is built and nothing is written back.
    if (getNext() != null)
    {
      LayoutGraphMapper mapper = new LayoutGraphMapper(graph, layoutDataProvider);
      doLayoutNext(mapper);
      // Results are applied to the graph only after the whole chain has finished.
      mapper.writeBack();
    }
  }

  /**
   *
   * @param graph the graph to be tested.
   * @return the result of the next layouter or <code>true</code> if there is none.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return getNext() != null ? getNext().canLayout(graph) : true;
  }
}
