package dalrarel.clipboard;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Dimension2;
import graph.animation.NodeInfo;
import graph.animation.NodeLabel;
import graph.animation.NodeStyles;
import graph.animation.RealizedGraph;

/**
 * Sizes group node realizers around the realizers of their children; with fitContent, collapsed or
 * empty groups are also kept at least as large as their label.
 */
public class GroupNodeLayouter implements ResizableNodeRealizer.ResizeAware, NodeStyles.SizeCalculator, NodeStyles.BoundsCalculator {

  private boolean fitContent;

  public GroupNodeLayouter() {
    this(false);
  }

  public GroupNodeLayouter(boolean fitContent) {
    this.fitContent = fitContent;
  }

  public boolean getFitContent() {
    return fitContent;
  }

  public void setFitContent(boolean flag) {
    fitContent = flag;
  }

  /**
   * Check if there is no hierarchy for the realizer or its node has no children.
   */
  private boolean isEmptyGroup(NodeInfo realizer) {
    // A realizer without a hierarchy counts as an empty group.
    HierarchyCopy h = getHierarchy(realizer);
    return null == h || !h.getChildren(realizer.getNode()).ok();
  }

  // resize based on content
  public void updateNodeSize(NodeInfo realizer) {
    if (realizer instanceof ResizableNodeRealizer) {
      ResizableNodeRealizer resizable = (ResizableNodeRealizer)realizer;
      
      // nothing to do unless an update is pending
      if (!resizable.isUpdatePending()) {
        return;
      }
      // clear the pending flag
      resizable.setUpdatePending(false);
      
      // expanded, non-empty groups are fitted to their content
      if (!resizable.isCollapsed() && !isEmptyGroup(resizable))
      {
        // get bounds based on the content
        Rectangle2D newBounds = computeGroupBounds(realizer);

        // set new size of node
        realizer.setSize(newBounds.getWidth(), newBounds.getHeight());
        // Location changes too, since the content may lie left of or above the old frame.
        realizer.setLocation(newBounds.getX(), newBounds.getY());
      } else if (getFitContent()) { // collapsed or empty
        // Collapsed or empty: the node only grows to the label size, never shrinks. E.g. 30x20
        // with a 50x15 label becomes 50x20.
        Dimension2D labelSize = getLabelSize(resizable);

        double w = resizable.getWidth();
        double h = resizable.getHeight();
        boolean changed = false;
        
        if (w < labelSize.getWidth()) {
          w = labelSize.getWidth();
          changed = true;
        }
        if (h < labelSize.getHeight()) {
          h = labelSize.getHeight();
          changed = true;
        }

        if (changed) {
          resizable.setFrame(resizable.getX(), resizable.getY(), w, h);
        }
      }
    }
  }
  
  /**
   * Return the node bounds based on the group's hierarchy contents.
   * <P>
   * For a <code>ResizableNodeRealizer</code> these are the padded content bounds
   * enlarged by the border insets (and, if the content is fitted, at least the
   * label size). For other realizers the current bounds are returned.
   * 
   * @param realizer The node realizer that owns the layouter.
   * @return The node bounds for a node realizer based on the group's hierarchy contents.
   */
  protected Rectangle2D computeGroupBounds(NodeInfo realizer) {
    double x = realizer.getX();
    double y = realizer.getY();
    double width = realizer.getWidth();
    double height = realizer.getHeight();
    Rectangle2D newBounds = new Rectangle2D.Double(x, y, width, height);
    
    // only resizable realizers are fitted to their content
    if (!(realizer instanceof ResizableNodeRealizer)) {
      return newBounds;
    }
    
    ResizableNodeRealizer resizable = (ResizableNodeRealizer)realizer;

    // border insets around the padded content
    Insets insets = resizable.getBorderInsets();

    // get content bounds
    newBounds = getPaddedBounds(realizer);
    // E.g. content (10,10,100,50) with label insets of 5 pads to (5,5,110,60); border insets of 2
    // then give (3,3,114,64).
    double newX = newBounds.getX() - insets.left;
    double newY = newBounds.getY() - insets.top;
    double newWidth;
    double newHeight;

    // compute new width/height respecting insets and minimum label size
    
    if (fitContent) {
      Dimension2D labelSize = getLabelSize(realizer);
      newWidth = Math.max(newBounds.getWidth() 
              + insets.left + insets.right, labelSize.getWidth());
      newHeight = Math.max(newBounds.getHeight() 
              + insets.top + insets.bottom, labelSize.getHeight());
    } else {
      newWidth = newBounds.getWidth() + insets.left + insets.right;
      newHeight = newBounds.getHeight() + insets.top + insets.bottom;
    }
    
    newBounds.setFrame(newX, newY, newWidth, newHeight); 
    return newBounds;
  }

