package dalrarel.graphio;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

/**
 * Used to configure a rendering process for a {@link ImageOutputHandler}. 
 * An instance of this class specifies properties like the output mode, the image size, margin, etc.
 */
public class ImageRenderSettings 
{
    /**
     * Specifies the default output mode: The exported area coincidences with the bounds of the input graph.
     * @see #setSizeMode(byte) 
     */
    public static byte MODE_GRAPH_BOUNDS = 0;
    
    /**
     * Specifies the size mode which makes the exported area coincidences with the view's visible part.
     * @see #setSizeMode(byte) 
     */
    public static byte MODE_VIEW_SIZE = 1;

    /**
     * Specifies the default aspect ration mode for this class. The image width and height are taken
     * from the exported area.
     * @see #setAspectMode(byte) 
     */
    public static byte ASPECT_FREE = 0;
    
    /**
     * Specifies the aspect ratio mode which makes the export image width a constant and calculates the height to be proportional to the image width.
     * @see #setAspectMode(byte) 
     */
    public static byte ASPECT_FIXED_WIDTH = 1;
    
    /**
     * Specifies the aspect ratio mode which makes the export image height a constant and calculates the width to be proportional to the image height.
     * @see #setAspectMode(byte) 
     */
    public static byte ASPECT_FIXED_HEIGHT = 2;

    private byte sizeMode =  MODE_GRAPH_BOUNDS;
    private byte aspectMode = ASPECT_FREE;
    private int width = 500;
    private int height = 500;
    private int margin = 15;
    private RealizedGraph graph;
    private OverviewPanel view;
    
    private double scale = 1.0;

    /**
     * Creates a new instance.
     */
    public ImageRenderSettings() 
    {
    	super();
    }
    
    /**
     * Prepares the given view to render export relevant areas of its graph. 
     * @param outView the view to be reconfigured.
     */
    public void applyTo(OverviewPanel outView) 
    {
    	// These configured sizes are only the starting point. Each mode can replace one or both of
    	// them, and the scale is applied last.
    	double w = getWidth();
    	double h = getHeight();
    	Point t = outView.getViewPoint();
	    double z = 1.0d;
	    
	    if (getSizeMode() == MODE_GRAPH_BOUNDS) 
	    {
		    Rectangle2D r = getGraph().getBounds().getBounds2D();

		    // The margin is divided by scale because the zoom is multiplied by scale later.
		    // Example: margin 15 at scale 2 gives 7.5 world units, which become 15 pixels in
		    // ASPECT_FREE.
		    double m = getMargin() / scale;
		    // Example: graph bounds 200x100 with margin 15 at scale 1 become a 230x130 frame.
		    r.setFrame(r.getX() - m, r.getY() - m, r.getWidth() + 2.0 * m, r.getHeight() + 2.0 * m);
		    if (getAspectMode() == ASPECT_FIXED_HEIGHT) 
		    {
		    	w = h * r.getWidth() / r.getHeight();
		    }
		    else if (getAspectMode() == ASPECT_FIXED_WIDTH) 
		    {
		    	// Example: for a 230x130 frame and width 500, the height becomes 500*130/230,
		    	// about 282.6.
		    	h = w * r.getHeight() / r.getWidth();
		    }
		    else
		    {
		    	w = r.getWidth();
		    	h = r.getHeight(); 
		    }
		    // The zoom maps the framed width onto the output width. For the example above that is
		    // 500/230, about 2.17, and in ASPECT_FREE it is 1.
		    z = w / r.getWidth();
		    // The frame origin is truncated to int for the view point.
		    t = new Point((int) r.getX(), (int) r.getY());
		}
		else if (getSizeMode() == MODE_VIEW_SIZE) 
		{
		    OverviewPanel v = getView();
		    Dimension d = v.getCanvasSize();
		    if (getAspectMode() == ASPECT_FIXED_HEIGHT) 
		    {
		    	w = h * d.getWidth() / d.getHeight();
		    }
		    else if (getAspectMode() == ASPECT_FIXED_WIDTH) 
		    {
		    	h = w * d.getHeight() / d.getWidth();
		    }
		    else
		    {
		    	w = d.getWidth();
		    	h = d.getHeight(); 
		    }
		    t = v.getViewPoint();
		    // The view's own zoom is kept and scaled by output width over canvas width. In
		    // ASPECT_FREE the ratio is 1, so the zoom is unchanged.
		    z = v.getZoom() * w / d.getWidth();
		}
	    
	    // Size and zoom are both multiplied by scale, so the content is magnified rather than
	    // padded. With neither size mode, only the configured size and scale apply, at zoom 1.
	    w *= scale;
	    h *= scale;

	    // Configure image view instance
        outView.setZoom(z * scale);
        // Fractional sizes are truncated, so a computed height of 282.6 becomes 282.
        outView.setSize((int) w, (int) h);
        outView.setViewPoint(t.x, t.y);
    }
	
