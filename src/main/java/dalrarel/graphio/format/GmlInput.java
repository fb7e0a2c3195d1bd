package dalrarel.graphio.format;

import dalrarel.graphio.GmlFormat;
import dalrarel.graphio.GraphFormat;

/**
 * Reads a GML file.
 */
public class GmlInput extends AbstractGraphIo {
  /**
   * Creates a new instance of GmlInput.
   */
  public GmlInput() {
    super("GMLInput", "[AB]", "GML IO");
    // URL mode makes mainrun read the graph from the URL.
    setMode(URL_MODE);
  }

  protected GraphFormat createIoHandler() {
    return new GmlFormat();
  }

}
