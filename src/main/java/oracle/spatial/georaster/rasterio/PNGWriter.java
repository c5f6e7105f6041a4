package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a PNG file through javax.imageio.
 */
public class PNGWriter
{
  /** Writes image to the file fileName, replacing any file there. */
  public PNGWriter( RenderedImage image, String fileName ) throws IOException, GeoRasterException
  {
    // No quality in the 0 to 1 range is given for PNG.
    BLOBWriter.encodeFile(image, "PNG", -1F, fileName);
  }
}
