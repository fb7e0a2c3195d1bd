/*
 * An edge layouter that runs a ThrottledLayout under a CoolingSchedule and an OutputRestriction,
 * and exposes the running layout to other callers. doLayout picks a scheduler for the graph,
 * applies the restriction around the core run, and keeps the graph only for the duration of the
 * run. step, energyAt and syncCopy act only while the core is running and that graph is set. The
 * per-item setters forward their values to the core's current scheduler, so they reach whichever
 * scheduler was installed last.
 */
package layout.organic.shuffle;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphModel;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutGraphMapper;
import dalrarel.layout.engine.CalculatorLookup;
import dalrarel.layout.engine.CoolingSchedule;
import dalrarel.core.layout.organic.engine.GraphListener;
import dalrarel.core.layout.organic.engine.GraphSync;
import dalrarel.core.layout.organic.engine.LayoutStage;
import dalrarel.layout.engine.NodeMetrics;
import dalrarel.core.layout.organic.engine.StepperSet;
import dalrarel.layout.engine.ThrottledLayout;

public class RestrictedLayout implements EdgeLayouter {
    private ThrottledLayout core;
    private CoolingSchedule schedule;
    private boolean animated;
    private OutputRestriction restriction = OutputRestriction.NONE;
    private LayoutGraph graph;
    private StepperSet.Stepper stepper;
    private StepperSet.EnergyEvaluator energyCalc;

    /**
     * The cooling schedule replaces ThrottledLayout's default ConvergenceCriterion, so the
     * temperature and time limit set on this object decide when runs stop.
     */
    public RestrictedLayout() {
        this.core = new ThrottledLayout(false);
        this.schedule = new CoolingSchedule();
        this.core.setStopCriterion(this.schedule);
        this.core.addItem(new LayoutStage());
    }

    public boolean isAnimated() {
        return this.animated;
    }

    public void setAnimated(final boolean animated) {
        this.animated = animated;
    }

    public boolean canLayout(final LayoutGraph layoutGraph) {
        return this.core.canLayout(layoutGraph);
    }

    public void doLayout(final LayoutGraph graph) {
        // The per-run helpers are cleared so that step and energyAt build new ones bound to this
        // graph.
        this.stepper = null;
        this.energyCalc = null;
        this.graph = graph;
        GraphListener graphListener = null;
        // A mapped graph gets a GraphSync scheduler. When animated and the source graph is a
        // Graph, a GraphListener built from the core and the mapper is also registered on the
        // source graph for this run.
        if (graph instanceof LayoutGraphMapper) {
            final LayoutGraphMapper layoutGraphMapper = (LayoutGraphMapper)graph;
            final GraphModel sourceGraph = layoutGraphMapper.getSourceGraph();
            if (this.animated && sourceGraph instanceof Graph) {
                graphListener = new GraphListener(this.core, layoutGraphMapper);
                ((Graph)sourceGraph).addGraphListener(graphListener);
            }
            this.core.setScheduler(new GraphSync(this.core));
        }
        else {
            this.core.setScheduler(new CalculatorLookup());
        }
        try {
            // Order matters: the cage is set on the core before the graph is fit into bounds, and
            // afterLayout runs only if core.doLayout returns without throwing.
            this.restriction.applyTo(this.core);
            this.restriction.beforeLayout(this.core, graph);
            this.core.doLayout(graph);
            this.restriction.afterLayout(this.core, graph);
        }
        finally {
            // The listener is removed and the graph released even when the layout throws, so later
            // step or energyAt calls find no graph and do nothing.
            if (graphListener != null) {
                ((Graph)((LayoutGraphMapper)graph).getSourceGraph()).removeGraphListener(graphListener);
                graphListener = null;
            }
            this.graph = null;
        }
    }

    public void step() {
        if (this.core.isRunning() && this.graph != null) {
            // Created once per run, with the core and graph of the current run, and reused for the
            // rest of that run.
            if (this.stepper == null) {
                this.stepper = new StepperSet.Stepper(this.core, this.graph);
            }
            this.stepper.step();
        }
    }

    /**
     * Returns 0.0 while the core is not running or no graph is set.
     */
    public double energyAt(final double x, final double y) {
        if (this.core.isRunning() && this.graph != null) {
            if (this.energyCalc == null) {
                this.energyCalc = new StepperSet.EnergyEvaluator(this.core, this.graph);
            }
            return this.energyCalc.energyAt(x, y);
        }
        return 0.0;
    }

