/*
 * Wires the GML writer tree. The document writer delegates to a graph writer, whose edge slot gets
 * a GraphElementWriter over an EdgeWriter and an EdgeDataWriter. Its node slot gets a NodeWriter
 * with the label writer, a new EndpointNamer and this factory. Each call builds new writer
 * objects.
 */
package dalrarel.gml.io;

public class WriterFactory implements WriterFactory2 {
  public GmlWriter2 createNodeWriter(GmlWriter2 parent) {
    EdgeWriter pcw = new EdgeWriter();
    EdgeDataWriter ncw = new EdgeDataWriter();
    GraphElementWriter nfw = new GraphElementWriter(pcw, ncw);
    return nfw;
  }

  public GmlWriter2 createDocumentWriter() {
    GraphMLWriter writer = new GraphMLWriter();
    writer.setDelegate(createGraphWriter(writer));

    return writer;
  }

  public GmlWriter2 createGraphWriter(GmlWriter2 parent) {
    GraphWriter writer = new GraphWriter();
    GmlWriter2 textWriter = createLabelWriter(writer);

    writer.setEdgeWriter(createNodeWriter(writer));
    writer.setNodeWriter(new NodeWriter(textWriter, new EndpointNamer(), this));
    return writer;
  }

  public GmlWriter2 createLabelWriter(GmlWriter2 parent) {
    LabelWriter labelModelWriter = new LabelWriter();
    AutoSizePolicyNames policyNames = new AutoSizePolicyNames();

    LabelDataWriter labelModelParamWriter = new LabelDataWriter(
        labelModelWriter, policyNames);
    return labelModelParamWriter;
  }
}
