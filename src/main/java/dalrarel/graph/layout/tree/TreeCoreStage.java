package dalrarel.graph.layout.tree;

import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.LayoutGraph;

/**
 * A stage that runs a tree layout first: while it runs its core, it lays out a graph that is a
 * tree with the tree core, and then runs the next layouter.
 */
public class TreeCoreStage extends AbstractEdgeRouter {
    private TreeCore core;
    private boolean runsCore = true;

    public TreeCoreStage(TreeCore core) {
        this.core = core;
    }

    public void setRunsCore(boolean runsCore) {
        this.runsCore = runsCore;
    }

    public boolean canLayout(LayoutGraph graph) {
        // Only the next layouter decides. The tree core is simply skipped when it cannot lay out
        // the graph.
        return canLayoutNext(graph);
    }

    public void doLayout(LayoutGraph graph) {
        // The tree layout comes first, so the next layouter starts from the positions it set.
        if (runsCore && core.canLayout(graph)) {
            core.doLayout(graph);
        }
        doLayoutNext(graph);
    }
}
