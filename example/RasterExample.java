/*
 * Builds a 4 by 6 single-band raster object from database answers registered up front, wraps it in
 * JGeoRaster, and prints its size, cell depth and the model coordinate of one cell. It then writes
 * the cells as a PNG and prints the statistics maximum. The system data row must be registered
 * before JGeoRaster is constructed, because its constructor queries that table and parses the
 * metadata.
 */
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.imageio.ImageIO;

import memdb.MemoryDatabase;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.sql.SdoGeoRaster;
import oracle.spatial.georaster.sql.SdoGeorPKG;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Loads a small raster object from the database stand-in, prints its size, cell depth and the
 * model coordinate of one cell, renders it to the PNG file named on the command line and prints
 * its maximum cell value from the statistics function.
 *
 * The stand-in plays the database: the example registers the host's answers, a raster of
 * 4 x 6 cells in table IMAGES, georeferenced as x = 1000 + 2 * column, y = 5000 - 2 * row.
 */
public class RasterExample
{
  private static final int ROWS = 4, COLUMNS = 6;

  /**
   * The raster has one band, no blocking and no compression. q and s are the constant 1 and all
   * offsets are 0 with scales 1, so the model is row = 2500 - 0.5Y and column = -500 + 0.5X.
   */
  private static final String METADATA =
    "<georasterMetadata>" +
    "<objectInfo><rasterType>21001</rasterType><isBlank>false</isBlank></objectInfo>" +
    "<rasterInfo><cellRepresentation>UNDEFINED</cellRepresentation><cellDepth>8BIT_U</cellDepth>" +
    "<totalDimensions>3</totalDimensions>" +
    "<dimensionSize type=\"ROW\"><size>" + ROWS + "</size></dimensionSize>" +
    "<dimensionSize type=\"COLUMN\"><size>" + COLUMNS + "</size></dimensionSize>" +
    "<dimensionSize type=\"BAND\"><size>1</size></dimensionSize>" +
    "<ULTCoordinate><row>0</row><column>0</column><band>0</band></ULTCoordinate>" +
    "<blocking><type>NONE</type></blocking><interleaving>BSQ</interleaving>" +
    "<pyramid><type>NONE</type></pyramid><compression><type>NONE</type></compression></rasterInfo>" +
    "<spatialReferenceInfo><isReferenced>true</isReferenced><isRectified>true</isRectified>" +
    "<SRID>32615</SRID><modelCoordinateLocation>UPPERLEFT</modelCoordinateLocation>" +
    "<polynomialModel rowOff=\"0\" columnOff=\"0\" xOff=\"0\" yOff=\"0\" zOff=\"0\" rowScale=\"1\"" +
    " columnScale=\"1\" xScale=\"1\" yScale=\"1\" zScale=\"1\">" +
    polynomial("p", "2500 0 -0.5") + polynomial("q", null) +
    polynomial("r", "-500 0.5 0") + polynomial("s", null) +
    "</polynomialModel></spatialReferenceInfo>" +
    "<layerInfo><layerDimension>BAND</layerDimension><objectLayer><layerNumber>0</layerNumber>" +
    "<layerDimensionOrdinate>0</layerDimensionOrdinate></objectLayer></layerInfo>" +
    "</georasterMetadata>";

  /** A polynomial of the cell-to-model model: linear in x and y, or the constant 1. */
  private static String polynomial( String name, String coefficients )
  {
    // Without coefficients the polynomial is the constant 1, a single term. With them it is linear
    // in X and Y, and its three coefficients are taken in the order 1, X, Y.
    String shape = coefficients == null ? "nVars=\"0\" order=\"0\" nCoefficients=\"1\""
                                        : "nVars=\"2\" order=\"1\" nCoefficients=\"3\"";
    return "<" + name + "Polynomial pType=\"1\" " + shape + "><polynomialCoefficients>" +
           (coefficients == null ? "1" : coefficients) + "</polynomialCoefficients></" + name +
           "Polynomial>";
  }

  public static void main( String[] args ) throws Exception
  {
    // Writes raster.png in the working directory when no argument is given.
    File png = new File(args.length > 0 ? args[0] : "raster.png");
    Connection conn = DriverManager.getConnection("jdbc:memdb:example");

    // the host's part: the raster object, where it is stored, and its cells
    byte[] cells = new byte[ROWS * COLUMNS];
    // Cells hold 0, 10, ..., 230. The byte cast makes values above 127 negative as signed bytes,
    // but 230 still fits the unsigned 8-bit cell depth.
    for (int i = 0; i < cells.length; i++)
      cells[i] = (byte)(i * 10);
    // JGeoRaster's constructor reads owner, table and column from this table, so the first printed
    // line names EXAMPLE.IMAGES.
    MemoryDatabase.rows("all_sdo_geor_sysdata", new String[] {"OWNER", "TABLE_NAME", "COLUMN_NAME"},
                        new Object[] {"EXAMPLE", "IMAGES", "RASTER"});
    MemoryDatabase.answer("sdo_geor.getRasterSubset", 6, new BLOB(cells));
    // The window 0, 0, 3, 5 spans every row and column. It is registered as answers 7 to 10, after
    // the cell data at answer 6.
    long[] window = {0, 0, ROWS - 1, COLUMNS - 1};
    for (int i = 0; i < window.length; i++)
      MemoryDatabase.answer("sdo_geor.getRasterSubset", 7 + i, BigDecimal.valueOf(window[i]));
    // (4 * 6 - 1) * 10 = 230, the largest cell value.
    MemoryDatabase.answer("sdo_geor.generateStatisticsMax(", 1, (double)((ROWS * COLUMNS - 1) * 10));
    // The attributes follow the order JGeoRaster reads them: raster type, a null spatial extent,
    // raster data table, raster ID and the metadata CLOB. The type given here replaces the one in
    // the metadata.
    STRUCT object = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn), conn,
                               new Object[] {BigDecimal.valueOf(21001), null, "RDT_1",
                                             BigDecimal.ONE, new CLOB(METADATA)});

    JGeoRaster raster = new JGeoRaster(object);
    RasterInfo info = raster.getMetadataObject().getRasterInfo();
    System.out.println("raster " + raster.getSchemaName() + "." + raster.getGeoRasterTable() + ": " +
                       info.getDimensionSize(RasterInfo.ROW_DIMENSION) + " rows x " +
                       info.getDimensionSize(RasterInfo.COLUMN_DIMENSION) + " columns, cell depth " +
                       info.getCellDepth());
    // Solving the polynomials at row 1, column 2 gives X = 1004 and Y = 4998.
    double[] xy = raster.getMetadataObject().getSpatialReferenceInfo().getModelCoordinate(1, 2, 0);
    System.out.println("cell (row 1, column 2) is at model coordinate (" + xy[0] + ", " + xy[1] + ")");

    ImageIO.write(new GeoRasterImage(raster).getRasterImage(0), "png", png);
    System.out.println("wrote " + png);

    // The printed maximum is the 230.0 registered above.
    double max = new SdoGeorPKG(conn).generateStatisticsMax(new SdoGeoRaster(raster), 0, 100,
                                                            new long[] {0}, "MAX", false);
    System.out.println("maximum cell value: " + max);
  }
}
