package dalrarel.mincost;

import dalrarel.core.layout.orthogonal.pipeline.MappingStage;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.orthogonal.Graph2DView;

/**
 * The mapping of the linear styles: the graph is laid out as it is, and the drawing is then
 * turned into its orientation: 2 mirrors it left to right, 3 mirrors it top to bottom, any other
 * value keeps it.
 */
public class LinearStageConfig implements MappingStage {
    private short orientation;
    private Graph2DView view;

    public void setOrientation(short orientation) {
        this.orientation = orientation;
    }

    public void setGraphView(Graph2DView view) {
        this.view = view;
    }

    public void setLocalIndex(int localIndex) {
    }

    public void applySplit() {
    }

    public Graph2DView getResult() {
        return view;
    }

    public void undo() {
        LayoutGraph graph = (LayoutGraph) view.getGraph();
        if (orientation == 2) {
            RingStageConfig.mirror(graph, true);
        } else if (orientation == 3) {
            RingStageConfig.mirror(graph, false);
        }
    }
}
