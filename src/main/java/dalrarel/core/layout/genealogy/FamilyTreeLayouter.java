/*
 * Lays out genealogy graphs in which individuals point to family nodes and family nodes point to
 * their children, with each node's kind read from the family type data map. prepareLayout puts
 * each cluster of partners and their shared families into a temporary group node, to be laid out
 * as one row by the inner FamilyPlacer, and gives family-to-child edges ports, port constraints
 * and edge groups. doLayoutCore runs the core layouter, by default a TreeLayouter, inside a
 * FallbackLayouter; any user grouping is swapped for an intermediate grouping that exists only
 * while the core stage runs. Per-run maps live in fields from prepareLayout until
 * releaseLayoutData, so these two calls bracket the core layout. Afterwards every temporary map,
 * provider and node is removed, the user's grouping providers are put back, and edges with exactly
 * one end on a user group node are routed orthogonally.
 */
package dalrarel.core.layout.genealogy;

import java.awt.Insets;
import java.util.ArrayList;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.GraphStructureException;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.EdgeValuesFactory;
import dalrarel.graph.util.GraphTransaction;
import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.core.layout.LayoutStages;
import dalrarel.layout.NodeBox;
import dalrarel.layout.LayoutStageGroup;
import dalrarel.layout.PortConstraint;
import dalrarel.core.layout.grouping.FallbackLayouter;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.layout.grouping.LayoutChecker;
import dalrarel.core.layout.tree.TreeLayouter;
import dalrarel.hull.Corner;
import dalrarel.router.ortho.OrthogonalEdgeRouter;
import dalrarel.core.layout.tree.support.TreeEdgeSettings;
import dalrarel.core.layout.tree.support.TreeHelper;
import dalrarel.core.layout.tree.support.TreeNodeSettings;

/**
 * A run's data is kept in instance fields, so it must be released before the next run prepares its
 * own.
 */
public class FamilyTreeLayouter extends AbstractLayouter {
    /**
     * Key of the data map giving each node's type; the code looks it up through the same string
     * literal rather than this constant. Without this map canLayoutCore returns false and
     * doLayoutCore throws IllegalStateException.
     */
    public static final String FAMILY_TYPE_DP_KEY = "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";
    /**
     * Type value for family nodes; any node whose value differs, null included, is treated as an
     * individual.
     */
    public static final String FAMILY_TYPE = "FAMILY";
    /**
     * Compared against an individual's type when a non-zero child order decides on which side of a
     * family or sibling it is placed.
     */
    public static final String MALE = "MALE";
    public static final String FEMALE = "FEMALE";
    /**
     * Maps each edge leaving a family node to the id CG plus the family's index, registered as
     * source group data.
     */
    private EdgeMap parentEdgeGroups;
    /**
     * Holds the same id as parentEdgeGroups, but only for one edge per child group, so children in
     * one group share a single target group entry; the other edges stay unset.
     */
    private EdgeMap childEdgeGroups;
    /**
     * Filled for family-to-child edges by prepareLayout and for edges into connector families by
     * splitGroup; registered under the port constraint keys and disposed in releaseLayoutData.
     */
    private EdgeMap sourcePortConstraints;
    private EdgeMap targetPortConstraints;
    /**
     * Assigns the FamilyPlacer to every member of a family group, registered under the node
     * layouter key.
     */
    private NodeMap nodeLayouters;
    /**
     * Node ids: n plus the index for original nodes, the GN name for created group nodes.
     */
    private NodeMap nodeIds;
    /**
     * Parent id for each member of a family group; nodes outside any group have no entry, which
     * prepareLayout uses to tell whether two children share a group.
     */
    private NodeMap groupIds;
    private NodeMap groupFlags;
    /**
     * One Insets object per group, shared by all members and the group node, so FamilyPlacer can
     * change the group's insets through any member.
     */
    private NodeMap nodeInsets;
    /**
     * Built lazily by getCoreLayouter unless set from outside.
     */
    private EdgeLayouter coreLayouter;
    private double siblingSpacing;
    private double generationSpacing;
    /**
     * When true, a group of exactly one individual and one family is stacked vertically instead of
     * laid out as a row.
     */
    private boolean compactTwoNodeLayout;
    /**
     * When true, every family node in a row is moved below it, whatever the distance to its
     * parents.
     */
    private boolean allowWideSpans;
    /**
     * One of the ALIGN constants; it sets the TreeLayouter edge alignment and the vertical
     * alignment of individuals in FamilyPlacer rows.
     */
    private int alignment;
    public static final int ALIGN_NEGATIVE = -1;
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_POSITIVE = 1;
    public static final int CHILD_ORDER_0 = 0;
    public static final int CHILD_ORDER_1 = 1;
    public static final int CHILD_ORDER_2 = 2;
    public static final int CHILD_ORDER_3 = 3;
    public static final int CHILD_ORDER_4 = 4;
    /**
     * Zero leaves sibling and family order to the default placement. Any other value makes
     * prepareLayout order siblings around the first child by their MALE type, flipped for 3 and 4;
     * in placeChildren, 2 and 4 put every family on one side of its parent chosen by MALE, while
     * other non-zero values do so only for a lone family of the row's first individual.
     */
    private int childOrder;
    /**
     * Created in prepareLayout only for a TreeLayouter core with a non-zero child order; disposed
     * in releaseLayoutData.
     */
    private TreeHelper treeHelper;
    /**
     * Indexed by node index and sized by the node count before any group node is added; marks
     * nodes already put into a group by the collect methods.
     */
    private boolean[] visited;
    /**
     * Node queues of family groups with more than one node; entry g matches entry g of groupNodes.
     */
    private ArrayList groups;
    private NodeQueue groupNodes;

    public FamilyTreeLayouter() {
        this.siblingSpacing = 30;
        this.generationSpacing = 10;
        this.compactTwoNodeLayout = true;
        this.allowWideSpans = false;
        this.alignment = 0;
        this.childOrder = 0;
        this.treeHelper = null;
        // Group node hiding in the base class is switched off; doLayoutCore hides and restores
        // group nodes itself through its own graph transactions.
        this.setGroupNodeHidingEnabled(false);
        ((LayoutStageGroup) this.getOrientationLayouter()).setOrientation(LayoutStageGroup.TOP_TO_BOTTOM);
        // Left null so getCoreLayouter builds the default TreeLayouter on first use and picks up
        // any alignment set before then.
        this.coreLayouter = null;
    }

    /**
     * On first call builds a TreeLayouter with compaction, layer spacing 60 and node spacing 20.
     * Its edge alignment comes from the current alignment: -1 gives 0.0, 0 gives 0.5 and 1 gives
     * 1.0.
     */
    public EdgeLayouter getCoreLayouter() {
        if(this.coreLayouter == null) {
            TreeLayouter treeLayouter = new TreeLayouter();
            TreeNodeSettings nodeSettings = treeLayouter.getNodeSettings();
            nodeSettings.setCompactionEnabled(true);
            nodeSettings.setLayerSpacing(60);
            nodeSettings.setNodeSpacing(20);
            TreeEdgeSettings edgeSettings = treeLayouter.getEdgeSettings();
            // No default branch is needed, because setAlignment throws for any value other than
            // -1, 0 and 1, and the constructor sets 0.
            switch (this.alignment) {
                case -1:
                    edgeSettings.setEdgeAlignment(0.0D);
                    break;
                case 0:
                    edgeSettings.setEdgeAlignment(0.5D);
                    break;
                case 1:
                    edgeSettings.setEdgeAlignment(1.0D);
            }

            this.coreLayouter = treeLayouter;
        }

        return this.coreLayouter;
    }

    /**
     * A null value makes getCoreLayouter build the default again; setAlignment updates the core
     * only when it is a TreeLayouter.
     */
    public void setCoreLayouter(EdgeLayouter layouter) {
        this.coreLayouter = layouter;
    }

