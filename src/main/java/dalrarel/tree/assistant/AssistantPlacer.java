package dalrarel.tree.assistant;

import java.util.ArrayList;
import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.DataAcceptor;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;

/**
 * Placer that treats the targets marked in the data map registered under
 * {@link #ASSISTANT_KEY} as assistants; all other children are routed through
 * a temporary node that is placed with the configured strategy.
 */
public class AssistantPlacer extends EdgeRouterBase {

    public static final Object ASSISTANT_KEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";

    private SubPlacer subPlacer;

    private LayoutStrategy strategy;

    private class AssistantPlacement implements NodeSplitter {
        final PortOffsetPlacer portPlacer = new PortOffsetPlacer();

        private final LayoutGraph context;

        private final Node graph;

        private Edge assistantEdge;

        AssistantPlacement(final LayoutGraph context, final Node graph) {
            this.context = context;
            this.graph = graph;
        }

        /**
         * <p>
         * Adds a temporary node and reroutes the non-assistant edges to it.
         * </p>
         */
        public void splitNode(final DataAcceptor p1, final DataAcceptor p2,
                final DataAcceptor p3) {
            // This temporary node stands for all non-assistant children and is removed again in
            // restoreNode(); its size is 1 by 1 at the origin.
            final Node assistant = context.createNode();
            final NodeBox box = context.getNodeLayout(assistant);
            box.setSize(1.0d, 1.0d);
            box.setLocation(0.0d, 0.0d);

            // The temporary node is placed with p2 before any edges are moved onto it.
            p2.set(assistant, portPlacer);

            // reroute the current edges to the assistant
            final DataMap assistantMap = context
                    .getDataMap(AssistantPlacer.ASSISTANT_KEY);
            // The next edge is read before rerouting, since rerouting moves the edge off this
            // node's list and would end the walk early.
            for (Edge edge = graph.firstOutEdge(); edge != null;) {
                final Edge next = edge.nextOutEdge();
                // With no assistant map registered, every child counts as a non-assistant and is
                // moved under the temporary node.
                if (assistantMap == null
                        || !assistantMap.getBool(edge.target())) {
                    context.changeEdge(edge, assistant, edge.target());
                }
                edge = next;
            }

            // This edge is created after the loop so the reroute pass never sees it; restoreNode()
            // later finds the temporary node as this edge's target.
            assistantEdge = context.createEdge(graph, assistant);

            // The temporary node is placed with the configured strategy only once its edges are
            // attached.
            p1.set(assistant, strategy);
        }

        public void restoreNode() {
            final Node assistant = assistantEdge.target();

            // The corner and chain of the edge to the temporary node are read here, before the
            // node is removed.
            final Corner corner = context.getSourcePoint(assistantEdge);
            final Chain chain = context.getPointList(assistantEdge);
            // The temporary node's position becomes the last point of the shared prefix chain.
            chain.add(context.getCenter(assistant));

            for (Edge edge = assistant.firstOutEdge(); edge != null;) {
                final Edge next = edge.nextOutEdge();
                context.changeEdge(edge, graph, edge.target());
                // Each moved edge gets its own copy of the prefix followed by its own points, so
                // edges never share one Chain instance.
                final Chain chain2 = new Chain(chain);
                chain2.appendAll(context.getPointList(edge));
                context.setPath(edge, chain2);
                context.setSourcePoint(edge, corner);
                edge = next;
            }
            // Removing the node also drops assistantEdge, so this must come after all edges are
            // moved back.
            context.removeNode(assistant);
        }
    }

    /** Creates a new AssistantPlacer. */
    public AssistantPlacer() {
        this(Kind.DEFAULT);
    }

    /**
     * Creates a new AssistantPlacer.
     * @param context the context passed to the base class and the sub placers
     */
    public AssistantPlacer(final Kind context) {
        super(context);

        subPlacer = new SubPlacer(context);

        // The default strategy is symmetric, and its option is switched from PRIMARY to SECONDARY
        // after construction.
        strategy = new SideLayouter(context, Option.PRIMARY);
        ((SideLayouter) strategy).setSymmetric(true);
        ((SideLayouter) strategy).setOption(Option.SECONDARY);
    }

    /**
     * This placer delegates layout to subPlacer, so the base class hooks are not meant to reach
     * this method.
     */
    protected byte computeKind(final Node node) {
        throw new IllegalStateException("Should not be called");
    }

    public void placeNodes(final Node root, final DataAcceptor p) {
        subPlacer.placeNodes(root, p);
    }

    protected DelegatingTreeLayouter.SubtreeResult getNodeInfo(final Node node) {
        return (DelegatingTreeLayouter.SubtreeResult) rightMap.get(node);
    }

    /**
     * A node with no out-edges gets no placement; callers must handle the null.
     */
    public NodeSplitter createEdgeState(final DelegatingTreeLayouter e, final LayoutGraph g,
            final Node node) {
        if (node.outDegree() == 0) {
            return null;
        }
        return new AssistantPlacement(g, node);
    }

    /**
     * The scale is passed on to subPlacer so both placers use the same value.
     */
    public void setScale(final double scale) {
        super.setScale(scale);
        subPlacer.setScale(scale);
    }

    public DelegatingTreeLayouter.SubtreeResult placeAssistants(final DataMap nodeInfos, final DataMap edgeInfos, final LayoutGraph graph,
            final Node root, final byte rootSide) {
        // A leaf root returns its stored info unchanged and leaves the fields below untouched.
        if (root.outDegree() == 0)
            return (DelegatingTreeLayouter.SubtreeResult) nodeInfos.get(root);

        this.rightMap = nodeInfos;
        this.leftMap = edgeInfos;
        this.graph = graph;
        assistants = new ArrayList();

        // This throws IllegalStateException when every child is marked as an assistant.
        final Edge edge = findNonAssistantEdge(graph, root);
        // The sub placer lays out the subtree of this edge below the assistants.
        subPlacer.setMainEdge(edge);

        return subPlacer.placeAssistants(nodeInfos, edgeInfos, graph, root, rootSide);
    }

    private static Edge findNonAssistantEdge(final LayoutGraph graph,
            final Node node) {
        final DataMap assistants = graph.getDataMap(AssistantPlacer.ASSISTANT_KEY);
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            // The first edge whose target is not in the map is returned; with no map this is
            // simply the first edge.
            if (assistants == null || !assistants.getBool(e.target())) {
                return e;
            }
        }
        throw new IllegalStateException(
                "No edge found that is *not* an assistant");
    }

    protected RoutingNode layoutNode(final Node node, final byte side) {
        throw new IllegalStateException("Should not be called");
    }

    public void setStrategy(final LayoutStrategy s) {
        strategy = s;
    }

    public LayoutStrategy getStrategy() {
        return strategy;
    }


    /**
     * Returns the comparator for the outgoing edges of the root.
     * @return always <CODE>null</CODE>
     */
    public Comparator getComparator() {
        return null;
    }

}
