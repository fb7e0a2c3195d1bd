/*
 * Renders the current graph into an image file using the ImageIO writer given to the constructor.
 * The writer is kept until getIoHandler first calls createIoHandler, which wraps it in an
 * ImageIOWriter. mainrun activates the ImageIOWriter's own view and applies the viewport options
 * through prepareView. It then sets antialiasing, optionally wraps the handler for tiling, lends
 * the old view mode to the new view and writes through the inherited mainrun.
 */
package dalrarel.graphio.format;

import javax.imageio.ImageWriter;

import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;
import graph.animation.GraphViewBase;
import dalrarel.binding.BindingContext;
import dalrarel.graphio.ImageIOWriter;
import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.TilingHandler;
import dalrarel.graphio.ImageRenderSettings;

/**
 * Exports a graph to different image formats via the ImageIO API.
 */
public class ImageIoExport extends AbstractGraphIo {
  private static final String IMAGEIO_OUTPUT_KEY = "IMAGEIO_OUTPUT";

  /**
   * The name for the antialiasing option.
   */
  private static final String ANTIALIASING_KEY = "ANTIALIASING";

   /**
   * The name for the ImageIO group key.
   */
  private static final String IMAGE_KEY = "IMAGE";

  private ImageRenderSettings viewSettings2;
  /**
   * Only read by createIoHandler, which getIoHandler calls while no handler is set.
   */
  private ImageWriter imageWriter;

  /**
   * Creates a new instance of ImageIoExport.
   * @param imageWriter the ImageWriter to be used for writing.
   */
  public ImageIoExport(final ImageWriter imageWriter) {
    super("IMAGEIO_OUTPUT", "[CD]", "ImageIO Export");
    this.viewSettings2 = new ImageRenderSettings();
    this.imageWriter = imageWriter;
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected BindingContext createOptionHandler() {
    BindingContext bindingContext = new BindingContext(IMAGEIO_OUTPUT_KEY);

    bindingContext.addGroup(VIEWPORT_KEY);
    addViewOptions(bindingContext);

    bindingContext.addGroup(IMAGE_KEY);
    // Antialiasing defaults to on; mainrun copies it onto the ImageIOWriter before writing, also
    // when tiling wraps that writer.
    bindingContext.addBoolOption(ANTIALIASING_KEY, true);

    bindingContext.addGroup(TILING_KEY);
    addTilingOptions(bindingContext);
    return bindingContext;
  }

  protected GraphFormat createIoHandler() {
    return new ImageIOWriter(imageWriter);
  }

  protected void mainrun() {
    ImageIOWriter imageio = (ImageIOWriter) getIoHandler();

    RealizedGraph currentGraph = getGraph2D();

    OverviewPanel newView = imageio.createView(currentGraph);
    OverviewPanel oldView = getGraph2DView();
    currentGraph.setActiveHandler(newView);
    // Reaching this try means newView is already active, so the finally block must run to switch
    // back to oldView.
    try {
    prepareView(newView, oldView);

    newView.setOverlay(oldView.getOverlay());

    BindingContext bindingContext = getOptionHandler();
    imageio.setAntialiasing(bindingContext.getBoolean(ANTIALIASING_KEY));

    if (bindingContext.getBoolean(TILING_ACTIVE_KEY)) {
      TilingHandler handler = new TilingHandler(getIoHandler());
      handler.setColumnCount(bindingContext.getInt(TILE_COLUMN_COUNT_KEY));
      handler.setRowCount(bindingContext.getInt(TILE_ROW_COUNT_KEY));
      handler.setGenerateHtmlTable(bindingContext.getBoolean(GENERATE_HTML_TABLE_KEY));
      setIoHandler(handler);
    }

    GraphViewBase oldViewMode = oldView.getViewMode();
    if( oldViewMode instanceof GraphViewBase) {
      GraphViewBase oviewMode = (GraphViewBase) oldViewMode;
      oviewMode.setView(newView);
      newView.setViewMode(oviewMode);
      try {
        super.mainrun();
      } finally {
        oviewMode.setView(oldView);
      }
    } else {
      super.mainrun();
    }

    } finally {
    // Reinstalls the unwrapped writer so the cast at the start of the next run still holds.
    setIoHandler(imageio);
    currentGraph.removeHandler(currentGraph.getCurrentHandler());
    currentGraph.setActiveHandler(oldView);
    }
  }
}
