package dalrarel.graphio;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/**
 * Exports graphs as JPEG images through the JPEG writer of the Java runtime, with a settable
 * compression quality.
 */
public class JpgIoHandler extends ImageIOWriter
{
  public JpgIoHandler()
  {
    // Uses the first JPEG writer that ImageIO finds.
    super((ImageWriter) ImageIO.getImageWritersBySuffix("jpg").next());
  }

  /**
   * Sets the compression quality, from 0 (smallest file) to 1 (best image).
   */
  public void setQuality(float quality)
  {
    ImageWriteParam param = getWriter().getDefaultWriteParam();
    // Explicit mode is required; without it setCompressionQuality throws IllegalStateException.
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    // Values outside 0 to 1 make ImageWriteParam throw IllegalArgumentException.
    param.setCompressionQuality(quality);
    setWriteParam(param);
  }
}
