package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

/**
 * Merges the layers of one part of a graph into the layers of the whole graph.
 */
public interface GroupPlacer
{
  /**
   * @param part the layers of the part, which are emptied
   * @param all the layers of the whole graph, which receive the nodes of the part
   */
  public void placeGroup(LayoutGraph graph, LayoutDataProvider data, LayerList part,
                         LayerList all);
}
