/*
 * Checks painting by drawing nodes, edges, labels and drawables into a 200 by 200 image filled
 * with white, then reading single pixels. A pixel counts as painted when its ARGB value differs
 * from opaque white. Node tests register a painter or label renderer under a configuration name,
 * set that name on a style, and draw the node's realizer. Drawable tests check bounds, fill colors
 * and that the graphics paint is left as found.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import dalrarel.core.base.Node;

public class PaintingTest {
  /**
   * getRGB returns ARGB, so a pixel that differs only in alpha also counts as painted.
   */
  private static final int WHITE = Color.white.getRGB();

  private static BufferedImage image() {
    // A new ARGB image starts fully transparent (0), which would differ from WHITE, so it is
    // filled white first.
    BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 200, 200);
    g.dispose();
    return img;
  }

  private static boolean painted(BufferedImage img, int x, int y) {
    return img.getRGB(x, y) != WHITE;
  }

  /** A node of the given configuration with the box (40, 40, 40, 40), painted into an image. */
  private static BufferedImage paintNode(String configuration, NodeStyles.Painter painter) {
    NodeStyles.getRegistry().register(configuration, painter);
    NodeStyles style = new NodeStyles();
    style.setConfiguration(configuration);
    RealizedGraph g = new RealizedGraph();
    g.setNodeRealizer(style);
    Node n = g.createSizedNode(60, 60, 40, 40, "");
    BufferedImage img = image();
    Graphics2D gfx = img.createGraphics();
    g.realizerOf(n).draw(gfx);
    gfx.dispose();
    return img;
  }

  @Test
  public void aRoundRectNodeWithShadowColorsItsBoxAndNotFarOutside() {
    BufferedImage img = paintNode("glossy", new RoundRectNodePainter());
    assertTrue(painted(img, 60, 60));
    // (78, 78) lies inside the box near its lower-right corner; (150, 150) and (10, 10) lie well
    // outside, so any shadow must stay close.
    assertTrue(painted(img, 78, 78));
    assertFalse(painted(img, 150, 150));
    assertFalse(painted(img, 10, 10));
  }

  @Test
  public void aShapePainterPaintsItsShapeOnly() {
    ShapeNodePainter2 ellipse = new ShapeNodePainter2(ShapeNodePainter2.ELLIPSE);
    BufferedImage img = paintNode("ellipse", ellipse);
    assertTrue(painted(img, 60, 60));
    // (42, 42) is in the box but outside the ellipse: it is about 25.5 from the center (60, 60),
    // and the radius is 20.
    assertFalse(painted(img, 42, 42));
    NodeStyles n = new NodeStyles();
    n.setConfiguration("ellipse");
    n.setFrame(40, 40, 40, 40);
    assertTrue(n.contains(60, 60));
    assertFalse(n.contains(42, 42));
  }

  @Test
  public void anEdgePaintsItsPathWithItsLabel() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(20, 100);
    Node b = g.createNodeAt(180, 100);
    PolyLineRealizer r = new PolyLineRealizer();
    g.createEdgeWithRealizer(a, b, r);
    EdgeLabel label = r.getLabel();
    label.setText("edge");
    BufferedImage img = image();
    Graphics2D gfx = img.createGraphics();
    r.draw(gfx);
    gfx.dispose();
    assertTrue(painted(img, 60, 100));
    assertFalse(painted(img, 60, 150));
    boolean text = false;
    // Scans the label's bounding rectangle for a painted pixel.
    for (int x = (int) label.getX(); x < label.getX() + label.getWidth(); x++) {
      for (int y = (int) label.getY(); y < label.getY() + label.getHeight(); y++) {
        // Row 100 carries the edge line between the nodes, so it is left out and a hit must come
        // from the label.
        text |= painted(img, x, y) && y != 100;
      }
    }
    assertTrue(text);
  }

  @Test
  public void aLabelIsPaintedByTheRendererOfItsConfiguration() {
    NodeStyles.getRegistry().register("filled", new LabelRendererDelegate() {
      public void paintBox(Label l, Graphics2D gfx, double x, double y, double width, double height) {
        gfx.setColor(Color.red);
        gfx.fill(new Rectangle2D.Double(x, y, width, height));
      }
    });
    RealizedGraph g = new RealizedGraph();
    Node n = g.createLabeledNodeAt(100, 100, "label");
    NodeLabel label = g.realizerOf(n).getLabel();
    label.setConfiguration("filled");
    BufferedImage img = image();
    Graphics2D gfx = img.createGraphics();
    g.realizerOf(n).draw(gfx);
    gfx.dispose();
    // One pixel in from the label's corner must be red, showing that paintBox got the label's box.
    assertEquals(Color.red.getRGB(), img.getRGB((int) label.getX() + 1, (int) label.getY() + 1));
  }

  @Test
  public void aCompositeDrawablePaintsItsChildren() {
    CompositeDrawable all = new CompositeDrawable();
    all.addChild(new StyledShape(new Rectangle2D.Double(10, 10, 20, 20), Color.red));
    all.addChild(new StyledShape(new Rectangle2D.Double(100, 100, 20, 20), Color.blue, Color.black));
    // The union of (10, 10, 20, 20) and (100, 100, 20, 20) runs from 10 to 120 on both axes.
    assertEquals(new Rectangle(10, 10, 110, 110), all.getBounds());
    BufferedImage img = image();
    Graphics2D gfx = img.createGraphics();
    all.paint(gfx);
    gfx.dispose();
    assertEquals(Color.red.getRGB(), img.getRGB(20, 20));
    assertEquals(Color.blue.getRGB(), img.getRGB(110, 110));
    // (60, 60) lies between the two shapes.
    assertFalse(painted(img, 60, 60));
  }

  @Test
  public void aFillPaintWinsOverTheFillColor() {
    StyledShape shape = new StyledShape(new Rectangle2D.Double(10, 10, 20, 20), Color.red, Color.green, null, null);
    BufferedImage img = image();
    Graphics2D gfx = img.createGraphics();
    shape.paint(gfx);
    gfx.dispose();
    assertEquals(Color.green.getRGB(), img.getRGB(20, 20));
  }

  @Test
  public void aShapeGivesBackTheGradientItFound() {
    Graphics2D gfx = image().createGraphics();
    GradientPaint gradient = new GradientPaint(0, 0, Color.red, 50, 50, Color.blue);
    gfx.setPaint(gradient);
    // assertSame checks that painting puts back the same gradient object it found on the graphics.
    new StyledShape(new Rectangle2D.Double(10, 10, 20, 20), Color.green, Color.black).paint(gfx);
    assertSame(gradient, gfx.getPaint());
    gfx.dispose();
  }
}
