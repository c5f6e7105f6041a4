package oracle.spatial.georaster;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * A raster object, loaded from its database STRUCT (raster type, spatial extent, raster data
 * table, raster ID, metadata). It knows the connection, the database version, the table, column
 * and schema that hold it, and gives access to its metadata and raster data.
 */
public class JGeoRaster
{
  /**
   * When true, errors that the metadata parsers skip are printed.
   */
  public static boolean m_debug = false;

  /**
   * Major and minor version of the connected database.
   */
  public int m_dbMajorVersion;
  /**
   * Both versions are set by the constructor from the connection's metadata.
   */
  public int m_dbMinorVersion;

  private Connection     m_connection;
  private String         m_rasterDataTable;
  private NUMBER         m_rasterID;
  private String         m_schemaName      = null;
  private String         m_geoRasterTable  = null;
  private String         m_geoRasterColumn = null;
  private JGeoRasterMeta m_metadata;
  private JRaster        m_raster;

  /**
   * Loads the raster object from the STRUCT and looks up the schema, table and column that
   * hold it in the raster system data; they stay null when the raster is not registered there.
   * @param geoRaster the raster object as the database holds it, with its connection
   * @throws SQLException if the look-up fails
   * @throws GeoRasterException if the metadata is not an XML document
   */
  public JGeoRaster( STRUCT geoRaster ) throws SQLException, GeoRasterException
  {
    // Attribute positions: 0 raster type, 1 spatial extent (not read here), 2 raster data table, 3
    // raster ID, 4 metadata.
    Object[] attributes = geoRaster.getAttributes();
    m_connection = geoRaster.getConnection();
    // Accepts NUMBER or BigDecimal. Any other type throws ClassCastException.
    NUMBER rasterType = toNUMBER(attributes[0]);
    m_rasterDataTable = (String)attributes[2];
    m_rasterID = toNUMBER(attributes[3]);

    DatabaseMetaData dbMetaData = m_connection.getMetaData();
    m_dbMajorVersion = dbMetaData.getDatabaseMajorVersion();
    m_dbMinorVersion = dbMetaData.getDatabaseMinorVersion();

    PreparedStatement pstmt = m_connection.prepareStatement(
      "SELECT owner, table_name, column_name FROM all_sdo_geor_sysdata " +
      "WHERE rdt_table_name = ? AND raster_id = ?");
    // Double quotes are removed before matching, so a quoted "RDT_1" finds RDT_1. A null table
    // name or raster ID throws NullPointerException here.
    pstmt.setString(1, m_rasterDataTable.replaceAll("\"", ""));
    pstmt.setBigDecimal(2, m_rasterID.bigDecimalValue());
    ResultSet rs = pstmt.executeQuery();
    // Only the first row counts. When there is none, the three names stay null.
    if (rs.next())
    {
      m_schemaName = rs.getString(1);
      m_geoRasterTable = rs.getString(2);
      m_geoRasterColumn = rs.getString(3);
    }
    rs.close();
    pstmt.close();

    Object metadata = attributes[4];
    if (metadata instanceof Clob)
      metadata = ((Clob)metadata).getSubString(1, (int)((Clob)metadata).length());
    // The metadata must be a String or a Clob. Null text ends in a GeoRasterException from the
    // parser.
    m_metadata = new JGeoRasterMeta(this, (String)metadata);
    // the object's own raster type is the one that counts
    if (rasterType != null)
      m_metadata.getObjectInfo().setRasterType(Integer.valueOf(rasterType.intValue()));
    m_raster = new JRaster(this);
  }

  private static NUMBER toNUMBER( Object value )
  {
    if (value == null || value instanceof NUMBER)
      return (NUMBER)value;
    return new NUMBER((BigDecimal)value);
  }

  public Connection getConnection()
  {
    return m_connection;
  }

  public String getSchemaName()
  {
    return m_schemaName;
  }

  public String getGeoRasterTable()
  {
    return m_geoRasterTable;
  }

  public String getGeoRasterColumn()
  {
    return m_geoRasterColumn;
  }

  public String getRasterDataTable()
  {
    return m_rasterDataTable;
  }

  public NUMBER getRasterID()
  {
    return m_rasterID;
  }

  public JGeoRasterMeta getMetadataObject()
  {
    return m_metadata;
  }

  /**
   * The raster data of this object, for reading and writing cells and blocks.
   */
  public JRaster getRasterObject()
  {
    return m_raster;
  }

  /**
   * An image of this object's raster data.
   */
  public GeoRasterImage getGeoRasterImageObject() throws GeoRasterException
  {
    return new GeoRasterImage(this);
  }

  /**
   * The value as a STRUCT: a STRUCT as it is, another java.sql.Struct copied (type name and
   * attributes, no connection), null as null.
   */
  public static STRUCT getOracleSTRUCT( Object value ) throws SQLException
  {
    if (value == null || value instanceof STRUCT)
      return (STRUCT)value;
    Struct struct = (Struct)value;
    // A value that is neither null nor a Struct throws ClassCastException.
    return new STRUCT(StructDescriptor.createDescriptor(struct.getSQLTypeName(), null), null,
                      struct.getAttributes());
  }

  /**
   * The value a statement returned for an object type, as a java.sql.Struct.
   */
  public static Struct getOracleSTRUCTJS( Object value )
  {
    // Only a cast: null stays null, and a non-Struct throws ClassCastException.
    return (Struct)value;
  }
}
