package dalrarel.samelayer.layout;

/**
 * Orders the nodes within the layers of a layered graph.
 */
public interface LayoutStrategy
{
}
