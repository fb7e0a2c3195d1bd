package dalrarel.graph.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Turns values into text and back, for file formats that keep user data as text. A value
 * becomes its {@link Object#toString()} text; text becomes a value of a class through the
 * class's static <code>valueOf(String)</code> method or its constructor that takes a String.
 */
public class ObjectStringConverter
{
  private static final ObjectStringConverter INSTANCE = new ObjectStringConverter();

  public static ObjectStringConverter getInstance()
  {
    return INSTANCE;
  }

  /**
   * The value of the given class that the text stands for.
   * @throws IllegalArgumentException if the class can be made from no text
   * @throws Exception what the class throws for text it does not accept
   */
  public Object convertToObject(String text, Class type) throws Exception
  {
    // Strings are returned as they are, without any reflective lookup.
    if (type == String.class)
    {
      return text;
    }
    try
    {
      Method valueOf = type.getMethod("valueOf", new Class[] {String.class});
      // A valueOf that is not static, or that returns another type, is passed over in favour of
      // the constructor.
      if (Modifier.isStatic(valueOf.getModifiers()) && type.isAssignableFrom(valueOf.getReturnType()))
      {
        // Whatever valueOf throws comes wrapped in InvocationTargetException.
        return valueOf.invoke(null, new Object[] {text});
      }
    }
    catch (NoSuchMethodException e)
    {
      // try the constructor
    }
    try
    {
      // Exceptions from the constructor also come wrapped in InvocationTargetException.
      return type.getConstructor(new Class[] {String.class}).newInstance(new Object[] {text});
    }
    catch (NoSuchMethodException e)
    {
      // This is reached only when the class has neither a usable valueOf(String) nor a public
      // String constructor.
      throw new IllegalArgumentException("No conversion from text to " + type.getName());
    }
  }

  /**
   * The text of the value, which is of the given class.
   */
  public String convertToString(Object value, Class type)
  {
    return String.valueOf(value);
  }
}
