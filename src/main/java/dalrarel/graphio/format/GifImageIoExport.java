package dalrarel.graphio.format;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Writes the graph to gif via the ImageIO API.
 */
public class GifImageIoExport extends ImageIoExport {
  /**
   * Creates a new instance of GifImageIoExport.
   */
  public GifImageIoExport() {
    // next() throws NoSuchElementException if no gif writer is registered.
    super((ImageWriter) ImageIO.getImageWritersBySuffix("gif").next());
  }
}
