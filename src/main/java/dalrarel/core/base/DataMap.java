package dalrarel.core.base;

/**
 * Read access to values that are kept per item (node, edge or any other key).
 * Unset values read as null, 0, 0.0 or false.
 */
public interface DataMap {
    Object get(Object key);

    int getInt(Object key);

    double getDouble(Object key);

    boolean getBool(Object key);
}
