package dalrarel.layout.engine;

/**
 * The outcome of a layout run as handed to a {@link StepHandler}.
 */
interface LayoutResult {
}
