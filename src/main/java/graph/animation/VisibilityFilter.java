package graph.animation;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.graph.filter.ViewFilter;

/**
 * Implements a view filter that accepts items of a graph by their visibility.
 */
public class VisibilityFilter implements ViewFilter
{
    /**
     * Keep state unchanged.
     */
    public static final int KEEP = -1;

    /**
     * Accept visible items.
     */
    public static final int SHOW = +1;

    /**
     * Accept hidden items.
     */
    public static final int HIDE = +2;

    /**
     * Node and edge visibility is read from this graph's realizers.
     */
    final RealizedGraph graph;

    /**
     * @see VisibilityFilter#SHOW
     * @see VisibilityFilter#HIDE
     */
    int nodeMode;

    /**
     * @see VisibilityFilter#SHOW
     * @see VisibilityFilter#HIDE
     * @see VisibilityFilter#KEEP
     */
    int groupMode;

    /**
     * @see VisibilityFilter#SHOW
     * @see VisibilityFilter#HIDE
     */
    int edgeMode;

    /**
     * @see VisibilityFilter#SHOW
     * @see VisibilityFilter#HIDE
     * @see VisibilityFilter#KEEP
     */
    int labelMode;

    /**
     * Creates a new view filter that accepts visible items. The view filter
     * will only apply to the graph specified here.
     */
    public VisibilityFilter(RealizedGraph graph)
    {
        // Every mode is SHOW, so only visible items pass.
        this(graph, SHOW, SHOW, SHOW, SHOW);
    }

    /**
     * Creates a new view filter with the specific states. The view filter will
     * only apply to the graph specified here.
     */
    public VisibilityFilter(RealizedGraph graph, int nodes, int group, int edges, int label)
    {
        this.graph = graph;
        this.nodeMode = nodes;
        this.groupMode = group;
        this.edgeMode = edges;
        this.labelMode = label;
    }

    /**
     * Get the mode that should be applied to all nodes.
     */
    public int getNodeMode()
    {
        return nodeMode;
    }

    /**
     * Set the mode that should be applied to all nodes.
     */
    public void setNodeMode(int nodeMode)
    {
        this.nodeMode = nodeMode;
    }

    /**
     * Get the mode that should be applied to all group items.
     */
    public int getGroupMode()
    {
        return groupMode;
    }

    /**
     * Set the mode that should be applied to all group items.
     */
    public void setGroupMode(int groupMode)
    {
        this.groupMode = groupMode;
    }

    /**
     * Get the mode that should be applied to all edges.
     */
    public int getEdgeMode()
    {
        return edgeMode;
    }

    /**
     * Set the mode that should be applied to all edges.
     */
    public void setEdgeMode(int edgeMode)
    {
        this.edgeMode = edgeMode;
    }

    /**
     * Get the mode that should be applied to all labels.
     */
    public int getLabelMode()
    {
        return labelMode;
    }

    /**
     * Set the mode that should be applied to all labels.
     */
    public void setLabelMode(int labelMode)
    {
        this.labelMode = labelMode;
    }

    /**
     * Modes are bit masks tested against SHOW (1) and HIDE (2). A mode of 3 accepts visible and
     * hidden items, and 0 accepts none. KEEP (-1) has every bit set, so it accepts both.
     */
    public boolean accept(Object obj)
    {
        if (obj instanceof Edge) {
            if (graph.edgeRealizerOf((Edge) obj).isVisible()) {
                return (edgeMode & SHOW) != 0;
            } else {
                return (edgeMode & HIDE) != 0;
            }
        } else if (obj instanceof Node) {
            if (graph.realizerOf((Node) obj).isVisible()) {
                return (nodeMode & SHOW) != 0;
            } else {
                return (nodeMode & HIDE) != 0;
            }
        } else if (obj instanceof EdgeLabel) {
            if (((EdgeLabel) obj).isVisible()) {
                return (labelMode & SHOW) != 0;
            } else {
                return (labelMode & HIDE) != 0;
            }
        } else if (obj instanceof ItemRef) {
            // ItemRef and HighlightItem are judged by edgeMode. An ItemRef uses the visibility of
            // its edge's realizer.
            if (graph.edgeRealizerOf(((ItemRef) obj).getEdge()).isVisible()) {
                return (edgeMode & SHOW) != 0;
            } else {
                return (edgeMode & HIDE) != 0;
            }
        } else if (obj instanceof HighlightItem) {
            if (((HighlightItem) obj).getRealizer().isVisible()) {
                return (edgeMode & SHOW) != 0;
            } else {
                return (edgeMode & HIDE) != 0;
            }
        } else if (obj instanceof NodeLabel) {
            // Node labels follow groupMode, while ports follow labelMode.
            if (((NodeLabel) obj).isVisible()) {
                return (groupMode & SHOW) != 0;
            } else {
                return (groupMode & HIDE) != 0;
            }
        }

        // Any other type is rejected.
        return false;
    }
}