    /**
     * Sets a magnification factor that applies to the dimension of the output image.
     * @param scale the scaling factor to use.
     * @exception IllegalArgumentException if <code>scale</code> is not positive.
     * @see #getScale() 
     */
    public void setScale(double scale) 
    {
	    // Zero is rejected as well, because applyTo divides the margin by scale.
	    if (scale <= 0) 
	    {
	    	throw new IllegalArgumentException("Scale must be positive!");
	    }
	    this.scale = scale;
    }

    /**
     * @return the magnification factor applying to the dimension of the output image.
     * @see #setScale(double)
     */
    public double getScale() 
    {
	    return scale;
    }

    /**
     * Sets the extra margin around the exported graph area.
     * The margin is specified in units of world coordinates.
     * The margin is applied only if the mode {@link #MODE_GRAPH_BOUNDS}.
     * @param margin desired margin around the exported graph in world coordinates.
     * @see #getMargin()
     */
    public void setMargin(int margin) 
    {
	    this.margin = margin;
    }

    /**
     * Returns the margin around the exported graph.
     * @return the margin around the exported graph.
     * @see #setMargin(int)
     */
    public int getMargin() 
    {
	    return margin;
    }

    /**
     * Specifies which rendering configuration to use.
     * @param mode the desired size mode to use when rendering.
     */
    public void setSizeMode(byte mode) 
    {
	    this.sizeMode = mode;
    }

    /**
     * Returns the current rendering configuration.
     * @return the value representing a specific render configuration.
     */
    public byte getSizeMode() 
    {
	    return sizeMode;
    }

    /**
     * Specifies how the width - height ratio of the final exported image should be calculated when rendering.
     * @param br the desired aspect ration mode to use when rendering.
     */
    public void setAspectMode(byte br) 
    {
	    aspectMode = br;
    }

    /**
     * Returns the aspect ration mode used when rendering.
     * @return the aspect ration mode used when rendering.
     * @see #setAspectMode(byte)
     */
    public byte getAspectMode() 
    {
	    return aspectMode;
    }

    /**
     * Sets the width of the exported image.
     * The height of the output image will be automatically be 
     * adjusted such that the aspect ratio results from {@link #getAspectMode()}.
     * @param width the desired graph export width.
     * @exception IllegalArgumentException if <code>width</code> is <= 0.
     * @see #setAspectMode(byte)
     */
    public void setWidth(int width) 
    {
	    // Only width 1 and up is accepted. The value may still be replaced in applyTo depending on
	    // the modes.
	    if (width < 1) 
	    {
	    	throw new IllegalArgumentException("Width must be positive!");
	    }
	    this.width = width;
    }

    /**
     * Gets the width of the output image.
     * @return the width of the output image.
     * Note that the value returned may be ignored if the appropriate {@link #getSizeMode() size mode} is used.
     * @see #setWidth(int)
     */
    public int getWidth() 
    {
	    return width;
    }

    /**
     * Sets the height of the exported image.
     * The width of the output image will be automatically adjusted such that the aspect ratio results from {@link #getAspectMode()}.
     * @param h the desired graph export height.
     * @exception IllegalArgumentException if <code>h</code> is <= 0.
     * @see #setAspectMode(byte)
     */
    public void setHeight(int h) 
    {
	    if (h < 1) 
	    {
	    	throw new IllegalArgumentException("Height must be positive!");
	    }
		this.height = h;
    }

    /**
     * Returns the height of the output image.
     * @return the height of the output image.
     * Note that the value returned may be ignored if the appropriate {@link #getSizeMode() size mode} is used.
     * @see #getWidth()
     */
    public int getHeight() 
    {
	    return height;
    }
    
    /**
     * Sets the view which should be rendered in case the correct rendering mode is used.
     * It is recommended to prepare that view using {@link #applyTo(OverviewPanel)} 
     * before it is used for rendering, preferably using the same {@link ImageRenderSettings} instance as it is applied to this.
     * @param v the view to be rendered in case the correct rendering mode is used.
     * @see #setGraph(RealizedGraph)
	 * @see #setSizeMode(byte)
     * @see #MODE_VIEW_SIZE
     * @see #getView()
     */
    public void setView(OverviewPanel v) 
    {
    	view = v;
    }
    
    /**
     * Sets the graph that should be used to determine the correct viewport if the appropriate rendering mode is used.
     * @param g the graph which bounds a are used in case the 
     * @see #setView(OverviewPanel)
     * @see #setSizeMode(byte)
     * @see #MODE_GRAPH_BOUNDS
     * @see #getGraph()
     */
    public void setGraph(RealizedGraph g)
    {
	    graph = g;
    }

    /**
     * Returns the graph used to determine the viewport if the right rendering mode is used.
     * @return the graph that is used for determining the viewport while rendering if the appropriate rendering mode is used.
     */
    public RealizedGraph getGraph()
    {
	    return graph;
    }

    /**
     * Returns the view that will be used for rendering in case the right rendering mode is used.
     * @return the view instance that will be rendered in case the right rendering mode is selected.
     */
    public OverviewPanel getView() 
    {
    	return view;
    }
}
