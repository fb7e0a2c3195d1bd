package dalrarel.graph.util;

import dalrarel.core.base.EdgeMap;

/**
 * An edge map in which every edge reads as unset and writes are dropped; a subclass overrides
 * the getters and setters it supports.
 */
public class EdgeMapAdapter extends DataMapAdapter implements EdgeMap {
    /**
     * Writes are dropped, so a subclass overrides only the setters it supports.
     */
    public void set(Object key, Object value) {
    }

    public void setInt(Object key, int value) {
    }

    public void setDouble(Object key, double value) {
    }

    public void setBool(Object key, boolean value) {
    }
}
