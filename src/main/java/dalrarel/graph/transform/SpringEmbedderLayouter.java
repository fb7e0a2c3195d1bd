/*
 * Configures and runs a spring-embedder layout on the current graph. createOptionHandler exposes
 * the engine's current settings as bounded options, and mainrun copies the chosen values back into
 * the shared engine. mainrun then launches the engine inside an undo transaction, so the layout
 * can be reverted as one step.
 */
package dalrarel.graph.transform;

import dalrarel.binding.BindingContext;
import layout.organic.shuffle.SpringEmbedderEngine;
import dalrarel.clipboard.UndoTransaction;

public class SpringEmbedderLayouter extends LayoutModule
{
    private static final String LAYOUT_NAME = "GRIP";
    private static final String DETERMINISTIC_MODE_KEY = "DETERMINISTIC_MODE";
    private static final String SMART_PLACEMENT_KEY = "SMART_INITIAL_PLACEMENT";
    private static final String NODE_SIZES_KEY = "USE_NODE_SIZES";
    private static final String INITIAL_TEMPERATURE_KEY = "INITIAL_TEMPERATURE";
    private static final String FINAL_ROUNDS_KEY = "FINAL_ROUNDS";
    private static final String INITIAL_ROUNDS_KEY = "INITIAL_ROUNDS";
    private static final String EDGE_LENGTH_KEY = "PREFERRED_EDGE_LENGTH";
    /**
     * One engine instance is kept across runs, so settings written in mainrun become the defaults
     * shown the next time createOptionHandler is called.
     */
    private SpringEmbedderEngine embedder = new SpringEmbedderEngine();

    public SpringEmbedderLayouter()
    {
        super(LAYOUT_NAME, "Alex Example, Jordan Sample, Casey Placeholder", "Springembedder based layout");
    }

    /**
     * Each integer option starts from the engine's current value with a min/max range, e.g. edge
     * length 5 to 300; only final rounds may go down to 0.
     */
    public BindingContext createOptionHandler()
    {
        BindingContext bh = new BindingContext(this.getModuleName());
        bh.addInt(EDGE_LENGTH_KEY, embedder.getPreferredEdgeLength(), 5, 300);
        bh.addInt(INITIAL_ROUNDS_KEY, embedder.getInitialRounds(), 5, 50);
        bh.addInt(FINAL_ROUNDS_KEY, embedder.getFinalRounds(), 0, 100);
        bh.addInt(INITIAL_TEMPERATURE_KEY, embedder.getInitialTemperature(), 5, 30);
        bh.addBoolOption(NODE_SIZES_KEY, embedder.isUseNodeSizes());
        bh.addBoolOption(DETERMINISTIC_MODE_KEY, embedder.isDeterministic());
        return bh;
    }

    public void mainrun()
    {
        BindingContext bh = this.getOptionHandler();

        embedder.setPreferredEdgeLength(
            bh.getInt(EDGE_LENGTH_KEY));

        embedder.setInitialRounds(
            bh.getInt(INITIAL_ROUNDS_KEY));

        embedder.setFinalRounds(
            bh.getInt(FINAL_ROUNDS_KEY));

        embedder.setInitialTemperature(
            bh.getInt(INITIAL_TEMPERATURE_KEY));

        // Smart initial placement is switched on for every run, whatever options were chosen.
        embedder.setSmartInitialPlacement(true);

        embedder.setUseNodeSizes(
            bh.getBoolean(NODE_SIZES_KEY));

        embedder.setDeterministic(
            bh.getBoolean(DETERMINISTIC_MODE_KEY));

        // Perform layouting inside an undo transaction.
        UndoTransaction transaction = new UndoTransaction(this.getGraph2D());

        // uninstall sits in finally so the transaction is uninstalled even when the layout throws.
        try
        {
            transaction.install();

            launchLayouter(embedder);
        }
        finally
        {
            transaction.uninstall();
        }
    }
}
