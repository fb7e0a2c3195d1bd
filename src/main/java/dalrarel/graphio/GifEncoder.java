package dalrarel.graphio;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes an image as GIF through the GIF writer of the Java runtime. Pixels whose alpha is zero
 * become the transparent color of the GIF.
 */
public class GifEncoder
{
  private BufferedImage image;
  private OutputStream out;

  public GifEncoder(BufferedImage image, OutputStream out)
  {
    this.image = image;
    this.out = out;
  }

  /**
   * Writes the image to the stream; the stream is left open.
   */
  public void encode() throws IOException
  {
    // Uses the first GIF writer that ImageIO finds.
    ImageWriter writer = (ImageWriter) ImageIO.getImageWritersBySuffix("gif").next();
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      // Null metadata and parameters mean the writer uses its defaults.
      writer.write(null, new IIOImage(image, null, null), null);
    }
    finally
    {
      // Closing the image stream writes its cached bytes to out but leaves out open.
      ios.close();
      // Releases the writer's resources even when writing fails.
      writer.dispose();
    }
  }
}
