/*
 * Exercises three ways a binding manager ties an option's enabled state to other options: a single
 * watched value, a composed condition, and a selector that drives a whole group. Each test changes
 * the watched options with setValue and reads the enabled state back through getState, so the
 * bindings must react to value changes at once.
 */
package dalrarel.binding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BindingManagerTest {

   /** bindProperty: the goal is enabled exactly while the watched option holds the value. */
   @Test
   public void propertyBinding() {
      BindingContext c = new BindingContext("M");
      c.addString("GROUP", "");
      c.addBoolOption("REMOVE_ALL", false);
      // GROUP starts enabled because REMOVE_ALL already holds FALSE when the binding is made.
      new BindingManager(c).bindProperty("REMOVE_ALL", Boolean.FALSE, "GROUP");
      assertTrue(c.getItem("GROUP").getState());
      c.getItem("REMOVE_ALL").setValue(Boolean.TRUE);
      assertFalse(c.getItem("GROUP").getState());
      c.getItem("REMOVE_ALL").setValue(Boolean.FALSE);
      assertTrue(c.getItem("GROUP").getState());
   }

   /** bindCondition: the option is enabled only while the whole condition holds. */
   @Test
   public void conditionBinding() {
      BindingContext c = new BindingContext("M");
      c.addChoice("METHOD", new String[] {"SKETCH", "MANUAL"}, 0);
      Key side = c.addChoice("SIDE", new String[] {"NORTH", "SOUTH"}, 0);
      c.addBoolOption("REMOVE_ALL", false);
      BindingManager m = new BindingManager(c);
      // Both parts must hold: METHOD is "MANUAL" and REMOVE_ALL is FALSE. SIDE is bound by its Key
      // rather than by its name.
      m.bindCondition(m.valueEquals("METHOD", "MANUAL").and(m.valueEquals("REMOVE_ALL", Boolean.FALSE)), side);

      Property p = c.getItem("SIDE");
      // METHOD starts at index 0, "SKETCH", so the condition fails and SIDE starts disabled.
      assertFalse(p.getState());
      c.getItem("METHOD").setValue("MANUAL");
      assertTrue(p.getState());
      c.getItem("REMOVE_ALL").setValue(Boolean.TRUE);
      assertFalse(p.getState());
   }

   /** bindSelector: every option of the group follows one choice. */
   @Test
   public void selectorBinding() {
      BindingContext c = new BindingContext("M");
      c.addChoice("OPERATION", new String[] {"ROTATE", "SCALE"}, 0);
      OptionGroup rotate = new OptionGroup();
      // ANGLE is only added to the group here, yet the test later finds it by name through
      // getItem.
      rotate.add(c.numberProperty("ANGLE", 0, -360, 360));
      rotate.add(c.addBoolOption("BEST_FIT", false));
      new BindingManager(c).bindSelector("OPERATION", "ROTATE", rotate);

      assertTrue(c.getItem("ANGLE").getState());
      // Any choice other than "ROTATE" disables every member of the group.
      c.getItem("OPERATION").setValue("SCALE");
      assertFalse(c.getItem("ANGLE").getState());
      assertFalse(c.getItem("BEST_FIT").getState());
   }
}
