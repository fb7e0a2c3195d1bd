package dalrarel.graphio.format;

import java.io.IOException;
import java.net.URL;

import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;
import dalrarel.binding.BindingContext;
import dalrarel.binding.BindingManager;
import dalrarel.graph.binding.DoublePropertyKeys;
import dalrarel.graph.binding.PropertyKeys;
import dalrarel.graph.util.Logger;
import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.ImageRenderSettings;
import dalrarel.graph.transform.Module;

/**
 * Base class for all the import and export modules.
 */
public abstract class AbstractGraphIo extends Module {
  /**
   * The internal GraphFormat.
   */
  private GraphFormat ioHandler;

  /**
   * Describes the view settings.
   */
  protected ImageRenderSettings viewSettings;


  /**
   * Mode in which the graph is written to the file of the URL.
   */
  public static final byte FILE_MODE = 0;

  /**
   * Mode in which the graph is read from the URL.
   */
  public static final byte URL_MODE = 1;

  /**
   * Specifies whether the graph is to be read from an URL or written to a file.
   */
  private byte mode = FILE_MODE;

  /**
   * An explicit URL; when null, mainrun falls back to the graph's own URL.
   */
  private URL url;

  /**
   * The name for the group that stores all properties for export size, panning and clip.
   */
  protected static final String VIEWPORT_KEY = "VIEWPORT";

  /**
   * The name for the size option.
   */
  protected static final String SIZE_KEY = "SIZE";

  /**
   * The name of the original size option.
   */
  protected static final String USE_ORIGINAL_SIZE_KEY = "USE_ORIGINAL_SIZE";

  /**
   * The name of the custom width size option.
   */
  protected static final String USE_CUSTOM_WIDTH_KEY = "USE_CUSTOM_WIDTH";

  /**
   * The name of the custom height size option.
   */
  protected static final String USE_CUSTOM_HEIGHT_KEY = "USE_CUSTOM_HEIGHT";

  /**
   * The name for the custom width option.
   */
  protected static final String CUSTOM_WIDTH_KEY = "CUSTOM_WIDTH";

  /**
   * The name for the custom height option.
   */
  protected static final String CUSTOM_HEIGHT_KEY = "CUSTOM_HEIGHT";

  /**
   * The name for the margin option.
   */
  protected static final String MARGIN_KEY = "MARGIN";

  /**
   * The name for the scalingfactor option.
   */
  protected static final String SCALING_FACTOR_KEY = "SCALING_FACTOR";

  /**
   * The name for the group that stores all properties for the clipping.
   */
  protected static final String CLIP_REGION_KEY = "CLIP_REGION";

  /**
   * The name for the clip view option.
   */
  protected static final String CLIP_VIEW_KEY = "CLIP_VIEW";

  /**
   * The name for the clip graph option.
   */
  protected static final String CLIP_GRAPH_KEY = "CLIP_GRAPH";

  /**
   * The name for the group that stores all properties for the tiling.
   */
  protected static final String TILING_KEY = "TILING";

  /**
   * The name for the tiling activation option.
   */
  protected static final String TILING_ACTIVE_KEY = "TILING_ACTIVE";

  /**
   * The name for the column count option.
   */
  protected static final String TILE_COLUMN_COUNT_KEY = "TILE_COLUMN_COUNT";

  /**
   * The name for the row count option.
   */
  protected static final String TILE_ROW_COUNT_KEY = "TILE_ROW_COUNT";

  /**
   * The name for the html table option.
   */
  protected static final String GENERATE_HTML_TABLE_KEY = "GENERATE_HTML_TABLE";

  /**
   * Creates a new instance of this class.
   * @param name      the name of this module
   * @param author the author tag of this module
   * @param label a short string which describes this module's purpose
   */
  protected AbstractGraphIo(String name, String author, String label) {
    // Subclasses call setMode after this; the mode stays FILE_MODE until then.
    super(name, author, label);
    viewSettings = new ImageRenderSettings();
  }

  /**
   * Sets the mode of this module.
   * @param mode the mode
   */
  protected void setMode(final byte mode) {
    this.mode = mode;
  }

