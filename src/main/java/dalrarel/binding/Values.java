package dalrarel.binding;

/**
 * Comparison and conversion of option values.
 */
final class Values {
   private Values() {
   }

   /**
    * Returns whether both values are null or equal.
    */
   static boolean sameValue(Object a, Object b) {
      return a == null ? b == null : a.equals(b);
   }

   /**
    * Turns a value into a Boolean: a Boolean stays as it is, a number is true unless it is zero,
    * any other value is true only if its text is "true" (in any case); null is false.
    */
   static Boolean coerce(Object value) {
      if (value instanceof Boolean) {
         return (Boolean)value;
      }
      if (value instanceof Number) {
         // Numbers are compared as doubles, so 0, 0.0 and -0.0 give false. NaN gives true, because
         // NaN != 0.
         return ((Number)value).doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
      }
      // Blanks are trimmed first, so " TRUE " gives true and "yes" gives false.
      return value != null && Boolean.valueOf(value.toString().trim()).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
   }
}
