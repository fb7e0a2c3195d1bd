package dalrarel.core.util;

import java.util.Comparator;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;

/**
 * Comparators that order graph items by the values a map holds for them.
 */
public class Comparators {
    private Comparators() {
    }

    /** Orders items by their values in the map, smallest first. */
    public static Comparator byValue(final DataMap values) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                // Double.compare gives a total order: NaN sorts after every other value, and -0.0
                // sorts before 0.0.
                return Double.compare(values.getDouble(o1), values.getDouble(o2));
            }
        };
    }

    /** Orders edges by the values of their target nodes in the map, smallest first. */
    public static Comparator byTargetValue(final DataMap values) {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                // Items that are not edges throw ClassCastException. Only the target values count;
                // source nodes are ignored.
                return Double.compare(values.getDouble(((Edge) o1).target()),
                        values.getDouble(((Edge) o2).target()));
            }
        };
    }
}
