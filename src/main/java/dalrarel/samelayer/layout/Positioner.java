package dalrarel.samelayer.layout;

import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

/**
 * Keeps nodes within given ranges of their layers while the node order is changed.
 */
public interface Positioner
{
  /**
   * Counterpart of finish, which takes the same graph, data provider and incremental flag; the
   * other methods take a plain Graph.
   */
  public void prepare(LayoutGraph graph, LayoutDataProvider data, boolean incremental);

  /**
   * Fills the smallest coordinate of each node and the width of its range, by node index.
   */
  public void loadRanges(Graph graph, int[] rangeMin, int[] rangeMax);

  /**
   * A node comparator that keeps the ranges, given the layers and the current node positions.
   */
  public Comparator createComparator(Graph graph, Chain[] layers, int[] positions);

  /** Whether the two nodes must not change places. */
  public boolean separates(Graph graph, Node first, Node second);

  /**
   * Takes the same arguments as prepare, so state set up there can be released here.
   */
  public void finish(LayoutGraph graph, LayoutDataProvider data, boolean incremental);
}
