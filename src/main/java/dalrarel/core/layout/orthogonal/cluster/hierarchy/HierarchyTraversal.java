package dalrarel.core.layout.orthogonal.cluster.hierarchy;

import java.util.ArrayList;

import dalrarel.core.base.Cursor2;

/**
 * Walks a group hierarchy.
 */
public class HierarchyTraversal {
    private HierarchyTraversal() {
    }

    /**
     * Visits every node of the hierarchy, the children of a node before the node itself, so that
     * inner groups come before the groups around them and the root comes last. The tree is read
     * before the first visit, so a visitor may change it.
     */
    public static void traverse(HierarchyVisitor visitor, HierarchyInfo hierarchy) {
        ArrayList order = new ArrayList();
        // Post order: collect appends a node after all its children.
        collect(hierarchy.getRoot(), order);
        // Visits come from the list, so changes to the tree during visits do not change the order.
        for (int i = 0; i < order.size(); i++) {
            visitor.visit((HierarchyNode) order.get(i));
        }
    }

    private static void collect(HierarchyNode node, ArrayList order) {
        // Recursion goes as deep as the hierarchy.
        for (Cursor2 c = node.children(); c.ok(); c.next()) {
            collect((HierarchyNode) c.current(), order);
        }
        order.add(node);
    }
}
