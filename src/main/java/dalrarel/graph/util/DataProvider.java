package dalrarel.graph.util;

import dalrarel.core.base.DataMap;

/**
 * A {@link DataMap} whose values are computed by {@link #get(Object)}: a subclass overrides
 * {@code get}, and the typed getters read its result, or it overrides only the typed getters it
 * serves. A null value reads as 0, 0.0 or false.
 */
public abstract class DataProvider implements DataMap {
    /**
     * Null here: a subclass that serves objects overrides it.
     */
    public Object get(Object key) {
        return null;
    }

    public int getInt(Object key) {
        Object v = get(key);
        // A non-null value that is not a Number throws ClassCastException.
        return v == null ? 0 : ((Number) v).intValue();
    }

    public double getDouble(Object key) {
        Object v = get(key);
        return v == null ? 0 : ((Number) v).doubleValue();
    }

    public boolean getBool(Object key) {
        Object v = get(key);
        // A non-null value that is not a Boolean throws ClassCastException.
        return v != null && ((Boolean) v).booleanValue();
    }
}
