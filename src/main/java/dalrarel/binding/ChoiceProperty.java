package dalrarel.binding;

/**
 * An option whose value is one of a fixed list of choices. Its value is the chosen item itself;
 * {@link #getIndex()} gives its position in the list.
 */
public class ChoiceProperty extends Property {
   private final Object[] choices;

   /**
    * The index must point at a non-null item, since that item's class becomes the option's type.
    */
   public ChoiceProperty(String key, Object[] choices, int index) {
      super(key, choices[index]);
      this.choices = choices;
      setType(choices[index].getClass());
   }

   public Object[] getChoices() {
      return choices;
   }

   /**
    * Returns the position of the value in the list of choices, or -1 if the value is none of them.
    */
   public int getIndex() {
      for (int i = 0; i < choices.length; i++) {
         if (Values.sameValue(choices[i], value)) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Chooses the item whose text is the given text; other text leaves the value as it is.
    */
   public void setText(String text) {
      for (int i = 0; i < choices.length; i++) {
         // Items are matched by their String.valueOf text, so when several items share a text, the
         // first of them is chosen.
         if (String.valueOf(choices[i]).equals(text)) {
            setValue(choices[i]);
            return;
         }
      }
   }
}
