package dalrarel.binding;

import java.beans.PropertyChangeListener;

/**
 * Something whose value changes can be watched, as a whole or by property name.
 */
public interface Bindable {

   void addPropertyChangeListener(PropertyChangeListener listener);

   void removePropertyChangeListener(PropertyChangeListener listener);

   /**
    * The listener hears only changes of the named property; the unnamed add hears them all.
    */
   void addNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener);

   void removeNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
