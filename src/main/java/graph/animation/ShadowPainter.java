/*
 * Draws a soft drop shadow for a box of any size by scaling and placing pre-blurred image tiles,
 * so no blurring happens during paint. buildImages draws four rounded rectangles in the shadow
 * color, blurs each with two one-dimensional Gaussian passes, and cuts them into tiles: a 3x3 grid
 * for large boxes, horizontal strips for narrow ones, vertical strips for short ones, and one
 * whole image for boxes small in both directions. paint chooses among these by comparing width and
 * height with 32 and builds them lazily on first use. setRadius and setColor clear the cache, so
 * the next paint rebuilds every tile.
 */
package graph.animation;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Helper class for drawing a shadow under the given nodes.
 * A BufferedImage is created and filled with a dark rounded rectangle.
 * Then it is blurred using a Gaussian kernel. As a last step it is split into several sub-images.
 */
class ShadowPainter {
  /**
   * Corner arc size for the rounded rectangles; buildImages casts it to int, so a fractional part
   * is dropped (3.5 becomes 3).
   */
  public static final double DEFAULT_RADIUS = 3.0d;
  public static final Color DEFAULT_COLOR = new Color(0 , 0, 0, 77/*0.3*/ );

  private double radius = DEFAULT_RADIUS;
  private Color color = DEFAULT_COLOR;
  /**
   * Whole blurred image for boxes under 32 in both directions, and also the cache flag: null means
   * every tile must be rebuilt, and buildImages assigns it last.
   */
  private BufferedImage buffer;

  /**
   * Tiles of the 3x3 grid, each 32x32; the grid's center tile is not kept.
   */
  private Image edgeTop;
  private Image edgeBottom;
  private Image edgeLeft;
  private Image cornerTopLeft;
  private Image edgeRight;
  private Image cornerBottomLeft;
  private Image cornerTopRight;
  private Image cornerBottomRight;

  /**
   * Three 64x32 horizontal strips, used when the box is narrower than 32 but at least 32 tall.
   */
  private Image wideTop;
  private Image wideMiddle;
  private Image wideBottom;
  
  /**
   * Three 32x64 vertical strips, used when the box is at least 32 wide but shorter than 32.
   */
  private Image tallLeft;
  private Image tallMiddle;
  private Image tallRight;
 

  // BLUR constants
  private final int kernelSize = 9;

