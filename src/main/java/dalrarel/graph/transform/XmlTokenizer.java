package dalrarel.graph.transform;

import java.io.StringReader;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dalrarel.graph.util.Logger;

/**
 * Splits an XML text into its start and end tags; the text between tags is passed over. An empty
 * element (&lt;A/&gt;) gives a start and an end tag.
 */
class XmlTokenizer {
  private XMLStreamReader reader;

  XmlTokenizer(String text) {
    try {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      // DTD support is off, so doctype declarations and the entities they define are not
      // processed.
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      reader = factory.createXMLStreamReader(new StringReader(text));
    } catch (XMLStreamException e) {
      // On failure the reader stays null, and next returns null at once.
      Logger.warn(e);
    }
  }

  /**
   * Moves to the next tag and returns its name, with a leading '/' for an end tag. The attributes
   * of a start tag are put into the given table.
   *
   * @return the tag, or null at the end of the text or at the first error in it.
   */
  String next(Properties attributes) {
    try {
      while (reader != null && reader.hasNext()) {
        int event = reader.next();
        if (event == XMLStreamConstants.START_ELEMENT) {
          // Keys are local names with namespace prefixes dropped. A later attribute with the same
          // local name overwrites an earlier one.
          for (int i = 0; i < reader.getAttributeCount(); i++) {
            attributes.setProperty(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
          }
          return reader.getLocalName();
        }
        if (event == XMLStreamConstants.END_ELEMENT) {
          return "/" + reader.getLocalName();
        }
      }
    } catch (XMLStreamException e) {
      Logger.warn(e);
      // Dropping the reader makes every later call return null without reading further.
      reader = null;
    }
    return null;
  }
}
