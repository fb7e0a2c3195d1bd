/*
 * Boolean property whose assigned values and text pass through Values.coerce before being stored,
 * with type boolean.class and type name "Bool".
 */
package dalrarel.binding;

public class BooleanProperty extends Property {

   public BooleanProperty(String key, Boolean value) {
      super(key, value);
      setType(boolean.class);
   }
   
   public BooleanProperty(String key, boolean value) {
      this(key, value ? Boolean.TRUE : Boolean.FALSE);
   }
   
   public String getTypeName() {
      return "Bool";
   }

   public void setValue(Object value) {
      super.setValue(Values.coerce(value));
   }
   
   /**
    * Casts the stored value, which must therefore be a non-null Boolean.
    */
   public String asText() {
      return ((Boolean)value).booleanValue() ? "true" : "false";
   }

   public void setText(String text) {
      setValue(Values.coerce(text));
   }
}
