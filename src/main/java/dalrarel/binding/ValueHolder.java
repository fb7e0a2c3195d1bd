package dalrarel.binding;

/**
 * Keeps values under string keys.
 */
public interface ValueHolder {

   Object getValue(String key);

   void setValue(String key, Object value);

   void removeValue(String key);
}
