package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;

/**
 * Options of a node ordering run. In weighted mode the nodes of a layer are sorted by the options
 * instead of by their coordinates.
 */
public interface LayerOptions
{
  /**
   * Decides whether sortWeighted orders the layers in place of their coordinates.
   */
  public boolean isWeighted();

  /** Takes note of the current layers and node positions. */
  public void refresh(Chain[] layers, int[] positions, boolean changed);

  /** The layer that a sweep starts from. */
  public void setCenterLayer(int layer);

  /**
   * Sorts the layer with the given index by the coordinates, and writes the new positions.
   */
  public void sortWeighted(Chain layer, int index, float[] coords, int[] positions);

  /** Called with the final layers. */
  public void apply(LayerList layers);
}
