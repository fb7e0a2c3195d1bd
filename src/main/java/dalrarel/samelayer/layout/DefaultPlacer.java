package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

/**
 * Places the layers of a part of a graph beside those of the parts placed before: layer i of the
 * part is appended to the right end of layer i of the whole graph, and layers the whole graph
 * lacks are added at the bottom. The nodes keep their layer indices.
 */
public class DefaultPlacer implements GroupPlacer
{
  public void placeGroup(LayoutGraph graph, LayoutDataProvider data, LayerList part,
                         LayerList all)
  {
    for (int i = 0; i < part.layerCount(); i++)
    {
      // Adds layers until index i exists, so a part deeper than the whole graph extends it at the
      // bottom.
      while (all.layerCount() <= i)
      {
        all.addLayer();
      }
      all.getLayer(i).getNodes().appendAll(part.getLayer(i).getNodes());
      // Clears the part's layer so no node stays in two layer lists.
      part.getLayer(i).getNodes().clear();
    }
  }
}
