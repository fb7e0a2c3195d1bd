/*
 * Paints a node as one of eleven shape codes, filled with a color that can darken with the node's
 * nesting depth and an optional horizontal gradient, then stroked or beveled. Before each paint
 * and each hit test, updateShape rebuilds the geometry from the node's current bounds into one
 * cached shape, reusing the rectangle, round rectangle or ellipse object when the class matches
 * and refilling one shared path for the polygon types. paintNode fills before drawing the outline,
 * so the outline lies on top, and contains tests against the same geometry the painting uses.
 */
package graph.animation;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import dalrarel.core.base.Node;
import dalrarel.clipboard.HierarchyCopy;

/**
 * Paints a node as one of several basic shapes.
 */
public class ShapeNodePainter2 extends AbstractNodePainter implements NodeStyles.ShapeProvider {

    /**
     * Shape codes stored in shapeType; any other value falls to the default branch and paints as a
     * plain rectangle. RECTANGLE_ALT has rectangle geometry but gets a bevel instead of a stroked
     * outline.
     */
    public static final byte RECTANGLE = 0;
    public static final byte ROUND_RECTANGLE = 1;
    public static final byte ELLIPSE = 2;
    public static final byte PARALLELOGRAM = 3;
    public static final byte HEXAGON = 4;
    public static final byte TRIANGLE = 5;
    public static final byte RECTANGLE_ALT = 6;
    public static final byte OCTAGON = 7;
    public static final byte DIAMOND = 8;
    public static final byte TRAPEZOID = 9;
    public static final byte INVERTED_TRAPEZOID = 10;

    private byte shapeType;
    /**
     * Geometry last built by updateShape; shared by painting and contains, so each call overwrites
     * it.
     */
    private Shape shape;
    /**
     * Reused by every polygon type: reset and refilled on each update rather than reallocated,
     * with even-odd winding and room for 9 points initially.
     */
    private GeneralPath path;
    /**
     * When true, fillShape may darken the fill by nesting depth.
     */
    private boolean gradient = true;

    public ShapeNodePainter2() {
        this(RECTANGLE);
    }

    public ShapeNodePainter2(final byte nodeShapeType) {
        shapeType = nodeShapeType;
        // Starting with the path means the first update for a rectangle, round rectangle or
        // ellipse allocates its own object.
        path = new GeneralPath(Path2D.WIND_EVEN_ODD, 9);
        shape = path;
    }

    protected void paintNode(final NodeInfo nodeInfo, final Graphics2D gfx, final boolean preferCachedValues) {
        // The shape is rebuilt on every paint because the node's bounds may have changed since the
        // last call.
        updateShape(nodeInfo);
        fillShape(nodeInfo, gfx, shape);
        drawOutline(nodeInfo, gfx, shape);
    }

