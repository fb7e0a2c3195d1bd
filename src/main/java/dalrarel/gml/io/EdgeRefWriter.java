/*
 * Writes an EdgeReference as the sourcePath, targetPath and optional representative attributes
 * that EdgeParser reads back.
 */
package dalrarel.gml.io;

import java.io.IOException;

public class EdgeRefWriter implements GmlWriter2
{
  private EndpointNamer graphData;
  
  public EdgeRefWriter(EndpointNamer graphData)
  {
    this.graphData = graphData;
  }
  
  public void write(Object o, GmlWriter out) throws IOException
  {
    EdgeReference edge = (EdgeReference) o;
    
    out.writeString("sourcePath", edge.getSourcePath());
    out.writeString("targetPath", edge.getTargetPath());
    // A negative value means there is no representative, so the reader falls back to its -1
    // default.
    if (edge.getRepresentative() >= 0)
    {
      out.writeInt("representative", edge.getRepresentative());
    }
  }
}
