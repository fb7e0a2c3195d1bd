/*
 * Renders the current graph into a JPEG file through the JpgIoHandler's own view, using the
 * viewport, JPEG and tiling options defined in createOptionHandler. mainrun activates that view,
 * applies the viewport settings and passes quality and antialiasing to the handler. It may swap in
 * a TilingHandler, then lets the inherited mainrun write to the file of the module's URL or, if
 * none is set, the graph's URL. The finally block undoes the handler swap and reactivates the old
 * view.
 */
package dalrarel.graphio.format;

import dalrarel.binding.BindingContext;
import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.JpgIoHandler;
import dalrarel.graphio.TilingHandler;
import dalrarel.graphio.ImageRenderSettings;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;
import graph.animation.GraphViewBase;

/**
 * Writes the graph to jpg.
 */
public class JpgExport extends AbstractGraphIo {
  private static final String JPG_OUTPUT_KEY = "JPG_OUTPUT";

  private static final String JPG_KEY = "JPG";
  /**
   * The name for the quality option.
   */
  private static final String QUALITY_KEY = "QUALITY";
  /**
   * The name for the antialiasing option.
   */
  private static final String ANTIALIASING_KEY = "ANTIALIASING";

  private ImageRenderSettings viewSettings3;


  /**
   * Creates a new instance of JpgExport.
   */
  public JpgExport() {
    super("JPG_OUTPUT", "[AB]", "JPG Export");
    this.viewSettings3 = new ImageRenderSettings();
    setMode(FILE_MODE);
    setBackupRealizersEnabled(false);
  }

  protected BindingContext createOptionHandler() {
    BindingContext bindingContext = new BindingContext(JPG_OUTPUT_KEY);
    bindingContext.addGroup(VIEWPORT_KEY);
    addViewOptions(bindingContext);
    bindingContext.addGroup(JPG_KEY);
    // Quality is an integer from 1 to 100 with default 75; mainrun turns it into a fraction for
    // the handler.
    bindingContext.addInt(QUALITY_KEY, 75, 1, 100);
    bindingContext.addBoolOption(ANTIALIASING_KEY, true);

    bindingContext.addGroup(TILING_KEY);
    addTilingOptions(bindingContext);
    return bindingContext;
  }

  protected GraphFormat createIoHandler() {
    return new JpgIoHandler();
  }

  protected void mainrun() {
    JpgIoHandler jpgio = (JpgIoHandler) getIoHandler();

    RealizedGraph currentGraph = getGraph2D();

    OverviewPanel newView = jpgio.createView(currentGraph);

    OverviewPanel oldView = getGraph2DView();
    currentGraph.setActiveHandler(newView);
    try {
    prepareView(newView, oldView);

    newView.setOverlay(oldView.getOverlay());


    BindingContext bindingContext = getOptionHandler();
    // Scales the percentage to the range 0.01 to 1.0, so the default 75 becomes 0.75.
    jpgio.setQuality(.01f * bindingContext.getInt(QUALITY_KEY));
    jpgio.setAntialiasing(bindingContext.getBoolean(ANTIALIASING_KEY));

    if (bindingContext.getBoolean(TILING_ACTIVE_KEY)) {
      TilingHandler handler = new TilingHandler(getIoHandler());
      handler.setColumnCount(bindingContext.getInt(TILE_COLUMN_COUNT_KEY));
      handler.setRowCount(bindingContext.getInt(TILE_ROW_COUNT_KEY));
      handler.setGenerateHtmlTable(bindingContext.getBoolean(GENERATE_HTML_TABLE_KEY));
      setIoHandler(handler);
    }

    GraphViewBase oldViewMode = oldView.getViewMode();
    // Only a null view mode skips this branch; the old mode temporarily draws into newView and is
    // set back to oldView whatever the write does.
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
    // Puts back the plain JpgIoHandler so the next run's cast succeeds and the tiling wrapper is
    // applied only once.
    setIoHandler(jpgio);
    currentGraph.removeHandler(currentGraph.getCurrentHandler());
    currentGraph.setActiveHandler(oldView);
    }
  }
}
