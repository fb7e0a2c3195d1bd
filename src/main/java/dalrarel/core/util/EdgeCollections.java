package dalrarel.core.util;

import java.util.Comparator;

import dalrarel.core.base.DataMap;

/**
 * Helpers for collections of graph items.
 */
public class EdgeCollections {
    private EdgeCollections() {
    }

    /**
     * A comparator that orders items by their double values in the map, smallest first.
     */
    public static Comparator createComparator(DataMap values) {
        // Same order as Comparators.byValue; each call returns a new comparator.
        return Comparators.byValue(values);
    }
}