    /**
     * FamilyPlacer uses this as the minimum horizontal slot of a family node in a row.
     */
    public void setSiblingSpacing(double spacing) {
        this.siblingSpacing = spacing;
    }

    public double getSiblingSpacing() {
        return this.siblingSpacing;
    }

    /**
     * FamilyPlacer uses this as the vertical gap between a row and the family nodes placed under
     * it, and between successive levels of those nodes.
     */
    public void setGenerationSpacing(double spacing) {
        this.generationSpacing = spacing;
    }

    public double getGenerationSpacing() {
        return this.generationSpacing;
    }

    public void setCompactTwoNodeLayout(boolean compact) {
        this.compactTwoNodeLayout = compact;
    }

    public boolean isCompactTwoNodeLayout() {
        return this.compactTwoNodeLayout;
    }

    public void setAllowWideSpans(boolean allow) {
        this.allowWideSpans = allow;
    }

    public boolean isAllowWideSpans() {
        return this.allowWideSpans;
    }

    public int getAlignment() {
        return this.alignment;
    }

    /**
     * The value is checked before anything changes, so an unknown value leaves both the field and
     * the core as they were.
     */
    public void setAlignment(int alignment) {
        double newEdgeAlignment;
        switch (alignment) {
            case -1:
                newEdgeAlignment = 0.0D;
                break;
            case 0:
                newEdgeAlignment = 0.5D;
                break;
            case 1:
                newEdgeAlignment = 1.0D;
                break;
            default:
                throw new IllegalArgumentException("Unknown alignment.");
        }

        // Only an existing TreeLayouter core is updated; a core created later reads the field in
        // getCoreLayouter.
        if(this.coreLayouter != null && this.coreLayouter instanceof TreeLayouter) {
            TreeEdgeSettings edgeSettings = ((TreeLayouter)this.coreLayouter).getEdgeSettings();
            edgeSettings.setEdgeAlignment(newEdgeAlignment);
        }

        this.alignment = alignment;
    }

    /**
     * Accepts only graphs with the family type map whose edges alternate between individuals and
     * families: a family may have at most two predecessors, all of them individuals, and every
     * predecessor of an individual must be a family. For example, an edge from one individual
     * straight to another fails at its target, whose predecessor is not a family.
     */
    public boolean canLayoutCore(LayoutGraph graph) {
        DataMap fType = graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE");
        if(fType == null) {
            return false;
        } else {
            NodeCursor nodes = graph.nodes();

            while(nodes.ok()) {
                Node neighbours = nodes.node();
                NodeCursor edgesOk = neighbours.predecessors();
                if("FAMILY".equals(fType.get(neighbours))) {
                    // A family with three parents fails here before its parents are checked.
                    if(edgesOk.size() > 2) {
                        return false;
                    }

                    while(edgesOk.ok()) {
                        Node t = edgesOk.node();
                        if("FAMILY".equals(fType.get(t))) {
                            return false;
                        }

                        edgesOk.next();
                    }
                } else {
                    while(edgesOk.ok()) {
                        Node t1 = edgesOk.node();
                        if(!"FAMILY".equals(fType.get(t1))) {
                            return false;
                        }

                        edgesOk.next();
                    }
                }

                nodes.next();
            }

            return true;
        }
    }

    public int getChildOrder() {
        return this.childOrder;
    }

    /**
     * Any int is stored; the layout code compares it against the CHILD_ORDER values.
     */
    public void setChildOrder(int childOrder) {
        this.childOrder = childOrder;
    }

