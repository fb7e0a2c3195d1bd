package dalrarel.core.base;

/**
 * Write access to values that are kept per item.
 */
public interface DataAcceptor {
    void set(Object key, Object value);

    void setInt(Object key, int value);

    void setDouble(Object key, double value);

    void setBool(Object key, boolean value);
}
