package dalrarel.samelayer.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a layered graph, from top to bottom.
 */
public class LayerList
{
  private final List layers = new ArrayList();

  public int layerCount()
  {
    return layers.size();
  }

  public Layer getLayer(int index)
  {
    // An index outside 0 to layerCount() - 1 throws IndexOutOfBoundsException.
    return (Layer) layers.get(index);
  }

  /** Appends a new empty layer at the bottom and returns it. */
  public Layer addLayer()
  {
    Layer layer = new Layer();
    layers.add(layer);
    return layer;
  }

  /**
   * Creates an empty list for the layers of a part of the graph, to be merged into this one by a
   * {@link GroupPlacer}.
   */
  public LayerList createSubList()
  {
    // The new list has no layers and is not linked to this one; nodes reach this list only through
    // a GroupPlacer.
    return new LayerList();
  }
}
