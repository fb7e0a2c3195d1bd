/*
 * Runs the iterative layout of LayoutCore while limiting its share of time and letting it pause
 * once it has converged. After each step, finishStep adds the step's wall time to activeTime, and
 * throttle then sleeps in 50 ms slices so that sleep time keeps pace with damping. When the stop
 * criterion is met and the scheduler has nothing active or pending, awaitResume blocks on lock
 * until another thread calls wakeWaiter or stop. The time of the last wakeWaiter call also feeds
 * ConvergenceCriterion's time limit.
 */
package dalrarel.layout.engine;

import dalrarel.core.base.Node;
import dalrarel.graphalgo.ThreadUtils;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;

public class ThrottledLayout extends LayoutCore {
    private static final double DEFAULT_DAMPING = 0.9;
    private static final int SLEEP_MS = 50;
    private boolean stopRequested;
    private double damping;
    private long activeTime;
    private long sleepTime;
    private long runStart;
    private boolean waiting;
    private boolean blocked;
    private final Object lock;
    private long lastNotifyTime;
    private Scheduler scheduler;

    public ThrottledLayout() {
        this(true);
    }

    /**
     * The default scheduler and stop criterion work together with this class: ConvergenceCriterion
     * reads timeSinceNotify from it, and CalculatorLookup supplies NodeMetrics by direct lookup.
     */
    public ThrottledLayout(final boolean flag) {
        super(flag);
        this.damping = 0.9;
        this.lock = new Object();
        this.scheduler = new CalculatorLookup();
        this.setStopCriterion(new ConvergenceCriterion());
    }

    public void doLayoutCore(final LayoutGraph layoutGraph) {
        // Clears a stop request from the previous run so it does not end this one. The time
        // counters restart at zero, and the time limit of ConvergenceCriterion counts from the
        // start of the run until the next notification.
        this.setStopRequested(false);
        this.activeTime = 0L;
        this.sleepTime = 0L;
        this.lastNotifyTime = System.currentTimeMillis();
        super.doLayoutCore(layoutGraph);
    }

    private void throttle() {
        // Sleeps while activeTime * (1 - damping) exceeds sleepTime * damping, which keeps sleep
        // near (1 - damping) of the total time. With damping 0.9 and 1000 ms of active time,
        // sleeping continues until about 111 ms have been slept. Damping 1.0 never sleeps, and
        // damping 0.0 sleeps after every step that took time.
        if (this.activeTime * (1.0 - this.damping) > this.sleepTime * this.damping) {
            final long currentTimeMillis = System.currentTimeMillis();
            try {
                Thread.sleep(50L);
            }
            catch (InterruptedException ex) {
                ThreadUtils.handleInterrupt();
            }
            finally {
                // Uses the measured duration rather than the nominal 50 ms, so an interrupted or
                // late sleep is counted as it actually ran.
                this.sleepTime += System.currentTimeMillis() - currentTimeMillis;
            }
        }
    }

    /**
     * Returns true to end the run. Active or pending scheduler work keeps the run going even when
     * it has converged; otherwise a converged run waits here until it is woken.
     */
    protected boolean awaitResume() {
        if (this.stopRequested) {
            return true;
        }
        if (this.scheduler.isActive() || this.scheduler.isPending()) {
            return false;
        }
        if (this.getStopCriterion().isFinished(this.getStepState())) {
            synchronized (this.lock) {
                // A stop that arrived before this point leaves waiting false, so the loop is
                // skipped; stop only wakes a waiter that is already waiting.
                this.waiting = !this.stopRequested;
                while (this.waiting) {
                    try {
                        this.lock.wait();
                    }
                    catch (InterruptedException ex) {
                        // An interrupt does not end the wait; the loop waits again until waiting
                        // is cleared.
                        ThreadUtils.handleInterrupt();
                    }
                }
            }
            if (this.isStopRequested()) {
                return true;
            }
            // Restarts runStart so the time spent waiting is not added to activeTime, and flags
            // the layout as blocked until the next finishStep.
            this.markBlocked();
        }
        return false;
    }

    protected void onStep(final int step) {
        this.runStart = System.currentTimeMillis();
        super.onStep(step);
        if (this.scheduler.isActive()) {
            this.scheduler.addListener(this.stepState);
            this.resetStep();
        }
        if (this.scheduler.isPending()) {
            this.scheduler.removeListener(this.stepState);
        }
    }

    public void wakeWaiter() {
        synchronized (this.lock) {
            if (this.waiting) {
                this.waiting = false;
                this.lock.notifyAll();
            }
        }
        // Updated even when nobody is waiting, which restarts the time budget that
        // ConvergenceCriterion measures from this value.
        this.lastNotifyTime = System.currentTimeMillis();
    }

    protected void finishStep() {
        // Active time is taken before the superclass finishing work and the sleep, so neither of
        // these counts as step work.
        this.accumulateActive();
        super.finishStep();
        this.throttle();
    }

    private void accumulateActive() {
        this.activeTime += System.currentTimeMillis() - this.runStart;
        this.blocked = false;
    }

    private void markBlocked() {
        this.runStart = System.currentTimeMillis();
        this.blocked = true;
    }

    public void setScheduler(final Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public Scheduler getScheduler() {
        return this.scheduler;
    }

    public void scheduleTask(final Runnable runnable) {
        this.scheduler.execute(runnable);
    }

    public boolean isBlocked() {
        return this.blocked;
    }

    public void stop() {
        // The flag is set before waking, so the loop in awaitResume sees it once woken and ends
        // the run.
        this.stopRequested = true;
        if (this.isWaiting()) {
            this.wakeWaiter();
        }
    }

    public double getDamping() {
        return this.damping;
    }

    public void setDamping(final double damping) {
        this.damping = damping;
    }

    void setStopRequested(final boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public boolean isStopRequested() {
        return this.stopRequested;
    }

    public boolean isWaiting() {
        synchronized (this.lock) {
            return this.waiting;
        }
    }

    public long getLastNotifyTime() {
        return this.lastNotifyTime;
    }

    long timeSinceNotify() {
        return System.currentTimeMillis() - this.lastNotifyTime;
    }

    public NodeMetrics metricsFor(final Object o) {
        final LayoutCalculation calculation = this.getCalculation();
        if (calculation == null) {
            return null;
        }
        // Returns null while getCalculation has none; otherwise the scheduler builds the metrics
        // object for the item.
        return this.getScheduler().createEdgeCalc(calculation, o);
    }

    /**
     * The width and height of the node, as x and y. Without a calculation they are read from the
     * node's graph, and null is returned if that lookup throws.
     */
    public Corner getNodeBounds(final Node node) {
        final NodeMetrics metrics = this.metricsFor(node);
        if (metrics == null) {
            try {
                final LayoutGraph graph = (LayoutGraph)node.getGraph();
                return new Corner(graph.getWidth2(node), graph.getHeight2(node));
            }
            catch (Exception ex) {
                return null;
            }
        }
        final Coords size = metrics.getSize();
        return new Corner(size.getWidth(), size.getHeight());
    }
}
