package dalrarel.graphio.format;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Writes the graph to bmp via the ImageIO API.
 */
public class BmpImageIoExport extends ImageIoExport {
  /**
   * Creates a new instance of BmpImageIoExport.
   */
  public BmpImageIoExport() {
    // next() throws NoSuchElementException if no bmp writer is registered.
    super((ImageWriter) ImageIO.getImageWritersBySuffix("bmp").next());
  }
}
