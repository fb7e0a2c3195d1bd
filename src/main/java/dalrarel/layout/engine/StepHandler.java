/*
 * Receives callbacks for single steps, results, batches and evaluators, plus a final completion
 * notice.
 */
package dalrarel.layout.engine;

import java.util.List;

interface StepHandler {
    void handleStep(final LayoutStepState state);

    void handleResult(final LayoutResult result);

    void handleBatch(final List batch);

    void handleEvaluator(final Evaluator evaluator);

    void handleComplete();
}
