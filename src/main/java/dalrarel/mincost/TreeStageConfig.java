package dalrarel.mincost;

import dalrarel.core.layout.orthogonal.pipeline.ConfigStage;

/**
 * The placement configuration of a tree style: the distance of the nodes, their alignment within
 * a level and the direction of the tree.
 */
public class TreeStageConfig implements ConfigStage {
    private short alignment;
    private int spacing = 1;
    private short direction;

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

    /** The direction in which the tree grows. */
    public void setDirection(short direction) {
        this.direction = direction;
    }
}
