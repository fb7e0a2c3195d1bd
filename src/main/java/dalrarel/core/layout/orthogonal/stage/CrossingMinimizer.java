package dalrarel.core.layout.orthogonal.stage;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeGraph;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The pipeline stage that optimizes the embedding and the shapes of a planar view.
 * <p>
 * Stand-in: the real stage minimizes crossings and bends (a network flow over the bend sequences
 * of the nodes, weighted by edge lengths, bend costs and edge weights). This one keeps the
 * embedding of the view and the shapes the shape assigner proposed: it gives back the shapes
 * that were cleared for the optimization, lets the router complete them, writes every shape into
 * the result map and counts the crossings of the view.
 */
public class CrossingMinimizer {
    /** The view the stage works on. */
    protected Graph2DView graphView;
    private ShapeGraph shapeGraph;
    private EdgeMap edgeWeights;
    private DataMap lengthMap;
    private NodeMap nodeMap;
    private DataMap bendMap;
    private boolean directed;
    private Layouter layouter = new DefaultLayouter();
    private EdgeMap resultMap;
    private int crossingCount;

    public void setGraphView(Graph2DView graphView) {
        this.graphView = graphView;
    }

    /** The shape graph whose shapes are optimized; its view becomes the view of the stage. */
    public void setShapeGraph(ShapeGraph shapeGraph) {
        this.shapeGraph = shapeGraph;
        // This replaces any view set earlier through setGraphView, so call setGraphView after this
        // one to use a different view.
        this.graphView = shapeGraph.getView();
    }

    /** Weights (int) of the edges: crossing or bending a heavy edge costs more. */
    public void setEdgeWeights(EdgeMap edgeWeights) {
        this.edgeWeights = edgeWeights;
    }

    /** Preferred lengths (int) of the edges. */
    public void setLengthMap(DataMap lengthMap) {
        this.lengthMap = lengthMap;
    }

    /** The bend sequences (a chain per node) to choose the bends from. */
    public void setNodeMap(NodeMap nodeMap) {
        this.nodeMap = nodeMap;
    }

    /** The edges (true) that may bend. */
    public void setBendMap(DataMap bendMap) {
        this.bendMap = bendMap;
    }

    /** Whether edge directions must be kept (upward edges stay upward). */
    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    public void setLayouter(Layouter layouter) {
        this.layouter = layouter;
    }

    /** The map that receives the final shape (a string) of every dart. */
    public void setResultMap(EdgeMap resultMap) {
        this.resultMap = resultMap;
    }

    /** The number of crossings of the view after the last run. */
    public int getCrossingCount() {
        return crossingCount;
    }

    /** Runs the stage. */
    public void layoutEdges() {
        // Without a shape graph, only the crossings of the view set by setGraphView are counted.
        if (shapeGraph != null) {
            // The cleared shapes must be back before the layouter runs, so that it completes the
            // proposed shapes rather than empty ones.
            shapeGraph.restoreShapes();
            // With no layouter, the restored shapes go to the result map without being completed.
            if (layouter != null) {
                layouter.init(shapeGraph);
                layouter.release();
            }
            if (resultMap != null) {
                // Every dart of the shape graph is written, reverse darts included, so readers of
                // the map need no partner lookup.
                for (EdgeCursor ec = shapeGraph.getGraph().edges(); ec.ok(); ec.next()) {
                    resultMap.set(ec.edge(), shapeGraph.getShape(ec.edge()));
                }
            }
        }
        // Reset on every run, so a run without a view reports 0 rather than the previous count.
        crossingCount = 0;
        if (graphView != null) {
            for (NodeCursor nc = graphView.getGraph().nodes(); nc.ok(); nc.next()) {
                // Each dummy node of the planar view counts as one crossing.
                if (graphView.isDummy(nc.node())) {
                    crossingCount++;
                }
            }
        }
    }
}
