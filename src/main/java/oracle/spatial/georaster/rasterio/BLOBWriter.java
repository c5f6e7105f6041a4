package oracle.spatial.georaster.rasterio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.jdbc.OracleConnection;
import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Encodes images in an image file format (TIFF, GEOTIFF as plain TIFF, JPEG, PNG, BMP) through
 * javax.imageio, into a BLOB or, for the file writers of this package, into a file.
 */
public class BLOBWriter
{
  /** The JDK's own TIFF plug-in, whose metadata javax.imageio.plugins.tiff reads and writes. */
  static final String JDK_TIFF_METADATA = "javax_imageio_tiff_image_1.0";

  /**
   * Replaces the content of destBlob with the image encoded in format.
   * @return destBlob
   * @throws GeoRasterException if no encoder knows the format
   */
  public static BLOB encodeImage( RenderedImage image, OracleConnection conn, BLOB destBlob,
                                  String format )
    throws IOException, SQLException, GeoRasterException
  {
    // Truncating first means no bytes of longer earlier content remain after the new encoding.
    destBlob.truncate(0);
    // BLOB positions start at 1, so writing begins at the first byte.
    OutputStream out = destBlob.setBinaryStream(1);
    // -1 leaves the writer's default compression quality.
    encode(image, format, -1F, out);
    // encode leaves the stream open, so it is closed here once the image is written.
    out.close();
    return destBlob;
  }

  /** Writes the image encoded in format to a new file [see encode]. */
  static void encodeFile( RenderedImage image, String format, float quality, String fileName )
    throws IOException, GeoRasterException
  {
    OutputStream out = new FileOutputStream(fileName);
    try
    {
      encode(image, format, quality, out);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Writes the image encoded in format to out, which stays open.
   * @param quality the compression quality from 0 to 1, or a negative value for the default
   * @throws GeoRasterException if no encoder knows the format
   */
  private static void encode( RenderedImage image, String format, float quality, OutputStream out )
    throws IOException, GeoRasterException
  {
    ImageWriter writer = getWriter(format);
    ImageWriteParam param = writer.getDefaultWriteParam();
    // The quality is set only when the writer can compress; ImageWriteParam rejects compression
    // settings otherwise.
    if (quality >= 0 && param.canWriteCompressed())
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality);
    }
    if (format.equalsIgnoreCase("BMP"))
      image = interleaved(image);
    write(writer, param, new IIOImage(image, null, null), out);
  }

  /**
   * The image's byte cells of 1 or 3 bands as a gray or BGR image: the BMP encoder takes only
   * pixel-interleaved cells.
   */
  private static RenderedImage interleaved( RenderedImage image )
  {
    Raster data = image.getData();
    int bands = data.getNumBands();
    // Other data types and band counts reach the encoder unchanged.
    if (data.getDataBuffer().getDataType() != DataBuffer.TYPE_BYTE || (bands != 1 && bands != 3))
      return image;
    return copy(data, (bands == 3) ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
  }

  /** The cells of data in a new image of the type, band by band. */
  static BufferedImage copy( Raster data, int imageType )
  {
    BufferedImage copy = new BufferedImage(data.getWidth(), data.getHeight(), imageType);
    // Offsetting by the negative minimum puts data's first cell at (0, 0) of the copy; a tile at
    // (256, 512) lands at the origin.
    copy.getRaster().setRect(-data.getMinX(), -data.getMinY(), data);
    return copy;
  }

  /** Writes the image to out, which stays open, and disposes of the writer. */
  static void write( ImageWriter writer, ImageWriteParam param, IIOImage image, OutputStream out )
    throws IOException
  {
    ImageOutputStream ios = ImageIO.createImageOutputStream(out);
    try
    {
      writer.setOutput(ios);
      writer.write(null, image, param);
    }
    finally
    {
      // Both run even when the write fails. Closing ios flushes it to out but leaves out open.
      writer.dispose();
      ios.close();
    }
  }

  /**
   * The encoder for a format name (any case; GEOTIFF is TIFF). For TIFF it is the JDK's own.
   * @throws GeoRasterException if there is none
   */
  static ImageWriter getWriter( String format ) throws GeoRasterException
  {
    String name = format.toLowerCase();
    if (name.equals("geotiff"))
      name = "tiff";
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(name);
    while (writers.hasNext())
    {
      ImageWriter writer = writers.next();
      // For TIFF, only a writer whose native metadata is the JDK's is taken, because a
      // TIFFDirectory's metadata is in that format.
      if (!name.equals("tiff") || JDK_TIFF_METADATA.equals(
            writer.getOriginatingProvider().getNativeImageMetadataFormatName()))
        return writer;
    }
    // This is also reached when the only TIFF writers registered are not the JDK's.
    throw new GeoRasterException("-13484;Unsupported image format: " + format);
  }
}
