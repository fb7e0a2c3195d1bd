/*
 * Removes parallel edges from a graph, keeping one edge per group and remembering the edges that
 * were removed. collapseDuplicates does the removal and records, for each kept edge, the edges
 * merged into it, adding every removed edge to a shared list. blockSizeOf reports a group's size,
 * partitionEdges splits the removed edges by the left filter, and releaseValues frees the per-edge
 * map once it is no longer needed.
 */
package app.planar.embedding;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.orthogonal.Graph2DView;

public class EdgeMerger
{
   private Graph graph;
   private DataMap leftFilter;
   private DataMap rightFilter;
   /**
    * Removed edges, newest first, because each is added at the front.
    */
   private EdgeList blocks;
   /**
    * Per kept edge, the EdgeList of edges merged into it; null for an edge that absorbed no
    * duplicates.
    */
   private EdgeMap edgeValues;

   public EdgeMerger(Graph graph, DataMap leftFilter, DataMap rightFilter)
   {
      this.graph = graph;
      this.leftFilter = leftFilter;
      this.rightFilter = rightFilter;
      this.blocks = new EdgeList();
      this.edgeValues = graph.createEdgeMap();
   }

   public void collapseDuplicates()
   {
      // Maps each neighbour of the current node to the first remaining edge seen to it from that
      // node; it is cleared after each node so it can be reused.
      NodeMap filter = graph.createNodeMap();

      NodeCursor nc = graph.nodes();
      while (nc.ok())
      {
         Node node = nc.node();
         EdgeCursor ec = node.edges();
         while (ec.ok())
         {
            Edge edge = ec.edge();
            Node opposite = edge.opposite(node);

            Edge duplicate = (Edge) filter.get(opposite);
            if (duplicate != edge)
            {
               if (duplicate == null)
               {
                  filter.set(opposite, edge);
               }
               else
               {
                  if (edgeValues.get(duplicate) == null)
                     edgeValues.set(duplicate, new EdgeList());

                  // The new edge replaces the stored one only if it is left and the stored one is
                  // not, or it passes rightFilter and the stored one does not; otherwise the new
                  // edge is the one removed.
                  boolean replace = false;

                  // a left or right edge is kept in place of the other one
                  if ((!isLeftEdge(duplicate) && isLeftEdge(edge)) || (!rightFilter.getBool(duplicate) && rightFilter.getBool(edge)))
                  {
                     EdgeList el = (EdgeList) edgeValues.get(duplicate);

                     // rewire at endpoint
                     filter.set(opposite, edge);

                     // The merged list moves to the surviving edge and takes the removed edge with
                     // it, so a group's list always hangs on its current representative.
                     edgeValues.set(edge, el);
                     edgeValues.set(duplicate, null);
                     el.add(duplicate);
                     replace = true;
                  }

                  if (replace)
                  {
                     blocks.addFirst(duplicate);
                     graph.removeEdge(duplicate);
                  }
                  else
                  {
                     EdgeList el = (EdgeList) edgeValues.get(duplicate);
                     el.add(edge);

                     blocks.addFirst(edge);
                     graph.removeEdge(edge);
                  }
               }
            }
            ec.next();
         }

         // clear filter
         EdgeCursor ec2 = node.edges();
         // Resets only the neighbours' slots rather than the whole map, so the cost stays
         // proportional to the node's degree.
         while (ec2.ok())
         {
            filter.set(ec2.edge().opposite(node), null);
            ec2.next();
         }

         nc.next();
      }

      graph.disposeNodeMap(filter);
   }

   public int blockSizeOf(Edge edge)
   {
      // Counts the edge itself plus the edges merged into it; e.g. three parallel edges collapsed
      // to one give 3, and an edge without duplicates gives 1.
      int blockSize = 1;

      if (edgeValues.get(edge) != null)
      {
         blockSize += ((EdgeList) edgeValues.get(edge)).size();
      }

      return blockSize;
   }

   public void releaseValues()
   {
      // Call only after the last collapseDuplicates or blockSizeOf, since both read edgeValues.
      graph.disposeEdgeMap(edgeValues);
   }
   
   public void partitionEdges(Graph2DView view, EdgeList right, EdgeList left)
   {
      // Only edges removed by collapseDuplicates are partitioned: an edge with leftFilter value 1
      // goes to left, and all others go to right.
      EdgeCursor ec = blocks.edges();
      while(ec.ok())
      {
         Edge edge = ec.edge();
         
         if (isLeftEdge(edge))
         {
            left.add(edge);
         }
         else
         {
            right.add(edge);
         }
         
         ec.next();
      }
   }

   private boolean isLeftEdge(Edge edge)
   {
      return leftFilter.getInt(edge) == 1;
   }
}
