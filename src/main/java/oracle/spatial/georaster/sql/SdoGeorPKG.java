/*
 * Runs sdo_geor raster routines from Java: each public method builds one anonymous PL/SQL block as
 * text and executes it through a CallableStatement prepared on m_connection. Most blocks have the
 * same shape: local sdo_georaster variables, the declarations from
 * SdoGeorAggrPKG.getValidateProcStr, one getValidateStmtStr fragment per raster, the sdo_geor call
 * with ? markers, an optional getUpdateStmtStr fragment, and getExceptionStmtStr before end.
 * Arguments are bound by marker position, with null references sent as typed SQL NULL and booleans
 * sent as text. The block's last marker returns error text, which the method rethrows as a plain
 * Exception. Apart from the connection, the only state kept between calls is the public offset
 * field written by the getRasterBlockLocator2 overloads.
 */
package oracle.spatial.georaster.sql;
import java.sql.CallableStatement;
import java.sql.Connection;

import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import java.math.BigDecimal;
import java.sql.Types;
import java.sql.Blob;
import oracle.spatial.georaster.JGeoRaster;
import oracle.jdbc.OracleTypes;

// This class provides java mapping for functions and procedures defined in the
// PL/SQL SDO_GEOR package (Oracle Spatial GeoRaster).
// It can be used to invoke these functions and procedures from java applications.
public class SdoGeorPKG
{
  
  /**
   * Every method uses this connection: each call builds its block text, array descriptors and
   * geometry structs against it and prepares a new CallableStatement on it, so no statement is
   * held between calls. The field is not checked for null anywhere in this class.
   */
  private Connection m_connection;                    // Connection for database

  /**
   * Written only by the two getRasterBlockLocator2 overloads, from their integer out parameter,
   * and only after the error check passes, so a failed call leaves the previous value in place.
   * Because it is a plain instance field, the next such call on the same object overwrites it;
   * read it right after the call that set it.
   */
  public long offset;

  /**
   * Stores the connection without opening, testing or copying anything; a problem with it shows up
   * only when a method first builds or prepares a statement.
   */
  public SdoGeorPKG( Connection connection)
  {
    m_connection=connection;
  }

  /**
   * Takes effect from the next method call on, because every method reads m_connection afresh when
   * it builds and prepares its block.
   */
  public void setConnection(Connection connection)
  {
    m_connection=connection;
  }

  /**
   * Returns the object that was passed to the constructor or to setConnection, not a copy.
   */
  public Connection getConnection()
  {
    return m_connection;
  }

  /**
   * Passes parallel 0, which the full overload turns into SQL NULL for the parallel option,
   * because only a degree above 1 produces a parallel= string.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int  samplingFactor,
                                      long[] bands,
                                      String statName,
                                      boolean exclude
                                     )
      throws Exception
  {
    return generateStatisticsMax(geoRaster,
                                 rasterGid,
                                 samplingFactor,
                                 bands,
                                 statName,
                                 exclude,
                                 0);
  } // generateStatisticsMax

  /**
   * Bind layout: 1 is the DOUBLE result of the function, 2 rasterGid, 3 the sampling text, 4 the
   * band list, 5 statName, 6 the exclude flag, 7 the parallel option and 8 the error text. No
   * update fragment follows the call in this block.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      long[] bands,
                                      String statName,
                                      boolean exclude,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    // For example, parallel 4 gives "parallel=4". A value of 1, 0 or anything negative leaves
    // parallelParam null, so marker 7 is bound as SQL NULL.
    if (parallel>1)
      parallelParam="parallel="+parallel;

    // getValidateProcStr sits between declare and begin, so it may hold declarations only; the
    // validate fragment that fills gr from geoRaster runs after begin. The bind numbers below
    // assume these fragments add no markers before the call line and that the exception fragment
    // adds exactly one, the error text.
    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    // try-with-resources closes the statement on every exit, including when the Exception for
    // error text is thrown. The explicit close calls inside the block are therefore repeats, and
    // JDBC defines close on an already closed statement as having no effect.
    try (CallableStatement pstmt=m_connection.prepareCall(str))
      {
      // Marker 1 is the ?:= target at the start of the call line, so it must be registered as an
      // out parameter before execute.
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      // rasterGid is a primitive, so it is always sent as a number and can never be NULL.
      pstmt.setLong(2, rasterGid);

      // The sampling factor travels as a keyword string, e.g. 4 gives "samplingFactor=4"; it is
      // always sent, even when samplingFactor is zero or negative.
      pstmt.setString(3, "samplingFactor="+samplingFactor);

      // A non-null array is wrapped in an SDO_NUMBER_ARRAY built from a descriptor created on this
      // connection for each call. An empty Java array becomes an empty collection, which the
      // database sees differently from the typed NULL bound for a null array.
      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // A null statName is sent as SQL NULL, not as an empty string.
      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      // The database receives the flag as the text True or False, not as a boolean value.
      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      // Marker 7 always gets a value, either the parallel= text or a VARCHAR NULL, because every
      // marker must be bound before execute.
      if (parallelParam!=null)
        pstmt.setString(7, parallelParam);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      // Registered after the inputs so that every marker in the block has either an input value or
      // an out registration before execute.
      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      // A database error that escapes the block's own exception handling surfaces here as a
      // SQLException and never reaches the text check below.
      pstmt.execute();
      str=pstmt.getString(8);
       // SQL NULL and the four-letter text null both mean success. Any other text is taken as the
       // database's error message and rethrown unchanged as a plain Exception, so callers cannot
       // tell the failure type from the exception class.
       if (str!=null && !str.equals("null"))
      {
       // This close repeats what try-with-resources does on exit; the second close has no further
       // effect.
       pstmt.close();
       throw new Exception(str);
      }
      // Read only after the error check. If the function returned NULL, getDouble yields 0.0, so a
      // zero statistic and a missing one look the same to the caller.
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  } // generateStatisticsMax

  /**
   * Delegates to the eight-argument form with parallel 0, which sends a NULL parallel option; the
   * area of interest and useNodata pass through unchanged.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata
                                     )
     throws Exception
  {

    return generateStatisticsMax( geoRaster,
                                  rasterGid,
                                  samplingFactor,
                                  aoi,
                                  statName,
                                  exclude,
                                  useNodata,
                                  0);

  } // generateStatisticsMax

  /**
   * Bind layout: 1 DOUBLE result, 2 rasterGid, 3 sampling text, 4 area-of-interest geometry, 5
   * statName, 6 exclude, 7 useNodata, 8 parallel option and 9 error text. The call line has one
   * more marker than the band-list form, so the database's overload resolution picks its routine
   * from the argument types.
   */
  public double generateStatisticsMax(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    // The call line has seven markers after gr, numbered 2 to 8; the error marker after them is 9.
    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false)+
        "   ?:=sdo_geor.generateStatisticsMax(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, rasterGid);

     pstmt.setString(3, "samplingFactor="+samplingFactor);

     // JGeometry.storeJS converts the geometry into a database struct on this connection. A null
     // area is bound as a typed SDO_GEOMETRY NULL, which setNull can do only when the type name is
     // given.
     if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     // useNodata is the extra flag of the geometry form. It takes marker 7 as True or False and
     // pushes the parallel option to 8.
     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (parallelParam!=null)
       pstmt.setString(8, parallelParam);
     else
        pstmt.setNull(8, java.sql.Types.VARCHAR);

     // The error text sits at 9 here, one later than in the band-list form because of the extra
     // flag.
     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMax

