package dalrarel.graphio.format;

import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.XgmlIoHandler;

/**
 * Exports the graph to XGML.
 */
public class XgmlOutput extends AbstractGraphIo {
  /**
   * Creates a new instance of this class.
   */
  public XgmlOutput() {
    super("GMLOutput", "ExampleSoft", "XGML IO");
    // File mode writes to the file path of the URL instead of reading from it.
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected GraphFormat createIoHandler() {
    return new XgmlIoHandler();
  }

}
