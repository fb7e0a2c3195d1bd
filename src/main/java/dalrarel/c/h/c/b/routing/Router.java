package dalrarel.c.h.c.b.routing;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.layout.common.Section;

/**
 * Finds the route of an edge through the embedded routing graph of a context. A route is a list
 * of steps, edges of an auxiliary graph whose nodes stand for sections, each step with a type:
 * 0 starts the route, 1 goes forward to the target, 2 crosses an edge, 3 splits and 4 merges at a
 * branch node.
 * <p>
 * Stand-in: every route goes straight from the source to the target (a start and a forward
 * step), without crossings or branches; each of the two ends is a section of the edges that start
 * at the end node.
 */
class Router {
    private final LayoutContext context;
    /**
     * This is not final because release swaps in a fresh graph.
     */
    private Graph steps = new Graph();
    private final Map types = new HashMap();
    private final Map sections = new HashMap();
    private final Map branchNodes = new HashMap();
    private final Map crossedEdges = new HashMap();

    Router(LayoutContext context) {
        this.context = context;
    }

    /** The steps of the route from the source to the target. */
    EdgeList findPath(Node source, Node target) {
        // Every call adds two nodes and two steps, so the auxiliary graph keeps growing until
        // release.
        Node start = steps.createNode();
        Node end = steps.createNode();
        sections.put(start, sectionAt(source));
        sections.put(end, sectionAt(target));
        EdgeList path = new EdgeList();
        // Both steps join the same two nodes, and only their types tell them apart: 0 for the
        // start and 1 for the forward step.
        path.add(step(start, end, 0));
        path.add(step(start, end, 1));
        return path;
    }

    private Edge step(Node from, Node to, int type) {
        Edge step = steps.createEdge(from, to);
        types.put(step, new Integer(type));
        return step;
    }

    /** The section of the edges that start at the node, in their order around it. */
    private Section sectionAt(Node node) {
        Section section = new Section();
        for (EdgeCursor ec = context.getEdgeOrder(node).edges(); ec.ok(); ec.next()) {
            section.add(ec.edge());
        }
        return section;
    }

    int getEdgeType(Edge step) {
        // This throws for an edge that did not come from step, because it has no type to unbox.
        return ((Integer) types.get(step)).intValue();
    }

    /** The section that a node of the auxiliary graph stands for. */
    Section getSection(Node node) {
        return (Section) sections.get(node);
    }

    /** The branch node of a split or merge step. */
    Node getBranchNode(Edge step) {
        return (Node) branchNodes.get(step);
    }

    /** The edge that a crossing step crosses. */
    Edge getCrossedEdge(Edge step) {
        return (Edge) crossedEdges.get(step);
    }

    /** Puts the new sections in the place of the old one. */
    void applySections(Section old, Section[] replacement) {
        for (java.util.Iterator it = sections.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Sections are compared by identity, so an equal but distinct section stays. Every
            // node that stood for the old section now stands for replacement[0], and with no match
            // the array is never read.
            if (entry.getValue() == old) {
                entry.setValue(replacement[0]);
            }
        }
    }

    /**
     * Puts the steps of the route of the edge into the list and returns its cost, the number of
     * sections it passes.
     */
    double computeRoute(Edge edge, EdgeList route) {
        route.appendAll(findPath(edge.source(), edge.target()));
        // The cost counts every entry in the list, including any it held before. An empty list
        // gets two steps, a cost of 1.
        return route.size() - 1;
    }

    /** Drops the auxiliary graph. */
    void release() {
        // Steps and nodes from before this call have no types or sections afterwards.
        steps = new Graph();
        types.clear();
        sections.clear();
        branchNodes.clear();
        crossedEdges.clear();
    }
}
