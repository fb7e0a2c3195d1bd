/*
 * Lays out top-level group nodes as a row of columns around content placed by the next layouter in
 * the chain. doLayout finds the roots, which are flagged groups whose parent id matches no node,
 * and hides them. It tags every remaining node with the SortKey descriptor of its nearest root
 * ancestor, or with a shared descriptor. It publishes that map as the partition provider, with
 * parent ids redirected past the hidden roots. After the next layouter runs, the providers are
 * reinstated, the roots come back, and each root is sized to its column and to the common content
 * height.
 */
package dalrarel.samelayer.layout;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.DataProvider;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.LayoutKeys;

public class TreeRowLayout extends AbstractEdgeRouter
{
  /**
   * Both default to false and 0.0, and rootGap is the horizontal space between neighbouring roots,
   * added to each root's right inset.
   */
  private boolean alignRoots;
  private double rootGap;

  public boolean isAlignRoots()
  {
    return this.alignRoots;
  }

  public double getRootGap() {
    return this.rootGap;
  }

  public void setRootGap(double rootGap) {
    this.rootGap = rootGap;
  }

  public void setAlignRoots(boolean alignRoots)
  {
    this.alignRoots = alignRoots;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    // This router only adjusts input and output around the next layouter, so it can lay out
    // exactly what that layouter can, and nothing without one.
    return (getNext() != null) && (getNext().canLayout(graph));
  }

  public void doLayout(LayoutGraph graph)
  {
    if (graph.isEmpty()) {
      return;
    }

    DataMap rootMap = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
    final DataMap idMap = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
    final DataMap parentIdMap = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
    // Without group flags, node ids and parent ids there is no grouping to act on, so the whole
    // graph passes straight to the next layouter.
    if ((rootMap == null) || (idMap == null) || (parentIdMap == null)) {
      getNext().doLayout(graph); return;
    }

    // This set holds the ids of every node and tells whether a parent id refers to a node in this
    // graph.
    Set idSet = new HashSet(); NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      idSet.add(idMap.get(nc.node()));
      nc.next();
    }

    final NodeQueue roots = new NodeQueue();
    final Map descriptorMap = new HashMap();
    final Map id2Node = new HashMap();

    int order = 0;
    DataMap insetsMap = graph.getDataMap(GroupingKeys.INSETS_KEY);
    nc = graph.nodes(); Node node; while (nc.ok()) {
      node = nc.node();
      id2Node.put(idMap.get(node), node);
      // A root is a flagged group with no parent in the graph, and order records discovery order
      // for tie-breaking in NodeOrderKey.
      if ((rootMap.getBool(node)) && (!idSet.contains(parentIdMap.get(node))) && (!roots.contains(node)))
      {
        roots.add(node);
        NodeOrderKey nodeOrderKey = new NodeOrderKey(graph, node, order++);

        OffsetDescriptor om = new OffsetDescriptor(nodeOrderKey);
        om.setRightInset(0.0);
        om.setLeftInset(0.0);
        // Only a java.awt.Insets value contributes, and anything else leaves both insets at 0.
        if (insetsMap != null) {
          Object insets = insetsMap.get(node);
          if ((insets instanceof Insets)) {
            Insets i = (Insets)insets;
            om.setLeftInset(i.left);
            om.setRightInset(i.right);
          }
        }
        // The insets are saved before the gap is added so the placement pass can subtract whatever
        // was added later. Example: insets left 4 and right 6 with rootGap 10 give left 4, right
        // 16, savedLeft 4, savedRight 6.
        om.savedLeft = om.getLeftInset();
        om.savedRight = om.getRightInset();

        om.setRightInset(om.getRightInset() + this.rootGap);
        om.setAligned(this.alignRoots);

        descriptorMap.put(node, om);
      }
      nc.next();
    }

    GraphTransaction trans = new GraphTransaction(graph);

