package dalrarel.graphio.format;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Writes the graph to jpg via the ImageIO API.
 */
public class JpgImageIoExport extends ImageIoExport {
  /**
   * Creates a new instance of JpgImageIoExport.
   */
  public JpgImageIoExport() {
    // next() throws NoSuchElementException if no jpg writer is registered.
    super((ImageWriter) ImageIO.getImageWritersBySuffix("jpg").next());
  }
}
