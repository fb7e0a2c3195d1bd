package dalrarel.graph.layout.tree;

import dalrarel.tree.assistant.TreeLayouter;

/**
 * The tree layouter that tree styles run before their core: a {@link TreeLayouter} with a mode.
 */
public class TreeCore extends TreeLayouter {
    /** The default mode: children in the order of their edges. */
    public static final int MODE_DEFAULT = 0;

    private int mode = MODE_DEFAULT;

    /**
     * Any int is kept as it is; no check is made.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
