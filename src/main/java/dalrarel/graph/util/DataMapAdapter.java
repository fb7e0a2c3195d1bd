package dalrarel.graph.util;

import dalrarel.core.base.DataMap;

/**
 * A {@link DataMap} in which every item reads as unset (null, 0, 0.0 or false); a subclass
 * overrides the getters it answers.
 */
public class DataMapAdapter implements DataMap {
    /**
     * Every getter ignores its key. Unlike DataProvider, overriding get does not change what the
     * typed getters return.
     */
    public Object get(Object key) {
        return null;
    }

    public int getInt(Object key) {
        return 0;
    }

    public double getDouble(Object key) {
        return 0;
    }

    public boolean getBool(Object key) {
        return false;
    }
}
