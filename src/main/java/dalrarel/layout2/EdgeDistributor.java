package dalrarel.layout2;

import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

/**
 * Utility class that assigns ports on the top and bottom sides of the nodes.
 */
public class EdgeDistributor {

  /**
   * Sorts the outgoing edges of each node by the row position of their targets
   * and the incoming edges by the row position of their sources, then spreads
   * the ports evenly along the bottom and top sides of the nodes.
   */
  public static void assignEdgeSlots(final LayoutGraph layoutGraph, final NodeQueue[] sequences, final DataMap excluded) {
    // Index of each node within its own sequence. Nodes in different sequences can share a value,
    // so only the order among one node's neighbors counts. Nodes in no sequence keep 0.
    final int[] position = new int[layoutGraph.nodeCount()];
    for (int i = 0; i < sequences.length; i++) {
      int p = 0;
      for (NodeCursor nc = sequences[i].nodes(); nc.ok(); nc.next()) {
        position[nc.node().index()] = p;
        p++;
      }
    }
    // With true, edges are ordered by the position of their source nodes (c0, used for in-edges).
    // With false, they are ordered by the position of their target nodes (c1, used for out-edges).
    final PositionComparator c0 = new PositionComparator(position, true);
    final PositionComparator c1 = new PositionComparator(position, false);

    // Sorting must come first, because distributeBends places ports in each node's current edge
    // order.
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      nc.node().sortOutEdges(c1);
      nc.node().sortInEdges(c0);
    }
    distributeBends(layoutGraph, excluded);
  }

  /**
   * Distribute the port locations sticking to the connection order.
   * The rectangle sides will be divided equally into the number of edges
   * incident to them.
   * @param layoutGraph the graph whose ports are placed
   * @param excluded nodes that are not to be considered for bend distribution
   */
  private static void distributeBends(final LayoutGraph layoutGraph, final DataMap excluded)
  {
    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      final double width = layoutGraph.getWidth2(node);
      // Only a non-null entry in the map excludes a node; ports of excluded nodes are left
      // untouched.
      if (node.outDegree() > 0 && excluded.get(node) == null) {
        // Each edge gets an equal slice of the side and its port sits in the middle of that slice.
        // For example, width 30 and out-degree 3 give l = 10 and ports at left + 5, 15 and 25.
        final double l = width / (double)node.outDegree();
        double x0 = layoutGraph.getX(node) + l / 2d;
        for (final EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          // Source ports lie on the bottom side, at top + height.
          layoutGraph.setSourcePointAbs(ec.edge(), new Corner(
              x0, layoutGraph.getY(node) + layoutGraph.getHeight2(node)));
          x0+=l;
        }
      }

      if (node.inDegree() > 0 && excluded.get(node) == null) {
        final double l = width / (double)node.inDegree();
        double x0 = layoutGraph.getX(node) + l / 2d;
        for (final EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
          // Target ports lie on the top side.
          layoutGraph.setTargetPointAbs(ec.edge(), new Corner(x0, layoutGraph.getY(node)));
          x0+=l;
        }
      }

    }
  }


  /**
   * Distributes the edges evenly along the sides of an original or dummy node
   * which are incident to the given edges.
   * @param layoutGraph the graph whose ports are placed
   * @param excluded nodes that are not to be considered for edge distribution
   * @param targetComparator order of the target edges arriving from the top
   * @param sourceComparator order of the source edges heading to the bottom
   */
  public static void sortAndSpreadEdges(final LayoutGraph layoutGraph, final DataMap excluded,
                                 final Comparator targetComparator,
                                 final Comparator sourceComparator) {

    // Register buckets for the edges
    final Edge[] edges = new Edge[layoutGraph.edgeCount()];

    for (NodeCursor nc = layoutGraph.nodes(); nc.ok(); nc.next()) {
      final Node node = nc.node();
      // The same width is shared by the bottom and the top side.
      double width = layoutGraph.getWidth2(node);
      if (node.outDegree() > 0 && excluded.get(node) == null) {
        final double l = width / (double)node.outDegree();
        double x0 = layoutGraph.getX(node) + l / 2d;

        int c = 0;
        for (final EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()) {
          edges[c] = ec.edge();
          c++;
        }

        // Sort and setup the port locations
        Arrays.sort(edges, 0, c, sourceComparator);

        for  (int i = 0; i < c; i++) {
          layoutGraph.setSourcePointAbs(edges[i], new Corner(
              x0, layoutGraph.getY(node) + layoutGraph.getHeight2(node)));
          x0+=l;
        }
      }
      if (node.inDegree() > 0 && excluded.get(node) == null) {
        final double l = width / (double)node.inDegree();
        double x0 = layoutGraph.getX(node) + l / 2d;

        int c = 0;
        for (final EdgeCursor ec = node.inEdges(); ec.ok(); ec.next()) {
          edges[c] = ec.edge();
          c++;
        }

        // Sort and setup the port locations
        Arrays.sort(edges, 0, c, targetComparator);

        for  (int i = 0; i < c; i++) {
          layoutGraph.setTargetPointAbs(edges[i], new Corner(x0, layoutGraph.getY(node)));
          x0+=l;
        }
      }
    }
  }

  /**
   * Compares the edges based on the position hints that are registered for
   * the incident nodes.
   */
  static class PositionComparator implements Comparator {
    PositionComparator(final int[] positions, final boolean target)	{
      this.positions = positions;
      this.useTarget = target;
    }

    /**
     * Plain subtraction is used here. The positions are small non-negative row indices, so the
     * difference cannot overflow.
     */
    public int compare(final Object o, final Object o1) {
      if (useTarget) {
        return positions[((Edge)o).source().index()]
            - positions[((Edge)o1).source().index()];
      } else {
        return positions[((Edge)o).target().index()] 
            - positions[((Edge)o1).target().index()];
      }
    }
    final int[] positions;
    final boolean useTarget;
  }
}