  /**
   * Reads settings from the module options and writes these to {@link #viewSettings}
   * and initializes newView to reflect the choosen settings.
   *
   * @param newView the view containing the modifications made
   * @param oldView the predecessor of newView
   */
  protected void prepareView(final OverviewPanel newView, final OverviewPanel oldView) {
    // Must run after the graph's view is switched, since the graph is taken from newView.
    readViewSettings();
    viewSettings.setGraph(newView.getGraph());
    viewSettings.setView(oldView);
    viewSettings.applyTo(newView);
  }

  /**
   * Adds view specific options to the list of options.
   * @param bindingContext the list of options
   */
  protected void addViewOptions(BindingContext bindingContext) {
    // The bindings below tie each custom size field to its size choice.
    BindingManager bindingManager = new BindingManager(bindingContext);

    bindingContext.addChoice(SIZE_KEY,
        new String[]{
          USE_ORIGINAL_SIZE_KEY,
          USE_CUSTOM_WIDTH_KEY,
          USE_CUSTOM_HEIGHT_KEY,
        }, viewSettings.getAspectMode());
    // CUSTOM_WIDTH is bound to the USE_CUSTOM_WIDTH choice of SIZE.
    bindingContext.addOption(CUSTOM_WIDTH_KEY, viewSettings.getWidth()).setProperty(PropertyKeys.DEFAULT_VALUE_KEY, new Integer(1));
    bindingManager.bindProperty(SIZE_KEY, USE_CUSTOM_WIDTH_KEY, CUSTOM_WIDTH_KEY);
    bindingContext.addOption(CUSTOM_HEIGHT_KEY, viewSettings.getHeight()).setProperty(PropertyKeys.DEFAULT_VALUE_KEY, new Integer(1));
    bindingManager.bindProperty(SIZE_KEY, USE_CUSTOM_HEIGHT_KEY, CUSTOM_HEIGHT_KEY);
    bindingContext.addOption(MARGIN_KEY, viewSettings.getMargin());
    bindingContext.addChoice(CLIP_REGION_KEY,
        new String[]{
          CLIP_GRAPH_KEY,
          CLIP_VIEW_KEY,
        }, viewSettings.getSizeMode());
    // The option's minimum matches the clamp in readViewSettings, which keeps the scaling factor
    // positive.
    bindingContext.addOption(SCALING_FACTOR_KEY, viewSettings.getScale()).setProperty(DoublePropertyKeys.MIN_VALUE_KEY, new Double(1E-07));
  }

  /**
   * Adds tiling specific options to the list of options.
   * @param bindingContext the  list of options
   */
  protected void addTilingOptions(BindingContext bindingContext) {
    BindingManager bindingManager = new BindingManager(bindingContext);

    bindingContext.addBoolOption(TILING_ACTIVE_KEY, false);
    // The column and row counts start at 2 and are bound to TILING_ACTIVE being true.
    bindingContext.addOption(TILE_COLUMN_COUNT_KEY, 2).setProperty(PropertyKeys.DEFAULT_VALUE_KEY, new Integer(0));
    bindingContext.addOption(TILE_ROW_COUNT_KEY, 2).setProperty(PropertyKeys.DEFAULT_VALUE_KEY, new Integer(0));
    bindingContext.addBoolOption(GENERATE_HTML_TABLE_KEY, false);

    bindingManager.bindProperty(TILING_ACTIVE_KEY, Boolean.TRUE, TILE_COLUMN_COUNT_KEY);
    bindingManager.bindProperty(TILING_ACTIVE_KEY, Boolean.TRUE, TILE_ROW_COUNT_KEY);
    bindingManager.bindProperty(TILING_ACTIVE_KEY, Boolean.TRUE, GENERATE_HTML_TABLE_KEY);
  }

