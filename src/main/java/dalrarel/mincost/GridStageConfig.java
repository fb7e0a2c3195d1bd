package dalrarel.mincost;

import dalrarel.core.layout.orthogonal.pipeline.ConfigStage;

/**
 * The placement configuration of a grid style: the distance of the nodes and their alignment
 * within a row.
 */
public class GridStageConfig implements ConfigStage {
    /**
     * The alignment defaults to 0.
     */
    private short alignment;
    /**
     * Defaults to one grid unit. No check is made, so zero or negative values are stored as given.
     */
    private int spacing = 1;

    public void setAlignment(short alignment) {
        this.alignment = alignment;
    }

    public short getAlignment() {
        return alignment;
    }

    /** The distance of the nodes, in grid units. */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getSpacing() {
        return spacing;
    }
}
