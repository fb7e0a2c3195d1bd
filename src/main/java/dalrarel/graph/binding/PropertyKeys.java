package dalrarel.graph.binding;

/**
 * Keys of the settings every option ({@link dalrarel.binding.Property}) can carry.
 */
public interface PropertyKeys {
   /** The default value of the option. */
   String DEFAULT_VALUE_KEY = "Property.defaultValue";
}