  /**
   * Collects settings from the module and stores them in {@link #viewSettings}.
   */
  protected void readViewSettings() {
    BindingContext bindingContext = getOptionHandler();

    // An option value matching none of these branches leaves the previous size mode in place.
    if (bindingContext.getString(SIZE_KEY).equals(USE_ORIGINAL_SIZE_KEY)) {
      viewSettings.setAspectMode(ImageRenderSettings.ASPECT_FREE);
    } else if (bindingContext.getString(SIZE_KEY).equals(USE_CUSTOM_WIDTH_KEY)) {
      viewSettings.setAspectMode(ImageRenderSettings.ASPECT_FIXED_WIDTH);
    } else if (bindingContext.getString(SIZE_KEY).equals(USE_CUSTOM_HEIGHT_KEY)) {
      viewSettings.setAspectMode(ImageRenderSettings.ASPECT_FIXED_HEIGHT);
    }

    // Clamped to at least 1, so 0 or a negative value becomes 1.
    viewSettings.setWidth(Math.max(bindingContext.getInt(CUSTOM_WIDTH_KEY), 1));
    viewSettings.setHeight(Math.max(bindingContext.getInt(CUSTOM_HEIGHT_KEY), 1));
    // The margin is not clamped, so a negative value is passed on unchanged.
    viewSettings.setMargin(bindingContext.getInt(MARGIN_KEY));

    // Clamped to at least 1E-07, so 0 or a negative factor never reaches the view settings.
    viewSettings.setScale(Math.max(bindingContext.getDouble(SCALING_FACTOR_KEY), 1E-07));

    // An option value matching neither branch leaves the previous clip mode in place.
    if (bindingContext.getString(CLIP_REGION_KEY).equals(CLIP_GRAPH_KEY)) {
      viewSettings.setSizeMode(ImageRenderSettings.MODE_GRAPH_BOUNDS);
    } else if (bindingContext.getString(CLIP_REGION_KEY).equals(CLIP_VIEW_KEY)) {
      viewSettings.setSizeMode(ImageRenderSettings.MODE_VIEW_SIZE);
    }
  }

  /**
   * Returns the mode of this module.
   * @return the mode of this module
   */
  public byte getMode() {
    return mode;
  }

  /**
   * Sets the URL of this module.
   * @param url the URL of this module
   */
  public void setUrl(URL url) {
    this.url = url;
  }

  /**
   * Returns the URL of this module.
   * @return the URL of this module
   */
  public URL getUrl() {
    return url;
  }

  /**
   * Returns the GraphFormat created by this module.
   * @return the GraphFormat created by this module
   */
  protected abstract GraphFormat createIoHandler();

  /**
   * Returns the GraphFormat of this module, creating it on first use.
   * @return the GraphFormat of this module
   */
  public GraphFormat getIoHandler() {
    // Lazily created; after setIoHandler(null) the next call makes a fresh handler.
    if (ioHandler == null) {
      ioHandler = createIoHandler();
    }
    return ioHandler;
  }

  /**
   * Sets the GraphFormat used by this module.
   * @param ioHandler the GraphFormat used by this module
   */
  protected void setIoHandler(final GraphFormat ioHandler) {
    this.ioHandler = ioHandler;
  }

  /**
   * Invokes this module's GraphFormat.
   * @see #getIoHandler()
   */
  protected void mainrun() {
    try {
      RealizedGraph graph = getGraph2D();

      URL url = getUrl();
      // The module URL takes precedence over the graph's URL.
      if (url == null) {
        url = graph.getUrl();
      }
      if (url == null) {
        // This is not caught below, so it reaches the caller.
        throw new IllegalStateException("No URL given");
      }

      switch (getMode()) {
        case FILE_MODE:
          // Only the path part of the URL is used, so the host and query are ignored.
          getIoHandler().writeFile(getGraph2D(), url.getFile());
          // Runs only after a successful write; an IOException skips it.
          getGraph2D().updateHandlers();
          break;
        case URL_MODE:
          getIoHandler().readUrl(getGraph2D(), url);
          break;
        // Any mode other than the two constants does nothing.
        default:
          break;

      }

    } catch (IOException e) {
      // The error is logged only when exceptionHappened returns true.
      if (exceptionHappened(e)) {
        Logger.warn(e);
      }
    } catch (OutOfMemoryError e) {
      if (exceptionHappened(e)) {
        Logger.warn(e);
      }
    }
  }

}
