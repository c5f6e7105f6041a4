package oracle.spatial.georaster.sql;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

/**
 * Wraps SDO_GEOR package functions in anonymous PL/SQL blocks run on one JDBC connection. Each
 * method builds the block text, binds placeholders in the order they appear in that text, and
 * turns a returned error message into an Exception.
 */
public class SdoGeorPKG {
  
  /**
   * Used both to prepare the calls and to build the array and geometry values they bind, so those
   * values are tied to this connection.
   */
  private Connection m_connection;                    // Connection for database

  
  /**
   * Returns multiple cell values, by calling sdo_geor.evaluateDoubles.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param rowNumbers Row numbers of cells to query
   * @param columnNumbers Column numbers of cells to query
   * @param bandNumber Band number
   * @param modelCoordLocation Model coordinate location
   *
   * @return Cell number values, or null
   */
  public BigDecimal[] evaluateDoubles( SdoGeoRaster geoRaster,
                                       int resolutionLevel,
                                       int[] rowNumbers,
                                       int[] columnNumbers,
                                       int bandNumber,
                                       String modelCoordLocation )
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // Placeholders are numbered by position in the final block text: 1 is the return value, 2 to 6
    // are the call arguments, and 7 is the next one, read below as the error message. Adding or
    // removing an argument here shifts every index after it.
    sqlBuf.append( "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setInt( 2, resolutionLevel);

      if ( rowNumbers != null )
      {
        // ARRAY values are built against the SDO_NUMBER_ARRAY descriptor of this connection.
        // rowNumbers and columnNumbers are bound as separate arrays and are read in pairs by
        // position, so they are expected to have the same length.
        stmt.setArray( 3, new ARRAY( ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ), 
                                   m_connection, rowNumbers ));
      }
      else
      {
        // A null array must still carry its SQL type name so the driver can bind a typed NULL for
        // the collection argument.
        stmt.setNull( 3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
      }

      if ( columnNumbers != null )
      {
        stmt.setArray( 4, new ARRAY( ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ), 
                                   m_connection, columnNumbers ));
      }
      else
      {
        stmt.setNull( 4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
      }

      stmt.setInt( 5, bandNumber);

      if ( modelCoordLocation != null)
      {
        stmt.setString( 6, modelCoordLocation );
      }
      else
      {
        stmt.setNull( 6, Types.VARCHAR );
      }
      
      stmt.registerOutParameter( 7, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      // The error slot counts as empty when it is SQL NULL or holds the literal text "null". Any
      // other text, including an empty string the driver returns as non-null, becomes the
      // exception message.
      String errMsg = stmt.getString( 7 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         // Closing early is harmless here, because try-with-resources closes the statement again
         // on exit.
         stmt.close();
         throw new Exception(errMsg);
      }

      // A NULL collection returned by the function gives a null result, not an empty array.
      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        // The cast relies on the driver returning NUMBER collection elements as BigDecimal. Any
        // other element mapping would fail here with a ClassCastException.
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }
      
      stmt.close();
      return cellValues;
    }
  }

  
  /**
   * Returns multiple cell values for a geometry, by calling
   * sdo_geor.evaluateDoubles.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param modelGeometry Defines geometry to use.
   * @param bandNumber Band number
   * @param modelCoordLocation Model coordinate location
   *
   * @return Cell values, or null
   */
  public BigDecimal[] evaluateDoubles( SdoGeoRaster geoRaster,
                                       int resolutionLevel,
                                       JGeometry modelGeometry,
                                       int bandNumber,
                                       String modelCoordLocation )
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // Same layout as the cell-list version, but with one geometry argument in place of the two
    // arrays. The error message therefore moves to placeholder 6.
    sqlBuf.append( "   ?:=sdo_geor.evaluateDoubles(gr,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setInt( 2, resolutionLevel);

      if ( modelGeometry != null )
      {
        // The geometry is converted to a database SDO_GEOMETRY struct for this connection before
        // it is bound as an object.
        Object jGeom = JGeometry.storeJS( modelGeometry, 
                                          m_connection );
        stmt.setObject( 3, jGeom );
      }
      else
      {
        // A null geometry is bound as a typed NULL of SDO_GEOMETRY, so the function still receives
        // the argument.
        stmt.setNull( 3, Types.STRUCT, "MDSYS.SDO_GEOMETRY" );
      }

      stmt.setInt( 4, bandNumber);

      if ( modelCoordLocation != null)
      {
        stmt.setString( 5, modelCoordLocation );
      }
      else
      {
        stmt.setNull( 5, Types.VARCHAR );
      }
      
      stmt.registerOutParameter( 6, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 6 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }

      stmt.close();
      return cellValues;
    }
  }

  /**
   * Returns the bitmap mask values for the given cells.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param bandNumber Band number
   * @param rowNumbers Row numbers of cells to query
   * @param columnNumbers Column numbers of cells to query
   *
   * @return Mask values, or null
   */
  public BigDecimal[] getBitmapMaskValues( SdoGeoRaster geoRaster,
                                           int resolutionLevel,
                                           int bandNumber,
                                           int[] rowNumbers,
                                           int[] columnNumbers )
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // Band comes before the row and column arrays in this call, so the bind indices differ from
    // evaluateDoubles even though the parameters look alike.
    sqlBuf.append( "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      // Resolution level and band are bound as plain integers in positions 2 and 3. The arrays
      // then take 4 and 5, and the error message takes 6.
      stmt.setInt( 2, resolutionLevel);
      stmt.setInt( 3, bandNumber);
      
      if ( rowNumbers != null )
      {
        stmt.setArray( 4, new ARRAY( ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ), 
                                   m_connection, rowNumbers ));
      }
      else
      {
        stmt.setNull( 4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
      }

      if ( columnNumbers != null )
      {
        stmt.setArray( 5, new ARRAY( ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ), 
                                   m_connection, columnNumbers ));
      }
      else
      {
        stmt.setNull( 5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY" );
      }

      stmt.registerOutParameter( 6, Types.VARCHAR );
      
      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 6 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }
      
      stmt.close();
      return cellValues;
    }
  }

  
  /**
   * Returns the bitmap mask values for a given geometry.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param bandNumber Band number
   * @param modelGeometry Defines geometry to use.
   *
   * @return Mask values, or null
   */
  public BigDecimal[] getBitmapMaskValues( SdoGeoRaster geoRaster,
                                           int resolutionLevel,
                                           int bandNumber,
                                           JGeometry modelGeometry )
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // With a single geometry argument the error placeholder is 5, one earlier than in the
    // cell-list overload.
    sqlBuf.append( "   ?:=sdo_geor.getBitmapMaskValues(gr,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setInt( 2, resolutionLevel);
      stmt.setInt( 3, bandNumber);
      
      if ( modelGeometry != null )
      {
        Object jGeom = JGeometry.storeJS( modelGeometry, 
                                          m_connection );
        stmt.setObject( 4, jGeom );
      }
      else
      {
        stmt.setNull( 4, Types.STRUCT, "MDSYS.SDO_GEOMETRY" );
      }

      stmt.registerOutParameter( 5, Types.VARCHAR );
      
      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 5 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }

      stmt.close();
      return cellValues;
    }
  }

  /**
   * Sets the model coordinate location of the {@link SdoGeoRaster} object
   * and writes the updated object back.
   *
   * @param geoRaster SdoGeoRaster object
   * @param modelCoordLocation Model coordinate location
   */
  public void setModelCoordLocation( SdoGeoRaster geoRaster,
                                     String modelCoordLocation ) 
    throws Exception
  {
    // The update statement comes after the setter, so the modified gr is written back before the
    // exception section closes the block.
    String sqlStmt = "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                         geoRaster,
                                         "gr",
                                         false,
                                         false ) +
      "   sdo_geor.setModelCoordLocation(gr,?);\n" + 
      SdoGeorAggrPKG.getUpdateStmtStr( m_connection,
                                       geoRaster,
                                       "gr" ) + 
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlStmt ) )
    {
      // Input variables
      if ( modelCoordLocation != null)
        stmt.setString( 1, modelCoordLocation );
      else
      {
       // A null location is passed as SQL NULL, not skipped, so the setter is always called with
       // exactly one argument.
       stmt.setNull( 1, Types.VARCHAR);
      }
      // Placeholder 1 is the only input, so the error message is read from 2.
      stmt.registerOutParameter( 2, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 2 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      stmt.close();
    }
  }

  /**
   * Creates a template raster for an SdoGeoRaster object through
   * sdo_geor.createTemplate and writes the updated object back.
   *
   * @param geoRaster SdoGeoRaster object
   * @param gridSize Grid size
   * @param outputRasterTable Table name for the resultant template raster
   * @param outputRasterId Raster ID of the resultant template raster
   * @param outputStorageParam Storage parameters
   */
  public void createTemplate( SdoGeoRaster geoRaster,
                              int gridSize,
                              String outputRasterTable,
                              String outputRasterId,
                              String outputStorageParam )
    throws Exception
  {
    // The last flag given to the validate statement is true here, unlike every other method in
    // this class. The setup code produced for createTemplate therefore differs from the others.
    String sqlStmt = "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                         geoRaster,
                                         "gr",
                                         false,
                                         true ) +
      " sdo_geor.createTemplate(gr,?,?,?,?);\n" + 
      SdoGeorAggrPKG.getUpdateStmtStr( m_connection,
                                       geoRaster,
                                       "gr" ) + 
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlStmt ) )
    {
      // Input variables
      stmt.setInt( 1, gridSize );
      
      // Each optional string is bound as a typed VARCHAR NULL when absent, so the four-argument
      // call shape stays fixed.
      if ( outputRasterTable != null )
        stmt.setString( 2, outputRasterTable );
      else
        stmt.setNull( 2, Types.VARCHAR );
        
      if ( outputRasterId != null )
        stmt.setString( 3, outputRasterId );
      else
        stmt.setNull( 3, Types.VARCHAR );

      if ( outputStorageParam != null )
        stmt.setString( 4, outputStorageParam );
      else
        stmt.setNull( 4, Types.VARCHAR );
      // Grid size and the three strings take placeholders 1 to 4, so the error message is 5.
      stmt.registerOutParameter( 5, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 5 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      stmt.close();
    }
  }

  /**
   * Returns the GeoreferenceType of an SdoGeoRaster object.
   *
   * @param geoRaster SdoGeoRaster object
   *
   * @return GeoreferenceType
   */
  public int getGeoreferenceType( SdoGeoRaster geoRaster )
    throws Exception
  {
    // The update statement is appended even though the call only reads a value, so running this
    // also writes gr back.
    String sqlStmt = "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                         geoRaster,
                                         "gr",
                                         false,
                                         false ) +
      "   ?:=sdo_geor.getGeoreferenceType(gr);\n" + 
      SdoGeorAggrPKG.getUpdateStmtStr( m_connection,
                                       geoRaster,
                                       "gr" ) + 
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlStmt ) )
    {
      // Output variables
      stmt.registerOutParameter( 1, Types.INTEGER );
      // Placeholder 1 is the return value and there are no inputs, so the error message is 2.
      stmt.registerOutParameter( 2, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 2 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      // If the function returned NULL, getInt yields 0, so a caller cannot tell NULL apart from a
      // real 0.
      int georefType = stmt.getInt( 1 );
      stmt.close();
      return georefType;
    }
  }

  /***************************************************
   **** Methods for querying georeferenced rasters
   ***************************************************/
  
  /**
   * Returns cell values by calling sdo_geor.evaluateDouble for a cell
   * position.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param rowNumber Row number
   * @param columnNumber Column number
   * @param bands Bands string
   * @param method Method string
   *
   * @return Cell values, or null
   */
  public BigDecimal[] evaluateDouble( SdoGeoRaster geoRaster,
                                      int resolutionLevel,
                                      int rowNumber,
                                      int columnNumber,
                                      String bands,
                                      String method ) 
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    sqlBuf.append( "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      // The int arguments are bound with setLong, which widens them and loses nothing. The
      // database sees the same numeric values as with setInt.
      stmt.setLong( 2, resolutionLevel);
      stmt.setLong( 3, rowNumber);
      stmt.setLong( 4, columnNumber);
      // bands and method are passed as free text, and an absent value becomes SQL NULL.
      if ( bands != null)
        stmt.setString( 5, bands );
      else
        stmt.setNull( 5, Types.VARCHAR );

      if ( method != null)
        stmt.setString( 6, method );
      else
        stmt.setNull( 6, Types.VARCHAR );

      // Five inputs follow the return value, so the error message is 7.
      stmt.registerOutParameter( 7, Types.VARCHAR );
     
      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 7 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValue = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValue =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }

      stmt.close();
      return cellValue;
    }
  }

  /**
   * Returns cell values by calling sdo_geor.evaluateDouble for a geometry.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param modelGeometry Defines geometry
   * @param bands Bands string
   * @param method Method string
   *
   * @return Cell values, or null
   */
  public BigDecimal[] evaluateDouble( SdoGeoRaster geoRaster,
                                      int resolutionLevel,
                                      JGeometry modelGeometry,
                                      String bands,
                                      String method ) 
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // The geometry form has one argument fewer than the cell form, so the error message moves to
    // 6.
    sqlBuf.append( "   ?:=sdo_geor.evaluateDouble(gr,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setLong( 2, resolutionLevel);
      
      if ( modelGeometry != null )
      {
        Object jGeom = JGeometry.storeJS( modelGeometry, 
                                          m_connection );
        stmt.setObject( 3, jGeom );
      }
      else
      {
        stmt.setNull( 3, Types.STRUCT, "MDSYS.SDO_GEOMETRY" );
      }
      // The bands string follows the geometry directly, at index 4.
      if ( bands != null)
        stmt.setString( 4, bands );
      else
        stmt.setNull( 4, Types.VARCHAR );

      if ( method != null)
        stmt.setString( 5, method );
      else
        stmt.setNull( 5, Types.VARCHAR );

      stmt.registerOutParameter( 6, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 6 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValue = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValue =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }

      stmt.close();
      return cellValue;
    }
  }
  
  /**
   * Returns the cell values of a georaster cell.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param rowNumber Row number of the cell to query
   * @param columnNumber Column number of the cell to query
   * @param modelCoordLocation String passed as last argument to
   *        sdo_geor.getCellValue
   *
   * @return Cell values, or null
   */
  public BigDecimal[] getCellValue( SdoGeoRaster geoRaster,
                                    int resolutionLevel,
                                    int rowNumber,
                                    int columnNumber,
                                    String modelCoordLocation) 
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // Row and column are single numbers here, not arrays, yet the result is still a number array,
    // one value per element returned.
    sqlBuf.append( "   ?:=sdo_geor.getCellValue(gr,?,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setLong( 2, resolutionLevel);
      stmt.setLong( 3, rowNumber);
      stmt.setLong( 4, columnNumber);
      if ( modelCoordLocation != null)
        stmt.setString( 5, modelCoordLocation );
      else
        stmt.setNull( 5, Types.VARCHAR );

      // Placeholders 2 to 5 are inputs, so the error message is 6.
      stmt.registerOutParameter( 6, Types.VARCHAR );
      
      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 6 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }

      stmt.close();
      return cellValues;
    }
  }
   
  /**
   * Returns the cell values for a geometry.
   *
   * @param geoRaster SdoGeoRaster object
   * @param resolutionLevel Resolution level
   * @param modelGeometry Defines geometry to use.
   * @param modelCoordLocation String passed as last argument to
   *        sdo_geor.getCellValue
   *
   * @return Cell values, or null
   */
  public BigDecimal[] getCellValue( SdoGeoRaster geoRaster,
                                    int resolutionLevel,
                                    JGeometry modelGeometry,
                                    String modelCoordLocation)
    throws Exception
  {
    // Create PL/SQL code
    StringBuffer sqlBuf = new StringBuffer();
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // The geometry replaces row and column, so only three inputs remain and the error message
    // moves to 5.
    sqlBuf.append( "   ?:=sdo_geor.getCellValue(gr,?,?,?);\n" );
    sqlBuf.append( SdoGeorAggrPKG.getExceptionStmtStr() );
    sqlBuf.append( "end;" );

    // Prepare callable statement
    try ( CallableStatement stmt =
            m_connection.prepareCall( sqlBuf.toString() ) )
    {
      // Input variables
      stmt.registerOutParameter( 1, 
                                 Types.ARRAY, 
                                 "MDSYS.SDO_NUMBER_ARRAY" );

      stmt.setLong( 2, resolutionLevel);
      
      if ( modelGeometry != null )
      {
        // The geometry is converted with this connection so the struct matches the database type
        // it is bound to.
        Object jGeom = JGeometry.storeJS( modelGeometry, 
                                          m_connection );
        stmt.setObject( 3, jGeom );
      }
      else
      {
        stmt.setNull( 3, Types.STRUCT, "MDSYS.SDO_GEOMETRY" );
      }

      if ( modelCoordLocation != null)
        stmt.setString( 4, modelCoordLocation );
      else
        stmt.setNull( 4, Types.VARCHAR );

      // This must stay the placeholder right after the last call argument, or the error text would
      // be read from the wrong slot.
      stmt.registerOutParameter( 5, Types.VARCHAR );
      
      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 5 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      if ( stmt.getArray( 1 ) != null )
      {
        cellValues =
          (BigDecimal[]) stmt.getArray( 1 ).getArray();
      }
      stmt.close();
      return cellValues;
    }
  }
  
}
