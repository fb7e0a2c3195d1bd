package dalrarel.graphio;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * This exporter implements the output of a {@link java.awt.image.BufferedImage} with an instance of
 * {@link javax.imageio.ImageWriter}.
 */
public class ImageIOWriter extends ImageOutputHandler
{
    private ImageWriter writer;
    private ImageWriteParam writeParam;
    
    /**
     * Creates and initializes this instance with the given ImageWriter.
     * @param iw the writer to be used by this instance
     * @exception NullPointerException if <code>iw</code> is <code>null</code>.
     */
    public ImageIOWriter(ImageWriter iw) 
    {
    	setWriter(iw);
    }

    /**
     * Sets the ImageWriter used by this exporter to create the image output.
     * @param newWriter the new ImageWriter used by this instance.
     * @exception NullPointerException if <code>newWriter</code> is <code>null</code>.
     */
    public void setWriter(ImageWriter newWriter) 
    {
		if(newWriter == null) 
		{
		    throw new NullPointerException();
		}
		// The write parameters are reset only when the writer instance changes. Setting the same
		// writer again keeps a custom parameter object.
		if(writer != newWriter) 
		{
		    writer = newWriter;
		    // The new writer's defaults replace any parameters set earlier with setWriteParam.
		    writeParam = writer.getDefaultWriteParam();
		}
    }

    /**
     * Returns the ImageWriter instance used by this instance. 
     * @return the ImageWriter used by this instance.
     */
    public ImageWriter getWriter() 
    {
    	return writer;
    }

    /**
	 * Uses the installed <code>ImageWriter</code> to write the specified image into the given
	 * <code>OutputStream</code>.
	 * @param image the image to write
     * @param outStream the <code>OutputStream</code> to write into.
     * @throws IOException if any I/O error occurs
	 */
	protected void writeImage(BufferedImage image, OutputStream outStream) throws IOException
    {
	    // The image stream is closed in finally, so it is released even when the write throws.
	    ImageOutputStream imageOutStream = ImageIO.createImageOutputStream(outStream);
	    try 
	    {
    		writer.setOutput(imageOutStream);
    		// No stream metadata, thumbnails or image metadata are written, only the pixels with
    		// the current write parameters.
    		writer.write(null, new IIOImage(image, null, null), getWriteParam());
	    } 
	    finally 
	    {
			imageOutStream.close();
	    }
    }

    /**
     * Returns the default file extension for the installed ImageWriter.
     * @return the default file extension used by this writer instance.
     * @see javax.imageio.spi.ImageWriterSpi#getFileSuffixes()
     */
    public String getExtension()
    {
		String[] fileSuffixes = writer.getOriginatingProvider().getFileSuffixes();
		// The first suffix listed by the provider is used. "bin" is returned when the provider
		// lists none.
		return (fileSuffixes != null && fileSuffixes.length >= 1) ? fileSuffixes[0] : "bin";
    }

    public String getFormatName()
    {
		return writer.getOriginatingProvider().getDescription(Locale.getDefault());
    }

    /**
     * Creates an image instance of the given dimension.
     * The image instance with be of image type {@link BufferedImage#TYPE_INT_RGB}
     * <br>
     * Subclasses may override this to create an image of a
     * different type.
     *
     * @see ImageOutputHandler#createImage(int, int)
     * @param width  the width of the image.
     * @param height the height of the image.
     * @return  an image instance.
     * @throws IllegalArgumentException
     *              if <code>width &lt;= 0 || height &lt;= 0</code>.
     */
    protected BufferedImage createImage(int width, int height)
    {
	    // TYPE_INT_RGB has no alpha channel, so transparent pixels cannot be written.
	    return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

	public ImageWriteParam getWriteParam() 
	{
		return writeParam;
	}

	public void setWriteParam(ImageWriteParam writeParam) 
	{
		// Null is rejected so that writeImage always has parameters to pass.
		if(writeParam == null) 
		{
		    throw new NullPointerException();
		}

		this.writeParam = writeParam;
	}
}
