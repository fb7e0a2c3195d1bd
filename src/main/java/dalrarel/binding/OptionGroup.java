package dalrarel.binding;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of option keys that a binding treats alike, e.g. all options that only matter for one
 * choice of another option ({@link BindingManager#bindSelector}). Settings such as the title
 * ("OptionGroup.title") are kept as named properties.
 */
public class OptionGroup {
   private final Set keys;
   private final BindableBase properties;

   public OptionGroup() {
      // The keys keep their insertion order, and a key added twice is kept once.
      keys = new LinkedHashSet();
      properties = new BindableBase(this);
   }

   public void add(Key key) {
      keys.add(key);
   }

   /**
    * Keys compare by identity, so this is true only for the very instance that was added.
    */
   public boolean contains(Key key) {
      return keys.contains(key);
   }

   public void setProperty(String key, Object value) {
      properties.setValue(key, value);
   }
}
