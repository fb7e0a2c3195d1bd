/*
 * A stop criterion like ConvergenceCriterion, but with a 30-second default time limit measured by
 * the step state's elapsed time and a smoothed progress estimate. isFinished ends the run on fewer
 * than two nodes, the time limit, the step limit, or movement and change both under their limits.
 * completionRatio blends movement and change into one weighted, squared score, takes the largest
 * of that and the step and time progress, and smooths the result across calls.
 */
package dalrarel.layout.engine;

public class WeightedCriterion implements StopCriterion {
    protected double threshold;
    protected double minChange;
    protected int maxSteps;
    protected long maxTime;
    private double smoothedValue;

    public WeightedCriterion() {
        this(0.03, 0.02);
        this.maxTime = 30000L;
    }

    public WeightedCriterion(final double threshold, final double minChange) {
        this.maxSteps = Integer.MAX_VALUE;
        this.maxTime = 30000L;
        this.threshold = threshold;
        this.minChange = minChange;
    }

    public double getThreshold() {
        return this.threshold;
    }

    public void setThreshold(final double threshold) {
        this.threshold = threshold;
    }

    public double getMinChange() {
        return this.minChange;
    }

    public void setMinChange(final double minChange) {
        this.minChange = minChange;
    }

    public int getMaxSteps() {
        return this.maxSteps;
    }

    public void setMaxSteps(final int maxSteps) {
        if (maxSteps == 0) {
            this.maxSteps = Integer.MAX_VALUE;
        }
        else {
            this.maxSteps = maxSteps;
        }
    }

    public long getMaxTime() {
        return this.maxTime;
    }

    public void setMaxTime(final long maxTime) {
        if (maxTime == 0L) {
            this.maxTime = Long.MAX_VALUE;
        }
        else {
            this.maxTime = maxTime;
        }
    }

    public double completionRatio(final LayoutStepState layoutStepState) {
        if (this.isFinished(layoutStepState)) {
            return 1.0;
        }
        // The smoothed value belongs to this instance, so it is reset at the first step of each
        // run.
        if (layoutStepState.getStepCount() < 1) {
            this.smoothedValue = 0.0;
        }
        final double range = 1.0 - this.threshold;
        final StepStats stats = layoutStepState.getStats();
        final double movementRatio = (1.0 - stats.getMovement()) / range;
        final double combinedRange = 1.0 - (this.threshold + this.minChange);
        final double combinedRatio = (1.0 - (stats.getMovement() + stats.getChange())) / combinedRange;
        final double changeRatio = (1.0 - stats.getChange()) / (1.0 - this.minChange);
        // Example with threshold 0.03, minChange 0.02, movement 0.1 and change 0.1: the three
        // ratios are about 0.928, 0.842 and 0.918, the weighted sum is about 0.884, and its square
        // is about 0.781.
        final double weighted = movementRatio * 0.4 + combinedRatio * 0.5 + changeRatio * 0.1;
        final double weightedSquared = weighted * weighted;
        double stepRatio = 0.0;
        if (this.maxSteps > 0 && this.maxSteps < Integer.MAX_VALUE) {
            stepRatio = (double) layoutStepState.getStepCount() / this.maxSteps;
        }
        final double max = Math.max(weightedSquared, stepRatio);
        double timeRatio = 0.0;
        if (this.maxTime > 0L && this.maxTime < Long.MAX_VALUE) {
            timeRatio = (double) layoutStepState.getElapsedTime() / this.maxTime;
        }
        final double max2 = Math.max(max, timeRatio);
        // Exponential smoothing keeps 60% of the previous value on each call, so starting from 0 a
        // steady 0.781 is first reported as 0.312 and then as 0.500.
        this.smoothedValue = this.smoothedValue * 0.6 + max2 * 0.4;
        double smoothedValue = this.smoothedValue;
        if (smoothedValue < 0.0) {
            smoothedValue = 0.0;
        }
        // Capped below 1.0 so that only isFinished reports completion.
        if (smoothedValue > 1.0) {
            smoothedValue = 0.9999999;
        }
        return smoothedValue;
    }

    public boolean isFinished(final LayoutStepState layoutStepState) {
        return layoutStepState.getStats().getGraph().nodeCount() < 2 || layoutStepState.getElapsedTime() > this.maxTime || layoutStepState.getStepCount() >= this.maxSteps || (layoutStepState.getStats().getMovement() < this.threshold && layoutStepState.getStats().getChange() < this.minChange);
    }
}
