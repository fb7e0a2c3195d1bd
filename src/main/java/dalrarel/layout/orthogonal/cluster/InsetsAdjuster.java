package dalrarel.layout.orthogonal.cluster;

import java.awt.Insets;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.layout.orthogonal.engine.ShapeMode;
import dalrarel.core.layout.orthogonal.stage.CoreStage;

/**
 * Core stage that turns group insets stored by NodeSplitter under INSETS_KEY into per-edge source
 * and target insets in grid units, then runs the default adjustment.
 */
public class InsetsAdjuster extends CoreStage {

    public void adjustInsets() {
        DataMap m = graph.getDataMap(NodeSplitter.INSETS_KEY);
        if (m != null) {
            EdgeCursor edgeCur = graph.edges();
            while (edgeCur.ok()) {
                Edge e = edgeCur.edge();
                if (!edgeInfo.isDummyEdge(e)) {

                    Insets insets = (Insets) m.get(e);
                    ShapeMode mode = edgeInfo.getShapeMode(e);

                    if (insets != null) {

                        int top = 0, bottom = 0;

                        // Later checks win: TOP overrides LEFT for the start side and BOTTOM
                        // overrides RIGHT for the end side.
                        if (mode.matches(ShapeMode.LEFT)) {
                            top = insets.left;
                        }
                        if (mode.matches(ShapeMode.TOP)) {
                            top = insets.top;
                        }
                        if (mode.matches(ShapeMode.RIGHT)) {
                            bottom = insets.right;
                        }
                        if (mode.matches(ShapeMode.BOTTOM)) {
                            bottom = insets.bottom;
                        }
                        // Insets are rounded up to whole grid cells, e.g. bottom 30 with gridSize
                        // 25 gives ceil(1.2) = 2. tH (from top/left) becomes the source inset,
                        // bH (from bottom/right) the target inset.
                        int tH = (int) Math.ceil((double) top / this.gridSize);
                        int bH = (int) Math.ceil((double) bottom / this.gridSize);
                        
                        // set insets for source edge
                        edgeInfo.setSourceInset(e, tH);
                        // same for the partner edge
                        edgeInfo.setSourceInset(edgeInfo.getPartner(e), tH);
                        
                        // set insets for target edge
                        edgeInfo.setTargetInset(e, bH);
                        // same for the partner edge
                        edgeInfo.setTargetInset(edgeInfo.getPartner(e), bH);
                        
                    }
                }
                edgeCur.next();
            }
        }
        // Always runs, also when no insets map is registered.
        super.adjustInsets();
    }
}
