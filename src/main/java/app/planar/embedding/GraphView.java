/*
 * Layouter extension that exposes a block of edges, an edge cursor, setters for an EdgeTypeMap
 * numbering and an edge value map, and source and target nodes.
 */
package app.planar.embedding;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Node;
import dalrarel.layout.orthogonal.Layouter;

public interface GraphView extends Layouter {

   public EdgeList getBlock();
   
   public EdgeCursor edgeIterator();
   
   public void setEdgeNumbering(EdgeTypeMap edgeOrder);
   
   public void setEdgeValues(EdgeMap edgeValues);
   
   public Node getSource();
   
   public Node getTarget();
}
