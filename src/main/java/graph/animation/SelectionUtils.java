package graph.animation;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphListener;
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

    /**
     * Told when the selection of a graph may have changed. Register it on a {@link RealizedGraph}
     * both as a graph listener and as an event listener: a batch of changes between a pre and a
     * post event gives one call when the batch ends, a single structural change or property
     * change gives one call at once.
     */
    public abstract static class SelectionListener implements GraphListener, GraphElementVisitor {
        /**
         * The depth is the number of pre events not yet closed by a post event.
         */
        private int depth;

        /**
         * The selection of the graph may have changed.
         */
        public abstract void selectionChanged(RealizedGraph graph);

        public void onEvent(GraphEvent event) {
            // A pre event opens a batch and never calls selectionChanged itself.
            if (event.getType() == GraphEvent.PRE_EVENT) {
                depth++;
                return;
            }
            // The depth > 0 check keeps a post event with no pre event from making the depth
            // negative.
            if (event.getType() == GraphEvent.POST_EVENT && depth > 0) {
                depth--;
            }
            // Only the end of the outermost batch, or a change outside any batch, calls the
            // listener. Events from a graph that is not a RealizedGraph are ignored.
            if (depth == 0 && event.getGraph() instanceof RealizedGraph) {
                selectionChanged((RealizedGraph) event.getGraph());
            }
        }

        public void visit(PropertyEvent event) {
            // A property change inside a batch makes no call of its own; the call at the end of
            // the batch covers it.
            if (depth == 0) {
                selectionChanged(event.getGraph());
            }
        }
    }

    /**
     * A node map whose boolean value is true for the selected nodes. It reads the selection when
     * it is asked, so it follows later changes of it.
     */
    public static DataMap selectedNodes(final RealizedGraph graph) {
        // Nothing is cached: each getBool asks the graph.
        return new SelectionMap() {
            public boolean getBool(Object key) {
                return graph.isNodeSelected((Node) key);
            }
        };
    }

    /**
     * An edge map whose boolean value is true for the selected edges. It reads the selection when
     * it is asked, so it follows later changes of it.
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
            // The number reads turn the flag into 1 or 0, and getDouble gives 1.0 or 0.0.
            return getBool(key) ? 1 : 0;
        }

        public double getDouble(Object key) {
            return getInt(key);
        }
    }
}
