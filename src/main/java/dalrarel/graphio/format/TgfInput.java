/*
 * Imports a TGF file into the current graph through a TgfIoHandler. URL_MODE makes the inherited
 * mainrun read from the module's URL or, when none is set, from the graph's own URL.
 */
package dalrarel.graphio.format;

import dalrarel.binding.BindingContext;
import dalrarel.graphio.GraphFormat;
import dalrarel.graphio.TgfIoHandler;

/**
 * Reads a TGF file.
 */
public class TgfInput extends AbstractGraphIo {
  /**
   * Should node labels be dropped?
   */
  static final String IGNORE_NODE_LABELS_KEY = "IGNORE_NODE_LABELS";
  /**
   * Should edge labels be dropped?
   */
  static final String IGNORE_EDGE_LABELS_KEY = "IGNORE_EDGE_LABELS";

  /**
   * Creates a new instance of TgfInput.
   */
  public TgfInput() {
    super("TGF_INPUT", "[AB]", "TGF Import");
    setMode(URL_MODE);
  }

  protected BindingContext createOptionHandler() {
    BindingContext bindingContext = new BindingContext(getModuleName());
    bindingContext.addBoolOption(IGNORE_NODE_LABELS_KEY, false);
    bindingContext.addBoolOption(IGNORE_EDGE_LABELS_KEY, false);
    return bindingContext;
  }

  /**
   * Copies both label options onto the handler, which getIoHandler creates on its first call, so a
   * later read uses them.
   */
  protected void init() {
    BindingContext bindingContext = getOptionHandler();
    TgfIoHandler tgfio = (TgfIoHandler) getIoHandler();
    tgfio.setIgnoreNodeLabels(bindingContext.getBoolean(IGNORE_NODE_LABELS_KEY));
    tgfio.setIgnoreEdgeLabels(bindingContext.getBoolean(IGNORE_EDGE_LABELS_KEY));
  }

  protected GraphFormat createIoHandler() {
    return new TgfIoHandler();
  }

}
