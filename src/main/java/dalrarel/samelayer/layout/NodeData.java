package dalrarel.samelayer.layout;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.Edge;
import dalrarel.core.geom.Slot;

/**
 * What the layered layout knows about a node: its layer, its kind, its same-layer edges and its
 * ordering and port settings.
 */
public class NodeData
{
  /** The kind of an ordinary node. */
  public static final byte NORMAL = 0;
  /** The kind of a dummy node that stands for a part of a long edge. */
  public static final byte DUMMY = 1;

  private final int layer;
  private final byte type;
  /**
   * This field holds an Edge; getNode returns it.
   */
  private Edge node;
  /**
   * Holds only same-layer edges; getEdgeCount and getEdgeHead read this chain.
   */
  private final Chain edges = new Chain();
  private SortKey sortKey;
  private LayoutSettings settings;
  /**
   * 0 until setIndex is called.
   */
  private int index;
  /**
   * One slot per side, indexed 0 north to 3 west. getSlot reads the array directly, so any other
   * side throws ArrayIndexOutOfBoundsException.
   */
  private final Slot[] slots = new Slot[4];
  private Slot label;
  private Object group;

  /**
   * Layer and kind are fixed for the life of this object; a node that changes layer needs new
   * data.
   */
  public NodeData(int layer, byte type)
  {
    this.layer = layer;
    this.type = type;
  }

  /** The index of the node's layer. */
  public int getLayer()
  {
    return layer;
  }

  /**
   * The kind of the node: {@link #NORMAL}, {@link #DUMMY}, or a kind of port node (12, 13, 15)
   * or group border node (5).
   */
  public byte getType()
  {
    return type;
  }

  /** For a dummy node, the edge it stands for. */
  public Edge getNode()
  {
    return node;
  }

  /** The number of same-layer edges at the node. */
  public int getEdgeCount()
  {
    return edges.size();
  }

  /** The first cell of the list of same-layer edges at the node, or null. */
  public ChainNode getEdgeHead()
  {
    return edges.firstCell();
  }

  /** Adds a same-layer edge of the node. */
  public void addEdge(Edge edge)
  {
    edges.add(edge);
  }

  /** The key that ranks the node's group within its layer, or null. */
  public SortKey getSortKey()
  {
    return sortKey;
  }

  /** The port settings of the node's sides, or null. */
  public LayoutSettings getSettings()
  {
    return settings;
  }

  /** The position of the node within its layer group. */
  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  /** The slot beside the given side (0 north, 1 east, 2 south, 3 west), or null. */
  public Slot getSlot(int side)
  {
    return slots[side];
  }

  /** The slot of the node's label, or null. */
  public Slot getLabel()
  {
    return label;
  }

  /** The group the node belongs to; nodes of different groups are not swapped. */
  public Object getGroup()
  {
    return group;
  }
}
