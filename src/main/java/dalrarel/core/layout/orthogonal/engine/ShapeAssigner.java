package dalrarel.core.layout.orthogonal.engine;

/**
 * The pipeline stage that gives the edges of a planar view their orthogonal shapes (see
 * {@link ShapeGraph}).
 */
public interface ShapeAssigner {
    /** Sets the shape graph the stage works on. */
    void setShapeGraph(ShapeGraph shapeGraph);

    /** Gives the edges their shapes. */
    void assignShapes();
}
