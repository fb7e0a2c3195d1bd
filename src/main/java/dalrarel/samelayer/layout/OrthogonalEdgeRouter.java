package dalrarel.samelayer.layout;

import dalrarel.layout.LayoutGraph;

/**
 * Assigns the port points of the edges at the nodes of a layered graph.
 */
public interface OrthogonalEdgeRouter
{
  public void routeEdges(LayoutGraph graph, LayerList layers, LayoutDataProvider data,
                         EdgeInserter inserter);
}
