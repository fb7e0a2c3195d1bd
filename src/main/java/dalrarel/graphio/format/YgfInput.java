package dalrarel.graphio.format;

import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.YgfIoHandler;

/**
 * Reads a YGF file.
 */
public class YgfInput extends AbstractGraphIo {
  /**
   * Creates a new instance of this class.
   */
  public YgfInput() {
    super("YGFInput", "[AB]", "YGF Import");
    // URL mode makes mainrun read the graph from the URL.
    setMode(URL_MODE);
  }

  protected GraphFormat createIoHandler() {
    return new YgfIoHandler();
  }

}
