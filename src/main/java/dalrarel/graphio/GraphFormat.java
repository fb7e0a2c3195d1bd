package dalrarel.graphio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;

import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.graph.util.GraphTransaction;
import graph.animation.RealizedGraph;

/**
 * <p>
 * General abstract base class for loading and storing graph instances in various
 * file formats.
 * </p>
 * <p>
 * The default implementations for <code>readFile</code> and
 * <code>writeFile</code> only deal with local files; <code>readUrl</code>
 * reads from any URL that provides an input stream.
 * </p>
 */
public abstract class GraphFormat
{
    /**
     * Writes a RealizedGraph instance to an output stream.
     */
    public abstract void write(RealizedGraph graph, OutputStream out)
        throws IOException;

    /**
     * Writes a RealizedGraph instance to an output stream by filtering with a DataMap instance.
     */
    public void writeFiltered(RealizedGraph graph, DataMap filter, OutputStream out)
        throws IOException
    {
        // The transaction must exist before filtering so that every element filterGraph removes
        // can be put back by restore().
        GraphTransaction transaction = new GraphTransaction(graph);

        try
        {
            // remove elements rejected by the filter
            filterGraph(transaction, filter);

            // write the graph
            write(graph, out);
        }
        finally
        {
            // restore the removed elements
            transaction.restore();
        }
    }

    /**
     * Reads the contents of the input stream into the specified RealizedGraph instance.
     */
    public abstract void read(RealizedGraph graph, InputStream in)
        throws IOException;

    /**
     * Returns a short descriptive name for this format.
     */
    public abstract String getFormatName();

    /**
     * Returns the default extension string for the files written by this format.
     */
    public abstract String getExtension();

    /**
     * Writes a RealizedGraph instance to a file.
     */
    public void writeFile(RealizedGraph graph, String filename)
        throws IOException
    {
        OutputStream out = new FileOutputStream(filename);
        try
        {
            write(graph, out);
        }
        finally
        {
            if (out != null)
            {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Writes a RealizedGraph instance to a file filtering with a DataMap instance.
     */
    public void writeFileFiltered(RealizedGraph graph, DataMap filter, String filename)
        throws IOException
    {
        GraphTransaction transaction = new GraphTransaction(graph);

        try
        {
            // remove elements rejected by the filter
            filterGraph(transaction, filter);

            // save everything possible
            writeFile(graph, filename);
        }
        finally
        {
            // restore the removed elements
            transaction.restore();
        }
    }


    /**
     * Reads the contents of the graph file into the specified
     * RealizedGraph instance.
     * If reading fails, the previous URL of the graph is restored.
     */
    public void readFile(RealizedGraph graph, String filename)
        throws IOException
    {
        // The stream is opened before the graph's URL is touched, so a missing file throws with
        // the URL unchanged.
        InputStream in = new FileInputStream(filename);
        URL url = graph.getUrl();
        // The URL is switched before reading and reverted only on IOException. Any other exception
        // leaves the new URL in place.
        graph.setUrl((new File(filename)).toURL());
        try
        {
            read(graph, in);
        }
        catch (IOException e)
        {
            // reset url
            graph.setUrl(url);
            throw e;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads the contents of the graph URL into the specified
     * RealizedGraph instance.
     */
    public void readUrl(RealizedGraph graph, URL url)
        throws IOException
    {
        // openStream runs before setUrl, so a failed connection leaves the graph's URL as it was.
        InputStream in = url.openStream();
        URL original = graph.getUrl();
        graph.setUrl(url);
        try
        {
            read(graph, in);
        }
        catch (IOException e)
        {
            // reset url
            graph.setUrl(original);
            throw e;
        }
        finally
        {
            in.close();
        }
    }

    /**
     * The caller owns and must close the returned stream. Constructing an ObjectInputStream reads
     * the stream header at once, so a file without one throws here.
     */
    public static ObjectInputStream openObjectInput(String filename)
        throws IOException
    {
        FileInputStream fos = new FileInputStream(filename);
        BufferedInputStream bos = new BufferedInputStream(fos);
        return new ObjectInputStream(bos);
    }

    /**
     * The caller owns and must close the returned stream. The ObjectOutputStream writes its header
     * on construction, and this stream is not buffered.
     */
    public static ObjectOutputStream openObjectOutput(String filename)
        throws IOException
    {
        FileOutputStream fos = new FileOutputStream(filename);
        return new ObjectOutputStream(fos);
    }

    /**
     * Returns true, if this format supports reading from an input stream.
     */
    public boolean canRead()
    {
        return true;
    }

    /**
     * Returns true, if this format supports writing to an output stream.
     */
    public boolean canWrite()
    {
        return true;
    }

    /**
     * Returns true, if this format supports filtering.
     */
    public boolean canFilter()
    {
        return true;
    }

    /**
     * Removes all nodes/edges from the graph that do not match the specified
     * DataMap instance. This method is used to get a subgraph of all nodes/edges
     * that contain certain information (specified in the map). A node or
     * edge matches the map if the map returns true for the node/edge instance.
     * Additionally, the edge can be contained in the map when it connects two
     * nodes that are both contained in the map.
     */
    protected void filterGraph(GraphTransaction transaction, DataMap filter)
    {
        // Both edges and nodes are collected before anything is removed, so each keep decision
        // sees the complete, unfiltered graph.
        EdgeList removeList = new EdgeList();
        NodeQueue dropQueue = new NodeQueue();

        // collect all edges that do not match
        for (EdgeCursor ec = transaction.getGraph().edges(); ec.ok(); ec.next())
        {
            Edge curEdge = ec.edge();
            if (!keepEdge(curEdge, filter))
                removeList.add(curEdge);
        }

        for (NodeCursor nc = transaction.getGraph().nodes();
             nc.ok(); nc.next())
        {
            Node curNode = nc.node();
            if (!keepNode(curNode, filter))
                dropQueue.add(curNode);
        }

        // Edges go first, then nodes. A node was kept only because some incident edge is kept, so
        // that edge never loses its endpoint.
        transaction.hideEdges(removeList.edges());
        transaction.hideNodes(dropQueue);
    }

    /**
     * Determines if a node matches the specified DataMap.
     */
    protected boolean keepNode(Node node, DataMap filter)
    {
        // A null filter keeps every node. A rejected node still survives if any incident edge
        // survives. For example, an edge accepted by the filter keeps both its source and target
        // even when the filter rejects them.
        if (filter != null && !filter.getBool(node))
        {
            for (EdgeCursor ec = node.edges();
                 ec.ok(); ec.next())
            {
                if (keepEdge(ec.edge(), filter))
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Determines if this edge shall be kept in the DataMap.
     */
    protected boolean keepEdge(Edge edge, DataMap filter)
    {
        // The endpoints are tested with filter.getBool directly, not keepNode, so there is no
        // recursion between the two methods.
        return filter == null
            || filter.getBool(edge)
            || (filter.getBool(edge.source())
            && filter.getBool(edge.target()));
    }
}
