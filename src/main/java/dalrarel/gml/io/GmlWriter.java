/*
 * Streams GML text line by line: each entry is indentation tabs, the key, a tab and the value, and
 * a list is a key line followed by bracketed lines one level deeper. depth is the only nesting
 * state, so every openList must be matched by a closeList in order. The value writers turn Java
 * values into GML text, quoting strings and escaping non-ASCII and markup characters.
 */
package dalrarel.gml.io;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class GmlWriter {
  private int depth;
  private Writer out;
  private StringBuffer indentBuffer;
  private String lineSeparator;

  public GmlWriter(Writer out) {
    indentBuffer = new StringBuffer(100);
    // Starts with four tabs and doubles on demand; writeIndent slices off exactly depth
    // characters.
    indentBuffer.append("\t\t\t\t");
    depth = 0;
    this.out = out;
    // Lines end with the platform separator, so the output differs between systems.
    lineSeparator = System.getProperty("line.separator");
  }

  protected void writeIndent() throws IOException {
    final int indentLength = getDepth();
    // Doubling keeps growth short: depth 10 grows the buffer from 4 to 8 to 16 tabs. Depth 0
    // writes nothing.
    while (indentBuffer.length() < indentLength) {
      indentBuffer.append(indentBuffer.toString());
    }
    out.write(indentBuffer.toString(), 0, indentLength);
  }

  public void openList(String key) throws IOException {
    writeIndent();
    out.write(key);
    out.write(lineSeparator);
    writeIndent();
    out.write(new StringBuffer().append("[").append(lineSeparator).toString());
    // Both the key and "[" are written at the parent's indent; only the entries inside are one tab
    // deeper.
    depth++;
  }

  protected void writeEntry(String key, String value) throws IOException {
    writeIndent();
    out.write(key);
    out.write('\t');
    out.write(value);
    out.write(lineSeparator);
  }

  public void writeDouble(String key, double value) throws IOException {
    // Infinite and NaN values are written as 0 instead of their Java text.
    if (Double.isInfinite(value) || Double.isNaN(value)) {
      writeEntry(key, "0");
    } else {
      writeEntry(key, Double.toString(value));
    }
  }

  public void writeInt(String key, int value) throws IOException {
    writeEntry(key, Integer.toString(value));
  }

  public void writeNumber(String key, Number value) throws IOException {
    if (Double.isInfinite(value.doubleValue()) || Double.isNaN(value.doubleValue())) {
      writeEntry(key, "0");
    } else {
      writeEntry(key, value.toString());
    }
  }

  public void writeBoolean(String key, boolean value) throws IOException {
    writeEntry(key, value ? "1" : "0");
  }

  public void writeString(String key, String value) throws IOException {
    writeEntry(key, quote(value));
  }

  public void writeValue(String key, Object value) throws IOException {
    if (value != null) {
      // Doubles and Integers keep their types, and any other Number goes out through writeDouble.
      // A Collection becomes a nested list whose items all use the key "item", recursing for
      // nested collections.
      if (value instanceof Double) {
        writeDouble(key, ((Double)value).doubleValue());
      } else if (value instanceof Integer) {
        writeInt(key, ((Integer)value).intValue());
      } else if (value instanceof Number) {
        writeDouble(key, ((Number)value).doubleValue());
      } else if (value instanceof Collection) {
        writeList(key, "item", (Collection)value);
      } else {
        writeString(key, value.toString());
      }
    } else {
      // A null value is written as the quoted text "null" rather than left out.
      writeString( key, "null" );
    }
  }

  public void writeList(String key, String listName, Collection list) throws IOException {
    openList(key);
    for (Object item : list) {
      writeValue(listName, item);
    }
    closeList();
  }

  protected String quote(String text) {
    // Fast path: text that is plain ASCII without & or double quotes is only wrapped in quotes.
    boolean simple = true;
    for (int i = 0; i < text.length(); ++i) {
      final char c = text.charAt(i);
      if (c > 0x7f || c == '&' || c == '"') {
        simple = false;
        break;
      }
    }
    if (simple) {
      return new StringBuffer().append('"').append(text).append('"').toString();
    } else {
      final StringBuffer result = new StringBuffer(text.length() + 9);
      result.append('"');
      for (int i = 0; i < text.length(); ++i) {
        final char c = text.charAt(i);
        // For example, "a&b" becomes "a&amp;b", and the character é, 0xe9, becomes &#xe9;.
        if (c > 0x7f) {
          result.append("&#x");
          result.append(Integer.toHexString(c));
          result.append(';');
        } else if (c == '"') {
          result.append("&quot;");
        } else if (c == '&') {
          result.append("&amp;");
        } else {
          result.append(c);
        }
      }
      result.append('"');
      return result.toString();
    }
  }

  public void closeList() throws IOException {
    // Decremented before writing so the "]" line lines up with its "[" line.
    depth--;
    writeIndent();
    out.write(new StringBuffer().append("]").append(lineSeparator).toString());
  }

  public int getDepth() {
    return depth;
  }
}
