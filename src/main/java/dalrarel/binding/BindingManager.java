/*
 * Links the values of a node tree so that a change to one leaf's value sets the state of other
 * leaves or runs an action. The bind methods build a visitor, keep it in the bindings list and run
 * it over every node the model lists now; the node listener runs every kept visitor over each node
 * added later. One visit gathers the node's value leaves into a map by key, walks the leaves depth
 * first, then calls finish, which resets the visitor's per-node state. Visitors attach property
 * change listeners to Bindable leaves; those listeners hold their targets through weak references
 * and stop acting on a target once it is collected.
 */
package dalrarel.binding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BindingManager {
   
   /**
    * Receives the model, the node that was being visited when the binding was made, and that
    * node's unmodifiable map from key to leaf.
    */
   public interface BindingAction {
      void apply(BindingContext model, Node anchor, Map leaves);
   }

   /**
    * Gets the node the match started from and a leaf that carries the matcher's key.
    */
   public interface ValueCheck {
      boolean check(Node anchor, ValueNode involved);
   }

   /**
    * Wraps a Matcher. The combinators return new conditions and leave this one unchanged, and the
    * combined keys are the union of both operands' keys, so bindings listen to every leaf that
    * either side reads.
    */
   public static final class Condition {

      final Matcher matcher;

      Condition(Matcher matcher) {
         this.matcher = matcher;
      }

      public boolean test(Node node) {
         return matcher.matches(node);
      }

      public Condition or(final Condition condition) {
         return new Condition(new Matcher() {
            public boolean matches(Node node) {
               return matcher.matches(node) || condition.matcher.matches(node);
            }

            public void collectKeys(Collection keys) {
               matcher.collectKeys(keys);
               condition.matcher.collectKeys(keys);
            }
         });
      }

      /**
       * Negation reads the same leaves, so it reports the same keys.
       */
      public Condition not() {
         return new Condition(new Matcher() {
            public boolean matches(Node node) {
               return !matcher.matches(node);
            }

            public void collectKeys(Collection keys) {
               matcher.collectKeys(keys);
            }
         });
      }

      public Condition and(final Condition condition) {
         return new Condition(new Matcher() {
            public boolean matches(Node node) {
               return matcher.matches(node) && condition.matcher.matches(node);
            }

            public void collectKeys(Collection keys) {
               matcher.collectKeys(keys);
               condition.matcher.collectKeys(keys);
            }
         });
      }

      /**
       * Unlike or and and, both sides are always tested here.
       */
      public Condition xor(final Condition condition) {
         return new Condition(new Matcher() {
            public boolean matches(Node node) {
               return matcher.matches(node) ^ condition.matcher.matches(node);
            }

            public void collectKeys(Collection keys) {
               matcher.collectKeys(keys);
               condition.matcher.collectKeys(keys);
            }
         });
      }
   }

   /**
    * collectKeys adds the keys whose leaves the matcher reads; AllKeysBinding and ListBinding use
    * them to decide which leaves to listen to and when a node holds all of them.
    */
   interface Matcher {

      boolean matches(Node node);

      void collectKeys(Collection keys);
   }

   /**
    * Pairs a leaf with leftKey and a leaf with rightKey within one node, so that the right leaf's
    * state follows whether the left leaf's value equals the given value.
    */
   private static final class PairBinding implements BindingVisitor {
      private final Object value;
      private final Key leftKey;
      private final Key rightKey;
      private final boolean negate;
      private ValueNode left;
      private ValueNode right;

      public PairBinding(Object value, Key leftKey, Key rightKey, boolean negate) {
         this.value = value;
         this.leftKey = leftKey;
         this.rightKey = rightKey;
         this.negate = negate;
         left = right = null;
      }

      public void start(Node group, Map leaves) {
      }

      public void visit(ValueNode leaf) {
         if (leftKey.equals(leaf.key())) {
            left = leaf;
         }
         if (rightKey.equals(leaf.key())) {
            right = leaf;
         }
         // The two leaves may arrive in either order. With keys A and B in a node, visiting A
         // stores left, visiting B stores right, and only then is the listener attached.
         if (left != null && right != null && left instanceof Bindable) {
            PropertyChangeListener listener = new EqualityBinding(right, value, negate);
            ((Bindable)left).addNamedPropertyChangeListener("value", listener);
            // Calling the listener once, with the current value and a null old value, sets the
            // right leaf's state straight away instead of waiting for a change.
            listener.propertyChange(new PropertyChangeEvent(left, "value", null, left.value()));
            // Resetting lets a later left and right pair in the same node bind as well.
            left = right = null;
         }
      }

      /**
       * Drops a half-found pair so that it cannot join leaves of the next node.
       */
      public void finish() {
         left = right = null;
      }
   }

   /**
    * Runs the action each time a trigger leaf's value changes, handing it the visited node and its
    * leaf map.
    */
   private static final class ForwardBinding implements BindingVisitor {
      private final BindingContext model;
      private Map values;
      private final Key key;
      private Node node;
      private final BindingAction action;

      public ForwardBinding(BindingContext model, BindingAction action, Key key) {
         this.model = model;
         this.key = key;
         this.action = action;
      }

      public void start(Node node, Map values) {
         this.node = node;
         this.values = values;
      }

      public void visit(ValueNode leaf) {
         // The listener is not called here, so the action runs only on later changes, never at
         // bind time.
         if (key.equals(leaf.key()) && leaf instanceof Bindable) {
            ActionBinding binding = new ActionBinding(action, node, model, values);
            ((Bindable)leaf).addNamedPropertyChangeListener("value", binding);
         }
      }

      public void finish() {
         node = null;
         values = null;
      }
   }

   /**
    * Makes the state of every leaf whose key is in the selector follow whether the leaf with the
    * given key holds the value.
    */
   private static final class ContainsBinding implements BindingVisitor {
      private ValueNode found;
      private Collection nodes;
      private final Object value;
      private final Key key;
      private final OptionGroup selector;
      private final boolean negate;

      public ContainsBinding(Object value, Key key, OptionGroup keys, boolean negate) {
         this.value = value;
         this.key = key;
         selector = keys;
         this.negate = negate;
         found = null;
         nodes = new ArrayList();
      }

      public void start(Node node, Map values) {
      }

      public void visit(ValueNode leaf) {
         if (key.equals(leaf.key())) {
            // A later leaf with the key replaces an earlier one, so the last leaf in walk order is
            // watched.
            found = leaf;
         }
         if (selector.contains(leaf.key())) {
            nodes.add(leaf);
         }
      }

      public void finish() {
         // Binding waits for finish because only then are all the selector leaves of the node
         // known; each target gets its own listener, called once at once to set its state.
         if (found != null && !nodes.isEmpty()) {
            if (found instanceof Bindable) {
               for (Iterator it = nodes.iterator(); it.hasNext();) {
                  ValueNode node = (ValueNode)it.next();
                  PropertyChangeListener listener = new EqualityBinding(node, value, negate);
                  ((Bindable)found).addNamedPropertyChangeListener("value", listener);
                  listener.propertyChange(new PropertyChangeEvent(found, "value", null, found.value()));
               }
            }
         }
         found = null;
         nodes.clear();
      }
   }

   /**
    * Sets the target's state to whether the new value equals the expected one, or to its inverse
    * when negated: the target is enabled while the watched option holds the value.
    */
   private static final class EqualityBinding implements PropertyChangeListener {
      /**
       * Weak, so the listener registered on the source leaf does not keep the target alive.
       */
      private final WeakReference ref;
      private final Object expected;
      private final boolean negate;

      public EqualityBinding(ValueNode target, Object value, boolean negate) {
         ref = new WeakReference(target);
         expected = value;
         this.negate = negate;
      }

      public void propertyChange(PropertyChangeEvent evt) {
         ValueNode target = (ValueNode)ref.get();
         // Once the target is collected, the listener removes itself from the source on the next
         // event it receives.
         if (target == null) {
            Object source = evt.getSource();
            if (source instanceof Bindable) {
               ((Bindable)source).removeNamedPropertyChangeListener("value", this);
            }
            return;
         } else {
            // With the expected value "on", a new value "on" gives b true and the state true, or
            // false when negated; any other value gives the reverse.
            boolean b = !differs(evt.getNewValue(), expected);
            target.setState(negate ? !b : b);
         }
      }

      private boolean differs(Object object, Object value) {
         return !Values.sameValue(object, value);
      }
   }

   /**
    * Runs the action when the condition, tested on the anchor node, turns from false to true.
    */
   private static final class ConditionBinding implements PropertyChangeListener {
      private final WeakReference ref;
      private final Condition condition;
      private boolean matched;
      private final Map values;
      private final BindingAction action;
      private BindingContext model;

      public ConditionBinding(BindingContext model, Node target, Condition condition, BindingAction action,
            Map values) {
         this.model = model;
         this.values = values;
         ref = new WeakReference(target);
         this.condition = condition;
         this.action = action;
         // Starts from the current result, so the refresh AllKeysBinding makes right after
         // creation fires nothing, even when the condition already holds.
         matched = condition.test(target);
      }

      public void propertyChange(PropertyChangeEvent evt) {
         Node target = (Node)ref.get();
         if (target != null) {
            refresh(target);
         } else {
            Object source = evt.getSource();
            if (source instanceof Bindable) {
               Bindable bindable = (Bindable)source;
               // AllKeysBinding registers this listener without a property name, so it is removed
               // the same way.
               bindable.removePropertyChangeListener(this);
            }
         }
      }

      public void refresh(Node node) {
         // From false, a change that makes the condition true runs the action and records true;
         // further true results do nothing; a false result only records false, so the next true
         // runs the action again.
         boolean nowMatched = condition.test(node);
         if (nowMatched != matched) {
            if (nowMatched) {
               action.apply(model, node, values);
            }
            matched = nowMatched;
         }
      }
   }

   /**
    * Runs the action on every event it receives, whatever the old and new values are.
    */
   private static final class ActionBinding implements PropertyChangeListener {
      private final BindingAction action;
      private final WeakReference ref;
      private final BindingContext model;
      private final Map values;

      ActionBinding(BindingAction action, Node target, BindingContext model, Map values) {
         this.action = action;
         this.model = model;
         this.values = values;
         ref = new WeakReference(target);
      }

      public void propertyChange(PropertyChangeEvent evt) {
         Node target = (Node)ref.get();
         if (target != null) {
            apply(target);
         } else {
            Object source = evt.getSource();
            if (source instanceof Bindable) {
               Bindable bindable = (Bindable)source;
               bindable.removePropertyChangeListener(this);
            }
         }
      }

      public void apply(Node node) {
         action.apply(model, node, values);
      }
   }

   /**
    * Sets a target leaf's state to the condition's result on the anchor node, or to its inverse
    * when negate is set; both ends are held weakly.
    */
   private static final class ConditionInverter implements PropertyChangeListener {
      private final WeakReference targetRef;
      private final WeakReference sourceRef;
      private final Condition condition;
      private final boolean negate;

      public ConditionInverter(Node source, ValueNode target, Condition condition, boolean negate) {
         sourceRef = new WeakReference(source);
         targetRef = new WeakReference(target);
         this.condition = condition;
         this.negate = negate;
      }

      public void propertyChange(PropertyChangeEvent evt) {
         ValueNode target = (ValueNode)targetRef.get();
         if (target == null) {
            Object source = evt.getSource();
            if (source instanceof Bindable) {
               Bindable bindable = (Bindable)source;
               bindable.removeNamedPropertyChangeListener("value", this);
            }
            return;
         } else {
            Node anchor = (Node)sourceRef.get();
            // While the target is alive but the anchor has been collected, events are ignored.
            if (anchor != null) {
               apply(anchor, target);
            }
         }
      }

      public void apply(Node node, ValueNode target) {
         boolean b = condition.test(node);
         target.setState(negate ? !b : b);
      }
   }

   final BindingContext model;
   /**
    * Visitors in the order they were bound; notifyNode applies them in this order.
    */
   final List bindings;

   public BindingManager(BindingContext model) {
      this.model = model;
      this.model.addNodeListener(new Node.NodeListener() {
         public void nodeAdded(Node.NodeEvent event) {
            notifyNode(event.getNode());
         }

         // Removal does nothing here.
         public void nodeRemoved(Node.NodeEvent event) {
         }
      });
      bindings = new ArrayList();
   }

   public BindingContext getModel() {
      return model;
   }

   public void bindProperty(String key, Object value, String goalKey) {
      bindPropertyWith(key, value, goalKey, false);
   }

   /**
    * Both names are resolved to keys through the model before binding.
    */
   public void bindPropertyWith(String key, Object value, String goalKey, boolean negate) {
      bindKeysWith(model.keyOf(key), value, model.keyOf(goalKey), negate);
   }

   public Condition valueEquals(String key, Object value) {
      return keyValueCondition(getModel().keyOf(key), value, false);
   }

   public Condition keyValueEquals(Key key, Object value) {
      return keyValueCondition(key, value, false);
   }

   /**
    * With negate false, a group matches when any descendant matches. A group holding a leaf with
    * this key and the value "x" matches for the value "x"; a group whose leaves lack the key does
    * not, and neither does a leaf with another key.
    */
   public Condition keyValueCondition(final Key key, final Object value, final boolean negate) {
      return new Condition(new Matcher() {
         public boolean matches(Node target) {
            if (target instanceof GroupNode) {
               GroupNode node = (GroupNode)target;
               for (int i = 0; i < node.size(); i++) {
                  if (matches(node.child(i))) {
                     return !negate;
                  }
               }
               return negate;
            } else if (target instanceof ValueNode && ((ValueNode)target).key() == key) {
               // Only leaves whose key is the very same instance reach this point, since keys are
               // compared with ==, not equals.
               Object newValue = ((ValueNode)target).value();
               boolean b = false;
               // A null value matches only a null leaf value; otherwise the leaf value's equals
               // decides.
               if (newValue == value) {
                  b = true;
               } else if (newValue != null) {
                  b = newValue.equals(value);
               }
               return b ^ negate;
            }
            return negate;
         }

         public void collectKeys(Collection keys) {
            keys.add(key);
         }
      });
   }

   public Condition valueIn(String key, Collection values) {
      return keyInCondition(getModel().keyOf(key), values, false);
   }

   public Condition keyIn(Key key, Collection values) {
      return keyInCondition(key, values, false);
   }

   public Condition keyInCondition(final Key key, final Collection values, final boolean negate) {
      return new Condition(new Matcher() {
         public boolean matches(Node target) {
            if (target instanceof GroupNode) {
               GroupNode group = (GroupNode)target;
               for (int i = 0; i < group.size(); i++) {
                  if (matches(group.child(i))) {
                     return !negate;
                  }
               }
               return negate;
            } else if (target instanceof ValueNode && ((ValueNode)target).key() == key) {
               Object v = ((ValueNode)target).value();
               // Membership follows the given collection's contains, so its own equality rules
               // apply.
               boolean b = values.contains(v);
               return b ^ negate;
            }
            return negate;
         }

         public void collectKeys(Collection keys) {
            keys.add(key);
         }
      });
   }

   public Condition valueInArray(String key, Object[] values) {
      return keyInArray(getModel().keyOf(key), values);
   }

   public Condition keyInArray(Key key, Object[] values) {
      // The array is copied into a HashSet, so lookup uses equals and hashCode and duplicate
      // entries collapse.
      return keyInCondition(key, new HashSet(Arrays.asList(values)), false);
   }

   /**
    * Matches when the check accepts any leaf with the key, searching groups depth first and
    * stopping at the first leaf accepted.
    */
   public Condition keyMatches(Key key, ValueCheck valueCheck) {
      return new Condition(new Matcher() {
         // node the current match started from, handed to the check
         private Node current;

         public boolean matches(Node node) {
            current = node;
            try {
               // Recursion goes through matchesAt, so nested groups keep the outer node as
               // current; the finally block clears it even when the check throws.
               return matchesAt(node);
            } finally {
               current = null;
            }
         }

         private final boolean matchesAt(Node target) {
            if (target instanceof GroupNode) {
               GroupNode group = (GroupNode)target;
               for (int i = 0; i < group.size(); i++) {
                  if (matchesAt(group.child(i))) {
                     return true;
                  }
               }
               return false;
            } else if (target instanceof ValueNode && ((ValueNode)target).key() == key) {
               return valueCheck.check(current, (ValueNode)target);
            }
            return false;
         }

         public void collectKeys(Collection keys) {
            keys.add(key);
         }
      });
   }

   public void bindKeys(Key key, Object value, Key goalKey) {
      bindKeysWith(key, value, goalKey, false);
   }

   public void bindKeysWith(Key key, Object value, Key goalKey, boolean negate) {
      // A null goal key registers nothing.
      if (goalKey == null) {
         return;
      }
      // The binding is stored before the walk, so nodes added later are bound even when the model
      // has no nodes yet.
      PairBinding binding = new PairBinding(value, key, goalKey, negate);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         // finish after each node keeps a half-found pair from carrying over to the next node.
         binding.finish();
      }
   }

   public void bindSelector(String key, Object value, OptionGroup selector) {
      bindSelectorWith(key, value, selector, false);
   }

   public void bindSelectorWith(String key, Object value, OptionGroup selector, boolean negate) {
      bindKeySelectorWith(model.keyOf(key), value, selector, negate);
   }

   public void bindKeySelector(Key key, Object value, OptionGroup selector) {
      bindKeySelectorWith(key, value, selector, false);
   }

   public void bindKeySelectorWith(Key key, Object value, OptionGroup selector, boolean negate) {
      // A null key or selector registers nothing.
      if (key == null || selector == null) {
         return;
      }
      ContainsBinding binding = new ContainsBinding(value, key, selector, negate);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         binding.finish();
      }
   }

   public void bindCondition(Condition condition, Key key) {
      // Passes negate true, which ListBinding turns into false for its inverters, so the target's
      // state equals the condition's result.
      bindConditionKeyed(condition, true, key);
   }

   public void bindConditionTo(Condition condition, OptionGroup selector) {
      if (condition == null || selector == null) {
         return;
      }
      // Negate true here as well, so each selected leaf's state is the condition's result.
      ListBinding binding = new ListBinding(condition, true, selector);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         binding.finish();
      }
   }

   private void bindConditionKeyed(Condition condition, boolean negate, Key key) {
      if (condition == null || key == null) {
         return;
      }
      ListBinding binding = new ListBinding(condition, negate, key);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         binding.finish();
      }
   }

   public void bindAction(BindingAction action, Key triggerKey) {
      if (action == null || triggerKey == null) {
         return;
      }
      // Actions bound here run on each later value change of a trigger leaf, not when bound.
      ForwardBinding binding = new ForwardBinding(getModel(), action, triggerKey);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         binding.finish();
      }
   }

   public void bindActionCondition(BindingAction action, Condition condition) {
      if (action == null || condition == null) {
         return;
      }
      // The action runs whenever the condition turns true after binding; a condition that already
      // holds at bind time does not run it.
      AllKeysBinding binding = new AllKeysBinding(getModel(), action, condition);
      bindings.add(binding);
      List list = model.allNodes();
      if (list.isEmpty()) {
         return;
      }
      for (Iterator it = list.iterator(); it.hasNext();) {
         Node node = (Node)it.next();
         visitNode(binding, node);
         binding.finish();
      }
   }

   /**
    * Visits an added node with every binding, finishing after each visit as the bind methods do
    * for the nodes present when they bind.
    */
   protected void notifyNode(Node node) {
      for (Iterator it = bindings.iterator(); it.hasNext();) {
         BindingVisitor visitor = (BindingVisitor)it.next();
         visitNode(visitor, node);
         visitor.finish();
      }
   }

   private static void visitNode(final BindingVisitor visitor, Node node) {
      // A fresh map is built for each visit; when a node has two leaves with one key, the one
      // reached later in iteration replaces the earlier one.
      final Map leaves = new HashMap();
      collectLeaves(node, leaves);
      // The map handed on is an unmodifiable view of this visit's map, and actions keep it, so
      // they later see the leaves the node had at bind time.
      visitor.start(node, Collections.unmodifiableMap(leaves));
      visitLeaves(visitor, node);
   }

   private static void visitLeaves(final BindingVisitor visitor, Node node) {
      // Leaves are visited depth first in iterator order; nodes that are neither value nor group
      // nodes are skipped.
      if (node instanceof ValueNode) {
         visitor.visit((ValueNode)node);
      } else if (node instanceof GroupNode) {
         for (Iterator it = ((GroupNode)node).iterator(); it.hasNext();) {
            Node child = (Node)it.next();
            visitLeaves(visitor, child);
         }
      }
   }

   private static void collectLeaves(Node node, Map leaves) {
      if (node instanceof ValueNode) {
         leaves.put(((ValueNode)node).key(), node);
      } else if (node instanceof GroupNode) {
         for (Iterator it = ((GroupNode)node).iterator(); it.hasNext();) {
            Node entry = (Node)it.next();
            collectLeaves(entry, leaves);
         }
      }
   }

   /**
    * Called as start once per node, visit for each value leaf under it, then finish.
    */
   private interface BindingVisitor {
      void start(Node group, Map leaves);

      void visit(ValueNode leaf);

      void finish();
   }

   /**
    * Collects the leaves whose keys the condition reads and, once the node has supplied them,
    * binds a ConditionBinding to each of them.
    */
   private static final class AllKeysBinding implements BindingVisitor {
      private List matched;
      private final Set keys;
      private final Condition condition;
      private final BindingAction action;
      private final BindingContext model;
      private Node node;
      private Map values;

      public void start(Node node, Map values) {
         this.node = node;
         this.values = values;
      }

      public AllKeysBinding(BindingContext model, BindingAction action, Condition condition) {
         matched = new ArrayList();
         this.action = action;
         keys = new HashSet();
         this.condition = condition;
         this.model = model;
         condition.matcher.collectKeys(keys);
      }

      public void visit(ValueNode leaf) {
         if (keys.contains(leaf.key())) {
            matched.add(leaf);
         }
         // Binding happens as soon as the number of collected leaves equals the number of distinct
         // keys the condition reads.
         if (matched != null && matched.size() == keys.size()) {
            ConditionBinding binding = new ConditionBinding(model, node, condition, action, values);
            for (Iterator it = matched.iterator(); it.hasNext();) {
               Object o = it.next();
               // Registered without a name, so any property change of these leaves triggers a
               // refresh, not only changes of "value".
               if (o instanceof Bindable) {
                  ((Bindable)o).addPropertyChangeListener(binding);
               }
            }
            binding.refresh(node);
            // Clearing here lets a further set of leaves in the same node bind again.
            finish();
         }
      }

      public void finish() {
         matched.clear();
      }
   }

   /**
    * Makes the state of each selected leaf follow a condition tested on the visited node, binding
    * once the node has been walked.
    */
   private static final class ListBinding implements BindingVisitor {
      private List matched;
      private final boolean negate;
      private final Set keys;
      private final Condition condition;
      private final OptionGroup selector;
      private Node node;
      private Collection nodes;

      public void start(Node node, Map values) {
         this.node = node;
      }

      public ListBinding(Condition condition, boolean negate, Key key) {
         this(condition, negate, selectorOf(key));
      }

      public ListBinding(Condition condition, boolean negate, OptionGroup selector) {
         matched = new ArrayList();
         this.negate = negate;
         keys = new HashSet();
         this.condition = condition;
         condition.matcher.collectKeys(keys);
         this.selector = selector;
         nodes = new ArrayList(5);
      }

      static OptionGroup selectorOf(Key key) {
         OptionGroup group = new OptionGroup();
         group.add(key);
         return group;
      }

      public void visit(ValueNode leaf) {
         if (keys.contains(leaf.key())) {
            matched.add(leaf);
         }
         if (selector.contains(leaf.key())) {
            nodes.add(leaf);
         }
      }

      public void finish() {
         // For a condition reading A and B and a selector holding T, a node with leaves A, B and T
         // gives a count of 2 equal to 2 and one target, so one inverter is attached to A and B.
         if (matched != null && matched.size() == keys.size() && !nodes.isEmpty()) {
            for (Iterator it = nodes.iterator(); it.hasNext();) {
               ValueNode node = (ValueNode)it.next();
               // The inverter gets the inverse of negate, so the public callers, which pass true,
               // set the target to the condition's plain result.
               ConditionInverter inverter = new ConditionInverter(this.node, node, condition, !negate);
               for (Iterator it2 = matched.iterator(); it2.hasNext();) {
                  Object o = it2.next();
                  if (o instanceof Bindable) {
                     Bindable bindable = (Bindable)o;
                     bindable.addNamedPropertyChangeListener("value", inverter);
                  }
               }
               // Applied at once so the target's state is right before any value changes.
               inverter.apply(this.node, node);
            }
         }
         // Matched leaves are cleared on every finish so they never combine with leaves of the
         // next node.
         matched.clear();
         nodes.clear();
      }
   }
}
