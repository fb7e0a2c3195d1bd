/*
 * Keeps an owner object's keyed values and reports changes to them to property change listeners
 * and vetoable change listeners. The value map, the change support and both veto listener stores
 * are created only on first use, so an unused instance holds nulls. Property events go through
 * SwingPropertyChangeSupport, with the owner as their source. Vetoable events are dispatched here
 * to the global veto listeners and then to the listeners registered for the event's property name.
 * When a listener vetoes, every listener gets a reversing event and the veto is thrown again.
 */
package dalrarel.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.SwingPropertyChangeSupport;

class BindableBase implements Bindable, ValueHolder {
   /**
    * Stays null until the first listener is added, and the fire methods do nothing until then, so
    * changes made before anyone listens are not reported.
    */
   protected PropertyChangeSupport changeSupport;
   /**
    * Key to value; setValue stores no nulls and removes the key instead, so getValue returns null
    * both for a key never set and for one that was cleared.
    */
   protected Map values;
   private final Object owner;
   private List vetoListeners;
   /**
    * Property name to a list of veto listeners for that name; the lists accept duplicates.
    */
   private Map namedVetoListeners;

   public BindableBase(Object owner) {
      this.owner = owner;
      this.changeSupport = null;
      this.values = null;
   }

   public Object getValue(String key) {
      return values == null ? null : values.get(key);
   }

   public void removeValue(String key) {
      if (values != null) {
         // Fires even when the key was absent, with null as both old and new value; nothing fires
         // when no value was ever set, because the map is still null.
         Object oldValue = values.remove(key);
         firePropertyChange(key, oldValue, null);
      }
   }

   public void setValue(String key, Object value) {
      if (values == null) {
         values = new HashMap();
      }
      Object oldValue = values.get(key);
      // Setting the value a key already holds stores nothing and fires nothing.
      if (!Values.sameValue(oldValue, value)) {
         // A null value removes the entry rather than storing null, but the event still reports
         // the old value going to null.
         if (value != null) {
            values.put(key, value);
         } else {
            values.remove(key);
         }
         firePropertyChange(key, oldValue, value);
      }
   }
   
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      if (listener != null) {
         if (changeSupport == null) {
            // The owner, not this helper, becomes the source of every property event, so listeners
            // see the object they registered on.
            changeSupport = new SwingPropertyChangeSupport(owner);
         }
         changeSupport.addPropertyChangeListener(listener);
      }
   }
   
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      if (listener != null && changeSupport != null) {
         changeSupport.removePropertyChangeListener(listener);
      }
   }
   
   public void addNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      if (listener != null) {
         if (changeSupport == null) {
            changeSupport = new SwingPropertyChangeSupport(owner);
         }
         changeSupport.addPropertyChangeListener(propertyName, listener);
      }
   }
   
   public void removeNamedPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      if (listener != null && changeSupport != null) {
         changeSupport.removePropertyChangeListener(propertyName, listener);
      }
   }
   
   protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
      if (changeSupport != null) {
         changeSupport.firePropertyChange(propertyName, oldValue, newValue);
      }
   }
   
   protected void firePropertyChangeEvent(PropertyChangeEvent event) {
      if (changeSupport != null) {
         changeSupport.firePropertyChange(event);
      }
   }
   
   public void addVetoableChangeListener(VetoableChangeListener listener) {
      if (listener != null) {
         if (vetoListeners == null) {
            vetoListeners = new ArrayList();
         }
         vetoListeners.add(listener);
      }
   }
   
   public void removeVetoableChangeListener(VetoableChangeListener listener) {
      if (listener != null && vetoListeners != null) {
         vetoListeners.remove(listener);
      }
   }
   
   public void addNamedVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
      if (listener != null) {
         if (namedVetoListeners == null) {
            namedVetoListeners = new HashMap();
         }
         // The list for a name is created on its first listener; adding the same listener twice
         // makes it run twice per event, and one removal drops one occurrence.
         if (namedVetoListeners.containsKey(propertyName)) {
            List list = (List)namedVetoListeners.get(propertyName);
            list.add(listener);
         } else {
            List list = new ArrayList();
            list.add(listener);
            namedVetoListeners.put(propertyName, list);
         }
      }
   }
   
   public void removeNamedVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
      if (listener != null && namedVetoListeners != null && namedVetoListeners.containsKey(propertyName)) {
         List list = (List)namedVetoListeners.get(propertyName);
         list.remove(listener);
      }
   }
   
   /**
    * Wraps the values in an event whose source is the owner and dispatches it with reversal on
    * veto enabled.
    */
   protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue) throws PropertyVetoException {
      fireVetoableEvent(new PropertyChangeEvent(owner, propertyName, oldValue, newValue));
   }
   
   protected void fireVetoableEvent(PropertyChangeEvent event) throws PropertyVetoException {
      dispatchVetoableEvent(event, true);
   }
   
   /**
    * Notifies the global listeners and then those registered for the event's property name. When
    * one vetoes and firePropertyChanges is set, it sends every listener the reversed event before
    * throwing the veto again.
    */
   void dispatchVetoableEvent(PropertyChangeEvent event, boolean firePropertyChanges) throws PropertyVetoException {
      Object oldValue = event.getOldValue();
      Object newValue = event.getNewValue();
      Object source = event.getSource();
      String propertyName = event.getPropertyName();
      // Skips only when both values are non-null and equal; a change from null to null, or to or
      // from null, is still dispatched.
      if (oldValue != null && newValue != null) {
         if (oldValue.equals(newValue)) {
            return;
         }
      }
      // The listeners are copied under this object's lock, so listeners added or removed while the
      // event runs do not change this dispatch.
      List targets = new ArrayList();
      synchronized (this) {
         if (vetoListeners != null) {
            targets.addAll(vetoListeners);
         }
         // With a null property name, the named lists are not consulted at all.
         if (namedVetoListeners != null && propertyName != null && namedVetoListeners.containsKey(propertyName)) {
            targets.addAll((List)namedVetoListeners.get(propertyName));
         }
      }
      if (!targets.isEmpty()) {
         try {
            for (Iterator i = targets.iterator(); i.hasNext();) {
               VetoableChangeListener vetoableChangeListener = (VetoableChangeListener) i.next();
               vetoableChangeListener.vetoableChange(event);
            }
         } catch (PropertyVetoException veto) {
            if (firePropertyChanges) {
               // Old and new are swapped: a vetoed change from 1 to 2 is followed by an event from
               // 2 to 1, sent to every listener in the copy, including the one that vetoed.
               PropertyChangeEvent reversed = new PropertyChangeEvent(source, propertyName, newValue, oldValue);
               for (Iterator i = targets.iterator(); i.hasNext();) {
                  VetoableChangeListener p = (VetoableChangeListener) i.next();
                  try {
                     p.vetoableChange(reversed);
                  } catch (PropertyVetoException ex) {
                     // ignore this exception because we are undoing the change
                  }
               }
            }
            // The original veto is thrown again after the reversal, so the caller still sees the
            // rejection.
            throw veto;
         }
      }
   }

}
