package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Writes an image to a BMP file through javax.imageio.
 */
public class BMPWriter
{
  /** Writes image to the file fileName, replacing any file there. */
  public BMPWriter( RenderedImage image, String fileName ) throws IOException, GeoRasterException
  {
    // -1 keeps the writer's default compression. encodeFile closes the file even if encoding
    // fails.
    BLOBWriter.encodeFile(image, "BMP", -1F, fileName);
  }
}
