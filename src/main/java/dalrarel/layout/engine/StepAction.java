package dalrarel.layout.engine;

/**
 * Work that a {@link LayoutCore} runs at the start of a run, before every step or at the end of a
 * run (see {@link LayoutCore#addInitAction}, {@link LayoutCore#addStepAction} and
 * {@link LayoutCore#addFinishAction}).
 */
public interface StepAction {
    /**
     * Both arguments belong to the same run: calculation equals state.getCalculation().
     */
    void apply(final LayoutStepState state, final LayoutCalculation calculation);
}
