/*
 * Builds lists of edge blocks for a Graph2DView's graph in two ways. findBccs takes the node
 * clusters from TreeDecomposition.buildClusters and marks every edge incident to a cluster node
 * other than the cluster's popped first node. Each marked edge becomes its own block, and all
 * unmarked edges share one block. splitAtArticulations starts from BccComputer's block numbering
 * and, at each articulation node, merges the blocks whose edges there fall on at least two of
 * three sides given by the edge classifier. Both methods log the block count and return the blocks
 * as an EdgeList array, and setEdgeClassifier must be called before splitAtArticulations.
 */
package app.planar.embedding;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.Logger;
import dalrarel.graphalgo.BccComputer;
import dalrarel.graphalgo.TreeDecomposition;
import dalrarel.layout.orthogonal.GraphAlgorithm;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Layouter;

public class BiconnectedComponents extends GraphAlgorithm {

   /**
    * Read by splitAtArticulations for every edge at an articulation: value 1 sorts the edge as
    * right when the articulation is its source and left when it is its target, and any other value
    * sorts it as cross.
    */
   private EdgeMap edgeClassifier;

   public BiconnectedComponents(Layouter layouter) {
      super(layouter);
   }

   protected EdgeList[] findBccs(Graph2DView view) 
   {
      Graph graph = view.getGraph();
      // One node queue per cluster; the loop below consumes each queue's first node by popping it.
      NodeQueue[] clusters = TreeDecomposition.buildClusters(graph);

      // edges incident to the nodes of any cluster
      boolean touched[] = new boolean[graph.edgeCount()];
     
      // Indexed by edge.index(), so every edge index must be below edgeCount(); the pop mutates
      // the cluster queues, so a one-node cluster marks no edges.
      for (int i = 0; i < clusters.length; i++)
      {
         NodeQueue queue = clusters[i];
         
         // the first node is taken off before iterating
         queue.pop();
         NodeCursor nc = queue.nodes();
         while (nc.ok())
         {
            Node node = nc.node();
            EdgeCursor ec = node.edges();
            while (ec.ok())
            {
               Edge edge = ec.edge();
               touched[edge.index()] = true;
               ec.next();
            }
            nc.next();
         }
      }
     
      // touched edges become single-edge blocks, all others share one block
      Chain blocks = new Chain();
      // Collects every edge not incident to a remaining cluster node; it becomes one final block,
      // appended only if non-empty so that no empty block is returned. Example: 5 edges with 2
      // marked give 2 single-edge blocks plus one block of 3, so 3 results.
      EdgeList bridges = new EdgeList();
      
      EdgeCursor ec = graph.edges();
      while (ec.ok())
      {
         Edge edge = ec.edge();
         if (touched[edge.index()])
         {
            EdgeList block = new EdgeList();
            block.add(edge);
            blocks.add(block);
         }
         else
         {
            bridges.add(edge);
         }
         ec.next();
      }
      
      if (bridges.size() > 0)
      {
         blocks.add(bridges);
      }
      
      Logger.log(this, 0, "Result-BCCs: " + blocks.size());
      return (EdgeList[]) blocks.toArray(new EdgeList[blocks.size()]);
   }
   