  /**
   * Return label size plus icon/sizer size
   */
  protected Dimension2D getLabelSize(NodeInfo realizer) {
    // Dimension keeps ints and setSize rounds up, e.g. 56.3 is stored as 57. Without labels the
    // result is 0x0.
    Dimension labelSize = new Dimension();
    if (realizer.labelCount() > 0) {
      final NodeLabel lt = realizer.getLabel();
      double w;
      double h;
      byte eds = lt.getAutoSizePolicy();

      // Auto size policy 4 is measured as is; other non-zero policies are measured temporarily as
      // policy 0. Then the policy and the former content size are put back, so the measurement
      // leaves the label unchanged.
      if (eds == 4) {
        w = lt.getContentWidth();
        h = lt.getContentHeight();
      } else if (eds != 0) {
        // measure with policy 0, then restore the policy and the old size
        double origw = lt.getContentWidth();
        double origh = lt.getContentHeight();
        lt.setAutoSizePolicy((byte)0);
        lt.invalidate();
        w = lt.getContentWidth();
        h = lt.getContentHeight();
        lt.setAutoSizePolicy(eds);

        // set the old size
        lt.setContentSize(origw, origh);

      } else {
        w = lt.getContentWidth();
        h = lt.getContentHeight();
      }

      double sizerw = 0;
      double sizerh = 0;
      if (realizer instanceof ResizableNodeRealizer) {
        String key = ((ResizableNodeRealizer)realizer).getConfiguration();
        NodeStyles.Feature feature = (NodeStyles.Feature)NodeStyles.getRegistry().lookup(key, NodeStyles.Feature.class);
        if (feature instanceof ContentSizer) {
          NodeLabel cb = ((ContentSizer)feature).getSizerBend(realizer);
          if (cb != null) {
            sizerw = cb.getWidth();
            sizerh = cb.getHeight();
          }
        }
      }
      // The sizer sits beside the label: widths add, the height is the larger one. E.g. a 40x12
      // label and 16x16 sizer give 56x16.
      labelSize.setSize(w + sizerw, Math.max(h, sizerh));
    }
    return labelSize;
  }

  /**
   * Get the bounds of the content of a node realizer enlarged by its label insets.
   */
  public Rectangle2D getPaddedBounds(NodeInfo realizer) {
    Rectangle2D result = getContentBounds(realizer);
    // add insets to the content bounds
    Insets insets = getLabelInsets(realizer);

    // adjust rect itself
    if (result != null) {
      // Grows the rectangle by the label insets on each side; the origin moves up and left.
      result.setFrame(result.getX() - insets.left, result.getY() - insets.top,
                      result.getWidth() + insets.left + insets.right,
                      result.getHeight() + insets.top + insets.bottom);
    }
    return result;
  }


  /**
   * Get the bounds of the content of a node realizer.
   * <p>
   * For an expanded group node with children this is the union of the
   * children's realizer bounds. For a collapsed or empty group it is a
   * rectangle at the realizer's location with the size of the label insets,
   * for a group without children in its hierarchy it is the realizer's frame
   * minus the label insets. For other realizers it is the realizer's frame.
   *
   * @param realizer Realizer whose content is calculated.
   * @return A new {@link Rectangle2D} instance.
   */
  public Rectangle2D getContentBounds(final NodeInfo realizer) {
    if (realizer instanceof ResizableNodeRealizer) {
      ResizableNodeRealizer resizable = (ResizableNodeRealizer)realizer;

      // collapsed or empty group
      Insets insets = getLabelInsets(resizable);
      // Collapsed or empty: a rectangle at the node's origin whose size is just the label insets.
      if (resizable.isCollapsed() || isEmptyGroup(resizable)) {
        return new Rectangle2D.Double(realizer.getX(), realizer.getY(),
                insets.left + insets.right, insets.top + insets.bottom);

      }
      Rectangle2D.Double result = new Rectangle2D.Double(-1,-1,-1,-1);
      
      HierarchyCopy h = getHierarchy(realizer);
      boolean empty = true;       
      if (null != h) {
        Node realizedNode = resizable.getNode();

        RealizedGraph group = (RealizedGraph)realizedNode.getGraph();

        // fit all children in
        if (h.isGroupNode(realizedNode)) {
          NodeCursor nc = h.getChildren(realizedNode);
          if (nc.size() > 0) {
            empty = false;
            while (nc.ok()) {
              group.realizerOf(nc.node()).calcUnionRect(result);
              nc.next();
            }
          }
        }
      }
      
      // no children: the frame minus the label insets
      if (empty) {
        Insets labelInsets = getLabelInsets(resizable);
        return new Rectangle2D.Double(realizer.getX() + labelInsets.left, realizer.getY() + labelInsets.top, realizer.getWidth() - labelInsets.left - labelInsets.right, realizer.getHeight() - labelInsets.top - labelInsets.bottom);
      }
      return result;
    }
    return new Rectangle2D.Double(realizer.getX(), realizer.getY(), realizer.getWidth(), realizer.getHeight());
  }

