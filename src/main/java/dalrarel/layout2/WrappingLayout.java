package dalrarel.layout2;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeQueue;
import dalrarel.hull.EdgeInfo;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;

/**
 * A wrapper for a delegate layout that widens the left and right border values of each node
 * by the space its labels need beyond the node bounds.
 */

public class WrappingLayout implements HierarchicDrawerKeys {
    /** Delegate layout implementation */
    private HierarchicDrawerKeys delegate;

    /** Current graph */
    private LayoutGraph graph;

    /**
     * Creates a new instance with a delegate implementation. Any layout calls will be
     * redirected to this instance.
     *
     * @param delegate the delegate
     */
    public WrappingLayout(HierarchicDrawerKeys delegate) {
        this.delegate = delegate;
    }

    /**
     * Executes the delegate <code>HierarchicDrawerKeys</code> layout implementation.
     * The left and right border maps are temporarily replaced by maps that take the label margins into account.
     *
     * @param graph   the graph
     * @param nq      the node queues
     * @param spacing the data map passed to the delegate
     */
    public void layoutNodes(LayoutGraph graph, NodeQueue[] nq, DataMap spacing) {
        // The original maps are kept so they can be put back after the delegate returns.
        DataMap oldLeft = graph.getDataMap(HierarchicDrawerKeys.borderLeftKey);
        // true makes computeMargin measure the left side.
        DataMap marginL = new MarginCost(oldLeft, true);

        DataMap oldRight = graph.getDataMap(HierarchicDrawerKeys.borderRightKey);
        DataMap marginR = new MarginCost(oldRight, false);

        //Remember current graph
        this.graph = graph;

        //Preprocess borders
        graph.setProvider(HierarchicDrawerKeys.borderLeftKey, marginL);
        graph.setProvider(HierarchicDrawerKeys.borderRightKey, marginR);


        // The finally block restores both border maps and clears graph even if the delegate
        // throws, so the wrappers never outlive this call.
        try {
            //Call the delegate implementation
            delegate.layoutNodes(graph, nq, spacing);
        }
        finally {
            //Clean up
            this.graph = null;
            graph.setProvider(HierarchicDrawerKeys.borderLeftKey, oldLeft);
            graph.setProvider(HierarchicDrawerKeys.borderRightKey, oldRight);
        }
    }


    /**
     * Returns the largest amount by which any label of the supplied node extends beyond the left side
     * (when <code>leftSide</code> is set) or the right side of the node bounds, or 0 if there is none.
     *
     * @param node     the node whose bounding box is to be processed
     * @param leftSide whether to handle the left or the right side for the bounding box
     */
    protected double computeMargin(Node node, boolean leftSide) {
        // Reads the graph stored by layoutNodes. It is reached through MarginCost only while the
        // delegate runs, and graph is null outside that call.
        NodeBox box = graph.getNodeLayout(node);
        NodeLabelLayout[] tags = graph.getNodeLabels(node);
        if ((tags != null) && (tags.length > 0)) {
            // Starting at 0 keeps the result non-negative when every label lies inside the node
            // bounds.
            double margin = 0;
            //Process all node tags
            for (int i = 0; i < tags.length; i++) {
                EdgeInfo inf = tags[i].getLayout();
                if (leftSide) {
                    // For example, a node at x 100 with a label at x 90 gives a margin of 10.
                    margin = Math.max(margin, (box.getX() - inf.getX()));
                }
                else {
                    // For example, a node at x 100 with width 60 and a label at x 150 with width
                    // 20 give 170 - 160 = 10.
                    margin = Math.max(margin, (inf.getX() + inf.getWidth() - (box.getX() + box.getWidth())));
                }
            }

            return margin;
        }
        else {
            return 0.0;
        }
    }

    /**
     * Forwards the call to the delegate
     * @param settings
     */
    public void applyLayoutSettings(NodeMap settings) {
        delegate.applyLayoutSettings(settings);
    }

    public void setRightBorder(double p0) {
        delegate.setRightBorder(p0);
    }

    public void setBottomBorder(double p0) {
        delegate.setBottomBorder(p0);
    }

    public void setTopBorder(double p0) {
        delegate.setTopBorder(p0);
    }

    public void setLeftBorder(double p0) {
        delegate.setLeftBorder(p0);
    }


    /**
     * Implementation class wrapping the border keys and modifying the values for the bounds.
     * The value for each node is the larger of the value in the wrapped data map
     * and the margin required to place any label of the node at the left (right) side so it won't cross
     * the border.
     */
    final class MarginCost implements DataMap {
        DataMap m2;
        boolean forward;


        MarginCost(DataMap m, boolean forward) {
            this.m2 = m;
            this.forward = forward;
        }

        public Object get(Object node) {
            return m2.get(node);
        }

        public boolean getBool(Object node) {
            return m2.getBool(node);
        }

        public double getDouble(Object node) {
            // Only this getter adds the label margin. The other getters return the wrapped values
            // unchanged. Without a wrapped map the label margin alone counts.
            return Math.max(m2 == null ? 0 : m2.getDouble(node), computeMargin((Node) node, forward));
        }

        public int getInt(Object node) {
            return m2.getInt(node);
        }
    }


}
