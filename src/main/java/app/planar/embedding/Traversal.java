/*
 * Produces a depth-first post-order of a graph's nodes, starting from each node with no incoming
 * edges. It follows only edges whose filter value is true, or every edge when the filter is null.
 */
package app.planar.embedding;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;

class Traversal
{
   /**
    * UNVISITED is null, so a node with no entry in the status map counts as unvisited.
    */
   private static final Object UNVISITED = null;
   private static final Object ACTIVE = new Object();
   private static final Object FINISHED = new Object();

   public static NodeQueue postOrder(Graph graph, EdgeMap filter)
   {
      NodeQueue stack = new NodeQueue();
      NodeQueue queue = new NodeQueue();

      NodeMap status = graph.createNodeMap();

      NodeCursor nc = graph.nodes();
      while (nc.ok())
      {
         Node node = nc.node();

         int nbIncoming = 0;

         if (filter != null)
         {
            EdgeCursor inEdges = node.inEdges();
            while (inEdges.ok())
            {
               if (filter.getBool(inEdges.edge()))
               {
                  nbIncoming++;
               }
               inEdges.next();
            }
         }
         else
         {
            nbIncoming = node.inDegree();
         }

         if (nbIncoming == 0)
         {
            stack.addFirst(node);

            while (!stack.isEmpty())
            {
               Node n = (Node) stack.pop();

               // Each node is popped twice: first as unvisited, when it goes back on the stack
               // below its children and becomes active, and again as active once its children are
               // done, when it is finished and queued. Pops of already finished nodes, caused by
               // repeated pushes, do nothing.
               if (status.get(n) == ACTIVE)
               {
                  status.set(n, FINISHED);
                  queue.add(n);
               }
               else if (status.get(n) == UNVISITED)
               {
                  status.set(n, ACTIVE);
                  stack.addFirst(n);
                  EdgeCursor ec = n.outEdges();
                  while (ec.ok())
                  {
                     Edge outgoing = ec.edge();
                     if (filter != null && !filter.getBool(outgoing))
                     {
                        ec.next();
                        continue;
                     }
                     Node tgt = outgoing.target();
                     // A child is pushed only if it is unvisited now, yet it can still be pushed
                     // twice before its first pop.
                     if (status.get(tgt) == UNVISITED)
                     {
                        stack.addFirst(tgt);
                     }
                     ec.next();
                  }
               }
            }
         }

         nc.next();
      }
      graph.disposeNodeMap(status);

      // Nodes reachable from no root with zero filtered in-degree, such as a cycle without
      // incoming edges, never appear in the result. Example: edges a→b and a→c queue b and c
      // before a.
      return queue;
   }
}
