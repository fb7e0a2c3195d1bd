/*
 * Exports a small two-node graph through ImageIO-based handlers and reads the images back. It
 * checks image size against bounds, margin and scale, pixel colors, JPEG quality against file
 * size, and that tiled output covers the view and is joined by an HTML table. A view from the
 * handler, configured by ImageRenderSettings and made the graph's active handler, decides what is
 * drawn.
 */
package dalrarel.graphio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

import org.junit.Test;

import dalrarel.core.base.Node;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

public class ImageOutputHandlerTest {

  private static RealizedGraph graph() {
    RealizedGraph g = new RealizedGraph();
    // Nodes are placed by centre: a at (100, 50) with size 40 by 20, and b at (200, 150) with size
    // 40 by 40, filled red.
    Node a = g.createSizedNode(100, 50, 40, 20, null);
    Node b = g.createSizedNode(200, 150, 40, 40, null);
    g.realizerOf(b).setFillColor(Color.red);
    g.createEdge(a, b);
    return g;
  }

  private static ImageIOWriter writer(String suffix) {
    // Wraps the first ImageIO writer registered for the suffix. Iterator.next throws if there is
    // none.
    return new ImageIOWriter((ImageWriter) ImageIO.getImageWritersBySuffix(suffix).next());
  }

  /** Writes the graph through a view that the settings prepare, and reads the image back. */
  private static BufferedImage export(ImageOutputHandler handler, RealizedGraph g, ImageRenderSettings settings)
      throws IOException {
    OverviewPanel view = handler.createView(g);
    settings.setGraph(g);
    settings.applyTo(view);
    g.setActiveHandler(view);
    // The file takes the handler's extension. The finally block detaches the view and deletes the
    // file even when writing throws.
    File file = File.createTempFile("export", "." + handler.getExtension());
    try {
      handler.writeFile(g, file.getPath());
      return ImageIO.read(file);
    } finally {
      g.removeHandler(view);
      file.delete();
    }
  }

  @Test
  public void pngBmpAndGifImagesHaveTheSizeOfTheGraphWithMarginAndScale() throws IOException {
    RealizedGraph g = graph();
    Rectangle bounds = g.getBounds();
    ImageRenderSettings settings = new ImageRenderSettings();
    settings.setMargin(10);
    settings.setScale(2);
    String[] suffixes = {"png", "bmp", "gif"};
    for (int i = 0; i < suffixes.length; i++) {
      // The same settings, margin 10 and scale 2, apply to each format in turn.
      BufferedImage image = export(writer(suffixes[i]), g, settings);
      // the margin is in pixels of the image: 10 on each side
      assertEquals(suffixes[i], 2 * bounds.width + 20, image.getWidth());
      assertEquals(suffixes[i], 2 * bounds.height + 20, image.getHeight());
      // the centre of the red node
      int x = 2 * (200 - bounds.x) + 10;
      int y = 2 * (150 - bounds.y) + 10;
      assertEquals(suffixes[i], Color.red.getRGB(), image.getRGB(x, y));
      // A pixel near the bottom-left corner lies in the margin and must be white.
      assertEquals(suffixes[i], Color.white.getRGB(), image.getRGB(1, image.getHeight() - 2));
    }
  }

  @Test
  public void aLowerJpgQualityGivesASmallerFile() throws IOException {
    RealizedGraph g = graph();
    JpgIoHandler jpg = new JpgIoHandler();
    File file = File.createTempFile("export", ".jpg");
    try {
      jpg.setQuality(0.95f);
      jpg.writeFile(g, file.getPath());
      // The same file is overwritten, so its two lengths compare the qualities.
      long good = file.length();
      jpg.setQuality(0.05f);
      jpg.writeFile(g, file.getPath());
      assertTrue(file.length() < good);
      // without a view of the graph, the whole graph with the default margin of 15
      assertEquals(g.getBounds().width + 30, ImageIO.read(file).getWidth());
    } finally {
      file.delete();
    }
  }

  @Test
  public void tilesCoverTheImageAndTheHtmlTablePutsThemTogether() throws IOException {
    RealizedGraph g = graph();
    ImageIOWriter png = writer("png");
    OverviewPanel view = png.createView(g);
    ImageRenderSettings settings = new ImageRenderSettings();
    settings.setGraph(g);
    settings.applyTo(view);
    g.setActiveHandler(view);
    File dir = Files.createTempDirectory("tiles").toFile();
    TilingHandler tiles = new TilingHandler(png);
    // Two columns and three rows give six tiles named graph_row_column.png beside the target.
    tiles.setColumnCount(2);
    tiles.setRowCount(3);
    tiles.setGenerateHtmlTable(true);
    tiles.writeFile(g, new File(dir, "graph.png").getPath());

    int width = 0;
    for (int c = 0; c < 2; c++) {
      // Row 0's tiles must add up to the view's width, and column 1's tiles to its height.
      width += ImageIO.read(new File(dir, "graph_0_" + c + ".png")).getWidth();
    }
    int height = 0;
    for (int r = 0; r < 3; r++) {
      height += ImageIO.read(new File(dir, "graph_" + r + "_1.png")).getHeight();
    }
    assertEquals(view.getWidth(), width);
    assertEquals(view.getHeight(), height);
    String html = new String(Files.readAllBytes(new File(dir, "graph.html").toPath()));
    // Splitting on <tr> gives one piece more than there are rows.
    assertEquals(3, html.split("<tr>").length - 1);
    assertTrue(html.indexOf("<img src=\"graph_2_1.png\"") >= 0);
    // Files go first, as File.delete fails on a directory that is not empty.
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }
    dir.delete();
  }
}
