package app.layout.cost;

import dalrarel.core.base.Chain;
import dalrarel.layout.LayoutGraph;

/**
 * Base class of tasks that hold a <code>Chain</code> of candidates to select
 * from.
 */
public abstract class PlacementTask {
    /**
     * Values stored in kind.
     */
    public static final int KIND_LABEL = 0;
    public static final int KIND_NODE = 1;
    /**
     * The candidates computed by {@link #route(LayoutGraph)}.
     */
    protected Chain result;
    /**
     * The index of the task.
     */
    private int index;
    /**
     * Whether the task is skipped.
     */
    private boolean skipped;
    /**
     * The type of task specified as <code>KIND</code> constants.
     */
    protected int kind;

    /**
     * Tasks start as not skipped.
     */
    public PlacementTask(int index) {
        this.index = index;
        this.skipped = false;
    }

    public int getIndex() {
        return index;
    }

    public Chain getResult() {
        return result;
    }

    /**
     * Getter for property skipped.
     *
     * @return Value of property skipped.
     */
    public boolean isSkipped() {
        return this.skipped;
    }

    /**
     * Setter for property skipped.
     *
     * @param skipped
     *            New value of property skipped.
     */
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setResult(Chain result) {
        this.result = result;
    }

    public abstract void route(LayoutGraph graph);

    public abstract void restore();
}
