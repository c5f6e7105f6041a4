package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a TIFF file through javax.imageio.
 */
public class TIFFWriter
{
  /** Writes image to the file fileName, replacing any file there. */
  public TIFFWriter( RenderedImage image, String fileName ) throws IOException, GeoRasterException
  {
    // No quality in the 0 to 1 range is given for TIFF.
    BLOBWriter.encodeFile(image, "TIFF", -1F, fileName);
  }
}
