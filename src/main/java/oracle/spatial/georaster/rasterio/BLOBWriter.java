package oracle.spatial.georaster.rasterio;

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
import javax.imageio.metadata.IIOMetadata;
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
    destBlob.truncate(0);
    OutputStream out = destBlob.setBinaryStream(1);
    encode(image, format, -1F, null, out);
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
      encode(image, format, quality, null, out);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Writes the image encoded in format to out, which stays open.
   * @param quality the compression quality from 0 to 1, or a negative value for the default
   * @param metadata the image metadata to write, or null for the encoder's own
   * @throws GeoRasterException if no encoder knows the format
   */
  static void encode( RenderedImage image, String format, float quality, IIOMetadata metadata,
                      OutputStream out )
    throws IOException, GeoRasterException
  {
    ImageWriter writer = getWriter(format);
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (quality >= 0 && param.canWriteCompressed())
    {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality);
    }
    write(writer, param, new IIOImage(image, null, metadata), out);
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
      if (!name.equals("tiff") || JDK_TIFF_METADATA.equals(
            writer.getOriginatingProvider().getNativeImageMetadataFormatName()))
        return writer;
    }
    throw new GeoRasterException("-13484;Unsupported image format: " + format);
  }
}
