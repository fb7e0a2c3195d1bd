package dalrarel.samelayer.layout;

/**
 * Assigns the port points of the edges at the nodes of a layered graph.
 */
public interface OrthogonalEdgeRouter
{
}