   protected EdgeList[] splitAtArticulations(Graph2DView view)
   {
     Graph graph = view.getGraph();
     NodeMap bcFilter = graph.createNodeMap();
     EdgeMap bccNumbering = graph.createEdgeMap();
     // Fills bccNumbering with a block id per edge and sets bcFilter true on articulation nodes;
     // the ids index arrays of length nbBCCs below.
     int nbBCCs = BccComputer.compute(graph, bccNumbering, bcFilter);
     
     // This first split is only logged; the returned blocks are rebuilt later from the renumbered
     // map.
     EdgeList[] bccs = BccComputer.toEdgeLists(graph, bccNumbering, nbBCCs);
     Logger.log(this, 0, "BCCs: " + bccs.length);

     NodeCursor nc = graph.nodes();
     while (nc.ok())
     {
        Node articulation = nc.node();
        
        if (bcFilter.getBool(articulation))
        {
           Logger.log(this, 0, "AP: " + articulation);
           
           // Per block id, whether some edge at this articulation falls on the right, left or
           // cross side.
           boolean blocksLeft[] = new boolean[nbBCCs];
           boolean blocksRight[] = new boolean[nbBCCs];
           boolean blocksCross[] = new boolean[nbBCCs];
           
           EdgeCursor ec = articulation.edges();
           while (ec.ok())
           {
              Edge edge = ec.edge();
              int bccId = bccNumbering.getInt(edge);

              if (edgeClassifier.getInt(edge) == 1)
              {
                 if (edge.source() == articulation)
                 {
                    blocksRight[bccId] = true;
                 }
                 else
                 {
                    blocksLeft[bccId] = true;
                 }
              }
              else
              {
                 blocksCross[bccId] = true;
              }
              ec.next();
           }
           
           for (int i = 0; i < nbBCCs; i++)
           {
              Logger.log(this, 0, i + ". " + blocksRight[i] + " " + blocksLeft[i] + " " + blocksCross[i]);
           }
           
           // Only the first block id with edges on at least two of the three sides becomes the
           // target, and every such block at this articulation is renumbered to it. Example:
           // blocks 0 (right and left), 1 (left only) and 2 (right and cross) give union 0, block
           // 2's edges are renumbered 0, and block 1 is unchanged.
           int union = -1;
           
           for (int i = 0; i < nbBCCs; i++)
           {
              if ((blocksLeft[i] && blocksRight[i]) || (blocksRight[i] && blocksCross[i]) || (blocksLeft[i] && blocksCross[i]))
              {
                 if (union < 0)
                 {
                    union = i;
                 }
                 
                 break;
              }
           }
           
           if (union >= 0)
           {
              // Scans all graph edges, not only those at the articulation, so whole blocks move to
              // the union id; the renumbering persists, so later articulations see the merged ids.
              EdgeCursor ec2 = graph.edges();
              while (ec2.ok())
              {
                 Edge edge = ec2.edge();
                 
                 int id = bccNumbering.getInt(edge);
                 if ((blocksLeft[id] && blocksRight[id]) || (blocksRight[id] && blocksCross[id]) || (blocksLeft[id] && blocksCross[id]))
                 {
                    bccNumbering.setInt(edge, union);
                 }
                 ec2.next();
              }
           }
        }
        nc.next();
     }
     
     // An id emptied by merging keeps a null slot that the loop below drops, so the result can
     // hold fewer than nbBCCs lists.
     EdgeList[] blockEdges = new EdgeList[nbBCCs];
     EdgeCursor ec3 = graph.edges();
     while (ec3.ok())
     {
        Edge edge = ec3.edge();
        int index = bccNumbering.getInt(edge);
        if (blockEdges[index] == null)
           blockEdges[index] = new EdgeList();
        blockEdges[index].add(ec3.edge());
        ec3.next();
     }
     
     Chain output = new Chain();
     for (int i = 0; i < nbBCCs; i++)
     {
        if (blockEdges[i] != null)
        {
           output.add(blockEdges[i]);
        }
     }
     
     // Both temporary maps are released here, so the returned lists are the only output.
     graph.disposeNodeMap(bcFilter);
     graph.disposeEdgeMap(bccNumbering);
     
     Logger.log(this, 0, "Result-BCCs: " + output.size());
     return (EdgeList[]) output.toArray(new EdgeList[output.size()]);
   }
   
   public void setEdgeClassifier(EdgeMap edgeClassifier) {
      this.edgeClassifier = edgeClassifier;
   }
   
   public void setEdgeFilter(EdgeMap edgeFilter) {
   }

   public Node getStartNode() {
      return null;
   }

   public Node getEndNode() {
      return null;
   }
}
