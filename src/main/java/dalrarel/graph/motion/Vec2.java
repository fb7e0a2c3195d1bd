package dalrarel.graph.motion;

/**
 * A pair of values that an animation reads, such as a point or a size.
 */
public interface Vec2 {
    /**
     * Read-only; writing a pair is done through Accessor.
     */
    double x();

    double y();
}
