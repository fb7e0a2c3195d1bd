package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

/**
 * Assigns the nodes of a graph to layers: it appends the layers it fills to the given list.
 */
public interface GroupLayouter
{
  /**
   * The new layers go after any layers already in <code>layers</code>.
   */
  public void layoutGroups(LayoutGraph graph, LayerList layers, LayoutDataProvider data);
}
