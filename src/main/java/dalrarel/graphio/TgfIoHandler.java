package dalrarel.graphio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import graph.animation.RealizedGraph;

/**
 * Reads and writes the Trivial Graph Format: one line per node (an id, then the label), a line
 * holding <code>#</code>, then one line per edge (the ids of its source and target, then the
 * label). Labels may be left out on reading and on writing.
 */
public class TgfIoHandler extends GraphFormat
{
  private boolean ignoreNodeLabels;
  private boolean ignoreEdgeLabels;

  public String getFormatName()
  {
    return "TGF Format";
  }

  public String getExtension()
  {
    return "tgf";
  }

  /**
   * Whether node labels are left out when reading and writing.
   */
  public void setIgnoreNodeLabels(boolean ignore)
  {
    this.ignoreNodeLabels = ignore;
  }

  /**
   * Whether edge labels are left out when reading and writing.
   */
  public void setIgnoreEdgeLabels(boolean ignore)
  {
    this.ignoreEdgeLabels = ignore;
  }

  /**
   * Writes the nodes with the ids 1 to n, in the order of the graph, then the edges.
   */
  public void write(RealizedGraph graph, OutputStream out) throws IOException
  {
    // Uses the platform default charset. Only flushed, so the stream stays open.
    PrintWriter pw = new PrintWriter(out);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      Node v = nc.node();
      // An id is the node index plus 1; the edge lines below use the same ids.
      pw.print(v.index() + 1);
      if (!ignoreNodeLabels)
      {
        printLabel(pw, graph.getNodeLabelText(v));
      }
      pw.println();
    }
    pw.println('#');
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      Edge e = ec.edge();
      pw.print(e.source().index() + 1);
      pw.print(' ');
      pw.print(e.target().index() + 1);
      if (!ignoreEdgeLabels)
      {
        printLabel(pw, graph.getEdgeLabelText(e));
      }
      pw.println();
    }
    pw.flush();
  }

  private void printLabel(PrintWriter pw, String label)
  {
    // A null or empty label writes nothing, so the line holds only the id or ids.
    if (label != null && label.length() > 0)
    {
      pw.print(' ');
      // a label is the rest of its line
      pw.print(label.replace('\n', ' ').replace('\r', ' '));
    }
  }

  /**
   * Adds the nodes and edges of the file to the graph.
   * @throws IOException if an edge names a node id that no node line declared, or a line has
   * fewer fields than it needs
   */
  public void read(RealizedGraph graph, InputStream in) throws IOException
  {
    // Reads in the platform default charset, as write writes.
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    // Ids are kept as read, as strings, so "01" and "1" are different nodes.
    Map nodes = new HashMap();
    boolean edgePart = false;
    int lineNumber = 0;
    // The pre and post events enclose all changes. The post event is sent even on failure, and
    // nodes made before an error stay in the graph.
    graph.firePreEvent();
    try
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        lineNumber++;
        String text = line.trim();
        if (text.length() == 0)
        {
          continue;
        }
        // Only the first line starting with # ends the node part; later ones are read as edges.
        if (!edgePart && text.startsWith("#"))
        {
          edgePart = true;
          continue;
        }
        // The limit keeps a label whole with its inner spaces: "1 2 a b" splits into "1", "2" and
        // "a b".
        String[] fields = text.split("\\s+", edgePart ? 3 : 2);
        if (!edgePart)
        {
          Node v = graph.createNode();
          // With a duplicate id both nodes are created, and edges use the later one.
          nodes.put(fields[0], v);
          if (fields.length > 1 && !ignoreNodeLabels)
          {
            graph.setNodeLabelText(v, fields[1]);
          }
        }
        else
        {
          if (fields.length < 2)
          {
            throw new IOException("TGF line " + lineNumber + ": an edge needs a source and a target id");
          }
          Node source = (Node) nodes.get(fields[0]);
          Node target = (Node) nodes.get(fields[1]);
          if (source == null || target == null)
          {
            throw new IOException("TGF line " + lineNumber + ": unknown node id "
                + (source == null ? fields[0] : fields[1]));
          }
          Edge e = graph.createEdge(source, target);
          if (fields.length > 2 && !ignoreEdgeLabels)
          {
            graph.setEdgeLabelText(e, fields[2]);
          }
        }
      }
    }
    finally
    {
      graph.firePostEvent();
    }
  }
}
