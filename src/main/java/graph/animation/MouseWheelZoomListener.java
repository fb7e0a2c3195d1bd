/*
 * Zooms an overview canvas when the mouse wheel turns, by a fixed factor of 1.25 per event,
 * clamped to a configurable minimum and maximum. mouseWheelMoved reads the world point under the
 * pointer, gets the new zoom from computeZoom and applies it through the canvas's parent panel. It
 * then either restores the old center or shifts the center so that world point stays under the
 * pointer, pads the view bounds around the graph, and refreshes the view. computeZoom, padBounds
 * and shouldKeepCenter are protected hooks, so a subclass can change the step, the margin or the
 * centering rule.
 */
package graph.animation;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

public class MouseWheelZoomListener implements MouseWheelListener
{
  private boolean inverted = false;
  private boolean enabled = true;
  /**
   * Double.MIN_VALUE is the smallest positive double, so by default the zoom can shrink toward
   * zero but never reach zero or go negative.
   */
  private double minZoom = Double.MIN_VALUE;
  private double maxZoom = Double.MAX_VALUE;
  
  public void mouseWheelMoved(MouseWheelEvent evt) {
    Object sourceObject = evt.getSource();
    if (sourceObject instanceof OverviewCanvas) {
      OverviewCanvas overview = (OverviewCanvas) sourceObject;
      // The canvas's parent is assumed to be an OverviewPanel; any other parent makes this cast
      // throw.
      OverviewPanel container = (OverviewPanel) overview.getParent();
      // These world coordinates are read before the zoom changes, so they refer to the point under
      // the pointer in the old view.
      double oldX = overview.toWorldX(evt.getX());
      double oldY = overview.toWorldY(evt.getY());

      double oldZoom = overview.getZoom();
      
      // Any other scroll type leaves units at 0, and the event then changes nothing.
      int units = 0;
      if (evt.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
        units = evt.getWheelRotation();
      } else if (evt.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
        units = evt.getUnitsToScroll();
      }

      if (units != 0) {
        Point2D oldCenter = overview.getCenter();
        // Only the sign of units matters, so three wheel notches give the same single 1.25 step as
        // one notch.
        double newZoom = computeZoom(oldZoom, units);
        
        // The maximum is applied before the minimum, so if minZoom exceeds maxZoom the minimum
        // wins.
        newZoom = Math.min(newZoom, getMaxZoom());
        newZoom = Math.max(newZoom, getMinZoom());

        // When the clamp pins the zoom at the bound it already had, the panel is not touched at
        // all.
        if (newZoom != oldZoom) {
          container.setZoom(newZoom);
          
          if (shouldKeepCenter(evt)) {
            container.setCenter(oldCenter.getX(), oldCenter.getY());
          } else {
            // shift the center so the world point under the pointer stays in place
            double currentX = overview.toWorldX(evt.getX());
            // Read after setZoom, these map the same pixel through the new zoom; for example, if
            // the point was at world x 100 and now maps to 120, the center moves by -20 so x 100
            // sits under the pointer again.
            double currentY = overview.toWorldY(evt.getY());

            container.setCenter(
              oldCenter.getX() + oldX - currentX,
              oldCenter.getY() + oldY - currentY);
          }
          
          padBounds(container);
          container.updateView();
        }
      }
    }
  }
  
  /**
   * Positive units zoom out and negative units zoom in, with inverted swapping the two; for
   * example, oldZoom 2.0 with units 3 gives 1.6, and with units -1 gives 2.5.
   */
  protected double computeZoom(double oldZoom, int units) {
    if (units == 0) {
      return oldZoom;
    } else {
      if (inverted) {
        units = -units;
      }
      
      if (units > 0) {
        return oldZoom / 1.25;
      } else {
        return oldZoom * 1.25;
      }
    }
  }
  
  /**
   * Sets the view bounds to the graph bounds grown by a 20-unit margin on each side, so the width
   * and the height each grow by 40.
   */
  protected void padBounds(OverviewPanel container) {
    Rectangle contentBounds = container.getGraph().getBounds();
    container.setViewBounds(
      contentBounds.x - 20,
      contentBounds.y - 20,
      contentBounds.width + 40,
      contentBounds.height + 40
    );
  }
  
  /**
   * True only when the listener is enabled and Ctrl is not held; holding Ctrl or disabling the
   * listener switches to zooming about the pointer.
   */
  protected boolean shouldKeepCenter(MouseWheelEvent evt) {
    return getEnabled() && (evt.getModifiers() & InputEvent.CTRL_MASK) == 0;
  }
  
  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public double getMaxZoom() {
    return maxZoom;
  }

  public void setMaxZoom(double maxZoom) {
    this.maxZoom = maxZoom;
  }

  public double getMinZoom() {
    return minZoom;
  }

  public void setMinZoom(double minZoom) {
    this.minZoom = minZoom;
  }

  public boolean getInverted() {
    return inverted;
  }

  public void setInverted(boolean inverted) {
    this.inverted = inverted;
  }
}
