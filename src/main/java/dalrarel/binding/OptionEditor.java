/*
 * Builds the option panel from the option tree of a BindingContext and keeps each row and its
 * option in step both ways. The constructor walks the sections and hands each option child to
 * addRow, which picks an editor by the option's kind, wires the editor to write edits into the
 * option, and registers a listener that copies the option's value and enabled state back into the
 * row. The updating flag stops that copy from being written back into the option. Each listener is
 * stored with its option so that dispose can remove every one of them.
 */
package dalrarel.binding;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import dalrarel.graph.binding.DoublePropertyKeys;

/**
 * The panel of the option dialog: one row per option, one titled block per section. A check box
 * edits a boolean option, a combo box a choice, a spinner a number (within its bounds) and a text
 * field any other option. Edits are written to the options at once, and the rows follow the
 * options' values and enabled states. Each row component is named after its option.
 */
public class OptionEditor extends JPanel {
   private final BindingContext context;
   /** Pairs of option and listener, to remove the listeners in {@link #dispose()}. */
   private final List registrations;
   /** Set while a row is brought in line with its option, so that it does not write back. */
   private boolean updating;

   public OptionEditor(BindingContext context) {
      this.context = context;
      this.registrations = new ArrayList();
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      // Each entry of allNodes is cast to GroupNode, so the list must hold only sections; any
      // other entry throws ClassCastException.
      for (Iterator it = context.allNodes().iterator(); it.hasNext();) {
         GroupNode section = (GroupNode)it.next();
         JPanel block = new JPanel(new GridBagLayout());
         // A section named like the context itself gets no titled border.
         if (!section.getName().equals(context.getName())) {
            block.setBorder(BorderFactory.createTitledBorder(context.textOf(section.getName())));
         }
         // Nested sections get no rows. The child index is used as the grid row, so skipped
         // children leave empty rows, which GridBagLayout gives no height.
         for (int i = 0; i < section.size(); i++) {
            if (section.child(i) instanceof Property) {
               addRow(block, i, (Property)section.child(i));
            }
         }
         add(block);
      }
   }

