package dalrarel.graph.binding;

/**
 * Keys of the settings of a number option: the bounds the option editor keeps the value in.
 */
public interface DoublePropertyKeys extends PropertyKeys {
   /** The smallest value (a Number). */
   String MIN_VALUE_KEY = "DoubleProperty.minValue";
   /** The largest value (a Number). */
   String MAX_VALUE_KEY = "DoubleProperty.maxValue";
}
