/*
 * Renders the current graph into a GIF file through a separate export view and then restores the
 * on-screen state. createOptionHandler defines the viewport, GIF and tiling options. mainrun
 * activates the GifFormat's view, lets prepareView copy the size, margin, scale and clip choices
 * onto it, and leaves the write to the inherited mainrun. A tiling wrapper replaces the GifFormat
 * for one run only, because the finally block reinstalls it.
 */
package dalrarel.graphio.format;

import dalrarel.binding.BindingContext;
import dalrarel.graphio.GifFormat;
import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.TilingHandler;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;
import graph.animation.GraphViewBase;

/**
 * Writes the graph to gif.
 */
public class GifExport extends AbstractGraphIo {
  private static final String GIF_OUTPUT_KEY = "GIF_OUTPUT";

  private static final String GIF_KEY = "GIF";
  /**
   * The name for the transparent background option.
   */
  private static final String TRANSPARENT_BACKGROUND_KEY = "TRANSPARENT_BACKGROUND";


  /**
   * Creates a new instance of GifExport.
   */
  public GifExport() {
    super("GIF_OUTPUT", "[AB]", "GIF Export");
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected BindingContext createOptionHandler() {
    BindingContext bindingContext = new BindingContext(GIF_OUTPUT_KEY);
    bindingContext.addGroup(VIEWPORT_KEY);
    addViewOptions(bindingContext);
    bindingContext.addGroup(GIF_KEY);
    bindingContext.addBoolOption(TRANSPARENT_BACKGROUND_KEY, false);

    bindingContext.addGroup(TILING_KEY);
    addTilingOptions(bindingContext);
    return bindingContext;
  }

  protected GraphFormat createIoHandler() {
    return new GifFormat();
  }

  protected void mainrun() {
    GifFormat gifio = (GifFormat) getIoHandler();

    RealizedGraph currentGraph = getGraph2D();

    OverviewPanel newView = gifio.createView(currentGraph);
    OverviewPanel oldView = getGraph2DView();

    currentGraph.setActiveHandler(newView);
    // The try makes sure that a failed preparation or write still restores the handler and the
    // active view.
    try {
    prepareView(newView, oldView);

    newView.setOverlay(oldView.getOverlay());

    BindingContext bindingContext = getOptionHandler();
    // The view of the GIF handler has a transparent background; without the option it gets the
    // plain background of a view.
    if (!bindingContext.getBoolean(TRANSPARENT_BACKGROUND_KEY)) {
      newView.setBackgroundRenderer(null);
    }
    if (bindingContext.getBoolean(TILING_ACTIVE_KEY)) {
      TilingHandler handler = new TilingHandler(getIoHandler());
      handler.setColumnCount(bindingContext.getInt(TILE_COLUMN_COUNT_KEY));
      handler.setRowCount(bindingContext.getInt(TILE_ROW_COUNT_KEY));
      handler.setGenerateHtmlTable(bindingContext.getBoolean(GENERATE_HTML_TABLE_KEY));
      // The inherited mainrun fetches the handler through getIoHandler, so setting it here routes
      // the write through the tiling wrapper.
      setIoHandler(handler);
    }

    if (!bindingContext.getBoolean(TRANSPARENT_BACKGROUND_KEY)) {
      GraphViewBase oldViewMode = oldView.getViewMode();
      // This test fails only for a null view mode; otherwise the mode is lent to the export view
      // and pointed back at oldView even if writing throws.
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
    } else {
      super.mainrun();
    }

    } finally {
    setIoHandler(gifio);
    // Drops the graph's current handler and makes oldView active again.
    currentGraph.removeHandler(currentGraph.getCurrentHandler());
    currentGraph.setActiveHandler(oldView);
    }
  }

}