    // Orders roots by their descriptors and is used only when alignRoots is set.
    Comparator comp = new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Comparable)descriptorMap.get(o1)).compareTo((Comparable)descriptorMap.get(o2));
      }
    };
    // Edges attached to roots are hidden along with them, and each hidden edge has its style reset
    // through EdgeLayoutUtils.
    trans.hideNodes(roots);
    EdgeCursor ec = trans.hiddenEdges();
    while (ec.ok()) {
      EdgeLayoutUtils.resetEdgeStyle(graph, ec.edge());
      ec.next();
    }

    // This is false when every node was a root, and the else branch then just lines the roots up.
    if (!graph.isEmpty())
    {
      // The shared descriptor takes an order after all roots and a null node, so NodeOrderKey
      // sorts it before every root key.
      SortKey descriptor = new SortKey(new NodeOrderKey(graph, null, ++order));
      descriptor.setAligned(false);
      descriptor.setLeftInset(0.0);
      descriptor.setRightInset(this.rootGap);

      // parent ids that point at a hidden root are redirected to that root's parent
      DataProvider em = new DataProvider() {
        public Object get(Object o) {
          Object id = parentIdMap.get(o);
          Object parent = id2Node.get(id);
          if (roots.contains(parent)) {
            id = parentIdMap.get(parent);
          }
          return id;
        }
      };
      // The original parentIdMap stays referenced here and is reinstalled after the nested layout.
      graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
      graph.setProvider(GroupingKeys.PARENT_ID_KEY, em);

      NodeMap ef = graph.createNodeMap();

      Set visitedRoots = new HashSet();

      // assign each node the descriptor of its nearest root ancestor, or the shared one
      NodeCursor nc2 = graph.nodes();
      while (nc2.ok()) {
        node = nc2.node();
        Object id = parentIdMap.get(node);
        // The walk ends only on an id outside the graph or on a root, so parent ids must not form
        // a cycle among non-root nodes.
        while (true) {
          if (!idSet.contains(id)) {
            ef.set(node, descriptor);
            break;
          }
          Node parent = (Node)id2Node.get(id);
          if (roots.contains(parent)) {
            ef.set(node, (SortKey)descriptorMap.get(parent));
            visitedRoots.add(parent);
            break;
          }
          id = parentIdMap.get(parent);
        }
        nc2.next();
      }

      // Roots with no descendants are never assigned to any node; when aligning, their width plus
      // rootGap is reserved on a neighbouring filled root's descriptor. Example with gap 10: empty
      // A (width 30), filled B, empty C (width 20) in sorted order add 40 to B's left inset and 30
      // to B's right inset.
      if ((visitedRoots.size() != roots.size()) && (this.alignRoots)) {
        roots.sort(comp);
        double offset = 0.0;
        SortKey previous = null;
        for (NodeCursor nc3 = roots.nodes(); nc3.ok(); nc3.next())
        {
          Node root = nc3.node();
          SortKey key = (SortKey)descriptorMap.get(root);
          if (!visitedRoots.contains(root)) {
            double width = graph.getNodeLayout(root).getWidth();
            if (previous == null) {
              offset += width + this.rootGap;
            } else {
              previous.setRightInset(previous.getRightInset() + width + this.rootGap);
            }

          }
          else
          {
            key.setLeftInset(key.getLeftInset() + offset);
            offset = 0.0;
            previous = key;
          }
        }

      }

      // Any existing partition provider is swapped out for ef here and reinstalled after the
      // nested layout.
      DataMap dprov0 = graph.getDataMap(LayoutKeys.PARTITION_KEY);
      if (dprov0 != null) {
        graph.removeDataProvider(dprov0);
      }
      graph.setProvider(LayoutKeys.PARTITION_KEY, ef);

      getNext().doLayout(graph);

      graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
      graph.setProvider(GroupingKeys.PARENT_ID_KEY, parentIdMap);
      graph.removeDataProvider(LayoutKeys.PARTITION_KEY);
      if (dprov0 != null) {
        graph.setProvider(LayoutKeys.PARTITION_KEY, dprov0);
      }
      graph.disposeNodeMap(ef);

      // The bounding box is taken before the restore, so it covers only the nested layout's nodes
      // and not the roots.
      Rectangle bounds = graph.getBoundingBox();

      trans.restore();

      double minY = bounds.y;
      // Each root with Insets stretches the vertical span by its top and bottom, and without an
      // insets map a fixed 10 is added on both sides. Example: bounds y 100, height 200, top 20,
      // bottom 5 give minY 80 and maxY 305.
      double maxY = bounds.y + bounds.height; if (insetsMap != null) {
        for (NodeCursor nc4 = roots.nodes(); nc4.ok(); 
          nc4.next())
        {
          Object insets = insetsMap.get(nc4.node());
          if ((insets instanceof Insets)) {
            Insets i = (Insets)insets;
            minY = Math.min(bounds.y - i.top, minY);
            maxY = Math.max(bounds.y + bounds.height + i.bottom, maxY);
          }
        }
      }
      else {
        minY -= 10.0;
        maxY += 10.0;
      }

      // x1 tracks the right edge of the last placed root and x2 the largest right edge seen,
      // starting as NaN and as the most negative double.
      boolean rightShiftInitialized = false;
      double x1 = (0.0D / 0.0D);
      double x2 = -1.7976931348623157E+308D;

      // With no filled roots, placement continues from the right edge that the shared descriptor
      // reports.
      if (visitedRoots.isEmpty()) {
        rightShiftInitialized = true;
        x2 = x1 = descriptor.getPosition() + descriptor.getWidth();
      }

      for (NodeCursor nc5 = roots.nodes(); nc5.ok(); nc5.next()) {
        Node root = nc5.node();
        SortKey key = (SortKey)descriptorMap.get(root);
        NodeBox box = graph.getNodeLayout(root);

        // A root whose descriptor reports a non-negative index takes the position and width that
        // the descriptor reports.
        if (key.getIndex() >= 0) {
          double leftInset = 0.0; double rightInset = 0.0;
          if ((key instanceof TreeRowLayout.OffsetDescriptor)) {
            TreeRowLayout.OffsetDescriptor om = (TreeRowLayout.OffsetDescriptor)key;
            // Subtracting the saved insets removes the gap and reserved widths added earlier, so
            // the box keeps only its own insets. Example: position 0, width 200, added left 40,
            // added right 10 give x 40 and width 150.
            leftInset = key.getLeftInset() - om.savedLeft;
            rightInset = key.getRightInset() - om.savedRight;
          }
          box.setSize(key.getWidth() - (leftInset + rightInset), maxY - minY);
          box.setLocation(key.getPosition() + leftInset, minY);
          x1 = box.getX() + box.getWidth();
          x2 = Math.max(x1, x2);
          if ((!rightShiftInitialized) && (this.alignRoots)) {
            // place the preceding roots leftwards of the first placed one
            NodeCursor nc6 = roots.nodes();

            // nc6 is moved to this root and then one step back, and every earlier root in the
            // sorted order is chained leftward, rootGap apart.
            while ((nc6.ok()) && (nc6.current() != root)) {
              nc6.next();
            }
            nc6.prev();
            double loc = box.getX();
            while (nc6.ok()) {
              NodeBox b = graph.getNodeLayout(nc6.node());
              b.setSize(b.getWidth(), maxY - minY);
              b.setLocation(loc - b.getWidth() - this.rootGap, minY);
              loc -= b.getWidth() + this.rootGap;
              nc6.prev();
            }
          }
          rightShiftInitialized = true;
        }
        else if ((rightShiftInitialized) && (this.alignRoots)) {
          box.setSize(box.getWidth(), maxY - minY);
          box.setLocation(x1 + this.rootGap, minY);
          x1 = box.getX() + box.getWidth();
        }

      }

      // Unaligned roots with a negative index line up to the right of the rightmost box, x2.
      if (!this.alignRoots)
        for (nc = roots.nodes(); nc.ok(); nc.next()) {
          Node root = nc.node();
          if (((SortKey)descriptorMap.get(root)).getIndex() < 0) {
            NodeBox box = graph.getNodeLayout(root);
            box.setSize(box.getWidth(), maxY - minY);
            box.setLocation(x2 + this.rootGap, minY);
            x2 = box.getX() + box.getWidth();
          }
        }
    }
    else
    {
      // Only roots exist here, so they are placed left to right from x 0 at y 0, rootGap apart,
      // and all are stretched to the tallest root's height.
      trans.restore();

      if (this.alignRoots) {
        roots.sort(comp);
      }
      double height = 0.0;
      for (NodeCursor nc7 = roots.nodes(); nc7.ok(); nc7.next()) {
        height = Math.max(height, graph.getNodeLayout(nc7.node()).getHeight());
      }

      double loc = 0.0;
      for (NodeCursor nc8 = roots.nodes(); nc8.ok(); nc8.next()) {
        Node root = nc8.node();
        NodeBox box = graph.getNodeLayout(root);
        box.setSize(box.getWidth(), height);
        box.setLocation(loc, 0.0);
        loc += box.getWidth() + this.rootGap;
      }
    }
  }

  /**
   * savedLeft and savedRight hold a root's own insets from before the gaps and reserved widths
   * were added.
   */
  private static class OffsetDescriptor extends SortKey
  {
    double savedLeft;
    double savedRight;

    private OffsetDescriptor(Comparable comparable)
    {
      super(comparable);
    }
  }

  /**
   * Compares by the horizontal centre of each node's layout box, with ties broken by order, and a
   * key with a null node sorts before any key with a node. Example: x 0 width 40 (centre 20) sorts
   * after x 10 width 10 (centre 15).
   */
  private static class NodeOrderKey implements Comparable
  {
    private final LayoutGraph graph;
    private final Node node;
    private int order;

    public NodeOrderKey(LayoutGraph graph, Node node, int order) {
      this.graph = graph;
      this.node = node;
      this.order = order;
    }

    public int compareTo(Object o) {
      NodeOrderKey other = (NodeOrderKey)o;
      if (this.node == null)
        return o == this ? 0 : -1;
      if (other.node == null) {
        return 1;
      }
      NodeBox box = this.graph.getNodeLayout(this.node);
      NodeBox otherBox = this.graph.getNodeLayout(other.node);
      double d = box.getX() + box.getWidth() * 0.5D - (otherBox.getX() + otherBox.getWidth() * 0.5D);
      return d < 0.0D ? -1 : d > 0.0D ? 1 : this.order - other.order;
    }
  }
}
