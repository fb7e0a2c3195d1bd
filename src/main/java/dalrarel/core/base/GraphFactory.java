package dalrarel.core.base;

/**
 * Creates graphs, nodes and edges after a template, for example when a part of a graph is pasted
 * into another graph. The template may be anything; a factory takes from it what it knows.
 */
public interface GraphFactory {
    /** Creates a graph like the given one. */
    Graph createGraph(Object suggestion);

    /** Creates a node in the graph like the given one. */
    Node createNode(Graph graph, Object suggestion);

    /** Creates an edge between source and target in the graph like the given one. */
    Edge createEdge(Graph graph, Node source, Node target, Object suggestion);
}