   private void addRow(JPanel block, int row, final Property p) {
      String text = context.textOf(p.getName());
      final JComponent editor;
      JLabel label = null;
      // A check box shows its own text, so it gets no separate label and spans both columns
      // further down.
      if (p instanceof BooleanProperty) {
         final JCheckBox box = new JCheckBox(text, ((Boolean)p.value()).booleanValue());
         box.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
               if (!updating) {
                  p.setValue(Boolean.valueOf(box.isSelected()));
               }
            }
         });
         editor = box;
      } else {
         label = new JLabel(text);
         if (p instanceof ChoiceProperty) {
            final JComboBox combo = new JComboBox(((ChoiceProperty)p).getChoices());
            // The selection is set before the action listener is added, so it does not write back
            // into the option.
            combo.setSelectedItem(p.value());
            combo.setRenderer(new DefaultListCellRenderer() {
               public Component getListCellRendererComponent(JList list, Object value, int index,
                     boolean isSelected, boolean cellHasFocus) {
                  // Only the shown text is translated; the items stay the choice objects, so
                  // setValue receives the choice itself.
                  return super.getListCellRendererComponent(list, context.textOf(String.valueOf(value)),
                        index, isSelected, cellHasFocus);
               }
            });
            combo.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  if (!updating) {
                     p.setValue(combo.getSelectedItem());
                  }
               }
            });
            editor = combo;
         } else if (p.value() instanceof Integer || p.value() instanceof Double) {
            final JSpinner spinner = new JSpinner(numberModel(p));
            spinner.addChangeListener(new ChangeListener() {
               public void stateChanged(ChangeEvent e) {
                  if (!updating) {
                     p.setValue(spinner.getValue());
                  }
               }
            });
            editor = spinner;
         } else {
            final JTextField field = new JTextField(p.asText(), 12);
            field.getDocument().addDocumentListener(new DocumentListener() {
               public void insertUpdate(DocumentEvent e) {
                  changedUpdate(e);
               }

               public void removeUpdate(DocumentEvent e) {
                  changedUpdate(e);
               }

               // Inserts and removals also come here, so each keystroke writes the whole text into
               // the option.
               public void changedUpdate(DocumentEvent e) {
                  if (!updating) {
                     p.setText(field.getText());
                  }
               }
            });
            editor = field;
         }
      }
      editor.setName(p.getName());

      GridBagConstraints c = new GridBagConstraints();
      c.gridy = row;
      c.insets = new Insets(2, 4, 2, 4);
      c.anchor = GridBagConstraints.WEST;
      // Labelled rows put the label in column 0 and the editor in column 1; a check box takes both
      // columns.
      if (label != null) {
         c.gridx = 0;
         block.add(label, c);
         c.gridx = 1;
      } else {
         c.gridx = 0;
         c.gridwidth = 2;
      }
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      block.add(editor, c);

      final JLabel rowLabel = label;
      editor.setEnabled(p.getState());
      if (rowLabel != null) {
         rowLabel.setEnabled(p.getState());
      }
      PropertyChangeListener listener = new PropertyChangeListener() {
         public void propertyChange(PropertyChangeEvent evt) {
            // Other property names are ignored.
            if ("state".equals(evt.getPropertyName())) {
               editor.setEnabled(p.getState());
               if (rowLabel != null) {
                  rowLabel.setEnabled(p.getState());
               }
            } else if ("value".equals(evt.getPropertyName())) {
               showValue(editor, p);
            }
         }
      };
      p.addPropertyChangeListener(listener);
      // Option and listener are stored as two consecutive entries, and dispose reads them back in
      // that order.
      registrations.add(p);
      registrations.add(listener);
   }

   /**
    * A number model for the value of the option, bounded by its minimum and maximum settings. A
    * value outside the bounds is shown at the nearest bound.
    */
   private static SpinnerNumberModel numberModel(Property p) {
      // A missing bound is null and leaves that side of the spinner unbounded.
      Number min = (Number)p.getProperty(DoublePropertyKeys.MIN_VALUE_KEY);
      Number max = (Number)p.getProperty(DoublePropertyKeys.MAX_VALUE_KEY);
      // The value is clamped because SpinnerNumberModel rejects a value outside its bounds; value
      // 15 with min 0 and max 10 is shown as 10.
      double value = ((Number)p.value()).doubleValue();
      if (min != null) {
         value = Math.max(value, min.doubleValue());
      }
      if (max != null) {
         value = Math.min(value, max.doubleValue());
      }
      // Integer bounds are truncated by intValue, the same way the clamped value is cast: max 9.5
      // with value 9.7 gives value 9 and max 9.
      if (p.value() instanceof Integer) {
         return new SpinnerNumberModel(Integer.valueOf((int)value),
               min == null ? null : Integer.valueOf(min.intValue()),
               max == null ? null : Integer.valueOf(max.intValue()), Integer.valueOf(1));
      }
      return new SpinnerNumberModel(Double.valueOf(value),
            min == null ? null : Double.valueOf(min.doubleValue()),
            max == null ? null : Double.valueOf(max.doubleValue()), Double.valueOf(0.1));
   }

   private void showValue(JComponent editor, Property p) {
      // While the flag is set, the editor listeners that this update triggers do not write back
      // into the option; finally clears it even if a cast fails.
      updating = true;
      try {
         // A text field is only rewritten when its text differs, so a value that the field itself
         // just set as that same text leaves the document alone.
         if (editor instanceof JCheckBox) {
            ((JCheckBox)editor).setSelected(((Boolean)p.value()).booleanValue());
         } else if (editor instanceof JComboBox) {
            ((JComboBox)editor).setSelectedItem(p.value());
         } else if (editor instanceof JSpinner) {
            ((JSpinner)editor).setValue(p.value());
         } else if (!((JTextField)editor).getText().equals(p.asText())) {
            ((JTextField)editor).setText(p.asText());
         }
      } finally {
         updating = false;
      }
   }

   /**
    * Stops following the options.
    */
   public void dispose() {
      // Each turn takes two entries, the option and then its listener.
      for (Iterator it = registrations.iterator(); it.hasNext();) {
         Property p = (Property)it.next();
         p.removePropertyChangeListener((PropertyChangeListener)it.next());
      }
      // Clearing the list makes a second call do nothing.
      registrations.clear();
   }
}
