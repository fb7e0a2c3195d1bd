package dalrarel.graph.util;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeFilter;
import dalrarel.core.base.Node;

/**
 * Makes maps whose values are kept in arrays indexed by the item index ({@link Node#index()} or
 * {@link Edge#index()}). Values written through a map go into the array, and the array is read
 * back by the map.
 */
public class EdgeValuesFactory {
    private EdgeValuesFactory() {
    }

    /** A node map over an int array. */
    public static EdgeFilter createIntNodeMap(int[] values) {
        return new ArrayValues(values, null);
    }

    /** A node map over a boolean array. */
    public static EdgeFilter createNodeFilter(boolean[] values) {
        return new ArrayValues(null, values);
    }

    /** The index of a node or an edge. */
    static int indexOf(Object item) {
        return item instanceof Node ? ((Node) item).index() : ((Edge) item).index();
    }

    /**
     * A map over one int or boolean array; ints read as booleans are true when not zero, booleans
     * read as ints are 1 or 0.
     */
    static class ArrayValues implements EdgeFilter {
        private final int[] ints;
        private final boolean[] bools;

        ArrayValues(int[] ints, boolean[] bools) {
            this.ints = ints;
            this.bools = bools;
        }

        public Object get(Object key) {
            return ints != null ? (Object) Integer.valueOf(getInt(key)) : Boolean.valueOf(getBool(key));
        }

        public int getInt(Object key) {
            int i = indexOf(key);
            return ints != null ? ints[i] : (bools[i] ? 1 : 0);
        }

        public double getDouble(Object key) {
            return getInt(key);
        }

        public boolean getBool(Object key) {
            int i = indexOf(key);
            return ints != null ? ints[i] != 0 : bools[i];
        }

        public void set(Object key, Object value) {
            if (value instanceof Boolean) {
                setBool(key, ((Boolean) value).booleanValue());
            } else {
                setInt(key, ((Number) value).intValue());
            }
        }

        public void setInt(Object key, int value) {
            int i = indexOf(key);
            if (ints != null) {
                ints[i] = value;
            } else {
                bools[i] = value != 0;
            }
        }

        public void setDouble(Object key, double value) {
            setInt(key, (int) value);
        }

        public void setBool(Object key, boolean value) {
            int i = indexOf(key);
            if (ints != null) {
                ints[i] = value ? 1 : 0;
            } else {
                bools[i] = value;
            }
        }
    }
}
