package dalrarel.graph.util;

import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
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
    public static NodeMap createIntNodeMap(int[] values) {
        // Only the int array is given; the bool array stays null, so every read and write goes to
        // the ints.
        return new ArrayValues(values, null);
    }

    /** A node map over a boolean array. */
    public static NodeMap createNodeFilter(boolean[] values) {
        return new ArrayValues(null, values);
    }

    /** A node map over a double array. */
    public static NodeMap create(double[] values) {
        // Only the double array is given. ObjectValues checks it before the other two stores, so a
        // double map always reads and writes the array.
        return new ObjectValues(null, values, null);
    }

    /** A node map over an object array. */
    public static NodeMap createMap(Object[] values) {
        return new ObjectValues(values, null, null);
    }

    /** An edge map over a boolean array. */
    public static EdgeMap createBoolEdgeMap(boolean[] values) {
        return new ArrayValues(null, values);
    }

    /** An edge map that keeps its values in the given map, keyed by the edges themselves. */
    public static EdgeMap createEdgeMap(Map values) {
        // Keyed by the edge objects themselves, not by their indices.
        return new ObjectValues(null, null, values);
    }

    /**
     * A map that keeps its values in a hash map of its own, keyed by any objects (nodes, or ids of
     * nodes), so it is bound to no graph.
     */
    public static NodeMap createHashedNodeMap() {
        // No array size is fixed, so keys from any graph, or any other objects, fit.
        return new ObjectValues(null, null, new java.util.HashMap());
    }

    /** The index of a node or an edge. */
    static int indexOf(Object item) {
        // Any key that is not a Node is cast to Edge, so other keys throw ClassCastException.
        return item instanceof Node ? ((Node) item).index() : ((Edge) item).index();
    }

    /**
     * A map over one int or boolean array; ints read as booleans are true when not zero, booleans
     * read as ints are 1 or 0.
     */
    static class ArrayValues implements NodeMap, EdgeMap {
        private final int[] ints;
        private final boolean[] bools;

        ArrayValues(int[] ints, boolean[] bools) {
            this.ints = ints;
            this.bools = bools;
        }

        public Object get(Object key) {
            // An int map returns an Integer and a boolean map returns a Boolean.
            return ints != null ? (Object) Integer.valueOf(getInt(key)) : Boolean.valueOf(getBool(key));
        }

        public int getInt(Object key) {
            int i = indexOf(key);
            // The factories set exactly one of the two arrays; a null int array means the boolean
            // array holds the values.
            return ints != null ? ints[i] : (bools[i] ? 1 : 0);
        }

        public double getDouble(Object key) {
            // Doubles come from the int value, so they always read as whole numbers.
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
                // Any value that is not a Boolean must be a Number. Its fraction is cut off, so
                // 2.7 is stored as 2.
                setInt(key, ((Number) value).intValue());
            }
        }

        public void setInt(Object key, int value) {
            int i = indexOf(key);
            if (ints != null) {
                ints[i] = value;
            } else {
                // A boolean array keeps only zero versus non-zero, so 5 is stored as true and
                // reads back as 1.
                bools[i] = value != 0;
            }
        }

        public void setDouble(Object key, double value) {
            // The cast truncates toward zero, so -1.5 becomes -1.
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

    /**
     * A map over one object array, one double array (both indexed by the item index) or a Map
     * (keyed by the item). Numbers and booleans are stored boxed; a missing value reads as 0 or
     * false.
     */
    static class ObjectValues implements NodeMap, EdgeMap {
        private final Object[] objects;
        private final double[] doubles;
        private final Map map;

        ObjectValues(Object[] objects, double[] doubles, Map map) {
            this.objects = objects;
            this.doubles = doubles;
            this.map = map;
        }

        public Object get(Object key) {
            if (doubles != null) {
                // The double array is checked first, so a double map returns a Double even when
                // the caller stored another Number.
                return Double.valueOf(doubles[indexOf(key)]);
            }
            // A key that is absent from the Map reads as null, which the typed getters turn into 0
            // or false.
            return objects != null ? objects[indexOf(key)] : map.get(key);
        }

        public int getInt(Object key) {
            Object v = get(key);
            // Null reads as 0. A stored value that is not a Number throws ClassCastException.
            return v == null ? 0 : ((Number) v).intValue();
        }

        public double getDouble(Object key) {
            if (doubles != null) {
                return doubles[indexOf(key)];
            }
            Object v = get(key);
            return v == null ? 0 : ((Number) v).doubleValue();
        }

        public boolean getBool(Object key) {
            Object v = get(key);
            // Null reads as false. A stored value that is not a Boolean throws ClassCastException.
            return v != null && ((Boolean) v).booleanValue();
        }

        public void set(Object key, Object value) {
            if (doubles != null) {
                // Only Numbers can go into a double array; the value is widened to double.
                doubles[indexOf(key)] = ((Number) value).doubleValue();
            } else if (objects != null) {
                objects[indexOf(key)] = value;
            } else {
                map.put(key, value);
            }
        }

        public void setInt(Object key, int value) {
            set(key, Integer.valueOf(value));
        }

        public void setDouble(Object key, double value) {
            set(key, Double.valueOf(value));
        }

        public void setBool(Object key, boolean value) {
            set(key, Boolean.valueOf(value));
        }
    }
}