    /**
     * With user grouping, it hides group-border edges and user group nodes, builds the family
     * groups, and works out an intermediate grouping that puts each family group into the matching
     * user group. The core stage sees that grouping only while it runs. The finally block undoes
     * every change even when the layout throws, and the hidden edges are routed last.
     */
    protected void doLayoutCore(LayoutGraph graph) {
        if(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE") == null) {
            throw new IllegalStateException("DataProvider y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE is not registered to the graph.");
        } else {
            // groupHider holds the user group nodes and created joining group nodes, and gb holds
            // the hidden border edges; they are restored at different times, so two transactions
            // are used.
            GraphTransaction groupHider = new GraphTransaction(graph);
            DataMap originalGroupDP = graph.getDataMap(GroupingKeys.GROUP_FLAG_KEY);
            // bounds holds the user's parent ids and node the user's node ids; both are still read
            // while building the intermediate grouping, after their providers have been removed
            // from the graph.
            DataMap bounds = graph.getDataMap(GroupingKeys.PARENT_ID_KEY);
            DataMap node = graph.getDataMap(GroupingKeys.NODE_ID_KEY);
            GraphTransaction gb = new GraphTransaction(graph);
            // Marks edges with exactly one end flagged as a group; it is kept only when such an
            // edge exists, for the final orthogonal routing.
            EdgeMap graphManager = null;
            // Intermediate grouping maps, registered by the core stage in place of any grouping
            // while the core layouter runs.
            NodeMap intermediateGroupMap = EdgeValuesFactory.createHashedNodeMap();
            NodeMap intermediateParentIDMap = EdgeValuesFactory.createHashedNodeMap();
            NodeMap intermediateNodeIDMap = EdgeValuesFactory.createHashedNodeMap();
            // Maps a user node id to its group node, so that a parent id can be turned into the
            // group node it names.
            NodeMap nodesInGroup = EdgeValuesFactory.createHashedNodeMap();
            NodeQueue inGroup = null;
            NodeCursor nodesOk1;
            EdgeCursor edgesOk1;
            Node n;
            FamilyPlacer table;
            if(originalGroupDP != null) {
                graphManager = graph.createEdgeMap();
                // Set once any edge is marked, deciding whether the map survives.
                boolean edges = false;

                // edges crossing group borders are hidden and routed separately afterwards
                for(edgesOk1 = graph.edges(); edgesOk1.ok(); edgesOk1.next()) {
                    Edge iLayouter = edgesOk1.edge();
                    // An edge is marked when exactly one of its ends is flagged as a group node;
                    // edges between two normal nodes or between two group nodes stay visible.
                    if(originalGroupDP.getBool(iLayouter.source()) != originalGroupDP.getBool(iLayouter.target())) {
                        graphManager.setBool(iLayouter, true);
                        gb.hide(iLayouter);
                        edges = true;
                    } else {
                        graphManager.setBool(iLayouter, false);
                    }
                }

                // Without marked edges the map is disposed now, which also skips the routing step
                // at the end.
                if(!edges) {
                    graph.disposeEdgeMap(graphManager);
                    graphManager = null;
                }

                for(nodesOk1 = graph.nodes(); nodesOk1.ok(); nodesOk1.next()) {
                    n = nodesOk1.node();
                    // User group nodes are hidden from the family grouping and copied into the
                    // intermediate maps with their own parent and node ids.
                    if(originalGroupDP.getBool(n)) {
                        nodesInGroup.set(node.get(n), n);
                        groupHider.hide(n);
                        intermediateGroupMap.setBool(n, true);
                        intermediateParentIDMap.set(n, bounds.get(n));
                        intermediateNodeIDMap.set(n, node.get(n));
                    }
                }

                // The user's providers are removed so createGroupMaps can register the family
                // grouping under the same keys; the finally block puts them back.
                if(originalGroupDP != null) {
                    graph.removeDataProvider(originalGroupDP);
                }

                if(bounds != null) {
                    graph.removeDataProvider(bounds);
                }

                if(node != null) {
                    graph.removeDataProvider(node);
                }
            }

            // The FamilyPlacer becomes the node layouter of every family group member.
            table = new FamilyPlacer();
            // Registers edge groups, port constraints and the family grouping, including its new
            // group nodes, on the graph.
            this.prepareLayout(graph, table);
            if(originalGroupDP != null) {
                // The checker reads the family grouping just registered, so it sees the created
                // group nodes and their members.
                LayoutChecker checker = new LayoutChecker(graph);

                // the family groups get the parent of their members in the original grouping
                for(NodeCursor iLayouter1 = graph.nodes(); iLayouter1.ok(); iLayouter1.next()) {
                    n = iLayouter1.node();
                    // For a family group node, the user parent ids of its members decide which
                    // user group it goes into; the family group itself is not flagged as a group
                    // in the intermediate grouping.
                    if(checker.isGroupNode(n)) {
                        // Keeps one member for each distinct user parent id, compared by
                        // reference; members without a parent id are skipped.
                        ArrayList differingParents = new ArrayList();
                        intermediateGroupMap.setBool(n, false);

                        for(Node thisGroup : (Iterable<Node>) checker.getChildren(n)) {
                            if(bounds.get(thisGroup) != null) {
                                boolean i = true;

                                for(int it = 0; it < differingParents.size(); ++it) {
                                    if(bounds.get(thisGroup) == bounds.get(differingParents.get(it))) {
                                        i = false;
                                        break;
                                    }
                                }

                                if(i) {
                                    differingParents.add(thisGroup);
                                }
                            }
                        }

                        // When no member has a parent id, the group takes the first member's
                        // values, so its parent id is null.
                        if(differingParents.size() == 0) {
                            Node thisGroup = checker.getChildren(n).first();
                            intermediateParentIDMap.set(n, bounds.get(thisGroup));
                            intermediateNodeIDMap.set(n, node.get(thisGroup));
                        } else {
                            // With one distinct parent the group joins that user group directly;
                            // with more, the list is reduced below.
                            intermediateParentIDMap.set(n, bounds.get(differingParents.get(0)));
                            intermediateNodeIDMap.set(n, node.get(differingParents.get(0)));
                            if(differingParents.size() > 1) {
                                // Drops an entry when its user group is the direct parent of
                                // another entry's user group, so of two nested groups only the
                                // inner one stays. Example: members in user groups A and B, where
                                // B lies directly in A, leave only the member of B.
                                for(int outer = 0; outer < differingParents.size(); ++outer) {
                                    Object outerParent = nodesInGroup.get(bounds.get(differingParents.get(outer)));

                                    for(int inner = 0; inner < differingParents.size(); ++inner) {
                                        Object innerParent = nodesInGroup.get(bounds.get(differingParents.get(inner)));
                                        if(node.get((Node) innerParent).equals(bounds.get((Node) outerParent))) {
                                            // Both indices are stepped back over the removed entry,
                                            // so the entry that follows it is not skipped.
                                            differingParents.remove(inner);
                                            if(inner < outer) {
                                                --outer;
                                            }

                                            --inner;
                                        }
                                    }
                                }

                                // The group goes under the parent of the first remaining entry; if
                                // several entries remain, a joining group is created between them.
                                intermediateParentIDMap.set(n, bounds.get(differingParents.get(0)));
                                intermediateNodeIDMap.set(n, node.get(differingParents.get(0)));
                                if(differingParents.size() != 1) {
                                    if(inGroup == null) {
                                        inGroup = new NodeQueue();
                                    }

                                    // an extra group node joins the differing parent groups
                                    Node newGroupNode = graph.createNode();
                                    // The id ngi plus the node index differs from the n and GN ids
                                    // made by createGroupMaps.
                                    String newGroupId = "ngi" + newGroupNode.index();
                                    // Recorded so the finally block can remove the joining node.
                                    inGroup.add(newGroupNode);
                                    intermediateGroupMap.setBool(newGroupNode, true);
                                    intermediateNodeIDMap.set(newGroupNode, newGroupId);

                                    // For each further entry, walks the ancestors of entry 0 and,
                                    // for each one, climbs from entry pos until both sit directly
                                    // in the same user group; the matching nodes then replace the
                                    // entries, so every entry ends as a sibling under one user
                                    // group.
                                    for(int pos = 1; pos < differingParents.size(); ++pos) {
                                        Node ancestor = (Node) differingParents.get(0);

                                        for(boolean found = false; ancestor != null; ancestor = (Node) nodesInGroup.get(bounds.get(ancestor))) {
                                            Object groupNode = nodesInGroup.get(bounds.get(ancestor));
                                            Node other = (Node) differingParents.get(pos);

                                            while(other != null) {
                                                Object otherParent = nodesInGroup.get(bounds.get(other));
                                                if(otherParent != groupNode) {
                                                    other = (Node) otherParent;
                                                } else {
                                                    if(differingParents.get(0) != ancestor) {
                                                        for(int k = 0; k < pos; ++k) {
                                                            differingParents.set(k, ancestor);
                                                        }
                                                    }

                                                    differingParents.set(pos, other);
                                                    found = true;
                                                    break;
                                                }
                                            }

                                            if(found) {
                                                break;
                                            }

                                            // No match at this level, so the entries before pos
                                            // move up to the current ancestor before the next one
                                            // is tried.
                                            for(int k = 0; k < pos; ++k) {
                                                differingParents.set(k, ancestor);
                                            }
                                        }
                                    }

                                    // The sibling entries, which may now be user group nodes,
                                    // become children of the joining group, and the joining group
                                    // takes their shared parent.
                                    for(int idx = 0; idx < differingParents.size(); ++idx) {
                                        intermediateParentIDMap.set(differingParents.get(idx), newGroupId);
                                    }

                                    intermediateParentIDMap.set(newGroupNode, bounds.get(differingParents.get(0)));
                                    // Hidden along with the user groups, so it is present only
                                    // while the core stage runs.
                                    groupHider.hide(newGroupNode);
                                }
                            }
                        }
                    } else {
                        // Ordinary nodes keep their user parent and node ids.
                        intermediateGroupMap.setBool(n, false);
                        intermediateParentIDMap.set(n, bounds.get(n));
                        intermediateNodeIDMap.set(n, node.get(n));
                    }
                }

                checker.dispose();
            }

            // Core stage run through the fallback layouter. Around the core layouter it restores
            // the hidden group nodes and installs the intermediate grouping, then hides those
            // nodes again and removes the grouping providers.
            AbstractEdgeRouter coreStage = new AbstractEdgeRouter(this.getCoreLayouter()) {
                public boolean canLayout(LayoutGraph graph) {
                    return true;
                }

                public void doLayout(LayoutGraph graph) {
                    // The hidden nodes are copied before restore, so exactly these nodes can be
                    // hidden again after the core layouter has run.
                    NodeQueue hiddenByLocal = new NodeQueue(groupHider.hiddenNodes());
                    groupHider.restore();
                    if(originalGroupDP != null) {
                        graph.setProvider(GroupingKeys.GROUP_FLAG_KEY, intermediateGroupMap);
                        graph.setProvider(GroupingKeys.PARENT_ID_KEY, intermediateParentIDMap);
                        graph.setProvider(GroupingKeys.NODE_ID_KEY, intermediateNodeIDMap);
                    }

                    this.doLayoutNext(graph);
                    groupHider.hideNodes(hiddenByLocal);
                    graph.removeDataProvider(GroupingKeys.GROUP_FLAG_KEY);
                    graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
                    graph.removeDataProvider(GroupingKeys.NODE_ID_KEY);
                }
            };
            LayoutStages stages = new LayoutStages();
            stages.setLayouter(coreStage);
            FallbackLayouter fallback = new FallbackLayouter(stages);

            try {
                fallback.doLayout(graph);
            } finally {
                // Cleanup runs even when the layout throws: intermediate grouping, joining nodes
                // and the family group data are removed before the user's providers are restored,
                // then hidden edges come back.
                groupHider.restore();
                graph.removeDataProvider(GroupingKeys.GROUP_FLAG_KEY);
                graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
                graph.removeDataProvider(GroupingKeys.NODE_ID_KEY);
                // Joining group nodes are removed only after the grouping providers that refer to
                // them by id.
                if(inGroup != null) {
                    for(int i = 0; i < inGroup.size(); ++i) {
                        graph.removeNode((Node) inGroup.get(i));
                    }

                    inGroup = null;
                }

                // This must run before the user's providers are set again, because it removes the
                // providers under the same grouping keys.
                this.releaseLayoutData(graph);
                if(originalGroupDP != null) {
                    graph.setProvider(GroupingKeys.GROUP_FLAG_KEY, originalGroupDP);
                }

                if(bounds != null) {
                    graph.setProvider(GroupingKeys.PARENT_ID_KEY, bounds);
                }

                if(node != null) {
                    graph.setProvider(GroupingKeys.NODE_ID_KEY, node);
                }

                // Border edges come back only once the graph has its user grouping again, ready
                // for the router.
                gb.restore();
            }

            // Only edges marked true are routed; the map serves as the affected edges data for
            // this run and is disposed afterwards.
            if(graphManager != null) {
                graph.setProvider(OrthogonalEdgeRouter.AFFECTED_EDGES_KEY, graphManager);
                OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
                router.setAffectedEdgesKey(OrthogonalEdgeRouter.AFFECTED_EDGES_KEY);

                try {
                    router.doLayout(graph);
                } finally {
                    graph.removeDataProvider(OrthogonalEdgeRouter.AFFECTED_EDGES_KEY);
                    graph.disposeEdgeMap(graphManager);
                }
            }

        }
    }

