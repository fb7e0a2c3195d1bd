package dalrarel.core.layout.orthogonal.cluster.hierarchy;

/**
 * Visits the nodes of a group hierarchy, see {@link HierarchyTraversal}.
 */
public interface HierarchyVisitor {
    /**
     * Called once per node, children before parents, the root last.
     */
    void visit(HierarchyNode node);
}
