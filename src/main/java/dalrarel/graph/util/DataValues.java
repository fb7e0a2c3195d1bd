package dalrarel.graph.util;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;

/**
 * Makes read-only data maps.
 */
public class DataValues {
    private DataValues() {
    }

    /**
     * A map that gives for each node (or edge) the entry of the array at its index, for example
     * the edge that leads to each node in a shortest path tree.
     */
    public static DataMap fromEdges(final Edge[] edges) {
        return new DataMap() {
            public Object get(Object key) {
                // The key's index must lie within the array. A null entry means the item has no
                // edge.
                return edges[EdgeValuesFactory.indexOf(key)];
            }

            public int getInt(Object key) {
                // Reads as 0 as a number, whatever the entry.
                return 0;
            }

            public double getDouble(Object key) {
                return 0;
            }

            public boolean getBool(Object key) {
                // True exactly when the array has an entry for the item.
                return get(key) != null;
            }
        };
    }

    /**
     * A map that gives the same value for every item. Read as a number it is the value if that is
     * a number, else 0; read as a boolean it is the value if that is a Boolean, else whether the
     * value is not null.
     */
    public static DataMap wrap(final Object value) {
        return new DataMap() {
            public Object get(Object key) {
                return value;
            }

            public int getInt(Object key) {
                // Truncates: a Double of 2.7 reads as 2.
                return value instanceof Number ? ((Number) value).intValue() : 0;
            }

            public double getDouble(Object key) {
                return value instanceof Number ? ((Number) value).doubleValue() : 0;
            }

            public boolean getBool(Object key) {
                // A String reads as true, and null as false.
                return value instanceof Boolean ? ((Boolean) value).booleanValue() : value != null;
            }
        };
    }

    /**
     * An edge map that gives for each edge what the given node map gives for its source node.
     */
    public static DataMap createSourceFilter(DataMap nodeMap) {
        // Keeps the given map itself and reads it on each call, so later changes to it show
        // through.
        return new EndMap(nodeMap, true);
    }

    /**
     * An edge map that gives for each edge what the given node map gives for its target node.
     */
    public static DataMap createTargetFilter(DataMap nodeMap) {
        return new EndMap(nodeMap, false);
    }

    private static final class EndMap implements DataMap {
        private final DataMap nodeMap;
        private final boolean source;

        EndMap(DataMap nodeMap, boolean source) {
            this.nodeMap = nodeMap;
            this.source = source;
        }

        private Object end(Object edge) {
            // The key must be an Edge; the flag picks which of its ends is looked up.
            return source ? ((Edge) edge).source() : ((Edge) edge).target();
        }

        public Object get(Object key) {
            return nodeMap.get(end(key));
        }

        public int getInt(Object key) {
            return nodeMap.getInt(end(key));
        }

        public double getDouble(Object key) {
            return nodeMap.getDouble(end(key));
        }

        public boolean getBool(Object key) {
            return nodeMap.getBool(end(key));
        }
    }
}