    /**
     * Builds the data the core layout reads: the family grouping, then ports, port constraints and
     * source and target groups for each family's child edges, plus sibling order through the tree
     * helper. createGroupMaps must run before the edge loop, because the child edge groups depend
     * on groupIds.
     */
    private void prepareLayout(LayoutGraph graph, EdgeLayouter table) {
        DataMap treeChildOrder = graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE");
        this.parentEdgeGroups = graph.createEdgeMap();
        this.childEdgeGroups = graph.createEdgeMap();
        // The port constraint maps are created before createGroupMaps, because splitGroup writes
        // to them.
        this.sourcePortConstraints = graph.createEdgeMap();
        this.targetPortConstraints = graph.createEdgeMap();
        // A tree helper is only created when the core layouter, built here on first use, is a
        // TreeLayouter and a non-zero child order is chosen.
        if(this.getCoreLayouter() instanceof TreeLayouter && this.childOrder != 0) {
            this.treeHelper = ((TreeLayouter)this.coreLayouter).createTreeHelper(graph);
        }

        this.createGroupMaps(graph, table);

        for(NodeCursor itxc = graph.nodes(); itxc.ok(); itxc.next()) {
            Node iit = itxc.node();
            if("FAMILY".equals(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(iit))) {
                // cgIt holds the family's first child; later children are ordered relative to it.
                Node cgIt = null;
                EdgeCursor e = iit.outEdges();

                while(e.ok()) {
                    Edge toDelete = e.edge();
                    // parent holds the edge's target, a child of the family.
                    Node parent = toDelete.target();
                    if(cgIt == null) {
                        cgIt = parent;
                    }

                    // The source point lies half the family's height along positive y and the
                    // target point half the child's height along negative y, both with x offset 0.
                    graph.setSourcePoint(e.edge(), new Corner(0.0D, graph.getNodeLayout(e.edge().source()).getHeight() / 2.0D));
                    graph.setTargetPoint(e.edge(), new Corner(0.0D, -graph.getNodeLayout(e.edge().target()).getHeight() / 2.0D));
                    // Only edges out of family nodes are set here; edges into connector families
                    // were already set by splitGroup inside createGroupMaps.
                    this.sourcePortConstraints.set(e.edge(), PortConstraint.of((byte)2, true));
                    this.targetPortConstraints.set(e.edge(), PortConstraint.of((byte)1, true));
                    if(this.treeHelper != null && cgIt != parent) {
                        // Example with order 3: a MALE child gives true != true, so it is placed
                        // after the first child, and any other child goes before it; order 4 acts
                        // the same, while orders 1 and 2 do the reverse.
                        if((this.childOrder == 4 || this.childOrder == 3) != "MALE".equals(treeChildOrder.get(parent))) {
                            this.treeHelper.placeBefore(cgIt, parent);
                        } else {
                            this.treeHelper.placeAfter(cgIt, parent);
                        }
                    }

                    e.next();
                }

                // children that share a group get only one child edge group entry
                ArrayList usedGroups = new ArrayList();
                // One id per family, shared as source group by all of its child edges.
                String groupId = "CG" + iit.index();

                for(EdgeCursor ec = iit.outEdges(); ec.ok(); ec.next()) {
                    Edge edge = ec.edge();
                    this.parentEdgeGroups.set(edge, groupId);
                    Object targetGroup = this.groupIds.get(edge.target());
                    // Example: for children C1 and C2 in group GN4/5/ and C3 without a group, the
                    // edges to C1 and C3 get the child group and the edge to C2 does not.
                    if(targetGroup == null || usedGroups.indexOf(targetGroup) == -1) {
                        this.childEdgeGroups.set(edge, groupId);
                        if(targetGroup != null) {
                            usedGroups.add(targetGroup);
                        }
                    }
                }
            }
        }

        graph.setProvider(LayoutKeys.SOURCE_GROUP_KEY, this.parentEdgeGroups);
        graph.setProvider(LayoutKeys.TARGET_GROUP_KEY, this.childEdgeGroups);
        graph.setProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS, this.sourcePortConstraints);
        graph.setProvider(LayoutKeys.TARGET_PORT_CONSTRAINTS, this.targetPortConstraints);
    }

    /**
     * From each unvisited node, collects the cluster reached by going from individuals to their
     * families and from families to their parents. The cluster is split wherever a family's child
     * lies in the same cluster, and each part of two or more nodes gets a new group node. All
     * grouping data is then registered under the grouping and node layouter keys.
     */
    private void createGroupMaps(LayoutGraph graph, EdgeLayouter table) {
        // Sized before any group node is created; only original nodes are looked up in it.
        this.visited = new boolean[graph.nodeCount()];
        this.groups = new ArrayList();
        ArrayList groupNames = new ArrayList();
        this.groupNodes = new NodeQueue();
        this.nodeIds = graph.createNodeMap();
        this.groupIds = graph.createNodeMap();
        this.groupFlags = graph.createNodeMap();
        this.nodeLayouters = graph.createNodeMap();
        this.nodeInsets = graph.createNodeMap();

        NodeCursor nc;
        for(nc = graph.nodes(); nc.ok(); nc.next()) {
            NodeQueue group = new NodeQueue();
            Node node = nc.node();
            // Every original node gets an id, including nodes that stay outside any group.
            this.nodeIds.set(node, "n" + node.index());
            if("FAMILY".equals(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(node))) {
                // A node that was already visited yields an empty queue here and so adds no group.
                this.collectFamilyGroup(node, group);
            } else {
                this.collectChildGroup(node, group);
            }

            ArrayList nodes = new ArrayList();
            // The collector starts with the whole cluster; splitGroup shrinks that queue in place
            // and appends the parts it splits off.
            nodes.add(group);
            this.splitGroup(group, nodes);

            for(int id = 0; id < nodes.size(); ++id) {
                NodeQueue noQueue = (NodeQueue)nodes.get(id);
                // Parts with a single node get no group node. Example: a part with nodes 3, 7 and
                // 9 is named GN3/7/9/.
                if(noQueue.size() > 1) {
                    StringBuffer buffer = new StringBuffer("GN");

                    for(int k = 0; k < noQueue.size(); ++k) {
                        buffer.append(String.valueOf(((Node)noQueue.get(k)).index()));
                        buffer.append('/');
                    }

                    groupNames.add(buffer.toString());
                    this.groups.add(noQueue);
                }
            }
        }

        // every group of more than one node gets its own group node
        for(int g = 0; g < this.groups.size(); ++g) {
            // One Insets object per group, zero on all sides, shared by every member and by the
            // group node.
            Insets insets = new Insets(0, 0, 0, 0);
            Node groupNode = graph.createNode();
            NodeQueue group = (NodeQueue)this.groups.get(g);
            this.groupNodes.add(groupNode);

            for(int k = 0; k < group.size(); ++k) {
                Node member = (Node)group.get(k);
                this.groupIds.set(member, groupNames.get(g));
                // Each member is laid out by the FamilyPlacer passed in.
                this.nodeLayouters.set(member, table);
                this.nodeInsets.set(member, insets);
            }

            this.nodeInsets.set(groupNode, insets);
            this.groupFlags.setBool(groupNode, true);
            this.nodeIds.set(groupNode, groupNames.get(g));
        }

        graph.setProvider(GroupingKeys.NODE_ID_KEY, this.nodeIds);
        graph.setProvider(GroupingKeys.PARENT_ID_KEY, this.groupIds);
        graph.setProvider(GroupingKeys.GROUP_FLAG_KEY, this.groupFlags);
        graph.setProvider(GroupingKeys.INSETS_KEY, this.nodeInsets);
        graph.setProvider(LayoutStages.NODE_LAYOUTER_KEY, this.nodeLayouters);
    }

    /**
     * Adds an unvisited family and, through collectChildGroup, its parents and their other
     * families. Called on an individual it throws, because that means an individual's successor is
     * another individual.
     */
    private void collectFamilyGroup(Node g, NodeQueue nq) {
        if("FAMILY".equals(g.getGraph().getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(g))) {
            if(!this.visited[g.index()]) {
                nq.add(g);
                this.visited[g.index()] = true;
                int partnerCount = 0;
                NodeCursor partner = g.predecessors();

                while(partner.ok()) {
                    this.collectChildGroup(partner.node(), nq);
                    // The count is checked after the call, so a third parent has already been
                    // collected when the exception is thrown.
                    if(++partnerCount > 2) {
                        throw new GraphStructureException("Family node has more than two parent nodes");
                    }

                    partner.next();
                }
            }

        } else {
            throw new GraphStructureException("Direct link between two individuals");
        }
    }

    /**
     * Adds an unvisited individual and every family it is a parent of. A family's children are not
     * followed, so a group holds partners and their shared families. Reaching a family here means
     * a family's predecessor is a family, which throws.
     */
    private void collectChildGroup(Node g, NodeQueue nq) {
        if(!"FAMILY".equals(g.getGraph().getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(g))) {
            if(!this.visited[g.index()]) {
                nq.add(g);
                this.visited[g.index()] = true;

                for(NodeCursor it = g.successors(); it.ok(); it.next()) {
                    this.collectFamilyGroup(it.node(), nq);
                }
            }

        } else {
            throw new GraphStructureException("Direct link between two family nodes");
        }
    }

    // splits a group at a family node whose child is part of the same group
    private void splitGroup(NodeQueue nq, ArrayList groupCollector) {
        // idxG2 ends as the queue index of the first child found in the same queue, taken from the
        // first family in queue order that has one; the outer loop leaves familyNode at that
        // family's index.
        int idxG2 = -1;
        int familyNode;

        for(familyNode = 0; familyNode < nq.size(); ++familyNode) {
            Node child = (Node)nq.get(familyNode);
            if("FAMILY".equals(child.getGraph().getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(child))) {
                for(NodeCursor it = child.successors(); it.ok(); it.next()) {
                    idxG2 = nq.indexOf(it.node());
                    if(idxG2 > -1) {
                        break;
                    }
                }

                if(idxG2 > -1) {
                    break;
                }
            }
        }

        // No such family, so the queue stays whole in the collector.
        if(idxG2 == -1) {
            return;
        }

        // upperNode is that family and lowerNode its child found in the same queue; lowerNode
        // starts the split-off part.
        NodeQueue splitOff = new NodeQueue();
        Node upperNode = (Node)nq.get(familyNode);
        Node lowerNode = (Node)nq.get(idxG2);
        Node connector = null;
        nq.remove(lowerNode);
        splitOff.add(lowerNode);

        Node childNode;
        NodeCursor patent;
        // Each family of lowerNode moves with it; for each other parent of such a family, the
        // check below decides whether that parent's side moves too or the family becomes the
        // connector.
        for(NodeCursor i = lowerNode.successors(); i.ok(); i.next()) {
            childNode = i.node();
            nq.remove(childNode);
            splitOff.add(childNode);

            for(patent = childNode.predecessors(); patent.ok(); patent.next()) {
                Node j = patent.node();
                if(j != lowerNode) {
                    // Separated means the other parent's families do not lead back to upperNode,
                    // so that family's parents and their families still in the queue move to the
                    // split-off part.
                    if(this.isSeparated(childNode, j, upperNode, lowerNode)) {
                        this.moveConnectedNodes(childNode, nq, splitOff);
                    } else {
                        // Not separated, so the family links both parts; it stays in splitOff, and
                        // its edges from other parents get neutral ports below.
                        connector = childNode;
                    }
                }
            }
        }

        // connector is set at this point: lowerNode shares the group of upperNode through some
        // family with another parent, and that family is not judged separated.
        for(EdgeCursor ec = connector.inEdges(); ec.ok(); ec.next()) {
            // Edges from the connector's other parents get zero offsets and constraint value 0,
            // unlike the edge from lowerNode.
            if(ec.edge().source() != lowerNode) {
                LayoutGraph layoutGraph = (LayoutGraph)lowerNode.getGraph();
                layoutGraph.setSourcePoint(ec.edge(), new Corner(0.0D, 0.0D));
                layoutGraph.setTargetPoint(ec.edge(), new Corner(0.0D, 0.0D));
                this.sourcePortConstraints.set(ec.edge(), PortConstraint.of((byte)0, true));
                this.targetPortConstraints.set(ec.edge(), PortConstraint.of((byte)0, true));
            }
        }

        // Both parts are split again until no family has a child in its own part; splitOff is
        // appended after its own sub-parts.
        this.splitGroup(nq, groupCollector);
        this.splitGroup(splitOff, groupCollector);
        groupCollector.add(splitOff);
    }

    /**
     * Returns false when ignoreNode's other families lead back to upperNode without passing
     * through lowerNode, and true when nothing is found. The recursion has no visited set, so a
     * cycle of partners that avoids both nodes does not terminate.
     */
    private boolean isSeparated(Node srcNode, Node ignoreNode, Node upperNode, Node lowerNode) {
        for(NodeCursor nc = ignoreNode.successors(); nc.ok(); nc.next()) {
            Node node = nc.node();
            if(node != srcNode) {
                if(node == upperNode) {
                    return false;
                }

                for(NodeCursor ec = node.predecessors(); ec.ok(); ec.next()) {
                    Node n2 = ec.node();
                    if(n2 != ignoreNode) {
                        // lowerNode is skipped, so a path back to upperNode through the individual
                        // being split off does not count.
                        if(n2 == lowerNode) {
                            continue;
                        }

                        if(!this.isSeparated(node, n2, upperNode, lowerNode)) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Moves every parent of node still in src to dest, together with each of that parent's
     * families still in src, and recurses from those families. Each node is removed from src
     * before any recursion, so every node moves at most once and the recursion ends.
     */
    private void moveConnectedNodes(Node node, NodeQueue src, NodeQueue dest) {
        for(NodeCursor it = node.predecessors(); it.ok(); it.next()) {
            Node childNode = it.node();
            if(src.indexOf(childNode) >= 0) {
                src.remove(childNode);
                dest.add(childNode);

                for(NodeCursor nit = childNode.successors(); nit.ok(); nit.next()) {
                    Node nextNode = nit.node();
                    if(src.indexOf(nextNode) > -1) {
                        src.remove(nextNode);
                        dest.add(nextNode);
                        this.moveConnectedNodes(nextNode, src, dest);
                    }
                }
            }
        }

    }

    /**
     * Undoes prepareLayout and createGroupMaps. Each map is checked for null, so it also works
     * after a partial setup. It removes providers under the shared grouping keys, so doLayoutCore
     * sets the user's providers only after this call.
     */
    private void releaseLayoutData(LayoutGraph graph) {
        if(this.parentEdgeGroups != null) {
            graph.removeDataProvider(LayoutKeys.SOURCE_GROUP_KEY);
            graph.disposeEdgeMap(this.parentEdgeGroups);
            this.parentEdgeGroups = null;
        }

        if(this.childEdgeGroups != null) {
            graph.removeDataProvider(LayoutKeys.TARGET_GROUP_KEY);
            graph.disposeEdgeMap(this.childEdgeGroups);
            this.childEdgeGroups = null;
        }

        if(this.sourcePortConstraints != null) {
            graph.removeDataProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
            graph.disposeEdgeMap(this.sourcePortConstraints);
            this.sourcePortConstraints = null;
        }

        if(this.targetPortConstraints != null) {
            graph.removeDataProvider(LayoutKeys.TARGET_PORT_CONSTRAINTS);
            graph.disposeEdgeMap(this.targetPortConstraints);
            this.targetPortConstraints = null;
        }

        if(this.nodeInsets != null) {
            graph.removeDataProvider(GroupingKeys.INSETS_KEY);
            graph.disposeNodeMap(this.nodeInsets);
            this.nodeInsets = null;
        }

        if(this.nodeLayouters != null) {
            graph.removeDataProvider(LayoutStages.NODE_LAYOUTER_KEY);
            graph.disposeNodeMap(this.nodeLayouters);
            this.nodeLayouters = null;
        }

        if(this.nodeIds != null) {
            graph.removeDataProvider(GroupingKeys.NODE_ID_KEY);
            graph.disposeNodeMap(this.nodeIds);
            this.nodeIds = null;
        }

        if(this.groupIds != null) {
            graph.removeDataProvider(GroupingKeys.PARENT_ID_KEY);
            graph.disposeNodeMap(this.groupIds);
            this.groupIds = null;
        }

        if(this.groupFlags != null) {
            graph.removeDataProvider(GroupingKeys.GROUP_FLAG_KEY);
            graph.disposeNodeMap(this.groupFlags);
            this.groupFlags = null;
        }

        if(this.groups != null) {
            // groups and groupNodes have the same length, one group node per group.
            for(int it = 0; it < this.groups.size(); ++it) {
                graph.removeNode((Node)this.groupNodes.get(it));
            }
        }

        if(this.treeHelper != null) {
            this.treeHelper.dispose();
            this.treeHelper = null;
        }

    }

    // places the individuals and family nodes inside one group in a row
    private class FamilyPlacer implements EdgeLayouter {
        private FamilyPlacer() {
        }

        public boolean canLayout(LayoutGraph graph) {
            return true;
        }

        /**
         * Lays out every node of the graph it receives as one family group. A single node stays
         * put, and one individual with one family can be stacked; otherwise placeChildren orders
         * the nodes into a row, families that cannot sit between their parents move under the row
         * in levels, and edges to them are spread across each parent's width. Finally the group's
         * insets are set to the space used below the row.
         */
        public void doLayout(LayoutGraph graph) {
            if(graph.nodeCount() == 1) {
                return;
            } else {
                Node it1NodeEl;
                // Stacking needs one individual and one family; two nodes of the same kind fall
                // through to the row layout.
                if(graph.nodeCount() == 2 && FamilyTreeLayouter.this.compactTwoNodeLayout) {
                    Node nc1 = null;
                    it1NodeEl = null;

                    Node corner2;
                    for(NodeCursor insets = graph.nodes(); insets.ok(); insets.next()) {
                        corner2 = insets.node();
                        if(!"FAMILY".equals(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(corner2))) {
                            nc1 = corner2;
                        } else {
                            it1NodeEl = corner2;
                        }
                    }

                    if(nc1 != null && it1NodeEl != null) {
                        NodeBox individualBox = graph.getNodeLayout(nc1);
                        NodeBox familyBox = graph.getNodeLayout(it1NodeEl);
                        // The individual is centred horizontally on 0 with location y 0, and the
                        // family is centred below it with a gap of generationSpacing.
                        individualBox.setLocation(-individualBox.getWidth() / 2.0D, 0.0D);
                        familyBox.setLocation(-familyBox.getWidth() / 2.0D, individualBox.getHeight() + FamilyTreeLayouter.this.generationSpacing);
                        EdgeCursor ec = it1NodeEl.inEdges();

                        while(ec.ok()) {
                            // The parent edge loses its bends and gets zero offsets at both ends.
                            EdgeLayout el = graph.getEdgeLayout(ec.edge());
                            el.clear();
                            el.setSourcePoint(new Corner(0.0D, 0.0D));
                            el.setTargetPoint(new Corner(0.0D, 0.0D));
                            ec.next();
                        }

                        ((Insets)FamilyTreeLayouter.this.nodeInsets.get(nc1)).bottom = (int)(-FamilyTreeLayouter.this.generationSpacing - graph.getNodeLayout(it1NodeEl).getHeight());
                        // The shared insets now have a negative bottom of generationSpacing plus
                        // the family height, for example -30 for spacing 10 and height 20; the
                        // group node sees this through the same object.
                        return;
                    }
                }

                // Row layout: individuals and families are separated, then ordered into one row.
                NodeQueue individuals = new NodeQueue();
                NodeQueue families = new NodeQueue();
                NodeQueue ordered = new NodeQueue();

                NodeCursor nit;
                Node iit;
                for(nit = graph.nodes(); nit.ok(); nit.next()) {
                    iit = nit.node();
                    if(!"FAMILY".equals(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(iit))) {
                        individuals.add(iit);
                    } else {
                        families.add(iit);
                    }
                }

                // the individual with the most families starts the row
                it1NodeEl = null;
                // Ties keep the earlier individual, because only a strictly larger family count
                // replaces the choice.
                int maxChildren = 0;

                Node candidate;
                for(int k = 0; k < individuals.size(); ++k) {
                    candidate = (Node)individuals.get(k);
                    if(candidate.successors().size() > maxChildren) {
                        maxChildren = candidate.successors().size();
                        it1NodeEl = candidate;
                    }
                }

                individuals.remove(it1NodeEl);
                ordered.add(it1NodeEl);
                // placeChildren builds the row order in ordered, starting from this individual.
                this.placeChildren(individuals, families, ordered, it1NodeEl);
                // x is an int and each step is truncated, so row positions are whole numbers.
                int x = 0;
                NodeQueue placedIndividuals = new NodeQueue();
                NodeQueue placedFamilies = new NodeQueue();
                ArrayList familyPositions = new ArrayList();
                double maxHeight = 0.0D;
                double minHeight = 1.7976931348623157E308D;

                for(int j = 0; j < ordered.size(); ++j) {
                    Node node = (Node)ordered.get(j);
                    NodeBox box = graph.getNodeLayout(node);
                    if("FAMILY".equals(graph.getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE").get(node))) {
                        placedFamilies.add(node);
                        familyPositions.add(new Integer(j));
                        // A family is placed max((siblingSpacing - width)/2, width/4) past x, and
                        // the row advances by max(1.5 width, siblingSpacing). Example: spacing 30
                        // and width 10 place it 10 past x and advance x by 30.
                        box.setLocation(x + Math.max((FamilyTreeLayouter.this.siblingSpacing - box.getWidth()) / 2.0D, box.getWidth() / 4.0D), -box.getHeight() / 2.0D);
                        x = (int)(x + Math.max(box.getWidth() * 1.5D, FamilyTreeLayouter.this.siblingSpacing));
                    } else {
                        placedIndividuals.add(node);
                        minHeight = Math.min(box.getHeight(), minHeight);
                        maxHeight = Math.max(box.getHeight(), maxHeight);
                        // Individuals are centred vertically on y 0 and placed with no gap between
                        // neighbours.
                        box.setLocation(x, -box.getHeight() / 2.0D);
                        x = (int)(x + box.getWidth());
                    }
                }

                // Alignment 1 moves each individual's bottom to minHeight/2 and alignment -1 its
                // top to -minHeight/2; centre alignment leaves them centred on 0. Example:
                // minHeight 40 and height 60 give y -40 for alignment 1 and -20 for -1.
                if(FamilyTreeLayouter.this.alignment != 0) {
                    for(int k = 0; k < placedIndividuals.size(); ++k) {
                        NodeBox box = graph.getNodeLayout((Node)placedIndividuals.get(k));
                        if(FamilyTreeLayouter.this.alignment == 1) {
                            box.setLocation(box.getX(), -(box.getHeight() - minHeight / 2.0D));
                        } else {
                            box.setLocation(box.getX(), -minHeight / 2.0D);
                        }
                    }
                }

                // family nodes that cannot stay in the row are moved below it
                int[] lifted = new int[ordered.size()];
                // Starting at -2 keeps the adjacency test false for the first family, since its
                // position minus 1 is at least -1, and lifted[previous] is then not read.
                int previous = -2;

                boolean lift;
                for(int k = 0; k < placedFamilies.size(); ++k) {
                    Node family = (Node)placedFamilies.get(k);
                    lift = false;
                    int position = (Integer)familyPositions.get(k);
                    // A family moves below when wide spans are allowed, when the family directly
                    // before it in the row stayed in the row, or when a parent lies more than two
                    // positions away.
                    if(FamilyTreeLayouter.this.allowWideSpans || previous == position - 1 && lifted[previous] == 0) {
                        lift = true;
                    } else {
                        for(NodeCursor nit1 = family.predecessors(); nit1.ok(); nit1.next()) {
                            if(Math.abs(ordered.indexOf(nit1.node()) - position) > 2) {
                                lift = true;
                                break;
                            }
                        }
                    }

                    // lifted holds a one at the row position of each moved family; the levels
                    // below are counted from it.
                    if(lift) {
                        lifted[position] = 1;
                    } else {
                        // A family that stays in the row is linked straight to its parents: from
                        // the parent's centre with centre alignment, otherwise from the parent's
                        // horizontal centre at absolute y 0.
                        Corner origin = new Corner(0.0D, 0.0D);
                        EdgeCursor eit1 = family.inEdges();

                        while(eit1.ok()) {
                            Edge eit1El = eit1.edge();
                            EdgeLayout el1 = graph.getEdgeLayout(eit1El);
                            el1.clear();
                            if(FamilyTreeLayouter.this.alignment == 0) {
                                el1.setSourcePoint(origin);
                            } else {
                                NodeBox prev = graph.getNodeLayout(eit1El.source());
                                graph.setSourcePointAbs(eit1El, new Corner(prev.getX() + prev.getWidth() / 2.0D, 0.0D));
                            }

                            el1.setTargetPoint(origin);
                            eit1.next();
                        }

                        // Removing it leaves only moved families in placedFamilies and
                        // familyPositions; k steps back so the next family is not skipped.
                        placedFamilies.remove(k);
                        familyPositions.remove(k);
                        --k;
                    }

                    // previous follows every family, moved or not.
                    previous = position;
                }

                // baseY is the lowest bottom among the individuals: maxHeight/2 when centred,
                // minHeight/2 with alignment 1 and maxHeight - minHeight/2 with alignment -1.
                // Example: heights 40 and 60 give 30, 20 and 40.
                double baseY = maxHeight / 2.0D;
                if(FamilyTreeLayouter.this.alignment == 1) {
                    baseY = minHeight / 2.0D;
                } else if(FamilyTreeLayouter.this.alignment == -1) {
                    baseY = maxHeight - minHeight / 2.0D;
                }

                double bottom = baseY;

                for(int k = 0; k < placedFamilies.size(); ++k) {
                    Node node = (Node)placedFamilies.get(k);
                    int position = (Integer)familyPositions.get(k);
                    // level is the largest count of moved families between this family and any of
                    // its parents, both ends included; it is at least 1 because the family itself
                    // counts.
                    int level = 0;

                    for(NodeCursor pc = node.predecessors(); pc.ok(); pc.next()) {
                        int otherIndex = ordered.indexOf(pc.node());
                        int min = Math.min(position, otherIndex);
                        int max = Math.max(position, otherIndex);
                        int sum = 0;

                        for(int m = min; m <= max; ++m) {
                            sum += lifted[m];
                        }

                        level = Math.max(sum, level);
                    }

                    NodeBox box = graph.getNodeLayout(node);
                    // Level 1 lies generationSpacing below baseY, and each further level lies
                    // height plus generationSpacing lower. Example: spacing 10, height 20 and
                    // level 2 give baseY + 40.
                    double y = baseY + FamilyTreeLayouter.this.generationSpacing + (box.getHeight() + FamilyTreeLayouter.this.generationSpacing) * (level - 1);
                    box.setLocation(box.getX(), y);
                    // bottom tracks the lowest edge of the moved families, for the insets below.
                    bottom = Math.max(bottom, y + box.getHeight());
                }

                // Each individual's edges into moved families leave from evenly spaced points
                // across its width.
                for(int k = 0; k < placedIndividuals.size(); ++k) {
                    Node person = (Node)placedIndividuals.get(k);
                    int personIndex = ordered.indexOf(person);
                    int count = 0;
                    EdgeList liftedEdges = new EdgeList();

                    for(EdgeCursor ec = person.outEdges(); ec.ok(); ec.next()) {
                        Edge edge = ec.edge();
                        if(lifted[ordered.indexOf(edge.target())] > 0) {
                            liftedEdges.add(edge);
                            ++count;
                        }
                    }

                    if(count > 0) {
                        // step splits the width into count + 1 parts; for example, width 40 with
                        // three edges gives points 10, 20 and 30 from the left.
                        double step = graph.getNodeLayout(person).getWidth() / (count + 1);
                        int[] offsets = new int[liftedEdges.size()];
                        double[] positions = new double[liftedEdges.size()];

                        for(int a = 0; a < liftedEdges.size(); ++a) {
                            offsets[a] = ordered.indexOf(((Edge)liftedEdges.get(a)).target()) - personIndex;
                            // Targets on the right have their offset lowered by twice the row
                            // size, so they rank after every target on the left. Ranking puts
                            // larger offsets further left: nearest left target first, then farther
                            // left ones, then the farthest right, with the nearest right last.
                            if(offsets[a] > 0) {
                                offsets[a] -= ordered.size() * 2;
                            }

                            positions[a] = step;

                            // In each comparison with an earlier edge, the edge with the smaller
                            // offset moves one step right. Example: person at 2 in a row of 5 with
                            // targets at 0, 1 and 4 has offsets -2, -1 and -8, giving positions
                            // 20, 10 and 30 for width 40.
                            for(int b = 0; b < a; ++b) {
                                if(offsets[a] > offsets[b]) {
                                    positions[b] += step;
                                } else {
                                    positions[a] += step;
                                }
                            }
                        }

                        for(int a = 0; a < liftedEdges.size(); ++a) {
                            Edge edge = (Edge)liftedEdges.get(a);
                            EdgeLayout el = graph.getEdgeLayout(edge);
                            // Each edge ends at the family's centre and leaves the individual dx
                            // from its left side at y offset 0. It has one bend at the source's x
                            // and the family's centre y.
                            el.clear();
                            el.setTargetPoint(new Corner(0.0D, 0.0D));
                            double dx = positions[a];
                            NodeBox targetBox = graph.getNodeLayout(edge.target());
                            double targetY = targetBox.getY() + targetBox.getHeight() / 2.0D;
                            NodeBox personBox = graph.getNodeLayout(person);
                            el.setSourcePoint(new Corner(dx - personBox.getWidth() / 2.0D, 0.0D));
                            el.addPoint(personBox.getX() + dx, targetY);
                        }
                    }
                }

                // Any member reaches the group's shared Insets, so the first placed individual is
                // used.
                Insets groupInsets = (Insets)FamilyTreeLayouter.this.nodeInsets.get(placedIndividuals.get(0));
                // With centre alignment the top inset becomes the depth of the moved families
                // below baseY, and with alignment 1 the bottom inset becomes its negative;
                // alignment -1 leaves the insets unchanged. Both values are truncated to int.
                if(groupInsets != null && FamilyTreeLayouter.this.alignment == 0) {
                    groupInsets.top = (int)(bottom - baseY);
                } else if(groupInsets != null && FamilyTreeLayouter.this.alignment == 1) {
                    groupInsets.bottom = (int)(baseY - bottom);
                }
            }
        }

        /**
         * Inserts parent's unplaced families into the row pq around parent, puts each family's
         * other parent beside it and recurses from those parents, so the row grows along partner
         * links. remainingNodes and nin hold the unplaced individuals and families; each is
         * removed when placed.
         */
        private void placeChildren(NodeQueue remainingNodes, NodeQueue nin, NodeQueue pq, Node parent) {
            NodeQueue newFamNodes = new NodeQueue();
            ArrayList dsc = new ArrayList();

            // families of the parent, sorted by their number of descendants
            for(NodeCursor sortedFamilyNodes = parent.successors(); sortedFamilyNodes.ok(); sortedFamilyNodes.next()) {
                Node nc = sortedFamilyNodes.node();
                // remove reports whether the family was still unplaced, so each family is placed
                // only once.
                if(nin.remove(nc)) {
                    int inserted = 0;

                    // Families are kept in ascending order of countDescendants; equal counts keep
                    // their order of discovery.
                    int t = this.countDescendants(nc, parent, new NodeQueue(parent));

                    for(int i = 0; i < dsc.size(); ++i) {
                        if(((Integer)dsc.get(i)).intValue() > t) {
                            dsc.add(i, new Integer(t));
                            newFamNodes.add(i, nc);
                            inserted = 1;
                            break;
                        }
                    }

                    if(inserted == 0) {
                        dsc.add(new Integer(t));
                        newFamNodes.add(nc);
                    }
                }
            }

            DataMap familyTypes = parent.getGraph().getDataMap("y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE");
            int appendOnly = 0;
            // appendOnly marks a single new family of the row's last individual, which then goes
            // to its right.
            if(newFamNodes.size() == 1 && pq.indexOf(parent) == pq.size() - 1) {
                appendOnly = 1;
            }

            if(FamilyTreeLayouter.this.childOrder == 2 || FamilyTreeLayouter.this.childOrder == 4) {
                for(int k = 0; k < newFamNodes.size(); ++k) {
                    // Orders 2 and 4 put every family on one side: order 4 with a MALE parent, or
                    // order 2 with any other parent, appends to the end; the remaining cases
                    // insert at the front.
                    if((FamilyTreeLayouter.this.childOrder == 4) == "MALE".equals(familyTypes.get(parent))) {
                        pq.add(newFamNodes.get(k));
                    } else {
                        pq.add(0, newFamNodes.get(k));
                    }
                }
            } else if(FamilyTreeLayouter.this.childOrder != 0 && pq.size() == 1 && newFamNodes.size() == 1) {
                if((FamilyTreeLayouter.this.childOrder == 3) == "MALE".equals(familyTypes.get(parent))) {
                    pq.add(newFamNodes.get(0));
                } else {
                    pq.add(0, newFamNodes.get(0));
                }
            } else {
                // By default families alternate left and right of the parent, those with the
                // lowest counts nearest to it. i grows on every insertion, because an insertion at
                // parentIndex also shifts the right-hand slot. Example: row [P] with f0, f1, f2
                // becomes [f2, f0, P, f1].
                int parentIndex = pq.indexOf(parent);
                int i = pq.indexOf(parent) + 1;

                for(int i1 = 0; i1 < newFamNodes.size(); ++i1) {
                    if(i1 % 2 == 0 && appendOnly == 0) {
                        pq.add(parentIndex, newFamNodes.get(i1));
                    } else {
                        pq.add(i, newFamNodes.get(i1));
                    }

                    ++i;
                }
            }

            NodeQueue otherParents = new NodeQueue();

            for(int k = 0; k < newFamNodes.size(); ++k) {
                boolean hasOtherParent = false;
                Node fn = (Node)newFamNodes.get(k);
                Node otherParent = null;
                NodeCursor ncit1Next;
                NodeCursor it1;
                // otherParent ends as the first predecessor that is not parent; when parent is the
                // only predecessor it ends as parent itself, which is no longer in remainingNodes.
                for(it1 = fn.predecessors(); it1.ok(); it1.next()) {
                    otherParent = it1.node();
                    if(otherParent != parent) {
                        hasOtherParent = true;
                        break;
                    }
                }

                // An unplaced other parent goes on the far side of the family from parent, so the
                // family sits between its two parents.
                if(remainingNodes.remove(otherParent)) {
                    otherParents.add(otherParent);
                    if(pq.indexOf(parent) > pq.indexOf(fn)) {
                        pq.add(pq.indexOf(fn), otherParent);
                    } else {
                        pq.add(pq.indexOf(fn) + 1, otherParent);
                    }
                } else if(hasOtherParent) {
                    int heightLeft = 0;

                    pq.remove(fn);
                    for(ncit1Next = fn.predecessors(); ncit1Next.ok(); ncit1Next.next()) {
                        heightLeft = Math.max(pq.indexOf(ncit1Next.node()), heightLeft);
                    }

                    pq.add(heightLeft, fn);
                }
            }

            // Recursion starts only after all of this parent's families are placed, so the other
            // parents' families are inserted around a settled row.
            for(int k = 0; k < otherParents.size(); ++k) {
                this.placeChildren(remainingNodes, nin, pq, (Node)otherParents.get(k));
            }

        }

        /**
         * Counts child plus every family reachable from it through parents other than parentNode,
         * with collector making sure each parent is visited once. Example: for family F of P and
         * Q, where Q also has families G and H whose other parents have no further families, a
         * call from P returns 3.
         */
        private int countDescendants(Node child, Node parentNode, NodeQueue collector) {
            int count = 1;

            for(NodeCursor iit = child.predecessors(); iit.ok(); iit.next()) {
                Node parent = iit.node();
                if(parent != parentNode && collector.indexOf(parent) == -1) {
                    collector.add(parent);

                    for(NodeCursor pit = parent.successors(); pit.ok(); pit.next()) {
                        Node sibling = pit.node();
                        if(sibling != child) {
                            int ds = this.countDescendants(sibling, parent, collector);
                            count += ds;
                        }
                    }
                }
            }

            return count;
        }
    }
}
