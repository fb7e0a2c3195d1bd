/*
 * Computes a number from one node's metrics and the current step state.
 */
package dalrarel.layout.engine;

interface Evaluator {
    double evaluate(final NodeMetrics metrics, final LayoutStepState state);
}
