package graph.animation;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * Data maps that tell which nodes or edges of a {@link RealizedGraph} are selected. The maps read
 * the selection when they are asked, so they follow later changes of it.
 */
public class GraphSelections {
    private GraphSelections() {
    }

    /**
     * A node map whose boolean value is true for the selected nodes.
     */
    public static DataMap selectedNodes(final RealizedGraph graph) {
        return new SelectionMap() {
            public boolean getBool(Object key) {
                return graph.isNodeSelected((Node) key);
            }
        };
    }

    /**
     * An edge map whose boolean value is true for the selected edges.
     */
    public static DataMap selectedEdges(final RealizedGraph graph) {
        return new SelectionMap() {
            public boolean getBool(Object key) {
                return graph.isEdgeSelected((Edge) key);
            }
        };
    }

    private abstract static class SelectionMap implements DataMap {
        public Object get(Object key) {
            return Boolean.valueOf(getBool(key));
        }

        public int getInt(Object key) {
            return getBool(key) ? 1 : 0;
        }

        public double getDouble(Object key) {
            return getInt(key);
        }
    }
}
