/*
 * Builds option contexts and checks two things: that typed getters and text setters agree, and
 * that the generated option editor mirrors option bounds and enabled state in both directions.
 * Options are looked up by their string names throughout. The editor test finds its widgets by
 * component name through a recursive search, so it relies on the editor naming each widget after
 * its option.
 */
package dalrarel.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;

import dalrarel.graph.binding.DoublePropertyKeys;

public class BindingContextTest {

   @Test
   public void typedOptionsReadAndSet() {
      BindingContext c = new BindingContext("M");
      // The choice starts at index 1, so the text read is "B" and the integer read is the index 1.
      Key mode = c.addChoice("MODE", new String[] {"A", "B", "C"}, 1);
      c.addInt("COUNT", 7, 0, 10);
      c.addBoolOption("FLAG", true);
      c.addString("TEXT", "x");

      assertEquals("B", c.getString("MODE"));
      assertEquals(1, c.getInt("MODE"));
      // An int option also reads as a double, so 7 becomes 7.0.
      assertEquals(7.0, c.getDouble("COUNT"), 0);
      assertTrue(c.getBoolean("FLAG"));
      assertSame(mode, c.keyOf("MODE"));

      // setText parses the text into the option's own type: "C" selects index 2 of the choice, "3"
      // sets the int, and "false" sets the boolean.
      c.getItem("MODE").setText("C");
      c.getItem("COUNT").setText("3");
      c.getItem("FLAG").setText("false");
      assertEquals(2, c.getInt("MODE"));
      assertEquals(3, c.getInt("COUNT"));
      assertFalse(c.getBoolean("FLAG"));
   }

   /** The editor panel shows each option, with the bounds and enabled state the option has. */
   @Test
   public void editorFollowsOptions() {
      BindingContext c = new BindingContext("M");
      c.addGroup("SCALE");
      c.addOption("FACTOR", Double.valueOf(2)).setProperty(DoublePropertyKeys.MIN_VALUE_KEY, Double.valueOf(0.5));
      c.addBoolOption("OFF", false);
      // FACTOR stays enabled only while OFF holds FALSE.
      new BindingManager(c).bindProperty("OFF", Boolean.FALSE, "FACTOR");

      OptionEditor editor = new OptionEditor(c);
      JSpinner factor = (JSpinner)find(editor, "FACTOR");
      JCheckBox off = (JCheckBox)find(editor, "OFF");
      assertEquals(Double.valueOf(0.5), ((SpinnerNumberModel)factor.getModel()).getMinimum());
      assertTrue(factor.isEnabled());

      // Selecting the box must write through to the option and, through the binding, disable the
      // spinner; setting the spinner then writes 4.0 back to FACTOR.
      off.setSelected(true);
      assertTrue(c.getBoolean("OFF"));
      assertFalse(factor.isEnabled());
      factor.setValue(Double.valueOf(4));
      assertEquals(4.0, c.getDouble("FACTOR"), 0);
      editor.dispose();
   }

   /**
    * Depth-first, pre-order search by component name that returns the first match, or null when no
    * descendant carries the name. A child with no name never matches, since equals with a null
    * argument is false.
    */
   static Component find(Container root, String name) {
      for (int i = 0; i < root.getComponentCount(); i++) {
         Component child = root.getComponent(i);
         if (name.equals(child.getName())) {
            return child;
         }
         if (child instanceof Container) {
            Component found = find((Container)child, name);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }
}
