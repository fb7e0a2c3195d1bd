package dalrarel.tree.assistant;

import dalrarel.graph.base.DataMap;
import dalrarel.graph.base.Node;
import dalrarel.graph.base.Placer;
import dalrarel.layout.LayoutGraph;

/**
 * Side constants used to pick a placement side; AUTO and NONE are negative so they cannot be
 * confused with a real side.
 */
public interface LayoutStrategy {
    byte AUTO = -2;

    byte NONE = -1;

    byte CENTER = 0;

    byte NORTH = 1;

    byte SOUTH = 2;

    byte EAST = 3;

    void placeNodes(Node root, Placer p);


    EdgeState.Info placeAssistants(DataMap nodeInfos, DataMap edgeInfos, LayoutGraph layout,
                                     Node n, byte side);


    Placement createEdgeState(EdgeState d, LayoutGraph context, Node node);

}
