package dalrarel.gml.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads text in the Graph Modelling Language and reports what it finds to a
 * {@link ParseContext}. The text is a list of <code>key value</code> pairs; a value is an
 * integer, a real number, a quoted string, or a nested list in square brackets.
 * Integers are passed on as {@link Integer}, reals as {@link Double}; a string has its
 * character references (<code>&amp;#x..;</code>, <code>&amp;quot;</code>, <code>&amp;amp;</code>)
 * decoded.
 */
public class GmlParser
{
  /**
   * Receives the parse events of a {@link GmlParser}.
   */
  public interface ParseContext
  {
    /**
     * A list value with the given key starts.
     */
    void startElement(String name);

    /**
     * The list value with the given key ends.
     */
    void endElement(String name);

    /**
     * A string value.
     */
    void setAttribute(String name, String value);

    /**
     * A number value, an Integer or a Double.
     */
    void setAttribute(String name, Number value);

    /**
     * Clears the state before a new element is parsed.
     */
    void reset();

    /**
     * The element is parsed completely.
     */
    void onEnd();

    /**
     * The result of parsing.
     */
    Object getObject();
  }

  /**
   * EOF is -1, the value Reader.read returns at the end, so lookahead can be compared with it
   * directly.
   */
  private static final int EOF = -1;
  private static final int OPEN = 1;
  private static final int CLOSE = 2;
  private static final int KEY = 3;
  private static final int INT = 4;
  private static final int REAL = 5;
  private static final int STRING = 6;

  private ParseContext context;

  private Reader in;
  private int lookahead;
  private int line;
  private String text;

  public GmlParser(ParseContext context)
  {
    this.context = context;
  }

  /**
   * Reads the whole input and reports it to the context. The context is reset first and
   * told {@link ParseContext#onEnd()} last.
   * @throws IOException if reading fails or the text is no GML: an unterminated string or list,
   * an unmatched bracket, a key without a value.
   */
  public void parse(Reader reader) throws IOException
  {
    in = reader instanceof BufferedReader ? reader : new BufferedReader(reader);
    line = 1;
    // One character of lookahead: a token's kind is decided by peeking before any character is
    // consumed.
    lookahead = in.read();
    context.reset();
    // The top level is a list without a key. It ends only at the end of input, and a ']' there is
    // an error.
    parseList(null);
    context.onEnd();
  }

  /**
   * Parses key-value pairs up to the closing bracket of the list with the given key, or to the end
   * of the input for the outermost list (key null).
   */
  private void parseList(String listKey) throws IOException
  {
    while (true)
    {
      int token = nextToken();
      if (token == EOF)
      {
        if (listKey != null)
        {
          throw error("Unexpected end of input in list \"" + listKey + "\"");
        }
        return;
      }
      if (token == CLOSE)
      {
        if (listKey == null)
        {
          throw error("Unmatched ']'");
        }
        return;
      }
      if (token != KEY)
      {
        throw error("Key expected but found \"" + text + "\"");
      }
      String key = text;
      int value = nextToken();
      switch (value)
      {
        case OPEN:
          context.startElement(key);
          // The recursion depth follows the nesting depth of the input.
          parseList(key);
          context.endElement(key);
          break;
        case INT:
          context.setAttribute(key, parseInteger(text));
          break;
        case REAL:
          context.setAttribute(key, parseReal(text));
          break;
        case STRING:
          context.setAttribute(key, text);
          break;
        case EOF:
          throw error("Unexpected end of input after key \"" + key + "\"");
        default:
          throw error("Value expected for key \"" + key + "\" but found \"" + text + "\"");
      }
    }
  }

  private Number parseInteger(String s) throws IOException
  {
    try
    {
      // A number too large for an int falls back to a Double, for example "3000000000" gives
      // 3.0E9. The text "." or ".5" is also classed INT and reaches this fallback, so ".5" gives
      // 0.5, while a lone sign ends as "Bad number".
      return new Integer(s);
    }
    catch (NumberFormatException e)
    {
      // too large for an int
      return parseReal(s);
    }
  }

  private Number parseReal(String s) throws IOException
  {
    try
    {
      // REAL texts such as "1x" pass the tokenizer but fail here with "Bad number".
      return new Double(s);
    }
    catch (NumberFormatException e)
    {
      throw error("Bad number \"" + s + "\"");
    }
  }

  private IOException error(String message)
  {
    // line is 1-based and counts the newlines consumed so far.
    return new IOException(message + " (GML line " + line + ")");
  }

  private int read() throws IOException
  {
    int c = lookahead;
    // A line is counted when its newline is consumed, not when it is peeked.
    if (c == '\n')
    {
      line++;
    }
    // At the end no further read is made, so later calls keep returning EOF.
    if (c != EOF)
    {
      lookahead = in.read();
    }
    return c;
  }

  /**
   * Reads the next token; its text is left in {@link #text}.
   */
  private int nextToken() throws IOException
  {
    while (lookahead != EOF && Character.isWhitespace((char) lookahead))
    {
      read();
    }
    int c = lookahead;
    if (c == EOF)
    {
      text = "";
      return EOF;
    }
    if (c == '[')
    {
      read();
      text = "[";
      return OPEN;
    }
    if (c == ']')
    {
      read();
      text = "]";
      return CLOSE;
    }
    if (c == '"')
    {
      read();
      text = readString();
      return STRING;
    }
    // Any run of characters other than whitespace, brackets and quotes forms one token.
    StringBuffer sb = new StringBuffer();
    while (lookahead != EOF && !Character.isWhitespace((char) lookahead)
        && lookahead != '[' && lookahead != ']' && lookahead != '"')
    {
      sb.append((char) read());
    }
    text = sb.toString();
    // The token is never empty here: lookahead was none of the stop characters, so at least one
    // character was appended.
    char first = text.charAt(0);
    // Keys start with a letter or an underscore, so "NaN" or "true" count as keys, not values.
    if (Character.isLetter(first) || first == '_')
    {
      return KEY;
    }
    // Any non-digit after the first character makes the token REAL: "12" is INT, while "1.5",
    // "-1e3" and "1x" are REAL.
    if (first == '-' || first == '+' || first == '.' || Character.isDigit(first))
    {
      for (int i = 1; i < text.length(); i++)
      {
        if (!Character.isDigit(text.charAt(i)))
        {
          return REAL;
        }
      }
      return INT;
    }
    // Any other first character, such as '#', is an error.
    throw error("Unexpected \"" + text + "\"");
  }

  /**
   * Reads a string up to its closing quote and decodes its character references.
   */
  private String readString() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    while (true)
    {
      // There is no backslash escape; a quote inside a string only comes from "&quot;". Newlines
      // inside strings are kept and counted.
      int c = read();
      if (c == EOF)
      {
        throw error("Unterminated string");
      }
      if (c == '"')
      {
        return sb.toString();
      }
      if (c == '&')
      {
        sb.append(readEntity());
      }
      else
      {
        sb.append((char) c);
      }
    }
  }

  /**
   * Decodes the reference after a '&amp;'. Text that is no known reference is kept as it is.
   */
  private String readEntity() throws IOException
  {
    StringBuffer name = new StringBuffer();
    // At most 10 characters are read, and reading stops at ';' or at a quote, so a stray '&'
    // cannot swallow the closing quote.
    while (lookahead != EOF && lookahead != ';' && lookahead != '"' && name.length() < 10)
    {
      name.append((char) read());
    }
    if (lookahead != ';')
    {
      // Without a ';' the '&' and the characters read are kept literally. Example: "a & b" stays
      // "a & b".
      return "&" + name;
    }
    read();
    String n = name.toString();
    if ("quot".equals(n))
    {
      return "\"";
    }
    if ("amp".equals(n))
    {
      return "&";
    }
    try
    {
      if (n.startsWith("#x"))
      {
        // Only the hexadecimal form is decoded, truncated to one char; a decimal form like "&#65;"
        // falls through and stays as written.
        return String.valueOf((char) Integer.parseInt(n.substring(2), 16));
      }
    }
    catch (NumberFormatException e)
    {
      // not a character reference
    }
    // An unknown name is kept together with its ';'.
    return "&" + n + ";";
  }
}
