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
    public static Comparator createComparator(final DataMap values) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return Double.compare(values.getDouble(o1), values.getDouble(o2));
            }
        };
    }
}
