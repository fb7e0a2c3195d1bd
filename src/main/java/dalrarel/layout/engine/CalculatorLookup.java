/*
 * Looks up existing per-item calculation objects in the LayoutCalculation. createEdgeCalc casts
 * the item to a Node and returns its node calc, and createNodeCalc casts it to an Edge and returns
 * its edge calc.
 */
package dalrarel.layout.engine;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;

public class CalculatorLookup extends CalculatorFactory {
    public LayoutCalculation.NodeCalc createEdgeCalc(final LayoutCalculation layoutCalculation, final Object o) {
        return layoutCalculation.getNodeCalc((Node)o);
    }

    public LayoutCalculation.EdgeCalc createNodeCalc(final LayoutCalculation layoutCalculation, final Object o) {
        return layoutCalculation.getEdgeCalc((Edge)o);
    }
}
