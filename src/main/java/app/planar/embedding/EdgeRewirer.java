/*
 * Adds chord edges between consecutive neighbours of selected nodes in a Graph2DView, splitting
 * faces as it goes. recordPairs runs first: for each node with a parentEdges flag and a side
 * entry, it walks once around the node's out-edges from a start edge given by edgeSide and queues
 * a Segment for each pair of consecutive qualifying targets. applyPairs then handles each queued
 * segment. If the two targets are already joined, it flags that edge; otherwise, when each target
 * has one anchor edge of the chosen direction and both anchors lie on one face, it creates, flags
 * and registers a new edge and splits that face.
 */
package app.planar.embedding;

import java.util.ArrayList;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;

public class EdgeRewirer {

   private NodeMap parentEdges;
   
   /**
    * Segments queued by recordPairs and consumed by applyPairs.
    */
   private ArrayList pending;
   
   private EdgeTypeMap edgeSide;
   private EdgeMap flags;
   
   public EdgeRewirer(NodeMap parentEdges, EdgeTypeMap edgeSide, EdgeMap flags) {
      this.parentEdges = parentEdges;
      this.edgeSide = edgeSide;
      this.flags = flags;
      
      pending = new ArrayList();
   }
   
   public void recordPairs(Graph2DView view)
   {
      DataMap nodeSides = view.getGraph().getDataMap(EmbeddingKeys.NODE_SIDES_KEY);
      
      NodeCursor nc = view.getGraph().nodes();
      while(nc.ok())
      {
         Node node = nc.node();
         if (parentEdges.getBool(node))
         {
            EdgeCursor ec = node.outEdges();
            
            if (nodeSides.get(node) != null)
            {
               // left holds when the node has exactly one marked out-edge and right when it has
               // exactly one unmarked out-edge; if both hold, the right branch wins.
               int side[] = countSides(node, view);
               boolean left = side[0] == 1;
               boolean right = side[1] == 1;
               
               Edge el = null;
               
               if (right)
               {
                  el = edgeSide.getPreviousEdge(node);
               }
               else if (left)
               {
                  el = edgeSide.getNextEdge(node);
               }
               
               if (el != null)
               {
                  // Moves the cyclic cursor onto the start edge.
                  while(ec.ok() && ec.edge() != el)
                  {
                     ec.cyclicNext();
                  }
                  
                  // Each queued segment joins the previous qualifying target to the next, so
                  // targets a, b and c after a start edge to a give segments (node, a, b) and
                  // (node, b, c).
                  Node last  = el.target();
               
                  ec.cyclicNext();
                  
                  // walk once around the node, back to the start edge
                  while(ec.edge() != el)
                  {
                     Edge ed = ec.edge();
            
                     // Marked edges qualify on the right side and unmarked edges on the left;
                     // other edges are passed over without changing last.
                     if (!((view.isMarked(ed) && right) || (!view.isMarked(ed) && left)))
                     {
                     }
                     else
                     {
                        Node currTgt = ed.target();
                        pending.add(new Segment(node, last, currTgt));
                        last = currTgt;
                     }
                     ec.cyclicNext();
                  }
               }
            }
         }
         nc.next();
      }
   }
   
   private int[] countSides(Node node, Graph2DView view)
   {
      // Index 0 counts the marked out-edges and index 1 the unmarked ones.
      int result[] = new int[2];
      
      EdgeCursor ec = node.outEdges();
      while(ec.ok())
      {
         if (view.isMarked(ec.edge()))
         {
            result[0]++;
         }
         else
         {
            result[1]++;
         }
         ec.next();
      }
      
      return result;
   }

   public void applyPairs(Graph2DView view)
   {
      Graph graph = view.getGraph();
      
      // Segments are handled from the last recorded to the first.
      for(int i = pending.size() - 1; i >= 0; i--)
      {
         Segment s = (Segment) pending.get(i);
         
         Node from = s.getMiddle();
         Node to = s.getEnd();
         
         // When the two targets are already joined by an edge, that edge is only flagged and no
         // edge is added.
         Edge chord = from.getEdgeTo(to);
         if (chord == null)
         {
            Edge fromAnchor = null;
            Edge fromAnchorPort = null;
            Edge toAnchor = null;
            
            int degree = 0;
            
            int srcSide[] = countSides(s.getStart(), view);
            // True when the segment's start node has exactly one marked out-edge; it selects
            // direction 2 anchors, otherwise direction 1 anchors.
            boolean right =  srcSide[0] == 1;

            EdgeCursor ec = from.outEdges();
            while(ec.ok())
            {
               Edge ed = ec.edge();
               if ((edgeSide.getDirection(ed) == 2 && right) || (edgeSide.getDirection(ed) == 1 && !right))
               {
                  fromAnchor = ed;
                  // Steps back to read the original edge before the anchor, then steps forward
                  // again so that ec.next() resumes from the anchor.
                  ec.cyclicPrev();
                  fromAnchorPort = view.originalEdge(ec.edge());
                  ec.cyclicNext();
                  
                  degree++;
               }
                  
               ec.next();
            }

            ec = to.outEdges();
            while(ec.ok())
            {
               Edge ed = ec.edge();
               if ((edgeSide.getDirection(ed) == 2 && right) || (edgeSide.getDirection(ed) == 1 && !right))
               {
                  toAnchor = ed;
                  degree++;
               }
                  
               ec.next();
            }
            
            // Segments lacking an anchor at either end are skipped.
            if (toAnchor == null || fromAnchor == null)
            {
               continue;
            }

            Face fromFace = view.getFace(toAnchor);
            Face toFace = view.getFace(fromAnchor);
            
            // degree counts anchors at both ends, so an edge is added only with exactly one anchor
            // at each end, both on the same face; the edge gets direction 0, so later anchor
            // searches, which look for 1 or 2, ignore it.
            if (degree == 2 && toFace == fromFace)
            {
               Edge add = graph.createEdge(from, to);
               flags.setBool(add, true);
               
               edgeSide.setDirection(add, 0);
               view.addEdge(add);
               
               view.splitFace(toFace, add, fromAnchorPort, view.originalEdge(toAnchor));
            }
         }
         else
         {
            flags.setBool(chord, true);
         }
      }
   }
   
   /**
    * Node triple: start is the node that was walked, and middle and end are consecutive qualifying
    * targets around it.
    */
   class Segment {
      
      private Node start;
      private Node middle;
      private Node end;
      
      public Segment(Node start, Node middle, Node end)
      {
         this.start = start;
         this.middle = middle;
         this.end = end;
      }
      
      public Node getStart()
      {
         return start;
      }
      
      public Node getMiddle()
      {
         return middle;
      }
      
      public Node getEnd()
      {
         return end;
      }
   }
}
