package dalrarel.samelayer.layout;

import java.util.Comparator;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.PortConstraint;

/**
 * Makes the comparators that order the edge lists of the nodes of a layered graph. They read
 * arrays that the caller keeps and may change later, all indexed by node or edge index:
 * <ul>
 * <li>the layer of each node, negative for the dummy nodes of same-layer edges, and the position
 * of each node within its layer;</li>
 * <li>for each edge a priority at its source (out) and at its target (in) end: -1 for the west
 * side, 0 for the middle, 1 for the east side, -2 for none;</li>
 * <li>for each edge a weight at each end, such as its place in the edge order at that end; 0
 * for none.</li>
 * </ul>
 * The comparators for out-edges order them by their targets, those for in-edges by their
 * sources, in the order in which the crossing count of a layered layout meets them.
 */
public class ComparatorFactory
{
  /**
   * The arrays are stored by reference, so later changes by the caller show up in every comparator
   * made here.
   */
  private final int[] layerOf;
  private final int[] positions;
  private final byte[] outPriority;
  private final int[] outWeight;
  private final byte[] inPriority;
  private final int[] inWeight;
  /** Mode 3 flips the layer comparators; bit 0 lets the weights break ties. */
  private final byte outMode;
  private final byte inMode;

  private ComparatorFactory(int[] layerOf, int[] positions, byte[] outPriority, int[] outWeight,
                            byte[] inPriority, int[] inWeight, byte outMode, byte inMode)
  {
    this.layerOf = layerOf;
    this.positions = positions;
    this.outPriority = outPriority;
    this.outWeight = outWeight;
    this.inPriority = inPriority;
    this.inWeight = inWeight;
    this.outMode = outMode;
    this.inMode = inMode;
  }

