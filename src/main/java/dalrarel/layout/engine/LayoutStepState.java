package dalrarel.layout.engine;

/**
 * The state of a {@link LayoutCore} run that its stop criterion and step actions read: the
 * number of steps since the run started or was last reset, the time since then, and the
 * movement statistics.
 */
public class LayoutStepState {
    private final LayoutCore layout;
    private final LayoutCalculation calculation;
    private final StepStats stats;
    private int stepCount;
    private long startTime;

    LayoutStepState(final LayoutCore layout, final LayoutCalculation calculation) {
        this.layout = layout;
        this.calculation = calculation;
        this.stats = new StepStats(calculation.getGraph());
        // The clock starts when the run's state is made, just before the init actions.
        this.startTime = System.currentTimeMillis();
    }

    public LayoutCore getLayout() {
        return this.layout;
    }

    public LayoutCalculation getCalculation() {
        return this.calculation;
    }

    public StepStats getStats() {
        return this.stats;
    }

    public int getStepCount() {
        return this.stepCount;
    }

    /**
     * Milliseconds since the run started or was last reset.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - this.startTime;
    }

    void finishStep(final double distance) {
        this.stats.record(distance);
        // Counted after the stats, so a criterion sees a count that includes the step just
        // finished.
        this.stepCount++;
    }

    void reset() {
        this.stepCount = 0;
        this.startTime = System.currentTimeMillis();
        // This also resets the stats, so the next step becomes their new measure.
        this.stats.reset();
    }
}
