package dalrarel.graphio.format;

import dalrarel.graphio.GmlFormat;
import dalrarel.graphio.GraphFormat;

/**
 * Exports the graph to GML.
 */
public class GmlOutput extends AbstractGraphIo {
  /**
   * Creates a new instance of this class.
   */
  public GmlOutput() {
    super("GMLOutput", "ExampleSoft", "GML IO");
    // File mode writes to the file path of the URL instead of reading from it.
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected GraphFormat createIoHandler() {
    return new GmlFormat();
  }

}
