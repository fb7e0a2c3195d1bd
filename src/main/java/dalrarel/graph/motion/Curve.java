package dalrarel.graph.motion;

/**
 * A value that changes over the time of an animation.
 */
public interface Curve {
    /**
     * The value at the given share of the time, from 0 to 1.
     */
    double value(double time);
}
