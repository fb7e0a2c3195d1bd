package dalrarel.layout2;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Assigns leveling information to the nodes based on their coordinates.
 */
public class RankLayerer implements RouteComputer {

  /**
   * Specifies the scaling factor which is to be applied when the node heights
   * are considered in the rank computation.
   */
  public double getHeightScale() {
    return heightScale;
  }

  /**
   * Specifies the scaling factor which is to be applied when the node heights
   * are considered in the rank computation.
   */
  public void setHeightScale(final double heightScale) {
    // Zero is accepted; the virtual height then reduces to twice the padding, clamped to the min
    // and max height.
    if (heightScale < 0) {
      throw new IllegalArgumentException();
    } else {
      this.heightScale = heightScale;
    }
  }

  /**
   * Specifies an upper margin to be applied to the node height in case
   * the scaled height exceeds the limit.
   */
  public double getMaxHeight() {
    return maxHeight;
  }

  /**
   * Specifies an upper margin to be applied to the node height in case
   * the scaled height exceeds the limit.
   */
  public void setMaxHeight(final double maxHeight) {
    if (maxHeight < 0) {
      throw new IllegalArgumentException();
    } else {
      this.maxHeight = maxHeight;
    }
  }

  /**
   * Specifies a lower margin to be applied to the node height.
   */
  public double getMinHeight() {
    return minHeight;
  }

  /**
   * Specifies a lower margin to be applied to the node height.
   */
  public void setMinHeight(final double minHeight) {
    if (maxHeight < 0) {
      throw new IllegalArgumentException();
    } else {
      this.minHeight = minHeight;
    }
  }

  /**
   * Specifies the vertical padding to be applied to the node height.
   */
  public void setPadding(final double padding) {
    this.padding = padding;
  }

  /**
   * Specifies the vertical padding to be applied to the node height.
   */
  public double getPadding() {
    return padding;
  }

  /**
   * Assigns ranks to the nodes by sweeping them in the order of their top hints;
   * a node starts a new rank when its top hint lies below the bottom of the
   * current rank, otherwise it joins the current rank.
   * @return the number of ranks used
   */
  public int computeRoute(final LayoutGraph layoutGraph, 
                          final NodeMap ranks,
                          final EdgeList backedges)
  {
    // This guard is needed because the sweep below reads nodes[0].
    if (layoutGraph.isEmpty()) {
      return 0;
    }

    final Node[] nodes = layoutGraph.getNodeArray();

    // Nodes are ordered by their virtual top, not by their raw top.
    Arrays.sort(nodes, new Comparator() {
      public int compare(final Object o, final Object o1) {
        final double d = topOf(layoutGraph, (Node)o) - topOf(layoutGraph, (Node)o1);
        if (d > 0d) return +1;
        else if (d < 0d) return -1;
        return 0;
      }
    });

    int rank = 0;
    // The first rank begins at the virtual top and bottom of the first node. Every later node is
    // measured by its virtual top and bottom as well.
    double yBegin = topOf(layoutGraph, nodes[0]);
    double yEnd = bottomOf(layoutGraph, nodes[0]);

    ranks.setInt(nodes[0], rank);

    for (int i = 1; i < nodes.length; i++) {
      final Node node = nodes[i];
      final double y0 = topOf(layoutGraph, node);
      final double y1 = bottomOf(layoutGraph, node);
      // The comparison is strict, so a node whose top equals the current end joins the current
      // rank. Since yEnd only grows, overlapping chains merge: [0,10], [5,20] and [15,25] all get
      // rank 0.
      if (y0 > yEnd) {
        yEnd = y1;
        rank++;
        yBegin = y0;
      } else if (y1 > yEnd) {
        yEnd = y1;
      }
      ranks.setInt(node, rank);
    }
    backedges.appendAll(RankIndexer.findBackEdges(layoutGraph, ranks));
    // Ranks run from 0 to rank, which gives rank + 1 ranks.
    return rank + 1;
  }

  /**
   * Computes the virtual top hint for the specified node.
   *
   * @param  layoutGraph the graph that contains the node
   * @param  node the node whose top hint is to be computed
   *
   * @return the adjusted top hint for the node
   */
  protected double topOf(final LayoutGraph layoutGraph, final Node node) {
    final NodeBox nb = layoutGraph.getNodeLayout(node);
    // The virtual box is centered on the node. For example, height 40, scale 0.5 and padding 2
    // give 24, then clamped to [minHeight, maxHeight]. The top becomes y + 8 and the bottom y +
    // 32.
    final double height = Math.max(
      minHeight, Math.min(maxHeight, padding * 2 + nb.getHeight() * heightScale));
    return nb.getY() + 0.5 * (nb.getHeight() - height);
  }

  /**
   * Computes the virtual bottom hint for the specified node.
   *
   * @see #topOf(dalrarel.layout.LayoutGraph,dalrarel.core.base.Node)
   * @param  layoutGraph the graph that contains the node
   * @param  node the node whose bottom hint is to be computed
   *
   * @return the adjusted bottom hint for the node
   */
  protected double bottomOf(final LayoutGraph layoutGraph, final Node node)
  {
    final NodeBox nb = layoutGraph.getNodeLayout(node);
    final double height = Math.max(
        minHeight, Math.min(maxHeight, padding * 2 + nb.getHeight() * heightScale));
    return nb.getY() + 0.5 * (nb.getHeight() + height);
  }

  private double heightScale = 1.0;
  private double minHeight = 0.0;
  private double maxHeight = Double.MAX_VALUE;
  private double padding = 0.0;
}