    private void updateShape(final NodeInfo ni) {
        final double x, y, width, height;
        // Without node info the shape becomes a 1x1 box at the origin.
        if (ni != null) {
            x = ni.getX();
            y = ni.getY();
            width = ni.getWidth();
            height = ni.getHeight();
        } else {
            x = 0;
            y = 0;
            width = 1;
            height = 1;
        }
        switch (shapeType) {
            case RECTANGLE:
            case RECTANGLE_ALT:
                // Reuse the existing object when it already has the right class; changing the
                // shape type replaces it.
                if (shape instanceof Rectangle2D.Double) {
                    ((Rectangle2D.Double) shape).setFrame(x,y,width,height);
                } else {
                    shape = new Rectangle2D.Double(x,y,width,height);
                }
                break;
            case ROUND_RECTANGLE:
                if (shape instanceof RoundRectangle2D.Double) {
                    ((RoundRectangle2D.Double) shape).setFrame(x,y,width,height);
                } else {
                    // Corner arcs are fixed at 8 by 8 when created; later setFrame calls keep
                    // them.
                    shape = new RoundRectangle2D.Double(x,y,width,height,8,8);
                }
                break;
            case ELLIPSE:
                if (shape instanceof Ellipse2D.Double) {
                    ((Ellipse2D.Double) shape).setFrame(x,y,width,height);
                } else {
                    shape = new Ellipse2D.Double(x,y,width,height);
                }
                break;
            case PARALLELOGRAM:
                // Top edge from 10% of the width to the right side, bottom edge from the left side
                // to 90%: for x 0 and width 100 the corners are (10,y), (100,y), (90,y+h),
                // (0,y+h). Coordinates are narrowed to float for the path.
                path.reset();
                path.moveTo((float) (x + width * 0.1d), (float) y);
                path.lineTo((float) (x + width), (float) y);
                path.lineTo((float) (x + width * 0.9d), (float) (y + height));
                path.lineTo((float) x, (float) (y + height));
                path.closePath();
                shape = path;
                break;
            case HEXAGON:
                // Side points sit at mid height; the top and bottom edges are inset 10% of the
                // width from each side.
                path.reset();

                // leftmost point
                path.moveTo((float) x, (float) (y + height / 2.));
                // upper left point
                path.lineTo((float) (x + width * 0.1d), (float) y);
                // upper right
                path.lineTo((float) (x + width * 0.9d), (float) y);
                // rightmost
                path.lineTo((float) (x + width), (float) (y + height / 2.));
                // lower right
                path.lineTo((float) (x + width * 0.9d), (float) (y + height));
                // lower left
                path.lineTo((float) (x + width * 0.1d), (float) (y + height));

                path.closePath();

                shape = path;
                break;

            case TRIANGLE:
                path.reset();

                // top point
                path.moveTo((float) (x + width / 2.), (float) y);
                // lower right
                path.lineTo((float) (x + width), (float) (y + height));
                // lower left
                path.lineTo((float) x, (float) (y + height));

                path.closePath();

                shape = path;
                break;
            case OCTAGON: {
                // Dividing by 2+sqrt(2) makes each diagonal cut as long as each flat side on a
                // square: width 100 gives corners of about 29.29, flats of 41.42 and diagonals of
                // 29.29*sqrt(2), also 41.42.
                final double sqrt2 = Math.sqrt(2.);
                final double cornerWidth = width / (2. + sqrt2);
                final double cornerHeight = height / (2. + sqrt2);

                path.reset();
                path.moveTo((float) x, (float) (y + cornerHeight));
                path.lineTo((float) (x + cornerWidth), (float) (y));
                path.lineTo((float) (x + width - cornerWidth), (float) (y));
                path.lineTo((float) (x + width), (float) (y + cornerHeight));
                path.lineTo((float) (x + width), (float) (y + height - cornerHeight));
                path.lineTo((float) (x + width - cornerWidth), (float) (y + height));
                path.lineTo((float) (x + cornerWidth), (float) (y + height));
                path.lineTo((float) (x), (float) (y + height - cornerHeight));
                path.closePath();

                shape = path;
                break;
            }

            case DIAMOND:
                path.reset();

                // leftmost point
                path.moveTo((float) (x), (float) (y + height * 0.5d));
                // top point
                path.lineTo((float) (x + width * 0.5d), (float) (y));
                // rightmost point
                path.lineTo((float) (x + width), (float) (y + height * 0.5d));
                // bottom point
                path.lineTo((float) (x + width * 0.5d), (float) (y + height));
                path.closePath();

                shape = path;
                break;

            case TRAPEZOID:
                // Top edge spans 25% to 75% of the width and the bottom edge the full width;
                // INVERTED_TRAPEZOID swaps the two.
                path.reset();

                // lower left point
                path.moveTo((float) (x), (float) (y + height));
                path.lineTo((float) (x + width * 0.25d), (float) (y));
                path.lineTo((float) (x + width * 0.75d), (float) (y));
                path.lineTo((float) (x + width), (float) (y + height));
                path.closePath();

                shape = path;
                break;

            case INVERTED_TRAPEZOID:
                path.reset();

                path.moveTo((float) (x), (float) (y));
                path.lineTo((float) (x + width), (float) (y));
                path.lineTo((float) (x + width * 0.75d), (float) (y + height));
                path.lineTo((float) (x + width * 0.25d), (float) (y + height));
                path.closePath();

                shape = path;
                break;

            default:
                if (shape instanceof Rectangle2D.Double) {
                    ((Rectangle2D.Double) shape).setFrame(x,y,width,height);
                } else {
                    shape = new Rectangle2D.Double(x,y,width,height);
                }
                break;
        }
    }

    protected void fillShape(final NodeInfo ni, final Graphics2D gfx, final Shape region) {
        // Needs non-null node info, unlike updateShape.
        final double x = ni.getX();
        final double y = ni.getY();
        final double width = ni.getWidth();

        Color bgColor = getFillColor(ni, ni.isSelected());

        // Depth darkening applies only when gradient is on, the info has a node, and a
        // HierarchyCopy exists for that node's graph.
        if (gradient) {
            final Node n = ni.getNode();
            if (n != null) {
                final HierarchyCopy hc = HierarchyCopy.forGraph(n.getGraph());
                final Color borderColor = getFillColor(ni, ni.isSelected());
                if (hc != null && borderColor != null && gradient) {
                    Color scalled = borderColor;
                    // darken the color by the node's nesting depth
                    final int level = hc.getDepth(n);
                    // Each level subtracts 20 from every RGB channel, clamped at 0, keeping alpha:
                    // depth 2 turns (200,150,30) into (160,110,0); depth 0 leaves the color
                    // unchanged.
                    if (level > 0) {
                        scalled = new Color(Math.max(borderColor.getRed() - 20 * level, 0), Math.max(borderColor.getGreen() - 20 * level, 0), Math.max(borderColor.getBlue() - 20 * level, 0), borderColor.getAlpha());
                    }
                    bgColor = scalled;
                }
            }
        }
        // Nothing is filled when the node is transparent or no fill color resolves.
        if (bgColor != null && !ni.isTransparent()) {
            final Color leftColor = getFillColor2(ni, ni.isSelected());
            if (leftColor != null) {
                // With a second fill color the paint runs horizontally from a third of the width
                // to the right edge; cyclic true repeats the gradient beyond those points instead
                // of holding the end colors.
                gfx.setPaint(new GradientPaint((float) (x + (width / 3)), (float) y, bgColor, (float) (x + width), (float) y, leftColor, true));
            } else {
                gfx.setColor(bgColor);
            }
            gfx.fill(region);
        }
    }

