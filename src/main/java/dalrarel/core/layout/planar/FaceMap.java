package dalrarel.core.layout.planar;

import java.util.HashMap;

/**
 * Values kept per face of a planar view; made by
 * {@link dalrarel.layout.orthogonal.Graph2DView#createFaceMap()}. Unset values read as null or 0.
 */
public class FaceMap {
    private final HashMap values = new HashMap();

    public Object get(Object face) {
        return values.get(face);
    }

    public void set(Object face, Object value) {
        values.put(face, value);
    }

    public int getInt(Object face) {
        Object v = values.get(face);
        // An unset face reads 0. Any Number stored with set is cut to an int.
        return v == null ? 0 : ((Number) v).intValue();
    }

    public void setInt(Object face, int value) {
        values.put(face, Integer.valueOf(value));
    }

    /** Drops all values. */
    public void clear() {
        values.clear();
    }
}
