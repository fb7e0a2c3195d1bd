/*
 * The hook through which ThrottledLayout and RestrictedLayout route work into a running layout. On
 * each step and before waiting, ThrottledLayout polls isActive and isPending, registers or removes
 * the step state as a listener, and builds NodeMetrics through createEdgeCalc. RestrictedLayout
 * forwards tasks through execute and passes per-node and per-edge settings through the setter
 * methods.
 */
package dalrarel.layout.engine;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

public interface Scheduler {
    void execute(final Runnable runnable);

    void addListener(final LayoutStepState state);

    boolean isPending();

    void removeListener(final LayoutStepState state);

    boolean isActive();

    void setNodeValue(final Edge edge, final double value);

    void setEdgeLength(final Node node, final double value);

    void setEdgeValue(final Node node, final double value);

    void setNodeSize(final Node node, final double value);

    void setNodeMass(final Node node, final double value);

    void setEdgeCost(final Node node, final double value);

    void setNodeDistance(final Node node, final double value);

    void setNodeBounds(final Node node, final Coords bounds);

    void setEdgeBounds(final Node node, final double first, final double second);

    void clearNode(final Node node);

    LayoutCalculation.EdgeCalc createNodeCalc(final LayoutCalculation calculation, final Object item);

    LayoutCalculation.NodeCalc createEdgeCalc(final LayoutCalculation calculation, final Object item);
}
