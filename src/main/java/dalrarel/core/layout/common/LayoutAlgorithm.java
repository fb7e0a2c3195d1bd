package dalrarel.core.layout.common;

/**
 * A layout step that works on a graph it was given beforehand: {@link #doLayout()} runs it and
 * {@link #finish()} releases what it holds.
 */
public interface LayoutAlgorithm {
    /**
     * Needs the graph given beforehand; finish() comes after this.
     */
    public void doLayout();

    public void finish();
}
