/*
 * Groups the nodes of a layout graph by the index that BccComputer writes into a node map, and
 * lays out each group with the delegate, one group at a time. With exactly one group, the delegate
 * runs once on the whole graph and the full layer list. Otherwise the nodes are bucketed by index
 * and the buckets are optionally reordered by the comparator. For each bucket the GroupTracker is
 * selected, the delegate fills a fresh layer sub-list, and the placer merges that sub-list into
 * the full list. The node map is disposed whether or not the layout succeeds.
 */
package dalrarel.samelayer.layout;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.GroupTracker;
import dalrarel.graphalgo.BccComputer;
import dalrarel.layout.LayoutGraph;

public class GroupedLayout
  implements GroupLayouter
{
  private GroupLayouter delegate;
  private GroupPlacer placer;
  private Comparator comparator;

  public GroupedLayout(GroupLayouter delegate)
  {
    this(delegate, new DefaultPlacer(), null);
  }

  public GroupedLayout(GroupLayouter delegate, GroupPlacer placer, Comparator comparator)
  {
    // The delegate and placer are required, while a null comparator is allowed and leaves the
    // groups in index order.
    if ((delegate == null) || (placer == null)) throw new NullPointerException();

    this.comparator = comparator;
    this.placer = placer;
    this.delegate = delegate;
  }

  public void layoutGroups(LayoutGraph graph, LayerList layers, LayoutDataProvider ldp)
  {
    GroupLayouter delegate = getDelegate();
    GroupPlacer placer = getPlacer();

    NodeMap ef = graph.createNodeMap();
    try {
      // gi is the number of groups, and each node's int in ef must lie in 0..gi-1 because it
      // indexes the groups array below.
      int gi = BccComputer.computeComponents(graph, ef);
      // Any count other than one, including zero, takes the grouped path; with zero groups the
      // loop body never runs.
      if (gi == 1) {
        delegate.layoutGroups(graph, layers, ldp);
      } else {
        NodeQueue[] groups = new NodeQueue[gi];
        for (int i = 0; i < groups.length; ++i) {
          groups[i] = new NodeQueue();
        }
        NodeCursor nc = graph.nodes();
        while (nc.ok()) {
          groups[ef.getInt(nc.node())].add(nc.node());
          nc.next();
        }

        sortGroups(groups, ef);

        GroupTracker tracker = new GroupTracker(graph, ef);
        for (int i = 0; i < gi; ++i) {
          // A bucket holds only nodes with the same index, so its first node's value identifies
          // the group to select.
          tracker.select(ef.get(groups[i].first()));
          LayerList delta = layers.createSubList();
          delegate.layoutGroups(graph, delta, ldp);
          // The delegate only sees the fresh sub-list, and it is the placer that carries that
          // result into layers, so these two calls must stay in this order.
          placer.placeGroup(graph, ldp, delta, layers);
        }
        tracker.restore();
      }
    } finally {
      graph.disposeNodeMap(ef);
    }
  }

  /**
   * The comparator receives whole NodeQueue buckets, not nodes, and without one the buckets keep
   * their index order.
   */
  protected void sortGroups(NodeQueue[] groups, DataMap data)
  {
    Comparator comparator = getComparator();
    if (comparator != null)
      Arrays.sort(groups, comparator);
  }

  public GroupLayouter getDelegate()
  {
    return this.delegate;
  }

  /**
   * The same null check as in the constructor keeps the delegate and placer non-null for
   * layoutGroups.
   */
  public void setDelegate(GroupLayouter delegate) {
    if (delegate == null) throw new NullPointerException();
    this.delegate = delegate;
  }

  public GroupPlacer getPlacer() {
    return this.placer;
  }

  public void setPlacer(GroupPlacer placer) {
    if (placer == null) throw new NullPointerException();
    this.placer = placer;
  }

  public Comparator getComparator() {
    return this.comparator;
  }

  public void setComparator(Comparator comparator) {
    this.comparator = comparator;
  }
}
