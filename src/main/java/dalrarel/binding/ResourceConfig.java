package dalrarel.binding;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts an option editor shows: a resource bundle that maps option and group names to
 * display names. Names the bundle does not hold are shown as they are.
 */
public class ResourceConfig {
   /**
    * The bundle stays null until setBundleName succeeds, and until then every name is returned
    * unchanged.
    */
   private ResourceBundle bundle;

   public ResourceConfig() {
   }

   /**
    * Loads the bundle of the given base name.
    *
    * @throws MissingResourceException if there is no such bundle.
    */
   public void setBundleName(String bundleName) {
      this.bundle = ResourceBundle.getBundle(bundleName);
   }

   /**
    * Returns the display text for a name: the bundle's entry for it, or the name itself.
    */
   public String getString(String name) {
      // containsKey is checked first because getString throws MissingResourceException for an
      // absent key. A null name comes back as null.
      if (bundle != null && name != null && bundle.containsKey(name)) {
         return bundle.getString(name);
      }
      return name;
   }
}
