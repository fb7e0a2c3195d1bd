package graph.animation;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;

class OverviewZoomListener implements MouseWheelListener {
	GraphComponent view;

	public OverviewZoomListener(GraphComponent view) {
		this.view = view;
		view.getOverviewCanvas().addMouseWheelListener(this);
	}
	
	public void mouseWheelMoved(MouseWheelEvent event) {

		// The zoom is always applied to the component's own overview, whichever canvas sent the
		// event.
		final OverviewPanel overview = view.overview;
		Object source = event.getSource();

		/* Handle mouse events on the overview */
		if (source instanceof OverviewCanvas) {
			OverviewCanvas canvas = (OverviewCanvas)source;
			OverviewPanel op = (OverviewPanel)canvas.getParent();

			/* Check whether we're allowed to zoom */
			if (Boolean.TRUE.equals(op.getClientProperty(
					"Overview.AllowZooming"))) {

				/*
				 * We have to convert the mouse coordinates back to graph
				 * coordinates for position correction.
				 */
				double originGraphX = canvas.toWorldX(event.getX());
				// World point under the cursor before zooming, used as the anchor to keep fixed.
				double originGraphY = canvas.toWorldY((double) event.getY());
				
				/* Determine wheel and zoom factor */
		        final double focusX = overview.getZoom();
		        
		        int amount = 0;
		        
				if (event.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
					amount = event.getWheelRotation();
				}
				else if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					amount = event.getUnitsToScroll();
				}
				
				// Other scroll types leave amount at zero and are ignored.
				if (amount != 0) {
					
					// Each notch-event changes zoom by a factor of 1.25 regardless of how many
					// units it scrolled; e.g. zoom 2.0 becomes 1.6 scrolling down, 2.5 scrolling
					// up.
					if (amount > 0) {
					  overview.setZoom(focusX / 1.25);
					} else {
					  overview.setZoom(focusX * 1.25);
					}
			
					/* Correct position: the zoom keeps the centre, so the origin is read after it */
					Point2D originBeforeZoom = overview.getViewPoint2D();
					double originAfterZoomX = canvas.toWorldX(event.getX());
					double originAfterZoomY = canvas.toWorldY((double) event.getY());
					// Shifts the view by the anchor's drift so the world point under the cursor
					// stays under it; e.g. anchor 100 that now maps to 80 moves the view point by
					// +20.
					overview.setViewPoint(originBeforeZoom.getX() + originGraphX - originAfterZoomX,
										originBeforeZoom.getY() + originGraphY - originAfterZoomY);
	
					/* Repaint */
					view.updateView(overview);
					overview.updateView();
				}
			}
		}
	 }
}
