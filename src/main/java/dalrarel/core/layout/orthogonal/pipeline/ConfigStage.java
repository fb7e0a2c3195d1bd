package dalrarel.core.layout.orthogonal.pipeline;

/**
 * The pipeline stage that configures the placement of the nodes: their distance and their
 * alignment within a row.
 */
public interface ConfigStage {
    /** The distance between neighbouring nodes, in grid units. */
    int getSpacing();

    /** The alignment of the nodes within a row: 0 top, 1 bottom, 2 centered. */
    short getAlignment();
}