    public double getDamping() {
        return this.core.getDamping();
    }

    public void notifyLayout() {
        // Also updates lastLayoutTime, which restarts the time limit that the cooling schedule
        // measures.
        this.core.wakeWaiter();
    }

    public long lastLayoutTime() {
        return this.core.getLastNotifyTime();
    }

    public void runOnLayout(final Runnable runnable) {
        this.core.getScheduler().execute(runnable);
    }

    public void stopLayout() {
        this.core.stop();
    }

    public boolean isStopped() {
        return this.core.isStopRequested();
    }

    public boolean isWaiting() {
        return this.core.isWaiting();
    }

    public boolean isRunning() {
        return this.core.isRunning();
    }

    public void setDamping(final double damping) {
        this.core.setDamping(damping);
    }

    public void setSpeed(final double speed) {
        this.core.setSpeed(speed);
    }

    public void setLimit(final double limit) {
        this.core.setLimit(limit);
    }

    public void setNodeValue(final Edge edge, final double nodeValue) {
        this.core.getScheduler().setNodeValue(edge, nodeValue);
    }

    public void setEdgeValue(final Node node, final double edgeValue) {
        this.core.getScheduler().setEdgeValue(node, edgeValue);
    }

    public void setEdgeBounds(final Node node, final double edgeBounds, final double edgeBounds2) {
        this.core.getScheduler().setEdgeBounds(node, edgeBounds, edgeBounds2);
    }

    /**
     * The value goes to the scheduler's setNodeDistance.
     */
    public void setNodeSize(final Node node, final double nodeDistance) {
        this.core.getScheduler().setNodeDistance(node, nodeDistance);
    }

    public void setEdgeLength(final Node node, final double sizeLimit) {
        this.core.getScheduler().setEdgeLength(node, sizeLimit);
    }

    public double getNodeValue(final Node node) {
        final NodeMetrics metrics = this.core.metricsFor(node);
        if (metrics == null) {
            return 0.0;
        }
        return metrics.getValue();
    }

    /**
     * The value goes to the scheduler's setNodeSize.
     */
    public void setEdgeCost(final Node node, final double nodeSize) {
        this.core.getScheduler().setNodeSize(node, nodeSize);
    }

    public void setNodeMass(final Node node, final double nodeMass) {
        this.core.getScheduler().setNodeMass(node, nodeMass);
    }

    public Corner getNodeBounds(final Node node) {
        return this.core.getNodeBounds(node);
    }

    public double getNodeWidth(final Node node) {
        // The bounds' x holds the width and y holds the height, as built by
        // ThrottledLayout.getNodeBounds.
        return this.core.getNodeBounds(node).getX();
    }

    public double getNodeHeight(final Node node) {
        return this.core.getNodeBounds(node).getY();
    }

    /**
     * Zero removes the time limit, because setMaxTime stores it as Long.MAX_VALUE.
     */
    public void setTimeLimit(final long maxTime) {
        this.schedule.setMaxTime(maxTime);
    }

    /**
     * Sets the schedule's temperature, which recomputes its threshold and minimum change; 1.0
     * gives the strictest limits, 0.02 each.
     */
    public void setCoolingFactor(final double temperature) {
        this.schedule.setTemperature(temperature);
    }

    public long getTimeLimit() {
        return this.schedule.getMaxTime();
    }

    public double getTemperature() {
        return this.schedule.getTemperature();
    }

    public void syncCopy() {
        // Does nothing outside a run. During a run, a graph that is not a LayoutGraphMapper is
        // rejected with an IllegalStateException.
        if (!this.isRunning() || this.graph == null) {
            return;
        }
        if (!(this.graph instanceof LayoutGraphMapper)) {
            throw new IllegalStateException("The given graph is not an instance of CopiedGraphLayout");
        }
        // The sync is queued on the scheduler instead of being run here, so it happens wherever
        // the scheduler runs its tasks.
        this.core.getScheduler().execute(new Runnable() {
            public void run() {
                ((LayoutGraphMapper)RestrictedLayout.this.graph).syncWithGraph();
            }
        });
    }

    public void setRestriction(final OutputRestriction restriction) {
        // Takes effect at the next doLayout, which calls applyTo, beforeLayout and afterLayout on
        // it.
        this.restriction = restriction;
    }

    public OutputRestriction getRestriction() {
        return this.restriction;
    }
}
