package dalrarel.graphio.format;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Writes the graph to png via the ImageIO API.
 */
public class PngImageIoExport extends ImageIoExport {
  /**
   * Creates a new instance of PngImageIoExport.
   */
  public PngImageIoExport() {
    // next() throws NoSuchElementException if no png writer is registered.
    super((ImageWriter) ImageIO.getImageWritersBySuffix("png").next());
  }
}
