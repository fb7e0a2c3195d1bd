package graph.animation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * A Drawable implementation that wraps a geometric shape and paints it
 * with optional fill and outline settings.
 */
public class StyledShape implements Drawable {
	
	private Shape shape;
	private Color fillColor;
	private Color outlineColor;
	private Stroke stroke;
	private Paint fillPaint;
	private Rectangle bounds;
	
	
	/**
	 * Creates a new StyledShape with the given shape. The shape is bound to
	 * be filled with the specified color.  
	 * 
	 * @param shape geometric shape
	 * @param fillColor color used to fill the shape
	 */
	public StyledShape(Shape shape, Color fillColor) {
		this(shape, fillColor, null);
	}
	
	/**
	 * Creates a new StyledShape with the given shape. The shape is bound to
	 * be filled with the specified fillColor. The outline of the shape will
	 * be drawn in the specified outlineColor.   
	 * 
	 * @param shape geometric shape
	 * @param fillColor color used to fill the shape
	 * @param outlineColor color used to draw the outline
	 */
	public StyledShape(Shape shape, Color fillColor, Color outlineColor) {
		this(shape, fillColor, null, outlineColor, null);
	}
	
	public StyledShape(Shape shape, Color fillColor, Paint fillPaint, 
						Color outlineColor, Stroke stroke) {
		setShape(shape);
		setFillColor(fillColor);
		setFillPaint(fillPaint);
		setOutlineColor(outlineColor);
		setStroke(stroke);
	}

	/**
	 * Returns the shape's bounds, including the outline stroke.
	 * 
	 */
	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Paints this object. Will save the graphics' state, make
	 * appropriate changes, paint the shape, and restore the
	 * graphics' state.
	 */
	public void paint(Graphics2D graphics) {
		
		// save the current state of the graphics surface
		Paint savedPaint = graphics.getPaint();
		Color savedColor = graphics.getColor();
		Stroke savedStroke = graphics.getStroke();
		
		try {
			// fill the shape
			if(fillColor != null) {
				// The color is set first, so that a fill paint, when there is one, replaces it.
				if (fillColor != savedColor)
					graphics.setColor(fillColor);
				if(fillPaint != savedPaint)
					graphics.setPaint(fillPaint);
				graphics.fill(shape);
			}
			
			// draw the shape
			if (outlineColor != null) {
				graphics.setColor(outlineColor);
				// A null stroke draws with whatever stroke the graphics already holds.
				if ((stroke != savedStroke) && (stroke != null))
					graphics.setStroke(stroke);
				graphics.draw(shape);
			}
		}
		finally {
			// restore the graphics' color, paint and stroke; the paint goes last, as setting the
			// color replaces it
			graphics.setColor(savedColor);
			graphics.setPaint(savedPaint);
			graphics.setStroke(savedStroke);
		}
	}
	
	/**
	 * Returns the wrapped shape.
	 * 
	 * @return the geometric shape
	 */
	public Shape getShape() {
		return shape;
	}

	/**
	 * Sets the wrapped shape and updates the bounds.
	 * 
	 * @param shape the geometric shape
	 */
	public void setShape(Shape shape) {
		// Stroke is still unset on the first call from the constructor, so updateBounds falls back
		// to the plain shape bounds; a null shape throws here.
		this.bounds = shape.getBounds();
		this.shape = shape;
		updateBounds();
	}
	
	/**
	 * Must run after any change to shape or stroke, since paint ignores bounds and callers rely on
	 * getBounds.
	 */
	public void updateBounds() {
		if (stroke instanceof BasicStroke) {
			bounds = shape.getBounds();
			// A BasicStroke is approximated by padding the shape bounds by its whole rounded-up
			// line width on every side, e.g. width 1.5 pads by 2, growing a 10x10 box to 14x14.
			int width = (int)Math.ceil(((BasicStroke)stroke).getLineWidth());
			bounds.x -= width;
			bounds.y -= width;
			bounds.width += 2 * width;
			bounds.height += 2 * width;
		}
		else if (stroke != null) {
			// Other strokes have no known width, so the exact stroked outline is measured.
			bounds = stroke.createStrokedShape(shape).getBounds();
		}
		else {
			bounds = shape.getBounds();
		}
	}
	
	/**
	 * Returns the filling color of the shape.
	 * 
	 * @return Color used to fill the shape
	 */
	public Color getFillColor() {
		return fillColor;
	}

	/**
	 * Sets the <CODE>Color</CODE> used to fill the shape.
	 * If set to null, the shape won't be filled.
	 * 
	 * @param fillColor Color used to fill the shape
	 */
	public void setFillColor(Color fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Returns the <CODE>Color</CODE> used to draw the shape's outline.
	 * 
	 * @return Color used to draw the shape's outline
	 */
	public Color getOutlineColor() {
		return outlineColor;
	}

	/**
	 * Sets the <CODE>Color</CODE> used to draw the shape's outline.
	 * If set to null, the shape won't have an outline.
	 * 
	 * @param outlineColor Color used to draw the shape's outline
	 */
	public void setOutlineColor(Color outlineColor) {
		this.outlineColor = outlineColor;
	}

	/**
	 * Returns the <CODE>Stroke</CODE> used to draw the shape's outline.
	 * 
	 * @return Stroke used to draw the shape's outline
	 */
	public Stroke getStroke() {
		return stroke;
	}

	/**
	 * Sets the <CODE>Stroke</CODE> used to draw the shape's outline.
	 * Can be <CODE>null</CODE> to use the current Graphics's stroke.
	 * 
	 * @param stroke Stroke used to draw the shape's outline
	 */
	public void setStroke(Stroke stroke) {
		Stroke oldStroke = this.stroke;
		
		this.stroke = stroke;
		
		updateBounds();
	}

	/**
	 * Returns the Paint used to fill the shape.
	 * 
	 * @return the Paint used to fill the shape
	 */
	public Paint getFillPaint() {
		return fillPaint;
	}

	/**
	 * Sets the Paint used to fill the shape. Can be <CODE>null</CODE> to
	 * use a block of solid color.
	 * 
	 * @param fillPaint the Paint used to fill the shape
	 */
	public void setFillPaint(Paint fillPaint) {
		this.fillPaint = fillPaint;
	}


}
