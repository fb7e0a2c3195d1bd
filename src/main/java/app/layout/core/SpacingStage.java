package app.layout.core;

import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;

/**
 * A stage that passes a node spacing to the layouters of a composite layouter; it runs the next
 * layouter as it is.
 */
public class SpacingStage extends AbstractEdgeRouter {
    private final SpacingConfig config = new SpacingConfig();

    /** The spacing setting. */
    public static class SpacingConfig {
        /**
         * The spacing is 0 until it is set.
         */
        private int spacing;

        public void setSpacing(int spacing) {
            this.spacing = spacing;
        }
    }

    public SpacingConfig getSpacingConfig() {
        return config;
    }

    /**
     * This stage can lay out exactly what the next layouter can.
     */
    public boolean canLayout(LayoutGraph graph) {
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        doLayoutNext(graph);
    }
}