  /**
   * Same delegation as generateStatisticsMax: parallel 0 becomes a NULL parallel option.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int  samplingFactor,
                                      long[] bands,
                                      String statName,
                                      boolean exclude
                                     )
    throws Exception
  {
    return generateStatisticsMin( geoRaster,
                                  rasterGid,
                                  samplingFactor,
                                  bands,
                                  statName,
                                  exclude,
                                  0);
  } // generateStatisticsMin

  /**
   * Binds follow generateStatisticsMax. For example, bands {1,3}, statName null, exclude false and
   * parallel 2 bind 4 to SDO_NUMBER_ARRAY(1,3), 5 to NULL, 6 to "False" and 7 to "parallel=2";
   * markers 1 and 8 are read back after execute.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      long[] bands,
                                      String statName,
                                      boolean exclude,
                                      int parallel
                                     ) throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    // Only the function name differs from the Max block. Markers and fragments are in the same
    // order, so binds 2 to 7 carry the same meaning.
    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    // A new statement is prepared on every call because the block text is rebuilt from geoRaster
    // each time; nothing is cached between calls.
    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, rasterGid);

      pstmt.setString(3, "samplingFactor="+samplingFactor);

      // Band numbers go into the collection in the given order. Duplicates are passed on as they
      // are, since nothing here checks them.
      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (parallelParam!=null)
        pstmt.setString(7, parallelParam);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      // The error text is at index 8, the slot right after the call's six input markers.
      str=pstmt.getString(8);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     // The DOUBLE out value; a NULL maps to 0.0, as in the other statistics methods.
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMin

  /**
   * Passes parallel 0, so the eight-argument form binds a NULL parallel option.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata
                                     )
    throws Exception
  {
    return generateStatisticsMin( geoRaster,
                                  rasterGid,
                                  samplingFactor,
                                  aoi,
                                  statName,
                                  exclude,
                                  useNodata,
                                  0);
  } // generateStatisticsMin

  /**
   * Geometry form of the minimum. It uses the same bind layout as the geometry form of
   * generateStatisticsMax: area of interest at 4, useNodata at 7, parallel option at 8 and error
   * text at 9.
   */
  public double generateStatisticsMin(SdoGeoRaster geoRaster,
                                      long rasterGid,
                                      int samplingFactor,
                                      JGeometry aoi,
                                      String statName,
                                      boolean exclude,
                                      boolean useNodata,
                                      int parallel
                                     )
     throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false)+
        "   ?:=sdo_geor.generateStatisticsMin(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, rasterGid);

     pstmt.setString(3, "samplingFactor="+samplingFactor);

     // storeJS needs the live connection because it creates the struct on it; a new struct is
     // built on each call.
     if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if(parallelParam!=null)
       pstmt.setString(8, parallelParam);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMin

  /**
   * Delegates with parallel 0, so the full overload binds marker 7 as SQL NULL.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int  samplingFactor,
                                       long[] bands,
                                       String statName,
                                       boolean exclude
                                      )
    throws Exception
  {
    return generateStatisticsMean( geoRaster,
                                   rasterGid,
                                   samplingFactor,
                                   bands,
                                   statName,
                                   exclude,
                                   0);

  } // generateStatisticsMean

  /**
   * Bind layout matches the other band-list statistics: DOUBLE result at 1, inputs 2 to 7 and
   * error text at 8, with the mean function in the call line.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       long[] bands,
                                       String statName,
                                       boolean exclude,
                                       int parallel
                                      ) throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, rasterGid);

      pstmt.setString(3, "samplingFactor="+samplingFactor);

      // A long[] of band numbers is carried as numbers; a null array means a NULL collection, not
      // an empty one.
      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (parallelParam!=null)
        pstmt.setString(7, parallelParam);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      str=pstmt.getString(8);
     if (str!=null && !str.equals("null"))
      {
       pstmt.close();
       throw new Exception(str);
      }
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  } // generateStatisticsMean

  /**
   * Delegates with parallel 0 and passes useNodata unchanged.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata
                                      )
    throws Exception
  {
    return generateStatisticsMean( geoRaster,
                                   rasterGid,
                                   samplingFactor,
                                   aoi,
                                   statName,
                                   exclude,
                                   useNodata,
                                   0);

  } // generateStatisticsMean

  /**
   * Geometry form of the mean, with the same layout as the Max and Min geometry forms: 4 area, 5
   * statName, 6 exclude, 7 useNodata, 8 parallel option and 9 error text.
   */
  public double generateStatisticsMean(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata,
                                       int parallel
                                      )
      throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                           geoRaster,
                                           "gr",
                                           false,
                                           false)+
        "   ?:=sdo_geor.generateStatisticsMean(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, rasterGid);

     pstmt.setString(3, "samplingFactor="+samplingFactor);

      // This overload has no band list. A null area binds a typed geometry NULL at marker 4.
      if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (parallelParam!=null)
       pstmt.setString(8, parallelParam);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMean

  /**
   * Band-list median with parallel 0, so no parallel option is sent.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int  samplingFactor,
                                       long[] bands,
                                       String statName,
                                       boolean exclude
                                      )
    throws Exception
  {
          return generateStatisticsMedian( geoRaster,
                                           rasterGid,
                                           samplingFactor,
                                           bands,
                                           statName,
                                           exclude,
                                           0);
  }

  /**
   * Bind layout: 1 DOUBLE result, 2 rasterGid, 3 sampling text, 4 bands, 5 statName, 6 exclude, 7
   * parallel option and 8 error text.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       long[] bands,
                                       String statName,
                                       boolean exclude,
                                       int parallel
                                      ) throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n"+SdoGeorAggrPKG.getValidateProcStr()+
        "begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr(m_connection,
                                          geoRaster,
                                          "gr",
                                          false,
                                          false
                                         )+
        "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
      pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

      pstmt.setLong(2, rasterGid);

      pstmt.setString(3, "samplingFactor="+samplingFactor);

      // A null bands array sends a typed NULL collection rather than an empty one.
      if (bands!=null)
        pstmt.setArray(4,
             new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",
             m_connection), m_connection, bands));
      else
        pstmt.setNull(4, java.sql.Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if (statName!=null)
        pstmt.setString(5, statName);
      else
        pstmt.setNull(5, java.sql.Types.VARCHAR);

      if (exclude)
        pstmt.setString(6, "True");
      else
        pstmt.setString(6, "False");

      if (parallelParam!=null)
        pstmt.setString(7, parallelParam);
      else
        pstmt.setNull(7, java.sql.Types.VARCHAR);

      pstmt.registerOutParameter(8, java.sql.Types.VARCHAR);
      pstmt.execute();
      str=pstmt.getString(8);
     if (str!=null && !str.equals("null"))
      {
       pstmt.close();
       throw new Exception(str);
      }
      ov=pstmt.getDouble(1);
      pstmt.close();
      return ov;
    }
  }

  /**
   * Delegates to the geometry median with parallel 0.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata
                                      )
    throws Exception
  {
   return generateStatisticsMedian( geoRaster,
                                    rasterGid,
                                    samplingFactor,
                                    aoi,
                                    statName,
                                    exclude,
                                    useNodata,
                                    0);

  } // generateStatisticsMedian

  /**
   * In the geometry median the parallel option sits at marker 8 and the error text at 9, one later
   * than in the band form because of useNodata.
   */
  public double generateStatisticsMedian(SdoGeoRaster geoRaster,
                                       long rasterGid,
                                       int samplingFactor,
                                       JGeometry aoi,
                                       String statName,
                                       boolean exclude,
                                       boolean useNodata,
                                       int parallel
                                      ) 
    throws Exception
  {
    double ov;
    String str;
    String parallelParam=null;

    if (parallel>1)
      parallelParam="parallel="+parallel;

    str="declare\n  gr sdo_georaster;\n  win sdo_geometry;\n"+
        SdoGeorAggrPKG.getValidateProcStr()+"begin\n"+
        SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                              geoRaster,
                                              "gr",
                                              false,
                                              false)+
        "   ?:=sdo_geor.generateStatisticsMedian(gr,?,?,?,?,?,?,?);\n"+
        SdoGeorAggrPKG.getExceptionStmtStr()+"end;";

    try (CallableStatement pstmt=m_connection.prepareCall(str))
    {
     pstmt.registerOutParameter(1, java.sql.Types.DOUBLE);

     pstmt.setLong(2, rasterGid);

     pstmt.setString(3, "samplingFactor="+samplingFactor);

      if (aoi!=null)
       pstmt.setObject(4,JGeometry.storeJS(aoi, m_connection));
      else 
        pstmt.setNull(4, java.sql.Types.STRUCT, "MDSYS.SDO_GEOMETRY");

     if (statName!=null)
       pstmt.setString(5, statName);
     else
       pstmt.setNull(5, java.sql.Types.VARCHAR);

     if (exclude)
       pstmt.setString(6, "True");
     else
       pstmt.setString(6, "False");

     if (useNodata)
       pstmt.setString(7, "True");
     else
       pstmt.setString(7, "False");

     if (parallelParam!=null)
       pstmt.setString(8, parallelParam);
     else
       pstmt.setNull(8, java.sql.Types.VARCHAR);

     pstmt.registerOutParameter(9, java.sql.Types.VARCHAR);
     pstmt.execute();
     str=pstmt.getString(9);
      if (str!=null && !str.equals("null"))
     {
      pstmt.close();
      throw new Exception(str);
     }
     ov=pstmt.getDouble(1);
     pstmt.close();
     return ov;
    }
  } // generateStatisticsMedian

  /**
   * Passes parallel 0, so no parallel option reaches the database.
   */
  public double generateStatisticsMode(SdoGeoRaster geoRaster,
                                        long rasterGid,
                                        int  samplingFactor,
                                        long[] bands,
                                        String statName,
                                        boolean exclude
                                      )
    throws Exception
  {
    return generateStatisticsMode(geoRaster,
                                  rasterGid,
                                  samplingFactor,
                                  bands,
                                  statName,
                                  exclude,
                                  0);
  } // generateStatisticsMode

    /**
     * Calculates the mode and the frequency of occurrence (number of pixels) of the mode values in a GeoRaster object.
     * @param georaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate the mode. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the mode. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @param parallelDegree number of parallel processes
     * @return the value returned by sdo_geor.generateStatisticsMode
     * @throws Exception
     */
    public double generateStatisticsMode(SdoGeoRaster georaster, long rasterGid,
                                         int samplingFactor, long[] bands, String options,
                                         boolean mask, int parallelDegree) throws Exception {

        // Declared outside the try so the value can still be returned after try-with-resources has
        // closed the statement.
        double modeCnt;
        String pOptions = null;
        // This follows the same rule as the other statistics methods. For example, parallelDegree
        // 8 gives "parallel=8", while 1 or less leaves pOptions null.
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        // The block has the same shape and marker order as the band-list statistics, with the mode
        // function in the call line. options and mask take the places that statName and exclude
        // have in the other methods.
        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        // options is forwarded as text at marker 5; nothing here parses or checks it.
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        // mask goes to marker 6 as True or False.
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // Assignment and test happen in one condition: errMsg takes the text from marker 8 and is
        // rethrown when it is neither NULL nor the text null.
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        modeCnt = cStmt.getDouble(1);
        }
        return modeCnt;
    }

    /**
     * Same as generateStatisticsMode but takes a geometry for clipping
     */
    public double generateStatisticsMode(SdoGeoRaster georaster, long rasterGid,
                                         int samplingFactor, JGeometry clipMbr,
                                         String options, boolean mask, boolean keepResolution) throws Exception {
        // Passes parallelDegree 0, so the full form binds a NULL parallel option.
        return generateStatisticsMode(georaster, rasterGid, samplingFactor, clipMbr,
                                      options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatisticsMode but takes a geometry for clipping
     */
    public double generateStatisticsMode(SdoGeoRaster georaster, long rasterGid,
                                         int samplingFactor, JGeometry clipMbr,
                                         String options, boolean mask, boolean keepResolution, int parallelDegree)
                                         throws Exception {
        // Bind layout: 1 DOUBLE result, 2 rasterGid, 3 sampling text, 4 clipping geometry, 5
        // options, 6 mask, 7 keepResolution, 8 parallel option and 9 error text. keepResolution
        // takes the slot where the other geometry forms send useNodata.
        double modeCnt;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsMode(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        // clipMbr is converted with storeJS; a null one becomes a typed SDO_GEOMETRY NULL.
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        // keepResolution is sent as True or False at marker 7.
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        modeCnt = cStmt.getDouble(1);
        }
        return modeCnt;
    }

    /**
     * Calculates the Standard Deviation (STD) of all cell values for all GeoRaster band values.
     * @param georaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate the STD. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the STD. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @return the STD for all georaster cell values
     * @throws Exception
     */
    public double generateStatisticsSTD(SdoGeoRaster georaster, long rasterGid,
                                        int samplingFactor, long[] bands, String options,
                                        boolean mask) throws Exception {
        // Delegates with parallelDegree 0, which the full form turns into a NULL parallel option.
        return generateStatisticsSTD(georaster, rasterGid, samplingFactor, bands,
                                     options, mask, 0);
    }

    /**
     * Same as generateStatisticsSTD but with parallel support
     */
    public double generateStatisticsSTD(SdoGeoRaster georaster, long rasterGid,
                                        int samplingFactor, long[] bands, String options,
                                        boolean mask, int parallelDegree) throws Exception {

        // Bind layout: 1 DOUBLE result, 2 rasterGid, 3 sampling text, 4 bands, 5 options, 6 mask,
        // 7 parallel option and 8 error text.
        double stdVal;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // A NULL standard deviation comes back as 0.0 through getDouble.
        stdVal = cStmt.getDouble(1);
        }
        return stdVal;
    }

    /**
     * Same as generateStatisticsSTD but takes a geometry for clipping
     */
    public double generateStatisticsSTD(SdoGeoRaster georaster, long rasterGid,
                                        int samplingFactor, JGeometry clipMbr, String options,
                                        boolean mask, boolean keepResolution) throws Exception {
        // Geometry form of the standard deviation, delegating with parallelDegree 0.
        return generateStatisticsSTD(georaster, rasterGid, samplingFactor, clipMbr,
                                     options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatisticsSTD but takes a geometry for clipping
     */
    public double generateStatisticsSTD(SdoGeoRaster georaster, long rasterGid,
                                        int samplingFactor, JGeometry clipMbr, String options,
                                        boolean mask, boolean keepResolution, int parallelDegree)
                                        throws Exception {

        // Bind layout matches the geometry form of the mode: clipping geometry at 4, options 5,
        // mask 6, keepResolution 7, parallel option 8 and error text 9.
        double stdVal;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatisticsSTD(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.DOUBLE);
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        // keepResolution travels as True or False; it is a primitive, so it is always sent.
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        stdVal = cStmt.getDouble(1);
        }
        return stdVal;
    }

    /**
     * Calculates basic statistics (minimum, maximum, mean, range, standard
     * deviation, and sum of squares of the difference from the mean) for multiple bands, and assign
     * the calculated values to the statistics metadata.
     *
     * @param georaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate
     *              statistics. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param bands the numbers of the raster bands for which you want to calculate the statistics. Use null for all bands
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @return an array of values (minimum, maximum, mean, range, standard
     *              deviation, and sum of squares of the difference from the mean) for each of the band parameters
     * @throws Exception
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georaster, long rasterGid,
                                           int samplingFactor, long[] bands, String options,
                                           boolean mask) throws Exception {
        // Delegates with parallelDegree 0, so marker 7 is bound as SQL NULL.
        return generateStatistics(georaster, rasterGid, samplingFactor,
                                  bands, options, mask, 0);
    }

    /**
     * Same as generateStatistics but with parallel support
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georaster, long rasterGid,
                                           int samplingFactor, long[] bands, String options,
                                           boolean mask, int parallelDegree) throws Exception {

        // Stays null unless the function returns a non-NULL collection. A null return therefore
        // means no array, whereas errors are thrown instead.
        BigDecimal[] stddevSqrs = null;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        // Uses the same markers as the scalar statistics, except that the result at marker 1 is a
        // collection.
        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        // The result is a collection, so its out registration needs the SQL type name as well as
        // Types.ARRAY.
        cStmt.registerOutParameter(1,Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (bands != null)
           cStmt.setArray(4,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,bands));
        else
           cStmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (pOptions != null)
            cStmt.setString(7,pOptions);
        else
            cStmt.setNull(7,Types.VARCHAR);
        cStmt.registerOutParameter(8,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        if((errMsg = cStmt.getString(8)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // getArray(1) is called twice, once to test for NULL and once to unpack. The cast relies
        // on the driver returning the collection's numbers as BigDecimal[], and the elements keep
        // the order the function produced.
        if (cStmt.getArray(1) != null) {
           stddevSqrs = (BigDecimal[])cStmt.getArray(1).getArray();
        }
        }
        return stddevSqrs;
    }

    /**
     * Same as generateStatistics but takes a geometry for clipping
     *
     * @param georaster the georeference of a GeoRaster object
     * @param rasterGid the identification number of the raster data object for which you want to calculate
     *              statistics. O for the base raster
     * @param samplingFactor a number that determines how many pixels per block are sampled
     * @param clipMbr the minimum bounding rectangle (MBR) for the part of the geographical area of interest in the GeoRaster object for which you want to calculate the statistics. Use null for all data
     * @param options additional processing options
     * @param mask if true, use NODATA values in metadata. Else, use all pixels
     * @param keepResolution if true, derive each cell value from highest resolution of the block overlapping the clipped MBR. Else derive from
     *      blocks in the next lower resolution level
     * @return an array of values (minimum, maximum, mean, range, standard
     *              deviation, and sum of squares of the difference from the mean) for each of the band parameters
     * @throws Exception
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georaster, long rasterGid,
                                           int samplingFactor, JGeometry clipMbr, String options,
                                           boolean mask, boolean keepResolution) throws Exception {
        // Geometry form that delegates with parallelDegree 0.
        return generateStatistics(georaster, rasterGid, samplingFactor, clipMbr,
                                  options, mask, keepResolution, 0);
    }

    /**
     * Same as generateStatistics but takes a geometry for clipping
     */
    public BigDecimal[] generateStatistics(SdoGeoRaster georaster, long rasterGid,
                                           int samplingFactor, JGeometry clipMbr, String options,
                                           boolean mask, boolean keepResolution, int parallelDegree) throws Exception {

        BigDecimal[] stddevSqrs = null;
        String pOptions = null;
        if(parallelDegree > 1) {
            pOptions = "parallel=" + parallelDegree;
        }

        // Bind layout: 1 collection result, 2 rasterGid, 3 sampling text, 4 clipMbr, 5 options, 6
        // mask, 7 keepResolution, 8 parallel option and 9 error text.
        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  win sdo_geometry;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false)+
                          "   ?:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        cStmt.registerOutParameter(1,Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        cStmt.setLong(2,rasterGid);
        cStmt.setString(3,"samplingFactor="+samplingFactor);
        if (clipMbr != null)
           cStmt.setObject(4,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(4,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (options != null)
           cStmt.setString(5,options);
        else
           cStmt.setNull(5,Types.VARCHAR);
        if (mask)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (keepResolution)
           cStmt.setString(7,"True");
        else
           cStmt.setString(7,"False");
        if (pOptions != null)
            cStmt.setString(8,pOptions);
        else
            cStmt.setNull(8,Types.VARCHAR);
        cStmt.registerOutParameter(9,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        if((errMsg = cStmt.getString(9)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        // Same two-step read of the collection as the band-list form; a NULL collection leaves the
        // return value null.
        if (cStmt.getArray(1) != null) {
           stddevSqrs = (BigDecimal[])cStmt.getArray(1).getArray();
        }
        }
        return stddevSqrs;
    }

    /**
     * Performs a control-point mapping to provide a rectified image, which is a device-independent image that can be used with subsequent stages of the image analysis process, such as classification.
     * @param georasterToRect the georeference
     */
    public void rectify(SdoGeoRaster georasterToRect, Integer rasterToRectGid,
                        String interpolation, SdoGeoRaster georasterDem,
                        Integer demGid, Integer maskGid, JGeometry maskMbr, boolean maskingArea,
                        String orderUsing, double[] orderCoefficients, String resampleTechnique,
                        JGeometry clipMbr, String pOptions, String helmertParameters,
                        SdoGeoRaster georasterRectified, double[] origin,int parallelDegree) throws Exception {
        // Same parallel rule as the statistics methods; a parallelDegree of 1 or lower sends NULL
        // at marker 14.
        String parallelParam;
        parallelParam = null;
        if(parallelDegree > 1) {
            parallelParam = "parallel=" + parallelDegree;
        }
        // Three rasters enter the block: georasterToRect as gr, georasterDem as dem with the
        // fourth flag set, and georasterRectified as gr1 with the fifth flag set and the update
        // fragment after the call. Bind layout: 1 rasterToRectGid, 2 interpolation, 3 demGid, 4
        // maskGid, 5 maskMbr, 6 maskingArea, 7 orderUsing, 8 orderCoefficients, 9
        // resampleTechnique, 10 clipMbr, 11 pOptions, 12 helmertParameters, 13 origin, 14 parallel
        // option and 15 error text.
        String calcStmt = "declare\n"+
                          "  gr sdo_georaster;\n"+
                          "  gr1 sdo_georaster;\n"+
                          "  dem sdo_georaster;\n"
                          +SdoGeorAggrPKG.getValidateProcStr()+
                           "begin\n"
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterToRect, "gr", false, false)
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterDem, "dem", true, false)
                          +SdoGeorAggrPKG.getValidateStmtStr(m_connection, georasterRectified, "gr1", false, true)
                          +"   sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,gr1,?,?);\n"
                          +SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georasterRectified, "gr1")
                          +SdoGeorAggrPKG.getExceptionStmtStr()+"end;";
        try (CallableStatement cStmt =
        m_connection.prepareCall(calcStmt)) {
        // Integer ids are unboxed with intValue and sent with setLong. A null id is sent as an
        // INTEGER NULL, which is not the same as sending 0.
        if (rasterToRectGid != null)
           cStmt.setLong(1,rasterToRectGid.intValue());
        else
           cStmt.setNull(1, Types.INTEGER);
        if (interpolation != null)
           cStmt.setString(2,interpolation);
        else
           cStmt.setNull(2,Types.VARCHAR);
        if (demGid != null)
           cStmt.setLong(3,demGid.intValue());
        else
           cStmt.setNull(3, Types.INTEGER);
        if (maskGid != null)
           cStmt.setLong(4,maskGid.intValue());
        else
           cStmt.setNull(4, Types.INTEGER);
        if (maskMbr != null)
           cStmt.setObject(5,JGeometry.storeJS(maskMbr,m_connection));
        else
           cStmt.setNull(5,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        // maskingArea is a primitive, so it is always sent, as True or False.
        if (maskingArea)
           cStmt.setString(6,"True");
        else
           cStmt.setString(6,"False");
        if (orderUsing != null)
           cStmt.setString(7,orderUsing);
        else
           cStmt.setNull(7,Types.VARCHAR);
        // The coefficients go into an SDO_NUMBER_ARRAY in array order; null becomes a typed NULL
        // collection.
        if (orderCoefficients != null)
           cStmt.setArray(8,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,orderCoefficients));
        else
           cStmt.setNull(8,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (resampleTechnique != null)
           cStmt.setString(9,resampleTechnique);
        else
           cStmt.setNull(9,Types.VARCHAR);
        if (clipMbr != null)
           cStmt.setObject(10,JGeometry.storeJS(clipMbr,m_connection));
        else
           cStmt.setNull(10,Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        // pOptions is a caller-supplied option string at marker 11. It is separate from the
        // parallel option that parallelDegree produces for marker 14.
        if (pOptions != null)
           cStmt.setString(11,pOptions);
        else
           cStmt.setNull(11,Types.VARCHAR);
        if (helmertParameters != null)
           cStmt.setString(12,helmertParameters);
        else
           cStmt.setNull(12,Types.VARCHAR);
        // Like the other double arrays, origin becomes an SDO_NUMBER_ARRAY; a null one is bound as
        // a typed NULL at 13.
        if (origin != null)
           cStmt.setArray(13,new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,origin));
        else
           cStmt.setNull(13,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
        if (parallelParam != null)
            cStmt.setString(14,parallelParam);
        else
            cStmt.setNull(14,Types.VARCHAR);
        cStmt.registerOutParameter(15,Types.VARCHAR);
        cStmt.execute();
        String errMsg;
        // No out value other than the error text is read; the method returns normally when that
        // text is NULL or null.
        if((errMsg = cStmt.getString(15)) != null && !errMsg.equals("null")) {
           cStmt.close();
           throw new Exception(errMsg);
        }
        }
    }

  /**
   * Rectifies a GeoRaster object.
   * 
   * @param georaster            SdoGeoRaster
   * @param pyramidLevel         Integer
   * @param elevationParam       String
   * @param demGeoraster         SdoGeoRaster
   * @param demPyramidLevel      Integer
   * @param outSrid              Integer
   * @param cropArea             JGeometry
   * @param polygonClip          boolean
   * @param rectifyParam         String
   * @param resolutions          double[]
   * @param resolutionUnit       String
   * @param referencePoint       JGeometry
   * @param storageParam         String
   * @param parallelParam        String
   * @param rasterBlob           Blob
   * @param outGeometry          JGeometry[]
   * @param outResolutions       BigDecimal[]
   * @param gcps                 double[]
   * @exception Exception        If there is an error
   */
  public void rectify(
    SdoGeoRaster georaster, Integer pyramidLevel, String elevationParam,
    SdoGeoRaster demGeoraster, Integer demPyramidLevel, Integer outSrid,
    JGeometry cropArea, boolean polygonClip, String rectifyParam,
    double[] resolutions, String resolutionUnit,
    JGeometry referencePoint, String storageParam, String parallelParam,
    Blob rasterBlob, JGeometry[] outGeometry, BigDecimal[] outResolutions,
    double[] gcps)  throws Exception
  {
    // This form returns the rectified image as bytes rather than in a raster. lb is created as a
    // temporary LOB before the call, the call writes into it, and ?:=lb hands it back as marker
    // 16. Bind layout: 1 pyramidLevel, 2 elevationParam, 3 demPyramidLevel, 4 outSrid, 5 cropArea,
    // 6 polygonClip, 7 rectifyParam, 8 resolutions, 9 resolutionUnit, 10 referencePoint, 11
    // storageParam, 12 parallelParam, 13 out geometry, 14 out resolutions, 15 gcps, 16 blob and 17
    // error text.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  dem sdo_georaster;\n" +
      "  lb blob;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      "dbms_lob.createtemporary(lb,true);\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, demGeoraster, "dem", true, false) +        
      "   sdo_geor.rectify(gr,?,?,dem,?,?,?,?,?,?,?,?,?,?,lb,?,?,?);\n" +
      "   ?:=lb;\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // Prepared outside try-with-resources, so the finally block closes it. The error path sets cs
    // to null after closing, which stops the finally block from closing it a second time.
    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      if (pyramidLevel != null)
        cs.setLong(1, pyramidLevel.intValue());
      else
        cs.setNull(1, Types.INTEGER);
      if (elevationParam != null)
        cs.setString(2, elevationParam);
      else
        cs.setNull(2, Types.VARCHAR);
      if (demPyramidLevel != null)
        cs.setLong(3, demPyramidLevel.intValue());
      else
        cs.setNull(3, Types.INTEGER);
      if (outSrid != null)
        cs.setLong(4, outSrid.intValue());
      else
        cs.setNull(4, Types.INTEGER);
      if (cropArea != null)
        cs.setObject(5, JGeometry.storeJS(cropArea, m_connection));
      else
        cs.setNull(5, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (polygonClip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (rectifyParam != null)
        cs.setString(7, rectifyParam);
      else
        cs.setNull(7, Types.VARCHAR);
      if (resolutions != null)
        cs.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          resolutions));
      else
        cs.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (resolutionUnit != null)
        cs.setString(9, resolutionUnit);
      else
        cs.setNull(9, Types.VARCHAR);
      if (referencePoint != null)
        cs.setObject(10, JGeometry.storeJS(referencePoint, m_connection));
      else
        cs.setNull(10, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      if (storageParam != null)
        cs.setString(11, storageParam);
      else
        cs.setNull(11, Types.VARCHAR);
      // parallelParam is the caller's complete option text, unlike the int degrees that other
      // methods turn into parallel=n.
      if (parallelParam != null)
        cs.setString(12, parallelParam);
      else
        cs.setNull(12, Types.VARCHAR);
      // Markers 13 and 14 are outputs placed between inputs. Registering them by index is enough;
      // the order of the registration calls does not matter.
      cs.registerOutParameter(13, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cs.registerOutParameter(14, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      if (gcps != null)
        cs.setArray(15, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          gcps));
      else
        cs.setNull(15, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(16, java.sql.Types.BLOB);
      cs.registerOutParameter(17, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(17);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // This is the temporary blob filled by the call; its content is copied below, and the
      // locator itself is not handed out.
      Blob lb = cs.getBlob(16);
      // rasterBlob belongs to the caller and must be writable. truncate(0) drops its old content,
      // so no bytes from an earlier, longer image remain after setBytes.
      rasterBlob.truncate(0);
      // LOB positions start at 1. The whole temporary blob is read into one byte array, with its
      // length narrowed to int, and then written from position 1 of rasterBlob.
      rasterBlob.setBytes(1, lb.getBytes(1, (int)lb.length()));
      // outGeometry must have at least one slot. Element 0 receives the geometry from marker 13,
      // converted from the driver's struct into a JGeometry through JGeoRaster.getOracleSTRUCTJS
      // and JGeometry.loadJS.
      outGeometry[0] = JGeometry.loadJS(JGeoRaster.
        getOracleSTRUCTJS(cs.getObject(13)));
      java.math.BigDecimal[] outResolutions1 =
        (java.math.BigDecimal[]) cs.getArray(14).getArray();
      // outResolutions must be at least as long as the returned collection, otherwise
      // System.arraycopy throws IndexOutOfBoundsException. Only its first n entries are
      // overwritten; for example, two returned resolutions fill slots 0 and 1 and leave the rest
      // as they were.
      System.arraycopy(outResolutions1, 0, outResolutions, 0, outResolutions1.length);
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Mask a GeoRaster with a grid.
   *
   * @param georaster1 SdoGeoRaster
   * @param georIndex1 String
   * @param georaster2 SdoGeoRaster
   * @param georIndex2 String
   * @param georaster SdoGeoRaster 
   * @param minval double
   * @param maxval double
   * @param values double[]
   * @exception Exception If there is an error
   */
  public void mask(
    SdoGeoRaster georaster1, String georIndex1,
    SdoGeoRaster georaster2, String georIndex2,
    SdoGeoRaster georaster, double minval, double maxval,
    double[] values)
    throws Exception
  {
    // georaster1 is the input gr, georaster2 is the mask raster validated with the fourth flag
    // set, and georaster is the output gr1 with the update fragment after the call. Bind layout: 1
    // georIndex1, 2 georIndex2, 3 minval, 4 maxval, 5 values and 6 error text.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  mask sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster2, "mask", true, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr1", false, true) +
      "   sdo_geor.mask(gr,?,mask,?,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    // The finally block closes the statement unless the error path has already closed it and set
    // cs to null.
    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      if (georIndex1 != null)
        cs.setString(1, georIndex1);
      else
        cs.setNull(1, java.sql.Types.VARCHAR);
      if (georIndex2 != null)
        cs.setString(2, georIndex2);
      else
        cs.setNull(2, java.sql.Types.VARCHAR);
      // minval and maxval are primitives, so they are always sent as numbers and can never be
      // NULL.
      cs.setDouble(3, minval);
      cs.setDouble(4, maxval);
      if (values != null)
        cs.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor(
         "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
         values));
      else
        cs.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(6, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(6);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Get the min pixel value and max pixel value of the raster or band.
   *
   * @param georaster SdoGeoRaster
   * @param dim int
   * @exception Exception If there is an error
   * @return double[]
   */
  public double[] getRasterRange(SdoGeoRaster georaster, int dim)
    throws Exception
  {
    double[] range = null;
    // The function's collection is held in the local range, and only its first two elements leave
    // the block, as markers 2 and 3; PL/SQL collection indexes start at 1. Bind layout: 1 dim, 2
    // and 3 the two values, 4 error text.
    String sql =
      "declare\n" +
      "  range sdo_number_array;\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   range:=sdo_geor.getRasterRange(gr,?);\n" +
      "   ?:=range(1);\n" +
      "   ?:=range(2);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try 
    {
      // dim is the only input and goes to marker 1, the one inside the call line.
      cs.setInt(1, dim);
      cs.registerOutParameter(2, Types.DOUBLE);
      cs.registerOutParameter(3, Types.DOUBLE);
      cs.registerOutParameter(4, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(4);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // Created only after the error check, so an error never yields a partial array. For example,
      // range(1)=0 and range(2)=255 return {0.0, 255.0}, and a NULL element reads as 0.0.
      range = new double[2];
      range[0] = cs.getDouble(2);
      range[1] = cs.getDouble(3);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return range;
  }
  
  /**
   * Get a GeoRaster block.
   * 
   * @param georaster SdoGeoRaster
   * @param layer long
   * @param level long
   * @param layerBlockNo long
   * @param levelBlockNo long
   * @param clip boolean
   * @param bgBlank boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator(SdoGeoRaster georaster, 
    long layer, long level,                     
    long layerBlockNo, long levelBlockNo, 
    boolean clip, boolean bgBlank)
    throws Exception
  {
    Blob blob = null;
    
    // Procedure form with an out BLOB among its arguments. Bind layout: 1 layer, 2 level, 3
    // layerBlockNo, 4 levelBlockNo, 5 out BLOB, 6 clip, 7 bgBlank and 8 error text.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.setLong(1, layer);
      cs.setLong(2, level);
      cs.setLong(3, layerBlockNo);
      cs.setLong(4, levelBlockNo);
      // The BLOB out parameter sits between inputs, so it is registered by its index, 5, and not
      // after the inputs.
      cs.registerOutParameter(5, java.sql.Types.BLOB);
      if (clip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (bgBlank)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");       
      cs.registerOutParameter(8, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(8);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // Fetched only after the error check; the method returns the Blob object that the driver
      // produced for marker 5.
      blob = cs.getBlob(5);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }

  /**
   * Get a GeoRaster block and store its offset.
   * 
   * @param georaster SdoGeoRaster
   * @param layer long
   * @param level long
   * @param layerBlockNo long
   * @param levelBlockNo long
   * @param clip boolean
   * @param bgBlank boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator2(SdoGeoRaster georaster, 
    long layer, long level,                     
    long layerBlockNo, long levelBlockNo, 
    boolean clip, boolean bgBlank)
    throws Exception
  {
    Blob blob = null;
    
    // Calls the same routine name as getRasterBlockLocator with one more out argument. Bind
    // layout: 1 layer, 2 level, 3 layerBlockNo, 4 levelBlockNo, 5 INTEGER out copied into offset,
    // 6 out BLOB, 7 clip, 8 bgBlank and 9 error text.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.setLong(1, layer);
      cs.setLong(2, level);
      cs.setLong(3, layerBlockNo);
      cs.setLong(4, levelBlockNo);
      cs.registerOutParameter(5, java.sql.Types.INTEGER);         
      cs.registerOutParameter(6, java.sql.Types.BLOB);
      if (clip)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");
      if (bgBlank)
        cs.setString(8, "True");
      else
        cs.setString(8, "False");       
      cs.registerOutParameter(9, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(9);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // Read with getInt and widened into the long field, so values outside the int range cannot
      // arrive this way, and a NULL reads as 0. The field is set before the blob is fetched and
      // stays set even if fetching the blob throws.
      offset = cs.getInt(5);
      blob = cs.getBlob(6);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }
    
    
  /**
   * Get a GeoRaster block for an area of interest and store its offset.
   * 
   * @param georaster SdoGeoRaster
   * @param dim long
   * @param aoi JGeometry
   * @param pyramidLevel long
   * @param clip boolean
   * @param nullClip boolean
   * @exception Exception If there is an error
   * @return Blob
   */
  public Blob getRasterBlockLocator2(SdoGeoRaster georaster, 
    long dim, JGeometry aoi,                     
    long pyramidLevel, boolean clip, boolean nullClip)
    throws Exception
  {
    Blob blob = null;
    
    // Area-of-interest form. Bind layout: 1 dim, 2 aoi geometry, 3 pyramidLevel, 4 INTEGER out
    // copied into offset, 5 out BLOB, 6 clip, 7 nullClip and 8 error text. The call has seven
    // markers, as in getRasterBlockLocator, but with different argument types.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   sdo_geor.getRasterBlockLocator(gr,?,?,?,?,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";
    
    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.setLong(1, dim);
      // A null aoi is bound as a typed SDO_GEOMETRY NULL at marker 2.
      if (aoi != null)
        cs.setObject(2, JGeometry.storeJS(aoi, m_connection));
      else
        cs.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
      cs.setLong(3, pyramidLevel);
      cs.registerOutParameter(4, java.sql.Types.INTEGER);
      cs.registerOutParameter(5, java.sql.Types.BLOB);
      if (clip)
        cs.setString(6, "True");
      else
        cs.setString(6, "False");
      if (nullClip)
        cs.setString(7, "True");
      else
        cs.setString(7, "False");      
      cs.registerOutParameter(8, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(8);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // offset is handled as in the other overload, taken here from marker 4 and only after the
      // error check.
      offset = cs.getInt(4);
      blob = cs.getBlob(5);
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return blob;
  }

  /**
   * Generate spatial resolutions. 
   * 
   * @param georaster SdoGeoRaster
   * @param sampleFactor long
   * @param dim Integer
   * @param unit String
   * @exception Exception If there is an error
   * @return BigDecimal[]
   */  
  public BigDecimal[] generateSpatialResolutions(SdoGeoRaster georaster,
    long sampleFactor, Integer dim, String unit)
    throws Exception
  {
    BigDecimal[] resolutions = null;
    // Function form that returns a collection. Bind layout: 1 collection result, 2 sampleFactor, 3
    // dim, 4 unit and 5 error text. No update fragment follows the call.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      "   ?:=sdo_geor.generateSpatialResolutions(gr,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      // sampleFactor is a primitive long and is always sent.
      cs.setLong(2, sampleFactor);
      // A null dim is sent as an INTEGER NULL, not as 0.
      if (dim != null)
        cs.setInt(3, dim.intValue());
      else
        cs.setNull(3, Types.INTEGER);
      if (unit != null)
        cs.setString(4, unit);
      else
        cs.setNull(4, Types.VARCHAR);
      cs.registerOutParameter(5, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(5); 
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      // A NULL collection leaves resolutions null; otherwise the numbers come back as BigDecimal
      // in the order the function produced.
      if (cs.getArray(1) != null)
        resolutions = (java.math.BigDecimal[]) cs.getArray(1).getArray();
    }
    finally
    {
      if (cs != null) cs.close();
    }
    return resolutions;
  }

  /**
   * Generate spatial resolutions. 
   * 
   * @param georaster SdoGeoRaster
   * @exception Exception If there is an error
   * @return BigDecimal[]
   */
  public BigDecimal[] generateSpatialResolutions(SdoGeoRaster georaster)
    throws Exception
  {
    BigDecimal[] resolutions = null;
    // Procedure form: gr is validated with the last flag set and followed by the update fragment,
    // and the call line's one marker is an out collection. Bind layout: 1 out collection, 2 error
    // text; there are no inputs.
    String sql = 
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true) +
      "   sdo_geor.generateSpatialResolutions(gr,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(2, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(2);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
      if (cs.getArray(1) != null)
        resolutions = (java.math.BigDecimal[]) cs.getArray(1).getArray(); 
    } 
    finally
    {
      if (cs != null) cs.close();
    }
    return resolutions;
  }

  /**
   * Changes the raster data formats.
   * 
   * @param georaster SdoGeoRaster
   * @param formatcode String
   * @param georaster1 SdoGeoRaster
   * @param values double[]
   * @exception Exception If there is an error
   */
  public void changeFormatCopy(SdoGeoRaster georaster,
    String formatcode, SdoGeoRaster georaster1, double[] values)
    throws Exception
  {
    // georaster is the source gr and georaster1 the destination gr1, which has the last flag set
    // and the update fragment after the call. Bind layout: 1 formatcode, 2 values and 3 error
    // text.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr1", false, true) +
      "   sdo_geor.changeFormatCopy(gr,?,gr1,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster1, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      if (formatcode != null)
        cs.setString(1, formatcode);
      else
        cs.setNull(1, Types.VARCHAR);      
      if (values != null)
        cs.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor(
          "MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection,
          values));
      else
        cs.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
      cs.registerOutParameter(3, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(3);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

  /**
   * Copies a GeoRaster.
   * 
   * @param georaster1 SdoGeoRaster
   * @param georaster SdoGeoRaster
   * @exception Exception If there is an error
   */
  public void copy(SdoGeoRaster georaster1, SdoGeoRaster georaster)
    throws Exception
  {
    // Note the argument order: georaster1 is the source gr and georaster the destination gr1, the
    // raster with the last flag set and the update fragment. The call line has no markers, so the
    // error text is marker 1.
    String sql =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +       
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster1, "gr", false, false) +             
      SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr1", false, true) +
      "   sdo_geor.copy(gr,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    CallableStatement cs = m_connection.prepareCall(sql);
    try
    {
      cs.registerOutParameter(1, java.sql.Types.VARCHAR);
      cs.execute();
      String errmsg = cs.getString(1);
      if (errmsg != null && !errmsg.equals("null"))
      {
        cs.close();
        cs = null;
        throw new Exception(errmsg);
      }
    }
    finally
    {
      if (cs != null) cs.close();
    }
  }

   /**
    * Merges into taggedRaster. The block is assembled in two parts, declarations in mergeStmt1 and
    * statements in mergeStmt2, which are joined for prepareCall. Bind layout: 1 stackingOption, 2
    * thresholds and 3 error text.
    */
   public void mergeLayers(SdoGeoRaster geoRaster, String stackingOption, SdoGeoRaster taggedRaster, double[] thresholds) throws Exception {
      String mergeStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String mergeStmt2 = "begin\n";
      mergeStmt1 = mergeStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster, "gr", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, taggedRaster, "gr1", false, true);
      // The output gr1 comes first in this call and the source gr second, the reverse of the Java
      // parameter order.
      mergeStmt2 = mergeStmt2 + "   sdo_geor.mergeLayers(gr1,gr,?,?);\n";
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, taggedRaster, "gr1");
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mergeStmt2 = mergeStmt2 + "end;";
      CallableStatement mergeCstmt = this.m_connection.prepareCall(mergeStmt1 + mergeStmt2);
      // Records the failure being thrown, so that the finally block can attach any close error to
      // it with addSuppressed instead of letting the close error replace it.
      Throwable primaryError = null;

      try {
         if (stackingOption != null) {
            mergeCstmt.setString(1, stackingOption);
         } else {
            // A null argument is still bound so that every placeholder has a value.
            mergeCstmt.setNull(1, Types.VARCHAR);
         }

         if (thresholds != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, thresholds);
            mergeCstmt.setArray(2, threArray);
         } else {
            // The SQL type name is needed so that a typed null collection can be bound.
            mergeCstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mergeCstmt.registerOutParameter(3, Types.VARCHAR);
         mergeCstmt.execute();
         String excpMsg = mergeCstmt.getString(3);
         if (excpMsg != null && !excpMsg.equals("null")) {
            mergeCstmt.close();
            throw new Exception(excpMsg);
         }

         // Closed here on success and again in finally; the second close has no effect.
         mergeCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (mergeCstmt != null) {
            // On the failure path a close error is added to the primary one as suppressed; on the
            // success path a close error propagates as the method's exception.
            if (primaryError != null) {
               try {
                  mergeCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mergeCstmt.close();
            }
         }

      }
   }

   /**
    * Two-source form: geoRaster1 is gr, geoRaster2 is gr2, and taggedRaster is the output gr1.
    * Bind layout: 1 layerNum1, 2 layerNum2, 3 stackingOption, 4 thresholds and 5 error text.
    */
   public void mergeLayers(SdoGeoRaster geoRaster1, String layerNum1, SdoGeoRaster geoRaster2, String layerNum2, String stackingOption, SdoGeoRaster taggedRaster, double[] thresholds) throws Exception {
      String mergeStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n  gr2 sdo_georaster;\n";
      String mergeStmt2 = "begin\n";
      mergeStmt1 = mergeStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster1, "gr", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster2, "gr2", false, false);
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, taggedRaster, "gr1", false, true);
      // Here the sources come first in the call and the output gr1 is the sixth argument, unlike
      // the single-source overload.
      mergeStmt2 = mergeStmt2 + "   sdo_geor.mergeLayers(gr,?,gr2,?,?,gr1,?);\n";
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, taggedRaster, "gr1");
      mergeStmt2 = mergeStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mergeStmt2 = mergeStmt2 + "end;";
      CallableStatement mergeCstmt = this.m_connection.prepareCall(mergeStmt1 + mergeStmt2);
      Throwable primaryError = null;

      try {
         if (layerNum1 != null) {
            mergeCstmt.setString(1, layerNum1);
         } else {
            mergeCstmt.setNull(1, Types.VARCHAR);
         }

         if (layerNum2 != null) {
            mergeCstmt.setString(2, layerNum2);
         } else {
            mergeCstmt.setNull(2, Types.VARCHAR);
         }

         if (stackingOption != null) {
            mergeCstmt.setString(3, stackingOption);
         } else {
            mergeCstmt.setNull(3, Types.VARCHAR);
         }

         if (thresholds != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, thresholds);
            mergeCstmt.setArray(4, threArray);
         } else {
            mergeCstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mergeCstmt.registerOutParameter(5, Types.VARCHAR);
         mergeCstmt.execute();
         String excpMsg = mergeCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            mergeCstmt.close();
            throw new Exception(excpMsg);
         }

         mergeCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (mergeCstmt != null) {
            if (primaryError != null) {
               try {
                  mergeCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mergeCstmt.close();
            }
         }

      }
   }

   /**
    * Only one raster enters the block: geoRaster is validated into gr with the last flag set and
    * updated after the call. Two text markers come before gr in the call line. Bind layout: 1
    * layerNum, 2 blocksize, 3 resampling, 4 background and 5 error text.
    */
   public void mosaic(String layerNum, String blocksize, SdoGeoRaster geoRaster, String resampling, double[] background) throws Exception {
      String mosaicStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String mosaicStmt2 = "begin\n";
      mosaicStmt1 = mosaicStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, geoRaster, "gr", false, true);
      mosaicStmt2 = mosaicStmt2 + "   sdo_geor.mosaic(?,?,gr,?,?);\n";
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, geoRaster, "gr");
      mosaicStmt2 = mosaicStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      mosaicStmt2 = mosaicStmt2 + "end;";
      CallableStatement mosaicCstmt = this.m_connection.prepareCall(mosaicStmt1 + mosaicStmt2);
      Throwable primaryError = null;

      try {
         if (layerNum != null) {
            mosaicCstmt.setString(1, layerNum);
         } else {
            mosaicCstmt.setNull(1, Types.VARCHAR);
         }

         if (blocksize != null) {
            mosaicCstmt.setString(2, blocksize);
         } else {
            mosaicCstmt.setNull(2, Types.VARCHAR);
         }

         if (resampling != null) {
            mosaicCstmt.setString(3, resampling);
         } else {
            mosaicCstmt.setNull(3, Types.VARCHAR);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            mosaicCstmt.setArray(4, threArray);
         } else {
            mosaicCstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         mosaicCstmt.registerOutParameter(5, Types.VARCHAR);
         mosaicCstmt.execute();
         String excpMsg = mosaicCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            mosaicCstmt.close();
            throw new Exception(excpMsg);
         }

         mosaicCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (mosaicCstmt != null) {
            if (primaryError != null) {
               try {
                  mosaicCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               mosaicCstmt.close();
            }
         }

      }
   }

   /**
    * Copies srcRaster, scaled to width and height, into dstRaster. Width and height are passed
    * through as strings, and null is bound as SQL NULL.
    */
   public void scaleCopy(SdoGeoRaster srcRaster, String width, String height, String resampling, SdoGeoRaster dstRaster, double[] background) throws Exception {
      String scaleCopyStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String scaleCopyStmt2 = "begin\n";
      scaleCopyStmt1 = scaleCopyStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      // srcRaster is gr and dstRaster is gr1, with the last flag set and the update fragment after
      // the call. Bind layout: 1 width, 2 height, 3 resampling, 4 background and 5 error text.
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr1", false, true);
      scaleCopyStmt2 = scaleCopyStmt2 + "   sdo_geor.scaleCopy(gr,?,?,?,gr1,?);\n";
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr1");
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      scaleCopyStmt2 = scaleCopyStmt2 + "end;";
      CallableStatement scaleCopyCstmt = this.m_connection.prepareCall(scaleCopyStmt1 + scaleCopyStmt2);
      Throwable primaryError = null;

      try {
         if (width != null) {
            scaleCopyCstmt.setString(1, width);
         } else {
            scaleCopyCstmt.setNull(1, Types.VARCHAR);
         }

         if (height != null) {
            scaleCopyCstmt.setString(2, height);
         } else {
            scaleCopyCstmt.setNull(2, Types.VARCHAR);
         }

         if (resampling != null) {
            scaleCopyCstmt.setString(3, resampling);
         } else {
            scaleCopyCstmt.setNull(3, Types.VARCHAR);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            scaleCopyCstmt.setArray(4, threArray);
         } else {
            scaleCopyCstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         scaleCopyCstmt.registerOutParameter(5, Types.VARCHAR);
         scaleCopyCstmt.execute();
         String excpMsg = scaleCopyCstmt.getString(5);
         if (excpMsg != null && !excpMsg.equals("null")) {
            scaleCopyCstmt.close();
            throw new Exception(excpMsg);
         }

         scaleCopyCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (scaleCopyCstmt != null) {
            if (primaryError != null) {
               try {
                  scaleCopyCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               scaleCopyCstmt.close();
            }
         }

      }
   }

   /**
    * Variant with a layer string and an int. Bind layout: 1 leastBand, 2 layerNum, 3 width, 4
    * height, 5 background and 6 error text. leastBand is bound before layerNum even though
    * layerNum comes first in the Java parameter list.
    */
   public void scaleCopy(SdoGeoRaster srcRaster, String layerNum, int leastBand, String width, String height, SdoGeoRaster dstRaster, double[] background) throws Exception {
      String scaleCopyStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String scaleCopyStmt2 = "begin\n";
      scaleCopyStmt1 = scaleCopyStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr1", false, true);
      scaleCopyStmt2 = scaleCopyStmt2 + "   sdo_geor.scaleCopy(gr,?,?,?,?,gr1,?);\n";
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr1");
      scaleCopyStmt2 = scaleCopyStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      scaleCopyStmt2 = scaleCopyStmt2 + "end;";
      CallableStatement scaleCopyCstmt = this.m_connection.prepareCall(scaleCopyStmt1 + scaleCopyStmt2);
      Throwable primaryError = null;

      try {
         // leastBand is a primitive and is always sent as a number.
         scaleCopyCstmt.setInt(1, leastBand);
         if (layerNum != null) {
            scaleCopyCstmt.setString(2, layerNum);
         } else {
            scaleCopyCstmt.setNull(2, Types.VARCHAR);
         }

         if (width != null) {
            scaleCopyCstmt.setString(3, width);
         } else {
            scaleCopyCstmt.setNull(3, Types.VARCHAR);
         }

         if (height != null) {
            scaleCopyCstmt.setString(4, height);
         } else {
            scaleCopyCstmt.setNull(4, Types.VARCHAR);
         }

         if (background != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, background);
            scaleCopyCstmt.setArray(5, threArray);
         } else {
            scaleCopyCstmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         scaleCopyCstmt.registerOutParameter(6, Types.VARCHAR);
         scaleCopyCstmt.execute();
         String excpMsg = scaleCopyCstmt.getString(6);
         if (excpMsg != null && !excpMsg.equals("null")) {
            scaleCopyCstmt.close();
            throw new Exception(excpMsg);
         }

         scaleCopyCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (scaleCopyCstmt != null) {
            if (primaryError != null) {
               try {
                  scaleCopyCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               scaleCopyCstmt.close();
            }
         }

      }
   }

   /**
    * srcRaster is read into gr1 and dstRaster into gr, the raster with the last flag set and the
    * update fragment. This reverses the gr/gr1 roles used in most methods here. Bind layout: 1
    * dstLayer, 2 dstWindow, 3 bands, 4 srcLayer, 5 srcWindow, 6 adjustSRID, 7 threshold and 8
    * error text.
    */
   public void updateRaster(SdoGeoRaster dstRaster, int dstLayer, String dstWindow, long[] bands, SdoGeoRaster srcRaster, int srcLayer, String srcWindow, boolean adjustSRID, double[] threshold) throws Exception {
      String updateRasterStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String updateRasterStmt2 = "begin\n";
      updateRasterStmt1 = updateRasterStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr1", false, false);
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr", false, true);
      updateRasterStmt2 = updateRasterStmt2 + "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr");
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      updateRasterStmt2 = updateRasterStmt2 + "end;";
      CallableStatement updateRasterCstmt = this.m_connection.prepareCall(updateRasterStmt1 + updateRasterStmt2);
      Throwable primaryError = null;

      try {
         updateRasterCstmt.setInt(1, dstLayer);
         if (dstWindow != null) {
            updateRasterCstmt.setString(2, dstWindow);
         } else {
            updateRasterCstmt.setNull(2, Types.VARCHAR);
         }

         if (bands != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY bandsArray = new ARRAY(arrayDesc, this.m_connection, bands);
            updateRasterCstmt.setArray(3, bandsArray);
         } else {
            updateRasterCstmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         updateRasterCstmt.setInt(4, srcLayer);
         if (srcWindow != null) {
            updateRasterCstmt.setString(5, srcWindow);
         } else {
            updateRasterCstmt.setNull(5, Types.VARCHAR);
         }

         // adjustSRID is sent as True or False at marker 6.
         if (adjustSRID) {
            updateRasterCstmt.setString(6, "True");
         } else {
            updateRasterCstmt.setString(6, "False");
         }

         if (threshold != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, threshold);
            updateRasterCstmt.setArray(7, threArray);
         } else {
            updateRasterCstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         updateRasterCstmt.registerOutParameter(8, Types.VARCHAR);
         updateRasterCstmt.execute();
         String excpMsg = updateRasterCstmt.getString(8);
         if (excpMsg != null && !excpMsg.equals("null")) {
            updateRasterCstmt.close();
            throw new Exception(excpMsg);
         }

         updateRasterCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (updateRasterCstmt != null) {
            if (primaryError != null) {
               try {
                  updateRasterCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               updateRasterCstmt.close();
            }
         }

      }
   }

   /**
    * Same as the band-list overload except for marker 3, which carries a geometry converted with
    * storeJS instead of a band collection.
    */
   public void updateRaster(SdoGeoRaster dstRaster, int dstLayer, String dstWindow, JGeometry mbr, SdoGeoRaster srcRaster, int srcLayer, String srcWindow, boolean adjustSRID, double[] threshold) throws Exception {
      String updateRasterStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String updateRasterStmt2 = "begin\n";
      updateRasterStmt1 = updateRasterStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr1", false, false);
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr", false, true);
      updateRasterStmt2 = updateRasterStmt2 + "   sdo_geor.updateRaster(gr,?,?,?,gr1,?,?,?,?);\n";
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr");
      updateRasterStmt2 = updateRasterStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      updateRasterStmt2 = updateRasterStmt2 + "end;";
      CallableStatement updateRasterCstmt = this.m_connection.prepareCall(updateRasterStmt1 + updateRasterStmt2);
      Throwable primaryError = null;

      try {
         updateRasterCstmt.setInt(1, dstLayer);
         if (dstWindow != null) {
            updateRasterCstmt.setString(2, dstWindow);
         } else {
            updateRasterCstmt.setNull(2, Types.VARCHAR);
         }

         if (mbr != null) {
            updateRasterCstmt.setObject(3, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            // The SQL type name lets a null geometry be bound as a typed SDO_GEOMETRY.
            updateRasterCstmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
         }

         updateRasterCstmt.setInt(4, srcLayer);
         if (srcWindow != null) {
            updateRasterCstmt.setString(5, srcWindow);
         } else {
            updateRasterCstmt.setNull(5, Types.VARCHAR);
         }

         if (adjustSRID) {
            updateRasterCstmt.setString(6, "True");
         } else {
            updateRasterCstmt.setString(6, "False");
         }

         if (threshold != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, threshold);
            updateRasterCstmt.setArray(7, threArray);
         } else {
            updateRasterCstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         // the last bind variable returns the error text of the PL/SQL block
         updateRasterCstmt.registerOutParameter(8, Types.VARCHAR);
         updateRasterCstmt.execute();
         String excpMsg = updateRasterCstmt.getString(8);
         if (excpMsg != null && !excpMsg.equals("null")) {
            updateRasterCstmt.close();
            throw new Exception(excpMsg);
         }

         updateRasterCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (updateRasterCstmt != null) {
            if (primaryError != null) {
               try {
                  updateRasterCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               updateRasterCstmt.close();
            }
         }

      }
   }

   /**
    * Delegates with nodata null, which the full form binds as a VARCHAR NULL at marker 5.
    */
   public void subset(SdoGeoRaster srcRaster, JGeometry mbr, String layerNumbers, String storageParam, SdoGeoRaster dstRaster, double[] dim) throws Exception {
      this.subset(srcRaster, mbr, layerNumbers, storageParam, dstRaster, dim, null);
   }

   /**
    * srcRaster is gr and dstRaster is gr1, with the last flag set and the update fragment after
    * the call.
    */
   public void subset(SdoGeoRaster srcRaster, JGeometry mbr, String layerNumbers, String storageParam, SdoGeoRaster dstRaster, double[] dim, String nodata) throws Exception {
      String subsetStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String subsetStmt2 = "begin\n";
      subsetStmt1 = subsetStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr1", false, true);
      // Five input placeholders: mbr, layerNumbers, storageParam, dim and nodata. The
      // error text out parameter is bind 6.
      subsetStmt2 = subsetStmt2 + "   sdo_geor.subset(gr,?,?,?,gr1,?,?);\n";
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr1");
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      subsetStmt2 = subsetStmt2 + "end;";
      CallableStatement subsetCstmt = this.m_connection.prepareCall(subsetStmt1 + subsetStmt2);
      Throwable primaryError = null;

      try {
         // The window geometry is bound at 1 through storeJS, or as a typed SDO_GEOMETRY NULL.
         if (mbr != null) {
            subsetCstmt.setObject(1, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            subsetCstmt.setNull(1, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
         }

         if (layerNumbers != null) {
            subsetCstmt.setString(2, layerNumbers);
         } else {
            subsetCstmt.setNull(2, Types.VARCHAR);
         }

         if (storageParam != null) {
            subsetCstmt.setString(3, storageParam);
         } else {
            subsetCstmt.setNull(3, Types.VARCHAR);
         }

         if (dim != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, dim);
            subsetCstmt.setArray(4, threArray);
         } else {
            subsetCstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         if (nodata != null) {
            subsetCstmt.setString(5, nodata);
         } else {
            subsetCstmt.setNull(5, Types.VARCHAR);
         }

         // the last bind variable returns the error text of the PL/SQL block
         subsetCstmt.registerOutParameter(6, Types.VARCHAR);
         subsetCstmt.execute();
         String excpMsg = subsetCstmt.getString(6);
         if (excpMsg != null && !excpMsg.equals("null")) {
            subsetCstmt.close();
            throw new Exception(excpMsg);
         }

         subsetCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (subsetCstmt != null) {
            if (primaryError != null) {
               try {
                  subsetCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               subsetCstmt.close();
            }
         }

      }
   }

   /**
    * Delegates with nodata null, which is bound as a VARCHAR NULL at marker 6 of the full form.
    */
   public void subset(SdoGeoRaster srcRaster, int layerNum, JGeometry mbr, String layerNumbers, String storageParam, SdoGeoRaster dstRaster, double[] dim) throws Exception {
      this.subset(srcRaster, layerNum, mbr, layerNumbers, storageParam, dstRaster, dim, null);
   }

   /**
    * Adds an int before the geometry. Bind layout: 1 layerNum, 2 mbr, 3 layerNumbers, 4
    * storageParam, 5 dim, 6 nodata and 7 error text.
    */
   public void subset(SdoGeoRaster srcRaster, int layerNum, JGeometry mbr, String layerNumbers, String storageParam, SdoGeoRaster dstRaster, double[] dim, String nodata) throws Exception {
      String subsetStmt1 = "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n";
      String subsetStmt2 = "begin\n";
      subsetStmt1 = subsetStmt1 + SdoGeorAggrPKG.getValidateProcStr();
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, srcRaster, "gr", false, false);
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getValidateStmtStr(this.m_connection, dstRaster, "gr1", false, true);
      subsetStmt2 = subsetStmt2 + "   sdo_geor.subset(gr,?,?,?,?,gr1,?,?);\n";
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getUpdateStmtStr(this.m_connection, dstRaster, "gr1");
      subsetStmt2 = subsetStmt2 + SdoGeorAggrPKG.getExceptionStmtStr();
      subsetStmt2 = subsetStmt2 + "end;";
      CallableStatement subsetCstmt = this.m_connection.prepareCall(subsetStmt1 + subsetStmt2);
      Throwable primaryError = null;

      try {
         // layerNum is a primitive and is always sent.
         subsetCstmt.setInt(1, layerNum);
         if (mbr != null) {
            subsetCstmt.setObject(2, JGeometry.storeJS(mbr, this.m_connection));
         } else {
            subsetCstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
         }

         if (layerNumbers != null) {
            subsetCstmt.setString(3, layerNumbers);
         } else {
            subsetCstmt.setNull(3, Types.VARCHAR);
         }

         if (storageParam != null) {
            subsetCstmt.setString(4, storageParam);
         } else {
            subsetCstmt.setNull(4, Types.VARCHAR);
         }

         if (dim != null) {
            ArrayDescriptor arrayDesc = ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", this.m_connection);
            ARRAY threArray = new ARRAY(arrayDesc, this.m_connection, dim);
            subsetCstmt.setArray(5, threArray);
         } else {
            subsetCstmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
         }

         if (nodata != null) {
            subsetCstmt.setString(6, nodata);
         } else {
            subsetCstmt.setNull(6, Types.VARCHAR);
         }

         // the last bind variable returns the error text of the PL/SQL block
         subsetCstmt.registerOutParameter(7, Types.VARCHAR);
         subsetCstmt.execute();
         String excpMsg = subsetCstmt.getString(7);
         if (excpMsg != null && !excpMsg.equals("null")) {
            subsetCstmt.close();
            throw new Exception(excpMsg);
         }

         subsetCstmt.close();
         return;
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (subsetCstmt != null) {
            if (primaryError != null) {
               try {
                  subsetCstmt.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               subsetCstmt.close();
            }
         }

      }
   }

/*
** 
** All functions in this class are wrappers of sdo_geor PL/SQL functions
** with the same name.
** 
*/


//
// METHODS
//

  /**
   *  Creates a subset of a GeoRaster object and stores it in the output
   *  GeoRaster object.
   *
   *  @param inputObject input GeoRaster object.
   *  @param subsets number array describing the subset window, or null.
   *  @param layerNumbers layer numbers string, or null.
   *  @param storageParam parameter string, or null.
   *  @param subsetObject output SdoGeoRaster object where the subset GeoRaster 
   *         object will be stored.
   *  @param mbr number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.subset
  public void subset(SdoGeoRaster inputObject, long[] subsets, String layerNumbers, 
                     String storageParam, SdoGeoRaster subsetObject, double[] mbr) 
                     throws Exception {
    // Takes the window as numbers instead of a geometry. inputObject is gr, and subsetObject is
    // gr1 with the last flag set and the update fragment. Bind layout: 1 subsets, 2 layerNumbers,
    // 3 storageParam, 4 mbr and 5 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,subsetObject,"gr1",false,true)+
    "   sdo_geor.subset(gr,?,?,?,gr1,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,subsetObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    // Holds the failure in flight, so that a close error in finally is attached to it rather than
    // replacing it.
    Throwable exception=null;
    try {
      if (subsets!=null) {
        cstmt.setArray(1,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsets));
      } else cstmt.setNull(1,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (layerNumbers!=null) cstmt.setString(2,layerNumbers);
      else cstmt.setNull(2,Types.VARCHAR);
      if (storageParam!=null) cstmt.setString(3,storageParam);
      else cstmt.setNull(3,Types.VARCHAR);
      if (mbr!=null) {
        cstmt.setArray(4,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,mbr));
      } else cstmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.registerOutParameter(5,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(5);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Creates a subset of a GeoRaster object and stores it in the output
   *  GeoRaster object.
   *
   *  @param inputObject input GeoRaster object.
   *  @param image integer passed as the first argument after the input object.
   *  @param subsets number array describing the subset window, or null.
   *  @param layerNumbers layer numbers string, or null.
   *  @param storageParam parameter string, or null.
   *  @param subsetObject output SdoGeoRaster object where the subset GeoRaster 
   *         object will be stored.
   *  @param mbr number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.subset
  public void subset(SdoGeoRaster inputObject, int image, long[] subsets, 
                     String layerNumbers, String storageParam, SdoGeoRaster subsetObject, 
                     double[] mbr) throws Exception {
    // Same as the previous subset with an int inserted first. Bind layout: 1 image, 2 subsets, 3
    // layerNumbers, 4 storageParam, 5 mbr and 6 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,subsetObject,"gr1",false,true)+
    "   sdo_geor.subset(gr,?,?,?,?,gr1,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,subsetObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setInt(1,image);
      if (subsets!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsets));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (layerNumbers!=null) cstmt.setString(3,layerNumbers);
      else cstmt.setNull(3,Types.VARCHAR);
      if (storageParam!=null) cstmt.setString(4,storageParam);
      else cstmt.setNull(4,Types.VARCHAR);
      if (mbr!=null) {
        cstmt.setArray(5,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,mbr));
      } else cstmt.setNull(5,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.registerOutParameter(6,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(6);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Assigns georeference information to a GeoRaster object.
   *
   *  @param georaster GeoRaster object to be georeferenced.
   *  @param epsgCode first integer argument.
   *  @param userSrid second integer argument.
   *  @param georefCoord number array of cell coordinates, or null.
   *  @param modelCoord number array of model coordinates, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.georeference
  public void georeference(SdoGeoRaster georaster, int epsgCode, int userSrid, 
                           double[] georefCoord, double[] modelCoord) 
                           throws Exception {
   // A single raster is changed in place: gr is validated with the last flag set and the update
   // fragment follows the call. Bind layout: 1 epsgCode, 2 userSrid, 3 georefCoord, 4 modelCoord
   // and 5 error text. Both ints are primitives, so neither can be sent as NULL.
   String sql="declare\n"+
   "  gr sdo_georaster;\n"+
   SdoGeorAggrPKG.getValidateProcStr()+
   "begin\n"+
   SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
   "   sdo_geor.georeference(gr,?,?,?,?);\n"+
   SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
   SdoGeorAggrPKG.getExceptionStmtStr()+
   "end;";
   CallableStatement cstmt=m_connection.prepareCall(sql);
   Throwable exception=null;
    try {
      cstmt.setInt(1,epsgCode);
      cstmt.setInt(2,userSrid);
      if (georefCoord!=null) {
        cstmt.setArray(3,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,georefCoord));
      } else cstmt.setNull(3,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (modelCoord!=null) {
        cstmt.setArray(4,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,modelCoord));
      } else cstmt.setNull(4,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.registerOutParameter(5,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(5);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Extracts the bitmap mask of a GeoRaster object into another GeoRaster 
   *  object.
   *
   *  @param inputObject GeoRaster object to be processed.
   *  @param bandNumber integer passed as the first argument.
   *  @param blockNumber string passed as the second argument, or null.
   *  @param bitmaskObject output GeoRaster object receiving the mask.
   *
   *  @exception Exception exception
   */
//sdo_geor.getBitmapMask
  public void getBitmapMask(SdoGeoRaster inputObject, int bandNumber, 
                            String blockNumber, SdoGeoRaster bitmaskObject)
                            throws Exception {
    // inputObject is gr and bitmaskObject is gr1, the raster with the last flag set and the update
    // fragment. Bind layout: 1 bandNumber, 2 blockNumber text and 3 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,bitmaskObject,"gr1",false,true)+
    "   sdo_geor.getBitmapMask(gr,?,?,gr1);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,bitmaskObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setInt(1,bandNumber);
      if (blockNumber!=null) cstmt.setString(2,blockNumber);
      else cstmt.setNull(2,Types.VARCHAR);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Sets the bitmap mask of a GeoRaster object from another GeoRaster 
   *  object.
   *
   *  @param inputObject GeoRaster object to be updated.
   *  @param bandNumber integer passed as the first argument.
   *  @param bitmaskObject GeoRaster object holding the mask.
   *  @param mask integer passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.setBitmapMask
  public void setBitmapMask(SdoGeoRaster inputObject, int bandNumber, 
                            SdoGeoRaster bitmaskObject, Integer mask)
                            throws Exception {
    // The roles are swapped relative to getBitmapMask: bitmaskObject is read into gr, while
    // inputObject becomes gr1 with the last flag set and is followed by the update fragment. The
    // call passes gr1 first. Bind layout: 1 bandNumber, 2 mask and 3 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  gr1 sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,bitmaskObject,"gr",false,false)+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,inputObject,"gr1",false,true)+
    "   sdo_geor.setBitmapMask(gr1,?,gr,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,inputObject,"gr1")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setInt(1,bandNumber);
      // The Integer mask is unboxed when present; null is sent as an INTEGER NULL.
      if (mask!=null) cstmt.setInt(2,mask);
      else cstmt.setNull(2,Types.INTEGER);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Removes pyramids generated for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *
   *  @exception Exception exception
   */
//sdo_geor.deletePyramid
  public void deletePyramid(SdoGeoRaster georaster) throws Exception {
    // There are no inputs: the only marker is the error text at 1. gr is validated with the last
    // flag set and the update fragment follows the call.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.deletePyramid(gr);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(1);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates pyramids for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param resampling parameter string, or null.
   *  @param subsampling number array passed as the last argument, or null.
   *
   *  @exception Exception exception
   */
//sdo_geor.generatePyramid
  public void generatePyramid(SdoGeoRaster georaster, String resampling, 
                              double[] subsampling) throws Exception {
    // Bind layout: 1 resampling text, 2 subsampling numbers and 3 error text. gr is validated with
    // the last flag set and updated after the call.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.generatePyramid(gr,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      if (resampling!=null) cstmt.setString(1,resampling);
      else cstmt.setNull(1,Types.VARCHAR);
      if (subsampling!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,subsampling));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates block MBRs for a GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateBlockMBR
  public void generateBlockMBR(SdoGeoRaster georaster) throws Exception {
    // The only marker is the error text at 1; this block has no update fragment after the call.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   sdo_geor.generateBlockMBR(gr);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(1);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Gathers statistics about the GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param samplingFactor sampling factor, passed as "samplingFactor=n".
   *  @param window number array describing the window, or null.
   *  @param bandBased passed as 'TRUE' or 'FALSE'.
   *  @param layerNumbers layer numbers string, or null.
   *  @param fullWindows passed as 'TRUE' or 'FALSE'.
   *  @param pre2012 number array passed as the sixth argument, or null.
   *  @param allWindows passed as 'TRUE' or 'FALSE'.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateStatistics
  public void generateStatistics(SdoGeoRaster georaster, int samplingFactor, 
                                 long[] window, boolean bandBased, 
                                 String layerNumbers, boolean fullWindows, 
                                 double[] pre2012, boolean allWindows) 
                                 throws Exception {
    // The function's return value is assigned to the block's own ret variable and never reaches
    // Java; only the error text does. gr is validated with the last flag set and the update
    // fragment follows. Bind layout: 1 sampling text, 2 window, 3 bandBased, 4 layerNumbers, 5
    // fullWindows, 6 pre2012, 7 allWindows and 8 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  ret varchar2(32);\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   ret:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      // The int is sent as a parameter string rather than a number. For example, 4 is sent as
      // "samplingFactor=4".
      cstmt.setString(1,"samplingFactor="+samplingFactor);
      if (window!=null) {
        cstmt.setArray(2,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,window));
      } else cstmt.setNull(2,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      // These flags are sent in upper case, TRUE and FALSE, unlike the True/False text sent by
      // most other methods here.
      if (bandBased) cstmt.setString(3,"TRUE");
      else cstmt.setString(3,"FALSE");
      if (layerNumbers!=null) cstmt.setString(4,layerNumbers);
      else cstmt.setNull(4,Types.VARCHAR);
      if (fullWindows) cstmt.setString(5,"TRUE");
      else cstmt.setString(5,"FALSE");
      if (pre2012!=null) {
        cstmt.setArray(6,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,pre2012));
      } else cstmt.setNull(6,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (allWindows) cstmt.setString(7,"TRUE");
      else cstmt.setString(7,"FALSE");
      cstmt.registerOutParameter(8,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(8);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Gathers statistics about the GeoRaster object.
   *
   *  @param georaster GeoRaster object.
   *  @param samplingFactor sampling factor, passed as "samplingFactor=n".
   *  @param geometry window geometry, or null.
   *  @param bandBased passed as 'TRUE' or 'FALSE'.
   *  @param layerNumbers layer numbers string, or null.
   *  @param fullWindows passed as 'TRUE' or 'FALSE'.
   *  @param pre2012 number array passed as the sixth argument, or null.
   *  @param allWindows passed as 'TRUE' or 'FALSE'.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateStatistics
  public void generateStatistics(SdoGeoRaster georaster, int samplingFactor, 
                                 JGeometry geometry, boolean bandBased, 
                                 String layerNumbers, boolean fullWindows, 
                                 double[] pre2012, boolean allWindows) 
                                 throws Exception {
    // Same as the previous overload except for marker 2, which is a window geometry converted with
    // storeJS or a typed SDO_GEOMETRY NULL.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    "  ret varchar2(32);\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,true)+
    "   ret:=sdo_geor.generateStatistics(gr,?,?,?,?,?,?,?);\n"+
    SdoGeorAggrPKG.getUpdateStmtStr(m_connection,georaster,"gr")+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.setString(1,"samplingFactor="+samplingFactor);
      if (geometry!=null) {
        cstmt.setObject(2,JGeometry.storeJS(geometry,m_connection));
      } else cstmt.setNull(2,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
      if (bandBased) cstmt.setString(3,"TRUE");
      else cstmt.setString(3,"FALSE");
      if (layerNumbers!=null) cstmt.setString(4,layerNumbers);
      else cstmt.setNull(4,Types.VARCHAR);
      if (fullWindows) cstmt.setString(5,"TRUE");
      else cstmt.setString(5,"FALSE");
      if (pre2012!=null) {
        cstmt.setArray(6,new oracle.sql.ARRAY(
          oracle.sql.ArrayDescriptor.createDescriptor(
            "MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,pre2012));
      } else cstmt.setNull(6,Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
      if (allWindows) cstmt.setString(7,"TRUE");
      else cstmt.setString(7,"FALSE");
      cstmt.registerOutParameter(8,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(8);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      cstmt.close();
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Calculates compression ratio.
   *    
   *  @param georaster GeoRaster object.
   *
   *  @return Calculated ratio as a double.
   *
   *  @exception Exception exception
   */
//sdo_geor.calcCompressionRatio
  public double calcCompressionRatio(SdoGeoRaster georaster) 
                                     throws Exception {
    // Bind layout: 1 DOUBLE result and 2 error text. No update fragment follows the call.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,false)+
    "   ?:=sdo_geor.calcCompressionRatio(gr);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.DOUBLE);
      cstmt.registerOutParameter(2,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(2);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      // A NULL ratio comes back as 0.0.
      double ret=cstmt.getDouble(1);
      cstmt.close();
      // Returned from inside the try. The explicit close above runs first, so the close in finally
      // has no effect.
      return ret;
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }


  /**
   *  Generates a spatial extent (footprint) information for the GeoRaster 
   *  object.
   *  
   *  @param georaster GeoRaster object.
   *  @param threshold double value passed as the second argument, or null.
   *
   *  @return Resulting spatial extent as JGeometry object.
   *
   *  @exception Exception exception
   */
//sdo_geor.generateSpatialExtent
  public JGeometry generateSpatialExtent(SdoGeoRaster georaster, 
                                         Double threshold) throws Exception {
    // Bind layout: 1 SDO_GEOMETRY result, 2 threshold and 3 error text.
    String sql="declare\n"+
    "  gr sdo_georaster;\n"+
    SdoGeorAggrPKG.getValidateProcStr()+
    "begin\n"+
    SdoGeorAggrPKG.getValidateStmtStr(m_connection,georaster,"gr",false,false)+
    "   ?:=sdo_geor.generateSpatialExtent(gr,?);\n"+
    SdoGeorAggrPKG.getExceptionStmtStr()+
    "end;";
    CallableStatement cstmt=m_connection.prepareCall(sql);
    Throwable exception=null;
    try {
      cstmt.registerOutParameter(1,Types.STRUCT,"MDSYS.SDO_GEOMETRY");
      // The Double is auto-unboxed when present; null is sent as a DOUBLE NULL.
      if (threshold!=null) cstmt.setDouble(2,threshold);
      else cstmt.setNull(2,Types.DOUBLE);
      cstmt.registerOutParameter(3,Types.VARCHAR);
      cstmt.execute();
      String result=cstmt.getString(3);
      if (result!=null && !result.equals("null")) {
        cstmt.close();
        throw new Exception(result);
      }
      // The struct from marker 1 is converted into a JGeometry through
      // JGeoRaster.getOracleSTRUCTJS and JGeometry.loadJS.
      Object jgeom=cstmt.getObject(1);
      JGeometry geom=JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(jgeom));
      cstmt.close();
      return geom;
    } catch (Throwable ex) {
      exception=ex;
      throw ex;
    } finally {
      if (cstmt!=null) {
        if (exception!=null) {
          try {
            cstmt.close();
          } catch (Throwable ex) {
            exception.addSuppressed(ex);
          }
        } else cstmt.close();
      }
    }
  }
    
    /**
     * Bind layout: 1 VARCHAR result and 2 error text.
     */
    public boolean validateBlockMBR(SdoGeoRaster geoRaster1) throws Exception {
        String s1 = "declare\n  gr sdo_georaster;\n" + 
                    SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
                    SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
                    "   ?:=sdo_geor.validateBlockMBR(gr);\n" + 
                    SdoGeorAggrPKG.getExceptionStmtStr() + 
                    "end;"; 
        try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            
            cstmt.registerOutParameter(2, Types.VARCHAR);

            cstmt.execute();
            
            String strException = cstmt.getString(2);
            if((strException != null) && (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
            
            // The text result is compared after toUpperCase, so TRUE, True and true all give true;
            // any other text, such as FALSE, gives false.
            boolean success = (cstmt.getString(1).toUpperCase().equals("TRUE"));  
            cstmt.close();
            return success;
        }
	}    
	
    /**
     * Same shape as validateBlockMBR, but calling sdo_geor.validateGeoRaster; only the text TRUE,
     * in any letter case, yields true.
     */
    public boolean validateGeoRaster(SdoGeoRaster geoRaster1) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.validateGeoRaster(gr);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
        try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            cstmt.registerOutParameter(1, Types.VARCHAR);
            
            cstmt.registerOutParameter(2, Types.VARCHAR);

            cstmt.execute();

            String strException = cstmt.getString(2);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
            
            boolean success = (cstmt.getString(1).toUpperCase().equals("TRUE"));              
            cstmt.close();
            return success;
        }
	}
	
    /**
     * Single-cell form that passes the same corner twice; for upper-left (10, 20) the window sent
     * is {10, 20, 10, 20}.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, long ul_xIn, long ul_yIn, String value, double nodata, double []nodArr) throws Exception {
        this.changeCellValue(geoRaster1, ul_xIn, ul_yIn, ul_xIn, ul_yIn, value, nodata, nodArr);	    
    }	
    
    /**
     * gr is validated with the last flag set, and no update fragment follows the call. Bind
     * layout: 1 window numbers, 2 value text, 3 nodata, 4 nodArr and 5 error text.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, long ul_xIn, long ul_yIn, long lr_xIn, long lr_yIn, String value, double nodata, double []nodArr) throws Exception { 
	    String s1 =  "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
            // The four corners are packed as upper-left x, upper-left y, lower-right x,
            // lower-right y; for (10, 20) to (15, 25) the collection is {10, 20, 15, 25}.
            long []window = new long[4];
            window[0] = ul_xIn;
            window[1] = ul_yIn;
            window[2] = lr_xIn;
            window[3] = lr_yIn;	      
	        ARRAY windowArray = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,window);
	        cstmt.setArray(1, windowArray);
	        
	        if (value != null) {
	            cstmt.setString(2, value);
	        } else {
	            cstmt.setNull(2, Types.VARCHAR);
	        }
	        
	        // nodata is a primitive double and is always sent as a number.
	        cstmt.setDouble(3, nodata);
	        
	        if (nodArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,nodArr);	            
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) && (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	        
	        
	        cstmt.close();
	    }
	}
    
    /**
     * Geometry form: the cells come from pIn at marker 1, and the other markers are as in the
     * window form.
     */
    public void changeCellValue(SdoGeoRaster geoRaster1, JGeometry pIn, String value, double nodata, double []nodArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                 SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                 SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                 "   sdo_geor.changeCellValue(gr,?,?,?,?);\n" + 
	                 SdoGeorAggrPKG.getExceptionStmtStr() + 
	                 "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        if (pIn != null) {
	            cstmt.setObject(1, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(1, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }
	        
	        if (value != null) {
                cstmt.setString(2, value);
	        } else {
                cstmt.setNull(2, Types.VARCHAR);
	        }
	        cstmt.setDouble(3, nodata);
	        if (nodArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,nodArr);	            
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }

	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();

            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        cstmt.close();
	    }	    
	    
	}

    /**
     * The Java parameter order differs from the marker order: rasterBand is bound at 2, before the
     * geometry at 3, and uselatest at 4. The result at 1 is a DOUBLE and the error text is at 5.
     */
    public double getCellValue(SdoGeoRaster geoRaster1, JGeometry pIn, int rasterBand, int uselatest) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" +
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" +
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValue(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (pIn != null) {
	            cstmt.setObject(3, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(3, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(4, uselatest);
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        // A NULL cell value comes back as 0.0.
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}
	
    /**
     * Block-addressed form. Bind layout: 1 DOUBLE result, 2 blockNumX, 3 blockNumY, 4
     * bandBlockNum, 5 rasterBand and 6 error text; all inputs are primitives and are always sent.
     */
    public double getCellValue(SdoGeoRaster geoRaster1, int blockNumX, int blockNumY, int bandBlockNum, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, blockNumX);
	        cstmt.setInt(3, blockNumY);
	        cstmt.setInt(4, bandBlockNum);
	        cstmt.setInt(5, rasterBand);
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}

    /**
     * The binding order differs from the Java parameter order: rasterBand goes to 2, overviewLevel
     * to 3 and the geometry pIn to 4. The result is at 1 and the error text at 5.
     */
    public double getBitmapMaskValue(SdoGeoRaster geoRaster1, JGeometry pIn, int overviewLevel, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        
	        cstmt.setInt(3, overviewLevel);
	        
	        if (pIn != null) {
	            cstmt.setObject(4, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(4, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}

    /**
     * Bind layout: 1 DOUBLE result, 2 rasterBand, 3 overviewLevel, 4 rowNumber, 5 colNumber and 6
     * error text. rasterBand moves to the front even though it is the last Java parameter.
     */
    public double getBitmapMaskValue(SdoGeoRaster geoRaster1, int overviewLevel, int rowNumber, int colNumber, int rasterBand) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getBitmapMaskValue(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.DOUBLE);
	        
	        cstmt.setInt(2, rasterBand);
	        cstmt.setInt(3, overviewLevel);
	        cstmt.setInt(4, rowNumber);
	        cstmt.setInt(5, colNumber);
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        double returnedValue = cstmt.getDouble(1);
	        cstmt.close();
	        return returnedValue;
	    }
	    
	}
	
    /**
     * Bind layout: 1 collection result, 2 rasterBand, 3 x values, 4 y values, 5 uselatest and 6
     * error text.
     */
    public BigDecimal []getCellValues(SdoGeoRaster geoRaster1, int rasterBand, int [] xArr, int [] yArr, int uselatest) throws Exception {	   
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValues(gr,?,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
	        
	        cstmt.setInt(2, rasterBand);
	        
	        // int[] coordinates are wrapped the same way as other number arrays. The x and y
	        // arrays are sent as given; this method does not compare their lengths.
	        if (xArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,xArr);	            
	            cstmt.setArray(3, arrayTemp);
	        } else {
	            cstmt.setNull(3, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (yArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,yArr);
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");	           
	        }
	        
	        cstmt.setInt(5, uselatest);
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
            BigDecimal []returnedValueArr = null;
            java.sql.Array arrchk = null;
            // Assignment and test happen in one expression, so getArray(1) is fetched only once; a
            // NULL collection leaves the return value null.
            if ((arrchk = cstmt.getArray(1)) != null){
                Object obj = arrchk.getArray();
                returnedValueArr = (BigDecimal [])obj;
            }
            cstmt.close();
            return returnedValueArr;
	    }
	    
	}
	
    /**
     * Geometry form: rasterBand at 2, pIn at 3, uselatest at 4, the collection result at 1 and the
     * error text at 5.
     */
    public BigDecimal []getCellValues(SdoGeoRaster geoRaster1, int rasterBand, JGeometry pIn, int uselatest) throws Exception {
	    String s1 = "declare\n  gr sdo_georaster;\n" + 
	                SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                "   ?:=sdo_geor.getCellValues(gr,?,?,?);\n" + 
	                SdoGeorAggrPKG.getExceptionStmtStr() + 
	                "end;"; 	    
	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {
	        cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (pIn != null) {
	            cstmt.setObject(3, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(3, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(4, uselatest);
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);

	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {
                cstmt.close();
                throw new Exception(strException);                         
            }
	        
	        BigDecimal []returnedValueArr = null;
	        java.sql.Array arrchk = null;
	        if ((arrchk = cstmt.getArray(1)) != null){
	            Object obj = arrchk.getArray();
	            returnedValueArr = (BigDecimal [])obj;
	        }
	        cstmt.close();
	        return returnedValueArr;
	    }
	    
	}
	
    /**
     * gr is validated with the last flag set, and no update fragment follows the call. Bind
     * layout: 1 x values, 2 y values, 3 rasterBand, 4 values, 5 noDataArr and 6 error text.
     */
    public void changeCellValues(SdoGeoRaster geoRaster1, int [] xArr, int [] yArr, int rasterBand, double [] values, double [] noDataArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                  SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                  SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,true) +
	                  "   sdo_geor.changeCellValues(gr,?,?,?,?,?);\n" + 
	                  SdoGeorAggrPKG.getExceptionStmtStr() + 
	                  "end;"; 	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {	        
	        if (xArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,xArr);	            
	            cstmt.setArray(1, arrayTemp);
	        } else {
	            cstmt.setNull(1, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (yArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,yArr);
	            cstmt.setArray(2, arrayTemp);
	        } else  {	            
	            cstmt.setNull(2, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        cstmt.setInt(3, rasterBand);
	        
	        if (values != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,values);
	            cstmt.setArray(4, arrayTemp);
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (noDataArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,noDataArr);
	            cstmt.setArray(5, arrayTemp);	            
	        } else {
	            cstmt.setNull(5, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }	        
	        
	        cstmt.registerOutParameter(6, Types.VARCHAR);
	        
	        cstmt.execute();
	        
            String strException = cstmt.getString(6);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	    

	        cstmt.close();
	    }
	}
	
    /**
     * Geometry form. Bind layout: 1 pIn, 2 rasterBand, 3 values, 4 noDataArr and 5 error text.
     */
    public void changeCellValues(SdoGeoRaster geoRaster1, JGeometry pIn, int rasterBand, double [] values, double [] noDataArr) throws Exception {
	    String s1 =  "declare\n  gr sdo_georaster;\n" + 
	                  SdoGeorAggrPKG.getValidateProcStr() + "begin\n" + 
	                  SdoGeorAggrPKG.getValidateStmtStr(m_connection,geoRaster1,"gr",false,false) +
	                  "   sdo_geor.changeCellValues(gr,?,?,?,?);\n" + 
	                  SdoGeorAggrPKG.getExceptionStmtStr() + 
	                  "end;"; 	    
	    try (CallableStatement cstmt = m_connection.prepareCall(s1)) {	        
	        
	        if (pIn != null) {
	            cstmt.setObject(1, JGeometry.storeJS(pIn, m_connection));
	        } else {
	            cstmt.setNull(1, Types.STRUCT,"MDSYS.SDO_GEOMETRY");
	        }	        
	        
	        cstmt.setInt(2, rasterBand);
	        
	        if (values != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,values);
	            cstmt.setArray(3, arrayTemp);
	        } else {
	            cstmt.setNull(3, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }
	        
	        if (noDataArr != null) {
	            ARRAY arrayTemp = new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection),m_connection,noDataArr);
	            cstmt.setArray(4, arrayTemp);	            
	        } else {
	            cstmt.setNull(4, Types.ARRAY,"MDSYS.SDO_NUMBER_ARRAY");
	        }	        
	        
	        cstmt.registerOutParameter(5, Types.VARCHAR);
	        
	        cstmt.execute();
	        
            String strException = cstmt.getString(5);
            if((strException != null) &&  (!strException.equals("null"))) {   
                cstmt.close();
                throw new Exception(strException);                         
            }	    

	        cstmt.close();
	    }
	}	

  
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
    // Builds the same kind of block as the other methods, using a StringBuffer instead of +
    // concatenation.
    sqlBuf.append( "declare\n" );
    sqlBuf.append( "  gr sdo_georaster;\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateProcStr() );
    sqlBuf.append( "begin\n" );
    sqlBuf.append( SdoGeorAggrPKG.getValidateStmtStr( m_connection,
                                                      geoRaster,
                                                      "gr",
                                                      false,
                                                      false ) );    
    // Bind layout: 1 collection result, 2 resolutionLevel, 3 rowNumbers, 4 columnNumbers, 5
    // bandNumber, 6 modelCoordLocation and 7 error text.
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
        // Row and column numbers are sent as two separate collections; this method does not check
        // that they pair up or have the same length.
        stmt.setArray( 3, new ARRAY( ArrayDescriptor.createDescriptor( "MDSYS.SDO_NUMBER_ARRAY", m_connection ), 
                                   m_connection, rowNumbers ));
      }
      else
      {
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
      String errMsg = stmt.getString( 7 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      BigDecimal[] cellValues = null;
      // The first getArray call is a NULL test and the second unpacks the collection into
      // BigDecimal[].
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
    // Geometry form: 1 collection result, 2 resolutionLevel, 3 modelGeometry, 4 bandNumber, 5
    // modelCoordLocation and 6 error text.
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
        // storeJS turns the geometry into a struct on this connection, and setObject then binds it
        // as marker 3.
        Object jGeom = JGeometry.storeJS( modelGeometry, 
                                          m_connection );
        stmt.setObject( 3, jGeom );
      }
      else
      {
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
    // Here bandNumber comes before the coordinates. Bind layout: 1 collection result, 2
    // resolutionLevel, 3 bandNumber, 4 rowNumbers, 5 columnNumbers and 6 error text.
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
    // Geometry form: 1 collection result, 2 resolutionLevel, 3 bandNumber, 4 modelGeometry and 5
    // error text.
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
    // Bind layout: 1 modelCoordLocation and 2 error text. gr is validated with both flags false,
    // and the update fragment for geoRaster follows the call.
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
       // A null location is sent as a VARCHAR NULL.
       stmt.setNull( 1, Types.VARCHAR);
      }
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
    // gr is validated with the last flag set and updated after the call. Bind layout: 1 gridSize,
    // 2 outputRasterTable, 3 outputRasterId, 4 outputStorageParam and 5 error text.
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
      
      // The table name, raster id and storage text are bound as values, not spliced into the block
      // text.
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
    // Bind layout: 1 INTEGER result and 2 error text; the block includes the update fragment after
    // the call.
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
      stmt.registerOutParameter( 2, Types.VARCHAR );

      // Execute PL/SQL statement and check for error
      stmt.execute();
      String errMsg = stmt.getString( 2 );
      if ((errMsg != null) && !(errMsg.equals("null"))) {
         stmt.close();
         throw new Exception(errMsg);
      }

      // A NULL result reads as 0 through getInt.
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
    // Bind layout: 1 collection result, 2 resolutionLevel, 3 rowNumber, 4 columnNumber, 5 bands
    // text, 6 method text and 7 error text.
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

      // The int arguments are bound with setLong; widening to long leaves their values unchanged.
      stmt.setLong( 2, resolutionLevel);
      stmt.setLong( 3, rowNumber);
      stmt.setLong( 4, columnNumber);
      if ( bands != null)
        stmt.setString( 5, bands );
      else
        stmt.setNull( 5, Types.VARCHAR );

      if ( method != null)
        stmt.setString( 6, method );
      else
        stmt.setNull( 6, Types.VARCHAR );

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
    // Geometry form: 1 collection result, 2 resolutionLevel, 3 modelGeometry, 4 bands, 5 method
    // and 6 error text.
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
    // This collection-returning form differs from the DOUBLE getCellValue methods above in its
    // argument list. Bind layout: 1 collection result, 2 resolutionLevel, 3 rowNumber, 4
    // columnNumber, 5 modelCoordLocation and 6 error text.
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
    // Geometry form: 1 collection result, 2 resolutionLevel, 3 modelGeometry, 4 modelCoordLocation
    // and 5 error text.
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
   * Plain data holder read by getGCPString. It is an inner class, not static, so an instance needs
   * an enclosing SdoGeorPKG, as in pkg.new SdoGeorGCP(); all fields start at Java defaults.
   */
  public class SdoGeorGCP
  {
    /**
     * Inlined into the SQL text as a quoted literal, with single quotes doubled.
     */
    public String   pointID;
    /**
     * Also inlined as a quoted literal; a null description becomes an empty literal.
     */
    public String   description;
    /**
     * pointType and cellDimension are written into the constructor text as plain integers.
     */
    public int      pointType;
    public int      cellDimension;
    /**
     * Written as SDO_NUMBER_ARRAY(...) in array order; a null or empty array is written as null.
     */
    public double[] cellCoordinates;
    public int      modelDimension;
    public double[] modelCoordinates;
    /**
     * accuracy follows the same rule: null or empty gives null, otherwise an SDO_NUMBER_ARRAY
     * literal.
     */
    public double[] accuracy;
    /**
     * The last constructor argument, written as an integer.
     */
    public int      status;

    public SdoGeorGCP()
    {
    }
  }

  /**
   * Input for the georeference overload that inlines a whole SDO_GEOR_GCPGEOREFTYPE constructor.
   * It is also an inner class, so it is created through an SdoGeorPKG instance.
   */
  public class SdoGeorGCPRefType
  {

    public String     FFMethodType;
    /**
     * Written into the constructor text as given; it is not derived from gcps.length.
     */
    public int        numberGCP;
    /**
     * Rendered through getGCPString, so a null or empty array gives null.
     */
    public SdoGeorGCP gcps[];
    /**
     * Rendered as an SDO_NUMBER_ARRAY literal, or as null when the array is null or empty.
     */
    public double     solutionAccuracy[];

    public SdoGeorGCPRefType()
    {
    }
  }

    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     String fullMethod,
                                     int ffTransformationOrder,
                                     SdoGeorGCP[] gcps, Boolean interpolateGCPs,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid, 
                                     String LTSResampleMethod) throws Exception{
      
        // The control points are inlined into the block text as constructor calls rather than
        // bound, so the prepared text changes with every set of points.
        String GCPStrArr = this.getGCPString(gcps);
        // Only an explicit Boolean.FALSE selects false; null and TRUE both send true.
        String interpGCPs = "true";
        if (interpolateGCPs != null && !interpolateGCPs) {
            interpGCPs = "false";
        }
        // Bind layout: 1 collection result, 2 fullMethod, 3 ffTransformationOrder, then the
        // inlined GCP collection with no marker, 4 interpGCPs, 5 minimumPyramid, 6 maximumPyramid,
        // 7 LTSResampleMethod and 8 error text. gr is validated with the last flag set and updated
        // after the call.
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr,?,?," + GCPStrArr + ",?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        
        try{
            // The type name must match the SQL collection that sdo_geor.georeference returns.
            cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            if (fullMethod != null)
                cstmt.setString(2, fullMethod);
            else {
                // Binding a typed NULL lets the database choose its default method.
                cstmt.setNull(2, Types.VARCHAR);
            }
            // ffTransformationOrder is a primitive and is always sent.
            cstmt.setInt(3, ffTransformationOrder);
            cstmt.setString(4, interpGCPs);
            if (minimumPyramid != null)
                cstmt.setInt(5, minimumPyramid.intValue());
            else {
                // A null pyramid bound reaches PL/SQL as NULL instead of 0.
                cstmt.setNull(5, Types.INTEGER);
            }
            if (maximumPyramid != null)
                cstmt.setInt(6, maximumPyramid.intValue());
            else {
                cstmt.setNull(6, Types.INTEGER);
            }
            if (LTSResampleMethod != null)
                cstmt.setString(7, LTSResampleMethod);
            else {
                cstmt.setNull(7, Types.VARCHAR);
            }
            // the PL/SQL block reports its error message through the last out parameter
            cstmt.registerOutParameter(8, Types.VARCHAR);
            cstmt.execute();
            String exStr = cstmt.getString(8);
            if ((exStr != null) && (!exStr.equals("null"))) {
                cstmt.close();
                throw new Exception(exStr);
            }
            BigDecimal[] bds = null;

            if (cstmt.getArray(1) != null) {
                // The collection returned by the function comes back as BigDecimal values, or as
                // null when the function returns NULL.
                bds = (BigDecimal[])cstmt.getArray(1).getArray();
            }
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          primaryError = t; throw t;
        }
        finally
        {
          // Compact form of the close-with-suppression pattern used elsewhere: after a failure, a
          // close error is added to it as suppressed; after success, close errors propagate.
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }
    }
    
    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     SdoGeorGCPRefType geoRefType, 
                                     Boolean interpolateGCPs,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid,
                                     String LTSResampleMethod)
    throws Exception{
        // The literal null is used in the call text when no reference type is given.
        String geoRefTypeStr = "null";
        String solAccStr;
        if (geoRefType != null) {
            // quotes are doubled so the method type stays a single SQL literal
            String ffMethodType = geoRefType.FFMethodType == null
                    ? null : geoRefType.FFMethodType.replace("'", "''");
            // Builds SDO_GEOR_GCPGEOREFTYPE('method',numberGCP,<GCP collection>,<accuracy>) as SQL
            // text. For example, FFMethodType Affine, numberGCP 2 and no accuracy give
            // SDO_GEOR_GCPGEOREFTYPE('Affine',2,SDO_GEOR_GCP_COLLECTION(...),null).
            geoRefTypeStr = 
                "SDO_GEOR_GCPGEOREFTYPE(" + 
                "'" + ffMethodType + "'," + 
                geoRefType.numberGCP + "," + 
                this.getGCPString(geoRefType.gcps) + ",";
            // Accuracy values are joined with commas, so {0.5, 1.0} becomes
            // SDO_NUMBER_ARRAY(0.5,1.0); a null or empty array stays null.
            solAccStr = "null";
            if ((geoRefType.solutionAccuracy != null) && (geoRefType.solutionAccuracy.length > 0)) {
                solAccStr = "SDO_NUMBER_ARRAY(";
                for (int i = 0; i < geoRefType.solutionAccuracy.length; i++) {
                    solAccStr+=geoRefType.solutionAccuracy[i];
                    if (i < geoRefType.solutionAccuracy.length - 1) {
                        solAccStr+=",";
                    }
                }
                solAccStr+=")";
            }
            // Appends the last argument and closes the constructor.
            geoRefTypeStr+=solAccStr + ")";
        }
        String interpGCPs = "true";
        if (interpolateGCPs != null && !interpolateGCPs) {
            interpGCPs="false";
        }
        // The whole reference type is inlined, so the call has only four input markers. Bind
        // layout: 1 collection result, 2 interpGCPs, 3 minimumPyramid, 4 maximumPyramid, 5
        // LTSResampleMethod and 6 error text.
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr," + geoRefTypeStr + ",?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        try {
            cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            cstmt.setString(2, interpGCPs);
            if (minimumPyramid != null)
                cstmt.setInt(3, minimumPyramid.intValue());
            else {
                cstmt.setNull(3, Types.INTEGER);
            }
            if (maximumPyramid != null)
                cstmt.setInt(4, maximumPyramid.intValue());
            else {
                cstmt.setNull(4, Types.INTEGER);
            }
            
            if (LTSResampleMethod != null)
                cstmt.setString(5, LTSResampleMethod);
            else {
                cstmt.setNull(5, Types.VARCHAR);
            }
            cstmt.registerOutParameter(6, Types.VARCHAR);
            cstmt.execute();
            String exStr = cstmt.getString(6);
            if ((exStr != null) && (!exStr.equals("null"))) {
                cstmt.close();
                throw new Exception(exStr);
            }
            BigDecimal[] bds = null;

            if (cstmt.getArray(1) != null) {
                bds = (BigDecimal[])cstmt.getArray(1).getArray();
            }
            
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          primaryError = t; throw t;
        }
        finally
        {
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }

        
    }
    
    public BigDecimal[] georeference(SdoGeoRaster georaster,
                                     String RPCTxtStr,
                                     Integer minimumPyramid,
                                     Integer maximumPyramid,
                                     String LTSResampleMethod)
    throws Exception{
        // Unlike the GCP forms, this one binds the RPC text as a value at marker 2 instead of
        // inlining it. Bind layout: 1 collection result, 2 RPCTxtStr, 3 minimumPyramid, 4
        // maximumPyramid, 5 LTSResampleMethod and 6 error text.
        String opStr = "declare\n" +
        "  gr sdo_georaster;\n" +
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" +
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, georaster, "gr", false, true )+
        "   ?:=sdo_geor.georeference(gr,?,?,?,?);\n" +
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, georaster, "gr" )+
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";
        
        CallableStatement cstmt = m_connection.prepareCall(opStr);
        Throwable primaryError = null;
        try{
            cstmt.registerOutParameter(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
            if (RPCTxtStr != null)
                cstmt.setString(2, RPCTxtStr);
            else {
                cstmt.setNull(2, Types.VARCHAR);
            }

            // Null pyramid bounds are sent as INTEGER NULL, not as 0.
            if (minimumPyramid != null)
                cstmt.setInt(3, minimumPyramid.intValue());
            else {
                cstmt.setNull(3, Types.INTEGER);
            }
            if (maximumPyramid != null)
                cstmt.setInt(4, maximumPyramid.intValue());
            else {
                cstmt.setNull(4, Types.INTEGER);
            }
            
            if (LTSResampleMethod != null)
                cstmt.setString(5, LTSResampleMethod);
            else {
                cstmt.setNull(5, Types.VARCHAR);
            }
            cstmt.registerOutParameter(6, Types.VARCHAR);
            cstmt.execute();
            String exStr = cstmt.getString(6);
            if ((exStr != null) && (!exStr.equals("null"))) {
                cstmt.close();
                throw new Exception(exStr);
            }
            
            BigDecimal[] bds = null;

            if (cstmt.getArray(1) != null) {
                bds = (BigDecimal[])cstmt.getArray(1).getArray();
            }
            cstmt.close();

            return bds;
        }
        catch (Throwable t)
        {
          primaryError = t; throw t;
        }
        finally
        {
          if (cstmt != null) if (primaryError != null) try { cstmt.close();
            } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
        }


    }

    public void reproject(SdoGeoRaster srcRaster,
                          String outputCoordinateSystem,
                          String referenceSystem,
                          int pyramidLevel, SdoGeoRaster targetRaster, double[] solAcc)
      throws Exception
    {
      // srcRaster is gr and targetRaster is gr1, with the last flag set and the update fragment.
      // Bind layout: 1 outputCoordinateSystem, 2 referenceSystem, 3 pyramidLevel, 4 solAcc and 5
      // error text.
      String opStr = 
        "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" + 
        SdoGeorAggrPKG.getValidateProcStr() +
        "begin\n" + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) + 
        SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
        "   sdo_geor.reproject(gr,?,?,?,gr1,?);\n" + 
        SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") + 
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        if (outputCoordinateSystem != null)
          cstmt.setString(1, outputCoordinateSystem);
        else {
          cstmt.setNull(1, Types.VARCHAR);
        }

        if (referenceSystem != null)
          cstmt.setString(2, referenceSystem);
        else {
          cstmt.setNull(2, Types.VARCHAR);
        }
        // pyramidLevel is a primitive and is always sent.
        cstmt.setInt(3, pyramidLevel);

        if (solAcc != null)
          cstmt.setArray(4, new ARRAY( ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solAcc));
        else
          cstmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        cstmt.registerOutParameter(5, Types.VARCHAR);
        cstmt.execute();
        String exStr = cstmt.getString(5);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Adds a crop style, a geometry window and a resampling method. Bind layout: 1 cropStyle, 2
     * predefinedWindow, 3 outputCoordinateSystem, 4 referenceSystem, 5 resamplingMethod, 6
     * pyramidLevel, 7 solutionAccuracy and 8 error text.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, JGeometry predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          SdoGeoRaster targetRaster, double[] solutionAccuracy)
      throws Exception
    {
      String opStr = 
              "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" +
              SdoGeorAggrPKG.getValidateProcStr() +
              "begin\n" + 
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
              "   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n" +
              SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
              SdoGeorAggrPKG.getExceptionStmtStr() +  
              "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setObject(2, JGeometry.storeJS(predefinedWindow, m_connection));
        else
          cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, Types.VARCHAR);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, Types.VARCHAR);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, Types.VARCHAR);
        }
        cstmt.setInt(6, pyramidLevel);

        if (solutionAccuracy != null)
          cstmt.setArray(7, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(8, Types.VARCHAR);
        cstmt.execute();
        String exStr = cstmt.getString(8);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }
        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Uses the same markers as the geometry overload, but marker 2 carries the window as an
     * SDO_NUMBER_ARRAY instead of a geometry.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, double[] predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          SdoGeoRaster targetRaster, double[] solutionAccuracy)
      throws Exception
    {
      String opStr = 
              "declare\n  gr sdo_georaster;\n  gr1 sdo_georaster;\n" +
              SdoGeorAggrPKG.getValidateProcStr() +
              "begin\n" + 
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
              SdoGeorAggrPKG.getValidateStmtStr(m_connection, targetRaster, "gr1", false, true) +
              "   sdo_geor.reproject(gr,?,?,?,?,?,?,gr1,?);\n" +
              SdoGeorAggrPKG.getUpdateStmtStr(m_connection, targetRaster, "gr1") +
              SdoGeorAggrPKG.getExceptionStmtStr() +
              "end;";

      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, predefinedWindow));
        else {
          cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, Types.VARCHAR);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, Types.VARCHAR);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, Types.VARCHAR);
        }
        cstmt.setInt(6, pyramidLevel);

        if (solutionAccuracy != null)
          cstmt.setArray(7, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(7, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(8, Types.VARCHAR);
        cstmt.execute();
        String exStr = cstmt.getString(8);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }
        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    /**
     * Reprojects into a temporary blob instead of a raster; its content is copied into
     * imageSnippet. oWin receives four numbers that are copied into windowCoordinates.
     */
    public void reproject(SdoGeoRaster srcRaster,
                          int cropStyle, JGeometry predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel, Blob imageSnippet,
                          JGeometry windowGeometry, double[] windowCoordinates,
                          double[] solutionAccuracy)
      throws Exception
    {
      // the result goes to a temporary blob, the output window to oWin
      String opStr = "declare\n" + 
                     "  gr sdo_georaster;\n" + 
                     "  lb blob;\n" + 
                     "  oWin sdo_number_array;\n" +
                     SdoGeorAggrPKG.getValidateProcStr() +
                     "begin\n" +
                     SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +
                     "dbms_lob.createtemporary(lb,true);\n" + 
                     "   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n" + 
                     "?:=lb;\n" + 
        "?:=oWin(1);\n" + 
        "?:=oWin(2);\n" + 
        "?:=oWin(3);\n" + 
        "?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +        
        "end;";

      // Marker layout: inside the call are 1 cropStyle, 2 predefinedWindow, 3
      // outputCoordinateSystem, 4 referenceSystem, 5 resamplingMethod, 6 pyramidLevel, then lb, 7
      // out geometry, owin and 8 solutionAccuracy. After the call come 9 the blob, 10 to 13 the
      // window numbers and 14 the error text. No output raster enters this block, so there is no
      // update fragment.
      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setObject(2, JGeometry.storeJS(predefinedWindow, m_connection));
        else
          cstmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, Types.VARCHAR);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, Types.VARCHAR);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, Types.VARCHAR);
        }
        cstmt.setInt(6, pyramidLevel);
        // Marker 7 is an out geometry placed among the inputs, so it is registered by index.
        cstmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (solutionAccuracy != null)
          cstmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        // Marker 9 is the temporary blob assigned after the call.
        cstmt.registerOutParameter(9, Types.BLOB);
        // Markers 10 to 13 are the four oWin numbers.
        cstmt.registerOutParameter(10, Types.NUMERIC);
        cstmt.registerOutParameter(11, Types.NUMERIC);
        cstmt.registerOutParameter(12, Types.NUMERIC);
        cstmt.registerOutParameter(13, Types.NUMERIC);

        cstmt.registerOutParameter(14, Types.VARCHAR);
        cstmt.execute();
        String exStr = cstmt.getString(14);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));

        // The temporary blob's bytes are copied into imageSnippet, which must be a writable blob
        // supplied by the caller; it is truncated first so that no bytes of older, longer content
        // remain.
        Blob lb = cstmt.getBlob(9);
        imageSnippet.truncate(0);
        // The whole blob is read at once, with its length narrowed to int, and written from
        // position 1.
        imageSnippet.setBytes(1, lb.getBytes(1, (int)lb.length()));

        // windowCoordinates is optional, but when given it needs at least four slots. Each oWin
        // number is read with getLong and stored in a double slot.
        if (windowCoordinates != null) {
          windowCoordinates[0] = cstmt.getLong(10);
          windowCoordinates[1] = cstmt.getLong(11);
          windowCoordinates[2] = cstmt.getLong(12);
          windowCoordinates[3] = cstmt.getLong(13);
        }

        cstmt.close();
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

    public Blob reproject(SdoGeoRaster srcRaster,
                          int cropStyle, double[] predefinedWindow,
                          String outputCoordinateSystem, String referenceSystem,
                          String resamplingMethod, int pyramidLevel,
                          JGeometry windowGeometry, double[] windowCoordinates,
                          double[] solutionAccuracy)
      throws Exception
    {
      // the result goes to a temporary blob, the output window to oWin
      String opStr = "declare\n" + 
                     "  gr sdo_georaster;\n" + 
                     "  lb blob;\n" + 
                     "  oWin sdo_number_array;\n" +
                     SdoGeorAggrPKG.getValidateProcStr() +
                     "begin\n" +
                     SdoGeorAggrPKG.getValidateStmtStr(m_connection, srcRaster, "gr", false, false) +  
                     "dbms_lob.createtemporary(lb,true);\n" + 
                     "   sdo_geor.reproject(gr,?,?,?,?,?,?,lb,?,owin,?);\n" + 
                     "?:=lb;\n" + 
        "?:=oWin(1);\n" + 
        "?:=oWin(2);\n" + 
        "?:=oWin(3);\n" + 
        "?:=oWin(4);\n" +
        SdoGeorAggrPKG.getExceptionStmtStr() +
        "end;";

      // Uses the same markers as the imageSnippet overload, with the window as an SDO_NUMBER_ARRAY
      // at 2. The temporary blob's locator is returned as is rather than copied.
      CallableStatement cstmt = m_connection.prepareCall(opStr);
      Throwable primaryError = null;
      try {
        cstmt.setInt(1, cropStyle);
        if (predefinedWindow != null)
          cstmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, predefinedWindow));
        else {
          cstmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        if (outputCoordinateSystem != null)
          cstmt.setString(3, outputCoordinateSystem);
        else {
          cstmt.setNull(3, Types.VARCHAR);
        }
        if (referenceSystem != null)
          cstmt.setString(4, referenceSystem);
        else {
          cstmt.setNull(4, Types.VARCHAR);
        }

        if (resamplingMethod != null)
          cstmt.setString(5, resamplingMethod);
        else {
          cstmt.setNull(5, Types.VARCHAR);
        }
        cstmt.setInt(6, pyramidLevel);
        cstmt.registerOutParameter(7, Types.STRUCT, "MDSYS.SDO_GEOMETRY");
        if (solutionAccuracy != null)
          cstmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, solutionAccuracy));
        else {
          cstmt.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");
        }
        cstmt.registerOutParameter(9, Types.BLOB);

        cstmt.registerOutParameter(10, Types.NUMERIC);
        cstmt.registerOutParameter(11, Types.NUMERIC);
        cstmt.registerOutParameter(12, Types.NUMERIC);
        cstmt.registerOutParameter(13, Types.NUMERIC);
        cstmt.registerOutParameter(14, Types.VARCHAR);
        cstmt.execute();
        String exStr = cstmt.getString(14);
        if ((exStr != null) && (!exStr.equals("null"))) {
          cstmt.close();
          throw new Exception(exStr);
        }

        JGeometry.loadJS(JGeoRaster.getOracleSTRUCTJS(cstmt.getObject(7)));

        // The Blob from marker 9 is what this method returns.
        Blob result =cstmt.getBlob(9);

        if (windowCoordinates != null) {
          windowCoordinates[0] = cstmt.getLong(10);
          windowCoordinates[1] = cstmt.getLong(11);
          windowCoordinates[2] = cstmt.getLong(12);
          windowCoordinates[3] = cstmt.getLong(13);
        }

        cstmt.close();

        return result;
      }
      catch (Throwable t)
      {
        primaryError = t; throw t;
      }
      finally
      {
        if (cstmt != null) if (primaryError != null) try { cstmt.close();
          } catch (Throwable closeError) { primaryError.addSuppressed(closeError); } else cstmt.close();
      }
    }

  public void decompressJP2( SdoGeoRaster input_georaster_obj,
                             Integer rasterId,
                             BigDecimal[] windowCoordinates,
                             String resolutionLevel,
                             String srid,
                             SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    // input_georaster_obj is gr, and output_georaster_obj is gr1 with the last flag set and the
    // update fragment. Bind layout: 1 rasterId, 2 windowCoordinates, 3 resolutionLevel, 4 srid and
    // 5 error text.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(rasterId != null)
        myCallStmt.setInt(1, rasterId.intValue());
      else
        myCallStmt.setNull(1, Types.INTEGER);

      // The BigDecimal window becomes an SDO_NUMBER_ARRAY; null gives a typed NULL collection.
      if(windowCoordinates != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, windowCoordinates));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(resolutionLevel != null)
        myCallStmt.setString(3, resolutionLevel);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      if(srid != null)
        myCallStmt.setString(4, srid);
      else
        myCallStmt.setNull(4, Types.VARCHAR);

      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  public void decompressJP2( SdoGeoRaster input_georaster_obj,
                             Integer rasterId,
                             JGeometry geometry,
                             String resolutionLevel,
                             String srid,
                             SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    // Same as the window overload, with a geometry at marker 2 converted with storeJS or sent as a
    // typed SDO_GEOMETRY NULL.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.decompressJP2(gr,?,?,?,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(rasterId != null)
        myCallStmt.setInt(1, rasterId.intValue());
      else
        myCallStmt.setNull(1, Types.INTEGER);

      if(geometry != null)
        myCallStmt.setObject(2,JGeometry.storeJS(geometry, m_connection));
      else
        myCallStmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(resolutionLevel != null)
        myCallStmt.setString(3, resolutionLevel);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      if(srid != null)
        myCallStmt.setString(4, srid);
      else
        myCallStmt.setNull(4, Types.VARCHAR);

      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  public void compressJP2( SdoGeoRaster input_georaster_obj,
                           String fxs,
                           SdoGeoRaster output_georaster_obj )
    throws Exception
  {

    String errMsg="";

    // The input is gr, and the output is gr1 with the update fragment. Bind layout: 1 fxs text and
    // 2 error text.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.compressJP2(gr,?,gr1);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(fxs != null)
        myCallStmt.setString(1, fxs);
      else
        myCallStmt.setNull(1, Types.VARCHAR);

      myCallStmt.registerOutParameter(2, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(2);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  public double generateAreaWeightedMean( SdoGeoRaster input_georaster_obj,
                                          JGeometry geometry,
                                          Integer rasterId,
                                          boolean returnProportionalValue )
    throws Exception
  {

    String errMsg="";

    // Bind layout: 1 DOUBLE result, 2 geometry, 3 rasterId, 4 proportional flag and 5 error text.
    // No update fragment follows the call.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      "   ?:=sdo_geor.generateAreaWeightedMean(gr,?,?,?);\n" +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      myCallStmt.registerOutParameter(1, Types.DOUBLE);

      if(geometry != null)
        myCallStmt.setObject(2, JGeometry.storeJS(geometry, m_connection));
      else
        myCallStmt.setNull(2, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      if(rasterId != null)
        myCallStmt.setInt(3, rasterId.intValue());
      else
        myCallStmt.setNull(3, Types.INTEGER);

      // This flag is sent in lower case, as true or false.
      if(returnProportionalValue == true)
        myCallStmt.setString(4, "true");
      else
        myCallStmt.setString(4, "false");
      myCallStmt.registerOutParameter(5, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(5);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      // A NULL mean reads as 0.0.
      double val=myCallStmt.getDouble(1);
      myCallStmt.close();
      return val;
    }
  }

  public void warp(SdoGeoRaster input_georaster_obj,
                   Integer warpType,
                   Integer forwardOrInverse,
                   JGeometry pointCollection,
                   BigDecimal[] warpParams,
                   String warpParamsURL,
                   String interpolation,
                   String reprocContext,
                   String outSRID,
                   SdoGeoRaster output_georaster_obj,
                   double[] georefinfo,
                   int parallel)
    throws Exception
  {

    // For example, parallel 3 gives "parallel=3" at marker 10; 1 or less sends NULL.
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    // The input is gr, and the output is gr1 with the update fragment. Bind layout: 1 warpType, 2
    // forwardOrInverse, 3 pointCollection, 4 warpParams, 5 warpParamsURL, 6 interpolation, 7
    // reprocContext, 8 outSRID, 9 georefinfo, 10 parallel option and 11 error text.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr1",false,true) +
      "   sdo_geor.warp(gr,?,?,?,?,?,?,?,?,gr1,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_obj,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      // A null Integer is bound here as a DECIMAL NULL, where most methods use INTEGER.
      if(warpType != null)
        myCallStmt.setInt(1, warpType.intValue());
      else
        myCallStmt.setNull(1, Types.DECIMAL);

      if(forwardOrInverse != null)
        myCallStmt.setInt(2, forwardOrInverse.intValue());
      else
        myCallStmt.setNull(2, Types.DECIMAL);

      if(pointCollection != null)
        myCallStmt.setObject(3, JGeometry.storeJS(pointCollection, m_connection));
      else
        myCallStmt.setNull(3, Types.STRUCT, "MDSYS.SDO_GEOMETRY");

      // BigDecimal parameters are wrapped into an SDO_NUMBER_ARRAY in the same way as the double
      // arrays.
      if(warpParams != null)
        myCallStmt.setArray(4, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, warpParams));
      else
        myCallStmt.setNull(4, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(warpParamsURL != null)
        myCallStmt.setString(5, warpParamsURL);
      else
        myCallStmt.setNull(5, Types.VARCHAR);

      if(interpolation != null)
        myCallStmt.setString(6, interpolation);
      else
        myCallStmt.setNull(6, Types.VARCHAR);

      if(reprocContext != null)
        myCallStmt.setString(7, reprocContext);
      else
        myCallStmt.setNull(7, Types.VARCHAR);

      if(outSRID != null)
        myCallStmt.setString(8, outSRID);
      else
        myCallStmt.setNull(8, Types.VARCHAR);

      if(georefinfo != null)
        myCallStmt.setArray(9, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, georefinfo));
      else
        myCallStmt.setNull(9, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(10, configStr);
      else
        myCallStmt.setNull(10, Types.VARCHAR);

      myCallStmt.registerOutParameter(11, Types.VARCHAR);
      myCallStmt.execute();

      String errMsg = myCallStmt.getString(11);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  public void generateBitmapPyramid(SdoGeoRaster input_georaster_obj,
                                    SdoGeoRaster output_georaster_obj,
                                    SdoGeoRaster output_georaster_pyramid,
                                    String algorithm_name,
                                    double algorithm_parameters[],
                                    int parallel)
    throws Exception
  {
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    String errMsg="";

    // Three rasters enter the block: the input gr, output_georaster_obj as gr0 and
    // output_georaster_pyramid as gr1, both outputs validated with the last flag set. The update
    // fragment follows only for gr1. Bind layout: 1 algorithm_name, 2 algorithm_parameters, 3
    // parallel option and 4 error text.
    String myCallStmtStr =
      "declare\n" +
      "  gr sdo_georaster;\n" +
      "  gr1 sdo_georaster;\n" +
      "  gr0 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,input_georaster_obj,"gr",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_obj,"gr0",false,true) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,output_georaster_pyramid,"gr1",false,true) +
      "   sdo_geor.generateBitmapPyramid(gr,gr0,gr1,?,?,?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,output_georaster_pyramid,"gr1") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(algorithm_name != null)
        myCallStmt.setString(1, algorithm_name);
      else
        myCallStmt.setNull(1, Types.VARCHAR);

      if(algorithm_parameters != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY", m_connection), m_connection, algorithm_parameters));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(3, configStr);
      else
        myCallStmt.setNull(3, Types.VARCHAR);

      myCallStmt.registerOutParameter(4, Types.VARCHAR);

      myCallStmt.execute();

      errMsg = myCallStmt.getString(4);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  public void affineTransform( SdoGeoRaster inRaster,
                               BigDecimal[] ptsSRC,
                               double[]     ptsDST,
                               BigDecimal[] dim,
                               Double       backgroundColor,
                               double[]     diffs,
                               Integer      qualityFactor,
                               String       reprocContext,
                               SdoGeoRaster outRaster,
                               double []    outgrids,
                               int          parallel )
    throws Exception
  {
    String configStr = null;
    if (parallel > 1)
      configStr = "parallel=" + parallel;

    // inRaster is gr1, and outRaster is gr2 with the last flag set and the update fragment. Bind
    // layout: 1 ptsSRC, 2 ptsDST, 3 dim, 4 backgroundColor, 5 diffs, 6 qualityFactor, 7
    // reprocContext, 8 outgrids, 9 parallel option and 10 error text.
    String myCallStmtStr =
      "declare\n" +
      "  gr1 sdo_georaster;\n" +
      "  gr2 sdo_georaster;\n" +
      SdoGeorAggrPKG.getValidateProcStr() +
      "begin\n" +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,inRaster,"gr1",false,false) +
      SdoGeorAggrPKG.getValidateStmtStr(m_connection,outRaster,"gr2",false,true) +
      "   sdo_geor.affineTransform(gr1, ?, ?, ?, ?, ?, ?, ?, gr2, ?, ?);\n" +
      SdoGeorAggrPKG.getUpdateStmtStr(m_connection,outRaster,"gr2") +
      SdoGeorAggrPKG.getExceptionStmtStr() +
      "end;";

    try (CallableStatement myCallStmt = m_connection.prepareCall(myCallStmtStr))
    {
      if(ptsSRC != null)
        myCallStmt.setArray(1, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, ptsSRC));
      else
        myCallStmt.setNull(1, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(ptsDST != null)
        myCallStmt.setArray(2, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, ptsDST));
      else
        myCallStmt.setNull(2, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(dim != null)
        myCallStmt.setArray(3, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, dim));
      else
        myCallStmt.setNull(3, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      // A null background is bound as a BINARY_DOUBLE NULL using the driver's OracleTypes
      // constant.
      if(backgroundColor != null)
        myCallStmt.setDouble(4, backgroundColor.doubleValue());
      else
        myCallStmt.setNull(4, OracleTypes.BINARY_DOUBLE);

      if(diffs != null)
        myCallStmt.setArray(5, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, diffs));
      else
        myCallStmt.setNull(5, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(qualityFactor != null)
        myCallStmt.setInt(6, qualityFactor.intValue());
      else
        myCallStmt.setNull(6, Types.INTEGER);

      if(reprocContext != null)
        myCallStmt.setString(7, reprocContext);
      else
        myCallStmt.setNull(7, Types.VARCHAR);

      if(outgrids != null)
        myCallStmt.setArray(8, new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_NUMBER_ARRAY",m_connection), m_connection, outgrids));
      else
        myCallStmt.setNull(8, Types.ARRAY, "MDSYS.SDO_NUMBER_ARRAY");

      if(configStr != null)
        myCallStmt.setString(9, configStr);
      else
        myCallStmt.setNull(9, Types.VARCHAR);

      myCallStmt.registerOutParameter(10, Types.VARCHAR);
      myCallStmt.execute();

      String errMsg = myCallStmt.getString(10);
      if(errMsg != null && !errMsg.equals("null"))
      {
        myCallStmt.close();
        throw new Exception(errMsg);
      }
      myCallStmt.close();
    }
  }

  /**
   * Builds the SQL text of an SDO_GEOR_GCP_COLLECTION constructor for inlining into a block. For
   * example, one point with pointID P1, no description, pointType 1, cellDimension 2,
   * cellCoordinates {10.0, 20.0}, modelDimension 2, no model coordinates or accuracy, and status 0
   * gives
   * SDO_GEOR_GCP_COLLECTION(SDO_GEOR_GCP('P1','',1,2,SDO_NUMBER_ARRAY(10.0,20.0),2,null,null,0)).
   */
  private String getGCPString(SdoGeorGCP[] gcp_collection)
  {
    String gcpstring="null";

    // A null or empty array yields the literal null, so the call receives a NULL collection.
    if(gcp_collection!=null && gcp_collection.length>0)
    {
      gcpstring="SDO_GEOR_GCP_COLLECTION(";
      for(int i=0;i<gcp_collection.length;i++)
      {
        // single quotes are doubled so the text stays inside its SQL literal
        gcpstring+="SDO_GEOR_GCP('"+ String.valueOf(gcp_collection[i].pointID).replace("'", "''")+"','"+ (gcp_collection[i].description==null ? "" : gcp_collection[i].description.replace("'", "''")) +"',"+ gcp_collection[i].pointType+","+gcp_collection[i].cellDimension+",";
        // Numbers are appended with Java's double-to-text conversion, so 10 becomes 10.0 in the
        // SQL text.
        String cell_coord="null";
        if(gcp_collection[i].cellCoordinates!=null && gcp_collection[i].cellCoordinates.length>0)
        {
          cell_coord="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].cellCoordinates.length;ii++)
          {
            cell_coord+=gcp_collection[i].cellCoordinates[ii];
            if(ii<gcp_collection[i].cellCoordinates.length-1)
              cell_coord+=",";
          }
          cell_coord+=")";
        }
        // modelDimension follows the cell coordinates as a plain integer.
        gcpstring+=cell_coord+","+gcp_collection[i].modelDimension+",";
        String model_coord="null";
        if(gcp_collection[i].modelCoordinates!=null && gcp_collection[i].modelCoordinates.length>0)
        {
          model_coord="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].modelCoordinates.length;ii++)
          {
            model_coord+=gcp_collection[i].modelCoordinates[ii];
            if(ii<gcp_collection[i].modelCoordinates.length-1)
              model_coord+=",";
          }
          model_coord+=")";
        }
        gcpstring+=model_coord+",";
        String accuracy_arr="null";
        if(gcp_collection[i].accuracy!=null && gcp_collection[i].accuracy.length>0)
        {
          accuracy_arr="SDO_NUMBER_ARRAY(";
          for(int ii=0;ii<gcp_collection[i].accuracy.length;ii++)
          {
            accuracy_arr+=gcp_collection[i].accuracy[ii];
            if(ii<gcp_collection[i].accuracy.length-1)
              accuracy_arr+=",";
          }
          accuracy_arr+=")";
        }
        // status is the last argument and closes the SDO_GEOR_GCP constructor; a comma follows
        // only when another point comes after it.
        gcpstring+=accuracy_arr+","+gcp_collection[i].status + ")";
        if(i<gcp_collection.length-1)
          gcpstring+=",";
      }
      // Closes the collection constructor after the last point.
      gcpstring+=")";

    }
    return gcpstring;
  }
}
