package dalrarel.binding;

/**
 * Identifies an option by name within one {@link BindingContext}. The context hands out one
 * instance per name ({@link BindingContext#keyOf(String)}), so keys can be compared by identity.
 */
public class Key {
   private final String name;

   /**
    * Key has no equals, so two keys match only if they are the same instance.
    */
   Key(String name) {
      this.name = name;
   }

   public String toString() {
      return name;
   }
}