  /**
   * Return the insets of the given node realizer enlarged by the size of
   * a visible label that is placed on one of its sides.
   */
  public Insets getLabelInsets(NodeInfo realizer) {
    if (realizer instanceof ResizableNodeRealizer) {
      ResizableNodeRealizer resizable = (ResizableNodeRealizer)realizer;
      double bottom = 0.0, top = 0.0, left = 0.0, right = 0.0;

      if (resizable.labelCount() > 0) {
        NodeLabel lt = resizable.getLabel();
        if (lt.isVisible()) {
          // A visible label adds its height to the top or bottom inset, or its width to the left
          // or right one, depending on position. Some auto size policies are excluded from each side; any
          // other position adds nothing.
          switch (lt.getPosition()) {
            case 101:
            case 119:
            case 120: {
              if (lt.getAutoSizePolicy() != 2 &&
                  lt.getAutoSizePolicy() != 3
                  ) {
                bottom = lt.getHeight();
              }
              break;
            }
            case 102:
            case 117:
            case 118: {
              if (lt.getAutoSizePolicy() != 2 &&
                  lt.getAutoSizePolicy() != 3
                  ) {
                top = lt.getHeight();
              }
              break;
            }
            case 115: {
              if (lt.getAutoSizePolicy() != 1 &&
                  lt.getAutoSizePolicy() != 3
                  ) {
                left = lt.getWidth();
              }
              break;
            }
            case 116: {
              if (lt.getAutoSizePolicy() != 1 &&
                  lt.getAutoSizePolicy() != 3) {
                right = lt.getWidth();
              }
              break;
            }
            default: {break;}
          }


        }

      }

      Insets insets = resizable.getMinimumInsets();
      // Added to the minimum insets and rounded to the nearest int, e.g. 5 + 14.6 gives 20.
      return new Insets((int)Math.rint(insets.top + top), (int)Math.rint(insets.left + left),
              (int)Math.rint(insets.bottom + bottom), (int)Math.rint(insets.right + right));

    }
    return new Insets(0, 0, 0, 0);
  }
  
  protected HierarchyCopy getHierarchy(NodeInfo realizer) {
    Node baseNode = realizer.getNode();
    // Null for a realizer that has no node.
    return null == baseNode ? null : HierarchyCopy.forGraph(baseNode.getGraph());
  }

  public void resetLabelBounds(NodeInfo realizer, NodeLabel label) {
    // Does nothing unless fitContent is set; for resizable realizers, only when the main label or
    // the sizer bend was the one modified.
    if (!getFitContent()) {
      return;
    }
    if (realizer instanceof ResizableNodeRealizer) {
      String key = ((ResizableNodeRealizer)realizer).getConfiguration();
      NodeStyles.Feature s =
             (NodeStyles.Feature)NodeStyles.getRegistry().lookup(key, NodeStyles.Feature.class);
      NodeLabel sizerBend = null;
      if (s instanceof ContentSizer) {
        sizerBend = ((ContentSizer)s).getSizerBend(realizer);
      }
      if ( (label == realizer.getLabel()) //original label was modified
           || //or the sizer label was modified
          (sizerBend != null && label == sizerBend)
          ) {
        realizer.calcUnionRect(new Rectangle2D.Double());
      }
    } else {
      realizer.calcUnionRect(new Rectangle2D.Double());
    }
  }

  /**
   * Get the minimum extents for the node realizer.
   * @param realizer the node realizer to measure
   */
  public Dimension2 computeMinimumSize(NodeInfo realizer) {
    Insets insets = getLabelInsets(realizer);
    double w = insets.left + insets.right;
    double h = insets.top + insets.bottom;
    if (getFitContent()) {
      Dimension2D labelExtents = getLabelSize(realizer);
      return new Dimension2(Math.max(w, labelExtents.getWidth()),
                            Math.max(h, labelExtents.getHeight()));
    } else if (realizer instanceof ResizableNodeRealizer) {
      ResizableNodeRealizer resizable = (ResizableNodeRealizer)realizer;
      // Without fitContent a collapsed node may shrink to 1x1, whatever its insets.
      if (resizable.isCollapsed()) {
        return new Dimension2((double)1, (double)1);
      } 
    }
    return new Dimension2(w, h);
  }

  /**
   * Get the maximum extents for the node realizer.
   * @param realizer the node realizer to measure
   */
  public Dimension2 computeMaximumSize(NodeInfo realizer) {
    // No upper bound in practice.
    return new Dimension2((double)Integer.MAX_VALUE, (double)Integer.MAX_VALUE);
  }

}
