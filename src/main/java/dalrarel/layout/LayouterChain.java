package dalrarel.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layouter that chains a list of layout stages together. Each stage
 * gets the following stage as its successor, and the last stage gets
 * the final layouter. The layout is started at the first stage.
 */
public class LayouterChain implements EdgeLayouter {
    private List stages = new ArrayList();
    private EdgeLayouter finalLayouter;

    /**
     * Create a LayouterChain with an initial stage.
     */
    public LayouterChain(LayoutModule firstStage, EdgeLayouter finalLayouter)
    {
        // The constructor guarantees one stage, so getStage(0) is valid. getStages returns the
        // live list, and emptying it makes layout calls throw.
        prependStage(firstStage);
        this.finalLayouter = finalLayouter;
    }

    /**
     * Prepends the given stage to the front of this chain of layout
     * algorithms.
     *
     * @param stage The stage to prepend.
     */
    public void prependStage(LayoutModule stage)
    {
        // Index 0 makes the new stage the one that runs first.
        stages.add(0, stage);
    }

    /**
     * Gets the registered stages in {@link java.util.List} form.
     */
    public List getStages()
    {
        return stages;
    }

    /**
     * Appends the given stage to the end of the chain of layout
     * algorithms.
     *
     * @param stage The stage to append.
     */
    public void appendStage(LayoutModule stage)
    {
        stages.add(stage);
    }

    /*-
     * Implementation of EdgeLayouter methods.
     */
    public boolean canLayout(LayoutGraph graph)
    {
        // Connect stages
        for (int i = 0; i < stages.size() - 1; i++)
            getStage(i).setNext(getStage(i + 1));

        // Wiring is redone on each call, so stages added after construction are linked too; the
        // last stage hands over to finalLayouter.
        getStage(stages.size() - 1).setNext(finalLayouter);

        return getStage(0).canLayout(graph);
    }

    public void doLayout(LayoutGraph graph)
    {
        // Connect stages
        for (int i = 0; i < stages.size() - 1; i++)
            getStage(i).setNext(getStage(i + 1));

        // Same wiring as in canLayout, so either method can be called first.
        getStage(stages.size() - 1).setNext(finalLayouter);

        getStage(0).doLayout(graph);
    }

    private LayoutModule getStage(int i)
    {
        return (LayoutModule) stages.get(i);
    }
}
