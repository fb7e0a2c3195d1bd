/*
 * Lets layout code look up per-node data and per-edge port information.
 */
package dalrarel.samelayer.layout;

public interface LayoutDataProvider
{
  NodeData getNodeData(dalrarel.core.base.Node node);


  PortInfo getEdgeData(dalrarel.core.base.Edge edge);
}
