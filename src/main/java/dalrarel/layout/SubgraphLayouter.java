package dalrarel.layout;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeCursor;
import dalrarel.graph.util.GraphTransaction;

/**
 * A layout stage that lets the next layouter lay out only the selected nodes (those marked under
 * {@link EdgeLayouter#SELECTED_NODES}) and the edges between them. The other nodes keep their
 * places. Without a selection map the whole graph is laid out.
 */
public class SubgraphLayouter extends AbstractEdgeRouter {

  public boolean canLayout(LayoutGraph graph) {
    GraphTransaction hidden = hideUnselected(graph);
    boolean result = canLayoutNext(graph);
    // Restored before returning, so canLayout leaves the graph as it found it.
    hidden.restore();
    return result;
  }

  public void doLayout(LayoutGraph graph) {
    GraphTransaction hidden = hideUnselected(graph);
    try {
      doLayoutNext(graph);
    } finally {
      // The finally block brings the hidden nodes back even when the next layouter throws.
      hidden.restore();
    }
  }

  private GraphTransaction hideUnselected(LayoutGraph graph) {
    GraphTransaction hidden = new GraphTransaction(graph);
    DataMap selected = graph.getDataMap(SELECTED_NODES);
    if (selected != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        // Only nodes for which the map gives true stay visible; every other node is hidden for the
        // run.
        if (!selected.getBool(nc.node())) {
          hidden.hide(nc.node());
        }
      }
    }
    return hidden;
  }
}
