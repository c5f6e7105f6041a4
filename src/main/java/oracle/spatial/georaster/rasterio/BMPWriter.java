package oracle.spatial.georaster.rasterio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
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
    BLOBWriter.encodeFile(interleaved(image), "BMP", -1F, fileName);
  }

  /**
   * The image's byte cells of 1 or 3 bands as a gray or BGR image: the BMP encoder takes only
   * pixel-interleaved cells.
   */
  private static RenderedImage interleaved( RenderedImage image )
  {
    Raster data = image.getData();
    int bands = data.getNumBands();
    if (data.getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE || (bands != 1 && bands != 3))
      return image;
    BufferedImage copy = new BufferedImage(data.getWidth(), data.getHeight(),
      (bands == 3) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
    copy.getRaster().setRect(-data.getMinX(), -data.getMinY(), data);
    return copy;
  }
}