    protected void drawOutline(final NodeInfo ni, final Graphics2D gfx, final Shape region) {
        // The alternate rectangle gets a raised bevel in the fill color instead of a stroked
        // outline; with no fill color it gets no outline at all.
        if (shapeType == RECTANGLE_ALT) {
            final Color c = getFillColor(ni, ni.isSelected());
            if (c != null) {
                gfx.setColor(c);
                drawBevel(ni, gfx, true);
            }
        }
		else {
			final Color c = getLineColor(ni, ni.isSelected());
			if (c != null) {
				// The node's stroke is applied only for this draw and the previous stroke is put
				// back afterwards.
				final Stroke oldStroke = gfx.getStroke();
				gfx.setStroke(ni.getLineType());
				gfx.setColor(c);

        // Only the ellipse draw is bracketed by GraphicsState save and restore calls.
        if (shapeType == ELLIPSE) {
          GraphicsState.save(gfx);
          gfx.draw(region);
          GraphicsState.restore(gfx);
        }
        else {
          gfx.draw(region);
        }

				gfx.setStroke(oldStroke);
			}
		}
	}

    /**
     * Paints the four sides of a colored bevel.
     * This method uses the fill color to paint the bevel.
     * @param ni the <code>NodeInfo</code> of the node
     * @param gfx the <code>Graphics2D</code> context to use drawing
     * @param raised whether to render the bevel in a raised fashion
     */
    private void drawBevel(final NodeInfo ni, final Graphics2D gfx, final boolean raised) {
        // Draws 1-pixel strips inside the bounds, bright on left and top and dark on bottom and
        // right when raised: for x 0, width 10, height 5 the strips are left (0,0,1,5), top
        // (1,0,8,1), bottom (1,4,9,1), right (9,0,1,4).
        final double x = ni.getX();
        final double y = ni.getY();
        final double width = ni.getWidth();
        final double height = ni.getHeight();
        final Paint oldPaint = gfx.getPaint();
        // The base color is the caller's current color, which is why drawOutline sets it before
        // calling.
        final Color c = gfx.getColor();
        final Color bright = c.brighter();
        final Color dark = c.darker();
        if (!raised) {
            gfx.setColor(dark);
        } else if (oldPaint != c) {
            gfx.setColor(c);
        }
        // paint left side
        gfx.setColor(raised ? bright : dark);
        // One shared scratch rectangle is refilled with setFrame for each strip instead of
        // allocating new ones.
        final Rectangle2D rectangle = DrawScratch.getInstance().rectB;
        rectangle.setFrame(x, y, 1, height);
        gfx.fill(rectangle);

        // paint top side
        rectangle.setFrame(x + 1, y, width - 2, 1);
        gfx.fill(rectangle);

        // paint bottom side
        gfx.setColor(raised ? dark : bright);
        rectangle.setFrame(x + 1, y + height - 1, width - 1, 1);

        gfx.fill(rectangle);

        // paint right side
        rectangle.setFrame(x + width - 1, y, 1, height - 1);
        gfx.fill(rectangle);

        // Puts back the paint that was in effect on entry.
        gfx.setPaint(oldPaint);
    }

    public void setShapeType(final byte shapeType) {
        // No geometry is rebuilt here; the new type takes effect at the next paint or contains
        // call.
        this.shapeType = shapeType;
    }

    public byte getShapeType() {
        return shapeType;
    }

    public void setGradient(final boolean gradient) {
        this.gradient = gradient;
    }

    public boolean isGradient() {
        return gradient;
    }

    public boolean contains(final NodeInfo ni, final double x, final double y) {
        // The shape is rebuilt from ni first, so the test uses current bounds; a null ni tests
        // against the 1x1 box at the origin.
        updateShape(ni);
        return shape.contains(x, y);
    }
}
