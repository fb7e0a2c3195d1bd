/*
 * Reads and writes graphs as GML text and converts colors to and from hex strings. Reading hands a
 * parser context, built by the shared parser factory for the target graph, to a GmlParser, wrapped
 * in the graph's pre and post events. Writing asks the shared writer factory for a document writer
 * and flushes without closing the stream. The factories and the color cache are static and shared
 * by all instances; the factory accessors are synchronized, the color cache methods are not.
 */
package dalrarel.graphio;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.graph.util.Logger;
import dalrarel.gml.io.ElementFactory;
import dalrarel.gml.io.GmlParser;
import dalrarel.gml.io.GmlWriter;
import dalrarel.gml.io.GmlWriter2;
import dalrarel.gml.io.ParserFactory;
import dalrarel.gml.io.WriterFactory;
import dalrarel.gml.io.WriterFactory2;
import graph.animation.RealizedGraph;

/**
 * The GmlFormat class reads and writes files in the Graph Modelling Language
 */
public class GmlFormat extends GraphFormat
{
    /**
     * Color cache
     */
    private static Chain colorCache = new Chain();
    /**
     * Created lazily by its getter when null; a setter replaces it for every instance at once.
     */
    private static ParserFactory parserFactory;
    private static WriterFactory2 writerFactory;

    /**
     * Seeds the cache so common colors are found without allocation; hexToColor keeps recently
     * matched colors at the front.
     */
    static
    {
        colorCache.add(Color.black);
        colorCache.add(Color.red);
        colorCache.add(Color.blue);
        colorCache.add(Color.yellow);
        colorCache.add(Color.green);
        colorCache.add(Color.white);
    }

    /**
     * Upper bound for colorCache; once reached, hexToColor recycles the last cell for each new
     * color.
     */
    private static final int MAX_COLOR_CACHE_SIZE = 32;

    public String getFormatName()
    {
        return "GML Format";
    }

    public String getExtension()
    {
        return "gml";
    }

    public void read(RealizedGraph graph, InputStream in)
        throws IOException
    {
        graph.firePreEvent();

        // Calls readGraph rather than another read method, so the pre and post events fire only
        // once.
        readGraph(graph, new InputStreamReader(in));

        graph.firePostEvent();
    }

    /**
     * Unlike the inherited readFile, this fires the events itself and reads through a FileReader;
     * the graph URL is set before parsing and restored if an IOException escapes.
     */
    public void readFile(RealizedGraph graph, String filename)
        throws IOException
    {
        graph.firePreEvent();

        URL url = graph.getUrl();
        Reader in = null;
        try
        {
            graph.setUrl((new File(filename)).toURL());
            in = new FileReader(filename);
            readGraph(graph, in);
        }
        catch (IOException e)
        {
            // reset url
            graph.setUrl(url);
            throw e;
        }
        finally
        {
            // The reader is closed before firePostEvent, which pairs with the firePreEvent above.
            if (in != null)
                in.close();
            graph.firePostEvent();
        }
    }

    protected void readGraph(RealizedGraph graph, Reader in)
        throws IOException
    {
        // The context is bound to the target graph, and the parser fills that graph from the
        // reader's GML text.
        GmlParser.ParseContext ctx = getParserFactory().createGraph(graph);
        GmlParser parser = new GmlParser(ctx);
        parser.parse(in);
    }

    public static synchronized ParserFactory getParserFactory()
    {
        // Passing null to setParserFactory makes the next call recreate the default
        // ElementFactory.
        if (parserFactory == null)
            parserFactory = (new ElementFactory());
        return parserFactory;
    }

    public static synchronized void setParserFactory(ParserFactory factory)
    {
        parserFactory = factory;
    }

    public static synchronized WriterFactory2 getWriterFactory()
    {
        if (writerFactory == null)
            writerFactory = (new WriterFactory());
        return writerFactory;
    }

    public static synchronized void setWriterFactory(WriterFactory2 factory)
    {
        writerFactory = factory;
    }

