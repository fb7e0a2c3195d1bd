package dalrarel.layout.engine;

import dalrarel.core.base.NodeCursor;

/**
 * Base of configurers that cool the nodes of a run down step by step: at the start of every run
 * each node gets its full heat, which subclasses then lower.
 */
public abstract class CoolDownBase implements LayoutConfigurer {
    public void configure(final LayoutCore core) {
        // Runs once before the first step of every run, so heat lowered in one run does not carry
        // over. Each node starts at 1.0.
        core.addInitAction(new StepAction() {
            public void apply(final LayoutStepState state, final LayoutCalculation calculation) {
                for (NodeCursor nc = calculation.getGraph().nodes(); nc.ok(); nc.next()) {
                    final LayoutCalculation.NodeCalc nodeCalc = calculation.getNodeCalc(nc.node());
                    nodeCalc.setValue(nodeCalc.getMaxValue());
                }
            }
        });
    }
}
