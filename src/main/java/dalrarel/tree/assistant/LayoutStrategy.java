/*
 * Declares the operations a tree placer offers: positioning nodes below a root, computing a
 * subtree result for a node on a given side, and creating a node splitter, plus byte side
 * constants.
 */
package dalrarel.tree.assistant;

import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.layout.LayoutGraph;

public interface LayoutStrategy {
    byte AUTO = -2;

    byte NONE = -1;

    byte CENTER = 0;

    byte NORTH = 1;

    byte SOUTH = 2;

    byte EAST = 3;

    void placeNodes(Node root, DataAcceptor p);


    DelegatingTreeLayouter.SubtreeResult placeAssistants(DataMap nodeInfos, DataMap edgeInfos, LayoutGraph layout,
                                     Node n, byte side);


    /**
     * May return null; AssistantPlacer does so for a node without out-edges.
     */
    NodeSplitter createEdgeState(DelegatingTreeLayouter d, LayoutGraph context, Node node);

}
