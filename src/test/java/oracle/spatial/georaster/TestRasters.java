package oracle.spatial.georaster;

import java.math.BigDecimal;
import java.sql.Connection;

import memdb.MemoryDatabase;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Test rasters on the memdb stand-in: the metadata XML of a raster, its SDO_GEORASTER STRUCT and
 * the JGeoRaster loaded from it. Every raster is held in TESTUSER.IMAGES.RASTER with raster data
 * table RDT_1 and raster ID 7, and is georeferenced by the affine model
 * x = X0 + RES * column, y = Y0 - RES * row in SRID 32615.
 */
public final class TestRasters
{
  public static final String SCHEMA = "TESTUSER";
  public static final String TABLE  = "IMAGES";
  public static final String COLUMN = "RASTER";
  public static final String RDT    = "RDT_1";
  public static final long   RID    = 7;
  public static final int    SRID   = 32615;
  public static final double X0     = 1000;
  public static final double Y0     = 5000;
  public static final double RES    = 2;

  private TestRasters()
  {
  }

  /**
   * The metadata of a raster of rows x columns cells and the given bands, in blocks of at most
   * 256 x 256 cells holding all bands, BSQ, no pyramid, no compression, with an object layer and
   * one sub-layer per band (layer n has layerID "band n", a place to add colorMap or other
   * elements with String.replace).
   */
  public static String metadata( long rows, long columns, int bands, String cellDepth )
  {
    // Blocks are capped at 256 cells a side, so a smaller raster is a single block.
    long blockRows = Math.min(rows, 256);
    long blockColumns = Math.min(columns, 256);
    StringBuilder xml = new StringBuilder();
    // Block totals round up: 300 rows in blocks of 256 give (300 + 255) / 256 = 2. bandBlockSize
    // equals bands, so there is one band block. With X0 1000, Y0 5000 and RES 2 the model is row =
    // 2500 - 0.5 y, column = -500 + 0.5 x, so x = 1040 is column 20.
    xml.append("<georasterMetadata>\n")
       .append(" <objectInfo><rasterType>21001</rasterType><isBlank>false</isBlank></objectInfo>\n")
       .append(" <rasterInfo>\n  <cellRepresentation>UNDEFINED</cellRepresentation>\n")
       .append("  <cellDepth>").append(cellDepth).append("</cellDepth>\n")
       .append("  <totalDimensions>3</totalDimensions>\n")
       .append("  <dimensionSize type=\"ROW\"><size>").append(rows).append("</size></dimensionSize>\n")
       .append("  <dimensionSize type=\"COLUMN\"><size>").append(columns).append("</size></dimensionSize>\n")
       .append("  <dimensionSize type=\"BAND\"><size>").append(bands).append("</size></dimensionSize>\n")
       .append("  <ULTCoordinate><row>0</row><column>0</column><band>0</band></ULTCoordinate>\n")
       .append("  <blocking><type>REGULAR</type>")
       .append("<totalRowBlocks>").append((rows + blockRows - 1) / blockRows).append("</totalRowBlocks>")
       .append("<totalColumnBlocks>").append((columns + blockColumns - 1) / blockColumns)
       .append("</totalColumnBlocks><totalBandBlocks>1</totalBandBlocks>")
       .append("<rowBlockSize>").append(blockRows).append("</rowBlockSize>")
       .append("<columnBlockSize>").append(blockColumns).append("</columnBlockSize>")
       .append("<bandBlockSize>").append(bands).append("</bandBlockSize></blocking>\n")
       .append("  <interleaving>BSQ</interleaving>\n")
       .append("  <pyramid><type>NONE</type></pyramid>\n")
       .append("  <compression><type>NONE</type></compression>\n </rasterInfo>\n")
       .append(" <spatialReferenceInfo>\n  <isReferenced>true</isReferenced>\n")
       .append("  <isRectified>true</isRectified>\n")
       .append("  <SRID>").append(SRID).append("</SRID>\n")
       .append("  <spatialResolution dimensionType=\"X\"><resolution>").append(RES)
       .append("</resolution></spatialResolution>\n")
       .append("  <spatialResolution dimensionType=\"Y\"><resolution>").append(RES)
       .append("</resolution></spatialResolution>\n")
       .append("  <modelCoordinateLocation>UPPERLEFT</modelCoordinateLocation>\n")
       // row = (Y0 - y) / RES, column = (x - X0) / RES
       .append(polynomialModel("0 0 0 0 0 1 1 1 1 1",
                               "2 1 3", (Y0 / RES) + " 0 " + (-1 / RES),
                               "2 1 3", (-X0 / RES) + " " + (1 / RES) + " 0"))
       .append(" </spatialReferenceInfo>\n")
       .append(" <layerInfo>\n  <layerDimension>BAND</layerDimension>\n")
       .append("  <objectLayer><layerNumber>0</layerNumber><layerDimensionOrdinate>0")
       .append("</layerDimensionOrdinate><layerID>object</layerID></objectLayer>\n");
    // Layer numbers start at 1 while band ordinates start at 0; layer 0 is the object layer.
    for (int band = 1; band <= bands; band++)
      xml.append("  <subLayer><layerNumber>").append(band).append("</layerNumber>")
         .append("<layerDimensionOrdinate>").append(band - 1).append("</layerDimensionOrdinate>")
         .append("<layerID>band ").append(band).append("</layerID></subLayer>\n");
    return xml.append(" </layerInfo>\n</georasterMetadata>\n").toString();
  }

