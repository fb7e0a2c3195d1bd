package dalrarel.layout.engine;

/**
 * Decides from the state of the current step whether a {@link LayoutCore} run has converged.
 */
public interface StopCriterion {
    /**
     * Called after every step; true ends the run.
     */
    boolean isFinished(final LayoutStepState state);
}
