package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;

/**
 * Finds the edges that run against a given ranking.
 */
class RankIndexer
{
  private RankIndexer()
  {
  }

  /**
   * The edges whose source has a higher rank than their target. Edges within one rank are not
   * included.
   */
  public static EdgeList findBackEdges(Graph graph, DataMap ranks)
  {
    EdgeList backEdges = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      // The comparison is strict, so edges within one rank and self-loops are never included.
      if (ranks.getInt(e.source()) > ranks.getInt(e.target()))
      {
        backEdges.add(e);
      }
    }
    return backEdges;
  }
}