  /**
   * A polynomialModel element with constant denominators.
   * @param offsetsAndScales rowOff columnOff xOff yOff zOff rowScale columnScale xScale yScale
   *        zScale, blank-separated
   * @param pShape nVars order nCoefficients of the row numerator, blank-separated
   * @param p its coefficients, blank-separated
   * @param rShape and r: the same for the column numerator
   */
  public static String polynomialModel( String offsetsAndScales, String pShape, String p,
                                        String rShape, String r )
  {
    String[] names = {"rowOff", "columnOff", "xOff", "yOff", "zOff",
                      "rowScale", "columnScale", "xScale", "yScale", "zScale"};
    // This needs ten values split by single blanks. Fewer throw ArrayIndexOutOfBoundsException,
    // and extra ones are ignored.
    String[] values = offsetsAndScales.split(" ");
    StringBuilder xml = new StringBuilder("  <polynomialModel");
    for (int i = 0; i < names.length; i++)
      xml.append(' ').append(names[i]).append("=\"").append(values[i]).append('"');
    // The denominators q and s are the constant 1, so row = p and column = r.
    xml.append(">\n")
       .append(polynomial("pPolynomial", pShape, p))
       .append(polynomial("qPolynomial", "0 0 1", "1"))
       .append(polynomial("rPolynomial", rShape, r))
       .append(polynomial("sPolynomial", "0 0 1", "1"));
    return xml.append("  </polynomialModel>\n").toString();
  }

  private static String polynomial( String name, String shape, String coefficients )
  {
    // The shape needs three blank-separated fields; pType is always written as 1.
    String[] s = shape.split(" ");
    return "   <" + name + " pType=\"1\" nVars=\"" + s[0] + "\" order=\"" + s[1] +
           "\" nCoefficients=\"" + s[2] + "\"><polynomialCoefficients>" + coefficients +
           "</polynomialCoefficients></" + name + ">\n";
  }

  /**
   * The SDO_GEORASTER object of raster RDT_1 / 7 with this metadata (as a CLOB) and its extent.
   */
  public static STRUCT struct( Connection conn, long rows, long columns, String xml )
  {
    // The ring runs counter-clockwise from the lower-left corner and is closed, as an exterior
    // ring must be. For 300 x 500 cells: (1000, 4400), (2000, 4400), (2000, 5000), (1000, 5000),
    // (1000, 4400).
    double[] extent = {X0, Y0 - RES * rows, X0 + RES * columns, Y0 - RES * rows,
                       X0 + RES * columns, Y0, X0, Y0, X0, Y0 - RES * rows};
    // These follow the attribute order of SDO_GEORASTER: raster type, spatial extent, raster data
    // table, raster ID, metadata.
    Object[] attributes = {BigDecimal.valueOf(21001),
                           JGeometry.store(JGeometry.createLinearPolygon(extent, 2, SRID), conn),
                           RDT, BigDecimal.valueOf(RID), new CLOB(xml)};
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn), conn,
                      attributes);
  }

  /**
   * Registers the raster in the system data of the memdb stand-in and loads it.
   */
  public static JGeoRaster load( long rows, long columns, String xml ) throws Exception
  {
    // This must come before the constructor, which looks up owner, table and column in
    // all_sdo_geor_sysdata.
    MemoryDatabase.rows("all_sdo_geor_sysdata",
                        new String[] {"OWNER", "TABLE_NAME", "COLUMN_NAME"},
                        new Object[] {SCHEMA, TABLE, COLUMN});
    return new JGeoRaster(struct(MemoryDatabase.connection(), rows, columns, xml));
  }

  /**
   * A raster of rows x columns cells, the given bands and cell depth, loaded from its metadata.
   */
  public static JGeoRaster raster( long rows, long columns, int bands, String cellDepth )
    throws Exception
  {
    // The same rows and columns size both the metadata and the extent, so the two agree.
    return load(rows, columns, metadata(rows, columns, bands, cellDepth));
  }
}
