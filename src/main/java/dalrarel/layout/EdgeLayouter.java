package dalrarel.layout;

/**
 * The layouter interface: an algorithm that computes a layout for a {@link LayoutGraph}, that is
 * the boxes of its nodes and the paths of its edges.
 */
public interface EdgeLayouter
{
  /**
   * Key of the data map that marks the selected nodes (a boolean per node). Layouters that work on
   * a part of the graph read it.
   */
  public static final Object SELECTED_NODES = "EdgeLayouter.SELECTED_NODES";

  /**
   * Key of the data map that marks the selected edges (a boolean per edge). Edge routers that
   * route only some edges read it.
   */
  public static final Object SELECTED_EDGES = "EdgeLayouter.SELECTED_EDGES";

  /**
   * Key of the data map that gives a unique id per node.
   */
  public static final Object NODE_ID_DPKEY = "EdgeLayouter.NODE_ID_DPKEY";

  /**
   * Key of the data map that gives a unique id per edge.
   */
  public static final Object EDGE_ID_DPKEY = "EdgeLayouter.EDGE_ID_DPKEY";

  /**
   * Computes a layout for the graph and stores it in the graph.
   */
  public void doLayout(LayoutGraph graph);

  /**
   * Whether this layouter can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph);
}
