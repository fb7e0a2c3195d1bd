package dalrarel.graph.motion;

/**
 * A pair of values that an animation writes, such as the centre of a node or of the view.
 */
public interface Accessor {
    /**
     * Each value is written on its own; moving a point takes both calls.
     */
    void setX(double x);

    void setY(double y);
}
