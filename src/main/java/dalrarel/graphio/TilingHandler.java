package dalrarel.graphio;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

/**
 * Writes the image of an image format as a grid of tiles, one file per tile, and optionally an
 * HTML page whose table puts the tiles together again. The tiles of a file
 * <code>name.ext</code> are <code>name_ROW_COLUMN.ext</code>, counted from 0; the page is
 * <code>name.html</code>. A stream holds one image only, so {@link #write(RealizedGraph,
 * OutputStream)} writes the whole image.
 */
public class TilingHandler extends GraphFormat
{
  private GraphFormat handler;
  private int columnCount = 2;
  private int rowCount = 2;
  private boolean generateHtmlTable;

  /**
   * Tiles the images that the given format writes.
   */
  public TilingHandler(GraphFormat handler)
  {
    this.handler = handler;
  }

  public void setColumnCount(int columnCount)
  {
    this.columnCount = columnCount;
  }

  public void setRowCount(int rowCount)
  {
    this.rowCount = rowCount;
  }

  public void setGenerateHtmlTable(boolean generateHtmlTable)
  {
    this.generateHtmlTable = generateHtmlTable;
  }

  public String getFormatName()
  {
    return handler.getFormatName();
  }

  public String getExtension()
  {
    return handler.getExtension();
  }

  public void write(RealizedGraph graph, OutputStream out) throws IOException
  {
    // A stream holds one image, so the whole image is written, not tiles.
    handler.write(graph, out);
  }

  /**
   * Writes the tiles, and the page if asked. The image is split into the given number of columns
   * and rows (at least one each) of equal size; the last ones may be smaller.
   */
  public void writeFile(RealizedGraph graph, String filename) throws IOException
  {
    // Only image formats can be tiled; any other format writes the file whole.
    if (!(handler instanceof ImageOutputHandler))
    {
      handler.writeFile(graph, filename);
      return;
    }
    // Decided before exportView can make a view, so only a view made here is removed afterwards.
    boolean ownView = !(graph.getCurrentHandler() instanceof OverviewPanel);
    OverviewPanel view = ((ImageOutputHandler) handler).exportView(graph);
    if (ownView)
    {
      // The tiles are drawn from the graph's current view, so a view made here is made active.
      graph.setActiveHandler(view);
    }
    int width = view.getWidth();
    int height = view.getHeight();
    Point2D viewPoint = view.getViewPoint2D();
    double zoom = view.getZoom();
    int columns = Math.max(1, columnCount);
    int rows = Math.max(1, rowCount);
    // Rounds up: a width of 1000 in 3 columns gives tiles 334 wide, with the last one 332.
    int tileWidth = (width + columns - 1) / columns;
    int tileHeight = (height + rows - 1) / rows;

    int dot = filename.lastIndexOf('.');
    // A dot counts only after the last separator, so "dir.v/file" has no suffix.
    String base = dot > filename.lastIndexOf(File.separatorChar) ? filename.substring(0, dot) : filename;
    String suffix = dot > filename.lastIndexOf(File.separatorChar) ? filename.substring(dot) : "";
    StringBuffer table = new StringBuffer();
    try
    {
      for (int r = 0; r < rows; r++)
      {
        table.append("<tr>");
        for (int c = 0; c < columns; c++)
        {
          int w = Math.min(tileWidth, width - c * tileWidth);
          int h = Math.min(tileHeight, height - r * tileHeight);
          // Skips tiles that start past the image: a width of 5 in 4 columns gives tiles 2 wide,
          // and column 3 would start at 6.
          if (w <= 0 || h <= 0)
          {
            continue;
          }
          String tile = base + "_" + r + "_" + c + suffix;
          view.setSize(w, h);
          // Tile offsets are in pixels and become graph units through the zoom. At zoom 2, a tile
          // 300 wide moves the view point by 150.
          view.setViewPoint(viewPoint.getX() + c * tileWidth / zoom, viewPoint.getY() + r * tileHeight / zoom);
          handler.writeFile(graph, tile);
          // The page refers to the tiles by file name only, so it must sit in their directory, as
          // base.html does.
          table.append("<td><img src=\"").append(new File(tile).getName()).append("\" width=\"")
              .append(w).append("\" height=\"").append(h).append("\"></td>");
        }
        table.append("</tr>\n");
      }
    }
    finally
    {
      // The view's size and view point are restored even when a tile fails.
      view.setSize(width, height);
      view.setViewPoint(viewPoint.getX(), viewPoint.getY());
      if (ownView)
      {
        graph.removeHandler(view);
      }
    }
    // The page is written only after all tiles were written.
    if (generateHtmlTable)
    {
      PrintWriter html = new PrintWriter(new FileWriter(base + ".html"));
      try
      {
        html.println("<html>");
        html.println("<body>");
        html.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        html.print(table);
        html.println("</table>");
        html.println("</body>");
        html.println("</html>");
      }
      finally
      {
        html.close();
      }
    }
  }

  /**
   * Tiles are not read.
   */
  public boolean canRead()
  {
    return false;
  }

  /**
   * @throws IOException always: tiles are not read.
   */
  public void read(RealizedGraph graph, InputStream in) throws IOException
  {
    throw new IOException(getFormatName() + " tiles cannot be read");
  }
}
