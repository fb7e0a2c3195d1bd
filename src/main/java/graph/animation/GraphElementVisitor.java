/*
 * Callback through which implementers handle a visited PropertyEvent element.
 */
package graph.animation;

public interface GraphElementVisitor {
    void visit(PropertyEvent element);
}
