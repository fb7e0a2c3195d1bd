/*
 * Switches an orthogonal router into mode 2, which routes only the edges marked by the
 * SELECTED_EDGES provider, by expressing the router's current mode as such a provider, and later
 * puts the mode and provider back. installEdgeFilter, or copySelectedEdges which calls it, must
 * run before restore, because restore reads the mode and provider saved there. The router and
 * graph are shared and changed in place.
 */
package dalrarel.router.ortho;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.graph.util.DataProvider;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

class SelectionState {
    private LayoutGraph graph;
    private OrthogonalEdgeRouter router;

    private byte savedRouterMode;
    private DataMap savedEdgeProvider;
    private EdgeMap selectedEdges;

    public SelectionState(final LayoutGraph graph, final OrthogonalEdgeRouter router) {
        super();
        this.graph = graph;
        this.router = router;
    }

    EdgeMap getSelectedEdges() {
        return selectedEdges;
    }


    /**
     * Throws IllegalStateException when mode 2 or 4 lacks the provider that mode reads; all other
     * modes pass without a check.
     */
    public void checkProviders() {
        // mode 2 routes the selected edges, mode 4 the edges at selected nodes
        if (router.getMode() == 2) {
            if (graph.getDataMap(EdgeLayouter.SELECTED_EDGES) == null)
                throw new IllegalStateException("No DataProvider " + EdgeLayouter.SELECTED_EDGES + " registered with graph!");
        } else if (router.getMode() == 4) {
            if (graph.getDataMap(EdgeLayouter.SELECTED_NODES) == null)
                throw new IllegalStateException("No DataProvider " + EdgeLayouter.SELECTED_NODES + " registered with graph!");
        }
    }

    /**
     * Freezes each edge's selection into an edge map and registers it under SELECTED_EDGES, so
     * later reads return fixed values. savedEdgeProvider still holds the provider found before the
     * matcher, and restore disposes the map.
     */
    public void copySelectedEdges() {
        installEdgeFilter();
        DataMap selectedEdgesDP = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
        if (selectedEdgesDP != null) {
            selectedEdges = graph.createEdgeMap();

            for (EdgeCursor it = graph.edges(); it.ok(); it.next()) {
                Edge e = it.edge();
                selectedEdges.set(e, selectedEdgesDP.getBool(e));
            }

            graph.setProvider(EdgeLayouter.SELECTED_EDGES, selectedEdges);
        }
    }

    public void installEdgeFilter() {
        // Calling this again before restore would record mode 2 and the installed provider as the
        // saved state.
        savedRouterMode = router.getMode();
        // The mode becomes 2 whatever the saved mode; in modes other than 0 and 4 no matcher is
        // built and the existing SELECTED_EDGES provider stays.
        router.setMode((byte) 2);
        savedEdgeProvider = graph.getDataMap(EdgeLayouter.SELECTED_EDGES);
        final DataMap selectedNodesDP = graph.getDataMap(EdgeLayouter.SELECTED_NODES);
        DataProvider edgeMatcher = null;

        // express the saved mode as a selection of edges
        if (savedRouterMode == 0) {
            edgeMatcher = new DataProvider() {
                public Object get(Object e) {
                    return Boolean.valueOf(getBool(e));
                }

                public boolean getBool(Object e) {
                    return true;
                }
            };
        } else if (savedRouterMode == 4) {
            edgeMatcher = new DataProvider() {
                public Object get(Object e) {
                    return Boolean.valueOf(getBool(e));
                }

                public boolean getBool(Object e) {
                    Edge edge = (Edge) e;
                    // Without a node provider every edge counts as selected, as in mode 0.
                    if (selectedNodesDP == null) return true;
                    else
                        return selectedNodesDP.getBool(edge.source())
                                || selectedNodesDP.getBool(edge.target());
                }
            };
        }
        if (edgeMatcher != null) {
            router.setMode((byte) 2);
            graph.setProvider(EdgeLayouter.SELECTED_EDGES, edgeMatcher);
        }
    }

    /**
     * Without a prior installEdgeFilter, savedRouterMode is still 0 and savedEdgeProvider is null,
     * so the router goes to mode 0 and SELECTED_EDGES is removed.
     */
    public void restore() {
        if (savedEdgeProvider != null) {
            graph.setProvider(EdgeLayouter.SELECTED_EDGES, savedEdgeProvider);
        } else {
            graph.removeDataProvider(EdgeLayouter.SELECTED_EDGES);
        }
        router.setMode(savedRouterMode);

        if (selectedEdges != null) {
            graph.disposeEdgeMap(selectedEdges);
        }
    }
}
