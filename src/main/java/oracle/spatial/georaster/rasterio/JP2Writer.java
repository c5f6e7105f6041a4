package oracle.spatial.georaster.rasterio;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.SinglePixelPackedSampleModel;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriter;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Writes an image in the JPEG 2000 file format (JP2) through the jai-imageio JPEG 2000 encoder.
 * The constructors take the raster's cell depth code, size and band count along with the image;
 * the encoder reads them from the image itself.
 */
public class JP2Writer
{
  /**
   * Writes image to the file fileName, replacing any file there.
   * @param ratio the compression ratio; 1 or less (as 0, the default) codes losslessly
   * @param colorSpace RGB codes the three bands of an RGB image through the colour transform,
   *        MULTI (or null) codes every band on its own
   */
  public JP2Writer( String fileName, RenderedImage image, float ratio, String colorSpace,
                    int cellDepth, int width, int height, int numBands, Connection conn )
    throws IOException, GeoRasterException
  {
    // FileOutputStream truncates an existing file.
    OutputStream out = new FileOutputStream(fileName);
    try
    {
      write(image, ratio, colorSpace, out);
    }
    finally
    {
      // The file is closed even when encoding fails.
      out.close();
    }
  }

  /**
   * Replaces the content of blob with the image in JP2
   * [see JP2Writer(String, RenderedImage, float, String, int, int, int, int, Connection)].
   */
  public JP2Writer( BLOB blob, RenderedImage image, float ratio, String colorSpace,
                    int cellDepth, int width, int height, int numBands, Connection conn )
    throws IOException, SQLException, GeoRasterException
  {
    // Truncated first, so a shorter image leaves none of the old bytes after it. BLOB positions
    // start at 1.
    blob.truncate(0);
    OutputStream out = blob.setBinaryStream(1);
    write(image, ratio, colorSpace, out);
    out.close();
  }

  private static void write( RenderedImage image, float ratio, String colorSpace, OutputStream out )
    throws IOException, GeoRasterException
  {
    ImageWriter writer = BLOBWriter.getWriter("jpeg2000");
    J2KImageWriteParam param = (J2KImageWriteParam)writer.getDefaultWriteParam();
    int bands = image.getSampleModel().getNumBands();
    if (image.getSampleModel() instanceof SinglePixelPackedSampleModel
        && image.getSampleModel().getDataType() == DataBuffer.TYPE_INT)
    {
      // packed int cells as pixel-interleaved bytes: the encoder loses the top bit of packed ints
      image = BLOBWriter.copy(image.getData(),
        (bands == 3) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
    }
    // Only a ratio above 1 is lossy, so 0 and 1 both code losslessly.
    if (ratio > 1)
    {
      // the rate is in bits per pixel
      param.setLossless(false);
      param.setFilter(J2KImageWriteParam.FILTER_97);
      // The sample size of band 0 stands for all bands. For example, 8 bits x 3 bands at ratio 10
      // gives 2.4 bits per pixel.
      param.setEncodingRate(image.getSampleModel().getSampleSize(0) * bands / (double)ratio);
    }
    else
    {
      param.setLossless(true);
    }
    // The colour transform needs exactly three bands; with any other count, RGB is ignored.
    param.setComponentTransformation(bands == 3 && "RGB".equalsIgnoreCase(colorSpace));
    BLOBWriter.write(writer, param, new IIOImage(image, null, null), out);
  }
}
