// Stand-in for the media library's TIFF encoder: writes an image as a TIFF to an OutputStream
// through the JDK's javax.imageio TIFF writer.
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageEncodeParam;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Encodes images as TIFF.
 */
public class TIFFImageEncoder
{
  private final OutputStream output;

  /** Writes to output, which stays open; param is not consulted. */
  public TIFFImageEncoder(OutputStream output, ImageEncodeParam param)
  {
    this.output = output;
  }

  /** Writes im as a one-page TIFF to the output stream. */
  public void encode(RenderedImage im) throws IOException
  {
    ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
    ImageOutputStream ios = ImageIO.createImageOutputStream(output);
    try
    {
      writer.setOutput(ios);
      writer.write(im);
    }
    finally
    {
      writer.dispose();
      ios.close();
    }
  }
}
