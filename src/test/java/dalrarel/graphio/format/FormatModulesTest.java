/*
 * Drives the file modules through the order that run keeps: setUrl with a file URL first, then
 * start on a graph. Graph formats are round-tripped by running an output module and then its
 * matching input module over one temp file. Image exports are read back with ImageIO to check
 * width and height, JPEG quality, GIF transparency and tiling. The tests also require that the
 * graph's view is its current handler again both after a successful run and after a run that
 * fails.
 */
package dalrarel.graphio.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import dalrarel.core.base.Node;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

public class FormatModulesTest {

  /**
   * Every call builds a fresh graph with two labeled nodes, b filled red, and one edge from a to
   * b, so a reader can be checked for keeping b second and as the edge's target.
   */
  private static RealizedGraph graph() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createSizedNode(100, 50, 40, 20, "a");
    Node b = g.createSizedNode(200, 150, 40, 40, "b");
    g.realizerOf(b).setFillColor(Color.red);
    g.createEdge(a, b);
    return g;
  }

  /**
   * The URL must be set before start; the failing-run test shows that start throws
   * IllegalStateException when neither the module nor the graph has one.
   */
  private static void run(AbstractGraphIo module, RealizedGraph g, File file) throws IOException {
    module.setUrl(file.toURI().toURL());
    module.start(g);
  }

  @Test
  public void graphFilesRoundTripThroughTheirModules() throws IOException {
    // Each row pairs the writer in column 0 with the reader in column 1 of the same format.
    AbstractGraphIo[][] modules = {
      {new GmlOutput(), new GmlInput()},
      {new XgmlOutput(), new XgmlInput()},
      {new TgfOutput(), new TgfInput()},
      {new YgfOutput(), new YgfInput()},
    };
    for (int i = 0; i < modules.length; i++) {
      // Every pair reuses one temp file, which the finally block deletes even when an assertion
      // fails.
      File file = File.createTempFile("graph", ".txt");
      try {
        run(modules[i][0], graph(), file);
        RealizedGraph h = new RealizedGraph();
        run(modules[i][1], h, file);
        // The writer's module name serves as the assertion message, so a failure names the format.
        String name = modules[i][0].getModuleName();
        assertEquals(name, 2, h.nodeCount());
        assertEquals(name, 1, h.edgeCount());
        assertEquals(name, "b", h.getNodeLabelText(h.getNodeArray()[1]));
        assertEquals(name, h.getNodeArray()[1], h.edges().edge().target());
      } finally {
        file.delete();
      }
    }
  }

  @Test
  public void tgfInputDropsNodeLabelsWhenAsked() throws IOException {
    File file = File.createTempFile("graph", ".tgf");
    try {
      run(new TgfOutput(), graph(), file);
      TgfInput in = new TgfInput();
      // With IGNORE_NODE_LABELS set to TRUE, the reader must leave node a's label empty even
      // though the file holds "a".
      in.getOptionHandler().getItem("IGNORE_NODE_LABELS").setValue(Boolean.TRUE);
      RealizedGraph h = new RealizedGraph();
      run(in, h, file);
      assertEquals("", h.getNodeLabelText(h.getNodeArray()[0]));
    } finally {
      file.delete();
    }
  }

  /** Runs an image export module on a graph shown in a view, and reads the image back. */
  private static BufferedImage export(AbstractGraphIo module, RealizedGraph g, String suffix) throws IOException {
    // The panel is not kept; building it is enough to make it the graph's current handler, as the
    // later tests check.
    new OverviewPanel(g);
    File file = File.createTempFile("image", "." + suffix);
    try {
      run(module, g, file);
      return ImageIO.read(file);
    } finally {
      file.delete();
    }
  }

  @Test
  public void imageModulesWriteImagesOfTheAskedSize() throws IOException {
    // JpgImageIoExport and JpgExport both write .jpg, and GifImageIoExport and GifExport both
    // write .gif, so the two image paths of each format are checked against the same rules.
    AbstractGraphIo[] modules = {new PngImageIoExport(), new BmpImageIoExport(), new GifImageIoExport(),
        new JpgImageIoExport(), new JpgExport(), new GifExport()};
    String[] suffixes = {"png", "bmp", "gif", "jpg", "jpg", "gif"};
    for (int i = 0; i < modules.length; i++) {
      // USE_CUSTOM_WIDTH makes CUSTOM_WIDTH set the image width to 300, and the height then
      // follows from the graph's aspect ratio.
      modules[i].getOptionHandler().getItem("SIZE").setValue("USE_CUSTOM_WIDTH");
      modules[i].getOptionHandler().getItem("CUSTOM_WIDTH").setValue(Integer.valueOf(300));
      RealizedGraph g = graph();
      BufferedImage image = export(modules[i], g, suffixes[i]);
      assertEquals(modules[i].getModuleName(), 300, image.getWidth());
      // The expected height scales the bounds padded by 30 in each direction; for example, bounds
      // of 140 by 130 become 170 by 160, so the height is (int) (300 * 160 / 170) = 282.
      int bw = g.getBounds().width + 30;
      int bh = g.getBounds().height + 30;
      assertEquals(modules[i].getModuleName(), (int) (300.0 * bh / bw), image.getHeight());
      // the graph's view is the current one again
      assertTrue(g.getCurrentHandler() instanceof OverviewPanel);
    }
  }

  @Test
  public void imageModulesGiveTheGraphItsViewBackWhenTheRunFails() {
    // These three modules fail in start without a URL, and the assertion after the catch requires
    // the view to be current again anyway.
    AbstractGraphIo[] modules = {new GifExport(), new JpgExport(), new PngImageIoExport()};
    for (int i = 0; i < modules.length; i++) {
      RealizedGraph g = graph();
      OverviewPanel view = new OverviewPanel(g);
      try {
        // neither the module nor the graph has a URL
        modules[i].start(g);
        fail();
      } catch (IllegalStateException expected) {
      }
      assertSame(modules[i].getModuleName(), view, g.getCurrentHandler());
    }
  }

  @Test
  public void jpgQualityOptionChangesTheFile() throws IOException {
    long[] sizes = new long[2];
    // The same graph is written at quality 95 and at quality 5, and the lower quality must give
    // the strictly smaller file.
    int[] qualities = {95, 5};
    for (int i = 0; i < 2; i++) {
      JpgExport jpg = new JpgExport();
      jpg.getOptionHandler().getItem("QUALITY").setValue(Integer.valueOf(qualities[i]));
      RealizedGraph g = graph();
      new OverviewPanel(g);
      File file = File.createTempFile("image", ".jpg");
      run(jpg, g, file);
      sizes[i] = file.length();
      file.delete();
    }
    assertTrue(sizes[1] < sizes[0]);
  }

  @Test
  public void gifBackgroundIsTransparentOnlyWhenAsked() throws IOException {
    boolean[] transparent = {true, false};
    for (int i = 0; i < 2; i++) {
      GifExport gif = new GifExport();
      gif.getOptionHandler().getItem("TRANSPARENT_BACKGROUND").setValue(Boolean.valueOf(transparent[i]));
      BufferedImage image = export(gif, graph(), "gif");
      // Shifting right by 24 isolates the alpha byte of the ARGB pixel at (1, 1), which must be 0
      // with a transparent background and 255 otherwise.
      assertEquals(transparent[i] ? 0 : 255, image.getRGB(1, 1) >>> 24);
    }
  }

  @Test
  public void tiledExportWritesTilesAndAnHtmlTable() throws IOException {
    PngImageIoExport png = new PngImageIoExport();
    // With tiling and the HTML table both on, the one target file name is split into tile files
    // plus an HTML page in the same directory.
    png.getOptionHandler().getItem("TILING_ACTIVE").setValue(Boolean.TRUE);
    png.getOptionHandler().getItem("GENERATE_HTML_TABLE").setValue(Boolean.TRUE);
    RealizedGraph g = graph();
    new OverviewPanel(g);
    File dir = Files.createTempDirectory("tiles").toFile();
    run(png, g, new File(dir, "graph.png"));
    File[] files = dir.listFiles();
    // The directory must hold exactly five files: graph.html and four others, one of which is
    // named graph_1_1.png according to the next check.
    assertEquals(5, files.length);
    assertTrue(new String(Files.readAllBytes(new File(dir, "graph.html").toPath())).indexOf("graph_1_1.png") > 0);
    for (int i = 0; i < files.length; i++) {
      files[i].delete();
    }
    dir.delete();
  }
}
