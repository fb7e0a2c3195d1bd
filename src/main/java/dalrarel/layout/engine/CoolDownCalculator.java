/*
 * Lowers each node's calculation value a little on every layout step, and faster in small node
 * groups. At init, FactorPropagator stores a per-node factor in a node map registered under
 * coolDownKey. On each step, NodeCoolDown multiplies every node's value by one minus that factor,
 * and at finish the map is disposed. When the configured factor is 0.0 no map is created, and the
 * step and finish actions then return without doing anything.
 */
package dalrarel.layout.engine;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graphalgo.BccComputer;
import dalrarel.layout.LayoutGraph;

public class CoolDownCalculator extends CoolDownBase {
    public static final Object coolDownKey;
    private double coolDownFactor;

    public CoolDownCalculator(final double coolDownFactor) {
        this.coolDownFactor = coolDownFactor;
    }

    /**
     * All three actions belong together: the map created by the init action is read by the step
     * action and disposed by the finish action.
     */
    public void configure(final LayoutCore layoutCore) {
        super.configure(layoutCore);
        layoutCore.addInitAction(new FactorPropagator());
        layoutCore.addStepAction(new NodeCoolDown());
        layoutCore.addFinishAction(new StepAction() {
            public void apply(final LayoutStepState layoutStepState, final LayoutCalculation calculation) {
                final LayoutGraph graph = calculation.getGraph();
                final DataMap dataMap = graph.getDataMap(CoolDownCalculator.coolDownKey);
                if (dataMap == null) {
                    return;
                }
                graph.disposeNodeMap((NodeMap)dataMap);
            }
        });
    }

    public double getCoolDownFactor() {
        return this.coolDownFactor;
    }

    public void setCoolDownFactor(final double coolDownFactor) {
        this.coolDownFactor = coolDownFactor;
    }

    static {
        coolDownKey = "CoolDownCalculator.DP_KEY_COOL_DOWN_FACTOR";
    }

    static class NodeCoolDown implements StepAction
    {
        public void apply(final LayoutStepState layoutStepState, final LayoutCalculation calculation) {
            final LayoutGraph graph = calculation.getGraph();
            final DataMap dataMap = graph.getDataMap(CoolDownCalculator.coolDownKey);
            if (dataMap == null) {
                return;
            }
            final NodeCursor cursor = graph.nodes();
            while (cursor.ok()) {
                final Node node = cursor.node();
                final LayoutCalculation.NodeCalc nodeCalc = calculation.getNodeCalc(node);
                // Example: a value of 1.0 with factor 0.025 becomes 0.975 after one step and
                // 0.950625 after two.
                nodeCalc.setValue(nodeCalc.getValue() * (1.0 - dataMap.getDouble(node)));
                cursor.next();
            }
        }
    }

    class FactorPropagator implements StepAction {
        private double baseFactor;

        FactorPropagator() {
            this.baseFactor = 0.1;
        }

        public void apply(final LayoutStepState layoutStepState, final LayoutCalculation calculation) {
            if (CoolDownCalculator.this.coolDownFactor == 0.0) {
                return;
            }
            final LayoutGraph graph = calculation.getGraph();
            final NodeMap factorMap = graph.createNodeMap();
            graph.setProvider(CoolDownCalculator.coolDownKey, factorMap);
            final NodeQueue[] components = BccComputer.compute(graph);
            // A node listed in several groups keeps the factor of the last group that lists it,
            // because each write replaces the earlier one.
            for (int i = 0; i < components.length; ++i) {
                final NodeQueue component = components[i];
                final NodeCursor cursor = component.nodes();
                while (cursor.ok()) {
                    factorMap.setDouble(cursor.node(), this.factorFor(component.size()));
                    cursor.next();
                }
            }
        }

        double factorFor(final int size) {
            // Up to 32 nodes this equals max(0.1 / size, coolDownFactor), and larger groups always
            // get coolDownFactor. With coolDownFactor 0.01, size 4 gives 0.025, size 20 gives
            // 0.005 and so 0.01, and size 40 gives 0.01.
            double factor = this.baseFactor / size;
            if (factor < CoolDownCalculator.this.coolDownFactor || size > 32) {
                factor = CoolDownCalculator.this.coolDownFactor;
            }
            System.out.println(new StringBuffer().append("returning factor ").append(factor).toString());
            return factor;
        }
    }
}
