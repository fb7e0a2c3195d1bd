/*
 * Decides when a ThrottledLayout run should stop and estimates how far it has progressed.
 * isFinished ends the run when any of these holds: the graph has fewer than two nodes, the time or
 * step budget is used up, or both movement and change in the step statistics fall below their
 * limits. completionRatio reports progress from the same inputs. The time budget is read through
 * ThrottledLayout.timeSinceNotify, so the layout behind the step state must be a ThrottledLayout
 * or the cast fails.
 */
package dalrarel.layout.engine;

public class ConvergenceCriterion implements StopCriterion {
    protected double threshold;
    protected double minChange;
    protected int maxSteps;
    protected long maxTime;

    /**
     * By default, movement below 0.05 together with change below 0.03 counts as converged.
     */
    public ConvergenceCriterion() {
        this(0.05, 0.03);
    }

    public ConvergenceCriterion(final double threshold, final double minChange) {
        this.maxSteps = Integer.MAX_VALUE;
        this.maxTime = Long.MAX_VALUE;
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
        // Zero means no step limit.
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
        // Maps movement linearly, so movement 1.0 gives 0 and movement equal to the threshold
        // gives 1. With threshold 0.05 and movement 0.525, (0.525 - 0.05) / 0.95 = 0.5, so the
        // ratio is 0.5.
        final double range = 1.0 - this.threshold;
        final double movementRatio = 1.0 - (layoutStepState.getStats().getMovement() - this.threshold) / range;
        double stepRatio = 0.0;
        if (this.maxSteps > 0 && this.maxSteps < Integer.MAX_VALUE) {
            stepRatio = (double) layoutStepState.getStepCount() / this.maxSteps;
        }
        final double max = Math.max(movementRatio, stepRatio);
        double timeRatio = 0.0;
        if (this.maxTime > 0L && this.maxTime < Long.MAX_VALUE) {
            // Time is counted from the start of the run or the last wakeWaiter call, so each
            // notification restarts the time budget.
            timeRatio = (double) ((ThrottledLayout)layoutStepState.getLayout()).timeSinceNotify() / this.maxTime;
        }
        double max2 = Math.max(max, timeRatio);
        if (max2 < 0.0) {
            max2 = 0.0;
        }
        // Capped just below 1.0 so that only isFinished reports completion.
        if (max2 > 1.0) {
            max2 = 0.9999999;
        }
        return max2;
    }

    public boolean isFinished(final LayoutStepState layoutStepState) {
        return layoutStepState.getStats().getGraph().nodeCount() < 2 || ((ThrottledLayout)layoutStepState.getLayout()).timeSinceNotify() > this.maxTime || layoutStepState.getStepCount() >= this.maxSteps || (layoutStepState.getStats().getMovement() < this.threshold && layoutStepState.getStats().getChange() < this.minChange);
    }
}
