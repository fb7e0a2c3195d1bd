package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

/**
 * Orders the nodes within the layers of a layered graph.
 */
public interface LayoutStrategy
{
  /**
   * Reorders the node lists of the layers. Edges that may be added to the graph in the course
   * are added through the inserter.
   */
  public void layout(LayoutGraph graph, LayerList layers, LayoutDataProvider data,
                     EdgeInserter inserter);
}
