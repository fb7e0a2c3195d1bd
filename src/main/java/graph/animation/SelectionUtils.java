package graph.animation;

import dalrarel.core.base.Node;

/**
 * Helpers for the selection of a {@link RealizedGraph}.
 */
public class SelectionUtils {
    private SelectionUtils() {
    }

    /**
     * Selects the node.
     */
    public static void selectNode(RealizedGraph graph, Node node) {
        graph.setNodeSelected(node, true);
    }

    /**
     * Whether nothing in the graph is selected: no node, edge, bend or label.
     */
    public static boolean isSelectionEmpty(RealizedGraph graph) {
        return graph.isClear();
    }
}
