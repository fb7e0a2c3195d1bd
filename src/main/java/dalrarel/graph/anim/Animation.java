package dalrarel.graph.anim;

/**
 * A change that is shown over a span of time. An {@link AnimationPlayer} calls
 * {@link #prepareLayout()} once, then {@link #interpolate(double)} for each frame with the share
 * of the time that has passed, rising from 0 to 1, and {@link #resetView()} when the time is up.
 */
public interface Animation {
    /**
     * Takes the start state; called once before the first frame.
     */
    void prepareLayout();

    /**
     * Shows the state at the given share of the time, from 0 (start) to 1 (end).
     */
    void interpolate(double time);

    /**
     * Cleans up after the last frame.
     */
    void resetView();

    /**
     * The time the animation takes, in milliseconds.
     */
    long getDelay();
}
