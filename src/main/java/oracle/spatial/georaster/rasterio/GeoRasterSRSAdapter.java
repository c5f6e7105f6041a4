package oracle.spatial.georaster.rasterio;

import com.sun.media.jai.codec.SeekableStream;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorFunctionalFittingModel;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.sql.CLOB;

/**
 * The georeferencing of an image being imported or exported: the SRID of its model coordinates
 * and an affine transform in world file form, x = a*column + b*row + c, y = d*column + e*row + f,
 * where (c, f) is the centre of the image's upper-left cell. It is read from a world file or the
 * tags of a GeoTIFF and applied to a raster's metadata, or read from a raster's metadata for
 * export. A raster georeferenced by a rational polynomial model also gives that model, for export
 * as an RPB file (DGRPC).
 */
public class GeoRasterSRSAdapter
{
  /** GeoTIFF keys: raster type, geographic and projected coordinate system. */
  static final int GT_RASTER_TYPE = 1025;
  static final int GEOGRAPHIC_TYPE = 2048;
  static final int PROJECTED_CS_TYPE = 3072;
  private static final int USER_DEFINED = 32767;
  /** RPB (RPC00B) term k is the polynomial coefficient RPC_TERMS[k] of GeorFunctionalFittingModel. */
  private static final int[] RPC_TERMS = {0, 1, 2, 3, 5, 6, 8, 4, 7, 9, 14, 10, 13, 15, 11, 16, 18, 12, 17, 19};

  /** a, d, b, e, c, f in world file order; null until known. */
  private double[] m_worldFile = null;
  /**
   * 0 means no SRID. parseGeotiff sets one only while this is still 0.
   */
  private int m_srid = 0;
  /**
   * false by default, so calcSRS gives cell centres, as a world file does.
   */
  private boolean m_expToGtf = false;
  private GeorFunctionalFittingModel m_rpcModel = null;
  /** The cell coordinates (row, column) of the raster's upper-left corner, set by getSRS. */
  private double[] m_corner = null;

  /**
   * Reads the georeferencing from header text held in a CLOB.
   * @param format the header format: WORLDFILE
   * @throws GeoRasterException for another format or a world file without six numbers
   */
  public static GeoRasterSRSAdapter create( String format, CLOB header )
    throws IOException, SQLException, GeoRasterException
  {
    return create(format, header.getCharacterStream());
  }

  /**
   * Reads the georeferencing from a header file [see create(String, CLOB)].
   */
  public static GeoRasterSRSAdapter create( String format, String fileName )
    throws IOException, GeoRasterException
  {
    Reader reader = new FileReader(fileName);
    try
    {
      return create(format, reader);
    }
    finally
    {
      reader.close();
    }
  }

  private static GeoRasterSRSAdapter create( String format, Reader reader )
    throws IOException, GeoRasterException
  {
    if (format == null || !format.equalsIgnoreCase("WORLDFILE"))
      throw new GeoRasterException("-13484;The specified header format is not supported: " + format);
    StringBuilder text = new StringBuilder();
    char[] buffer = new char[1024];
    // read returns -1 at the end, which stops the loop.
    for (int n = reader.read(buffer); n > 0; n = reader.read(buffer))
      text.append(buffer, 0, n);
    // Trimming first keeps leading whitespace from splitting off an empty first token. Numbers
    // after the sixth are ignored.
    String[] numbers = text.toString().trim().split("\\s+");
    // An empty text splits into one empty string, so it fails here as well.
    if (numbers.length < 6)
      throw new GeoRasterException("-13464;A world file holds six numbers.");
    GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
    srs.m_worldFile = new double[6];
    try
    {
      // The six numbers are taken in the order a world file lists them: a, d, b, e, c, f.
      for (int i = 0; i < 6; i++)
        srs.m_worldFile[i] = Double.parseDouble(numbers[i]);
    }
    catch (NumberFormatException e)
    {
      throw new GeoRasterException("-13464;The world file holds a value that is not a number: " + e.getMessage());
    }
    return srs;
  }

  /** The SRID of the model coordinates; 0 if unknown. */
  public int getSRID()
  {
    return m_srid;
  }

  public void setSRID( int srid )
  {
    m_srid = srid;
  }

  /**
   * Whether calcSRS gives the upper-left corner of the first cell, as a GeoTIFF of raster type
   * PixelIsArea wants, rather than its centre, as a world file does.
   */
  public void setExpToGtf( boolean expToGtf )
  {
    m_expToGtf = expToGtf;
  }

  boolean isExpToGtf()
  {
    return m_expToGtf;
  }

