package dalrarel.graph.transform;

import java.util.Properties;

/**
 * Reads the tags of an {@link XmlTokenizer} one by one.
 */
class XmlTagParser {
  private XmlTagParser() {
  }

  /**
   * Moves past the next tag.
   *
   * @param attributes receives the attributes of a start tag.
   * @return the tag name, "/NAME" for an end tag, or null at the end of the text.
   */
  static String nextTag(XmlTokenizer tokenizer, Properties attributes) {
    // The table is not cleared first, so attributes from earlier tags stay unless the caller
    // clears them.
    return tokenizer.next(attributes);
  }

  /**
   * Moves past the next tag of the given name (e.g. "PACKAGE" or "/PACKAGE").
   *
   * @return the attributes of that tag; empty if the text ends before it.
   */
  static Properties skipTo(XmlTokenizer tokenizer, String tag) {
    Properties attributes = new Properties();
    String name;
    // The table is cleared after each other tag, so only the matching tag's attributes are
    // returned.
    while ((name = tokenizer.next(attributes)) != null && !name.equals(tag)) {
      attributes.clear();
    }
    return attributes;
  }
}
