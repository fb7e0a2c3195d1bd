package dalrarel.graph.view;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import graph.animation.NodeInfo;

/**
 * A node realizer that paints an image, read from a URL, scaled to its box. With the alpha image
 * flag, only the points where the image is not fully transparent belong to the node.
 */
public class ImageNodeRealizer extends NodeInfo
{
  private URL imageUrl;
  private BufferedImage image;
  private boolean alphaImage;

  public ImageNodeRealizer()
  {
  }

  public ImageNodeRealizer(NodeInfo other)
  {
    super(other);
    if (other instanceof ImageNodeRealizer)
    {
      ImageNodeRealizer r = (ImageNodeRealizer) other;
      imageUrl = r.imageUrl;
      // The image object is shared with the copy, not read again from the URL.
      image = r.image;
      alphaImage = r.alphaImage;
    }
  }

  public NodeInfo createCopy()
  {
    return new ImageNodeRealizer(this);
  }

  public URL getImageUrl()
  {
    return imageUrl;
  }

  /**
   * Sets the location of the image and reads it; an image that cannot be read leaves the node
   * without one.
   */
  public void setImageUrl(URL url)
  {
    this.imageUrl = url;
    // Cleared first, so a null URL or a failed read never leaves the previous image in place.
    image = null;
    if (url != null)
    {
      try
      {
        image = ImageIO.read(url);
      }
      catch (IOException e)
      {
        // ImageIO.read returns null when no reader fits, so both failure paths end without an
        // image.
        image = null;
      }
    }
  }

  /**
   * Gives the node the size of its image, if it has one.
   */
  public void adaptToImageSize()
  {
    if (image != null)
    {
      // The size is in image pixels.
      setSize(image.getWidth(), image.getHeight());
    }
  }

  public boolean isAlphaImage()
  {
    return alphaImage;
  }

  public void setAlphaImage(boolean alphaImage)
  {
    this.alphaImage = alphaImage;
  }

  protected void paint(Graphics2D g)
  {
    if (image != null)
    {
      // Scales the image to the box; the position and size are truncated to whole pixels.
      g.drawImage(image, (int) getX(), (int) getY(), (int) getWidth(), (int) getHeight(), null);
    }
  }

  public boolean contains(double x, double y)
  {
    if (!super.contains(x, y))
    {
      return false;
    }
    // Without an image or with an empty box there is no pixel to test, and a zero size would
    // divide by zero.
    if (!alphaImage || image == null || getWidth() <= 0 || getHeight() <= 0)
    {
      return true;
    }
    // Maps the point into image pixels: a box 200 wide with an image 100 wide maps an offset of 50
    // to pixel 25.
    int ix = (int) ((x - getX()) * image.getWidth() / getWidth());
    int iy = (int) ((y - getY()) * image.getHeight() / getHeight());
    // A point on the right or bottom border maps to one past the last pixel.
    ix = Math.min(ix, image.getWidth() - 1);
    iy = Math.min(iy, image.getHeight() - 1);
    // The top 8 bits of an ARGB value are alpha, so only fully transparent pixels fall outside the
    // node.
    return (image.getRGB(ix, iy) >>> 24) != 0;
  }
}
