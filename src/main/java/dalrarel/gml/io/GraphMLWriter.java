/*
 * Writes the Creator and Version header attributes. When a delegate is set, it wraps the
 * delegate's output for the same object in a graph list; without one, only the header is written.
 */
package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.graph.util.VersionInfo;

public class GraphMLWriter implements GmlWriter2
{
  private GmlWriter2 delegate;
  
  public GraphMLWriter()
  {
    this(null);
  }
  
  public GraphMLWriter(GmlWriter2 delegate)
  {
    this.delegate = delegate;
  }
  
  public void write(Object o, GmlWriter out) throws IOException
  {
    out.writeString("Creator", "yFiles");
    out.writeString("Version", VersionInfo.getVersion());
    if (delegate != null)
    {
      out.openList("graph");
      delegate.write(o, out);
      out.closeList();
    }
  }

  /**
   * @return Returns the delegate.
   */
  public GmlWriter2 getDelegate()
  {
    return delegate;
  }
  
  /**
   * @param delegate The delegate to set.
   */
  public void setDelegate(GmlWriter2 delegate)
  {
    this.delegate = delegate;
  }
}
