package dalrarel.tree.assistant;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.Placer;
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