  /**
   * Standard deviation, in pixels, of the Gaussian used by both blur passes.
   */
  private final double sigma = 2.0d;
  /**
   * SRC_IN keeps the alpha already drawn and replaces its color, so filling the whole image
   * afterwards tints only the rounded rectangle.
   */
  private AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1.0f);

  public ShadowPainter() {
    this(DEFAULT_RADIUS, DEFAULT_COLOR);
  }

  public ShadowPainter(final double radius) {
    this(radius, DEFAULT_COLOR);
  }

  public ShadowPainter(final double radius, final Color color) {
    setRadius(radius);
    setColor(color);
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(final double radius) {
    this.radius = radius;
    invalidate();
  }

  public Color getColor() {
    return color;
  }

  public void setColor(final Color color) {
    this.color = color;
    invalidate();
  }
  
  /**
   * Only the buffer is cleared; since paint tests the buffer alone, all tile images are rebuilt
   * together on the next paint.
   */
  protected void invalidate() {
    buffer = null;
  }
  
  /**
   * Paint the shadow.
   */
  public void paint(final Graphics2D gfx, final float width, final float height, final float x, final float y) {

    // Tiles are built lazily against the target's device configuration, so gfx must not be null.
    if(null == buffer) {
      buildImages(gfx);
    }

    // The caller's interpolation hint is saved so it can be put back; bilinear interpolation
    // smooths the scaled tiles.
    final Object oldValue = gfx.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
    gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    // These locals fix the tile size at 32 (half 16) and shift the shadow 3 pixels right and down;
    // they do not come from the radius field.
    final int radius = 32;
    final int halfRadius = 16;
    final int radiusx = 3;
    final int radiusy = 3;
    if(width < radius) {
      if(height < radius) {
        // Small box: the 64x64 buffer is scaled by width/32 and height/32, so a 16x16 box gets a
        // 32x32 shadow that overhangs the shifted box by 8 on each side.
        double sx = (width) / ((double)radius);
        double sy = (height) / ((double)radius);
        final AffineTransform edgei = new AffineTransform(radius * 2 * sx / 64.0, 0,0,radius * 2 * sy / 64.0, (radiusx+x)-halfRadius*sx, (radiusy+y)-halfRadius*sy);
        gfx.drawImage( buffer, edgei, null );
      } else {
        // Narrow but tall: the 64-wide strips shrink horizontally by width/32; top and bottom keep
        // their 32-pixel height while the middle strip stretches by (height-32)/32 to fill the
        // gap.
        double sx = (width) / ((double)radius);
        final AffineTransform edgetix = new AffineTransform(radius * 2 * sx / 64.0, 0,0,1, (radiusx+x)-halfRadius*sx, (radiusy+y)-halfRadius);
        final AffineTransform midtix = new AffineTransform(radius * 2 * sx / 64.0, 0,0,(height - radius) / ((float)radius), (radiusx+x)-halfRadius*sx, (radiusy+y)+halfRadius);
        final AffineTransform edgebix = new AffineTransform(radius * 2 * sx / 64.0, 0,0,1, (radiusx+x)-halfRadius*sx, (radiusy+y)+height-halfRadius);
        gfx.drawImage(wideTop, edgetix, null);
        gfx.drawImage(wideMiddle, midtix, null);
        gfx.drawImage(wideBottom, edgebix, null);
      }
    } else {
      if(height < radius) {
        // Short but wide: the mirror case, shrinking the 64-tall columns by height/32 and
        // stretching the middle column by (width-32)/32.
        double sy = (height) / ((double)radius);
        final AffineTransform edgety = new AffineTransform(1,0,0,radius * 2 * sy / 64.0, (radiusx+x)-halfRadius, (radiusy+y)-halfRadius*sy);
        final AffineTransform midty = new AffineTransform((width - radius) / ((float)radius),0,0,radius * 2 * sy / 64.0, (radiusx+x)+halfRadius, (radiusy+y)-halfRadius*sy);
        final AffineTransform edgeby = new AffineTransform(1,0,0,radius * 2 * sy / 64.0, (radiusx+x)+width-halfRadius, (radiusy+y)-halfRadius*sy);
        gfx.drawImage( tallLeft, edgety, null );
        gfx.drawImage( tallMiddle, midty, null );
        gfx.drawImage( tallRight, edgeby, null );
      } else {
        // Create a list of transformations used to paint the shadow
        // top row
        final AffineTransform tl = new AffineTransform(1, 0, 0, 1, (radiusx+x)-halfRadius, (radiusy+y)-halfRadius);
        gfx.drawImage( cornerTopLeft, tl, null );
        // The edge tile fills the gap between the corners: for width 100 it is scaled by 68/32,
        // covering x+19 to x+87, which is where the right corner starts.
        if(width - radius > 0) {
          final AffineTransform t = new AffineTransform((width - radius) / ((float)radius), 0, 0, 1,(radiusx+x)+halfRadius, (radiusy+y)-halfRadius);
          gfx.drawImage( edgeTop, t, null );
        }
        final AffineTransform tr = new AffineTransform(1, 0, 0, 1,(radiusx+x)+width-halfRadius, (radiusy+y)-halfRadius);
        gfx.drawImage( cornerTopRight, tr, null );
        // middle row
        if(height-radius > 0) {
          // float divided by int gives a fractional scale, e.g. height 48 yields 0.5.
          final AffineTransform ml = new AffineTransform(1, 0, 0, (height-radius)/radius,(radiusx+x)-halfRadius, (radiusy+y)+halfRadius);

          final AffineTransform mr = new AffineTransform(1, 0, 0, (height-radius)/radius,(radiusx+x)+width-halfRadius, (radiusy+y)+halfRadius);
          gfx.drawImage( edgeLeft, ml, null );
          gfx.drawImage( edgeRight, mr, null );
        }
        // bottom row
        final AffineTransform bl = new AffineTransform(1, 0, 0, 1,(radiusx+x)-halfRadius, (radiusy+y)+height-halfRadius);
        gfx.drawImage( cornerBottomLeft, bl, null );
        if(width - radius > 0) {
          final AffineTransform b = new AffineTransform((width - radius) / (float)radius , 0, 0, 1,(radiusx+x)+halfRadius, (radiusy+y)+height-halfRadius);
          gfx.drawImage( edgeBottom, b, null );
        }
        final AffineTransform br = new AffineTransform(1, 0, 0, 1,(radiusx+x)+width-halfRadius, (radiusy+y)+height-halfRadius);
        gfx.drawImage( cornerBottomRight, br, null );
      }
    }

    // Restores the caller's interpolation hint, removing the key when none was set on entry.
    if (null == oldValue) {
      gfx.getRenderingHints().remove(RenderingHints.KEY_INTERPOLATION);
    } else {
      gfx.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldValue);
    }
  }

  protected void buildImages(final Graphics2D graphics) {
    // Create the blur kernel
    final Kernel vertkernel = new Kernel(1, kernelSize, gaussianKernel( sigma, kernelSize ) );
    final ConvolveOp vertblurOp = new ConvolveOp( vertkernel, ConvolveOp.EDGE_NO_OP, null );
    final Kernel hozkernel = new Kernel(kernelSize, 1, gaussianKernel( sigma, kernelSize )  );
    final ConvolveOp hozblurOp = new ConvolveOp( hozkernel, ConvolveOp.EDGE_NO_OP, null );

    BufferedImage tempimg, tempimg2;

    // The radius field sets only the corner arcs of the rounded rectangles; tile geometry is fixed
    // by cornerSize.
    final int intRadiusW = (int) radius;
    final int intRadiusH = (int) radius;

    final int cornerSize = 32;

    // Full round rect.
    // Create the control image and draw the shadow shape
    final int ImageSize = cornerSize*3; // CornerSize * 2 + Entire Region size
    // 96x96 image with a 64x64 rounded rectangle inset 16 on each side, leaving margin for the
    // blur to spread into.
    tempimg = new BufferedImage( ImageSize, ImageSize, BufferedImage.TYPE_INT_ARGB );
    // Create the graphic and set the rendering hints.
    final Graphics2D gfx = (Graphics2D) tempimg.getGraphics();
    gfx.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    // Set the shadow shape. The region is Entire Region Size + Corners
    
    {
      gfx.setColor(Color.BLACK);
      gfx.fillRoundRect(cornerSize/2, cornerSize/2, cornerSize*2, cornerSize*2,intRadiusW, intRadiusH);
      int xo = 0;
      int yo = 0;

      // The shape was drawn in black first; filling with SRC_IN now colors only the covered
      // pixels, with coverage multiplied by the color's alpha.
      gfx.setComposite( composite );
      gfx.setColor( color );
      gfx.fillRect( xo, yo, ImageSize, ImageSize );

      // Create a new image and blur this one both horizontal and vertical
      tempimg2 = gfx.getDeviceConfiguration().createCompatibleImage(ImageSize, ImageSize, Transparency.TRANSLUCENT);
      hozblurOp.filter(tempimg ,tempimg2);
      tempimg = graphics.getDeviceConfiguration().createCompatibleImage(ImageSize, ImageSize, Transparency.TRANSLUCENT);
      vertblurOp.filter(tempimg2,tempimg);
      
      // top row
      this.cornerTopLeft = tempimg.getSubimage(0, 0, cornerSize, cornerSize);
      this.edgeTop = tempimg.getSubimage(cornerSize, 0, cornerSize, cornerSize);
      this.cornerTopRight = tempimg.getSubimage(cornerSize*2, 0, cornerSize, cornerSize);
      // middle row
      this.edgeLeft = tempimg.getSubimage(0, cornerSize, cornerSize, cornerSize);
      this.edgeRight = tempimg.getSubimage(cornerSize*2, cornerSize, cornerSize, cornerSize);
      // bottom row
      this.cornerBottomLeft = tempimg.getSubimage(0, cornerSize*2, cornerSize, cornerSize);
      this.edgeBottom = tempimg.getSubimage(cornerSize, cornerSize*2, cornerSize, cornerSize);
      this.cornerBottomRight = tempimg.getSubimage(cornerSize*2, cornerSize*2, cornerSize, cornerSize);
    }    
    
    // Info:
    // tl t tr
    // ml c mr
    // bl b br
    
    //---------------
    //--- TB warp ---
    {
    // Narrow-case image: 64x96 with a 32x64 rounded rectangle, cut into three 64x32 rows.
    final int taller_widthSize = cornerSize*2; // CornerSize * 2
    final int taller_heightSize = cornerSize*3; // CornerSize * 3
    tempimg = new BufferedImage( taller_widthSize, taller_heightSize, BufferedImage.TYPE_INT_ARGB );
    // Create the graphic and set the rendering hints.
    final Graphics2D gfx2 = (Graphics2D) tempimg.getGraphics();
    gfx2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    gfx2.setColor(Color.BLACK);
    gfx2.fillRoundRect(cornerSize/2, cornerSize/2, cornerSize, cornerSize*2, intRadiusW, intRadiusH);
    int xo = 0;
    int yo = 0;

    gfx2.setComposite( composite );
    gfx2.setColor( color );
    gfx2.fillRect( xo, yo, ImageSize, ImageSize );

    // Create a new image and blur this one both horizontal and vertical
    tempimg2 = gfx2.getDeviceConfiguration().createCompatibleImage((int)taller_widthSize, (int)taller_heightSize, Transparency.TRANSLUCENT);
    hozblurOp.filter(tempimg ,tempimg2);
    tempimg = graphics.getDeviceConfiguration().createCompatibleImage((int)taller_widthSize, (int)taller_heightSize, Transparency.TRANSLUCENT);
    vertblurOp.filter(tempimg2,tempimg);
    // top row
    this.wideTop = tempimg.getSubimage(0, 0, taller_widthSize, cornerSize);
    // middle row
    this.wideMiddle = tempimg.getSubimage(0, cornerSize, taller_widthSize, cornerSize);
    // bottom row
    this.wideBottom = tempimg.getSubimage(0, cornerSize*2, taller_widthSize, cornerSize);    
    }
    
    //--- LR warp ---
    {
    // Short-case image: 96x64 with a 64x32 rounded rectangle, cut into three 32x64 columns.
    final int taller_widthSize = cornerSize*3; // CornerSize * 3
    final int taller_heightSize = cornerSize*2; // CornerSize * 2
    tempimg = new BufferedImage( taller_widthSize, taller_heightSize, BufferedImage.TYPE_INT_ARGB );
    // Create the graphic and set the rendering hints.
    final Graphics2D gfx2 = (Graphics2D) tempimg.getGraphics();
    gfx2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    gfx2.setColor(Color.BLACK);
    gfx2.fillRoundRect(cornerSize/2, cornerSize/2, cornerSize*2, cornerSize, intRadiusW, intRadiusH);
    int xo = 0;
    int yo = 0;

    gfx2.setComposite( composite );
    gfx2.setColor( color );
    gfx2.fillRect( xo, yo, ImageSize, ImageSize );
    // Create a new image and blur this one both horizontal and vertical
    tempimg2 = gfx2.getDeviceConfiguration().createCompatibleImage((int)taller_widthSize, (int)taller_heightSize, Transparency.TRANSLUCENT);
    hozblurOp.filter(tempimg ,tempimg2);
    tempimg = graphics.getDeviceConfiguration().createCompatibleImage((int)taller_widthSize, (int)taller_heightSize, Transparency.TRANSLUCENT);
    vertblurOp.filter(tempimg2,tempimg);
    // left column
    this.tallLeft = tempimg.getSubimage(0, 0, cornerSize, taller_heightSize);
    // middle column
    this.tallMiddle = tempimg.getSubimage(cornerSize, 0, cornerSize, taller_heightSize);
    // right column
    this.tallRight =  tempimg.getSubimage(cornerSize*2, 0, cornerSize, taller_heightSize);
    }
    
    // Half Rect
    final int buffsize = cornerSize * 2;
    // Small-case image: 64x64 with a 32x32 rounded rectangle, drawn whole by paint after scaling.
    tempimg = new BufferedImage( buffsize, buffsize, BufferedImage.TYPE_INT_ARGB );
    // Create the graphic and set the rendering hints.
    final Graphics2D gfx3 = (Graphics2D) tempimg.getGraphics();
    gfx3.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    gfx3.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

    gfx3.setColor(Color.BLACK);
    gfx3.fillRoundRect(cornerSize/2, cornerSize/2, cornerSize, cornerSize, intRadiusW, intRadiusH);
    int xo = 0;
    int yo = 0;

    gfx3.setComposite( composite );
    gfx3.setColor( color );
    gfx3.fillRect( xo, yo, ImageSize, ImageSize );
    // Create a new image and blur this one both horizontal and vertical
    tempimg2 = gfx3.getDeviceConfiguration().createCompatibleImage((int)buffsize, (int)buffsize, Transparency.TRANSLUCENT);
    hozblurOp.filter(tempimg ,tempimg2);
    // Assigned last, so buffer becomes non-null only after every tile above has been built.
    buffer = graphics.getDeviceConfiguration().createCompatibleImage((int)buffsize, (int)buffsize, Transparency.TRANSLUCENT);
    vertblurOp.filter(tempimg2,buffer);

  }

  /**
   * Create a normalized gaussian kernel.
   */
  private static float[] gaussianKernel( final double sigma, final int kernelSize ) {
    final float[] kernel = new float[kernelSize];
    float sum = 0;
    float val;

    for( int x = 0; x < kernel.length; x++ ) {
      // Samples are taken at x minus kernelSize/2, so for 9 taps the offsets run -4.5, -3.5, up to
      // 3.5.
      val = (float)gaussianValue( sigma, (double)(x - ((double)kernelSize) * 0.5d) );
      kernel[x] = val;
      sum += val;
    }

    // Normalize so that SUM{kernel} = 1
    for( int x = 0; x < kernel.length; x++ ) {
      // Dividing by the sum makes the weights add to 1, so blurring spreads alpha without making
      // the shadow darker or lighter overall.
      kernel[x] /= sum;
    }

    return kernel;
  }

  /**
   * Get a single gaussian value, averaged over eleven samples around x.
   */
  private static final double gaussianValue( final double sigma, final double x ) {
    // Normalizing factor of the normal density for this sigma.
    final double alpha = 1d / (Math.sqrt( 2.0d * Math.PI ) * sigma);
    double area = 0;
    // Sums the density at points 0.1 apart from x-0.5 up to about x+0.5 and divides by 11,
    // approximating the mean over the unit interval around x rather than the value at x alone.
    for( double i = x - .5d; i < x + 0.6d; i += 0.1d ) {
      area += alpha * Math.pow( Math.E, -i * i / ((2.0d * sigma * sigma)) );
    }
    area /= 11d;
    return area;
  }

}
