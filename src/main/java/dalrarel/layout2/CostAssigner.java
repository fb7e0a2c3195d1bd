package dalrarel.layout2;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

/**
 * Marks the edges whose alignment competes with other edges, so that a node placer can weigh
 * them less.
 */
class CostAssigner
{
  private CostAssigner()
  {
  }

  /**
   * Marks (true in <code>overlaps</code>) every edge between two consecutive rows that crosses
   * another edge between the same rows. Two edges cross when the order of their sources in the
   * upper row differs from the order of their targets in the lower row. Edges at a node for which
   * <code>excludedNodes</code> holds a value take no part.
   *
   * @param rows the node rows from top to bottom
   * @param overlaps the edge map that receives the marks
   * @param excludedNodes nodes whose edges are left unmarked
   * @param position the position of each node within its row, by node index
   */
  public static void markOverlaps(NodeQueue[] rows, EdgeMap overlaps,
                                  NodeMap excludedNodes, int[] position)
  {
    // With fewer than two rows there are no row pairs and nothing is marked.
    for (int i = 0; i < rows.length - 1; i++)
    {
      // the edges from row i into row i + 1
      EdgeList between = new EdgeList();
      for (NodeCursor nc = rows[i].nodes(); nc.ok(); nc.next())
      {
        // Any non-null value excludes the node.
        if (excludedNodes.get(nc.node()) != null)
        {
          continue;
        }
        for (Edge e = nc.node().firstOutEdge(); e != null; e = e.nextOutEdge())
        {
          // Only edges that reach the very next row count.
          if (rows[i + 1].contains(e.target()) && excludedNodes.get(e.target()) == null)
          {
            between.add(e);
          }
        }
      }
      Edge[] edges = (Edge[]) between.toArray(new Edge[between.size()]);
      // Each pair is tested once, which is quadratic in the number of edges between the rows.
      for (int a = 0; a < edges.length; a++)
      {
        for (int b = a + 1; b < edges.length; b++)
        {
          // The product is taken in long, so it cannot overflow int. Opposite signs mean a
          // crossing. Example: s = -2 and t = 3 give -6. A shared source or target gives 0, which
          // is no crossing.
          long s = position[edges[a].source().index()] - position[edges[b].source().index()];
          long t = position[edges[a].target().index()] - position[edges[b].target().index()];
          if (s * t < 0)
          {
            overlaps.setBool(edges[a], true);
            overlaps.setBool(edges[b], true);
          }
        }
      }
    }
  }
}
