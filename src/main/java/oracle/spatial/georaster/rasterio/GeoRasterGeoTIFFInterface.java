package oracle.spatial.georaster.rasterio;

import java.awt.image.RenderedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

import oracle.spatial.georaster.GeoRasterException;
import oracle.sql.BLOB;

/**
 * Writes GeoTIFFs: TIFFs (through the JDK's javax.imageio TIFF writer) that carry the
 * georeferencing of a GeoRasterSRSAdapter in their ModelPixelScale and ModelTiepoint tags (or
 * ModelTransformation, for a rotated image) and their GeoKeyDirectory: model type, raster type
 * and the SRID as the EPSG code of the coordinate system.
 */
public class GeoRasterGeoTIFFInterface
{
  /** GeoTIFF key: model type; the other keys are GeoRasterSRSAdapter's. */
  private static final int GT_MODEL_TYPE = 1024;

  private final Connection m_conn;
  private final GeoRasterSRSAdapter m_srs;

  private GeoRasterGeoTIFFInterface( Connection conn, GeoRasterSRSAdapter srs )
  {
    m_conn = conn;
    m_srs = srs;
  }

  /**
   * A writer for the georeferencing srs. The connection tells projected from geographic
   * coordinate systems.
   * @param libraryPath where a native GeoTIFF library would be; the JDK's writer needs none
   */
  public static GeoRasterGeoTIFFInterface getInstance( String libraryPath, Connection conn,
                                                       GeoRasterSRSAdapter srs )
    throws GeoRasterException
  {
    return new GeoRasterGeoTIFFInterface(conn, srs);
  }

  /**
   * Writes image as a GeoTIFF file; its first cell is the cell (startRow, startColumn) of the
   * georeferenced raster.
   */
  public void writeGeotiff( RenderedImage image, String fileName, int startRow, int startColumn )
    throws IOException, SQLException, GeoRasterException
  {
    OutputStream out = new FileOutputStream(fileName);
    try
    {
      writeGeotiff(image, out, startRow, startColumn);
    }
    finally
    {
      out.close();
    }
  }

  /**
   * Replaces the content of blob with image as a GeoTIFF
   * [see writeGeotiff(RenderedImage, String, int, int)].
   */
  public void writeGeotiff( RenderedImage image, BLOB blob, int startRow, int startColumn )
    throws IOException, SQLException, GeoRasterException
  {
    blob.truncate(0);
    OutputStream out = blob.setBinaryStream(1);
    writeGeotiff(image, out, startRow, startColumn);
    out.close();
  }

  private void writeGeotiff( RenderedImage image, OutputStream out, int startRow, int startColumn )
    throws IOException, SQLException, GeoRasterException
  {
    // a, d, b, e, c, f: (c, f) is the corner of the first cell when the SRS exports to GeoTIFF
    // (PixelIsArea), else its centre (PixelIsPoint)
    double[] w = m_srs.calcSRS(startRow, startColumn);
    ImageWriter writer = BLOBWriter.getWriter("TIFF");
    ImageWriteParam param = writer.getDefaultWriteParam();
    // Starting from the writer's default metadata for this param gives a directory that the same
    // writer accepts back.
    TIFFDirectory dir = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(null, param));
    // Without rotation, a scale and one tiepoint are enough. GeoTIFF's y scale is positive when
    // rows go down in model y, so e = -30 is written as 30.
    if (w[1] == 0 && w[2] == 0)
    {
      dir.addTIFFField(doubles(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE, w[0], -w[3], 0));
      // The tiepoint maps raster point (0, 0, 0) to model point (c, f, 0).
      dir.addTIFFField(doubles(GeoTIFFTagSet.TAG_MODEL_TIE_POINT, 0, 0, 0, w[4], w[5], 0));
    }
    else
    {
      // The matrix is 4 by 4, row by row: a b 0 c, then d e 0 f, then a zero row, then 0 0 0 1.
      dir.addTIFFField(doubles(GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION,
                               w[0], w[2], 0, w[4], w[1], w[3], 0, w[5], 0, 0, 0, 0, 0, 0, 0, 1));
    }
    int srid = m_srs.getSRID();
    // With SRID 0 the database is not queried and the model type is written as projected (1).
    boolean geographic = srid != 0 && isGeographic(srid);
    // header (version 1.1.0, key count), then per key: ID, location 0 (value inline), count 1,
    // value; with SRID 0 the last key is left out
    char[] keys = Arrays.copyOf(new char[] {1, 1, 0, (char)(srid == 0 ? 2 : 3),
                   GT_MODEL_TYPE, 0, 1, (char)(geographic ? 2 : 1),
                   GeoRasterSRSAdapter.GT_RASTER_TYPE, 0, 1, (char)(m_srs.isExpToGtf() ? 1 : 2),
                   (char)(geographic ? GeoRasterSRSAdapter.GEOGRAPHIC_TYPE
                                     : GeoRasterSRSAdapter.PROJECTED_CS_TYPE), 0, 1, (char)srid},
                                srid == 0 ? 12 : 16);
    // keys.length is 12 without an SRID and 16 with one. The keys stay in ascending ID order, as
    // GeoTIFF requires: 1024, 1025, then 2048 or 3072. Raster type 1 is PixelIsArea, 2 is
    // PixelIsPoint.
    dir.addTIFFField(new TIFFField(GeoTIFFTagSet.getInstance().getTag(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY),
                                   TIFFTag.TIFF_SHORT, keys.length, keys));
    // The directory's metadata replaces the writer's default, so the image carries the
    // georeferencing tags.
    BLOBWriter.write(writer, param, new IIOImage(image, null, dir.getAsMetadata()), out);
  }

  private static TIFFField doubles( int tag, double... values )
  {
    return new TIFFField(GeoTIFFTagSet.getInstance().getTag(tag), TIFFTag.TIFF_DOUBLE,
                         values.length, values);
  }

  /** Whether the database knows the SRID as a geographic coordinate system. */
  private boolean isGeographic( int srid ) throws SQLException
  {
    PreparedStatement stmt = m_conn.prepareStatement(
      "SELECT coord_ref_sys_kind FROM mdsys.sdo_coord_ref_sys WHERE srid = ?");
    stmt.setInt(1, srid);
    ResultSet rs = stmt.executeQuery();
    // An SRID the table does not hold counts as not geographic.
    boolean geographic = rs.next() && rs.getString(1).startsWith("GEOGRAPHIC");
    rs.close();
    stmt.close();
    return geographic;
  }
}
