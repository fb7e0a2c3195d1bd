package dalrarel.tree.assistant;

import dalrarel.core.base.DataAcceptor;

/**
 * Callback for <code>LayoutStrategy</code> implementations that split a node
 * into parts and join them again afterwards.
 */
public interface NodeSplitter {
    /**
     * Splits the node into parts and moves its child edges to them.
     * @param consumer receives the strategy for each new part.
     */
    void splitNode(DataAcceptor consumer, DataAcceptor leftLayouter, DataAcceptor rightLayouter);

    /**
     * Restores connectivity of the parts created by 
     * <code>splitNode(...)</code> to the actual node again.
     */    
    void restoreNode();
}
