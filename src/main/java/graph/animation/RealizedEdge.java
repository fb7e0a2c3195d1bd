/*
 * Extends the base Edge with an optional EdgeRealizer; the edge links the realizer back to itself,
 * hands copies of it to edges it creates, and releases it together with its own realizer.
 */
package graph.animation;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;

/**
 * An edge that carries an optional EdgeRealizer; the state is attached to this edge and released
 * along with its realizer.
 */
class RealizedEdge extends Edge {
  EdgeRealizer edgeState;

  protected RealizedEdge(RealizedGraph m_graph, Node source_node, Edge source_pred, Node target_node, Edge target_pred, int source_slot, int target_slot, EdgeRealizer edgeState) {
    super(m_graph, source_node, source_pred, target_node, target_pred, source_slot, target_slot);
    
    // With a null state the field stays null and no back-reference is set.
    if (edgeState != null) {
      this.edgeState = edgeState;
      edgeState.setEdge(this);
    }
    
  }
  
  public RealizedGraph getGraph() {
    return (RealizedGraph) super.getGraph();
  }
  
  public Edge createEdge(Graph graph, Node source, Node target) {
    if (graph instanceof RealizedGraph) {
      // The new edge gets its own copy of the state rather than sharing this one; a null state
      // stays null, and graphs that are not RealizedGraph fall back to the base edge.
      return new RealizedEdge((RealizedGraph) graph, source, null, target, null, 0, 0, edgeState != null ? edgeState.createCopy() : null);
    }
    return super.createEdge(graph, source, target);
  }

  protected void releaseRealizer() {
    super.releaseRealizer();
    if (edgeState != null) {
      edgeState.release();
    }
  }
}
