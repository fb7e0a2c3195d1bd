package dalrarel.core.base;

/**
 * A structural change of a graph, as sent to its {@link GraphListener}s. The data is the node or
 * edge concerned, or a {@link NodeQueue} for changes that concern several nodes.
 */
public class GraphEvent {
    /**
     * The type codes are plain bytes, and listeners tell events apart by comparing getType() with
     * them, so each value must stay distinct.
     */
    public static final byte NODE_CREATION = 0;
    public static final byte EDGE_CREATION = 1;
    public static final byte PRE_NODE_REMOVAL = 2;
    public static final byte POST_NODE_REMOVAL = 3;
    public static final byte PRE_EDGE_REMOVAL = 4;
    public static final byte POST_EDGE_REMOVAL = 5;
    public static final byte NODE_REINSERTION = 6;
    public static final byte EDGE_REINSERTION = 7;
    public static final byte PRE_EDGE_CHANGE = 8;
    public static final byte POST_EDGE_CHANGE = 9;
    public static final byte SUBGRAPH_INSERTION = 10;
    public static final byte SUBGRAPH_REMOVAL = 11;
    public static final byte PRE_EVENT = 12;
    public static final byte POST_EVENT = 13;

    private final Graph graph;
    private final byte type;
    private final Object data;

    /**
     * The type is not checked against the codes above, and data is stored as given, null included.
     */
    public GraphEvent(Graph graph, byte type, Object data) {
        this.graph = graph;
        this.type = type;
        this.data = data;
    }

    public Graph getGraph() {
        return graph;
    }

    public byte getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
