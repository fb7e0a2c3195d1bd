package graph.animation;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

/**
 * A simple drawn round-rectangle.
 */
public class RoundRectNodePainter extends ShapeNodePainter implements NodeStyles.Rounded {
							
	private double cornerRadius = 3;
	private boolean shadowed = true;
	
	/**
	 * Shape reused by contains(NodeInfo, double, double).
	 */
	private RoundRectangle2D.Double hitShape;
	
	/**
	 * Created with the initial radius; setCornerRadius keeps it in step.
	 */
	private ShadowPainter shadowPainter = new ShadowPainter(cornerRadius);
	
	protected void paintNode(NodeInfo info, final Graphics2D gfx,
							 final boolean paintFocus) {
		// Focus painting uses a plain rectangle with integer-truncated coordinates instead of the
		// glossy look.
		if (paintFocus)	paintRectangle(info, gfx);
		else			paintRoundedGlossy(info, gfx);
	}


	/*
	 * Paints a simple rectangle.
	 */
	private void paintRectangle(final NodeInfo info, final Graphics2D gfx) {
		Rectangle2D.Double r2d = info.getBoundingBox();
			
		if (setupFill(info, gfx)) {
			gfx.fillRect((int)r2d.getX(), (int)r2d.getY(),
						(int)r2d.getWidth(), (int)r2d.getHeight());
		}
		
		if (setupLine(info, gfx)) {
			gfx.drawRect((int)r2d.getX(), (int)r2d.getY(),
					  	(int)r2d.getWidth(), (int)r2d.getHeight());
		}
	}
	
	/*
	 * Paints a glossy round rectangle with an optional shadow.
	 */
	private void paintRoundedGlossy(final NodeInfo info, final Graphics2D gfx) {	
		  Color oldC = gfx.getColor();
      Stroke oldS = gfx.getStroke();
      Paint  oldP = gfx.getPaint();
  
	    Rectangle2D r2d = info.getBoundingBox();
	    float x = (float)r2d.getX();
	    float y = (float)r2d.getY();
	    float w = (float)r2d.getWidth();
	    float h = (float)r2d.getHeight();
	    float r = (float)this.cornerRadius;  
	    
	    // If needed, paint shadow first...
	    if(isShadowed()) {
	    	// Painted before the body so the node covers it.
	    	shadowPainter.paint(gfx, w, h, x, y);
	    }
	    
	    // Now paint this node's rounded rectangle.
	    gfx.setPaint(getFillPaint(info, info.isSelected()));
	    
	    RoundRectangle2D.Double rr2d = new RoundRectangle2D.Double(x, y, w, h, r, r);
	    gfx.fill(rr2d);
	    
	    // Now paint this node's rounded rectangle's border.
	    Color t_borderColor = getLineColor(info, info.isSelected());
	    if(t_borderColor != null) {
		    Stroke t_borderStroke = getLineStroke(info, info.isSelected());
		    if (t_borderStroke != null) {
				gfx.setPaint(t_borderColor);
				gfx.setStroke(t_borderStroke);
				gfx.draw(rr2d);
				// Restored at once so the highlight below is not affected; the final restore
				// covers the other paths.
				gfx.setStroke(oldS);
		    }
	    }	    

    
    // Now paint this node's gradient "fish-eye" thing on top...
	    
	    // calculate and adjust the gradient size, based on node size
	    float xEnd = (float) Math.min(w, Math.max(0.65 * w, 2 * r));
	    float yEnd = (float) Math.min(h, Math.max(0.8 * h, 2 * r));
	    // The highlight's corner radius cannot exceed half its extent, so small nodes still get a
	    // closed shape; crt is at most three quarters of that.
	    float rEnd = (float) Math.min(r, Math.min(0.500 * xEnd, 0.500 * yEnd));
	    float crt  = (float) Math.min(0.750 * rEnd, Math.min(0.400 * xEnd, 0.400 * yEnd));
	    
	    GeneralPath gp = new GeneralPath();
	    gp.moveTo(x + rEnd - crt, y + rEnd);
	    gp.quadTo(x + rEnd - crt, y + rEnd - crt, x + rEnd, y + rEnd - crt);
	    gp.lineTo(x + xEnd - rEnd, y + rEnd - crt);
	    gp.quadTo(x + xEnd - rEnd + crt, y + rEnd - crt, x + xEnd - rEnd + crt,
	    		  y + rEnd);
	    gp.quadTo(x + xEnd - rEnd + crt, y + rEnd + crt, x + xEnd * 0.5f + crt, 
	    		  y + yEnd * 0.5f + crt);
	    gp.quadTo(x + rEnd + crt, y + yEnd - rEnd + crt, x + rEnd,
	    		  y + yEnd - rEnd + crt);
	    gp.quadTo(x + rEnd - crt, y + yEnd - rEnd + crt, x + rEnd - crt,
	    		  y + yEnd - rEnd);
	    gp.closePath();
	    
	    // gradient direction, derived from the highlight's extent
	    float gradWidth = xEnd - crt - crt;
	    float gradHeight = yEnd - crt - crt;
	    // Zero when xEnd and yEnd both equal 2*crt, which makes the gradient end point divide by
	    // zero.
	    float gradLengthSq = gradWidth * gradWidth + gradHeight * gradHeight;
	    
	    // get node color
	    Color t_nodeColor = getFillColor(info, info.isSelected());
	    
	    Color t_gpFrom, t_gpTo;
	    if(t_nodeColor != null) {
		    // The highlight reuses the fill color from alpha 220 fading to 32; white is used when
		    // there is no fill color.
		    t_gpFrom = new Color(t_nodeColor.getRed(), t_nodeColor.getGreen(),
		    		             t_nodeColor.getBlue(), 220);
		    
		    t_gpTo   = new Color(t_nodeColor.getRed(), t_nodeColor.getGreen(),
		    		     		 t_nodeColor.getBlue(), 32);
	    } else {
	    	t_gpFrom = new Color(255, 255, 255, 220);
	    	t_gpTo = new Color(255, 255, 255, 32);
	    }	    	    	    
	    
	    // The end point lies along the diagonal's normal direction, so the gradient runs across
	    // the highlight, e.g. gradWidth=40, gradHeight=30 gives offsets 0.36*xEnd and 0.64*yEnd.
	    gfx.setPaint(new GradientPaint(
	    		x, y, t_gpFrom,
	    		x + gradHeight * gradHeight / gradLengthSq * xEnd, 
	    		y + gradWidth * gradWidth / gradLengthSq * yEnd, t_gpTo));
	    gfx.fill(gp);

	    // Finally, restore old drawing settings.
	    gfx.setStroke(oldS);
	    gfx.setColor(oldC);
	    gfx.setPaint(oldP);	    	    
	}
	