  /**
   * Reads the georeferencing of the GeoTIFF that stream holds: ModelTransformation, or
   * ModelPixelScale with ModelTiepoint, and from the GeoKeyDirectory the raster type
   * (PixelIsArea unless PixelIsPoint) and, unless an SRID is set already, the SRID (the EPSG code
   * of the projected, else of the geographic coordinate system). The stream is left at its start.
   * @throws GeoRasterException if the TIFF has no georeferencing tags
   */
  public void parseGeotiff( SeekableStream stream, Connection conn )
    throws IOException, GeoRasterException
  {
    TIFFDirectory dir;
    // The TIFF is read from the stream's current position, which must therefore be its start.
    stream.seek(0);
    ImageReader reader = getTIFFReader();
    ImageInputStream iis = ImageIO.createImageInputStream(stream);
    try
    {
      reader.setInput(iis);
      dir = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
    }
    finally
    {
      reader.dispose();
      iis.close();
      // The stream is reset even after a failure, so the caller can decode the image from its
      // start.
      stream.seek(0);
    }

    // PixelIsArea applies when the raster type key is absent.
    int rasterType = 1;
    int projected = 0;
    int geographic = 0;
    TIFFField keys = dir.getTIFFField(GeoTIFFTagSet.TAG_GEO_KEY_DIRECTORY);
    if (keys != null)
    {
      // header of 4 values, then per key: ID, location (0: value inline), count, value
      int[] k = keys.getAsInts();
      // i + 3 < k.length ensures each key has all four values; a trailing partial key is skipped.
      for (int i = 4; i + 3 < k.length; i += 4)
      {
        // A non-zero location means the value is held in another tag; such keys are skipped.
        if (k[i + 1] != 0)
          continue;
        // User-defined codes (32767) are not EPSG codes, so they leave the SRID unset.
        if (k[i] == GT_RASTER_TYPE)
          rasterType = k[i + 3];
        else if (k[i] == PROJECTED_CS_TYPE && k[i + 3] != USER_DEFINED)
          projected = k[i + 3];
        else if (k[i] == GEOGRAPHIC_TYPE && k[i + 3] != USER_DEFINED)
          geographic = k[i + 3];
      }
    }
    // When both codes are present, the projected one is used.
    if (m_srid == 0)
      m_srid = (projected != 0) ? projected : geographic;

    TIFFField matrix = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TRANSFORMATION);
    TIFFField scale = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_PIXEL_SCALE);
    TIFFField tiepoint = dir.getTIFFField(GeoTIFFTagSet.TAG_MODEL_TIE_POINT);
    double[] w;
    if (matrix != null)
    {
      double[] m = matrix.getAsDoubles();
      // The matrix is row-major, so a, b and c are m[0], m[1] and m[3], and d, e and f are m[4],
      // m[5] and m[7].
      w = new double[] {m[0], m[4], m[1], m[5], m[3], m[7]};
    }
    else if (scale != null && tiepoint != null)
    {
      double[] s = scale.getAsDoubles();
      double[] t = tiepoint.getAsDoubles();
      // The tiepoint (i, j, k, x, y, z) is moved back to raster (0, 0), with y negated because
      // rows go down. Tiepoint (10, 20) at (1000, 5000) with scale 30 gives c = 700, f = 5600 and
      // e = -30.
      w = new double[] {s[0], 0, 0, -s[1], t[3] - t[0] * s[0], t[4] + t[1] * s[1]};
    }
    else
    {
      // A scale without a tiepoint, or a tiepoint without a scale, also ends here.
      throw new GeoRasterException("-13464;The GeoTIFF has no georeferencing tags.");
    }
    // with PixelIsArea the transform gives the corner of a cell; move it to the centre
    if (rasterType != 2)
    {
      // This adds half a cell: with a = 30 and e = -30, c gains 15 and f loses 15.
      w[4] += (w[0] + w[2]) / 2;
      w[5] += (w[1] + w[3]) / 2;
    }
    // m_worldFile is set only once parsing has succeeded, so a failure leaves the earlier value in
    // place.
    m_worldFile = w;
  }

  /** The JDK's own TIFF reader, whose metadata javax.imageio.plugins.tiff reads. */
  static ImageReader getTIFFReader() throws GeoRasterException
  {
    Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
    while (readers.hasNext())
    {
      ImageReader reader = readers.next();
      if (BLOBWriter.JDK_TIFF_METADATA.equals(
            reader.getOriginatingProvider().getNativeImageMetadataFormatName()))
        return reader;
    }
    throw new GeoRasterException("-13498;No TIFF reader found.");
  }

  /**
   * The world file of an image whose first cell is the cell (row, column) of the georeferenced
   * image: a, d, b, e, c, f. With setExpToGtf(true), (c, f) is the upper-left corner of that cell,
   * else its centre.
   */
  public double[] calcSRS( int row, int column )
  {
    double[] w = m_worldFile;
    // This moves the origin to cell (row, column): a = 30, c = 700 and column 10 give c = 1000.
    double c = w[4] + w[0] * column + w[2] * row;
    double f = w[5] + w[1] * column + w[3] * row;
    if (m_expToGtf)
    {
      // This reverses parseGeotiff's half-cell shift, so a PixelIsArea round trip gives back the
      // original corner.
      c -= (w[0] + w[2]) / 2;
      f -= (w[1] + w[3]) / 2;
    }
    // The result is a new array each time; m_worldFile is never changed.
    return new double[] {w[0], w[1], w[2], w[3], c, f};
  }

  /**
   * Georeferences the raster: its spatial reference info becomes referenced, in this SRID, by the
   * affine transform (rectified when it has no rotation), with the model coordinate location
   * CENTER and the cell sizes as spatial resolutions.
   */
  public void setSRS( JGeoRaster jgeor ) throws GeoRasterException
  {
    SpatialReferenceInfo sri = jgeor.getMetadataObject().getSpatialReferenceInfo();
    RasterInfo ri = jgeor.getMetadataObject().getRasterInfo();
    long ultRow = (ri.getULTCoordinate(RasterInfo.ROW_DIMENSION) == null) ? 0 : ri.getULTCoordinate(RasterInfo.ROW_DIMENSION).longValue();
    long ultColumn = (ri.getULTCoordinate(RasterInfo.COLUMN_DIMENSION) == null) ? 0 : ri.getULTCoordinate(RasterInfo.COLUMN_DIMENSION).longValue();
    // The world file refers to cell (0, 0) of the image, which is cell (ultRow, ultColumn) of the
    // raster. With ultColumn 100, a = 30 and c = 700, the stored c is 700 - 3000 = -2300.
    double[] w = m_worldFile;
    sri.setReferenced(Boolean.TRUE);
    // The raster counts as rectified only when b and d are both 0.
    sri.setRectified(Boolean.valueOf(w[1] == 0 && w[2] == 0));
    sri.setModelSRID(Integer.valueOf(m_srid));
    sri.setModelCoordinateLocation("CENTER");
    // A cell's size is the length of its step vector: a = 3 and d = 4 give 5.
    sri.setSpatialResolution(SpatialReferenceInfo.MODEL_DIMENSION_X, Double.valueOf(Math.hypot(w[0], w[1])));
    sri.setSpatialResolution(SpatialReferenceInfo.MODEL_DIMENSION_Y, Double.valueOf(Math.hypot(w[2], w[3])));
    // the cell coordinates of the raster start at its ULT coordinate
    sri.setWorldFile(w[0], w[2], w[4] - w[0] * ultColumn - w[2] * ultRow,
                     w[1], w[3], w[5] - w[1] * ultColumn - w[3] * ultRow);
  }

  /**
   * The georeferencing of the raster, or null if it is not georeferenced. A transform that is
   * not affine gives its affine approximation at the first cell.
   */
  public GeoRasterSRSAdapter getSRS( JGeoRaster jgeor )
  {
    SpatialReferenceInfo sri = jgeor.getMetadataObject().getSpatialReferenceInfo();
    if (!Boolean.TRUE.equals(sri.isReferenced()))
      return null;
    RasterInfo ri = jgeor.getMetadataObject().getRasterInfo();
    // the centre of the first cell, in cell coordinates
    double off = "CENTER".equalsIgnoreCase(sri.getModelCoordinateLocation()) ? 0 : 0.5;
    // Any location other than CENTER is taken to name cell corners, so adding 0.5 reaches the
    // centre.
    double row = off + ((ri.getULTCoordinate(RasterInfo.ROW_DIMENSION) == null) ? 0 : ri.getULTCoordinate(RasterInfo.ROW_DIMENSION).longValue());
    double column = off + ((ri.getULTCoordinate(RasterInfo.COLUMN_DIMENSION) == null) ? 0 : ri.getULTCoordinate(RasterInfo.COLUMN_DIMENSION).longValue());
    double[] p = sri.getModelCoordinate(row, column, 0);
    double[] pc = sri.getModelCoordinate(row, column + 1, 0);
    double[] pr = sri.getModelCoordinate(row + 1, column, 0);
    // A point with no model coordinate is treated like an unreferenced raster.
    if (p == null || pc == null || pr == null)
      return null;
    GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
    // Steps of one column and one row give (a, d) and (b, e). These are exact for an affine
    // transform and local otherwise.
    srs.m_worldFile = new double[] {pc[0] - p[0], pc[1] - p[1], pr[0] - p[0], pr[1] - p[1], p[0], p[1]};
    srs.m_srid = (sri.getModelSRID() == null) ? 0 : sri.getModelSRID().intValue();
    // The corner is the centre less half a cell: with CENTER and ULT (0, 0) it is (-0.5, -0.5).
    srs.m_corner = new double[] {row - 0.5, column - 0.5};
    if (sri.getGeoreferenceType() == SpatialReferenceInfo.GEOREFERENCE_TYPE_RPC)
      srs.m_rpcModel = sri.getFunctionalFittingModel();
    return srs;
  }

  /**
   * The rational polynomial model as an RPB file (RPC00B) for an image whose first cell is the cell
   * (startRow, startColumn) of the given pyramid level. Its lines and samples are the cell
   * coordinates at that level, less the start; as in SpatialReferenceInfo.getCellCoordinate, a
   * level scales them about the raster's upper-left corner.
   * @throws GeoRasterException if the raster has no rational polynomial model (nVars 3, order 3)
   */
  public String getRPBString( long startColumn, long startRow, int level ) throws GeoRasterException
  {
    GeorFunctionalFittingModel m = m_rpcModel;
    if (m == null)
      throw new GeoRasterException("-13463;The raster is not georeferenced by a rational polynomial model.");
    // Each level halves the resolution once more: level 2 gives a factor of 4.
    double factor = Math.pow(2, level);
    StringBuilder rpb = new StringBuilder("SpecId = \"RPC00B\";\nBEGIN_GROUP = IMAGE\n");
    rpb.append("\terrBias = -1.0;\n\terrRand = -1.0;\n");
    // Offsets are scaled about the corner. rowOff 1000.5 at corner -0.5 and level 1 gives 1001 / 2
    // - 0.5 = 500, less startRow.
    rpb.append(number("lineOffset", (m.getRowOff() - m_corner[0]) / factor + m_corner[0] - startRow));
    rpb.append(number("sampOffset", (m.getColumnOff() - m_corner[1]) / factor + m_corner[1] - startColumn));
    rpb.append(number("latOffset", m.getYOff()));
    rpb.append(number("longOffset", m.getXOff()));
    rpb.append(number("heightOffset", m.getZOff()));
    // Scales shrink by the same factor as the cell coordinates do.
    rpb.append(number("lineScale", m.getRowScale() / factor));
    rpb.append(number("sampScale", m.getColumnScale() / factor));
    rpb.append(number("latScale", m.getYScale()));
    rpb.append(number("longScale", m.getXScale()));
    rpb.append(number("heightScale", m.getZScale()));
    rpb.append(coefficients("lineNumCoef", m.getRowNumerator()));
    rpb.append(coefficients("lineDenCoef", m.getRowDenominator()));
    rpb.append(coefficients("sampNumCoef", m.getColNumerator()));
    rpb.append(coefficients("sampDenCoef", m.getColDenominator()));
    return rpb.append("END_GROUP = IMAGE\nEND;\n").toString();
  }

  private static String number( String name, double value )
  {
    // Locale.ENGLISH keeps '.' as the decimal point; 1.5 prints as 1.500000000000000E+00.
    return "\t" + name + " = " + String.format(Locale.ENGLISH, "%.15E", value) + ";\n";
  }

  /** The 20 coefficients of a polynomial laid out as [pType, nVars, order, nCoefficients, c...]. */
  private static String coefficients( String name, Vector polynomial ) throws GeoRasterException
  {
    // Only three variables at order 3 have the 20 terms that RPC_TERMS maps.
    if (((Number)polynomial.elementAt(1)).intValue() != 3 || ((Number)polynomial.elementAt(2)).intValue() != 3)
      throw new GeoRasterException("-13463;The raster is not georeferenced by a rational polynomial model.");
    StringBuilder text = new StringBuilder("\t" + name + " = (\n");
    // 4 + RPC_TERMS[k] skips the four header values. %+ always prints a sign, and the last term
    // closes the list.
    for (int k = 0; k < RPC_TERMS.length; k++)
      text.append("\t\t\t").append(String.format(Locale.ENGLISH, "%+.15E",
                  ((Number)polynomial.elementAt(4 + RPC_TERMS[k])).doubleValue()))
          .append(k < RPC_TERMS.length - 1 ? ",\n" : ");\n");
    return text.toString();
  }
}
