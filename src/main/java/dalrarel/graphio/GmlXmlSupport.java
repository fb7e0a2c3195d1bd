package dalrarel.graphio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dalrarel.gml.io.GmlParser;
import dalrarel.gml.io.GmlWriter;
import dalrarel.gml.io.GmlWriter2;

/**
 * Carries GML over XML. Each GML list becomes a <code>section</code> element named by its key,
 * each GML value an <code>attribute</code> element with its key and its type
 * (<code>int</code>, <code>double</code> or <code>String</code>); the whole document is the
 * section <code>xgml</code>. Reading turns the XML into the parse events of the GML reader,
 * writing lets the GML writers write XML.
 */
public class GmlXmlSupport
{
  /**
   * The name of the outermost section, which stands for the whole document.
   */
  private static final String ROOT = "xgml";
  private static final String SECTION = "section";
  private static final String ATTRIBUTE = "attribute";

  /**
   * Reads an XGML document and reports its sections and attributes to the given context, which is
   * reset first and told {@link GmlParser.ParseContext#onEnd()} last.
   * @throws IOException if the input is no well-formed XML, or an attribute value does not fit its
   * type
   */
  public void parse(InputStream in, GmlParser.ParseContext context) throws IOException
  {
    // The context is reset before parsing, so nothing from an earlier document stays in it.
    context.reset();
    try
    {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // External entities and DTDs are not loaded, so a document can not make the parser read
      // other files or URLs.
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.newSAXParser().parse(in, new SectionHandler(context));
    }
    catch (SAXException e)
    {
      // This includes bad number values, which the handler throws as SAXException.
      throw new IOException("XGML: " + e.getMessage());
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException("XGML: " + e.getMessage());
    }
    // Only reached when parsing succeeded; after an exception onEnd is not called.
    context.onEnd();
  }

  /**
   * Writes the given object as an XGML document with the given GML writer. The stream is flushed,
   * not closed.
   */
  public void write(Object o, GmlWriter2 documentWriter, OutputStream out) throws IOException
  {
    try
    {
      // The same encoding is given to the stream writer and to the XML declaration, so the two
      // agree.
      XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
      xml.writeStartDocument("UTF-8", "1.0");
      // The root section that SectionHandler skips when reading.
      xml.writeStartElement(SECTION);
      xml.writeAttribute("name", ROOT);
      documentWriter.write(o, new XmlGmlWriter(xml));
      xml.writeEndElement();
      xml.writeEndDocument();
      // Flushes what the XML writer holds to out, then out itself; out is not closed.
      xml.flush();
    }
    catch (XMLStreamException e)
    {
      throw new IOException("XGML: " + e.getMessage());
    }
    out.flush();
  }

  /**
   * Turns the SAX events of an XGML document into GML parse events.
   */
  private static class SectionHandler extends DefaultHandler
  {
    private GmlParser.ParseContext context;
    /**
     * A stack of the names of the open sections; the outermost one is the document.
     */
    private ArrayList sections = new ArrayList();
    private String key;
    private String type;
    private StringBuffer text = new StringBuffer();

    SectionHandler(GmlParser.ParseContext context)
    {
      this.context = context;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
    {
      if (SECTION.equals(qName))
      {
        String name = atts.getValue("name");
        // the outermost section is the document itself
        if (!sections.isEmpty())
        {
          context.startElement(name);
        }
        sections.add(name);
      }
      else if (ATTRIBUTE.equals(qName))
      {
        key = atts.getValue("key");
        type = atts.getValue("type");
        // Text is collected afresh for each attribute element.
        text.setLength(0);
      }
    }

    public void characters(char[] ch, int start, int length)
    {
      // Text outside an attribute element, such as whitespace between elements, is ignored. An
      // attribute without a key is ignored as well.
      if (key != null)
      {
        // SAX may deliver one element's text in several chunks, so the chunks are appended.
        text.append(ch, start, length);
      }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
      if (SECTION.equals(qName))
      {
        // Pops the innermost open section. The outermost sends no end event, to match
        // startElement.
        String name = (String) sections.remove(sections.size() - 1);
        if (!sections.isEmpty())
        {
          context.endElement(name);
        }
      }
      else if (ATTRIBUTE.equals(qName) && key != null)
      {
        String value = text.toString();
        try
        {
          if ("int".equals(type))
          {
            // Numbers are trimmed before parsing; string values are kept exactly as written.
            context.setAttribute(key, new Integer(value.trim()));
          }
          else if ("double".equals(type))
          {
            context.setAttribute(key, new Double(value.trim()));
          }
          else
          {
            // Any other type, including a missing one, is read as a string.
            context.setAttribute(key, value);
          }
        }
        catch (NumberFormatException e)
        {
          // Thrown as SAXException, which parse reports as an IOException.
          throw new SAXException("bad " + type + " value \"" + value + "\" of " + key);
        }
        // Cleared so the text that follows is not collected.
        key = null;
      }
    }
  }

  /**
   * A GML writer that writes XGML elements instead of GML text.
   */
  private static class XmlGmlWriter extends GmlWriter
  {
    private XMLStreamWriter xml;

    XmlGmlWriter(XMLStreamWriter xml)
    {
      // The superclass gets no writer; the methods below write to xml instead.
      super((Writer) null);
      this.xml = xml;
    }

    public void openList(String key) throws IOException
    {
      try
      {
        xml.writeStartElement(SECTION);
        xml.writeAttribute("name", key);
      }
      catch (XMLStreamException e)
      {
        // Wrapped because the GmlWriter methods declare IOException.
        throw new IOException(e.getMessage());
      }
    }

    public void closeList() throws IOException
    {
      try
      {
        xml.writeEndElement();
      }
      catch (XMLStreamException e)
      {
        throw new IOException(e.getMessage());
      }
    }

    private void writeAttribute(String key, String type, String value) throws IOException
    {
      try
      {
        xml.writeStartElement(ATTRIBUTE);
        xml.writeAttribute("key", key);
        xml.writeAttribute("type", type);
        xml.writeCharacters(value);
        xml.writeEndElement();
      }
      catch (XMLStreamException e)
      {
        throw new IOException(e.getMessage());
      }
    }

    public void writeDouble(String key, double value) throws IOException
    {
      // Infinite and NaN values are written as 0.
      writeAttribute(key, "double",
          Double.isInfinite(value) || Double.isNaN(value) ? "0" : Double.toString(value));
    }

    public void writeInt(String key, int value) throws IOException
    {
      writeAttribute(key, "int", Integer.toString(value));
    }

    public void writeNumber(String key, Number value) throws IOException
    {
      // Only Integer stays an int. Other numbers become doubles, so Long 5 is written as "5.0".
      if (value instanceof Integer)
      {
        writeInt(key, value.intValue());
      }
      else
      {
        writeDouble(key, value.doubleValue());
      }
    }

    public void writeBoolean(String key, boolean value) throws IOException
    {
      // Booleans are written as the ints 1 and 0 and read back as Integer.
      writeInt(key, value ? 1 : 0);
    }

    public void writeString(String key, String value) throws IOException
    {
      writeAttribute(key, "String", value);
    }
  }
}
