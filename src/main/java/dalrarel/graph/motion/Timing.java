package dalrarel.graph.motion;

/**
 * The pace of an animation: maps the share of the time that has passed, from 0 to 1, to the
 * share of the change that is shown, from 0 to 1.
 */
public interface Timing {
    /**
     * For example, an even pace returns the time as it is.
     */
    double at(double time);
}
