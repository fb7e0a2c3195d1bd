/*
 * Writes an edge's GML entries. It first handles edges that a HierarchyCopy reports as
 * inter-edges: such an edge gets an "id" entry equal to its index and an EdgeReference keyed by
 * its real endpoints, which is added to the namer's reference list. Any further output comes from
 * the optional delegate.
 */
package dalrarel.gml.io;

import java.io.IOException;

import dalrarel.core.base.Edge;
import graph.animation.RealizedGraph;
import dalrarel.clipboard.HierarchyCopy;

public class EdgeWriter2 implements GmlWriter2 {
  private GmlWriter2 delegate;
  private EndpointNamer keys;

  public EdgeWriter2( GmlWriter2 delegate, EndpointNamer keys ) {
    this.delegate = delegate;
    this.keys = keys;
  }

  public void write(Object object, GmlWriter writer) throws IOException {
    Edge edge = (Edge)object;
    RealizedGraph graph = (RealizedGraph) edge.getGraph();
    HierarchyCopy hc = HierarchyCopy.forGraph(graph);

    if (hc != null && hc.isInterEdge(edge)) {
      String source = keys.getKey(graph, hc.getRealSource(edge),
                                        hc);
      String target = keys.getKey(graph, hc.getRealTarget(edge),
                                        hc);
      int index = edge.index();
      EdgeReference ref = new EdgeReference(source, target, index);
      writer.writeInt("id", index);
      keys.getReferences().add(ref);
    }
    if (delegate != null) {
      delegate.write(object, writer);
    }
  }
}
