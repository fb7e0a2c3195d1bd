package dalrarel.layout.engine;

import dalrarel.layout.LayoutGraph;

/**
 * How much the nodes of a running layout moved. The movement of a step is measured against the
 * first step after the last reset, so it starts at 1.0 and falls towards 0 as the layout comes to
 * rest; the change is the difference between the movements of the last two steps.
 */
public class StepStats {
    private final LayoutGraph graph;
    private double firstDistance = -1.0;
    private double movement = 1.0;
    private double change = 1.0;

    StepStats(final LayoutGraph graph) {
        this.graph = graph;
    }

    public LayoutGraph getGraph() {
        return this.graph;
    }

    public double getMovement() {
        return this.movement;
    }

    public double getChange() {
        return this.change;
    }

    /**
     * Takes the total distance the nodes moved in one step.
     */
    void record(final double distance) {
        // Only the first step after a reset sets the measure. If that step moved 0, every later
        // movement reads 0.
        if (this.firstDistance < 0.0) {
            this.firstDistance = distance;
        }
        final double previous = this.movement;
        // Example: a first step of 200 and this step of 50 give movement 0.25, and after 1.0 the
        // change is 0.75. The first step itself gives 1.0 and change 0.
        this.movement = this.firstDistance > 0.0 ? distance / this.firstDistance : 0.0;
        this.change = Math.abs(this.movement - previous);
    }

    /**
     * The next step becomes the new measure.
     */
    void reset() {
        this.firstDistance = -1.0;
        this.movement = 1.0;
        this.change = 1.0;
    }
}
