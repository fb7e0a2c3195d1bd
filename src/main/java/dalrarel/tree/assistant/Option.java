package dalrarel.tree.assistant;

/**
 * How a {@link SideLayouter} arranges the children of a node: {@link #PRIMARY} one below another
 * beside a line that runs down from the node, {@link #SECONDARY} side by side in a row below the
 * node.
 */
public final class Option {
  /**
   * The constructor is private, so these are the only instances and may be compared with ==.
   */
  public static final Option PRIMARY = new Option("PRIMARY");
  public static final Option SECONDARY = new Option("SECONDARY");

  private final String name;

  private Option(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
