package dalrarel.graphio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.ScrollPaneConstants;

import dalrarel.core.base.Cursor2;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeCursor;
import graph.animation.Drawable;
import graph.animation.Handler;
import graph.animation.OverviewPanel;
import graph.animation.PaintHook;
import graph.animation.RealizedGraph;

/**
 * Base class of the formats that export the drawing of a graph as an image. The image shows what
 * a view of the graph shows: its size is the size of the view, and the graph is drawn at the
 * view's zoom from its view point. The view is the current handler of the graph if that is an
 * {@link OverviewPanel}, such as a view made by {@link #createView(RealizedGraph)} and prepared
 * with {@link ImageRenderSettings#applyTo(OverviewPanel)}; otherwise a view of the whole graph
 * with the default {@link ImageRenderSettings} is used.
 */
public abstract class ImageOutputHandler extends GraphFormat
{
  /**
   * Applies to both shapes and text.
   */
  private boolean antialiasing = true;

  /**
   * Writes the image to the stream.
   */
  protected abstract void writeImage(BufferedImage image, OutputStream out) throws IOException;

  /**
   * Creates the image the drawing is painted into.
   */
  protected abstract BufferedImage createImage(int width, int height);

  /**
   * Whether lines and text are drawn with antialiasing; on by default.
   */
  public void setAntialiasing(boolean antialiasing)
  {
    this.antialiasing = antialiasing;
  }

  /**
   * Creates a view of the graph for exporting, without scroll bars. Like every view it is added to
   * the handlers of the graph.
   */
  public OverviewPanel createView(RealizedGraph graph)
  {
    OverviewPanel view = new OverviewPanel(graph);
    // With no scroll bars, the drawing area is the whole view, which gives the image its size.
    view.setScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    return view;
  }

  /**
   * Paints the graph as its view shows it into an image and writes the image.
   */
  public void write(RealizedGraph graph, OutputStream out) throws IOException
  {
    // Decided before exportView can make a view, so only a view made here is removed afterwards.
    boolean ownView = !(graph.getCurrentHandler() instanceof OverviewPanel);
    OverviewPanel view = exportView(graph);
    try
    {
      // The image has the size of the view in pixels.
      BufferedImage image = createImage(view.getWidth(), view.getHeight());
      Graphics2D g = image.createGraphics();
      try
      {
        paint(view, g);
      }
      finally
      {
        // The graphics are released before the image is written, even when painting fails.
        g.dispose();
      }
      writeImage(image, out);
    }
    finally
    {
      // A view made here is removed even when painting or writing fails. A view that was already
      // current is kept.
      if (ownView)
      {
        graph.removeHandler(view);
      }
    }
  }

  /**
   * The view whose drawing is exported: the current handler of the graph if it is a view,
   * otherwise a new view of the whole graph with the default settings, which the caller removes
   * from the handlers of the graph when it is done.
   */
  OverviewPanel exportView(RealizedGraph graph)
  {
    Handler current = graph.getCurrentHandler();
    if (current instanceof OverviewPanel)
    {
      return (OverviewPanel) current;
    }
    OverviewPanel view = createView(graph);
    // The default settings are fitted to this graph before they are applied.
    ImageRenderSettings settings = new ImageRenderSettings();
    settings.setGraph(graph);
    settings.applyTo(view);
    return view;
  }

  /**
   * Paints the background of the view, then, at the zoom and from the view point of the view, the
   * background renderer, the edges, the nodes, the overlays of the graph, the foreground of the
   * background renderer and the overlay of the view.
   */
  private void paint(OverviewPanel view, Graphics2D g)
  {
    Object hint = antialiasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF;
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialiasing
        ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    Color background = view.getCanvasComponent().getBackground();
    // White when the canvas has no background color.
    g.setColor(background != null ? background : Color.white);
    // Filled before the transform, in pixels, so the whole image is covered whatever the zoom.
    g.fillRect(0, 0, view.getWidth(), view.getHeight());

    RealizedGraph graph = view.getGraph();
    Point2D vp = view.getViewPoint2D();
    // Scale first, then translate, so a graph point p lands at (p - viewPoint) * zoom. With zoom 2
    // and view point (100, 50), the point (110, 60) lands at pixel (20, 20).
    g.scale(view.getZoom(), view.getZoom());
    g.translate(-vp.getX(), -vp.getY());
    PaintHook hook = view.getBackgroundRenderer();
    if (hook != null)
    {
      hook.paintBackground(g, graph);
    }
    // Edges are drawn before nodes, so the nodes cover the edge ends.
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
    {
      graph.edgeRealizerOf(ec.edge()).draw(g);
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      graph.realizerOf(nc.node()).draw(g);
    }
    // Graph overlays are drawn above nodes and edges but below the renderer's foreground.
    for (Cursor2 c = graph.getOverlays(); c.ok(); c.next())
    {
      ((Drawable) c.current()).paint(g);
    }
    if (hook != null)
    {
      hook.paintForeground(g, graph);
    }
    // The view's own overlay is drawn last, above everything else.
    if (view.getOverlay() != null)
    {
      view.getOverlay().paint(g);
    }
  }

  /**
   * Images are not read.
   */
  public boolean canRead()
  {
    return false;
  }

  /**
   * @throws IOException always: images are not read.
   */
  public void read(RealizedGraph graph, InputStream in) throws IOException
  {
    throw new IOException(getFormatName() + " cannot be read");
  }
}
