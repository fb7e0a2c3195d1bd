package dalrarel.graphio.format;

import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.YgfIoHandler;

/**
 * Exports the graph to YGF.
 */
public class YgfOutput extends AbstractGraphIo {
  /**
   * Creates a new instance of this class.
   */
  public YgfOutput() {
    super("YGFOutput", "[AB]", "YGF IO");
    // File mode writes to the file path of the URL instead of reading from it.
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected GraphFormat createIoHandler() {
    return new YgfIoHandler();
  }
}
