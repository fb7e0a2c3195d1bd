package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * The mode that selects by a rectangle: a drag with the left button draws a rubber band from the
 * press point, and the release hands the rectangle, in graph coordinates, to
 * {@link #selectInRect(Rectangle, boolean)} and gives the events back to the parent mode. The
 * flag it passes tells whether the modifier was held at the press.
 */
public abstract class SelectMode extends GraphViewBase {
    private double startX;
    private double startY;
    private final Rectangle2D.Double band = new Rectangle2D.Double();
    private boolean banding;
    private final Drawable bandDrawable = new Drawable() {
        public Rectangle getBounds() {
            return band.getBounds();
        }

        public void paint(Graphics2D g) {
            Color oldColor = g.getColor();
            Stroke oldStroke = g.getStroke();
            g.setColor(Color.gray);
            // The band is drawn in graph coordinates, so a stroke of 1 / zoom keeps it one pixel
            // wide at any zoom.
            g.setStroke(new BasicStroke((float) (1 / view.getZoom())));
            g.draw(band);
            g.setStroke(oldStroke);
            g.setColor(oldColor);
        }
    };

    public SelectMode() {
    }

    public SelectMode(ViewSettings viewSettings) {
        super(viewSettings);
    }

    /**
     * Selects the items in the rectangle; nodesOnly is set when the modifier was held.
     */
    protected abstract void selectInRect(Rectangle rect, boolean nodesOnly);

    public void mousePressedLeft(double x, double y) {
        startX = x;
        startY = y;
        band.setRect(x, y, 0, 0);
        // The overlay is added only once, even if two presses come without a release between them.
        if (!banding) {
            getGraph2D().addOverlay(bandDrawable);
            banding = true;
        }
    }

    public void mouseDraggedLeft(double x, double y) {
        // setFrameFromDiagonal orders the corners, so a drag up or to the left still gives a
        // positive width and height.
        band.setFrameFromDiagonal(startX, startY, x, y);
        view.updateView();
    }

    public void mouseReleasedLeft(double x, double y) {
        band.setFrameFromDiagonal(startX, startY, x, y);
        if (banding) {
            getGraph2D().removeOverlay(bandDrawable);
            banding = false;
        }
        // getBounds rounds the band outward to whole units, so items at its fractional edges are
        // included.
        selectInRect(band.getBounds(), isModifierPressed(lastPressEvent));
        view.updateView();
        // Control goes back to the parent only after the selection is made and the view is
        // repainted.
        reactivateParent();
    }
}
