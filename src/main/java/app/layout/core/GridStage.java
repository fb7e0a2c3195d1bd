package app.layout.core;

import dalrarel.core.base.ChainNode;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

/**
 * A stage that puts the drawing of the next layouter on the grid: the whole drawing is moved by
 * whole grid steps (the grid size times the scale factor of each axis) so that its top left corner
 * comes as near as possible to the grid distance from the origin.
 */
public class GridStage extends AbstractEdgeRouter {
    private final GridConfig config = new GridConfig();

    /** The settings of the grid. */
    public static class GridConfig {
        private double gridSize = 1;
        private double gridDistance;
        private double scaleX = 1;
        private double scaleY = 1;

        public void setGridSize(double gridSize) {
            this.gridSize = gridSize;
        }

        public void setGridDistance(double gridDistance) {
            this.gridDistance = gridDistance;
        }

        /** The factors of the grid step in x and in y. */
        public void setScaleFactors(double scaleX, double scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    public GridConfig getGridConfig() {
        return config;
    }

    public boolean canLayout(LayoutGraph graph) {
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The next layouter runs first, and only its result is snapped.
        doLayoutNext(graph);
        // Without nodes the minimum would stay at Double.MAX_VALUE and give a huge shift.
        if (graph.nodeCount() == 0) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            minX = Math.min(minX, graph.getX(nc.node()));
            minY = Math.min(minY, graph.getY(nc.node()));
        }
        // Bends count as well, so the corner covers the whole drawing and not only the nodes.
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            for (ChainNode cell = graph.getPathList(ec.edge()).firstCell(); cell != null; cell = cell.next()) {
                Corner p = (Corner) cell.getInfo();
                minX = Math.min(minX, p.getX());
                minY = Math.min(minY, p.getY());
            }
        }
        // A grid size of 0 or less falls back to a step of 1.
        double gridX = config.gridSize > 0 ? config.gridSize * config.scaleX : 1;
        double gridY = config.gridSize > 0 ? config.gridSize * config.scaleY : 1;
        // For example, a distance of 10, a minX of 23 and a step of 5 give round(-2.6) = -3 and dx
        // = -15, so minX becomes 8.
        double dx = Math.round((config.gridDistance - minX) / gridX) * gridX;
        double dy = Math.round((config.gridDistance - minY) / gridY) * gridY;
        // Bends and nodes move by the same offset so that edges stay attached to their nodes.
        EdgeLayoutUtils.moveBendsOfEdges(graph, graph.edges(), dx, dy);
        EdgeLayoutUtils.moveNodes(graph, graph.nodes(), dx, dy);
    }
}
