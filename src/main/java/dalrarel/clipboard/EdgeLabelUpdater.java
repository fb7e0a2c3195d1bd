package dalrarel.clipboard;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import graph.animation.EdgeRealizer;
import graph.animation.RealizedGraph;

/**
 * A handler that responds to edges being reconnected.
 * <P>
 * The path of a reconnected edge that is not an inter-edge is reset, and each
 * end whose node changed is reset to the default location.
 */
public class EdgeLabelUpdater implements EdgeListener {

  /**
   * Reset the path and the moved end points of a reconnected edge.
   */
  public void onEdgeUpdated(Edge edge, boolean early, Node oldSource, Node oldTarget) {
    // The path is reset only for early notifications on edges that are not inter-edges, whose
    // old source and target differed. Each end is reset only if its node actually changed, compared by identity.
    Graph graph = edge.getGraph();
    if (null != graph && graph instanceof RealizedGraph) {
      HierarchyCopy hierarchy = HierarchyCopy.forGraph(graph);
      boolean onGroupEdge = hierarchy != null && hierarchy.isInterEdge(edge);
      boolean fixSource = oldSource != edge.source();
      boolean fixTarget = oldTarget != edge.target();
      RealizedGraph g = (RealizedGraph)graph;
      EdgeRealizer realizer = g.edgeRealizerOf(edge);
      g.notifyEdgesChanged(new EdgeList(edge).edges());
      if (!onGroupEdge && early && (oldSource != oldTarget)) {
        realizer.clear();
      }
      
      // reset each end whose node changed
      if (fixSource) {
        realizer.setSourcePoint(Corner.ZERO);
      }
      if (fixTarget) {
        realizer.setTargetPoint(Corner.ZERO);
      }
    }
  }
  
}
