package dalrarel.graph.util;

import java.util.Map;

import dalrarel.core.base.EdgeDoubleMap;
import dalrarel.core.base.EdgeFilter;

/**
 * Node and edge maps that keep their values in a given {@link Map}, for example a weak map that
 * drops the values of items nobody else refers to.
 */
public class MapWrapper implements EdgeFilter, EdgeDoubleMap {
    private final Map values;

    private MapWrapper(Map values) {
        this.values = values;
    }

    /** A node map that keeps its values in the given map. */
    public static EdgeFilter nodeMap(Map values) {
        return new MapWrapper(values);
    }

    /** An edge map that keeps its values in the given map. */
    public static EdgeDoubleMap edgeMap(Map values) {
        return new MapWrapper(values);
    }

    public Object get(Object key) {
        return values.get(key);
    }

    public int getInt(Object key) {
        Object v = values.get(key);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(Object key) {
        Object v = values.get(key);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    public boolean getBool(Object key) {
        Object v = values.get(key);
        return v != null && ((Boolean) v).booleanValue();
    }

    public void set(Object key, Object value) {
        values.put(key, value);
    }

    public void setInt(Object key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public void setDouble(Object key, double value) {
        values.put(key, Double.valueOf(value));
    }

    public void setBool(Object key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }
}
