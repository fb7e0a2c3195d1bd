package dalrarel.c.h.c.b.routing;

import dalrarel.core.base.EdgeList;

/**
 * Chooses the edges that are routed afterwards: it takes them out of the graph of the context and
 * returns them, and the graph keeps a part that needs no routing.
 */
interface Algorithm {
    /**
     * The run changes the context's graph: the edges it removes are no longer in it.
     */
    public void run(LayoutContext context);

    /** The edges taken out by the last run. */
    public EdgeList getResult();
}
