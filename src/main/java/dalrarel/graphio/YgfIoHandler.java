package dalrarel.graphio;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import graph.animation.EdgeRealizer;
import graph.animation.NodeInfo;
import graph.animation.RealizedGraph;

/**
 * Reads and writes graphs in a binary format built on Java object streams. After the stream
 * header comes a version byte, then the nodes (the class of the realizer, its box, colors, line
 * width and label texts) and the edges (the indices of the end nodes, the class of the realizer
 * and the data the realizer writes itself with {@link EdgeRealizer#writeData}). Realizer classes
 * are created again through their public no-argument constructor.
 */
public class YgfIoHandler extends GraphFormat
{
  /**
   * The version of the format this class writes and reads.
   */
  private static final byte VERSION = 1;

  public String getFormatName()
  {
    return "YGF Format";
  }

  public String getExtension()
  {
    return "ygf";
  }

  public void write(RealizedGraph graph, OutputStream out) throws IOException
  {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeByte(VERSION);
    oos.writeInt(graph.nodeCount());
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      // Edges are written with their end nodes' index(), and read maps an index to the node's
      // position in this sequence, so index() must equal the cursor position.
      writeNode(graph.realizerOf(nc.node()), oos);
    }
    oos.writeInt(graph.edgeCount());
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      oos.writeInt(e.source().index());
      oos.writeInt(e.target().index());
      EdgeRealizer r = graph.edgeRealizerOf(e);
      // The realizer class comes first because read must create the realizer before readData can
      // consume its bytes; writeData and readData must use the same layout.
      oos.writeUTF(r.getClass().getName());
      r.writeData(oos);
    }
    oos.flush();
  }

  private void writeNode(NodeInfo r, ObjectOutputStream oos) throws IOException
  {
    oos.writeUTF(r.getClass().getName());
    oos.writeDouble(r.getX());
    oos.writeDouble(r.getY());
    oos.writeDouble(r.getWidth());
    oos.writeDouble(r.getHeight());
    oos.writeObject(r.getFillColor());
    oos.writeObject(r.getFillColor2());
    oos.writeObject(r.getLineColor());
    // Only the line width is kept; read always rebuilds a plain BasicStroke from it, and any other
    // stroke is written as width 1.
    oos.writeFloat(r.getLineType() instanceof BasicStroke ? ((BasicStroke) r.getLineType()).getLineWidth() : 1);
    oos.writeInt(r.labelCount());
    for (int i = 0; i < r.labelCount(); i++)
    {
      oos.writeUTF(r.getLabel(i).getText());
    }
  }

  /**
   * Adds the nodes and edges of the stream to the graph.
   * @throws FormatVersionException if the stream was written in another version of the format
   */
  public void read(RealizedGraph graph, InputStream in) throws IOException
  {
    ObjectInputStream ois = new ObjectInputStream(in)
    {
      // Only primitive arrays, colors, color spaces and ICC profiles may be resolved; any other
      // class in the stream fails with InvalidClassException before it is loaded.
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
      {
        Class<?> c = super.resolveClass(desc);
        if ((c.isArray() && c.getComponentType().isPrimitive()) || Color.class.isAssignableFrom(c)
            || ColorSpace.class.isAssignableFrom(c) || ICC_Profile.class.isAssignableFrom(c))
        {
          return c;
        }
        throw new InvalidClassException(desc.getName(), "class not allowed in YGF data");
      }
    };
    // The version is checked before the pre event, so a stream of another version leaves the graph
    // untouched and fires no events.
    byte version = ois.readByte();
    if (version != VERSION)
    {
      throw new FormatVersionException(VERSION, version);
    }
    // The post event fires in finally even if reading fails midway; nodes and edges added before
    // the failure stay in the graph.
    graph.firePreEvent();
    try
    {
      // The array index is the read order; edges look their end nodes up here by the index that
      // write stored. A negative count throws NegativeArraySizeException, and a bad edge index
      // throws ArrayIndexOutOfBoundsException.
      Node[] nodes = new Node[ois.readInt()];
      for (int i = 0; i < nodes.length; i++)
      {
        nodes[i] = graph.addNode(readNode(ois));
      }
      for (int n = ois.readInt(); n > 0; n--)
      {
        Node source = nodes[ois.readInt()];
        Node target = nodes[ois.readInt()];
        EdgeRealizer r = (EdgeRealizer) newInstance(ois.readUTF());
        r.readData(ois);
        graph.createEdgeWithRealizer(source, target, r);
      }
    }
    catch (ClassNotFoundException e)
    {
      // Covers unknown classes both from readObject and from newInstance.
      throw new IOException("YGF: unknown class " + e.getMessage());
    }
    finally
    {
      graph.firePostEvent();
    }
  }

  private NodeInfo readNode(ObjectInputStream ois) throws IOException, ClassNotFoundException
  {
    NodeInfo r = (NodeInfo) newInstance(ois.readUTF());
    r.setFrame(ois.readDouble(), ois.readDouble(), ois.readDouble(), ois.readDouble());
    r.setFillColor((Color) ois.readObject());
    r.setFillColor2((Color) ois.readObject());
    r.setLineColor((Color) ois.readObject());
    r.setLineType(new BasicStroke(ois.readFloat()));
    // A new realizer may start with labels of its own; they are removed so the labels match the
    // stream exactly.
    while (r.labelCount() > 0)
    {
      r.removeLabel(r.getLabel(0));
    }
    for (int n = ois.readInt(); n > 0; n--)
    {
      r.addLabel(r.createNodeLabel());
      // Sets the text on the last label, the one just added.
      r.getLabel(r.labelCount() - 1).setText(ois.readUTF());
    }
    return r;
  }

  private static Object newInstance(String className) throws IOException, ClassNotFoundException
  {
    try
    {
      // The class is loaded without initializing it, so a class that fails the realizer check
      // never runs its static initializer.
      Class<?> c = Class.forName(className, false, YgfIoHandler.class.getClassLoader());
      if (!NodeInfo.class.isAssignableFrom(c) && !EdgeRealizer.class.isAssignableFrom(c))
      {
        throw new IOException("YGF: not a realizer class " + className);
      }
      // Needs an accessible no-argument constructor; any failure here is rethrown as an
      // IOException naming the class.
      return c.getDeclaredConstructor().newInstance();
    }
    catch (ClassNotFoundException e)
    {
      // Passed on unchanged so read reports it as an unknown class.
      throw e;
    }
    catch (Exception e)
    {
      throw new IOException("YGF: cannot create " + className + ": " + e);
    }
  }
}