  /**
   * A factory for the graph; it first writes the priorities of the edges from the sides of their
   * port constraints.
   *
   * @param outMode the mode of the comparators made by {@link #outComparator(boolean)} and
   *        {@link #layerComparator(boolean)} for out-edges
   * @param inMode the mode of the other comparators
   */
  public static ComparatorFactory create(LayoutGraph graph, LayerList layers,
                                         LayoutDataProvider data, int[] layerOf, int[] positions,
                                         byte[] outPriority, int[] outWeight, byte[] inPriority,
                                         int[] inWeight, byte outMode, byte inMode)
  {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      PortInfo info = data.getEdgeData(e);
      // Edges without data keep whatever priorities the arrays already held.
      if (info != null)
      {
        outPriority[e.index()] = priorityOf(info.getSourcePortConstraint());
        inPriority[e.index()] = priorityOf(info.getTargetPortConstraint());
      }
    }
    return new ComparatorFactory(layerOf, positions, outPriority, outWeight, inPriority, inWeight,
        outMode, inMode);
  }

  /**
   * A factory over the given arrays as they are.
   */
  public static ComparatorFactory createPlain(int[] layerOf, int[] positions, byte[] outPriority,
                                              int[] outWeight, byte[] inPriority, int[] inWeight,
                                              byte outMode, byte inMode)
  {
    return new ComparatorFactory(layerOf, positions, outPriority, outWeight, inPriority, inWeight,
        outMode, inMode);
  }

  /** -1 for west, 1 for east, 0 for north and south, -2 without a side. */
  private static byte priorityOf(PortConstraint pc)
  {
    // A null or unset constraint gives -2, which key() later treats like the middle.
    if (pc == null || pc.isUnset())
    {
      return -2;
    }
    if (pc.isAtWest())
    {
      return -1;
    }
    // North and south both map to 0.
    return pc.isAtEast() ? (byte) 1 : (byte) 0;
  }

  /**
   * Orders out-edges (<code>out</code> true) by their targets or in-edges by their sources, in
   * crossing-count order; ties are broken by priority and, in a mode with bit 0 set, by weight.
   */
  public Comparator outComparator(boolean out)
  {
    // Only bit 0 counts here. Mode 3 also has bit 0 set, so it uses weights too.
    return new EndComparator(out, (outMode & 1) != 0);
  }

  /** Like {@link #outComparator(boolean)}, with the tie rules of the in mode. */
  public Comparator inComparator(boolean out)
  {
    return new EndComparator(out, (inMode & 1) != 0);
  }

  /** Orders out-edges by the positions of their targets, in-edges by those of their sources. */
  public Comparator nodeOrderComparator(final boolean out)
  {
    return new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        Node n1 = out ? ((Edge) o1).target() : ((Edge) o1).source();
        Node n2 = out ? ((Edge) o2).target() : ((Edge) o2).source();
        // Only positions count; edges whose other ends share a position compare as equal.
        return Integer.compare(positions[n1.index()], positions[n2.index()]);
      }
    };
  }

  /**
   * Orders out-edges (<code>out</code> true) or in-edges by their priority at the node, then by
   * their weight there, then by the position of their other end, then by priority and weight at
   * the other end. In mode 3 the comparator for the other kind of edge list is made: it orders
   * out-edges as in-edges and the other way round.
   */
  public Comparator layerComparator(boolean out)
  {
    // Only mode 3 flips. Mode 1 uses weights elsewhere but keeps the plain direction here.
    boolean flip = (out ? outMode : inMode) == 3;
    if (out != flip)
    {
      // out-edges, compared by their targets
      return new LayerOrderer.InEdgeComparator(positions, outPriority, outWeight, inPriority,
          inWeight);
    }
    // in-edges, compared by their sources
    return new LayerOrderer.OutEdgeComparator(positions, outPriority, outWeight, inPriority,
        inWeight);
  }

  /**
   * Orders the edges at one node in the order in which the crossing count meets their other
   * ends. For out-edges: same-layer arcs to nodes on the left of the node, then the edges to the
   * next layer by target position, then arcs to nodes on the right; arcs of one side ordered by
   * the position of their far end, the nearest first.
   */
  private class EndComparator implements Comparator
  {
    private final boolean out;
    private final boolean useWeights;

    EndComparator(boolean out, boolean useWeights)
    {
      this.out = out;
      this.useWeights = useWeights;
    }

    public int compare(Object o1, Object o2)
    {
      Edge e1 = (Edge) o1;
      Edge e2 = (Edge) o2;
      // The node is taken from e1 alone, so both edges must belong to the edge list of the same
      // node.
      Node node = out ? e1.source() : e1.target();
      int c1 = kind(node, e1);
      int c2 = kind(node, e2);
      if (c1 != c2)
      {
        // Kinds are 0 to 2, so subtraction cannot overflow: left arcs, then next-layer edges, then
        // right arcs.
        return c1 - c2;
      }
      if (c1 == 1)
      {
        int d = Integer.compare(positions[end(e1).index()], positions[end(e2).index()]);
        if (d != 0)
        {
          return d;
        }
        // the priority and weight at the far end
        byte[] priority = out ? inPriority : outPriority;
        int[] weight = out ? inWeight : outWeight;
        // key() maps -2 to 0, so a missing priority ties with the middle.
        d = Integer.compare(key(priority[e1.index()]), key(priority[e2.index()]));
        if (d != 0 || !useWeights)
        {
          return d;
        }
        return Integer.compare(weight[e1.index()], weight[e2.index()]);
      }
      Edge p1 = partner(e1);
      Edge p2 = partner(e2);
      // Operands are swapped, so the higher far-end position sorts first. For left arcs this puts
      // the nearest first; far ends at 2 and 4 put the arc to 4 first.
      int d = Integer.compare(positions[far(p2).index()], positions[far(p1).index()]);
      if (d != 0)
      {
        return d;
      }
      byte[] priority = out ? outPriority : inPriority;
      int[] weight = out ? outWeight : inWeight;
      // The tie-breaks are read from the partner edge and are also descending.
      d = Integer.compare(key(priority[p2.index()]), key(priority[p1.index()]));
      if (d != 0 || !useWeights)
      {
        return d;
      }
      return Integer.compare(weight[p2.index()], weight[p1.index()]);
    }

    /** 0 for an arc to the left, 1 for an edge to the next layer, 2 for an arc to the right. */
    private int kind(Node node, Edge e)
    {
      Node end = end(e);
      // A non-negative layer marks a real node of the next layer; only same-layer dummies have
      // negative layers.
      if (layerOf[end.index()] >= 0)
      {
        return 1;
      }
      // A far end at the node's own position counts as right (kind 2).
      return positions[far(partner(e)).index()] < positions[node.index()] ? 0 : 2;
    }

    private Node end(Edge e)
    {
      return out ? e.target() : e.source();
    }

    /** The other edge at the dummy end of a same-layer arc. */
    private Edge partner(Edge e)
    {
      Node dummy = end(e);
      if (out)
      {
        return dummy.firstInEdge() == e ? dummy.lastInEdge() : dummy.firstInEdge();
      }
      return dummy.firstOutEdge() == e ? dummy.lastOutEdge() : dummy.firstOutEdge();
    }

    /** The far end of an arc, reached through its partner edge. */
    private Node far(Edge partner)
    {
      return out ? partner.source() : partner.target();
    }
  }

  /** Sorting keys treat a missing priority like the middle. */
  private static int key(byte priority)
  {
    // Other priorities are returned unchanged: -1, 0 or 1.
    return priority == -2 ? 0 : priority;
  }

  /**
   * Orders nodes by their group, ungrouped nodes (-1) first.
   */
  public static class GroupComparator implements Comparator
  {
    private final int[] groupOf;

    public GroupComparator(int[] groupOf)
    {
      this.groupOf = groupOf;
    }

    public int compare(Object o1, Object o2)
    {
      return Integer.compare(groupOf[((Node) o1).index()], groupOf[((Node) o2).index()]);
    }
  }

  /**
   * Orders edges by their priority, lowest first; edges without a priority (-2) come first.
   */
  public static class PriorityComparator implements Comparator
  {
    private final byte[] priority;

    public PriorityComparator(byte[] priority)
    {
      this.priority = priority;
    }

    public int compare(Object o1, Object o2)
    {
      // Raw values are used, not key(), so -2 sorts before west (-1) here.
      return Integer.compare(priority[((Edge) o1).index()], priority[((Edge) o2).index()]);
    }
  }
}
