package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a JPEG file through javax.imageio.
 */
public class JPEGWriter
{
  /**
   * Writes image to the file fileName, replacing any file there.
   * @param quality the compression quality, from 0 (smallest) to 1 (best)
   */
  public JPEGWriter( String fileName, RenderedImage image, float quality )
    throws IOException, GeoRasterException
  {
    // The quality is passed as is, on the 0 to 1 scale, not the 0 to 100 of setCompressionQuality.
    BLOBWriter.encodeFile(image, "JPEG", quality, fileName);
  }
}
