package dalrarel.graphio.format;

import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.XgmlIoHandler;
import dalrarel.graphio.GmlXmlSupport;

/**
 * Reads an XGML (GML over XML) file.
 */
public class XgmlInput extends AbstractGraphIo {
  /**
   * Creates a new instance of this class.
   */
  public XgmlInput() {
    super("XGMLInput", "[CD]", "GML over XML IO");
    // URL mode makes mainrun read the graph from the URL.
    setMode(URL_MODE);

    // created only for the side effects of its constructor
    new GmlXmlSupport();
  }

  protected GraphFormat createIoHandler() {
    return new XgmlIoHandler();
  }

}