	/**
	 * Determines whether the node is painted with a shadow.
	 * @return Whether the node is painted with a shadow.
	 */
	public boolean isShadowed() {
		return shadowed;
	}

	/**
	 * Specifies whether or not the node is painted with a shadow.
	 * @param shadowed Whether enable shadows or not.
	 */
	public void setShadowed(boolean shadowed) {
		this.shadowed = shadowed;
	}

	/**
	 * Returns the radius of the rounded corners for this round
	 * rect node painter.
	 * 
	 * @return The radius of the rounded corners for this round
	 * 	rect node painter.
	 */
	public double getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * Sets the radius of the rounded corners for this round rect
	 * node painter.
	 * 
	 * @param cornerRadius The radius of the rounded corners for this
	 * 	round rect node painter.
	 */
	public void setCornerRadius(double cornerRadius) {
		this.cornerRadius = cornerRadius;
		shadowPainter.setRadius(cornerRadius);
	}
	
	/**
	 * Returns the color of the shadow this node gets (if it's shadowed).
	 * @return The color of the shadow this node gets (if it's shadowed).
	 */
	public Color getShadowColor() {
		return shadowPainter.getColor();
	}

	/**
	 * Specifies the color of the shadow this node gets (if it's shadowed).
	 * @param shadowColor The color of the shadow this node gets (if it's shadowed).
	 */
	public void setShadowColor(Color shadowColor) {
		shadowPainter.setColor(shadowColor);
	}

	public boolean contains(NodeInfo info, final double x, final double y) {
		if (null == hitShape) {
			hitShape = new RoundRectangle2D.Double();
		}
		
		// The hit shape is reused to avoid allocation per test, so this method is not safe for
		// concurrent callers; it matches the rounded outline with the current radius.
		hitShape.setRoundRect(info.getX(), info.getY(), info.getWidth(),
					info.getHeight(), cornerRadius, cornerRadius);
		return (hitShape.contains(x, y));
	}


}
