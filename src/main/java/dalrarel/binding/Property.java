package dalrarel.binding;

import java.beans.PropertyChangeListener;

/**
 * One option of a {@link BindingContext}: a named, typed value. Listeners registered for the
 * property name "value" hear every change of the value, those for "state" hear when the option
 * is enabled or disabled. Further settings of the option (default value, bounds, see
 * {@link dalrarel.graph.binding.PropertyKeys}) are kept as named properties.
 */
public class Property implements ValueNode, Bindable {
   private final String name;
   Key key;
   protected Object value;
   private Class type;
   private boolean state;
   private final BindableBase support;

   public Property(String key, Object value) {
      this.name = key;
      // Each property makes its own Key, so two properties of the same name have different keys.
      this.key = new Key(key);
      this.value = value;
      // New options start enabled.
      this.state = true;
      this.support = new BindableBase(this);
      // With a null value the type stays unset until setType is called. setText then stores plain
      // text.
      if (value != null) {
         type = value.getClass();
      }
   }

   public String getName() {
      return name;
   }

   public Key key() {
      return key;
   }

   public Object value() {
      return value;
   }

   public void setValue(Object value) {
      Object oldValue = this.value;
      this.value = value;
      support.firePropertyChange("value", oldValue, value);
   }

   protected void setType(Class type) {
      this.type = type;
   }

   /**
    * Returns the value as text.
    */
   public String asText() {
      // A null value shows as empty text, so setText("") on a text option stores "" rather than
      // null.
      return value == null ? "" : value.toString();
   }

   /**
    * Sets the value from text, parsed as the type of this option where that is a number.
    *
    * @throws NumberFormatException if a number option gets text that is no number.
    */
   public void setText(String text) {
      // type is compared by identity, so only exactly Integer or Double is parsed. The text must
      // not be null. Blanks are trimmed, so " 42 " gives 42.
      if (type == Integer.class) {
         setValue(Integer.valueOf(text.trim()));
      } else if (type == Double.class) {
         setValue(Double.valueOf(text.trim()));
      } else {
         setValue(text);
      }
   }

   public boolean getState() {
      return state;
   }

   public void setState(boolean state) {
      boolean oldState = this.state;
      this.state = state;
      // The old and new states are passed boxed as the event values.
      support.firePropertyChange("state", Boolean.valueOf(oldState), Boolean.valueOf(state));
   }

   /**
    * Stores a setting of this option under the given key, e.g.
    * {@link dalrarel.graph.binding.PropertyKeys#DEFAULT_VALUE_KEY}.
    */
   public void setProperty(String key, Object value) {
      support.setValue(key, value);
   }

   public Object getProperty(String key) {
      return support.getValue(key);
   }

   public void addPropertyChangeListener(PropertyChangeListener listener) {
      support.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(PropertyChangeListener listener) {
      support.removePropertyChangeListener(listener);
   }

   public void addNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      support.addNamedPropertyChangeListener(propertyName, listener);
   }

   public void removeNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      support.removeNamedPropertyChangeListener(propertyName, listener);
   }

   public String toString() {
      return name + "=" + value;
   }
}
