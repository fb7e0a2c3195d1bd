package dalrarel.layout.engine;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.layout.organic.engine.LayoutStage;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;

/**
 * An iterative layout. A run makes a {@link LayoutCalculation} for the graph and then repeats
 * steps: the step actions run, the items ({@link LayoutItem}) move the nodes in the order they
 * were added, and the movement of the step is measured. The run ends when
 * {@link #awaitResume()} says so, which by default is when the stop criterion is met. Init
 * actions run before the first step, finish actions after the last.
 */
public class LayoutCore implements EdgeLayouter {
    private final List items = new ArrayList();
    private final List initActions = new ArrayList();
    private final List stepActions = new ArrayList();
    private final List finishActions = new ArrayList();
    private StopCriterion stopCriterion = new WeightedCriterion();
    private LayoutCalculation calculation;
    /**
     * Volatile so isRunning() sees the current value from any thread.
     */
    private volatile boolean running;
    private double speed = 0.1;
    private double limit = 50.0;
    protected LayoutStepState stepState;

    /**
     * @param forces whether the core starts with the force item {@link LayoutStage}; without it
     * the caller adds the items that move the nodes
     */
    public LayoutCore(final boolean forces) {
        if (forces) {
            this.addItem(new LayoutStage());
        }
    }

    public void addItem(final LayoutItem item) {
        this.items.add(item);
    }

    /**
     * The items in the order they act in a step; the list itself, not a copy.
     */
    public List getItems() {
        // Changes to this list during a run take effect at once, since the loop reads the size
        // anew for every item.
        return this.items;
    }

    public void addInitAction(final StepAction action) {
        this.initActions.add(action);
    }

    public void addStepAction(final StepAction action) {
        this.stepActions.add(action);
    }

    public void addFinishAction(final StepAction action) {
        this.finishActions.add(action);
    }

    public void setStopCriterion(final StopCriterion stopCriterion) {
        this.stopCriterion = stopCriterion;
    }

    public StopCriterion getStopCriterion() {
        return this.stopCriterion;
    }

    /**
     * The state of the current run, or of the last one.
     */
    public LayoutStepState getStepState() {
        return this.stepState;
    }

    /**
     * The calculation of the current run; null when no run is going on.
     */
    public LayoutCalculation getCalculation() {
        return this.calculation;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * The factor that turns the force on a node into the distance it moves in a step.
     */
    public void setSpeed(final double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return this.speed;
    }

    /**
     * The longest step a node may make.
     */
    public void setLimit(final double limit) {
        this.limit = limit;
    }

    public double getLimit() {
        return this.limit;
    }

    public boolean canLayout(final LayoutGraph graph) {
        return graph != null;
    }

    public void doLayout(final LayoutGraph graph) {
        this.doLayoutCore(graph);
    }

    public void doLayoutCore(final LayoutGraph graph) {
        this.calculation = new LayoutCalculation(this, graph);
        this.stepState = new LayoutStepState(this, this.calculation);
        this.running = true;
        try {
            this.runActions(this.initActions);
            // There is no step limit here. The run only ends when awaitResume() returns true, or
            // by an exception.
            for (int step = 0; ; step++) {
                this.onStep(step);
                // Step actions run before beginStep(), so nodes they move do not count as movement
                // of the step.
                this.runActions(this.stepActions);
                this.calculation.beginStep();
                for (int i = 0; i < this.items.size(); i++) {
                    ((LayoutItem) this.items.get(i)).step(this.calculation);
                }
                // Measured after all items, including those that move nodes back, so the stats see
                // the net move.
                this.finishStep();
                if (this.awaitResume()) {
                    break;
                }
            }
            // Finish actions run only after a normal end, not when a step throws.
            this.runActions(this.finishActions);
        }
        finally {
            // Cleared even on an exception; the step state stays readable through getStepState().
            this.running = false;
            this.calculation = null;
        }
    }

    private void runActions(final List actions) {
        for (int i = 0; i < actions.size(); i++) {
            ((StepAction) actions.get(i)).apply(this.stepState, this.calculation);
        }
    }

    /**
     * Called at the start of every step with its number, counted from the start of the run.
     */
    protected void onStep(final int step) {
    }

    /**
     * Starts the counting of steps, time and movement anew, as after a change of the input.
     */
    protected void resetStep() {
        this.stepState.reset();
    }

    /**
     * Called after the items of a step: measures how far the nodes moved.
     */
    protected void finishStep() {
        this.stepState.finishStep(this.calculation.movedDistance());
    }

    /**
     * Called after every step: true ends the run. Here the run ends when the stop criterion is
     * met.
     */
    protected boolean awaitResume() {
        return this.stopCriterion.isFinished(this.stepState);
    }
}
