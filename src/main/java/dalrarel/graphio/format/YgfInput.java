package dalrarel.graphio.format;

import dalrarel.graph.io.IoHandler;
import dalrarel.graph.io.YgfIoHandler;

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

  protected IoHandler createIoHandler() {
    return new YgfIoHandler();
  }

}
