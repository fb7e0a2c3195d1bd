package dalrarel.core.layout.organic.engine;

import java.util.List;

import dalrarel.layout.LayoutGraph;
import dalrarel.layout.engine.LayoutCalculation;
import dalrarel.layout.engine.ThrottledLayout;

/**
 * Helpers that act on a running {@link ThrottledLayout} from outside its thread.
 */
public class StepperSet {
    private StepperSet() {
    }

    /**
     * Makes a run that waits take one more step.
     */
    public static class Stepper {
        private final ThrottledLayout core;
        private final LayoutGraph graph;

        public Stepper(final ThrottledLayout core, final LayoutGraph graph) {
            this.core = core;
            this.graph = graph;
        }

        /**
         * Does nothing unless the core runs on the graph of this stepper.
         */
        public void step() {
            final LayoutCalculation calculation = this.core.getCalculation();
            // The core may be idle or may run on another graph; a step must not advance that run.
            if (calculation == null || calculation.getGraph() != this.graph) {
                return;
            }
            // An empty task. Queuing it is what lets a waiting run take a step, and the wake makes
            // it do so at once.
            this.core.scheduleTask(new Runnable() {
                public void run() {
                }
            });
            this.core.wakeWaiter();
        }
    }

    /**
     * Reads the energy field of a run: the push that the force item ({@link LayoutStage}) of the
     * core would give a node at a point of the graph.
     */
    public static class EnergyEvaluator {
        private final ThrottledLayout core;
        private final LayoutGraph graph;

        public EnergyEvaluator(final ThrottledLayout core, final LayoutGraph graph) {
            this.core = core;
            this.graph = graph;
        }

        /**
         * 0 when the core has no force item.
         */
        public double energyAt(final double x, final double y) {
            // The first LayoutStage among the items counts. Later ones are ignored.
            final List items = this.core.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof LayoutStage) {
                    // Evaluated on this evaluator's graph, whatever graph the core runs on.
                    return ((LayoutStage) items.get(i)).energyAt(this.graph, x, y);
                }
            }
            return 0.0;
        }
    }
}
