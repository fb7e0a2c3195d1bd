package dalrarel.binding;

/**
 * A leaf of the option tree: one option with its key, its value and its state. The state tells
 * whether the option can be edited; bindings switch it from the values of other options.
 */
public interface ValueNode extends Node {

   /**
    * Returns the key that identifies this option in its context.
    */
   Key key();

   /**
    * Returns the current value of this option.
    */
   Object value();

   /**
    * Enables (true) or disables (false) this option.
    */
   void setState(boolean state);
}
