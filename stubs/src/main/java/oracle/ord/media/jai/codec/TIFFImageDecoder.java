// Stand-in for the media library's TIFF decoder: decodes the pages of a TIFF held in a
// SeekableStream through the JDK's javax.imageio TIFF reader.
package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;

import java.awt.image.RenderedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Decodes a TIFF, one page (image file directory) at a time.
 */
public class TIFFImageDecoder implements ImageDecoder
{
  private final SeekableStream input;

  /** Decodes the TIFF that input holds from its start; param is not consulted. */
  public TIFFImageDecoder(SeekableStream input, ImageDecodeParam param)
  {
    this.input = input;
  }

  /** Returns the number of image file directories in the TIFF. */
  public int getNumPages() throws IOException
  {
    return TIFFDirectory.getNumDirectories(input);
  }

  public RenderedImage decodeAsRenderedImage() throws IOException
  {
    return decodeAsRenderedImage(0);
  }

  /** Decodes page page, counted from 0. */
  public RenderedImage decodeAsRenderedImage(int page) throws IOException
  {
    ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
    input.seek(0);
    ImageInputStream iis = ImageIO.createImageInputStream(input);
    try
    {
      reader.setInput(iis);
      return reader.read(page);
    }
    finally
    {
      reader.dispose();
      iis.close();
    }
  }
}
