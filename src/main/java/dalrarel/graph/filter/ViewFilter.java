package dalrarel.graph.filter;

/**
 * Decides which items of a graph a view shows.
 */
public interface ViewFilter {
    /**
     * Whether the item is shown.
     */
    boolean accept(Object item);
}
