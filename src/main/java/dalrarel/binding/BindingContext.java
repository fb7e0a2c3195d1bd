package dalrarel.binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import dalrarel.graph.binding.DoublePropertyKeys;

/**
 * The options behind a dialog: named, typed values in sections. Options are added with the
 * typed adders, read with the typed getters, edited by the user in the dialog that
 * {@link #showEditor(JFrame)} opens, and their enabled states are tied to the values of other
 * options by a {@link BindingManager}.
 * <p>
 * Options added before the first {@link #addGroup(String)} go into a section named after the
 * context; each addGroup starts a new section that takes the options added after it.
 */
public class BindingContext {
   private final String name;
   private final List sections;
   /**
    * This stays null until the first section, which add() creates under the context's name if
    * needed.
    */
   private GroupNode current;
   /**
    * There is one key per name, and it may exist before its option through keyOf.
    */
   private final Map keys;
   private final Map items;
   private final List nodeListeners;
   private ResourceConfig resources;

   public BindingContext(String name) {
      this.name = name;
      this.sections = new ArrayList();
      this.keys = new HashMap();
      this.items = new HashMap();
      this.nodeListeners = new ArrayList();
   }

   public String getName() {
      return name;
   }

   /**
    * Starts a new section; the options added next belong to it.
    */
   public void addGroup(String groupName) {
      current = new GroupNode(groupName);
      sections.add(current);
      fireNodeAdded(current);
   }

   /**
    * Adds an option whose type is the type of its value (e.g. Integer, Double or String).
    *
    * @return the option, to give it further settings.
    */
   public Property addOption(String optionName, Object value) {
      Property p = new Property(optionName, value);
      add(p);
      return p;
   }

   public Key addBoolOption(String optionName, boolean value) {
      return add(new BooleanProperty(optionName, value));
   }

   /**
    * Adds an option whose value is one of the given choices, starting with the choice at index.
    * {@link #getString(String)} reads the chosen item, {@link #getInt(String)} its index.
    */
   public Key addChoice(String optionName, Object[] choices, int index) {
      return add(new ChoiceProperty(optionName, choices, index));
   }

   /**
    * Adds an integer option that the editor keeps within min..max.
    */
   public Key addInt(String optionName, int value, int min, int max) {
      Property p = new Property(optionName, Integer.valueOf(value));
      p.setProperty(DoublePropertyKeys.MIN_VALUE_KEY, Integer.valueOf(min));
      p.setProperty(DoublePropertyKeys.MAX_VALUE_KEY, Integer.valueOf(max));
      return add(p);
   }

   /**
    * Adds a floating point option that the editor keeps within min..max.
    */
   public Key numberProperty(String optionName, double value, double min, double max) {
      Property p = new Property(optionName, Double.valueOf(value));
      p.setProperty(DoublePropertyKeys.MIN_VALUE_KEY, Double.valueOf(min));
      p.setProperty(DoublePropertyKeys.MAX_VALUE_KEY, Double.valueOf(max));
      return add(p);
   }

   public Key addString(String optionName, String value) {
      Property p = new Property(optionName, value);
      p.setType(String.class);
      return add(p);
   }

   private Key add(Property p) {
      // The option reuses a key made earlier by keyOf or by an option of the same name, so earlier
      // bindings still apply.
      Key key = (Key)keys.get(p.getName());
      if (key == null) {
         keys.put(p.getName(), p.key);
      } else {
         p.key = key;
      }
      // A second option with the same name replaces the first in the name lookup, but the first
      // stays in its section.
      items.put(p.getName(), p);
      if (current == null) {
         addGroup(name);
      }
      current.add(p);
      // Listeners hear about the option only after it is in its section.
      fireNodeAdded(p);
      return p.key;
   }

   /**
    * Returns the option of the given name, or null.
    */
   public Property getItem(String optionName) {
      return (Property)items.get(optionName);
   }

   /**
    * Returns the value as text; for a choice the chosen item.
    */
   public String getString(String optionName) {
      // An unknown name throws NullPointerException here and in the other getters.
      Object value = getItem(optionName).value();
      return value == null ? null : value.toString();
   }

   /**
    * Returns a number value as int; for a choice the index of the chosen item.
    */
   public int getInt(String optionName) {
      Property p = getItem(optionName);
      if (p instanceof ChoiceProperty) {
         return ((ChoiceProperty)p).getIndex();
      }
      // A Double value is truncated toward zero. For example, 2.7 gives 2.
      return ((Number)p.value()).intValue();
   }

   public double getDouble(String optionName) {
      return ((Number)getItem(optionName).value()).doubleValue();
   }

   public boolean getBoolean(String optionName) {
      return ((Boolean)getItem(optionName).value()).booleanValue();
   }

   /**
    * Returns the key of the given option name; the same instance for the same name, also for a
    * name whose option is added later.
    */
   public Key keyOf(String optionName) {
      Key key = (Key)keys.get(optionName);
      if (key == null) {
         key = new Key(optionName);
         keys.put(optionName, key);
      }
      return key;
   }

   /**
    * Returns the sections of this context in the order they were added.
    */
   public List allNodes() {
      // The caller gets a copy, so changes to it leave the context unchanged.
      return new ArrayList(sections);
   }

   public void addNodeListener(Node.NodeListener listener) {
      nodeListeners.add(listener);
   }

   private void fireNodeAdded(Node node) {
      Node.NodeEvent event = new Node.NodeEvent(this, node);
      // The loop runs over a copy, so a listener may add listeners while being notified.
      for (Iterator it = new ArrayList(nodeListeners).iterator(); it.hasNext();) {
         ((Node.NodeListener)it.next()).nodeAdded(event);
      }
   }

   public ResourceConfig getResourceConfig() {
      return resources;
   }

   public void setResources(ResourceConfig resources) {
      this.resources = resources;
   }

   /**
    * Returns the display text of an option, section or choice name.
    */
   String textOf(String key) {
      // Without resources, the key itself is the display text.
      return resources == null ? key : resources.getString(key);
   }

   /**
    * Shows the options in a modal dialog. Changes take effect while the dialog is open, so that
    * bound options follow at once; Cancel puts the values back as they were.
    *
    * @param parent the owner of the dialog, may be null.
    * @return true if the user confirmed the dialog.
    */
   public boolean showEditor(JFrame parent) {
      // The editor changes values live, so the values are saved first to restore them on Cancel.
      Map saved = new HashMap();
      for (Iterator it = items.values().iterator(); it.hasNext();) {
         Property p = (Property)it.next();
         saved.put(p, p.value());
      }
      OptionEditor editor = new OptionEditor(this);
      try {
         int answer = JOptionPane.showConfirmDialog(parent, editor, textOf(name),
               JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
         // Only OK keeps the new values; closing the dialog counts as Cancel.
         if (answer == JOptionPane.OK_OPTION) {
            return true;
         }
         for (Iterator it = saved.keySet().iterator(); it.hasNext();) {
            Property p = (Property)it.next();
            p.setValue(saved.get(p));
         }
         return false;
      } finally {
         // The editor is disposed on every exit, including exceptions.
         editor.dispose();
      }
   }
}
