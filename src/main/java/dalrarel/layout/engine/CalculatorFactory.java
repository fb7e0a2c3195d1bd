package dalrarel.layout.engine;

import java.util.ArrayList;
import java.util.List;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

/**
 * The plain {@link Scheduler}: tasks and value changes from other threads are queued and handed
 * to the running layout at its next step. {@link #addListener(LayoutStepState)} applies the queued
 * value changes to the calculation of the given state, {@link #removeListener(LayoutStepState)}
 * runs the queued tasks. Subclasses say how the metrics of an item are found.
 */
public abstract class CalculatorFactory implements Scheduler {
    /**
     * Both lists are touched only under the lock on this object: other threads fill them, and the
     * layout's thread empties them.
     */
    private final List tasks = new ArrayList();
    private final List changes = new ArrayList();

    /**
     * A value change for one node or edge of the running calculation.
     */
    abstract static class Change {
        abstract void apply(LayoutCalculation calculation);
    }

    public void execute(final Runnable runnable) {
        synchronized (this) {
            this.tasks.add(runnable);
        }
        // Called outside the lock, so a subclass hook runs without holding it.
        this.queued();
    }

    /**
     * Called after a task or a value change was queued. Does nothing here.
     */
    protected void queued() {
    }

    /**
     * True while tasks wait for removeListener(LayoutStepState).
     */
    public synchronized boolean isPending() {
        return !this.tasks.isEmpty();
    }

    /**
     * True while value changes wait for addListener(LayoutStepState).
     */
    public synchronized boolean isActive() {
        return !this.changes.isEmpty();
    }

    /**
     * Applies the queued value changes to the calculation of the state.
     */
    public void addListener(final LayoutStepState state) {
        final Object[] queued;
        synchronized (this) {
            // The queue is copied and emptied under the lock and applied outside it, so other
            // threads can keep queuing. Changes queued meanwhile wait for the next call.
            queued = this.changes.toArray();
            this.changes.clear();
        }
        for (int i = 0; i < queued.length; i++) {
            ((Change) queued[i]).apply(state.getCalculation());
        }
    }

    /**
     * Runs the queued tasks on the layout's thread.
     */
    public void removeListener(final LayoutStepState state) {
        final Object[] queued;
        synchronized (this) {
            // Same swap as for the changes. A task that queues another task does not block, and
            // the new task runs on the next call, not in this loop.
            queued = this.tasks.toArray();
            this.tasks.clear();
        }
        for (int i = 0; i < queued.length; i++) {
            ((Runnable) queued[i]).run();
        }
    }

    private void queue(final Change change) {
        synchronized (this) {
            this.changes.add(change);
        }
        this.queued();
    }

    /**
     * Sets the preferred length of the edge.
     */
    public void setNodeValue(final Edge edge, final double value) {
        // The change keeps the edge and value from now and applies them only when the layout takes
        // the queue.
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getEdgeCalc(edge).setLength(value);
            }
        });
    }

    /**
     * Sets the longest step the node may make.
     */
    public void setEdgeLength(final Node node, final double value) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getNodeCalc(node).setLimit(value);
            }
        });
    }

    /**
     * Sets the heat of the node.
     */
    public void setEdgeValue(final Node node, final double value) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getNodeCalc(node).setValue(value);
            }
        });
    }

    /**
     * Makes the box of the node a square of the given size around its center.
     */
    public void setNodeSize(final Node node, final double value) {
        this.setNodeBounds(node, new Coords(value, value));
    }

    /**
     * Sets the mass of the node.
     */
    public void setNodeMass(final Node node, final double value) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getNodeCalc(node).setWeight(value);
            }
        });
    }

    /**
     * Sets the factor on the pull of the node's edges.
     */
    public void setEdgeCost(final Node node, final double value) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getNodeCalc(node).setAttraction(value);
            }
        });
    }

    /**
     * Sets the free distance the node wants around its box.
     */
    public void setNodeDistance(final Node node, final double value) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getNodeCalc(node).setDistance(value);
            }
        });
    }

    /**
     * Sets the width and height of the node's box around its center.
     */
    public void setNodeBounds(final Node node, final Coords bounds) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                // The center is read before the resize and put back after it, so the box changes
                // around a fixed center whatever setSize does to the position.
                final double x = calculation.getGraph().getCenterX(node);
                final double y = calculation.getGraph().getCenterY(node);
                calculation.getGraph().setSize(node, bounds.getWidth(), bounds.getHeight());
                calculation.getGraph().setCenter(node, x, y);
            }
        });
    }

    /**
     * Puts the center of the node at (first, second) and pins it there.
     */
    public void setEdgeBounds(final Node node, final double first, final double second) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                calculation.getGraph().setCenter(node, first, second);
                // Pinning makes the node fixed, so move() leaves it at this place until clearNode
                // unpins it.
                calculation.getNodeCalc(node).setPinned(true);
            }
        });
    }

    /**
     * Gives the node the values of a new node again, which also unpins it.
     */
    public void clearNode(final Node node) {
        this.queue(new Change() {
            void apply(final LayoutCalculation calculation) {
                // Only the settable values go back; the position stays where it is.
                calculation.getNodeCalc(node).clear();
            }
        });
    }
}
