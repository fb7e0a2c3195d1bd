package dalrarel.graphio;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import dalrarel.graph.view.BackgroundRenderer;
import graph.animation.OverviewPanel;
import graph.animation.RealizedGraph;

/**
 * This {@link ImageOutputHandler} exports graphs using the GIF format.
 */
public class GifFormat extends ImageOutputHandler
{
    // -------------------------------------------------------------------------
    // public methods
    // -------------------------------------------------------------------------

    /* (Overridden to provide a description for this format) */
    public String getFormatName()
    {
	    return "GIF Format";
    }

    /* (Overridden to provide the suffix for this format) */
    public String getExtension()
    {
	    return "gif";
    }

    /* (Overridden to export this format) */
    protected void writeImage(BufferedImage bi, OutputStream os) throws IOException
    {
	    GifEncoder encoder = new GifEncoder(bi, os);
	    encoder.encode();
    }

    protected BufferedImage createImage(int width, int height)
    {
	    // ARGB keeps the alpha channel needed for the transparent background set in createView.
	    // TYPE_INT_RGB would have none.
	    return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    
    // TODO dont know if that's ok, as it alters the "view" externally... 
    /**
     * Enables transparentBackground for the exported gif image. 
     * @param origView The specified original view to use in order to create the view used for exporting the final gif image.
     * @return The view instance to be used for exporting the final gif image.
     */ 
    public OverviewPanel createView(RealizedGraph origView) 
    {
    	// The base view is created first, then its background renderer is replaced.
    	OverviewPanel outView = super.createView(origView);
    	BackgroundRenderer tbg = new BackgroundRenderer(outView);
    	// Alpha 0 makes the white background fully transparent.
    	tbg.setColor(new Color(255, 255, 255, 0));
    	outView.setBackgroundRenderer(tbg);
    	return outView;
    }
}