    public void write(RealizedGraph graph, OutputStream out)
        throws IOException
    {
        PrintWriter pw = new PrintWriter(out);
        GmlWriter w = new GmlWriter(pw);
        // The shared writer factory supplies the object that walks the graph and emits GML through
        // w.
        GmlWriter2 gmlWriter2 = getWriterFactory().createDocumentWriter();

        Logger.debug(this, "saving in gml format....");

        // write gml to output stream
        gmlWriter2.write(graph, w);

        // Only flushes; the caller owns and closes out, as writeFile does.
        pw.flush();
    }

    /**
     * Maps a color to its hex value representation as string.
     */
    public static String colorToHex(Color c)
    {
        // Capacity 9 fits '#' plus up to four two-digit components.
        StringBuffer sbuf = new StringBuffer(9);
        sbuf.append('#');
        String colorComponent = Integer.toHexString(c.getRed()).toUpperCase();
        // Left-pads each component to two hex digits: red 10 gives "A", padded to "0A", so
        // Color(10,255,0) yields #0AFF00.
        for (int i = 2 - colorComponent.length(); i > 0; --i)
            sbuf.append('0');
        sbuf.append(colorComponent);
        colorComponent = Integer.toHexString(c.getGreen()).toUpperCase();
        for (int i = 2 - colorComponent.length(); i > 0; --i)
            sbuf.append('0');
        sbuf.append(colorComponent);
        colorComponent = Integer.toHexString(c.getBlue()).toUpperCase();
        for (int i = 2 - colorComponent.length(); i > 0; --i)
            sbuf.append('0');
        sbuf.append(colorComponent);
        // Alpha is appended only when not fully opaque, giving #RRGGBBAA, which hexToColor reads
        // back.
        if (c.getAlpha() != 255)
        {
            colorComponent = Integer.toHexString(c.getAlpha()).toUpperCase();
            for (int i = 2 - colorComponent.length(); i > 0; --i)
                sbuf.append('0');
            sbuf.append(colorComponent);
        }
        return sbuf.toString();
    }

    /**
     * Maps a hex value string in form #rrggbb to a color.
     */
    public static Color hexToColor(String colorName)
    {
        // Empty strings and strings not starting with '#' map to black; malformed hex digits still
        // throw NumberFormatException.
        if (colorName.length() < 1 || colorName.charAt(0) != '#')
            return Color.black;
        // parse color string
        int val;
        // With more than six digits the tail is alpha in the top byte: #FF000080 gives 0x80FF0000.
        // Otherwise subtracting 0x1000000 sets the alpha byte to FF: #FF0000 gives 0xFFFF0000, the
        // getRGB of opaque red.
        if (colorName.length() > 7)
            val = Integer.parseInt(colorName.substring(1, 7), 16) + ((Integer.parseInt(colorName.substring(7), 16) & 0xff) << 24);
        else
        val = Integer.parseInt(colorName.substring(1), 16) - 0x1000000;

        // first linear search in cache for color
        for (ChainNode it = colorCache.firstCell(); it != null; it = it.next())
        {
            Color color = (Color) it.getInfo();
            // Compares full ARGB values, so colors differing only in alpha are separate entries.
            if (color.getRGB() == val)
            {
                // color found! Put it to front of cache and return
                colorCache.removeCell(it);
                // Moving the hit to the front keeps the most recently used colors near the head of
                // the linear search.
                colorCache.prependCell(it);
                return color;
            }
        }
        // not found, allocate a new color
        Color color = new Color(val,true);
        // When full, the least recently used last cell is reused rather than allocating a new
        // node, so the size stays at the maximum.
        if (colorCache.size() >= MAX_COLOR_CACHE_SIZE)
        {
            // get last element
            ChainNode it = colorCache.lastCell();
            // cut it out
            colorCache.removeCell(it);
            // overwrite content
            it.setElement(color);
            // put it to front of cache
            colorCache.prependCell(it);
        }
        else
        {
            colorCache.addFirst(color);
        }
        return color;
    }
}
