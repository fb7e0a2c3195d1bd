package dalrarel.clipboard;

import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Graph;
import dalrarel.hull.Dimension2;
import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.NodeStyles;
import graph.animation.SizeConstraintProvider;

/**
 * The realizer of a group or folder node. Its box is kept around its content, the padded bounds
 * of its children, with its border insets as the margin (its auto bounds feature). A group can be
 * collapsed. How the box is computed is left to the features of its configuration: a
 * {@link ResizeAware}, a {@link NodeStyles.BoundsCalculator} and a
 * {@link NodeStyles.SizeCalculator}; a configuration without them uses a {@link GroupNodeLayouter}.
 */
public class ResizableNodeRealizer extends NodeStyles {
  /**
   * One layouter is shared by every realizer whose configuration lacks a feature.
   */
  private static final GroupNodeLayouter DEFAULT_LAYOUTER = new GroupNodeLayouter();

  private boolean collapsed;
  private boolean updatePending;
  private boolean autoBounds = true;
  /**
   * By default 15 on each side, so the box reaches 15 past the padded content all round.
   */
  private Insets borderInsets = new Insets(15, 15, 15, 15);
  private Insets minimumInsets = new Insets(0, 0, 0, 0);
  private double closedWidth;
  private double closedHeight;
  private final MarginBounds autoBoundsFeature = new AutoBounds();

  public ResizableNodeRealizer() {
  }

  /**
   * Copies the realizer; the state of a group realizer is copied too.
   */
  public ResizableNodeRealizer(NodeInfo other) {
    super(other);
    if (other instanceof ResizableNodeRealizer) {
      ResizableNodeRealizer r = (ResizableNodeRealizer) other;
      this.collapsed = r.collapsed;
      this.autoBounds = r.autoBounds;
      // Insets are mutable, so they are cloned; a change to the copy's insets does not reach the
      // original. A copy starts with no update pending.
      this.borderInsets = (Insets) r.borderInsets.clone();
      this.minimumInsets = (Insets) r.minimumInsets.clone();
      this.closedWidth = r.closedWidth;
      this.closedHeight = r.closedHeight;
    }
  }

  public NodeInfo createCopy() {
    return new ResizableNodeRealizer(this);
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  /**
   * The size of the node while it is collapsed, kept for the file formats and the code that
   * collapses it.
   */
  public double getClosedWidth() {
    return closedWidth;
  }

  public void setClosedWidth(double closedWidth) {
    this.closedWidth = closedWidth;
  }

  public double getClosedHeight() {
    return closedHeight;
  }

  public void setClosedHeight(double closedHeight) {
    this.closedHeight = closedHeight;
  }

  /**
   * Whether the box must be fitted to the content again.
   */
  public boolean isUpdatePending() {
    return updatePending;
  }

  public void setUpdatePending(boolean updatePending) {
    this.updatePending = updatePending;
  }

  /**
   * The space between the padded content and the border of the node.
   */
  public Insets getBorderInsets() {
    // The stored Insets themselves, not a copy; changing them changes this realizer.
    return borderInsets;
  }

  public void setBorderInsets(Insets insets) {
    // Stored without a copy, so the caller's Insets object becomes the realizer's.
    this.borderInsets = insets;
  }

  /**
   * The least space kept around the content on each side, to which the room for the label is
   * added.
   */
  public Insets getMinimumInsets() {
    return minimumInsets;
  }

  public void setMinimumInsets(Insets insets) {
    this.minimumInsets = insets;
  }

  /**
   * Told the inner graph of a folder node this realizer stands for; the realizer keeps nothing,
   * the {@link HierarchyCopy} holds the inner graph.
   */
  public void setInnerGraph(Graph graph) {
  }

  public MarginBounds getAutoBoundsFeature() {
    return autoBoundsFeature;
  }

  /**
   * The sizes the {@link NodeStyles.SizeCalculator} of the configuration gives for this realizer.
   */
  public SizeConstraintProvider getSizeConstraintProvider() {
    final NodeStyles.SizeCalculator calculator =
        (NodeStyles.SizeCalculator) feature(NodeStyles.SizeCalculator.class);
    return new SizeConstraintProvider() {
      public Dimension2 getMinimumSize() {
        return calculator.computeMinimumSize(ResizableNodeRealizer.this);
      }

      public Dimension2 getMaximumSize() {
        return calculator.computeMaximumSize(ResizableNodeRealizer.this);
      }
    };
  }

  /**
   * Fits the box to the children first, through the {@link ResizeAware} of the configuration, if
   * an update is pending and the auto bounds feature is visible.
   */
  private void fit() {
    // Runs before painting and before the bounding box is read, so both see the fitted box. It is
    // skipped while the auto bounds feature is hidden.
    if (autoBounds) {
      ((ResizeAware) feature(ResizeAware.class)).updateNodeSize(this);
    }
  }

  protected void paint(Graphics2D g) {
    fit();
    super.paint(g);
  }

  protected void paintSloppy(Graphics2D g) {
    fit();
    super.paintSloppy(g);
  }

  public Rectangle2D.Double getBoundingBox() {
    fit();
    return super.getBoundingBox();
  }

  private Object feature(Class type) {
    Object feature = getRegistry().lookup(getConfiguration(), type);
    // Any feature missing from the configuration falls back to the shared default layouter.
    return feature != null ? feature : DEFAULT_LAYOUTER;
  }

  /**
   * The auto bounds feature: its bounds are the padded content, its margin the border insets.
   * Setting the margin moves the border of the node to it.
   */
  private class AutoBounds implements MarginBounds {
    public void setVisible(boolean visible) {
      autoBounds = visible;
    }

    public boolean isVisible() {
      return autoBounds;
    }

    public Rectangle2D getBounds() {
      return ((NodeStyles.BoundsCalculator) feature(NodeStyles.BoundsCalculator.class))
          .getPaddedBounds(ResizableNodeRealizer.this);
    }

    public void setMargin(Insets margin) {
      // The padded bounds are read before the margin is stored. For example, bounds (100, 50, 200,
      // 80) with a margin of 15 on each side give the frame (85, 35, 230, 110).
      Rectangle2D b = getBounds();
      // Kept without a copy, so it is the same object getMargin and getBorderInsets return.
      borderInsets = margin;
      setFrame(b.getX() - margin.left, b.getY() - margin.top,
          b.getWidth() + margin.left + margin.right, b.getHeight() + margin.top + margin.bottom);
    }

    public Insets getMargin() {
      return borderInsets;
    }
  }

  /**
   * A feature that fits the box of a group realizer to its content.
   */
  public interface ResizeAware extends NodeStyles.Feature {
    /**
     * Fits the box to the content if an update is pending.
     */
    void updateNodeSize(NodeInfo realizer);

    /**
     * Called when a label of the realizer has changed.
     */
    void resetLabelBounds(NodeInfo realizer, NodeLabel label);
  }
}
