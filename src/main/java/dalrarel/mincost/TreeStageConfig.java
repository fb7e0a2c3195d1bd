package dalrarel.mincost;

/**
 * The placement configuration of a tree style: the distance of the nodes and their alignment
 * within a level, as for a grid style, and the direction of the tree.
 */
public class TreeStageConfig extends GridStageConfig {
    private short direction;

    /** The direction in which the tree grows. */
    public void setDirection(short direction) {
        // The value is stored as given; no range is checked here.
        this.direction = direction;
    }
}
